// Stand-in for the push API servers and the board pages, which can't be had here: a small HTTPS
// server with its own state, written from PushApiClient's calls. It serves every host the app
// names (the JVM under test resolves them to 127.0.0.1 through stubs/run/hosts). Link codes,
// version values and threads come from stub.properties.
// Run: java PushApiStub.java <keystore.p12> <stub.properties>   (stubs/up.sh does it)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushApiStub {
    record Device(String serviceId, String userId, String deviceId, String fcmToken) {}

    static final Properties config = new Properties();
    static final Set<String> usedCodes = new HashSet<>();
    static final Map<String, Device> devices = new HashMap<>(); // device auth token -> device
    static final Map<String, List<Map<String, Object>>> subscriptions = new HashMap<>(); // service|user -> threads
    static final List<String> sentMessages = new ArrayList<>();
    static int nextUser = 1;

    public static void main(String[] args) throws Exception {
        try (var reader = new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[0]), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, failure(e.toString()));
            }
        });
        server.start();
        System.out.println("up");
    }

    static synchronized void handle(HttpExchange exchange) throws Exception {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> params = form(uri.getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        if (!path.startsWith("/api/")) { // a board page
            boolean known = threads().stream().anyMatch(t -> URI.create((String) t.get("url")).getHost().equals(host)
                && URI.create((String) t.get("url")).getPath().replaceAll("/+$", "").equals(path.replaceAll("/+$", "")));
            sendText(exchange, known ? 200 : 404, known ? "<html>thread</html>" : "not found");
            return;
        }
        String route = exchange.getRequestMethod() + " " + path.substring("/api/".length());
        String serviceId = params.getOrDefault("service_id", "");
        switch (route) {
            case "POST push/link-code/verify" -> {
                String code = params.getOrDefault("link_code", "");
                boolean valid = Arrays.asList(config.getProperty("link_codes", "").split(",")).contains(serviceId + ":" + code);
                if (!valid || !usedCodes.add(serviceId + ":" + code)) {
                    send(exchange, 200, failure("連携コードが正しくないか、使用済みです"));
                    return;
                }
                send(exchange, 200, Map.of("success", true, "account", newDevice(serviceId, params)));
            }
            case "POST push/device/register" -> send(exchange, 200, Map.of("success", true, "account", newDevice(serviceId, params)));
            case "GET push-app/version" -> {
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("success", true);
                for (String key : List.of("latest_version", "apk_url", "sha256", "release_notes", "published_at")) {
                    body.put(key, config.getProperty(key, ""));
                }
                body.put("latest_version_code", Integer.parseInt(config.getProperty("latest_version_code", "1")));
                body.put("apk_size", Long.parseLong(config.getProperty("apk_size", "0")));
                body.put("required_update", Boolean.parseBoolean(config.getProperty("required_update", "false")));
                send(exchange, 200, body);
            }
            default -> {
                String auth = Optional.ofNullable(exchange.getRequestHeaders().getFirst("Authorization")).orElse("");
                Device device = devices.get(auth.replaceFirst("^Bearer ", ""));
                if (device == null || !device.serviceId().equals(serviceId)) {
                    send(exchange, 401, failure("認証に失敗しました"));
                    return;
                }
                authorized(exchange, route, device, params);
            }
        }
    }

    static void authorized(HttpExchange exchange, String route, Device device, Map<String, String> params) throws Exception {
        String token = exchange.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length());
        List<Map<String, Object>> subscribed = subscriptions.computeIfAbsent(device.serviceId() + "|" + device.userId(), k -> new ArrayList<>());
        switch (route) {
            case "POST push/token/register" -> {
                devices.put(token, new Device(device.serviceId(), device.userId(), params.get("device_id"), params.get("fcm_token")));
                send(exchange, 200, Map.of("success", true));
            }
            case "POST push/test" -> {
                List<Object> results = new ArrayList<>();
                devices.values().stream()
                    .filter(d -> d.serviceId().equals(device.serviceId()) && d.userId().equals(device.userId()))
                    .filter(d -> d.fcmToken() != null && !d.fcmToken().isBlank())
                    .forEach(d -> {
                        sentMessages.add(d.fcmToken() + ": テスト通知");
                        System.out.println("test push to " + d.fcmToken());
                        results.add(Map.of("device_id", d.deviceId(), "sent", true));
                    });
                send(exchange, 200, Map.of("success", true, "result", Map.of("token_count", results.size(), "results", results)));
            }
            case "GET push/thread/resolve", "POST push/thread-subscriptions" -> {
                Map<String, Object> thread = findThread(device.serviceId(), params.get("board_name"), params.get("thread_number"));
                if (thread == null) {
                    send(exchange, 200, failure("スレッドが見つかりません"));
                    return;
                }
                if (route.startsWith("POST")) {
                    subscribed.removeIf(t -> sameThread(t, thread));
                    subscribed.add(thread);
                }
                send(exchange, 200, Map.of("success", true, route.startsWith("GET") ? "thread" : "subscription", thread));
            }
            case "GET push/thread-subscriptions" -> send(exchange, 200, Map.of("success", true, "subscriptions", subscribed));
            case "POST push/thread-subscriptions/delete" -> {
                Map<String, Object> thread = findThread(device.serviceId(), params.get("board_name"), params.get("thread_number"));
                boolean removed = thread != null && subscribed.removeIf(t -> sameThread(t, thread));
                send(exchange, 200, removed ? Map.of("success", true) : failure("登録されていないスレッドです"));
            }
            case "POST push/self-cookie-link" -> {
                String site = exchange.getRequestHeaders().getFirst("Host").replaceFirst("^support\\.", "");
                send(exchange, 200, Map.of("success", true, "url", "https://" + site + "/push/self-skip?token=" + UUID.randomUUID()));
            }
            default -> send(exchange, 404, failure("not found"));
        }
    }

    static Map<String, Object> newDevice(String serviceId, Map<String, String> params) {
        String token = "dev-" + UUID.randomUUID();
        String userId = "user-" + nextUser++;
        devices.put(token, new Device(serviceId, userId, params.get("device_id"), params.get("fcm_token")));
        return Map.of("user_id", userId, "device_auth_token", token, "linked_at", Instant.now().toString());
    }

    /** Threads from stub.properties: thread.N = service|board|board title|number|title|url|post count. */
    static List<Map<String, Object>> threads() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String key : new TreeSet<>(config.stringPropertyNames())) {
            if (!key.startsWith("thread.")) continue;
            String[] f = config.getProperty(key).split("\\|");
            Map<String, Object> thread = new LinkedHashMap<>();
            thread.put("service_id", f[0]);
            thread.put("board_name", f[1]);
            thread.put("board_title", f[2]);
            thread.put("thread_number", Integer.parseInt(f[3]));
            thread.put("title", f[4]);
            thread.put("url", f[5]);
            thread.put("post_count", Integer.parseInt(f[6]));
            list.add(thread);
        }
        return list;
    }

    /** A thread, or with number "*" the whole board (thread_number -1). */
    static Map<String, Object> findThread(String serviceId, String board, String number) {
        for (Map<String, Object> thread : threads()) {
            if (!thread.get("service_id").equals(serviceId) || !thread.get("board_name").equals(board)) continue;
            if ("*".equals(number)) {
                URI url = URI.create((String) thread.get("url"));
                thread.put("thread_number", -1);
                thread.put("title", "");
                thread.put("url", "https://" + url.getHost() + "/");
                thread.put("post_count", 0);
                return thread;
            }
            if (String.valueOf(thread.get("thread_number")).equals(number)) return thread;
        }
        return null;
    }

    static boolean sameThread(Map<String, Object> a, Map<String, Object> b) {
        return a.get("board_name").equals(b.get("board_name")) && a.get("thread_number").equals(b.get("thread_number"));
    }

    static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static Map<String, Object> failure(String message) {
        return Map.of("success", false, "message", message);
    }

    static void send(HttpExchange exchange, int status, Object body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        sendText(exchange, status, json(body));
    }

    static void sendText(HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringJoiner out = new StringJoiner(",", "{", "}");
            map.forEach((k, v) -> out.add(json(k) + ":" + json(v)));
            return out.toString();
        }
        if (value instanceof Collection<?> list) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            list.forEach(v -> out.add(json(v)));
            return out.toString();
        }
        if (value instanceof String s) {
            return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
        return String.valueOf(value);
    }
}
