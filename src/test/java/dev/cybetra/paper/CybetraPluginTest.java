/*
 * Integration tests that run the real plugin, built into target/classes, inside the Server class
 * from the stubs folder, talking HTTP to one StoreService on loopback that all tests share. Each
 * test writes the store's data file with store(), boots a fresh Server in its own temp folder with
 * start(), then drives it through console lines and polls with await() until files or the log show
 * the expected result. All server output goes into one byte buffer per test, and run() slices out
 * only what a single line printed. The store reads its data file again on every request, so tests
 * can change its answers while the plugin runs.
 */
package dev.cybetra.paper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cybetra.store.StoreService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin in the stand-in server against the store replacement, both on loopback. */
class CybetraPluginTest {
    /**
     * KEY must match what StoreService expects in the Bearer header; CONFIG is the smallest
     * config.yml that gives the plugin that key.
     */
    static final String KEY = "test-key", CONFIG = "secret: " + KEY + "\n";
    static Path storeFile;
    /**
     * Static, so every test uses the same store and data file; showsUnreachableStore stops it and
     * must put a new one in its place.
     */
    static StoreService store;
    @TempDir Path dir;
    /**
     * JUnit makes a new test instance per method, so each test starts with an empty log.
     */
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    Server server;

    /**
     * Lets await poll conditions that read files and so may throw checked exceptions.
     */
    interface Check { boolean ok() throws Exception; }

    @BeforeAll
    static void startStore() throws Exception {
        storeFile = Files.createTempFile("store", ".json");
        store = new StoreService(0, KEY, storeFile);
        // Read once, when StoreClient is first loaded.
        System.setProperty("cybetra.url", "http://127.0.0.1:" + store.port());
    }

    /**
     * Every test must call start first, or server is still null here; this also stops the second
     * server started in deliversCommandJobsOnceEach.
     */
    @AfterEach
    void stop() throws Exception { server.console("stop"); }

    /** The store's data file, in Gson's lenient JSON. */
    static void store(String release, String... orders) throws Exception {
        // With no orders the array is empty, so the queue has nothing to deliver; the release URL
        // is fixed so tests can match it in messages.
        Files.writeString(storeFile, "{'release': {'version': '" + release + "', 'url': 'http://127.0.0.1/dl'},"
                + " 'orders': [" + String.join(",", orders) + "]}");
    }

    /**
     * A plain substring test: an order counts as gone once an acknowledgement has made the store
     * rewrite the file without its id.
     */
    static boolean inStore(String id) throws Exception { return Files.readString(storeFile).contains(id); }

    /** Starts the server with the plugin as built in target/classes, writing config.yml first if given. */
    void start(String config) throws Exception {
        // With null, any config.yml already in the folder stays, which lets a test restart with
        // the config it used before.
        if (config != null) {
            Files.createDirectories(data());
            Files.writeString(data().resolve("config.yml"), config);
        }
        server = new Server(dir.toFile(), new PrintStream(console, true, UTF_8));
        // load waits for onEnable on the server thread, so the plugin is enabled when start
        // returns.
        server.load(new File("target/classes"));
    }

    Path data() { return dir.resolve("plugins/Cybetra"); }
    String read(String file) throws Exception { return Files.readString(data().resolve(file)).trim(); }
    String log() { return console.toString(UTF_8); }
    boolean logged(String text) { return log().contains(text); }

    /** The console lines that this console line printed on the server thread. */
    String run(String line) throws Exception {
        // Only output printed before console() returns falls in the slice, because console() waits
        // for the server-thread task to finish.
        int from = log().length();
        server.console(line);
        return log().substring(from);
    }

    void await(Check check) throws Exception {
        // Checks every 50 ms for up to 15 s; on timeout the assertion fails with the whole console
        // log.
        for (long end = System.currentTimeMillis() + 15_000; !check.ok(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "Timed out. Console:\n" + log());
        }
    }

