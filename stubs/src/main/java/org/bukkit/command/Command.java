// Stand-in for the Paper server's Command: handed to onCommand and onTabComplete.
package org.bukkit.command;

/**
 * Unlike Bukkit's Command, this has no name, label or usage to read.
 */
public final class Command {}
