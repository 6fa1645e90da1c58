// Stand-in for the game's notification server (register-act.php, unregister-act.php), which cannot
// be had: a small HTTP server on loopback that keeps the devices registered for notifications.
package com.welvodor.notificationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationServer {
    private final HttpServer server;
    private final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    /**
     * Starts the server on the loopback address; port 0 takes a free port.
     */
    public NotificationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register-act.php", exchange -> {
            Map<String, String> fields = readForm(exchange);
            String registrationId = fields.get("register_id");
            boolean valid = registrationId != null && registrationId.length() > 0;
            if (valid) {
                registrations.put(registrationId, fields);
            }
            answer(exchange, "Register-Status", valid ? "OK" : "ERROR");
        });
        server.createContext("/unregister-act.php", exchange -> {
            String registrationId = readForm(exchange).get("register_id");
            boolean removed = registrationId != null && registrations.remove(registrationId) != null;
            answer(exchange, "Unregister-Status", removed ? "OK" : "NOT_FOUND");
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The fields each registered device posted, by registration id.
     */
    public Map<String, Map<String, String>> getRegistrations() {
        return registrations;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String header, String status) throws IOException {
        byte[] body = (header + ": " + status + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add(header, status);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the server by itself: java ... NotificationServer [port], port 8765 by default.
     */
    public static void main(String[] args) throws IOException {
        NotificationServer server = new NotificationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Notification server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
