/*
 * Covers the report screen. Opened from the leave dialog's neutral button, it shows the
 * conversation and refuses to send without a reason. It posts the chosen reasons with the
 * conversation to the server and returns OK, which makes the main screen leave the chat. A second
 * test makes sending fail three times and checks after each failure that the screen stays open and
 * can be used again.
 */
package today.wootalk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static today.wootalk.mobile.Host.prefs;
import static today.wootalk.mobile.Host.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void reportFromTheLeaveDialogSendsReasonsWithTheConversationAndLeaves() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        peer.send("new_message", "{\"message\":\"rude words\"}");
        waitFor("message", () -> "rude words".equals(Host.last(chat).message));
        chat.getView().findViewById(R.id.leave_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        Intent report = shadowOf(host.main.get()).peekNextStartedActivityForResult().intent;
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        // The conversation is shown with each peer message prefixed by "Stranger: ".
        assertEquals("Stranger: rude words", ((TextView) screen.findViewById(R.id.conversation_list)).getText().toString());

        screen.findViewById(R.id.send_report_button).performClick();
        assertEquals("Please pick or type a reason.", ShadowToast.getTextOfLatestToast());
        // Without a reason, only a toast is shown and nothing reaches the server.
        assertTrue(host.server.reports.isEmpty());

        ((CheckBox) screen.findViewById(R.id.report_selection_0)).setChecked(true);
        screen.findViewById(R.id.send_report_button).performClick();
        waitFor("report sent", screen::isFinishing);
        JsonObject stored = host.server.reports.get(0);
        // The first checkbox stands for Harassment, and the reasons go as a JSON array.
        assertEquals("[\"Harassment\"]", stored.get("reason").toString());
        assertEquals("Stranger: rude words", stored.get("chatContent").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Passing the OK result back to the main screen makes it leave the chat, which puts
        // chat_state back to 0.
        host.answer(host.main.get(), Activity.RESULT_OK, null);
        assertEquals(0, prefs().getInt("chat_state", 0));
    }

    @Test
    public void refusedOrFailedReportStaysOpen() throws Exception {
        Host.Front front = host.front();
        // Sends reports to the front server, whose answers the test controls.
        prefs().edit().putString("wootalk_domain", front.url()).apply();
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class).setup();
        ReportActivity screen = controller.get();
        ((TextView) screen.findViewById(R.id.report_other_reason_input)).setText("spam");
        // refused, answered with a server error, not answered
        for (int attempt = 1; attempt <= 3; attempt++) {
            front.failing = attempt == 2;
            if (attempt == 3) {
                front.server.shutdown();
            }
            screen.findViewById(R.id.send_report_button).performClick();
            // A copy of attempt, because the lambda needs an effectively final value. After
            // attempt n, exactly n toasts must have been shown.
            int shown = attempt;
            waitFor("failure", () -> ShadowToast.shownToastCount() == shown);
            assertEquals("The report could not be sent.", ShadowToast.getTextOfLatestToast());
            // After each failure the screen is left able to send again: not finishing, not sending
            // and with the progress dialog closed.
            assertFalse(screen.isFinishing());
            assertFalse(screen.sending);
            assertFalse(screen.progressDialog.isShowing());
        }
        // No attempt reached the host server's report store.
        assertTrue(host.server.reports.isEmpty());
    }
}
