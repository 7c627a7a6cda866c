// Stand-in for the notifications API that DefaultHttpClient.main sends its order update to; the
// real service can't be reached here. Run it as: java stubs/NotificationsServer.java PORT
// It listens on 127.0.0.1 and answers POST /notifications/send_update only.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class NotificationsServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/notifications/send_update", NotificationsServer::sendUpdate);
        server.start();
        System.out.println("Notifications stand-in listening on http://127.0.0.1:" + port + "/notifications/send_update");
    }

    private static void sendUpdate(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"only POST is allowed\"}");
            return;
        }
        String apiKey = exchange.getRequestHeaders().getFirst("api-key");
        if (apiKey == null || apiKey.isEmpty()) {
            reply(exchange, 401, "{\"error\":\"api-key header is missing\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("notification: " + body);
        String quoted = body.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        reply(exchange, 200, "{\"status\":\"sent\",\"received\":\"" + quoted + "\"}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
