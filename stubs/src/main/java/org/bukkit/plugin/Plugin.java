// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls: a loaded plugin.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    Server getServer();
}
