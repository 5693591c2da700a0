package prideria.foxgate.proxy.common;

/**
 * The Minecraft version of the host, set by the Bukkit and Nukkit Loaders.
 */
public final class MinecraftVersion {

    /**
     * One value per minor version, in order: v1_4 is ordinal 1, so minor n is ordinal n - 3.
     */
    public enum Version {
        v1_3_AND_BELOW, v1_4, v1_5, v1_6, v1_7, v1_8, v1_9, v1_10, v1_11, v1_12, v1_13, v1_14, v1_15,
        v1_16, v1_17, v1_18, v1_19, v1_20, v1_21;

        /**
         * Minor 3 and below give v1_3_AND_BELOW, a minor newer than the last value gives the last.
         */
        public static Version parse(int minor) {
            Version[] v = values();
            return v[Math.max(0, Math.min(minor - 3, v.length - 1))];
        }
    }

    /**
     * null until a Loader sets it; atLeast is then false for every version.
     */
    private static Version version = null;
    private static int patch = 0;

    public static void setVersion(Version version, int patch) {
        MinecraftVersion.version = version;
        MinecraftVersion.patch = patch;
    }

    public static boolean atLeast(Version v) {
        return version != null && version.compareTo(v) >= 0;
    }
}
