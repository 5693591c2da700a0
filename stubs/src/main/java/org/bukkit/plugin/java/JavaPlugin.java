// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls: the base of a
// plugin's main class. The host creates it (no-argument constructor), calls init with the server,
// its plugin.yml, its data folder and the commands from its plugin.yml, then onLoad, onEnable and,
// at the end, onDisable.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Collection<PluginCommand> commands = List.of();

    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
            Collection<PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.commands = commands;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    /** plugins/&lt;name&gt;. */
    public final File getDataFolder() {
        return dataFolder;
    }

    /** The plugin's logger, named after it. */
    public Logger getLogger() {
        return Logger.getLogger(getName());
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
