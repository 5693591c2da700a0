// Stand-in for the Bukkit/Spigot API (org.bukkit): a task scheduled with the BukkitScheduler (FoxGate
// calls none of its members).
package org.bukkit.scheduler;

public interface BukkitTask {
}
