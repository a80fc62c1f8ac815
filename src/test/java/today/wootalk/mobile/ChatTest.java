/*
 * Robolectric tests that drive ChatFragment and WooWsService through the Host rule's server and
 * scripted peers, covering registration, privacy consent, sending and receiving, paging, leaving,
 * reconnecting, send timeouts, network broadcasts and copying. Each test opens a chat through
 * host, acts on the fragment's views as a user would, then checks the adapter, the preferences and
 * the frames that the peer receives. Replies come from the socket asynchronously, so the checks
 * wait on them with waitFor. The broadcasts list is the only state the test class keeps across
 * steps, filled by listen.
 */
package today.wootalk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static today.wootalk.mobile.Host.last;
import static today.wootalk.mobile.Host.prefs;
import static today.wootalk.mobile.Host.row;
import static today.wootalk.mobile.Host.waitFor;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.http.WebSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import today.wootalk.models.MessageModel;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * JUnit builds a new ChatTest for each test method, so every test gets its own Host and with
     * it the app, ws service and server used below.
     */
    @Rule
    public final Host host = new Host();

    /**
     * Actions of the local broadcasts caught by listen, in the order they arrived; tests check it
     * either by contains or by exact order.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * Registers one receiver per action with LocalBroadcastManager; call it before the code that
     * broadcasts, as a broadcast sent earlier is not recorded.
     */
    private void listen(String... actions) {
        for (String action : actions) {
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent.getAction());
                }
            }, new IntentFilter(action));
        }
    }

    /**
     * The first launch runs against a failing front server: registration must still end with
     * GCMregistrationComplete but leave GCMsentTokenToServer false. After a relaunch with the
     * server answering, the session cookie, upload token and the peer's keyword list ["music"]
     * must all be stored.
     */
    @Test
    public void registersOnceBoundWithPlayServices() throws Exception {
        Host.Front front = host.front();
        // The wootalk_domain preference points the app at the test front server; it has to be set
        // before launch.
        prefs().edit().putString("wootalk_domain", front.url()).apply();
        host.peer("music");
        listen("GCMregistrationComplete", "servier_registration_done");
        host.installPlayServices();
        front.failing = true;
        host.launch();
        host.runServices();
        waitFor("registration ended by a server error", () -> broadcasts.contains("GCMregistrationComplete"));
        assertFalse(prefs().getBoolean("GCMsentTokenToServer", false));

        front.failing = false;
        host.relaunch();
        host.runServices();
        waitFor("registration", () -> broadcasts.contains("servier_registration_done"));
        assertNotNull(prefs().getString("server_cookie_session_key", null));
        assertNotNull(prefs().getString("upload_token_key", null));
        assertEquals("[\"music\"]", prefs().getString("keyword_hint_list_key", null));
    }

    /**
     * Declining the privacy dialog must leave chat_state at 0 and has_read_privacy false, so no
     * chat starts.
     */
    @Test
    public void startAsksForPrivacyConsentFirst() throws Exception {
        host.installPlayServices();
        host.launch();
        View start = host.chat().getView().findViewById(R.id.start_button);
        start.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(0, prefs().getInt("chat_state", 0));
        assertFalse(prefs().getBoolean("has_read_privacy", false));

        // a start before registration has finished waits for it, then connects
        Host.Peer peer = host.peer(null);
        start.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(prefs().getBoolean("has_read_privacy", false));
        // Consent was given before registration finished, so the fragment waits for its session;
        // only after runServices does chat_state reach 2 and the peer receive chat_started.
        assertTrue(host.chat().waitingForSession);
        host.runServices();
        waitFor("chat start", () -> prefs().getInt("chat_state", 0) == 2 && host.chat().connected);
        assertEquals("chat_started", peer.next("new_message").getAsJsonObject().get("status").getAsString());
        assertEquals(View.VISIBLE, host.chat().inputBar.getVisibility());
        assertEquals(View.GONE, host.chat().loadingProgress.getVisibility());
    }

    /**
     * Types the text and clicks send, the same path a user takes, so the fragment's empty-text and
     * blocked checks apply.
     */
    private static void send(ChatFragment chat, String text) {
        chat.inputBox.setText(text);
        chat.getView().findViewById(R.id.send_button).performClick();
    }

    /**
     * Reads WooWsService's private wsClient by reflection; the tests take null to mean no open
     * socket.
     */
    private Object wsClient() throws Exception {
        Field field = WooWsService.class.getDeclaredField("wsClient");
        field.setAccessible(true);
        return field.get(host.ws);
    }

    /**
     * The connection drops under the app, as when the network goes.
     */
    private void dropConnection() throws Exception {
        ((WebSocket) wsClient()).close();
        // Waits up to 500 × 10 ms = 5 s for the service to clear wsClient after the close.
        for (int i = 0; i < 500 && wsClient() != null; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void sendsTextThatTheServerConfirms() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        int count = chat.adapter.getMessages().size();
        // Text made only of spaces must add no message.
        send(chat, "   ");
        assertEquals(count, chat.adapter.getMessages().size());

        // Editing the input must send an update_state frame of typing true to the peer.
        chat.inputBox.setText("h");
        chat.inputBox.setText("hi");
        assertEquals("{\"typing\":true}", peer.next("update_state").toString());
        // A twelve-line input is expected as eleven lines: its last line break becomes a space, so
        // "11\n12" arrives as "11 12".
        send(chat, "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12");
        String sent = "1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11 12";
        assertEquals(count + 1, chat.adapter.getMessages().size());
        assertEquals(sent, last(chat).message);
        assertEquals("", chat.inputBox.getText().toString());
        // Element 1 of the next raw frame holds the event data; sender there is 2 because the peer
        // sees this user as the other person.
        JsonObject delivered = peer.frames.poll(10, TimeUnit.SECONDS).get(1).getAsJsonObject().get("data").getAsJsonObject();
        assertEquals(sent, delivered.get("message").getAsString());
        assertEquals(2, delivered.get("sender").getAsInt());
        // The server's echo must update the local message in place, setting id and time, not add a
        // second row.
        waitFor("echo", () -> last(chat).id > 0);
        assertEquals(count + 1, chat.adapter.getMessages().size());
        assertTrue(last(chat).time > 0);

        // After 3000 ms without edits, typing again must send a fresh typing true.
        Host.later(3000);
        chat.inputBox.setText("again");
        assertEquals("{\"typing\":true}", peer.next("update_state").toString());
    }

    @Test
    public void receivesMessagesTypingHintAndReadReceipts() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        peer.send("update_state", "{\"typing\":true}");
        // View type 3 in the last position is the typing row; an incoming message replaces it with
        // type 2, the other person's bubble.
        waitFor("typing row", () -> chat.adapter.getItemViewType(chat.adapter.getItemCount() - 1) == 3);
        peer.send("new_message", "{\"message\":\"hello\"}");
        waitFor("message", () -> "hello".equals(last(chat).message));
        assertEquals(2, last(chat).sender);
        assertEquals(2, chat.adapter.getItemViewType(chat.adapter.getItemCount() - 1));
        // Receiving a message answers the peer with a last_read update.
        assertTrue(peer.next("update_state").getAsJsonObject().has("last_read"));

        peer.send("update_state", "{\"typing\":true}");
        waitFor("typing row", () -> chat.adapter.getItemViewType(chat.adapter.getItemCount() - 1) == 3);
        // 7000 ms later the typing row is gone, even though no message came.
        Host.later(7000);
        assertEquals(2, chat.adapter.getItemViewType(chat.adapter.getItemCount() - 1));

        // Records the insert positions, so that the own message is shown to be inserted exactly
        // once, at the end of the list.
        List<Integer> inserted = new ArrayList<>();
        chat.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        send(chat, "mine");
        assertEquals(Arrays.asList(chat.adapter.getItemCount() - 1), inserted);
        waitFor("echo", () -> last(chat).id > 0);
        // A last_read equal to the message's time must mark its row Read.
        peer.send("update_state", "{\"last_read\":" + last(chat).time + "}");
        waitFor("read mark", () -> {
            TextView status = row(chat, chat.adapter.getItemCount() - 1).findViewById(R.id.is_sent);
            return status.getVisibility() == View.VISIBLE && status.getText().toString().equals("Read");
        });

        for (int i = 0; i < 20; i++) {
            peer.send("new_message", "{\"message\":\"line " + i + "\"}");
        }
        waitFor("20 lines", () -> "line 19".equals(last(chat).message));
        // Clicking the new-message hint hides it; after a scroll to the top, an incoming message
        // shows the hint again as "Stranger: " plus the text.
        chat.newMessageHint.performClick();
        assertEquals(View.GONE, chat.newMessageHint.getVisibility());
        chat.messageList.scrollToPosition(0);
        Host.idle();
        peer.send("new_message", "{\"message\":\"below\"}");
        waitFor("hint", () -> chat.newMessageHint.getVisibility() == View.VISIBLE);
        assertEquals("Stranger: below", chat.newMessageHint.getText().toString());
    }

    /**
     * After 60 messages and a relaunch only 50 are loaded, the oldest with id 11; loading before
     * #11 brings the total to 61, starting with the chat_started status.
     */
    @Test
    public void loadMoreInsertsTheOlderPageKeepingThePosition() throws Exception {
        Host.Peer peer = host.openChat();
        for (int i = 1; i <= 60; i++) {
            peer.send("new_message", "{\"message\":\"m" + i + "\"}");
        }
        waitFor("60 messages", () -> "m60".equals(last(host.chat()).message));
        host.relaunch();
        ChatFragment chat = host.chat();
        waitFor("recent messages", () -> chat.adapter.getMessages().size() == 50);
        assertEquals(11, chat.adapter.getMessages().get(0).id);
        chat.messageList.scrollToPosition(1);
        Host.idle();
        // Remembers the last visible row's top and its message id; the adapter position is one
        // more than the message index, as anchor - 1 here and indexOf + 1 below show.
        int anchor = chat.layoutManager.findLastVisibleItemPosition();
        int anchorTop = chat.layoutManager.findViewByPosition(anchor).getTop();
        int anchorId = chat.adapter.getMessages().get(anchor - 1).id;
        TextView loadMore = row(chat, 1).findViewById(R.id.load_more_button);
        assertEquals("Load messages before #11", loadMore.getText().toString());
        loadMore.performClick();
        waitFor("older page", () -> chat.adapter.getMessages().size() == 61);
        assertEquals("chat_started", chat.adapter.getMessages().get(0).status);
        Host.idle();
        // The same message must sit at the same pixel top after the insert, so the older page does
        // not shift what the user sees.
        assertEquals(anchorTop, chat.layoutManager.findViewByPosition(chat.adapter.indexOf("" + anchorId) + 1).getTop());

        // a load-more that the server answers with an empty page still ends
        chat.loadingMore = true;
        // Feeds the service a raw frame directly: a batch array holding one new_message event
        // whose data is an empty list.
        host.ws.handleMessage("[[\"new_message\",{\"data\":[]}]]");
        Host.idle();
        assertFalse(chat.loadingMore);
    }

    /**
     * After 101 messages, leaving asks for the word leave; any other word shows a toast and keeps
     * both the dialog and chat_state 2.
     */
    @Test
    public void leavingALongChatAsksForTheWordLeave() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        for (int i = 1; i <= 101; i++) {
            peer.send("new_message", "{\"message\":\"m" + i + "\"}");
        }
        waitFor("101 messages", () -> last(chat).id == 101);
        chat.getView().findViewById(R.id.leave_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText word = dialog.getCustomView().findViewById(R.id.leave_sure_input);
        word.setText("stay");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Type leave to end the chat.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(2, prefs().getInt("chat_state", 0));

        // With the word typed, the chat ends: chat_state 0, the start controls shown, the list
        // emptied, and chat_otherleave sent to the peer.
        word.setText("leave");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0, prefs().getInt("chat_state", 0));
        assertEquals(View.VISIBLE, chat.getView().findViewById(R.id.initial_control).getVisibility());
        assertEquals(0, chat.adapter.getMessages().size());
        JsonObject left = null;
        // Skips new_message frames until one that carries a status arrives, since other frames may
        // come first.
        while (left == null || !left.has("status")) {
            left = peer.next("new_message").getAsJsonObject();
        }
        assertEquals("chat_otherleave", left.get("status").getAsString());
        peer.send("new_message", "{\"message\":\"anyone?\"}");
        // Nothing more goes to the peer after leaving, even when it writes; poll returns null
        // after waiting 500 ms.
        assertNull(peer.frames.poll(500, TimeUnit.MILLISECONDS));

        // the next chat, with another person waiting, starts clean and sends
        Host.Peer next = host.nextChat();
        assertEquals("chat_started", next.next("new_message").getAsJsonObject().get("status").getAsString());
        send(chat, "new chat, new luck");
        assertEquals("new chat, new luck", next.next("new_message").getAsJsonObject().get("message").getAsString());
        waitFor("echo", () -> last(chat).id > 0);
        // Only chat_started and the new message are listed, so nothing from the old chat carries
        // over.
        assertEquals(2, chat.adapter.getMessages().size());
        assertEquals("chat_started", chat.adapter.getMessages().get(0).status);
    }

    /**
     * change_person from the peer blocks sending and ends the list with chat_otherleave, so a send
     * adds nothing; a plain confirm of leave then resets chat_state and sendBlocked.
     */
    @Test
    public void whenTheOtherLeavesNothingMoreIsSent() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        peer.send("change_person", "{}");
        waitFor("left", () -> chat.sendBlocked);
        assertEquals("chat_otherleave", last(chat).status);
        int count = chat.adapter.getMessages().size();
        send(chat, "hello?");
        assertEquals(count, chat.adapter.getMessages().size());

        chat.getView().findViewById(R.id.leave_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, prefs().getInt("chat_state", 0));
        assertFalse(chat.sendBlocked);
    }

    /**
     * A message sent while the socket is down stays unconfirmed with id -1 and the bar shows
     * Connecting…; after the reconnect it is sent again and the bar is hidden.
     */
    @Test
    public void droppedConnectionReconnectsAndSendsWhatWasNotSent() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        dropConnection();
        send(chat, "while away");
        assertEquals(-1, last(chat).id);
        Host.idle();
        TextView state = chat.getView().findViewById(R.id.connection_state);
        assertEquals("Connecting…", state.getText().toString());
        waitFor("resent", () -> last(chat).id > 0);
        assertEquals("while away", peer.next("new_message").getAsJsonObject().get("message").getAsString());
        assertEquals(View.GONE, state.getVisibility());
    }

    /**
     * With the server stopped, retries go on until the error text appears; within the 30 s
     * allowed, the test expects 6 retries spread over at least 14 s, so retries must be spaced out
     * rather than run back to back.
     */
    @Test
    public void givesUpAfterTheLastRetry() throws Exception {
        host.openChat();
        ChatFragment chat = host.chat();
        TextView state = chat.getView().findViewById(R.id.connection_state);
        host.server.stop();
        long waited = 0;
        while (!state.getText().toString().equals("Cannot reach the server, please try again later.")) {
            assertTrue("no error after " + waited + " ms", waited < 30000);
            waitFor("retry", () -> host.ws.reconnecting || state.getText().toString().startsWith("Cannot"));
            Host.later(500);
            waited += 500;
        }
        assertEquals(6, host.ws.retryCount);
        assertTrue("retries came too fast: " + waited + " ms", waited >= 14000);
    }

    /**
     * While the test holds the server's monitor, the message stays unconfirmed past
     * SEND_TIMEOUT_MS and shows the failed button; choice 0 of the failed-mark menu clears the
     * failure, and once the block ends the message is confirmed.
     */
    @Test
    public void unconfirmedMessageIsMarkedFailedThenSentAgainOrDeleted() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        synchronized (host.server) {
            send(chat, "slow");
            Host.later(MessageModel.SEND_TIMEOUT_MS);
            assertTrue(last(chat).mIsFailedToSend);
            View failed = row(chat, chat.adapter.getItemCount() - 1).findViewById(R.id.failed_action_btn);
            assertEquals(View.VISIBLE, failed.getVisibility());
            Host.onFailedMark(chat, 0);
            assertFalse(last(chat).mIsFailedToSend);
        }
        waitFor("confirmed", () -> last(chat).id > 0);
        assertEquals("slow", peer.next("new_message").getAsJsonObject().get("message").getAsString());

        host.server.stop();
        send(chat, "lost");
        Host.later(MessageModel.SEND_TIMEOUT_MS);
        assertTrue(last(chat).mIsFailedToSend);
        // Choice 1 removes the lost message, so the last row is "slow" again.
        Host.onFailedMark(chat, 1);
        assertEquals("slow", last(chat).message);
    }

    /**
     * Wifi and mobile both disconnected must give on_network_disconnected, and wifi connected must
     * then give on_network_connected, in that order; after that, the socket opens again and
     * messages arrive.
     */
    @Test
    public void networkChangesBecomeLocalBroadcastsAndResumeTheChat() throws Exception {
        listen("on_network_connected", "on_network_disconnected");
        Host.Peer peer = host.openChat();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        // Closes the service's socket while offline, so the reopening checked below follows the
        // connected broadcast.
        host.ws.disconnect();

        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(Arrays.asList("on_network_disconnected", "on_network_connected"), broadcasts);
        waitFor("reconnected", () -> {
            // waitFor's condition cannot throw checked exceptions, so a reflection failure is
            // rethrown unchecked.
            try {
                return wsClient() != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        peer.send("new_message", "{\"message\":\"back\"}");
        waitFor("message after reconnect", () -> "back".equals(last(host.chat()).message));
    }

    /**
     * A long press on a text bubble puts its text on the clipboard and shows the Copied toast.
     */
    @Test
    public void longPressOnATextBubbleCopiesIt() throws Exception {
        Host.Peer peer = host.openChat();
        ChatFragment chat = host.chat();
        peer.send("new_message", "{\"message\":\"copy me\"}");
        waitFor("message", () -> "copy me".equals(last(chat).message));
        row(chat, chat.adapter.getItemCount() - 1).findViewById(R.id.text_content).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }
}
