// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.plugin;

import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.PluginIdentifiableCommand;

import java.io.File;

/** Base of a plugin's entry class; the host calls init, then onLoad, onEnable and onDisable. */
public abstract class PluginBase {
    private Server server;
    private PluginDescription description;
    private File dataFolder;
    private PluginLogger logger;

    public final void init(Server server, PluginDescription description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = new PluginLogger(this);
    }

    public void onLoad() {}
    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return server; }
    public String getName() { return description.getName(); }
    public PluginDescription getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public PluginLogger getLogger() { return logger; }

    /** This plugin's registered command with that name, or null. */
    public PluginIdentifiableCommand getCommand(String name) {
        Command c = server.getPluginCommand(name);
        return c instanceof PluginIdentifiableCommand p && p.getPlugin() == this ? p : null;
    }
}
