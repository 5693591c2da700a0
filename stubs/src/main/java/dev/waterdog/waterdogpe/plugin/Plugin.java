// Stand-in for WaterdogPE's Plugin (dev.waterdog.waterdogpe): a plugin's main class. The host
// creates it, calls init, then onStartup, onEnable and, when stopping, onDisable.
package dev.waterdog.waterdogpe.plugin;

import dev.waterdog.waterdogpe.ProxyServer;

import java.io.File;

import org.apache.logging.log4j.Logger;

public abstract class Plugin {

    private PluginYAML description;
    private ProxyServer proxy;
    private Logger logger;
    private File dataFolder;

    public final void init(PluginYAML description, ProxyServer proxy, Logger logger, File dataFolder) {
        this.description = description;
        this.proxy = proxy;
        this.logger = logger;
        this.dataFolder = dataFolder;
    }

    public void onStartup() {
    }

    public abstract void onEnable();

    public void onDisable() {
    }

    public PluginYAML getDescription() {
        return description;
    }

    public ProxyServer getProxy() {
        return proxy;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }
}
