// Stand-in for the VeloFlame host fork (com.arkflame.veloflame): only its firewall module, which
// records every address added to it and prints one line for each.
package com.arkflame.veloflame;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VeloFlame {

    private static final VeloFlame INSTANCE = new VeloFlame();

    private final ModuleManager moduleManager = new ModuleManager();

    public static VeloFlame getInstance() {
        return INSTANCE;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public static class ModuleManager {

        private final FirewallModule firewallModule = new FirewallModule();

        public FirewallModule getFirewallModule() {
            return firewallModule;
        }
    }

    public static class FirewallModule {

        private final Set<InetAddress> blocked = ConcurrentHashMap.newKeySet();

        public boolean isEnabled() {
            return true;
        }

        public void add(InetSocketAddress address) {
            blocked.add(address.getAddress());
            System.out.println("[VeloFlame] blocked " + address.getAddress().getHostAddress());
        }

        public boolean isBlocked(InetAddress address) {
            return blocked.contains(address);
        }
    }
}
