// Stand-in for the AI chat service that A1RApiClient calls:
// POST https://a1r-api.example/v1/chat/completions with {model, messages, temperature, stream}.
// It is no chat model: it streams a reply built from the request (the model, the temperature, the
// system message, how many messages came and the last user message) as server-sent events, in
// several chunks, then "data: [DONE]". A request it cannot serve gets HTTP 400 with
// {"error": {"message": …}}. AppServerStub.main serves it.
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class ChatServiceStub {
    private static final int CHUNK = 12;

    static void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "only POST is supported");
            return;
        }
        Object request;
        try {
            request = Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            error(exchange, 400, "the request body is not valid JSON");
            return;
        }
        if (!(request instanceof Map<?, ?> body)) {
            error(exchange, 400, "the request body must be a JSON object");
            return;
        }
        if (!(body.get("model") instanceof String model) || model.isBlank()) {
            error(exchange, 400, "model is required");
            return;
        }
        if (!(body.get("messages") instanceof List<?> messages) || messages.isEmpty()) {
            error(exchange, 400, "messages must not be empty");
            return;
        }
        // The request's stream flag is never read, so every valid request is answered as
        // server-sent events. The OpenAI-style API that this path follows instead sends one JSON
        // object when stream is false.
        Object temperatureValue = body.containsKey("temperature") ? body.get("temperature") : 1.0;
        double temperature = temperatureValue instanceof Double d ? d : Double.NaN;
        if (!(temperature >= 0 && temperature <= 2)) {
            error(exchange, 400, "temperature must be between 0 and 2");
            return;
        }

        String system = "";
        String lastUser = "";
        for (Object item : messages) {
            // Only content is checked, so a message without a role passes and is merely counted;
            // that API rejects such a message.
            if (!(item instanceof Map<?, ?> message) || !(message.get("content") instanceof String content)) {
                error(exchange, 400, "each message needs a role and a content");
                return;
            }
            if ("system".equals(message.get("role"))) system = content;
            if ("user".equals(message.get("role"))) lastUser = content;
        }
        String reply = "【" + model + " · 温度 " + BigDecimal.valueOf(temperature).stripTrailingZeros().toPlainString() + "】\n"
                + "系统提示：" + (system.isEmpty() ? "（无）" : system) + "\n"
                + "共收到 " + messages.size() + " 条消息。\n"
                + "你说：\n" + lastUser;

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int start = 0; start < reply.length(); ) {
                int end = Math.min(reply.length(), start + CHUNK);
                if (end < reply.length() && Character.isHighSurrogate(reply.charAt(end - 1))) end++;
                Map<String, Object> delta = Map.of("content", reply.substring(start, end));
                Map<String, Object> chunk = Map.of("model", model, "choices", List.of(Map.of("index", 0, "delta", delta)));
                out.write(("data: " + Json.write(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                start = end;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        AppServerStub.send(exchange, code, Map.of("error", Map.of("message", message, "type", "invalid_request_error")));
    }
}
