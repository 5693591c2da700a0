package prideria.foxgate.proxy.common.firewalls;

import dev._2lstudios.flamecord.FlameCord;

import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * Block IP through FlameCord firewall with antibot firewall enabled.
 * <p>
 * Exceptions are only printed when DEBUG and DEBUG_ACTIONS are enabled.
 */
public enum FlameCordFW {
    INSTANCE;
    /**
     * Fetched once when the class is first used; a failure there reaches the Throwable catch in
     * FirewallModule.block.
     */
    private final static FlameCord flame = FlameCord.getInstance();

    protected static void block(String ip, String reason) {
        try {
            // Nothing is blocked unless FlameCord's own antibot firewall is turned on.
            if (!flame.getFlameCordConfiguration().isAntibotFirewallEnabled())
                return;
 
            flame.getAddressDataManager().getAddressData(ip).firewall(reason);
        } catch (Throwable ig) {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_ACTIONS) ig.printStackTrace();
        }
    }
}
