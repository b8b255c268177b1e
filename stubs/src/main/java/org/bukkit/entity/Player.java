// Stand-in for the Paper server's Player: an online player, whose messages the console shows marked with its name.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public final class Player extends CommandSender {
    public Player(Server server, String name) { super(server, name); }

    @Override
    public void sendMessage(Component message) {
        super.sendMessage(Component.text("[to " + getName() + "] ").append(message));
    }
}
