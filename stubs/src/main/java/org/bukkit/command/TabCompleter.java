// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
