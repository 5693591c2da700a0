// Stand-in for the ViaProxy API, written for this project (FoxGate) from how its sources call it.
package net.raphimc.viaproxy.plugins;

/** Base of a plugin's entry class; the host calls onEnable on load and onDisable on stop. */
public abstract class ViaProxyPlugin {
    public abstract void onEnable();

    public void onDisable() {}
}
