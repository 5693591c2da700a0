/*
 * Starts the plugin once on the Sponge host and, in a fixed order, checks startup and then
 * shutdown. The first test waits for the database connection and for the plugin to be up, then
 * checks the files written under FoxGate. The second closes the host and scans only the shutdown
 * part of the log.
 */
package prideria.foxgate.sponge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import prideria.foxgate.HostRun;

/** The plugin on the Sponge stand-in host: only the core starts and stops. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpongeIT {
    @TempDir
    static Path dir;
    static HostRun host;

    @BeforeAll
    static void start() throws Exception {
        host = HostRun.start("standin.sponge.SpongeHost", dir);
    }

    @AfterAll
    static void close() throws Exception {
        host.close();
    }

    @Test
    @Order(1)
    void startWritesTheGameFolderAndLoadsTheCore() throws Exception {
        host.next("\\[foxsponge\\] \\[POOL\\] Connected to the database");
        host.started(); // the ISP module, which logs its failed downloads, is loaded by then
        assertTrue(Files.isRegularFile(dir.resolve("FoxGate/config.yml")));
        assertTrue(Files.isRegularFile(dir.resolve("FoxGate/databases/h2/h2db.mv.db")), host.output());
        // No FoxGate folder may be nested inside FoxGate.
        assertFalse(Files.exists(dir.resolve("FoxGate/FoxGate")));
    }

    @Test
    @Order(2)
    void stopUnloadsCleanly() throws Exception {
        host.close();
        // Only output from the closing-threads line on is checked, so messages logged at startup
        // do not count. That part must reach Disabled, end with STOPPED and show no ERROR or
        // Exception.
        String stop = host.output().substring(host.output().indexOf("[CORE] Closing threads"));
        assertTrue(stop.contains("[CORE] Disabled!") && stop.endsWith("STOPPED"), stop);
        assertFalse(stop.contains("ERROR") || stop.contains("Exception"), stop);
    }
}
