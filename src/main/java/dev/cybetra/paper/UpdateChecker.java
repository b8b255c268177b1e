package dev.cybetra.paper;

import com.google.gson.Gson;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Logger;

/**
 * Asks the store service for the latest plugin release. Runs off the server thread.
 */
final class UpdateChecker {

    /** Filled by Gson from {"version": "...", "url": "..."}. */
    private static final class Release { String version, url; }

    private static final Gson GSON = new Gson();

    /**
     * Redirects are not followed, so a 3xx answer fails the status check in check() like any other
     * error.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10)).build();

    private final String version;
    private final Logger logger;
    // The latest release when it is newer than the running version, else null.
    private volatile Release newer;
    private String warned;

    UpdateChecker(String version, Logger logger) {
        this.version = version;
        this.logger = logger;
    }

    /** A failed check logs one line and keeps the last answer. */
    void check() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(StoreClient.BASE_URL + "/api/plugin/version"))
                    .timeout(Duration.ofSeconds(15))
                    .header("Accept", "application/json")
                    .header("User-Agent", "Cybetra-Paper/" + version).GET().build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Throwing here skips the assignment below, so a failed check keeps the previous
            // answer.
            if (res.statusCode() >= 300) throw new IllegalStateException("HTTP " + res.statusCode());
            Release latest = GSON.fromJson(res.body(), Release.class);
            // A null body, a missing version or a version not above the running one clears the
            // notice; 1.10 against a running 1.9 sets it.
            newer = latest != null && latest.version != null && compare(latest.version, version) > 0 ? latest : null;
            // Warns once per new version, not on every check.
            if (newer != null && !newer.version.equals(warned)) {
                warned = newer.version;
                logger.warning("Cybetra " + newer.version + " is available. Download it from " + newer.url);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the calling thread; the previous answer stays.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.info("Update check failed (" + e.getClass().getSimpleName() + ": " + e.getMessage() + ").");
        }
    }

    /** The newer version, or null. */
    String available() {
        // Read once, so a check() running at the same time cannot null it between the test and the
        // use.
        Release r = newer;
        return r == null ? null : r.version;
    }

    /** Where to download the newer version. */
    String availableUrl() {
        Release r = newer;
        return r == null ? null : r.url;
    }

    /** Compares dot-separated parts as numbers, so 1.10 is newer than 1.9; a missing part counts as 0. */
    private static int compare(String a, String b) {
        // String.split drops trailing empty parts, so "1.2." compares equal to "1.2" and to
        // "1.2.0".
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(part(x, i), part(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    /** The leading digits of a part, so "0-SNAPSHOT" counts as 0. */
    private static long part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        // More digits than a long holds throw NumberFormatException, which check() catches and
        // logs.
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
