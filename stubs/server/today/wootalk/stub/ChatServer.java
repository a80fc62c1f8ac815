package today.wootalk.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

/**
 * Stand-in for the chat server and the two upload hosts (Imgur and the sound store), which can't
 * be had here. One port serves what the app asks of them:
 * POST /api/register opens a session (cookie _wootalk_session) with an upload token;
 * GET /websocket pairs two waiting sessions (with the same _key keyword, if any) and relays their
 * chat as websocket frames: server to app [[action, {"data": ...}]], app to server
 * [action, {"data": ...}];
 * GET /api/help, GET /api/diagnosis, POST /api/report for the help page, feedback and reports;
 * POST /3/image.json and POST /sound store uploads, served back under /i/ and /s/.
 * Run alone: mvn -q test-compile exec:java -Dexec.args=PORT
 */
public class ChatServer extends Dispatcher {
    static final int RECENT = 50;

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> byUploadToken = new HashMap<>();
    private final List<Session> waiting = new ArrayList<>();
    private final Map<String, Integer> keywordUse = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    public final List<JsonObject> reports = new ArrayList<>();

    static class Session {
        final String token;
        final String uploadToken;
        final JsonObject device;
        WebSocket socket;
        String keyword;
        Chat chat;

        Session(String token, String uploadToken, JsonObject device) {
            this.token = token;
            this.uploadToken = uploadToken;
            this.device = device;
        }
    }

    static class Chat {
        final Session[] members;
        final List<JsonObject> messages = new ArrayList<>();
        final Map<JsonObject, Session> authors = new HashMap<>();
        boolean ended;

        Chat(Session a, Session b) {
            members = new Session[]{a, b};
        }

        Session other(Session s) {
            return members[0] == s ? members[1] : members[0];
        }
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in chat server on " + server.url());
    }

