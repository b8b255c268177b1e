// Stand-in for the Paper server's PluginManager: keeps listeners and hands them events.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }

    /** Calls each public @EventHandler method whose one parameter takes this event. */
    public void callEvent(Object event) throws ReflectiveOperationException {
        // A handler's exception reaches the caller here; Bukkit logs it and goes on.
        for (Listener listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) m.invoke(listener, event);
            }
        }
    }
}
