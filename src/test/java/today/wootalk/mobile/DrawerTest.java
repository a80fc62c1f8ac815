/*
 * Exercises MainActivity's navigation drawer and the screens its rows lead to, under Robolectric,
 * with the Host rule supplying the chat server, the bound websocket service and the main looper.
 * The helpers read the drawer adapter from the current main activity, list its row titles, and tap
 * a row by scrolling it into view and idling before clicking. Tests that need a registered device
 * call registered() first. Started activities are read from the shadow of host.main, so each test
 * launches or relaunches before tapping.
 */
package today.wootalk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static today.wootalk.mobile.Host.prefs;
import static today.wootalk.mobile.Host.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import today.wootalk.models.JsInterface;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * Host.before starts the server and points the domain preferences at it; Host.after destroys
     * the activity, the service and the servers and clears static singletons, so no test sees
     * another's state.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Looked up on every call, so after a relaunch it returns the new activity's adapter.
     */
    private DrawerAdapter drawer() {
        return (DrawerAdapter) ((RecyclerView) host.main.get().findViewById(R.id.drawer_list)).getAdapter();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Titles come in adapter order, so a title's index is its adapter position, which tap
        // relies on.
        for (DrawerAdapter.DrawerItem item : drawer().items) {
            rows.add(item.title);
        }
        return rows;
    }

    /**
     * The row title must be present in the drawer.
     */
    private void tap(String row) {
        RecyclerView list = host.main.get().findViewById(R.id.drawer_list);
        int position = rows().indexOf(row);
        list.scrollToPosition(position);
        // The idle lets the layout pass bind a holder for a row scrolled in from off screen;
        // without it the holder lookup on the next line could come back null.
        Host.idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The second idle runs whatever the click posted, such as a dialog, a fragment transaction
        // or a started activity.
        Host.idle();
    }

    /**
     * Play services are installed before launch, and runServices comes after launch because it
     * only handles starts the launched app has already queued. The wait ends once
     * GCMsentTokenToServer is true, polling for up to waitFor's ten seconds.
     */
    private void registered() throws Exception {
        host.installPlayServices();
        host.launch();
        host.runServices();
        waitFor("registration", () -> prefs().getBoolean("GCMsentTokenToServer", false));
    }

    /**
     * getNextStartedActivity consumes the intent, so successive calls return successive starts.
     */
    private Intent started() {
        return shadowOf(host.main.get()).getNextStartedActivity();
    }

    /**
     * The display's frames for a second: the drawer slides as it is drawn.
     */
    private static void frames(View view) {
        // 60 steps of 16 ms advance the fake clock about 960 ms. Calling computeScroll after each
        // step moves the drawer's slide forward, so isDrawerOpen sees the settled position.
        for (int i = 0; i < 60; i++) {
            Host.later(16);
            view.computeScroll();
        }
    }

    @Test
    public void toolbarToggleOpensTheDrawerAndBackClosesIt() {
        MainActivity activity = host.launch();
        DrawerLayout layout = activity.findViewById(R.id.DrawerLayout);
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // Every ImageButton child of the toolbar is clicked; the navigation toggle is drawn as
        // one.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        frames(layout);
        assertTrue(layout.isDrawerOpen(activity.drawerFrame));
        // The newest tracker hit is the last in the list, and it must be the drawer-open event.
        Map<String, String> hit = WootalkApplication.getTracker().hits.get(WootalkApplication.getTracker().hits.size() - 1);
        assertEquals("drawer", hit.get("&ec"));
        assertEquals("open", hit.get("&ea"));
        activity.onBackPressed();
        frames(layout);
        assertFalse(layout.isDrawerOpen(activity.drawerFrame));
        // Back only closed the drawer; the activity is still running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void keywordModePairsOnlyTheSameKeyword() throws Exception {
        // Two other people wait with different keywords before the user registers.
        Host.Peer movies = host.peer("movies");
        Host.Peer music = host.peer("music");
        registered();
        tap("Chat by keyword");
        // Row 0 of the chat list is a header that switches between the keyword form and the logo.
        View header = Host.row(host.chat(), 0);
        assertEquals(View.VISIBLE, header.findViewById(R.id.keyword_wrap).getVisibility());
        header.findViewById(R.id.keyword_cancel).performClick();
        assertEquals(View.VISIBLE, header.findViewById(R.id.logo_wrap).getVisibility());
        // Cancelling the keyword form sets header_mode_key back to 0.
        assertEquals(0, prefs().getInt("header_mode_key", 0));

        header.findViewById(R.id.app_icon).performClick();
        Host.idle();
        TextView hints = header.findViewById(R.id.keyword_list);
        // Each waiting keyword is followed by three spaces: "movies" takes offsets 0 to 5 and its
        // spaces 6 to 8, so the span covering offsets 9 to 10 is the link for "music".
        assertEquals("movies   music   ", hints.getText().toString());
        Spanned links = (Spanned) hints.getText();
        links.getSpans(9, 10, LinkSpan.class)[0].onClick(hints);
        EditText keyword = header.findViewById(R.id.keyword_input);
        assertEquals("music", keyword.getText().toString());
        // Pressing done on the keyboard opens a confirmation dialog. Its positive button stores
        // the keyword and pairs the user only with the peer that used the same keyword.
        keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("music", prefs().getString("keyword_key", null));
        assertEquals("chat_started", music.next("new_message").getAsJsonObject().get("status").getAsString());
        assertTrue(movies.frames.isEmpty());

        // With a keyword already stored, the row opens a dialog titled like the row.
        tap("Chat by keyword");
        assertEquals("Chat by keyword", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void helpPageStartsAChatThroughItsBridge() throws Exception {
        registered();
        tap("Help");
        // Peeking leaves the help intent queued, so host.answer can consume it later and return
        // the page's result to main.
        Intent help = shadowOf(host.main.get()).peekNextStartedActivityForResult().intent;
        ActivityController<HelpWebviewActivity> page = Robolectric.buildActivity(HelpWebviewActivity.class, help).setup();
        WebView web = page.get().findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(host.server.url() + "/api/help", shadow.getLastLoadedUrl());
        // The shadow WebView records the URL without loading it, so the page is fetched directly
        // to check it calls the startChat bridge.
        okhttp3.Response served = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(shadow.getLastLoadedUrl()).build()).execute();
        assertTrue(served.body().string().contains("onclick=\"AndroidFunction.startChat()\""));

        HelpWebViewClient links = (HelpWebViewClient) shadow.getWebViewClient();
        // URLs under the server's own help path stay in the WebView, while other hosts are opened
        // with ACTION_VIEW. A mailto link becomes an email intent with the subject Feedback.
        assertFalse(links.shouldOverrideUrlLoading(web, host.server.url() + "/api/help/more"));
        assertTrue(links.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page.get()).getNextStartedActivity().getAction());
        assertTrue(links.shouldOverrideUrlLoading(web, "mailto:service@company.example"));
        Intent mail = shadowOf(page.get()).getNextStartedActivity();
        assertEquals("service@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadow.setCanGoBack(true);
        // Because the WebView has history, back calls goBack once instead of finishing the page.
        page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.get().isFinishing());

        ((JsInterface) shadow.getJavascriptInterface("AndroidFunction")).startChat();
        // The bridge finishes the page with RESULT_OK. answer hands that result to main, which
        // opens a dialog; agreeing to it moves chat_state to 1.
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        host.answer(host.main.get(), Activity.RESULT_OK, null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, prefs().getInt("chat_state", 0));
    }

    @Test
    public void helpListEndsWithAStartRow() {
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        RecyclerView list = help.get().findViewById(R.id.qna_list);
        // The help list has four items; the start button is in the last one, at position 3.
        assertEquals(4, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        Host.idle();
        assertEquals("How do I start a chat?", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.item_help_title)).getText().toString());
        list.scrollToPosition(3);
        Host.idle();
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.start_button).performClick();
        assertTrue(help.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help.get()).getResultCode());
    }

    @Test
    public void feedbackMailCarriesTheServersDiagnosis() throws Exception {
        Host.Front front = host.front();
        // Pointing the domain at the front before registering sends every request of this test
        // through it.
        prefs().edit().putString("wootalk_domain", front.url()).apply();
        registered();
        tap("Feedback");
        waitFor("mail", () -> shadowOf(host.main.get()).peekNextStartedActivity() != null);
        // The mail intent is wrapped in the started intent's EXTRA_INTENT. Its body parts are
        // separated by blank lines: a prompt first, then Base64 text that contains the stored
        // session cookie.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String[] text = mail.getStringExtra(Intent.EXTRA_TEXT).split("\n\n");
        assertEquals("Please tell us what went wrong above the lines below.", text[0]);
        assertTrue(new String(Base64.decode(text[1].trim(), Base64.DEFAULT))
                .contains(prefs().getString("server_cookie_session_key", null)));

        // answered with a server error, not answered
        front.failing = true;
        // Attempt 1 gets a 500 from the front; attempt 2 finds its server shut down. Each attempt
        // still starts a mail, with an empty body.
        for (int attempt = 1; attempt <= 2; attempt++) {
            if (attempt == 2) {
                front.server.shutdown();
            }
            tap("Feedback");
            waitFor("mail", () -> shadowOf(host.main.get()).peekNextStartedActivity() != null);
            assertEquals("", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void linksOpenTheFacebookAppWhenThereIsOne() {
        host.launch();
        tap("Our Facebook page");
        // While no app resolves the fb: intent, both rows open their web addresses.
        assertEquals("https://www.facebook.com/example.page", started().getDataString());
        tap("Find people");
        assertEquals("http://mission.company.example/", started().getDataString());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "FacewebModal";
        Intent fb = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/example.page"));
        // Once a package resolves the fb: link, the page row starts that intent instead.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(fb, facebook);
        tap("Our Facebook page");
        assertEquals("fb", started().getData().getScheme());
    }

    @Test
    public void notificationSwitchesStoreTheirSettings() {
        host.launch();
        for (String row : new String[]{"Sound", "Vibration", "LED light"}) {
            // Each switch starts true by default, so one tap turns it off.
            tap(row);
        }
        assertFalse(prefs().getBoolean("notification_use_sound", true));
        assertFalse(prefs().getBoolean("notification_use_vibrate", true));
        assertFalse(prefs().getBoolean("notification_use_led", true));
        // Turning notifications off removes the three sub-rows (11 rows down to 8); turning it
        // back on restores them.
        tap("Notifications");
        assertFalse(prefs().getBoolean("notification_enable", true));
        assertFalse(rows().contains("Sound"));
        assertEquals(8, rows().size());
        tap("Notifications");
        assertEquals(11, rows().size());
    }

    @Test
    public void tenthTapOnAHeaderOpensTheVersionDialog() throws Exception {
        registered();
        // Four taps on one header before the relaunch and six on another after it make ten, so the
        // tap count carries across headers and across the relaunch.
        for (int i = 0; i < 4; i++) {
            tap("Links");
        }
        host.relaunch();
        for (int i = 0; i < 6; i++) {
            tap("Settings");
        }
        String[] entries = {"http://chat.test", "default"};
        String[] stored = {"http://chat.test", null};
        SecurityManager system = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException so the test process keeps running.
        // Every other permission check passes, and the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // In round 0 the entered URL is stored as the domain. In round 1, ten fresh taps
            // reopen the dialog, and "default" clears the stored domain to null.
            for (int i = 0; i < 2; i++) {
                if (i > 0) {
                    for (int tap = 0; tap < 10; tap++) {
                        tap("Links");
                    }
                }
                MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
                assertEquals("1.0", ((TextView) dialog.getCustomView().findViewById(R.id.version)).getText().toString());
                ((EditText) dialog.getCustomView().findViewById(R.id.alert_edittext)).setText(entries[i]);
                try {
                    dialog.getActionButton(DialogAction.POSITIVE).performClick();
                } catch (SecurityException exited) {
                    // The exit code is only checked when the positive button exits; either way the
                    // session cookie is cleared and the activity finishes.
                    assertEquals("exit 0", exited.getMessage());
                }
                assertEquals(stored[i], prefs().getString("wootalk_domain", null));
                assertNull(prefs().getString("server_cookie_session_key", null));
                assertTrue(host.main.get().isFinishing());
            }
        } finally {
            System.setSecurityManager(system);
        }
    }
}
