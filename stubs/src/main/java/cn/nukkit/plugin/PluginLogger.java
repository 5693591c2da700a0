// Stand-in for the Nukkit API, written for this project (FoxGate) from how its sources call it.
package cn.nukkit.plugin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A plugin's logger, writing through log4j under the plugin's name. */
public class PluginLogger {
    private final Logger log;

    public PluginLogger(PluginBase plugin) {
        this.log = LogManager.getLogger(plugin.getName());
    }

    public void debug(String message) { log.debug(message); }
    public void info(String message) { log.info(message); }
    public void notice(String message) { log.info(message); }
    public void warning(String message) { log.warn(message); }
    public void error(String message) { log.error(message); }
}
