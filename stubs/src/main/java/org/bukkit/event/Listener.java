// Stand-in for the Bukkit/Spigot API (org.bukkit): marks a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {
}
