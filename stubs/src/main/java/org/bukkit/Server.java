// Stand-in for the Paper server: loads the plugin jars in plugins/, runs console lines on its server thread
// and dispatches commands. Start it with `java -cp paper-stub.jar org.bukkit.Server` in a server folder.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File folder;
    private final PrintStream out;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    // Online players by lower-case name.
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final CommandSender console = new CommandSender(this, "CONSOLE");

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server replaces the last one here; Bukkit refuses to set its server a second
        // time.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try { server.load(jar); } catch (Exception e) { server.print("Could not load " + jar + ": " + e); }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The end of the input stops the server as `stop` does.
        for (boolean running = true; running; ) {
            String line = Objects.requireNonNullElse(in.readLine(), "stop");
            try { running = server.console(line); } catch (Exception e) { server.print("Error in '" + line + "': " + e); }
        }
        System.exit(0);
    }

    /** Loads a plugin jar (or class folder) by its plugin.yml and enables it on the server thread. */
    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description = new PluginDescriptionFile(loader.findResource("plugin.yml"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        onServerThread(() -> {
            plugin.onEnable();
            print("Enabled " + description.getName() + " " + description.getVersion());
            return plugins.add(plugin);
        });
    }

    /**
     * Runs one console line on the server thread: stop, join NAME, quit NAME, a line ending in Tab
     * (prints its completions) or a command. Returns false once the server has stopped.
     */
    public boolean console(String line) throws Exception {
        String[] words = line.trim().split(" +");
        return onServerThread(() -> {
            if (line.endsWith("\t")) {
                String[] typed = line.substring(0, line.length() - 1).split(" ", -1);
                JavaPlugin plugin = owner(typed[0]);
                if (plugin != null) print(String.join(", ", plugin.onTabComplete(console, new Command(), typed[0],
                        Arrays.copyOfRange(typed, 1, typed.length))));
            } else if (line.equals("stop")) {
                for (JavaPlugin plugin : plugins) plugin.onDisable();
                scheduler.shutdown();
                print("Server stopped.");
                return false;
            } else if (words[0].equals("join") && words.length == 2) {
                Player player = new Player(this, words[1]);
                players.put(words[1].toLowerCase(), player);
                print(words[1] + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            } else if (words[0].equals("quit") && words.length == 2) {
                if (players.remove(words[1].toLowerCase()) != null) print(words[1] + " left the game");
            } else if (!line.isBlank()) {
                dispatchCommand(console, line);
            }
            return true;
        });
    }

    /**
     * A plugin's command goes to its onCommand; give, say and tell are printed as run by the sender;
     * anything else is unknown and returns false.
     */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        String label = words[0].toLowerCase();
        JavaPlugin plugin = owner(label);
        if (plugin != null) {
            // The result of onCommand is dropped; Bukkit sends the command's usage when it returns
            // false.
            plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length));
            return true;
        }
        // Paper runs these vanilla commands; here they are only printed, so nothing is given, said
        // or told.
        if (Set.of("give", "say", "tell").contains(label)) {
            print("[" + sender.getName() + ": " + line.trim() + "]");
            return true;
        }
        print("Unknown command: " + label);
        return false;
    }

    public CommandSender getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }

    /** Prints one line on the server console. */
    public void print(String line) { out.println(line); }

    Player player(String name) { return players.get(name.toLowerCase()); }

    private JavaPlugin owner(String label) {
        return plugins.stream().filter(p -> p.getDescription().getCommands().contains(label)).findFirst().orElse(null);
    }

    private <T> T onServerThread(Callable<T> task) throws Exception {
        try {
            return scheduler.callSyncMethod(null, task).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }
}
