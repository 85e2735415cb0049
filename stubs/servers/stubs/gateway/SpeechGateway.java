package stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the speech gateway server, which can't be had here: a plain in-process server on
 * 127.0.0.1 (JDK HttpServer for HTTP, Java-WebSocket for ws-speech) that speaks the gateway's wire
 * format and computes every answer from the request. It knows two languages, "36" (Chinese) and
 * "9" (English), through a small word table; recognition describes the audio it received.
 */
public class SpeechGateway {
    private static final int BYTES_PER_SECOND = 32000; // 16 kHz mono 16-bit
    private static final String[][] WORDS = {
            {"你好", "hello"}, {"世界", "world"}, {"谢谢", "thanks"}, {"听到", "heard"},
            {"毫秒", "ms"}, {"音量", "volume"}, {"图片", "image"}};

    private final Map<String, String> keys;
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> refreshTokens = new ConcurrentHashMap<>();
    private final AtomicLong nextUserId = new AtomicLong(1000);
    private final Gson gson = new Gson();
    /** Paths of every HTTP request received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private Socket socket;

    /**
     * @param keys subscription key to secret
     */
    public SpeechGateway(Map<String, String> keys) {
        this.keys = keys;
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        socket = new Socket();
        socket.start();
        if (!socket.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket server did not start");
        }
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        socket.stop(1000);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + socket.getPort() + "/ws-speech";
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        byte[] body = ex.getRequestBody().readAllBytes();
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (path) {
            case "/open-api/a/v1/auth-token":
                authToken(ex, body);
                return;
            case "/app-api/member/auth/refresh-token":
                Long userId = refreshTokens.remove(form(new String(body, StandardCharsets.UTF_8)).getOrDefault("refreshToken", ""));
                json(ex, userId == null ? fail(1002, "refresh token unknown") : ok(issueTokens(userId)));
                return;
            case "/app-api/system/get-dict":
                Map<String, Object> dict = new HashMap<>();
                dict.put("languages", Map.of("36", "中文", "9", "English"));
                json(ex, ok(dict));
                return;
            default:
                break;
        }
        if (!path.startsWith("/open-api/s/v1/") && !path.startsWith("/app-api/speech/")) {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        if (name.equals("synthesis-mp3")) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (!accessTokens.containsKey(q.getOrDefault("token", ""))) {
                reply(ex, 401, "text/plain", new byte[0]);
                return;
            }
            reply(ex, 200, "audio/wav", wav(tone(q.get("content"), q.get("sex"))));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !accessTokens.containsKey(auth.replaceFirst("^Bearer ", ""))) {
            if (name.equals("synthesis-pcm")) {
                reply(ex, 401, "text/plain", new byte[0]);
            } else {
                json(ex, fail(401, "token missing or unknown"));
            }
            return;
        }
        switch (name) {
            case "translate": {
                JsonObject req = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                String content = req.get("content").getAsString();
                Map<String, Object> data = new HashMap<>();
                data.put("translation", translate(content, req.get("to").getAsString()));
                data.put("originContent", content);
                data.put("detect", req.get("from").getAsString());
                json(ex, ok(data));
                return;
            }
            case "batch-translate": {
                JsonObject req = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                String to = req.get("to").getAsString();
                List<Map<String, String>> items = new ArrayList<>();
                req.getAsJsonArray("texts").forEach(t -> items.add(Map.of(
                        "original", t.getAsString(), "translation", translate(t.getAsString(), to))));
                json(ex, ok(Map.of(to, items)));
                return;
            }
            case "synthesis-pcm": {
                JsonObject req = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                reply(ex, 200, "audio/pcm", tone(req.get("content").getAsString(), req.get("sex").getAsString()));
                return;
            }
            case "image-analysis": {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(multipartFile(ex, body)));
                json(ex, image == null ? fail(1003, "not an image")
                        : ok(Map.of("lines", List.of("图片 " + image.getWidth() + "x" + image.getHeight()))));
                return;
            }
            case "auto-recognize":
            case "single-recognize": {
                String from = ex.getRequestHeaders().getFirst("from");
                Map<String, Object> data = new HashMap<>();
                data.put("content", describe(body, body.length, from));
                data.put("detect", from);
                json(ex, ok(data));
                return;
            }
            default:
                reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    private void authToken(HttpExchange ex, byte[] body) throws Exception {
        // a moment's key check, as a remote gateway takes: a call made at once finds this one in flight
        Thread.sleep(100);
        String key = ex.getRequestHeaders().getFirst("Api-Subscription-Key");
        String secret = key == null ? null : keys.get(key);
        if (secret == null) {
            json(ex, fail(1001, "unknown subscription key"));
            return;
        }
        String mac = ex.getRequestHeaders().getFirst("valtator-mac");
        String signed = "Api-Subscription-Key=" + key + "&valtator-mac=" + mac
                + "&nonce=" + ex.getRequestHeaders().getFirst("nonce")
                + "&package-name=" + ex.getRequestHeaders().getFirst("package-name")
                + "&timestamp=" + ex.getRequestHeaders().getFirst("timestamp") + secret;
        if (!sha256Hex(signed).equals(ex.getRequestHeaders().getFirst("sign"))) {
            json(ex, fail(1004, "bad sign"));
            return;
        }
        // the JSON body ({did, uid}) names the same device as the signed header
        JsonObject req = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
        if (req == null || !req.has("did") || !req.get("did").getAsString().equals(mac)) {
            json(ex, fail(1003, "device id missing"));
            return;
        }
        json(ex, ok(issueTokens(nextUserId.incrementAndGet())));
    }

    private Map<String, Object> issueTokens(long userId) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        Map<String, Object> data = new HashMap<>();
        data.put("userId", userId);
        data.put("accessToken", access);
        data.put("refreshToken", refresh);
        data.put("expiresTime", System.currentTimeMillis() + 2 * 3600 * 1000L);
        return data;
    }

