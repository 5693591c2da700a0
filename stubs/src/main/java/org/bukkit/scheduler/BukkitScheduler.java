// Stand-in for the Bukkit/Spigot API (org.bukkit), with only what FoxGate calls: the server's
// scheduler, implemented by a host.
package org.bukkit.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread at the next tick. */
    void runTask(Plugin plugin, Consumer<? super BukkitTask> task);

    /** Cancels every task the plugin has scheduled and not yet run. */
    void cancelTasks(Plugin plugin);
}
