package prideria.foxgate.proxy.nukkit;

import cn.nukkit.plugin.PluginBase;

/**
 * Stand-in for the usage-statistics client. That service is an outside analytics service and is
 * not rebuilt here, so nothing is collected or sent.
 */
public class Metrics {

	public Metrics(PluginBase plugin, int serviceId) {}

	public void shutdown() {}
}
