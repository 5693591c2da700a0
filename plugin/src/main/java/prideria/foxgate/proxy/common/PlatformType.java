package prideria.foxgate.proxy.common;

/**
 * Holds the platform/proxy software type the plugin is running on.
 * <p>
 * Defaults to {@link Platform#BUKKIT} when no platform has been set.
 */
public final class PlatformType {

    public enum Platform {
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
    private static Platform type = null;

    public static Platform getPlatform() {
        return type == null ? Platform.BUKKIT : type;
    }

    public static void setPlatform(Platform type) {
        PlatformType.type = type;
    }

}
