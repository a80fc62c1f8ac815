/*
 * Sends chat events to the server as JSON arrays and turns each incoming frame's first event into
 * local broadcasts or stored chat state. connect builds the request with the stored session
 * cookie. onCompleted then either schedules a retry through tryReconnect or adopts the socket,
 * wiring a MessageListener into handleMessage and a DisconnectListener into onConnectionClosed.
 * closeClient marks both listeners stopped before closing, so a retired socket can no longer feed
 * frames or trigger a reconnect. Retries are paced on one handler with a growing delay and a cap,
 * and the typing state has a timeout runnable posted on a second handler.
 */
package today.wootalk.mobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.ArrayList;

import today.wootalk.common.Logger;
import today.wootalk.models.MessageModel;

/**
 * Holds at most one websocket to the chat server and turns incoming frames into local broadcasts.
 * The connect result comes back to this class through onCompleted(Exception, WebSocket).
 */
public class WooWsService extends Service implements AsyncHttpClient.WebSocketConnectCallback {

    /**
     * Returned from onBind; LocalBinder.getService hands callers this service instance.
     */
    private final IBinder binder = new LocalBinder();
    private WebSocket wsClient;
    private Handler reconnectHandler;
    private Handler typingHandler;
    /**
     * True while the other side is shown as typing. It is set on the first typing update and
     * cleared by an incoming sender-2 message or a closed connection.
     */
    boolean typing = false;
    /**
     * Counts the reconnect attempts scheduled since the last success; tryReconnect derives its
     * delay from this count and gives up once it is above 5.
     */
    public int retryCount = 0;
    /**
     * Set when a reconnect is scheduled, and while it is true tryReconnect does nothing. In this
     * class only stopReconnecting sets it back to false.
     */
    boolean reconnecting = false;

    @Override
    public void onCompleted(Exception ex, WebSocket websocket) {
        if (ex != null) {
            Logger.error(this, ex.getMessage());
            // A failed connect goes through the same retry path as a dropped connection.
            tryReconnect();
        }
        else {
            // Any previous socket is shut down first, so its listeners are stopped before the new
            // socket takes over.
            closeClient();
            websocket.setStringCallback(new MessageListener());
            websocket.setClosedCallback(new DisconnectListener());
            this.wsClient = websocket;
            // A successful connect resets the retry count, so the next failure starts again with
            // no delay.
            resetRetries();
        }
    }

    private void closeClient() {
        // Check handlers
        if (this.wsClient != null) {
            // The callbacks are marked stopped and detached before close(), so closing this socket
            // does not run onConnectionClosed and start a reconnect.
            if (this.wsClient.getClosedCallback() != null) {
                ((DisconnectListener) this.wsClient.getClosedCallback()).stopped = true;
                this.wsClient.setClosedCallback(null);
            }

            if (this.wsClient.getStringCallback() != null) {
                ((MessageListener)this.wsClient.getStringCallback()).stopped = true;
                this.wsClient.setStringCallback(null);
            }

            this.wsClient.close();
            this.wsClient = null;
        }
    }

