/*
 * Config migration with two ordered steps: remove database.databases.sqlite if present, then
 * rewrite a database.type of SQLite, in any case, to H2.
 */
package prideria.foxgate.proxy.common.migration;

import prideria.foxgate.shared.eu.okaeri.configs.migrate.ConfigMigration;
import prideria.foxgate.shared.eu.okaeri.configs.migrate.ConfigMigrationDsl;
import prideria.foxgate.shared.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0002_Ending_sqlite_support extends NamedMigration {
    public C0002_Ending_sqlite_support() {
        // When database.type is anything else, the no-op step runs instead of the update.
        super("Ending 'SQLite' support and removing from configuration.", new ConfigMigration[]{
            ConfigMigrationDsl.when (ConfigMigrationDsl.exists("database.databases.sqlite"), ConfigMigrationDsl.delete ("database.databases.sqlite")),
            ConfigMigrationDsl.when (ConfigMigrationDsl.match("database.type", m -> m.equalsIgnoreCase("SQLite")),
                ConfigMigrationDsl.update("database.type", m -> "H2"), ConfigMigrationDsl.noop(true))});
    }
}
