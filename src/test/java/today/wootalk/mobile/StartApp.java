package today.wootalk.mobile;

import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host (README: mvn -q test -Dtest=StartApp): the stand-in
 * server runs, the app's server setting points at it, the device has Play services, and the app is
 * opened as the launcher opens it. Prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception {
        host.installPlayServices();
        MainActivity activity = host.launch();
        host.runServices();
        for (int i = 0; i < 250 && PreferenceHelper.getDefaultPreferences().getString("server_cookie_session_key", null) == null; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        System.out.println("stand-in server: " + host.server.url());
        System.out.println("session: " + PreferenceHelper.getDefaultPreferences().getString("server_cookie_session_key", "(not registered)"));
        System.out.println("toolbar: " + activity.getTitle());
        System.out.println("screen: " + Host.texts(activity.findViewById(R.id.fragment_frame)));
        System.out.println("drawer: " + Host.texts((RecyclerView) activity.findViewById(R.id.drawer_list)));
    }
}
