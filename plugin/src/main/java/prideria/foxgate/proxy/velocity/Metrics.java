package prideria.foxgate.proxy.velocity;

import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * Stand-in for the usage-statistics (metrics) client. The analytics service is outside this
 * project and is not rebuilt: this sends nothing and only keeps the calls Loader makes.
 */
public class Metrics {

  public Metrics(Object plugin, ProxyServer server, Logger logger, Path dataDirectory, int serviceId) {
  }

  public void shutdown() {
  }
}
