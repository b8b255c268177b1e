// Stand-in for the Paper server's Listener: a class with @EventHandler methods.
package org.bukkit.event;

public interface Listener {}
