// Stand-in for the store service: a small working replacement that serves the paid orders and the latest
// plugin release from a JSON data file, read again on every request. Start it with
// `java -cp paper-stub.jar dev.cybetra.store.StoreService PORT KEY DATA.json`.
package dev.cybetra.store;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class StoreService {
    private final HttpServer http;
    private final String key;
    private final Path data;

    /** Listens on loopback; port 0 picks a free one. */
    public StoreService(int port, String key, Path data) throws IOException {
        this.key = key;
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/plugin/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StoreService store = new StoreService(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Store service on http://127.0.0.1:" + store.port() + " with orders from " + args[2]);
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    // One request at a time, so an acknowledgement's rewrite of the data file never races a read.
    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject store = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        int status = 200;
        if (route.equals("GET /api/plugin/version")) {
            answer = store.getAsJsonObject("release");
        } else if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (route.equals("GET /api/plugin/queue")) {
            answer.add("orders", store.get("orders"));
        } else if (route.equals("POST /api/plugin/ack")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonArray ids = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("orders");
            store.getAsJsonArray("orders").asList().removeIf(order -> ids.contains(order.getAsJsonObject().get("id")));
            Files.writeString(data, new GsonBuilder().setPrettyPrinting().create().toJson(store));
        } else {
            status = 404;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
