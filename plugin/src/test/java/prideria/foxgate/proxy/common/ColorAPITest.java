/*
 * Converts tagged colours to legacy section codes under ColorAPI's static settings, which each
 * test sets, together with the version and the force flag, before calling load. Hex keeps its §x
 * form when forced on 1.12.2 or unforced on 1.16.5, while before 1.16 it falls to a legacy code,
 * so ff5555 becomes §c.
 */
package prideria.foxgate.proxy.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorAPITest {

    @Test
    void hexWhenForcedOrFrom116() {
        MinecraftVersion.setVersion(MinecraftVersion.Version.v1_12, 2);
        ColorAPI.force = true;
        ColorAPI.load();
        assertEquals("§x§f§f§8§8§0§0Hi", ColorAPI.toLegacy("<#ff8800>Hi"));
        MinecraftVersion.setVersion(MinecraftVersion.Version.v1_16, 5);
        ColorAPI.force = false;
        ColorAPI.load();
        assertEquals("§x§f§f§8§8§0§0Hi", ColorAPI.toLegacy("<#ff8800>Hi"));
    }

    @Test
    void legacyColoursBefore116() {
        MinecraftVersion.setVersion(MinecraftVersion.Version.v1_12, 2);
        ColorAPI.force = false;
        ColorAPI.load();
        assertEquals("§cHi §a§lthere", ColorAPI.toLegacy("<#ff5555>Hi <green><bold>there"));
    }

    @Test
    void stripColorKeepsOnlyText() {
        assertEquals("/foxgate add", ColorAPI.stripColor("<gray>/foxgate</gray> <white><bold>add"));
    }
}