    public void start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Session session = sessions.get(cookie(request, "_wootalk_session"));
        switch (request.getMethod() + " " + path) {
            case "POST /api/register":
                return register(request, session);
            case "GET /websocket":
                if (session == null) {
                    return new MockResponse().setResponseCode(401);
                }
                String keyword = cookie(request, "_key");
                if (keyword != null) {
                    keywordUse.merge(keyword, 1, Integer::sum);
                }
                return new MockResponse().withWebSocketUpgrade(new SessionSocket(session, keyword));
            case "GET /api/help":
                return new MockResponse().addHeader("Content-Type", "text/html; charset=utf-8").setBody(
                        "<html><body><h1>Help</h1><p>Tap start to meet a stranger. Questions: "
                                + "<a href=\"mailto:service@company.example\">write to us</a>.</p>"
                                + "<button onclick=\"AndroidFunction.startChat()\">Start</button></body></html>");
            case "GET /api/diagnosis":
                return diagnosis(session);
            case "POST /api/report":
                return report(request, session);
            case "POST /3/image.json":
                return uploadImage(request);
            case "POST /sound":
                return uploadSound(request);
            default:
                byte[] file = files.get(path);
                if (request.getMethod().equals("GET") && file != null) {
                    return new MockResponse().setBody(new Buffer().write(file));
                }
                return new MockResponse().setResponseCode(404);
        }
    }

    private MockResponse register(RecordedRequest request, Session session) {
        if (session == null) {
            JsonObject device = new JsonParser().parse(request.getBody().readUtf8()).getAsJsonObject();
            session = new Session(newToken(), newToken(), device);
            sessions.put(session.token, session);
            byUploadToken.put(session.uploadToken, session);
        }
        JsonObject data = new JsonObject();
        data.addProperty("uploadToken", session.uploadToken);
        if (!keywordUse.isEmpty()) {
            List<String> popular = new ArrayList<>(keywordUse.keySet());
            popular.sort((a, b) -> keywordUse.get(b) - keywordUse.get(a));
            data.add("keywords", gson.toJsonTree(popular.subList(0, Math.min(5, popular.size()))));
        }
        JsonObject body = new JsonObject();
        body.addProperty("isSuccess", true);
        body.add("data", data);
        return json(body).addHeader("Set-Cookie", "_wootalk_session=" + session.token + "; Path=/; HttpOnly");
    }

    private MockResponse diagnosis(Session session) {
        String state = session == null ? "no session" : session.chat != null ? "in a chat of "
                + session.chat.messages.size() + " messages" : waiting.contains(session) ? "waiting" : "idle";
        String text = "session: " + (session == null ? "-" : session.token) + "\nstate: " + state
                + (session == null ? "" : "\ndevice: " + session.device);
        JsonObject body = new JsonObject();
        body.addProperty("warning", "Please tell us what went wrong above the lines below.");
        body.addProperty("ciphertext", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
        return json(body);
    }

    private MockResponse report(RecordedRequest request, Session session) {
        JsonObject report = new JsonParser().parse(request.getBody().readUtf8()).getAsJsonObject();
        JsonObject body = new JsonObject();
        boolean ok = session != null && report.has("reason") && report.getAsJsonArray("reason").size() > 0;
        body.addProperty("isSuccess", ok);
        if (ok) {
            report.addProperty("session", session.token);
            reports.add(report);
        } else {
            body.addProperty("errorCode", 400);
            body.addProperty("errorMessage", session == null ? "no session" : "no reason given");
        }
        return json(body);
    }

    private MockResponse uploadImage(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.matches("Client-ID \\S+")) {
            return new MockResponse().setResponseCode(403);
        }
        // Only raw image bytes in the "image" part are accepted here. Imgur's upload also takes
        // that field as base64 data or as an image URL, but either of those fails to decode here
        // and gets a 400.
        byte[] image = multipart(request).get("image");
        BufferedImage decoded = null;
        try {
            decoded = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
        } catch (IOException e) {
            decoded = null;
        }
        if (decoded == null) {
            return new MockResponse().setResponseCode(400);
        }
        String id = newToken().substring(0, 8);
        files.put("/i/" + id + ".jpg", image);
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        // The stub reports "image/jpeg" and stores the upload under a .jpg name whatever format
        // was sent, while Imgur reports the uploaded image's actual type, such as image/png for a
        // PNG.
        data.addProperty("type", "image/jpeg");
        data.addProperty("width", decoded.getWidth());
        data.addProperty("height", decoded.getHeight());
        data.addProperty("size", image.length);
        data.addProperty("deletehash", newToken().substring(0, 16));
        data.addProperty("link", url() + "/i/" + id + ".jpg");
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        body.addProperty("status", 200);
        body.add("data", data);
        return json(body);
    }

    private MockResponse uploadSound(RecordedRequest request) {
        Map<String, byte[]> parts = multipart(request);
        byte[] token = parts.get("token");
        byte[] audio = parts.get("audio");
        if (token == null || !byUploadToken.containsKey(new String(token, StandardCharsets.UTF_8))) {
            return new MockResponse().setResponseCode(403);
        }
        if (audio == null || audio.length == 0) {
            return new MockResponse().setResponseCode(400);
        }
        String name = "/s/" + newToken().substring(0, 8) + ".mp3";
        files.put(name, audio);
        JsonObject body = new JsonObject();
        body.addProperty("url", url() + name);
        return json(body);
    }

    /**
     * One websocket of a session. Frames arrive on OkHttp's threads; all state changes hold the
     * server's lock.
     */
    class SessionSocket extends WebSocketListener {
        final Session session;
        final String keyword;

        SessionSocket(Session session, String keyword) {
            this.session = session;
            this.keyword = keyword;
        }

        @Override
        public void onOpen(WebSocket socket, Response response) {
            synchronized (ChatServer.this) {
                session.socket = socket;
                if (session.chat != null) {
                    List<JsonObject> all = session.chat.messages;
                    sendList(session, all.subList(Math.max(0, all.size() - RECENT), all.size()));
                } else if (!waiting.contains(session)) {
                    session.keyword = keyword;
                    pairOrWait(session);
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            synchronized (ChatServer.this) {
                JsonArray frame = new JsonParser().parse(text).getAsJsonArray();
                JsonElement data = frame.get(1).getAsJsonObject().get("data");
                Chat chat = session.chat;
                switch (frame.get(0).getAsString()) {
                    case "new_message":
                        if (chat != null && !chat.ended) {
                            post(chat, session, data.getAsJsonObject());
                        }
                        break;
                    case "update_state":
                        if (chat != null && !chat.ended) {
                            send(chat.other(session), "update_state", data);
                        }
                        break;
                    case "get_message":
                        if (chat != null) {
                            int start = Math.max(0, data.getAsJsonObject().get("start").getAsInt());
                            int end = Math.min(chat.messages.size(), data.getAsJsonObject().get("end").getAsInt());
                            sendList(session, chat.messages.subList(Math.min(start, end), end));
                        }
                        break;
                    case "change_person":
                        waiting.remove(session);
                        if (chat != null && !chat.ended) {
                            chat.ended = true;
                            post(chat, null, system("chat_otherleave", "The other person left the chat."), chat.other(session));
                        }
                        session.chat = null;
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            closed(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            closed(socket);
        }

        private void closed(WebSocket socket) {
            synchronized (ChatServer.this) {
                if (session.socket == socket) {
                    session.socket = null;
                    waiting.remove(session);
                }
            }
        }
    }

    private void pairOrWait(Session session) {
        for (Session other : waiting) {
            if (other != session && (other.keyword == null ? session.keyword == null : other.keyword.equals(session.keyword))) {
                waiting.remove(other);
                Chat chat = new Chat(other, session);
                other.chat = chat;
                session.chat = chat;
                post(chat, null, system("chat_started", "You are now chatting with a stranger. Say hello!"));
                return;
            }
        }
        waiting.add(session);
    }

    private JsonObject system(String status, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("sender", 0);
        message.addProperty("status", status);
        message.addProperty("message", text);
        return message;
    }

    /**
     * Numbers the message in its chat, stamps its time, keeps it and sends it to both members. An
     * upload's link becomes its original; the author's own local fields are not kept.
     */
    private void post(Chat chat, Session author, JsonObject message) {
        post(chat, author, message, chat.members);
    }

    /**
     * As above, but sends it only to the given members.
     */
    private void post(Chat chat, Session author, JsonObject message, Session... recipients) {
        message.remove("id");
        message.remove("time");
        message.addProperty("id", chat.messages.size());
        message.addProperty("time", System.currentTimeMillis());
        if (message.has("type") && message.has("message")) {
            message.add("original", message.get("message"));
        }
        if (author != null) {
            message.addProperty("device", message.has("mobile") && message.get("mobile").getAsBoolean() ? 1 : 0);
            chat.authors.put(message, author);
        }
        chat.messages.add(message);
        for (Session member : recipients) {
            send(member, "new_message", seenBy(chat, member, message));
        }
    }

    private JsonObject seenBy(Chat chat, Session member, JsonObject message) {
        JsonObject copy = message.deepCopy();
        Session author = chat.authors.get(message);
        if (author != null) {
            copy.addProperty("sender", author == member ? 1 : 2);
            if (author != member) {
                copy.remove("msg_id");
            }
        }
        return copy;
    }

    private void sendList(Session session, List<JsonObject> messages) {
        JsonArray list = new JsonArray();
        for (JsonObject message : messages) {
            list.add(seenBy(session.chat, session, message));
        }
        if (list.size() > 0) {
            send(session, "new_message", list);
        }
    }

    private void send(Session session, String action, JsonElement data) {
        if (session.socket == null) {
            return;
        }
        JsonObject payload = new JsonObject();
        payload.add("data", data);
        JsonArray event = new JsonArray();
        event.add(action);
        event.add(payload);
        JsonArray frame = new JsonArray();
        frame.add(event);
        session.socket.send(frame.toString());
    }

    private MockResponse json(JsonObject body) {
        return new MockResponse().addHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return ByteString.of(bytes).hex();
    }

    private static String cookie(RecordedRequest request, String name) {
        for (String header : request.getHeaders().values("Cookie")) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(name)) {
                    try {
                        return URLDecoder.decode(parts[1], "UTF-8");
                    } catch (IOException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The parts of a multipart/form-data body by name.
     */
    private static Map<String, byte[]> multipart(RecordedRequest request) {
        Map<String, byte[]> parts = new HashMap<>();
        String type = request.getHeader("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return parts;
        }
        ByteString delimiter = ByteString.encodeUtf8("\r\n--" + type.substring(type.indexOf("boundary=") + 9));
        Buffer body = new Buffer().writeUtf8("\r\n").write(request.getBody().clone().readByteString());
        try {
            body.skip(body.indexOf(delimiter) + delimiter.size());
            while (!body.exhausted() && !body.readUtf8Line().startsWith("--")) {
                Headers.Builder headers = new Headers.Builder();
                for (String line; !(line = body.readUtf8LineStrict()).isEmpty(); ) {
                    headers.add(line);
                }
                long end = body.indexOf(delimiter);
                byte[] content = body.readByteArray(end);
                body.skip(delimiter.size());
                String disposition = headers.build().get("Content-Disposition");
                String name = disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
                parts.put(name, content);
            }
        } catch (IOException | RuntimeException e) {
            return parts;
        }
        return parts;
    }
}