    /** Word by word through the table into the target language; unknown words stay as they are. */
    static String translate(String content, String to) {
        StringBuilder sb = new StringBuilder();
        for (String word : content.split(" ")) {
            for (String[] pair : WORDS) {
                if (word.equals(pair[0]) || word.equals(pair[1])) {
                    word = "36".equals(to) ? pair[0] : "9".equals(to) ? pair[1] : word;
                    break;
                }
            }
            sb.append(sb.length() == 0 ? "" : " ").append(word);
        }
        return sb.toString();
    }

    /** What was "heard": the audio's length and mean loudness, in the words of the from language. */
    static String describe(byte[] pcm, int length, String from) {
        if (length == 0) {
            return "";
        }
        ByteBuffer samples = ByteBuffer.wrap(pcm, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        int n = length / 2;
        for (int i = 0; i < n; i++) {
            sum += Math.abs(samples.getShort());
        }
        String text = "听到 " + (length * 1000L / BYTES_PER_SECOND) + " 毫秒 音量 " + (n == 0 ? 0 : sum / n);
        return "36".equals(from) ? text : translate(text, "9");
    }

    /** 100 ms of tone a character; 220 Hz for a man's voice (sex 1), 440 Hz otherwise. */
    static byte[] tone(String content, String sex) {
        int samples = content.length() * 1600;
        double hz = "1".equals(sex) ? 220 : 440;
        ByteBuffer out = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            out.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000)));
        }
        return out.array();
    }

    private static byte[] wav(byte[] pcm) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(BYTES_PER_SECOND).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(h.array());
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    private static byte[] multipartFile(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        if (part < 0) {
            return new byte[0];
        }
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String sha256Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("msg", "ok");
        m.put("data", data);
        return m;
    }

    private static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    private void json(HttpExchange ex, Object answer) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- WebSocket ----

    /** One streaming session a connection: its query, whether it started, and audio not yet answered. */
    private static class Session {
        Map<String, String> query;
        boolean started;
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
    }

    private class Socket extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Socket() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Session session = new Session();
            String resource = handshake.getResourceDescriptor();
            session.query = form(resource.contains("?") ? resource.substring(resource.indexOf('?') + 1) : "");
            conn.setAttachment(session);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Session session = conn.getAttachment();
            JsonObject req = gson.fromJson(message, JsonObject.class);
            String command = req.has("command") ? req.get("command").getAsString() : "";
            if (command.equals("start")) {
                session.started = accessTokens.containsKey(session.query.getOrDefault("token", ""));
                conn.send(gson.toJson(Map.of("command", session.started ? "success" : "failed")));
            } else {
                conn.send(gson.toJson(Map.of("command", "unknown", "content", "unknown command: " + command)));
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer bytes) {
            Session session = conn.getAttachment();
            if (!session.started) {
                return;
            }
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            session.pending.writeBytes(data);
            while (session.pending.size() >= BYTES_PER_SECOND) {
                byte[] all = session.pending.toByteArray();
                session.pending.reset();
                session.pending.write(all, BYTES_PER_SECOND, all.length - BYTES_PER_SECOND);
                String from = session.query.get("from");
                String to = session.query.get("to");
                Map<String, Object> msg = new HashMap<>();
                msg.put("text", describe(all, BYTES_PER_SECOND, from));
                if ("2".equals(session.query.get("type")) && to != null) {
                    msg.put("translation", translate((String) msg.get("text"), to));
                }
                msg.put("direction", 0);
                for (String command : new String[]{"recognizing", "recognized"}) {
                    conn.send(gson.toJson(Map.of("command", command, "content", gson.toJson(msg))));
                }
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
