// Stand-in for the app's server, which can't be had here: serves the feed documents (tv.json,
// movies.json, series.json) from the folder it is given, and its premium-code login always refuses.
// JDK only. Run: java stubs/server/com/zalrenia/tv/stubs/FeedServer.java <feed folder> <port>
package com.zalrenia.tv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FeedServer {
    private FeedServer() {
    }

    /** Starts serving on localhost; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(Path folder, int port) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String name = exchange.getRequestURI().getPath().substring(1);
            Path file = root.resolve(name).normalize();
            if (name.equals("login")) {
                send(exchange, 200, "{\"status\":\"invalid\",\"msg\":\"Codigo no valido\"}".getBytes(StandardCharsets.UTF_8));
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "{\"status\":\"error\",\"msg\":\"No encontrado\"}".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("FeedServer en http://localhost:" + server.getAddress().getPort());
    }
}
