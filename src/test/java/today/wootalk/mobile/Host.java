package today.wootalk.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import today.wootalk.models.MessageModel;
import today.wootalk.stub.ChatServer;

/**
 * The host's part that Robolectric leaves to its caller (see ../shared/GUIDE.md): it creates the
 * services the app binds and starts, hands WooWsService's binder to binding, answers activity
 * results and runs the main looper. It also starts the stand-in server and points the app's
 * settings at it, and plays the other person in a chat. Used by StartApp and by every test.
 */
public class Host extends ExternalResource {
    public ChatServer server;
    public Application app;
    public ActivityController<MainActivity> main;
    public WooWsService ws;
    private ServiceController<WooWsService> wsController;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Peer> peers = new ArrayList<>();
    private final List<Front> fronts = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server = new ChatServer();
        server.start(0);
        PreferenceHelper.getDefaultPreferences().edit()
                .putString("wootalk_domain", server.url())
                .putString("imgur_domain", server.url())
                .putString("audio_store_domain", server.url()).apply();
        createWsService();
    }

    private void createWsService() {
        wsController = Robolectric.buildService(WooWsService.class).create();
        ws = wsController.get();
        Intent bind = new Intent(app, WooWsService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, WooWsService.class), ws.onBind(bind));
    }

    /**
     * The user leaves the app and opens it again: the activity goes, and with its last client
     * the bound service; a new activity binds a new service.
     */
    public MainActivity relaunch() {
        main.pause().stop().destroy();
        wsController.destroy();
        createWsService();
        return launch();
    }

    @Override
    protected void after() {
        for (Peer peer : peers) {
            peer.socket.cancel();
        }
        for (Front front : fronts) {
            try {
                front.server.shutdown();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        wsController.destroy();
        try {
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        resetStatic(PreferenceHelper.class, "defaultPrefs");
        resetStatic(PreferenceHelper.class, "prefsByName");
        resetStatic(ApiHelper.class, "instance");
        // singletons that would keep this test's application into the next test
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(Picasso.class, "singleton");
    }

    private static void resetStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts the Play services package on the device, as a device with Play services has it.
     */
    public void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Opens the app as the launcher does, then lets the bind callback and the fragment
     * transaction run.
     */
    public MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /**
     * Runs every service the app asked to start, as the system would: an IntentService handles
     * its intent, any other service gets onStartCommand on its running instance.
     */
    public void runServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == WooWsService.class) {
                // Robolectric records binds here too; the bound service already runs
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            } else {
                ServiceController<? extends Service> service = running.get(type);
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(type, intent).create();
                    running.put(type, service);
                }
                service.get().onStartCommand(intent, 0, 1);
            }
            // starts asked for together reach the service before the looper runs a bind callback
            if (shadowOf(app).peekNextStartedService() == null) {
                idle();
            }
        }
    }

    /**
     * Hands the result of the last activity that was started for a result back to the activity.
     */
    public void answer(Activity activity, int resultCode, Intent data) {
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        while (started.requestCode < 0) {
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
    }

    public static SharedPreferences prefs() {
        return PreferenceHelper.getDefaultPreferences();
    }

    public static MessageModel last(ChatFragment chat) {
        List<MessageModel> messages = chat.adapter.getMessages();
        return messages.get(messages.size() - 1);
    }

    /**
     * The item view at this adapter position of the chat's list.
     */
    public static View row(ChatFragment chat, int position) {
        chat.messageList.scrollToPosition(position);
        idle();
        return chat.messageList.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps the failed mark of the last message and picks an option of its dialog: 0 sends it
     * again, 1 deletes it.
     */
    public static void onFailedMark(ChatFragment chat, int option) {
        row(chat, chat.adapter.getItemCount() - 1).findViewById(R.id.failed_action_btn).performClick();
        idle();
        ListView options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        idle();
    }

    public ChatFragment chat() {
        return (ChatFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    /**
     * The user's steps up to a chat: the app opens on a device with Play services and registers,
     * the other person is waiting, the user taps start and agrees to the privacy notice.
     */
    public Peer openChat() throws Exception {
        installPlayServices();
        launch();
        runServices();
        waitFor("registration", () -> prefs().getBoolean("GCMsentTokenToServer", false));
        Peer peer = peer(null);
        chat().getView().findViewById(R.id.start_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor("chat start", () -> prefs().getInt("chat_state", 0) == 2 && chat().connected);
        assertEquals("chat_started", peer.next("new_message").getAsJsonObject().get("status").getAsString());
        return peer;
    }

    /**
     * After a chat has ended, the user taps start again and another waiting person is paired.
     */
    public Peer nextChat() throws Exception {
        Peer next = peer(null);
        ChatFragment chat = chat();
        chat.getView().findViewById(R.id.start_button).performClick();
        waitFor("next chat", () -> prefs().getInt("chat_state", 0) == 2 && chat.connected
                && chat.adapter.getMessages().size() > 0 && "chat_started".equals(last(chat).status));
        return next;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the fake clock of the main looper run on, for delayed work such as timeouts.
     */
    public static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits for work on other threads (websocket, HTTP), running the main looper meanwhile.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * The visible texts under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Registers another person with the stand-in server and opens their websocket.
     */
    public Peer peer(String keyword) throws Exception {
        Peer peer = new Peer(keyword);
        peers.add(peer);
        return peer;
    }

    /**
     * A server in front of the stand-in server.
     */
    public Front front() throws IOException {
        Front front = new Front(server);
        fronts.add(front);
        return front;
    }

    /**
     * A server in front of another that passes each request on to it, or, while failing is set,
     * answers every request with a server error.
     */
    public static class Front extends Dispatcher {
        public final MockWebServer server = new MockWebServer();
        final Dispatcher behind;
        public volatile boolean failing;

        public Front(Dispatcher behind) throws IOException {
            this.behind = behind;
            server.setDispatcher(this);
            server.start(InetAddress.getLoopbackAddress(), 0);
        }

        public String url() {
            return "http://127.0.0.1:" + server.getPort();
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
            return failing ? new MockResponse().setResponseCode(500) : behind.dispatch(request);
        }
    }

    /**
     * A loopback relay to the server, which the test can cut like a network that fails: while
     * cut, connections are closed at once.
     */
    public static class Relay extends Thread {
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final int target;
        public volatile boolean cut;

        public Relay(String serverUrl) throws IOException {
            target = Integer.parseInt(serverUrl.substring(serverUrl.lastIndexOf(':') + 1));
            setDaemon(true);
            start();
        }

        public String url() {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Socket client = socket.accept();
                    if (cut) {
                        client.close();
                        continue;
                    }
                    Socket server = new Socket(InetAddress.getLoopbackAddress(), target);
                    pump(client, server);
                    pump(server, client);
                }
            } catch (IOException e) {
                // relay closed
            }
        }

        private static void pump(Socket from, Socket to) {
            Thread pump = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                        to.getOutputStream().write(buffer, 0, n);
                    }
                    to.shutdownOutput();
                } catch (IOException e) {
                    // either side closed
                }
            });
            pump.setDaemon(true);
            pump.start();
        }
    }

    /**
     * The other person in a chat: a plain websocket client of the same protocol.
     */
    public class Peer extends WebSocketListener {
        final BlockingQueue<JsonArray> frames = new LinkedBlockingQueue<>();
        final CountDownLatch open = new CountDownLatch(1);
        final WebSocket socket;

        Peer(String keyword) throws Exception {
            OkHttpClient client = new OkHttpClient();
            Response registered = client.newCall(new Request.Builder().url(server.url() + "/api/register")
                    .post(RequestBody.create(MediaType.parse("application/json"), "{\"deviceType\":\"web\"}"))
                    .build()).execute();
            String session = registered.header("Set-Cookie").split(";")[0];
            registered.close();
            socket = client.newWebSocket(new Request.Builder().url(server.url() + "/websocket")
                    .header("Cookie", session + (keyword == null ? "" : "; _key=" + keyword)).build(), this);
            assertTrue("the other person could not connect", open.await(10, TimeUnit.SECONDS));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            open.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            frames.add(new JsonParser().parse(text).getAsJsonArray().get(0).getAsJsonArray());
        }

        public void send(String action, String dataJson) {
            socket.send("[\"" + action + "\",{\"data\":" + dataJson + "}]");
        }

        /**
         * The data of the next frame of this action that reaches this person; earlier frames of
         * other actions are skipped.
         */
        public JsonElement next(String action) throws InterruptedException {
            while (true) {
                JsonArray frame = frames.poll(10, TimeUnit.SECONDS);
                assertTrue("no " + action + " frame came", frame != null);
                if (frame.get(0).getAsString().equals(action)) {
                    return frame.get(1).getAsJsonObject().get("data");
                }
            }
        }
    }
}
