/*
 * Polls a remote store on a repeating async timer for purchased orders, runs each order's commands
 * on the server thread, and acknowledges finished orders back to the store. A poll first retries
 * pending acknowledgements, then fetches the queue. It drops orders that already ran but are still
 * unconfirmed, and hands the rest to runOrders through the scheduler, blocking until that returns.
 * Two ordered sets carry delivery state across restarts, each mirrored to a text file in the data
 * folder: order IDs awaiting acknowledgement, and per-command checkpoints. The timer, the join
 * listener and the check subcommand all start polls, while reload reruns start.
 */
package dev.cybetra.paper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class CybetraPlugin extends JavaPlugin implements Listener {

    /**
     * Null whenever no key is configured, and poll, onJoin and the check subcommand all test it;
     * poll copies it to a local so one cycle uses a single client even if reload replaces it.
     */
    private StoreClient client;
    private BukkitTask pollTask;
    private BukkitTask updateTask;
    private UpdateChecker updates;
    /**
     * Guards against overlapping polls, since the timer, a player join and /cybetra check can each
     * start one. A poll that finds another in progress returns at once instead of waiting.
     */
    private final AtomicBoolean polling = new AtomicBoolean(false);

    // Order IDs that ran but the server hasn't confirmed yet. Persisted so that
    // crash between dispatch and ack can't cause a re-run.
    private final Set<String> unconfirmed = new LinkedHashSet<>();
    // Commands that already ran, keyed order-id:command-id. Persisted before the
    // acknowledgement so partial delivery can resume after interruption.
    private final Set<String> completedCommands = new LinkedHashSet<>();
    /**
     * Holds one order ID per line, mirroring unconfirmed.
     */
    private File unconfirmedFile;
    /**
     * Holds one order-id:command-id checkpoint per line, mirroring completedCommands.
     */
    private File completedCommandsFile;

    private String bedrockPrefix = ".";
    private boolean bedrockReplaceSpaces = true;
    private boolean logCommands = true;

    /**
     * These are written by the poll thread or the server thread and read by status, hence
     * volatile.
     */
    private volatile Instant lastCheck;
    private volatile String lastError;
    private volatile int waitingForPlayers;
    private volatile int deliveredSinceStart;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        unconfirmedFile = new File(getDataFolder(), "delivered.txt");
        completedCommandsFile = new File(getDataFolder(), "commands.txt");
        try {
            // A read failure here stops the plugin from enabling, whereas an unreadable
            // delivered.txt is only logged.
            if (completedCommandsFile.exists()) completedCommands.addAll(Files.readAllLines(completedCommandsFile.toPath(), StandardCharsets.UTF_8));
        } catch (IOException e) { throw new IllegalStateException("Cannot read delivery checkpoints", e); }
        loadUnconfirmed();
        updates = new UpdateChecker(version(), getLogger());
        getServer().getPluginManager().registerEvents(this, this);
        start();
    }

    @Override
    public void onDisable() {
        if (pollTask != null) pollTask.cancel();
        // Only unconfirmed is saved here, because completedCommands is written to disk after every
        // change.
        if (updateTask != null) updateTask.cancel();
        saveUnconfirmed();
    }

    private void start() {
        if (pollTask != null) pollTask.cancel();
        // Reloading before any config read lets /cybetra reload pick up edits to config.yml.
        reloadConfig();
        if (updateTask != null) updateTask.cancel();
        // The first update check runs after 200 ticks (10 s), then every 6*60*60*20 = 432000
        // ticks, which is 6 hours at 20 ticks per second.
        updateTask = getConfig().getBoolean("check-updates", true)
                ? getServer().getScheduler().runTaskTimerAsynchronously(this, updates::check, 200L, 6L * 60L * 60L * 20L)
                : null;

        String key = getConfig().getString("secret", "").trim();
        // The legacy store.key is used only when secret is blank.
        if (key.isEmpty()) key = getConfig().getString("store.key", "").trim();
        // Migrates an old config: the resolved key is written to secret, the store section is
        // removed and the file is saved, so the next load finds only secret.
        if (getConfig().contains("store")) {
            getConfig().set("secret", key);
            getConfig().set("store", null);
            saveConfig();
        }
        bedrockPrefix = getConfig().getString("bedrock-prefix", ".");
        bedrockReplaceSpaces = getConfig().getBoolean("bedrock-replace-spaces", true);
        logCommands = getConfig().getBoolean("log-commands", true);
        // Intervals under 10 s are raised to 10; for example poll-seconds 5 becomes 10, which
        // schedules every 200 ticks.
        long seconds = Math.max(10, getConfig().getLong("poll-seconds", 30));

        // Without a key no poll task is scheduled. /cybetra check and status show this message
        // instead.
        if (key.isEmpty()) {
            // The old poll task was already cancelled above, so with a null client nothing polls
            // until a key is set and reload runs.
            client = null;
            lastError = "No plugin key yet. Follow the setup steps at the top of "
                        + "plugins/Cybetra/config.yml, then run /cybetra reload.";
            getLogger().warning(lastError);
            return;
        }

        client = new StoreClient(key, version());
        lastError = null;
        // The first poll runs after 100 ticks (5 s).
        pollTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this, this::poll, 100L, 20L * seconds);
        getLogger().info("Checking " + StoreClient.BASE_URL + " for purchases every " + seconds + "s.");
    }

    private void poll() {
        StoreClient c = client;
        // compareAndSet lets exactly one poll proceed at a time; any other caller returns
        // immediately without queuing.
        if (c == null || !polling.compareAndSet(false, true)) return;
        try {
            // Retry acknowledgements before asking for work.
            confirmPending(c);
            List<StoreClient.Order> orders = c.fetchQueue();
            // lastCheck and lastError change only after the fetch succeeds, so status keeps
            // showing the last real failure.
            lastCheck = Instant.now();
            lastError = null;
            // An empty queue means no order is waiting on a player, so the counter resets.
            if (orders.isEmpty()) { waitingForPlayers = 0; return; }

            List<StoreClient.Order> fresh = new ArrayList<>();
            // Orders with a null ID are dropped. Orders whose ID already ran but whose
            // acknowledgement failed are skipped, which keeps them from running twice.
            for (StoreClient.Order o : orders) if (o.id != null && !unconfirmed.contains(o.id)) fresh.add(o);
            if (fresh.isEmpty()) return;

            // Commands must run on the server thread; this one holds polling until
            // every command in the batch has finished.
            List<String> ran = getServer().getScheduler()
                    .callSyncMethod(this, () -> runOrders(fresh)).get();

            // The IDs are saved to disk before acknowledging, so a failed or interrupted
            // acknowledgement is retried at the start of the next poll.
            if (!ran.isEmpty()) {
                synchronized (unconfirmed) { unconfirmed.addAll(ran); }
                saveUnconfirmed();
                confirmPending(c); // best effort; failures are retried next cycle
            }
        } catch (StoreClient.StoreException e) {
            // StoreException messages are already readable, so they are logged without a stack
            // trace; any other failure keeps its class name and trace.
            lastError = e.getMessage();
            getLogger().warning(e.getMessage());
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
            getLogger().log(Level.WARNING, "Delivery check failed", e);
        } finally {
            // Releasing the flag in finally matters: if an exception left it set, every later poll
            // would return at once.
            polling.set(false);
        }
    }

    /** Runs on the server thread. Returns IDs that were fully dispatched. */
    private List<String> runOrders(List<StoreClient.Order> orders) {
        List<String> ran = new ArrayList<>();
        int waiting = 0;

        for (StoreClient.Order o : orders) {
            String name = playerName(o);
            // Invalid names are neither counted as waiting nor acknowledged, so such orders return
            // on every poll and are skipped again.
            if (!isPlayerName(o, name)) {
                getLogger().warning("[" + o.number + "] Skipped: not a valid player name: " + name);
                continue;
            }
            // Orders with command jobs are checkpointed per command; orders without
            // jobs dispatch all their commands at once.
            if (o.commandJobs != null) {
                Player player = Bukkit.getPlayerExact(name);
                boolean complete = true;
                for (StoreClient.CommandJob job : o.commandJobs) {
                    String checkpoint = o.id + ":" + job.id;
                    // Checkpoints use the key order-id:job-id, for example "A:2", so a job that
                    // already ran is not repeated when an incomplete order comes back.
                    if (completedCommands.contains(checkpoint)) continue;
                    // A job run as the player needs that player online, because the player becomes
                    // the command sender.
                    boolean needsOnline = job.requireOnline || "player".equals(job.runAs);
                    // The order is marked incomplete, but the loop goes on, so jobs that can run
                    // from the console still run now.
                    if (needsOnline && player == null) { complete = false; continue; }
                    // The placeholder is filled, then the text is trimmed and one leading slash
                    // removed; "/give {username} diamond" for Steve becomes "give Steve diamond".
                    String command = job.command.replace("{username}", name).trim().replaceFirst("^/", "");
                    try {
                        // An empty command counts as done without dispatch. When dispatchCommand
                        // returns false, the job gets no checkpoint and is retried on the next
                        // poll.
                        if (!command.isEmpty() && !getServer().dispatchCommand("player".equals(job.runAs) ? player : getServer().getConsoleSender(), command)) { getLogger().warning("[" + o.number + "] Command could not run: " + command); complete = false; continue; }
                        completedCommands.add(checkpoint);
                        // The whole checkpoint set is rewritten after each successful command,
                        // before moving on.
                        getDataFolder().mkdirs(); Files.write(completedCommandsFile.toPath(), completedCommands);
                        if (logCommands) getLogger().info("[" + o.number + "] " + command);
                    } catch (Exception e) { complete = false; getLogger().log(Level.WARNING, "[" + o.number + "] Command delivery failed", e); }
                }
                // An incomplete order counts as waiting and is left out of ran, so it is not
                // acknowledged; the next poll resumes at its first job without a checkpoint.
                if (!complete) { waiting++; continue; }
                ran.add(o.id);
                deliveredSinceStart++;
                if (player != null) player.sendMessage(Component.text("Your store purchase has been delivered. Thank you!", NamedTextColor.GREEN));
                continue;
            }
            // In this path the whole order waits when requireOnline is set and the player is
            // offline.
            if (o.requireOnline && Bukkit.getPlayerExact(name) == null) { waiting++; continue; }
            // A null command list counts as empty, and the order is still marked delivered and
            // acknowledged.
            List<String> commands = o.commands == null ? List.of() : o.commands;
            for (String template : commands) {
                String command = template.replace("{username}", name).trim();
                if (command.startsWith("/")) command = command.substring(1);
                if (command.isEmpty()) continue;
                if (logCommands) getLogger().info("[" + o.number + "] " + command);
                try {
                    // Unlike the job path, an unknown or throwing command is only logged here; the
                    // order is still added to ran and acknowledged.
                    if (!getServer().dispatchCommand(getServer().getConsoleSender(), command)) {
                        getLogger().warning("[" + o.number + "] Unknown command: " + command);
                    }
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "[" + o.number + "] Command failed: " + command, e);
                }
            }
            ran.add(o.id);
            deliveredSinceStart++;
            getLogger().info("Delivered " + o.number + " to " + name
                    + (o.isTest ? " (test payment)" : ""));
            Player p = Bukkit.getPlayerExact(name);
            if (p != null) {
                p.sendMessage(Component.text("Your store purchase has been delivered. Thank you!",
                        NamedTextColor.GREEN));
            }
        }
        // The count from this batch replaces the previous one; onJoin uses it to decide whether a
        // join triggers a poll.
        waitingForPlayers = waiting;
        return ran;
    }

    /**
     * For Bedrock orders, spaces become underscores when enabled, and the prefix is added unless
     * already present; " Foo Bar " with prefix "." becomes ".Foo_Bar".
     */
    private String playerName(StoreClient.Order o) {
        String name = o.username == null ? "" : o.username.trim();
        if ("bedrock".equals(o.edition)) {
            if (bedrockReplaceSpaces) name = name.replace(' ', '_');
            if (bedrockPrefix != null && !bedrockPrefix.isEmpty() && !name.startsWith(bedrockPrefix)) name = bedrockPrefix + name;
        }
        return name;
    }

    /**
     * Only Bedrock names have the prefix stripped before checking. Allowed characters are ASCII
     * letters, digits and underscore, plus space for Bedrock. ".Foo_Bar" passes as Bedrock,
     * "Foo-Bar" fails on the hyphen, and an empty name fails.
     */
    private boolean isPlayerName(StoreClient.Order o, String name) {
        boolean bedrock = "bedrock".equals(o.edition);
        String base = bedrock && bedrockPrefix != null && !bedrockPrefix.isEmpty() && name.startsWith(bedrockPrefix)
                ? name.substring(bedrockPrefix.length()) : name;
        if (base.isEmpty()) return false;
        for (char ch : base.toCharArray()) {
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '_' || (bedrock && ch == ' ');
            if (!ok) return false;
        }
        return true;
    }

    private void confirmPending(StoreClient c) throws StoreClient.StoreException {
        List<String> ids;
        // Only a snapshot is taken under the lock, so the network call runs without holding it.
        synchronized (unconfirmed) {
            if (unconfirmed.isEmpty()) return;
            ids = new ArrayList<>(unconfirmed);
        }
        // If this throws, nothing below runs, and the IDs and their checkpoints stay for the next
        // cycle.
        c.acknowledge(ids);
        // The trailing colon keeps matches exact: ID "A" clears "A:1" and "A:2" but not "AB:1".
        completedCommands.removeIf(checkpoint -> ids.stream().anyMatch(id -> checkpoint.startsWith(id + ":")));
        try { Files.write(completedCommandsFile.toPath(), completedCommands); } catch (IOException e) { getLogger().log(Level.WARNING, "Could not clean delivery checkpoints", e); }
        // Only the acknowledged snapshot is removed, so IDs added during the request remain
        // pending.
        synchronized (unconfirmed) { ids.forEach(unconfirmed::remove); }
        saveUnconfirmed();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A join triggers a poll only while some order is waiting, 40 ticks (2 s) later; an
        // overlapping poll is turned away by the polling flag.
        if (client != null && waitingForPlayers > 0) {
            getServer().getScheduler().runTaskLaterAsynchronously(this, this::poll, 40L);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Unknown subcommands fall through to status, just like no arguments.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase();
        switch (sub) {
            case "check" -> {
                if (client == null) {
                    // A null client means start found no key, so lastError holds the setup
                    // message.
                    sender.sendMessage(Component.text(lastError, NamedTextColor.RED));
                } else {
                    getServer().getScheduler().runTaskAsynchronously(this, this::poll);
                    sender.sendMessage(Component.text("Checking the store for purchases now.", NamedTextColor.GRAY));
                }
            }
            case "reload" -> {
                start();
                sender.sendMessage(Component.text("Cybetra config reloaded.", NamedTextColor.GREEN));
                status(sender);
            }
            default -> status(sender);
        }
        // Always returning true stops Bukkit from printing the command's usage text.
        return true;
    }

    private void status(CommandSender sender) {
        sender.sendMessage(Component.text("Cybetra " + version(), NamedTextColor.GOLD));
        String newer = updates == null ? null : updates.available();
        if (newer != null) sender.sendMessage(Component.text("Update available: " + newer
                + ". Download it from " + updates.availableUrl(), NamedTextColor.YELLOW));
        if (lastError != null) {
            sender.sendMessage(Component.text("Problem: " + lastError, NamedTextColor.RED));
        }
        // The volatile is read once, so the null check and the elapsed time use the same value.
        Instant last = lastCheck;
        sender.sendMessage(Component.text(last == null
                ? "Hasn't reached the store yet."
                : "Last check " + Duration.between(last, Instant.now()).toSeconds() + "s ago.",
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text("Delivered since start: " + deliveredSinceStart
                        + " · Waiting for players: " + waitingForPlayers
                        + " · Unconfirmed: " + unconfirmed.size(),
                NamedTextColor.GRAY));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return args.length == 1 ? List.of("status", "check", "reload") : List.of();
    }

    private void loadUnconfirmed() {
        try {
            if (unconfirmedFile.exists()) {
                for (String line : Files.readAllLines(unconfirmedFile.toPath(), StandardCharsets.UTF_8)) {
                    // Blank lines are skipped and entries trimmed; if the read fails, the set
                    // stays empty and enabling continues.
                    if (!line.isBlank()) unconfirmed.add(line.trim());
                }
            }
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Couldn't read delivered.txt", e);
        }
    }

    private void saveUnconfirmed() {
        try {
            getDataFolder().mkdirs();
            List<String> copy;
            // The copy is taken under the lock, and the file write happens after the lock is
            // released.
            synchronized (unconfirmed) { copy = new ArrayList<>(unconfirmed); }
            Files.write(unconfirmedFile.toPath(), copy, StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Couldn't write delivered.txt", e);
        }
    }

    private String version() {
        return getDescription().getVersion();
    }
}
