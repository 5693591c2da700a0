// Stand-in for FlameCord, the BungeeCord fork whose antibot firewall the `firewall` action uses
// (only what FlameCordFW calls): it records and prints each address it is asked to firewall.
package dev._2lstudios.flamecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlameCord {
    private static final FlameCord INSTANCE = new FlameCord();

    /** Every address given to firewall(reason), in order. */
    public final List<String> firewalled = new CopyOnWriteArrayList<>();
    private final Configuration configuration = new Configuration();
    private final AddressDataManager addressDataManager = new AddressDataManager();

    public static FlameCord getInstance() {
        return INSTANCE;
    }

    public Configuration getFlameCordConfiguration() {
        return configuration;
    }

    public AddressDataManager getAddressDataManager() {
        return addressDataManager;
    }

    public static class Configuration {
        /** The antibot firewall setting; on here, so the action takes effect. */
        public volatile boolean antibotFirewall = true;

        public boolean isAntibotFirewallEnabled() {
            return antibotFirewall;
        }
    }

    public static class AddressDataManager {
        public AddressData getAddressData(String address) {
            return new AddressData(address);
        }
    }

    public static class AddressData {
        private final String address;

        AddressData(String address) {
            this.address = address;
        }

        public void firewall(String reason) {
            INSTANCE.firewalled.add(address);
            System.out.println("[FlameCord] firewall " + address + ": " + reason);
        }
    }
}
