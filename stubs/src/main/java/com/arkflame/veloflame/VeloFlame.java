// Stand-in for the VeloFlame host fork (com.arkflame.veloflame): only its firewall module, which
// prints one line for every address added to it.
package com.arkflame.veloflame;

import java.net.InetSocketAddress;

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

        public boolean isEnabled() {
            return true;
        }

        public void add(InetSocketAddress address) {
            System.out.println("[VeloFlame] blocked " + address.getAddress().getHostAddress());
        }
    }
}
