// Stand-in for the Paper server's Bukkit class: static access to the running stand-in server.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    /** The online player with that name, ignoring case, else null. */
    public static Player getPlayerExact(String name) { return server.player(name); }
}
