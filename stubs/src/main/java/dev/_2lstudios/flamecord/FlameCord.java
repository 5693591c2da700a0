// Stand-in for FlameCord, the BungeeCord fork whose antibot firewall the `firewall` action uses
// (only what FlameCordFW calls): it prints each address it is asked to firewall.
package dev._2lstudios.flamecord;

public class FlameCord {
    private static final FlameCord INSTANCE = new FlameCord();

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
        public boolean isAntibotFirewallEnabled() {
            return true;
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
            System.out.println("[FlameCord] firewall " + address + ": " + reason);
        }
    }
}
