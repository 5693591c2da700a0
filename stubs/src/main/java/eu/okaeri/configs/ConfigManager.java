// Small stand-in for okaeri-configs, written for this project (FoxGate).
package eu.okaeri.configs;

/** Creates a config object and runs the caller's setup on it (configure, saveDefaults, load...). */
public class ConfigManager {

    public static <T extends OkaeriConfig> T create(Class<T> type, Initializer<T> initializer) {
        T config = OkaeriConfig.instantiate(type, null);
        try {
            initializer.apply(config);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return config;
    }

    @FunctionalInterface
    public interface Initializer<T extends OkaeriConfig> {
        void apply(T config) throws Exception;
    }
}
