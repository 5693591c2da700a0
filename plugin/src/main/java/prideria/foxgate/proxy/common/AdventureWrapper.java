package prideria.foxgate.proxy.common;

import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Bridges the relocated Adventure to the one the host ships (Velocity, Paper).
 */
public final class AdventureWrapper {

    /**
     * Converts through JSON, so colours, decorations and events survive the crossing.
     */
    public static net.kyori.adventure.text.Component toJson(Component c) {
        return net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson()
            .deserialize(GsonComponentSerializer.gson().serialize(c));
    }
}
