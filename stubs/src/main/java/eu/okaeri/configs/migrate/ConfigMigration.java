// Small stand-in for okaeri-configs, written for this project (FoxGate).
package eu.okaeri.configs.migrate;

import java.util.Map;

/** A change to the raw file data (nested maps); returns whether it changed something. */
@FunctionalInterface
public interface ConfigMigration {
    boolean migrate(Map<String, Object> data);
}