    @Test
    void startsWithoutKey() throws Exception {
        store("0.1", "{'id': 'o1', 'username': 'Steve', 'commands': ['say hi']}");
        start(null);
        // No config.yml existed, so the file read here is the one the plugin wrote, with an empty
        // secret.
        assertTrue(read("config.yml").contains("secret: \"\""));
        String status = run("cybetra status");
        assertTrue(status.contains("No plugin key yet. Follow the setup steps") && status.contains("Hasn't reached the store yet."), status);
        assertTrue(run("cybetra check").contains("No plugin key yet."));
    }

    @Test
    void movesOldStoreKeyToSecret() throws Exception {
        store("0.1", "{'id': 'o1', 'number': '#1', 'username': 'Steve', 'commands': ['say hi']}");
        start("store:\n  key: " + KEY + "\n");
        String config = read("config.yml");
        assertTrue(config.contains("secret: " + KEY) && !config.contains("store"), config);
        run("cybetra check");
        // The order leaves the store only if the plugin sent the moved key and acknowledged it.
        await(() -> !inStore("o1"));
    }

    @Test
    void deliversPlainOrders() throws Exception {
        store("0.1", "{'id': 'o1', 'number': '#1', 'username': 'Steve', 'commands': ['/give {username} diamond', 'nosuch']}",
                "{'id': 'o2', 'number': '#2', 'username': 'Alex', 'requireOnline': true, 'commands': ['say hi {username}']}");
        // Only the first timed poll, 5s after start, and the join's re-poll can deliver.
        start(CONFIG + "poll-seconds: 3600\n");
        run("join Steve");
        await(() -> !inStore("o1"));
        // The order's leading slash is gone from the run command, and the unknown command is
        // logged with the order number.
        assertTrue(logged("[CONSOLE: give Steve diamond]") && logged("[#1] Unknown command: nosuch"), log());
        assertTrue(logged("[to Steve] Your store purchase has been delivered. Thank you!"));
        // o2 requires Alex online, so it stays queued until he joins.
        assertTrue(inStore("o2"));
        run("join Alex");
        await(() -> !inStore("o2"));
        assertTrue(logged("[CONSOLE: say hi Alex]"));
    }

