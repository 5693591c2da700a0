package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import prideria.foxgate.proxy.common.MinecraftVersion.V;

class MinecraftVersionTest {

    @Test
    void parseMapsMinorVersions() {
        assertEquals(V.v1_4, V.parse(4));
        assertEquals(V.v1_16, V.parse(16));
        assertEquals(V.v1_21, V.parse(21));
        assertEquals(V.values()[V.values().length - 1], V.parse(99));
    }

    @Test
    void atLeastComparesWithTheSetVersion() {
        MinecraftVersion.setVersion(V.v1_16, 5);
        assertTrue(MinecraftVersion.atLeast(V.v1_8));
        assertTrue(MinecraftVersion.atLeast(V.v1_16));
        assertFalse(MinecraftVersion.atLeast(V.v1_17));
    }
}
