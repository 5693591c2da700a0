// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
