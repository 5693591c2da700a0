// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls: the server a host implements.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    /** The server software's version, e.g. "4400-Spigot-... (MC: 1.21.4)". */
    String getVersion();

    /** The API version, e.g. "1.20.4-R0.1-SNAPSHOT". */
    String getBukkitVersion();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
