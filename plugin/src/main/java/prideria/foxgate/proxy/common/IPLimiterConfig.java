/*
 * Holds the per-IP connection limiter settings: an on/off switch, a point ceiling for each IP and
 * an optional reset period. All three are private static fields, so every IPLimiterConfig instance
 * reads and reports the same values. The getters return them without parsing or range checks.
 */
package prideria.foxgate.proxy.common;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

@Header({
    "  _____  ___  __ _           _ _            ",
    "  \\_   \\/ _ \\/ /(_)_ __ ___ (_| |_ ___ _ __ ",
    "   / /\\/ /_)/ / | | '_ ` _ \\| | __/ _ | '__|",
    "/\\/ /_/ ___/ /__| | | | | | | | ||  __| |   ",
    "\\____/\\/   \\____|_|_| |_| |_|_|\\__\\___|_|   ",
    " ",
    "Limit maximum connections per IP to avoid multi-accounts",
    "or bots.",
    "When a player join, this start a count in their IP, where",
    "a new connection in the IP it's 1 point more, and if",
    "that IP reachs a certain amount of points, the connection",
    "will be denied. But, if the player leave the server, the IP",
    "discount 1 point.",
    " ",
    "📚 Note: This feature it's experimental and could be unstable",
    "in some cases, try using this with precaution. Every update,",
    "this tries to be more stable while tries to be optimized.",
    " ",
    "❓ Has questions? Join to the discord server:",
    "- https://discord.nova.example/",
    "- https://discord.foxcrew.example/"
})
public class IPLimiterConfig extends OkaeriConfig {
    // Static, so it is shared by every instance and read through getEnabled.
    @Comments({
        @Comment(""),
        @Comment("📁 Enable this feature?")
    })
    private static boolean enable = true;
    // No bound is enforced here, so a value of 0 or below is returned unchanged to the caller that
    // compares the count against it.
    @Comments({
        @Comment(""),
        @Comment({
            "👤 Determine the maximum limit of points per",
            "IP to start blocking coming new connections",
            "from that IP.",
            "- Avoid using a low value, because exists rare",
            "  cases where an user joins with a duplicate IP",
            "  in the same city from same provider of ISP.",
            " ",
            "⭐ Recommended: 3"
        })
    })
    private static int maximum = 3;
    // Stored as text, with DISABLE as the default. getTimer hands it back unparsed, so a duration
    // such as 30m is read and converted outside this class.
    @Comment({
        "⏳ Base in time.",
        "- When enabled, the IP counter will automatically reset",
        "  after the specified time period. This prevents permanent",
        "  IP blocks and allows users from the same network",
        "  (like family, school, or workplace) to join again",
        "  after the time expires.",
        " ",
        "  With '30m' and maximum=3: If 3 players from the same",
        "  IP join within 30 minutes, the 4th will be blocked.",
        "  After 30 minutes, the counter resets to 0.",
        "  If the module it's disabled, the counter never resets",
        "  automatically, only will allow if one player leaves the",
        "  server, this discount 1 from the counter and the 4th",
        "  can enter.",
        " ",
        "⭐ Recommended: 30m",
        "📚 Note: Use 'DISABLE' for disable this feature."
    })
    private static String time = "DISABLE";

    // Returns the shared static switch.
    public boolean getEnabled() {
        return enable;
    }

    // Returns the shared ceiling, 3 by default.
    public int getMaximum() {
        return maximum;
    }

    // Named getTimer although the field is time; it returns the raw string.
    public String getTimer() {
        return time;
    }
}
