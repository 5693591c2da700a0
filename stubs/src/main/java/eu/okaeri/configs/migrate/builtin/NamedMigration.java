// Small stand-in for okaeri-configs, written for this project (FoxGate).
package eu.okaeri.configs.migrate.builtin;

import eu.okaeri.configs.migrate.ConfigMigration;

import java.util.Map;

/** Runs its steps in order; it changed something when any step did. */
public class NamedMigration implements ConfigMigration {
    private final String description;
    private final ConfigMigration[] steps;

    public NamedMigration(String description, ConfigMigration... steps) {
        this.description = description;
        this.steps = steps;
    }

    @Override
    public boolean migrate(Map<String, Object> data) {
        boolean changed = false;
        for (ConfigMigration step : steps) {
            changed |= step.migrate(data);
        }
        return changed;
    }

    /** The description, used when the change is logged. */
    @Override
    public String toString() {
        return description;
    }
}
