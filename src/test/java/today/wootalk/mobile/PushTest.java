/*
 * Feeds pushes to the GCM listener service and checks the notification it posts. The first push
 * carries sound, vibration and a green light. Later pushes merge into one notification with a
 * count and a list of recent texts, and opening the main screen clears it. Preference switches for
 * sound, vibration, light and notifications are written straight into the default preferences
 * between pushes. The other two tests cover registration, after a token refresh and after a first
 * launch without Play services.
 */
package today.wootalk.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static today.wootalk.mobile.Host.prefs;
import static today.wootalk.mobile.Host.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final Host host = new Host();

    /**
     * GCM hands a push to the listener service by starting it with the push's extras.
     */
    private void push(String message) {
        Intent intent = new Intent(host.app, MyGcmListenerService.class).putExtra("from", "000000000000").putExtra("message", message);
        // Building the service with the intent and calling startCommand runs its start path
        // directly.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushesMergeIntoOneNotificationUntilTheChatScreenOpens() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        push("m1");
        Notification first = notifications.getNotification(0);
        assertEquals("m1", first.extras.getString(Notification.EXTRA_TEXT));
        // The sound is the app's raw resource, addressed by package name and resource id.
        assertEquals("android.resource://today.wootalk.mobile/" + R.raw.notification_sound, first.sound.toString());
        assertArrayEquals(new long[]{300, 500}, first.vibrate);
        assertEquals(Color.GREEN, first.ledARGB);
        assertNull(first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));

        prefs().edit().putBoolean("notification_use_sound", false).putBoolean("notification_use_vibrate", false)
                .putBoolean("notification_use_led", false).apply();
        // Sound, vibration and light are switched off first, so these merged updates carry none of
        // them.
        for (int i = 2; i <= 7; i++) {
            push("m" + i);
        }
        assertEquals(1, notifications.size());
        Notification latest = notifications.getNotification(0);
        // number counts all seven pushes.
        assertEquals(7, latest.number);
        // The expanded text lists the five newest, m3 to m7, and ends with "..." because m1 and m2
        // were left out.
        assertEquals("m3\nm4\nm5\nm6\nm7\n...", latest.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(latest.sound);
        assertNull(latest.vibrate);
        assertEquals(0, latest.ledARGB);

        host.launch();
        assertEquals(0, notifications.size());
        // Opening the main screen cancels the notification and removes the stored count.
        assertFalse(prefs().contains("notification_count"));
        push("while open");
        // While the main screen is in front, a push posts nothing.
        assertEquals(0, notifications.size());
        host.main.pause();
        prefs().edit().putBoolean("notification_enable", false).apply();
        push("switched off");
        // Once notifications are switched off, a push posts nothing even with the screen paused.
        assertEquals(0, notifications.size());
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        host.runServices();
        waitFor("registration", () -> prefs().getBoolean("GCMsentTokenToServer", false));
        // Registration also leaves a server session key in the preferences.
        assertTrue(prefs().contains("server_cookie_session_key"));
    }

    @Test
    public void withoutPlayServicesTheAppOffersThemBeforeRegistering() throws Exception {
        MainActivity activity = host.launch();
        // The app shows this dialog because the device has no Play services.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Drains the queue of started services. Until the dialog is answered, the only service
        // allowed to have started is WooWsService.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertEquals(WooWsService.class.getName(), started.getComponent().getClassName());
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answers the request the dialog's positive button started, so registration can go ahead.
        host.answer(activity, Activity.RESULT_OK, null);
        host.runServices();
        waitFor("registration", () -> prefs().getBoolean("GCMsentTokenToServer", false));
    }
}
