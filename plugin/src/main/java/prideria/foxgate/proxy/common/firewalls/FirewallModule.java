/*
 * Routes IP blocks to an external firewall chosen by configuration. loadCache copies the firewall
 * type, software name and block reason from the shared config into static fields, and block reads
 * them to call VeloFlameFW or FlameCordFW. Until loadCache runs, the module stays disabled.
 */
package prideria.foxgate.proxy.common.firewalls;

import prideria.foxgate.proxy.common.SharedFunctions;

public class FirewallModule extends SharedFunctions {

    private static boolean ENABLED = false;
    private static String TYPE = "DISABLE";
    private static String SOFTWARE = "VELOFLAME";
    private static String REASON = "[FoxGate] The connection was denied!";

    /**
     * Each new instance reloads the shared static settings, so the latest configuration applies to
     * all callers.
     */
    public FirewallModule() {
        loadCache();
    }
    
    public static void loadCache() {
        TYPE = file.getFW().getType();
        // Any type other than "disable", in any case, enables the module.
        ENABLED = !"disable".equalsIgnoreCase(TYPE);

        SOFTWARE = file.getFW().getSoftware().getType();
        REASON = file.getFW().getSoftware().getReason();
    }

    /**
     * Block an IP through the configured firewall software.
     * <p>
     * Errors are always logged; the stack trace is printed only when
     * DEBUG and DEBUG_ACTIONS are enabled.
     */
    public static void block(String ip) {
        if (!ENABLED) return;

        if (TYPE.equalsIgnoreCase("software")) {
            try {
                // For example, "FlameCord" lowercases to "flamecord"; a name that matches neither
                // case blocks nothing.
                switch (SOFTWARE.toLowerCase()) {
                    case "veloflame":
                        VeloFlameFW.block(ip);
                        break;
                
                    case "flamecord":
                        FlameCordFW.block(ip, REASON);
                        break;
                }
            } catch (Throwable ig) {
                logger.severe("[FIREWALL] An error occurrs in execute firewall! Check if");
                logger.severe("[FIREWALL] everything it's right before using this module.");
                logger.severe("[FIREWALL] Error: " + ig.getMessage());
                if (DEBUG && DEBUG_ACTIONS) ig.printStackTrace();
            }
        }
    }
}