    @Test
    void deliversCommandJobsOnceEach() throws Exception {
        store("0.1", "{'id': 'o4', 'number': '#4', 'username': 'Steve', 'commandJobs': ["
                + "{'id': 'a', 'command': 'give {username} apple'}, {'id': 'b', 'command': 'tell {username} hi', 'runAs': 'player'},"
                + "{'id': 'c', 'command': 'say online', 'requireOnline': true}]}",
                "{'id': 'o9', 'number': '#9', 'username': 'Steve', 'commandJobs': [{'id': 'd', 'command': 'nosuch'}]}");
        start(CONFIG);
        // Steve is offline: only job a runs, while b (run as the player) and c (online only) wait.
        run("cybetra check");
        await(() -> logged("[#9] Command could not run: nosuch"));
        assertTrue(logged("[CONSOLE: give Steve apple]"));
        assertFalse(logged("tell Steve hi") || logged("say online"), log());
        // Finished jobs are kept as order:job, so job a is not run again after a restart.
        assertEquals("o4:a", read("commands.txt"));
        // Neither order is acknowledged: o4 still has waiting jobs and o9's only job failed.
        assertTrue(inStore("o4") && inStore("o9"));

        server.console("stop");
        // Swaps the failing command so that job d can succeed after the restart; the server stays
        // in the same folder, so commands.txt and config.yml carry over.
        Files.writeString(storeFile, Files.readString(storeFile).replace("nosuch", "say fixed"));
        start(null);
        run("join Steve");
        run("cybetra check");
        await(() -> !inStore("o4") && !inStore("o9"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the number of
        // matches; exactly 1 means job a ran only before the restart.
        assertEquals(1, log().split("give Steve apple\\]", -1).length - 1, log());
        assertTrue(logged("[Steve: tell Steve hi]") && logged("[CONSOLE: say online]") && logged("[CONSOLE: say fixed]"), log());
        await(() -> read("commands.txt").isEmpty());
    }

    @Test
    void checksPlayerNames() throws Exception {
        // A Bedrock name with a space must come out as .Steve_Two; o6's name fails the check and
        // stays queued.
        store("0.1", "{'id': 'o5', 'number': '#5', 'username': 'Steve Two', 'edition': 'bedrock', 'commands': ['give {username} stick']}",
                "{'id': 'o6', 'number': '#6', 'username': 'bad-name!', 'commands': ['give {username} stick']}");
        start(CONFIG);
        run("cybetra check");
        await(() -> !inStore("o5"));
        assertTrue(logged("[CONSOLE: give .Steve_Two stick]") && logged("[#6] Skipped: not a valid player name: bad-name!"), log());
        assertTrue(inStore("o6"));
    }

    @Test
    void keepsUnacknowledgedIdsWithoutRunningThemAgain() throws Exception {
        store("0.1", "{'id': 'o7', 'number': '#7', 'username': 'Steve', 'commands': ['say again']}");
        Files.createDirectories(data());
        // Marks o7 as already run but not yet acknowledged.
        Files.writeString(data().resolve("delivered.txt"), "o7\n");
        start("secret: wrong-key\n");
        run("cybetra check");
        await(() -> logged("The store rejected the plugin key"));
        assertTrue(run("cybetra status").contains("Problem: The store rejected the plugin key. Check secret in config.yml."));
        // A rejected acknowledgement must not drop the id, or o7 would run again.
        assertEquals("o7", read("delivered.txt"));

        Files.writeString(data().resolve("config.yml"), CONFIG);
        run("cybetra reload");
        run("cybetra check");
        // After the key is fixed, o7 is only acknowledged and its id is cleared from the file.
        await(() -> !inStore("o7") && read("delivered.txt").isEmpty());
        assertFalse(logged("say again"));
    }

    @Test
    void showsUnreachableStore() throws Exception {
        store("0.1");
        start(CONFIG);
        // Kept so the new store binds the same port; the plugin read the store URL once and keeps
        // using it.
        int port = store.port();
        store.stop();
        try {
            run("cybetra check");
            await(() -> run("cybetra status").contains("Problem: Couldn't reach the store at http://127.0.0.1:" + port));
        } finally {
            // In finally, so later tests still have a store when this one fails.
            store = new StoreService(port, KEY, storeFile);
        }
    }

    @Test
    void reloadsConfigAndCompletesCommand() throws Exception {
        start(null);
        // The line without its Tab is "cybetra ", and split(" ", -1) gives ["cybetra", ""], so the
        // plugin completes one empty argument.
        assertTrue(run("cybetra \t").contains("status, check, reload"));
        Files.writeString(data().resolve("config.yml"), CONFIG + "poll-seconds: 5\n");
        String reload = run("cybetra reload");
        // The assertion expects a configured 5 to show as every 10s.
        assertTrue(reload.contains("every 10s.") && reload.contains("Cybetra config reloaded."), reload);
        assertTrue(reload.contains("Delivered since start: 0 · Waiting for players: 0 · Unconfirmed: 0") && !reload.contains("Problem"), reload);
    }

    @Test
    void showsNewerVersionOnly() throws Exception {
        store("99.0");
        start(CONFIG);
        await(() -> run("cybetra status").contains("Update available: 99.0. Download it from http://127.0.0.1/dl"));
        // The first status line is "Cybetra " followed by the running version.
        String running = run("cybetra status").lines().findFirst().orElseThrow().substring("Cybetra ".length());
        // Publishing exactly the running version must clear the notice, since only a strictly
        // newer version counts.
        store(running);
        run("cybetra reload");
        await(() -> !run("cybetra status").contains("Update available"));
    }
}
