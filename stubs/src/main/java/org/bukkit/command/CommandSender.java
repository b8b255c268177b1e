// Stand-in for the Paper server's CommandSender; as itself it is the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;

public class CommandSender {
    private final Server server;
    private final String name;

    public CommandSender(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    /** Prints the message as plain text on the server console. */
    public void sendMessage(Component message) {
        server.print(PlainTextComponentSerializer.plainText().serialize(message));
    }
}
