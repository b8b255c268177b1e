// Stand-in for the Paper server's BukkitScheduler: one server thread and a pool for asynchronous tasks,
// counting delays and periods in ticks of 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private static final long TICK_MILLIS = 50;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> daemon(r, "Async task"));

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return runTaskLaterAsynchronously(plugin, task, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) {
        Future<?> f = async.schedule(task, delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> f.cancel(false);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or less throws here, while Bukkit treats 0 as one tick and a negative
        // period as run once.
        Future<?> f = async.scheduleAtFixedRate(task, delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
        return () -> f.cancel(false);
    }

    /** Runs the call on the server thread. */
    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) { return main.submit(task); }

    /** Stops both threads, interrupting tasks that still run. */
    public void shutdown() {
        async.shutdownNow();
        main.shutdownNow();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
