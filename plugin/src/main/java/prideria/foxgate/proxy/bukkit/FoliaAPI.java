package prideria.foxgate.proxy.bukkit;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on Folia's global region scheduler when the server is Folia, and on the Bukkit
 * scheduler elsewhere. Folia's API is reached by reflection, so the same class loads on both.
 */
public class FoliaAPI {
    /**
     * Folia is recognised by its regionised server class, which Spigot and Paper do not have.
     */
    private static final boolean FOLIA = isFolia();

    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls a method of the server's global region scheduler, looked up on the type that
     * getGlobalRegionScheduler() declares.
     */
    private static void global(JavaPlugin plugin, String name, Class<?>[] types, Object... args) {
        try {
            Method get = plugin.getServer().getClass().getMethod("getGlobalRegionScheduler");
            get.getReturnType().getMethod(name, types).invoke(get.invoke(plugin.getServer()), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia scheduler unavailable", e);
        }
    }

    /**
     * Runs the task once, at the next tick: on the global region on Folia, on the main thread
     * elsewhere. The task receives the scheduled task object of the scheduler used.
     */
    public static void runTask(JavaPlugin plugin, Consumer<Object> task) {
        if (FOLIA) {
            global(plugin, "run", new Class<?>[] {Plugin.class, Consumer.class}, plugin, task);
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Cancels the plugin's tasks that have not run yet.
     */
    public static void cancelAllTasks(JavaPlugin plugin) {
        if (FOLIA) {
            global(plugin, "cancelTasks", new Class<?>[] {Plugin.class}, plugin);
        } else {
            plugin.getServer().getScheduler().cancelTasks(plugin);
        }
    }
}