    @Override
    public void onCreate() {
        reconnectHandler = new Handler();
        typingHandler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        WooWsService getService() {
            return WooWsService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.disconnect();
    }

    private void connect() {
        // Without a stored session cookie no request is made; listeners get the
        // "error_when_get_new_wsclient" broadcast instead.
        String oldWsCookie = PreferenceHelper.getDefaultPreferences().getString("server_cookie_session_key", null);
        if (oldWsCookie == null) {
            Intent intent = new Intent("error_when_get_new_wsclient");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
            return;
        }
        try {
            SharedPreferences sp = PreferenceHelper.getDefaultPreferences();
            // A stored domain takes the place of WootalkApplication.baseUrl, and "/websocket" is
            // appended to it.
            String domain = sp.getString("wootalk_domain", WootalkApplication.baseUrl);
            String wsUri = domain + "/websocket";
            Uri uri = Uri.parse(wsUri);
            AsyncHttpGet wsRequest = new AsyncHttpGet(uri);
            // The cookie carries the session value and, for a non-empty keyword, a URL-encoded
            // _key, so the keyword "a b" adds "; _key=a+b".
            String wsCookie = "_wootalk_session=" + oldWsCookie;
            String keywordValue = sp.getString("keyword_key", null);
            if (keywordValue != null && !keywordValue.isEmpty()) {
                wsCookie = wsCookie + "; " + "_key=" + URLEncoder.encode(keywordValue, "utf-8");
            }
            wsRequest.addHeader("Cookie", wsCookie);
            // The result arrives later through onCompleted(Exception, WebSocket).
            AsyncHttpClient.getDefaultInstance().websocket(wsRequest, null, this);

        } catch (Exception e) {
            // Any failure while building the request, including the encoding call, ends in the
            // same broadcast as a missing cookie.
            Intent intent = new Intent("error_when_get_new_wsclient");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
        }
    }

    public void resetRetries() {
        retryCount = 0;
    }

    private Runnable typingTimeout = new TypingStopRunnable(this);

    /**
     * Each event is an array holding an action name and an object whose data field carries the
     * payload; only the first event of a frame is handled.
     */
    public void handleMessage(String frame) {
        JsonParser parser = new JsonParser();
        JsonArray events = parser.parse(frame).getAsJsonArray();
        JsonArray event = events.get(0).getAsJsonArray();
        String action = event.get(0).getAsString();

        switch (action) {
            case "new_message":
                // The data field is either an array of messages, which is handled as a list and
                // broadcast once, or a single message object.
                JsonElement jsonData = event.get(1).getAsJsonObject().get("data");
                // Message list
                if (jsonData.isJsonArray()) {
                    JsonArray array = jsonData.getAsJsonArray();
                    ArrayList<MessageModel> messageArrayObj = ApiHelper.getGson().fromJson(array, new MessageListTypeToken(this).getType());
                    Intent intent = new Intent("message_list_received");
                    intent.putExtra("message_array_obj", messageArrayObj);

                    // The status is taken from the first message only: chat_started stores
                    // chat_state 2, and chat_otherleave broadcasts intent_chat_other_left.
                    if (messageArrayObj.isEmpty()) {
                        // An empty page, such as history with no messages, has no first or last
                        // message to look at; the list is still broadcast.
                    } else if (messageArrayObj.get(0).status != null && messageArrayObj.get(0).status.equals("chat_started")) {
                        PreferenceHelper.getDefaultPreferences().edit().putInt("chat_state", 2).apply();
                    } else if (messageArrayObj.get(0).status != null && messageArrayObj.get(0).status.equals("chat_otherleave")){
                        Intent leaveIntent = new Intent("intent_chat_other_left");
                        LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(leaveIntent);
                    }

                    // Last read is reported only when the newest message has a non-zero sender and
                    // a positive time, so an empty list reports nothing.
                    MessageModel lastMessage = messageArrayObj.isEmpty() ? null : messageArrayObj.get(messageArrayObj.size() - 1);
                    if (lastMessage != null && lastMessage.sender != 0 && lastMessage.time > 0) {
                        this.sendLastRead(lastMessage.time);
                    }

                    LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
                    break;
                }

                // Single message
                MessageModel messageObj = ApiHelper.getGson().fromJson(jsonData, MessageModel.class);
                // A single message follows the same status rules as a list, but last read is
                // reported only for sender 2 with a positive time.
                if(messageObj.status != null && messageObj.status.equals("chat_started") )  {
                    PreferenceHelper.getDefaultPreferences().edit().putInt("chat_state", 2).apply();
                } else if(messageObj.status != null && messageObj.status.equals("chat_otherleave"))  {
                    Intent leaveIntent = new Intent("intent_chat_other_left");
                    LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(leaveIntent);
                }
                if (messageObj.sender == 2 && messageObj.time > 0) {
                    this.sendLastRead(messageObj.time);
                }
                Intent intent = new Intent("message_received");
                intent.putExtra("message_obj", messageObj);
                // A sender-2 message ends the typing state, and the received broadcast then also
                // carries stop_typing set to true.
                if (messageObj.sender == 2 && this.typing){
                    this.typing = false;
                    intent.putExtra("stop_typing", true);
                }
                LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
                break;
            case "websocket_rails.ping":
                // A pong is sent only while MainActivity is in the foreground and the client
                // passes the isOpen() check; otherwise the ping goes unanswered.
                if (MainActivity.isForeground) {
                    // This return leaves handleMessage entirely, not just the switch.
                    if (wsClient == null || !wsClient.isOpen()) return;
                    String dataPongStr = "[\"websocket_rails.pong\",{\"data\":{}}]";
                    wsClient.send(dataPongStr);
                }
                break;
            case "update_state":
                // A malformed update_state payload is dropped without any broadcast.
                try {
                    JsonElement jsonUpdateData = event.get(1).getAsJsonObject().get("data");
                    if (jsonUpdateData.isJsonObject()) {
                        // When both keys are present, last_read is handled and typing is ignored.
                        if (jsonUpdateData.getAsJsonObject().has("last_read")) {
                            Intent readIntent = new Intent("intent_other_last_read");
                            readIntent.putExtra("key_other_last_read", jsonUpdateData.getAsJsonObject().get("last_read").getAsLong());
                            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(readIntent);
                        } else if (jsonUpdateData.getAsJsonObject().has("typing") && jsonUpdateData.getAsJsonObject().get("typing").getAsBoolean()) {
                            // The typing broadcast goes out only on the change from not typing to
                            // typing; later typing updates only push the timeout back.
                            if (!this.typing) {
                                this.typing = true;
                                Intent typingIntent = new Intent("is_typing_state_received");
                                LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(typingIntent);
                            }
                            getTypingHandler().removeCallbacks(typingTimeout);
                            // Each typing update restarts a 7 s timer, so updates at 0 s and 5 s
                            // make typingTimeout run at 12 s.
                            getTypingHandler().postDelayed(typingTimeout, 7000L);
                        }
                    }
                } catch (Exception e) {

                }
                break;
        }
    }

    public void onConnectionClosed() {
        this.typing = false;
        Intent stopTypingIntent = new Intent("stop_typing_state_stopped");
        stopTypingIntent.putExtra("typing_status_refuresh", true);
        LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(stopTypingIntent);
        // A reconnect happens only while MainActivity is in the foreground and chat_state is above
        // 0; otherwise the reference is dropped without calling close().
        final int chatState = PreferenceHelper.getDefaultPreferences().getInt("chat_state", 0);
        final boolean shouldRun = MainActivity.isForeground && chatState > 0;
        if (shouldRun) {
            this.closeClient();
            this.tryReconnect();
        } else {
            wsClient = null;
        }
    }

    private Handler getTypingHandler() {
        if (typingHandler == null) {
            // The handler is normally created in onCreate; this fallback builds one on the main
            // looper when the field is still null.
            typingHandler = new Handler(this.getMainLooper());
        }
        return typingHandler;
    }

    public void reconnectIfNeeded() {
        // Does nothing while an open socket exists; otherwise any closed socket is cleaned up and
        // a fresh connect starts.
        if (wsClient == null || !wsClient.isOpen()) {
            closeClient();
            connect();
        }
    }

    private Handler getReconnectHandler() {
        if (reconnectHandler == null) {
            // This is the same lazy fallback as getTypingHandler.
            reconnectHandler = new Handler(this.getMainLooper());
        }
        return reconnectHandler;
    }

    private Runnable reconnectTask = new ResetAndConnectRunnable(this);

    public void tryReconnect() {
        Logger.log(this, "tryReconnect");
        if (reconnecting) {
            // Already reconnecting
            return;
        }
        // After six scheduled attempts (counts 0 to 5), the service stops retrying and broadcasts
        // ws_connection_error instead.
        if (retryCount > 5) {
            Intent intent = new Intent("ws_connection_error");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
            return;
        }

        // The delay in seconds is the attempt count capped at 4, so counts 0, 1, 2, 3, 4 and 5
        // give 0, 1, 2, 3, 4 and 4 seconds.
        int delay = Math.min(this.retryCount, 4);
        this.retryCount += 1;

        reconnecting = true;

        Intent intent = new Intent("ws_reconnect_start");
        LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(intent);
        // Removing any queued task first keeps at most one reconnectTask pending.
        getReconnectHandler().removeCallbacks(reconnectTask);
        getReconnectHandler().postDelayed(reconnectTask, delay * 1000);
    }

    private class MessageListener implements WebSocket.StringCallback {
        public boolean stopped = false;

        @Override
        public void onStringAvailable(String s) {
            // Frames from a socket that closeClient has retired are ignored.
            if (!this.stopped) {
                handleMessage(s);
            }
        }
    }

    private class DisconnectListener implements CompletedCallback {
        public boolean stopped = false;
        
        @Override
        public void onCompleted(Exception e) {
            if (!this.stopped) {
                onConnectionClosed();
            }
        }
    }

    /**
     * Every send method first checks for an open socket. If there is none, it starts a reconnect,
     * broadcasts send_message_error_connection_not_open and returns false without queuing
     * anything.
     */
    public boolean sendMessage(MessageModel msg) {
        if (wsClient == null || !wsClient.isOpen()) {
            tryReconnect();
            Intent sendMsgIntent = new Intent("send_message_error_connection_not_open");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(sendMsgIntent);
            return false;
        }

        String msgJson = ApiHelper.getGson().toJson(msg);
        // Outgoing frames use the same shape as incoming events: an array of the event name and an
        // object with a data field.
        wsClient.send("[\"new_message\",{\"data\":" + msgJson + "}]");
        return true;
    }

    public boolean sendChangePerson() {
        if (wsClient == null || !wsClient.isOpen()) {
            tryReconnect();
            Intent sendMsgIntent = new Intent("send_message_error_connection_not_open");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(sendMsgIntent);
            return false;
        }

        String msgJson = "{}";
        wsClient.send("[\"change_person\",{\"data\":" + msgJson + "}]");
        return true;
    }

    public boolean sendTyping(boolean typing) {
        if (wsClient == null || !wsClient.isOpen()) {
            tryReconnect();
            Intent sendMsgIntent = new Intent("send_message_error_connection_not_open");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(sendMsgIntent);
            return false;
        }

        wsClient.send("[\"update_state\",{\"data\":{\"typing\":" + (typing ? "true" : "false") + "}}]");
        return true;
    }

    public boolean sendLastRead(long time) {
        if (wsClient == null || !wsClient.isOpen()) {
            tryReconnect();
            Intent sendMsgIntent = new Intent("send_message_error_connection_not_open");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(sendMsgIntent);
            return false;
        }

        wsClient.send("[\"update_state\",{\"data\":{\"last_read\":" + time + "}}]");
        return true;
    }

    public boolean requestMessages(int end) {
        // Asks for a window of at most 50 messages ending at end, so end 120 asks for 70 to 120
        // and end 30 for 0 to 30.
        int start = end - 50;
        if (start < 0) {
            start = 0;
        }

        if (wsClient == null || !wsClient.isOpen()) {
            tryReconnect();
            Intent sendMsgIntent = new Intent("send_message_error_connection_not_open");
            LocalBroadcastManager.getInstance(WootalkApplication.getInstance()).sendBroadcast(sendMsgIntent);

            return false;
        }

        wsClient.send("[\"get_message\",{\"data\":{\"start\":" + start + ",\"end\":" + end + "}}]");

        return true;
    }

    public void disconnect() {
        // This also runs from onDestroy; it closes the socket but leaves any scheduled reconnect
        // in place, which only stopReconnecting cancels.
        closeClient();
    }

    public boolean isReconnecting() {
        return this.reconnecting;
    }

    public void clearRetries() {
        this.retryCount = 0;
    }

    public void stopReconnecting() {
        // Cancels the pending reconnect, zeroes the count and clears the reconnecting flag, so
        // tryReconnect can schedule again.
        getReconnectHandler().removeCallbacks(reconnectTask);
        this.clearRetries();
        reconnecting = false;
    }
}
