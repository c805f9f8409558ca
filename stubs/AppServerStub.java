// Stand-in for the app server that AppApi calls: https://app-server.example/api/index.php?action=…
// (status, check_update, feedback), answering in the {success, data, message} envelope. It is not
// the real server. The latest release is read from release.properties beside this file on every
// request, so a run can change it; feedback is appended to feedback.log (ignored by git).
// main() also serves the AI chat service stand-in (ChatServiceStub) on the same HTTPS port; the
// JVM that runs the app reaches both through the hosts file and trust store in this folder.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServerStub {
    static final Path DIR = Path.of(System.getProperty("stubs.dir", "."));
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        int port = Integer.parseInt(System.getProperty("port", "443"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/index.php", AppServerStub::handle);
        server.createContext("/v1/chat/completions", ChatServiceStub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-ins listening on https://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String action = query(exchange, "action");
        String method = exchange.getRequestMethod();
        try {
            if ("status".equals(action) && "GET".equals(method)) {
                send(exchange, 200, envelope(true, status(), "ok"));
            } else if ("check_update".equals(action) && "GET".equals(method)) {
                send(exchange, 200, envelope(true, latestRelease(), "ok"));
            } else if ("feedback".equals(action) && "POST".equals(method)) {
                feedback(exchange);
            } else {
                send(exchange, 400, envelope(false, null, "不支持的请求: " + method + " action=" + action));
            }
        } catch (Exception e) {
            send(exchange, 500, envelope(false, null, "服务器错误: " + e.getMessage()));
        }
    }

    static Map<String, Object> status() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", "ok");
        data.put("server_time", LocalDateTime.now().format(TIME));
        data.put("app_name", "AI 助手");
        data.put("version", "1.0");
        data.put("php_version", "Java " + System.getProperty("java.version") + " (stand-in)");
        return data;
    }

    static Map<String, Object> latestRelease() throws IOException {
        Properties release = new Properties();
        try (Reader in = Files.newBufferedReader(DIR.resolve("release.properties"))) {
            release.load(in);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("latestVersionCode", Integer.parseInt(release.getProperty("latestVersionCode").trim()));
        data.put("latestVersionName", release.getProperty("latestVersionName", ""));
        data.put("downloadUrl", release.getProperty("downloadUrl", ""));
        data.put("changelog", release.getProperty("changelog", ""));
        data.put("releaseDate", release.getProperty("releaseDate", ""));
        data.put("minSdk", Integer.parseInt(release.getProperty("minSdk", "24").trim()));
        data.put("forceUpdate", Boolean.parseBoolean(release.getProperty("forceUpdate", "false").trim()));
        return data;
    }

    static void feedback(HttpExchange exchange) throws IOException {
        Map<?, ?> body;
        try {
            body = (Map<?, ?>) Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 400, envelope(false, null, "请求体不是有效的 JSON"));
            return;
        }
        String content = body.get("content") instanceof String s ? s.trim() : "";
        if (content.isEmpty()) {
            send(exchange, 400, envelope(false, null, "反馈内容不能为空"));
            return;
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("time", LocalDateTime.now().format(TIME));
        entry.put("content", content);
        entry.put("contact", body.get("contact"));
        entry.put("app_version", body.get("app_version"));
        Path log = DIR.resolve("feedback.log");
        long count;
        synchronized (AppServerStub.class) {
            Files.writeString(log, Json.write(entry) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            try (Stream<String> lines = Files.lines(log)) {
                count = lines.count();
            }
        }
        send(exchange, 200, envelope(true, Map.of("id", count), "感谢您的反馈！这是我们收到的第 " + count + " 条反馈。"));
    }

    static Map<String, Object> envelope(boolean success, Object data, String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", success);
        map.put("data", data);
        map.put("message", message);
        return map;
    }

    static String query(HttpExchange exchange, String name) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return null;
    }

    static void send(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

/** The little JSON both stand-ins need: objects, arrays, strings, numbers (as Double), booleans, null. */
final class Json {
    private final String text;
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        Json parser = new Json(text);
        Object value = parser.value();
        parser.space();
        if (parser.pos != text.length()) throw parser.error();
        return value;
    }

    static String write(Object value) {
        if (value instanceof String s) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\' || c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream()
                    .map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
        }
        return String.valueOf(value);
    }

    private Object value() {
        space();
        if (pos >= text.length()) throw error();
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            Map<String, Object> map = new LinkedHashMap<>();
            if (!skip('}')) {
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                } while (skip(','));
                expect('}');
            }
            return map;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            if (!skip(']')) {
                do list.add(value()); while (skip(','));
                expect(']');
            }
            return list;
        }
        if (c == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        if (start == pos) throw error();
        return Double.parseDouble(text.substring(start, pos));
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            // Unescaped control characters inside a string are kept as they are, whereas the JSON
            // standard forbids them.
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char escaped = text.charAt(pos++);
            switch (escaped) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                }
                // An escape letter that JSON does not define, such as \q, yields the letter
                // itself, whereas the JSON standard rejects the text.
                default -> out.append(escaped);
            }
        }
    }

    private boolean skip(char c) {
        space();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!skip(c)) throw error();
    }

    private void space() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("bad JSON at " + pos);
    }
}
