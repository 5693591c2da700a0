package prideria.foxgate.proxy.waterdogpe;

import dev.waterdog.waterdogpe.plugin.Plugin;

/**
 * Stand-in for the usage-statistics (metrics) client. The analytics service is outside this
 * project and is not rebuilt: this sends nothing and only keeps the calls Loader makes.
 */
public class Metrics {

  public Metrics(Plugin plugin, int serviceId) {
  }

  public void shutdown() {
  }
}
