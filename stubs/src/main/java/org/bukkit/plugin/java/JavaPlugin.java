// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls: the base of a
// plugin's main class. The host creates it (no-argument constructor), calls init with the server,
// the plugin's name and the commands from its plugin.yml, then onLoad, onEnable and, at the end,
// onDisable.
package org.bukkit.plugin.java;

import java.util.Collection;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private Collection<PluginCommand> commands = List.of();

    public final void init(Server server, String name, Collection<PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.commands = commands;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return name;
    }

    /** The command of this plugin with that name or alias (any case), or null. */
    public PluginCommand getCommand(String name) {
        for (PluginCommand c : commands) {
            if (c.getName().equalsIgnoreCase(name) || c.getAliases().stream().anyMatch(name::equalsIgnoreCase)) {
                return c;
            }
        }
        return null;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
