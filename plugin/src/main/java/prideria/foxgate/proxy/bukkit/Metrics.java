package prideria.foxgate.proxy.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the usage-statistics client. The analytics service is an outside service and is not
 * rebuilt here, so this keeps only the constructor the Loader calls and shutdown(), and sends
 * nothing.
 */
public class Metrics {

    public Metrics(JavaPlugin plugin, int serviceId) {
    }

    public void shutdown() {
    }
}
