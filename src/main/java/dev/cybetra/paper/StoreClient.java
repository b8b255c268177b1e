/*
 * Makes the two HTTP calls the plugin needs: fetching the queue of pending orders and
 * acknowledging orders that ran. Both build requests through base, which adds the bearer key, JSON
 * accept header and user agent. Both go through send, which turns error statuses and transport
 * failures into a StoreException carrying a readable message. Gson maps the queue JSON onto Order
 * and CommandJob by field name.
 */
package dev.cybetra.paper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collection;
import java.util.List;

/**
 * Talks to the store service over HTTPS with the standard Java HTTP client.
 */
final class StoreClient {

    /**
     * Gson fills this from JSON, and absent fields stay null or false. When commandJobs is
     * non-null, runOrders uses it instead of commands.
     */
    static final class Order {
        String id;
        String number;
        String username;
        String edition;
        boolean requireOnline;
        boolean isTest;
        List<String> commands;
        List<CommandJob> commandJobs;
    }

    /**
     * A runAs of "player" makes the online player the sender; any other value runs the job from
     * the console.
     */
    static final class CommandJob { String id, command, runAs; boolean requireOnline; }
    private static final class QueueResponse { @SerializedName("orders") List<Order> orders; }

    /**
     * Its messages are shown to admins in the log and in status.
     */
    static final class StoreException extends Exception {
        StoreException(String message) { super(message); }
    }

    private static final Gson GSON = new Gson();

    /**
     * Redirects are never followed, so a 3xx response reaches send and fails the status check as
     * an error.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10)).build();

    /**
     * The address can be overridden with the cybetra.url JVM system property, which is read once
     * when the class loads.
     */
    static final String BASE_URL = System.getProperty("cybetra.url", "https://shop.example");
    private final String key;
    private final String userAgent;

    StoreClient(String key, String version) {
        this.key = key;
        this.userAgent = "Cybetra-Paper/" + version;
    }

    /** Every order the store has that hasn't been confirmed by this server yet. */
    List<Order> fetchQueue() throws StoreException {
        HttpRequest req = base("/api/plugin/queue").GET().build();
        QueueResponse body = GSON.fromJson(send(req), QueueResponse.class);
        // A null body or a missing orders field both give an empty list.
        return body == null || body.orders == null ? List.of() : body.orders;
    }

    /** Tell the store which deliveries actually ran. */
    void acknowledge(Collection<String> orderIds) throws StoreException {
        // An empty collection sends no request.
        if (orderIds.isEmpty()) return;
        JsonObject json = new JsonObject();
        // The body has the form {"orders":["id1","id2"]}.
        json.add("orders", GSON.toJsonTree(orderIds));

        HttpRequest req = base("/api/plugin/ack")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(json)))
                .build();
        send(req);
    }

    private HttpRequest.Builder base(String path) {
        // Each request has a 15 s overall timeout, separate from the 10 s connect timeout.
        return HttpRequest.newBuilder(URI.create(BASE_URL + path))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + key)
                .header("Accept", "application/json")
                .header("User-Agent", userAgent);
    }

    private String send(HttpRequest req) throws StoreException {
        try {
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // A 401 gets its own key message; any other status of 300 or more reports the code,
            // for example "The store answered HTTP 404."
            if (res.statusCode() == 401) throw new StoreException(
                    "The store rejected the plugin key. Check secret in config.yml.");
            if (res.statusCode() >= 300) throw new StoreException(
                    "The store answered HTTP " + res.statusCode() + ".");
            return res.body();
        } catch (IOException e) {
            throw new StoreException("Couldn't reach the store at " + BASE_URL + " ("
                    + e.getClass().getSimpleName() + ": " + e.getMessage() + ").");
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
            throw new StoreException("Interrupted while talking to the store.");
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException thrown during sending is reported as an invalid service
            // address.
            throw new StoreException("Cybetra service address is invalid: " + BASE_URL);
        }
    }
}
