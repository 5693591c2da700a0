/*
 * Writes an iprange.yml whose list holds one IPv6 pattern with a hex-digit range, with the known
 * list off. It then loads the file, runs the range check to completion and tests addresses on both
 * sides of the range.
 */
package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The range patterns of iprange.yml as IPRange matches them. */
class IPRangeTest {
    @TempDir
    Path dir;

    @Test
    void anIPv6HexDigitRangeMatchesItsAddresses() throws Throwable {
        SharedFunctions.path = dir;
        SharedFunctions.logger = Logger.getLogger("test");
        Path yml = Files.createDirectories(dir.resolve("FoxGate/modules")).resolve("iprange.yml");
        Files.writeString(yml, "blocker:\n  list:\n  - '2a01:4f8::[a-c]'\n  known:\n    enable: false\n");
        SharedFunctions.file = FilesManager.initializeAndWait();
        IPRange range = new IPRange();
        range.check(true, true).join();
        // isList gives false for ::b, inside [a-c], and true for ::d, outside it.
        assertFalse(range.isList("2a01:4f8::b", "Ivy", false));
        assertTrue(range.isList("2a01:4f8::d", "Ivy", false));
        IPRange.shutdown();
    }
}
