/*
 * Checks how a minor version number maps to the Version enum, and how atLeast compares with the
 * version stored by setVersion.
 */
package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import prideria.foxgate.proxy.common.MinecraftVersion.Version;

class MinecraftVersionTest {

    @Test
    void parseMapsMinorVersions() {
        assertEquals(Version.v1_4, Version.parse(4));
        assertEquals(Version.v1_16, Version.parse(16));
        assertEquals(Version.v1_21, Version.parse(21));
        // A minor number past every known constant maps to the last enum constant, so 99 gives the
        // newest version.
        assertEquals(Version.values()[Version.values().length - 1], Version.parse(99));
    }

    @Test
    void atLeastComparesWithTheSetVersion() {
        MinecraftVersion.setVersion(Version.v1_16, 5);
        assertTrue(MinecraftVersion.atLeast(Version.v1_8));
        assertTrue(MinecraftVersion.atLeast(Version.v1_16));
        assertFalse(MinecraftVersion.atLeast(Version.v1_17));
    }
}
