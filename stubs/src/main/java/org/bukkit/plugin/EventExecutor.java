// Stand-in for the Bukkit/Spigot API (org.bukkit): hands an event to one listener method.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface EventExecutor {
    void execute(Listener listener, Event event) throws Exception;
}
