/*
 * Launches the main screen through the shared Host rule and checks how it first looks. The service
 * binding flag is set, the start button shows, and the message input bar is hidden. The navigation
 * drawer lists its entries in a fixed order.
 */
package today.wootalk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void opensWithStartControlsAndDrawer() {
        MainActivity activity = host.launch();
        assertTrue(activity.isBound);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.input_bar).getVisibility());
        List<String> rows = new ArrayList<>();
        // Titles come from the adapter's item list rather than from drawn views, so rows that
        // would be scrolled out of sight still count, in the adapter's own order.
        for (DrawerAdapter.DrawerItem item : ((DrawerAdapter) ((RecyclerView) activity.findViewById(R.id.drawer_list)).getAdapter()).items) {
            rows.add(item.title);
        }
        assertEquals(Arrays.asList("Chat by keyword", "Help", "Feedback", "Links", "Our Facebook page", "Find people",
                "Settings", "Notifications", "Sound", "Vibration", "LED light"), rows);
    }
}
