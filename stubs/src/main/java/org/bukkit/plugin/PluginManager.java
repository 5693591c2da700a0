// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls: implemented by a
// host; registerEvents puts each @EventHandler method into its event's HandlerList, callEvent runs
// the event's registered listeners in order.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    /** The plugin with that name, or null when none is loaded. */
    Plugin getPlugin(String name);
}
