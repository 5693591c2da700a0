package prideria.foxgate.proxy.common;

/**
 * Holds the platform/proxy software type the plugin is running on.
 * <p>
 * Defaults to {@link T#BUKKIT} when no platform has been set.
 */
public final class PlatformType {

    public enum T {
        BUKKIT,
        BUNGEECORD,
        NUKKIT,
        MINESTOM,
        SPONGE,
        VELOCITY,
        VIAPROXY,
        WATERDOGPE
    }

    /**
     * null means unset. getPlatform then reports BUKKIT, and setPlatform(null) returns to that
     * default.
     */
    private static T type = null;

    public static T getPlatform() {
        return type == null ? T.BUKKIT : type;
    }

    public static void setPlatform(T type) {
        PlatformType.type = type;
    }

}
