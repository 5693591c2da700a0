/*
 * Config migration that moves the value at asn.blocker.knowed to asn.blocker.known, so older files
 * keep that ASN blocker setting under the new key.
 */
package prideria.foxgate.proxy.common.migration;

import prideria.foxgate.shared.eu.okaeri.configs.migrate.ConfigMigration;
import prideria.foxgate.shared.eu.okaeri.configs.migrate.ConfigMigrationDsl;
import prideria.foxgate.shared.eu.okaeri.configs.migrate.builtin.NamedMigration;

public class C0001_Rename_knowed_to_known extends NamedMigration {
    public C0001_Rename_knowed_to_known() {
        super("renames 'knowed' to 'known' in ASN blocker configuration", new ConfigMigration[]{ConfigMigrationDsl.move("asn.blocker.knowed", "asn.blocker.known")});
    }
}
