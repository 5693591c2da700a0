package prideria.foxgate.proxy.common;

import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.event.ClickEvent;
import prideria.foxgate.shared.net.kyori.adventure.text.event.HoverEvent;
import prideria.foxgate.shared.net.kyori.adventure.text.flattener.ComponentFlattener;
import prideria.foxgate.shared.net.kyori.adventure.text.minimessage.MiniMessage;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns the MiniMessage strings of the language files into components and legacy text.
 */
public final class ColorAPI {

    /**
     * Set by the platform Loader before load(): true forces hex colours in legacy text.
     */
    public static boolean force = false;

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * The 16 legacy colours until load() runs.
     */
    private static LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();

    /**
     * Hex colours (as §x§r§r§g§g§b§b) when forced or on 1.16 and later, else the nearest of the 16
     * legacy colours.
     */
    public static void load() {
        if (force || MinecraftVersion.atLeast(MinecraftVersion.Version.v1_16)) {
            legacy = LegacyComponentSerializer.builder().character(LegacyComponentSerializer.SECTION_CHAR)
                .hexColors().useUnusualXRepeatedCharacterHexFormat().build();
        } else {
            legacy = LegacyComponentSerializer.legacySection();
        }
    }

    public static Component component(String s) {
        return MM.deserialize(s);
    }

    public static Component component(String s, HoverEvent<?> hover, ClickEvent click) {
        return component(s).hoverEvent(hover).clickEvent(click);
    }

    public static String toLegacy(String s) {
        return legacy.serialize(component(s));
    }

    public static String stripColor(String s) {
        StringBuilder sb = new StringBuilder();
        ComponentFlattener.basic().flatten(component(s), sb::append);
        return sb.toString();
    }
}
