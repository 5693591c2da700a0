/*
 * Writes the default configuration into a temporary folder through FilesManager.initializeAndWait,
 * then edits the files on disk and calls reload. It checks what the config classes read back and
 * what they write back to the files. Before each test, setUp points SharedFunctions' static path
 * and logger at a fresh temporary folder, and the files are expected under its FoxGate directory.
 */
package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The configuration files as FilesManager writes and reads them through the config classes. */
class FilesManagerTest {
    @TempDir
    Path dir;
    Path fg;

    @BeforeEach
    void setUp() {
        // Static state, reset for each test because every test gets its own temporary directory.
        SharedFunctions.path = dir;
        SharedFunctions.logger = Logger.getLogger("test");
        fg = dir.resolve("FoxGate");
    }

    @Test
    void firstStartWritesDefaultsWithHeaderAndComments() throws Throwable {
        FilesManager.initializeAndWait();
        String config = Files.readString(fg.resolve("config.yml"));
        // The file opens with a comment header, and the section and setting comments are written
        // with it.
        assertTrue(config.startsWith("#"), config);
        assertTrue(config.contains("# Main configuration section."));
        assertTrue(config.contains("# 🌎 Plugin language setting"));
        assertTrue(config.contains("language: en_us"));
        for (String f : new String[] { "database.yml", "whitelist.yml", "modules/iplimiter.yml", "modules/iprange.yml",
                "modules/ispfilter.yml", "modules/firewall.yml", "modules/premium/geolocation.yml",
                "languages/messages_en_us.yml" })
            assertTrue(Files.exists(fg.resolve(f)), f);
    }

    @Test
    void editedValuesAreReadBackAndMissingKeysWrittenBack() throws Throwable {
        FilesManager fm = FilesManager.initializeAndWait();
        Path config = fg.resolve("config.yml"), db = fg.resolve("database.yml");
        Path wl = fg.resolve("whitelist.yml"), ipl = fg.resolve("modules/iplimiter.yml");
        Files.writeString(config, Files.readString(config).replace("passive_mode: false", "passive_mode: true"));
        // Removing the table key entirely checks that reload writes a missing key back with its
        // default.
        Files.writeString(db, Files.readString(db).replace("type: H2", "type: PostgreSQL").replace("table: foxgate\n", ""));
        Files.writeString(wl, Files.readString(wl).replace("names: []",
                "names:\n- subject: Steve\n  reason: Builder 🦊\n  timestamp: 9999999999999"));
        Files.writeString(ipl, Files.readString(ipl).replace("maximum: 3", "maximum: 7"));

        fm.reload();

        assertTrue(fm.getConfig().getConfiguration().getPassiveMode());
        assertEquals("PostgreSQL", fm.getDB().getConfiguration().getType());
        assertTrue(Files.readString(db).contains("table: foxgate"), "missing key written back");
        WhitelistConfig.WhitelistEntry e = fm.getWL().getNames().get(0);
        assertEquals("Steve", e.getIpOrName());
        assertEquals("Builder 🦊", e.getReason());
        assertEquals(9999999999999L, e.getTimestamp());
        assertTrue(Files.readString(wl).contains("reason: Builder 🦊"));
        assertEquals(7, fm.getIPL().getMaximum());
    }

    @Test
    void migrationsRewriteOldFiles() throws Throwable {
        FilesManager fm = FilesManager.initializeAndWait();
        Path geo = fg.resolve("modules/premium/geolocation.yml"), db = fg.resolve("database.yml");
        // An old geolocation file with the misspelled knowed key: the migration must rename it to
        // known and keep its false value.
        Files.writeString(geo, "asn:\n  blocker:\n    knowed:\n      enable: false\n");
        // Old SQLite settings: the migration must change the type to H2 and drop the sqlite block.
        Files.writeString(db, "database:\n  type: SQLite\n  databases:\n    sqlite:\n      file: old.db\n");

        fm.reload();

        String g = Files.readString(geo);
        assertFalse(g.contains("knowed"), g);
        assertFalse(fm.getGeo().getASN().getBlocker().getKnown().enable);
        String d = Files.readString(db);
        assertFalse(d.contains("sqlite"), d);
        assertEquals("H2", fm.getDB().getConfiguration().getType());
    }
}
