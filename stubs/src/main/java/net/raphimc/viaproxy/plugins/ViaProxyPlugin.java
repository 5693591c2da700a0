// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.plugins;

import java.io.File;

/**
 * Base of a plugin's entry class; the host gives it the descriptor's version and its data folder
 * (plugins/<name>), then calls onEnable on load and onDisable on stop.
 */
public abstract class ViaProxyPlugin {
    private String version;
    private File dataFolder;

    public final void init(String version, File dataFolder) {
        this.version = version;
        this.dataFolder = dataFolder;
    }

    public String getVersion() { return version; }
    public File getDataFolder() { return dataFolder; }

    public abstract void onEnable();

    public void onDisable() {}
}
