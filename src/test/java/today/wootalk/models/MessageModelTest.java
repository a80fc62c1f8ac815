/*
 * Tests MessageModel's id rules, ordering, JSON form and send timeout under Robolectric. A message
 * has a local id until the server's echo supplies its number. Confirmed messages sort by id ahead
 * of unconfirmed ones. Fields kept only on the device are left out of Gson output, and an
 * unconfirmed send fails after SEND_TIMEOUT_MS with two local broadcasts.
 */
package today.wootalk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import today.wootalk.mobile.Host;

@RunWith(RobolectricTestRunner.class)
public class MessageModelTest {
    @Rule
    public final Host host = new Host();

    /**
     * Intents are kept in arrival order, so the timeout test can check which action came first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(String action) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    /**
     * Builds a bare message. The tests use id -1 for one the server has not numbered.
     */
    private static MessageModel message(int id, int sender) {
        MessageModel m = new MessageModel();
        m.id = id;
        m.sender = sender;
        return m;
    }

    @Test
    public void idIsLocalUntilTheServerNumbersTheMessage() {
        MessageModel mine = message(-1, 1);
        String local = mine.getMsgId();
        // The local id is made once and then kept, and two new messages get different ones.
        assertEquals(local, mine.getMsgId());
        assertNotEquals(local, message(-1, 1).getMsgId());

        // the server's echo carries the local id and its number; once msg_id is dropped the number counts
        MessageModel echo = new Gson().fromJson("{\"id\":7,\"sender\":1,\"msg_id\":\"" + local + "\"}", MessageModel.class);
        // While msg_id is set it is the id, even though the server number 7 is present.
        assertEquals(local, echo.getMsgId());
        echo.msg_id = null;
        // With msg_id dropped, the server number is the id. The local id stays in mTmpMsgId, so
        // the echo can still be matched.
        assertEquals("7", echo.getMsgId());
        assertEquals(local, echo.mTmpMsgId);

        // Gson leaves id at -1 when the JSON has none, so parsed messages also count as
        // unnumbered.
        assertEquals(-1, new Gson().fromJson("{\"sender\":2}", MessageModel.class).id);
        // Sender 3 gives the fixed id that the chat adapter uses to find the media menu row.
        assertEquals("item_media_menu", message(-1, 3).getMsgId());
    }

    @Test
    public void confirmedMessagesSortByIdAndUnconfirmedOnesFollow() {
        MessageModel unsent = message(-1, 1);
        MessageModel a = message(3, 2);
        MessageModel b = message(1, 0);
        MessageModel c = message(2, 1);
        List<MessageModel> list = new ArrayList<>(Arrays.asList(unsent, a, b, c));
        Collections.sort(list);
        // Ids 1, 2 and 3 come in ascending order, and the unnumbered message with -1 goes last
        // rather than first.
        assertEquals(Arrays.asList(b, c, a, unsent), list);
    }

    @Test
    public void localStateIsNotSentToTheServer() {
        MessageModel m = message(-1, 1);
        m.message = "hi";
        m.thumbnail = "/cache/photo.jpg";
        m.mIsUserNewCreated = true;
        // Creates the local id, which fills msg_id so that it is serialized.
        m.getMsgId();
        JsonObject json = new Gson().toJsonTree(m).getAsJsonObject();
        assertTrue(json.has("msg_id"));
        assertEquals("hi", json.get("message").getAsString());
        // Thumbnail, mTmpMsgId and mIsUserNewCreated are device-only state and must not appear in
        // the JSON.
        assertFalse(json.has("thumbnail"));
        assertFalse(json.has("mTmpMsgId"));
        assertFalse(json.has("mIsUserNewCreated"));
    }

    @Test
    public void unconfirmedSendTimesOutAsFailed() {
        listen("message_send_timeout");
        listen("intent_close_and_reconnect");
        MessageModel confirmed = message(-1, 1);
        confirmed.startCountSendTimeout();
        // Cancelling the pending timeout stands for a confirmation arriving in time.
        confirmed.removeHandlerCallback();
        MessageModel lost = message(-1, 1);
        lost.startCountSendTimeout();
        assertTrue(lost.mIsSending);

        // One millisecond before SEND_TIMEOUT_MS nothing has failed. The last millisecond then
        // marks the message failed.
        Host.later(MessageModel.SEND_TIMEOUT_MS - 1);
        assertFalse(lost.mIsFailedToSend);
        Host.later(1);
        assertTrue(lost.mIsFailedToSend);
        assertFalse(confirmed.mIsFailedToSend);
        // Only the lost message broadcasts: first the timeout, then the request to close and
        // reconnect.
        assertEquals(2, broadcasts.size());
        assertEquals("message_send_timeout", broadcasts.get(0).getAction());
        assertEquals("intent_close_and_reconnect", broadcasts.get(1).getAction());
    }
}
