// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
