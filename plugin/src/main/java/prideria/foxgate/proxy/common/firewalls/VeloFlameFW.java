package prideria.foxgate.proxy.common.firewalls;

import com.arkflame.veloflame.VeloFlame;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import prideria.foxgate.proxy.common.SharedFunctions;

/**
 * Block IP through VeloFlame firewall module when it is enabled.
 * <p>
 * Exceptions are only printed when DEBUG and DEBUG_ACTIONS are enabled.
 */
public enum VeloFlameFW {
    INSTANCE;
    /**
     * Fetched once when the class is first used; a failure there reaches the Throwable catch in
     * FirewallModule.block.
     */
    private final static VeloFlame velo = VeloFlame.getInstance();

    protected static void block(String ip) {
        try {
            // Nothing is blocked unless VeloFlame's firewall module is enabled.
            if (!velo.getModuleManager().getFirewallModule().isEnabled())
                return;
 
            // The firewall takes a socket address, so the port is set to 0 and only the address
            // comes from ip.
            InetAddress address = InetAddress.getByName(ip);
            velo.getModuleManager().getFirewallModule().add(new InetSocketAddress(address, 0));
        } catch (Throwable ig) {
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_ACTIONS) ig.printStackTrace();
        }
    }
}
