/*
 * Declares the settings read from modules/firewall.yml, which FilesManager loads and returns from
 * getFW(). The header and comment annotations are the text okaeri writes above the keys in that
 * YAML file. Every field is static, so the getters of any FirewallConfig or SoftwareConfig
 * instance all read the same class-wide values. By default the mode is DISABLE.
 */
package prideria.foxgate.proxy.common;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * These lines are written at the top of firewall.yml, with blank strings giving empty lines
 * between paragraphs.
 */
@Header({
    "   ___ _                        _ _ ", "  / __(_)_ __ _____      ____ _| | |",
    " / _\\ | | '__/ _ \\ \\ /\\ / / _` | | |", "/ /   | | | |  __/\\ V  V / (_| | | |",
    "\\/    |_|_|  \\___| \\_/\\_/ \\__,_|_|_|", " ",
    "Block connections using your system firewall instead", "using events.",
    "When a player is blocked, instead of blocking them through", "the events the server sends, they can be blocked through",
    "the machine's firewall. This is useful when bots are connecting", "via a proxy/VPN and reduces resource overload when a bot", "attack occurs.",
    " ", " ➡ This adds action 'firewall', use it in 'actions' section", "    for block in every module that you need.", 
    " ", "📚 Note: The downside to this is that the detected player may see",
    "the server as down or offline (depending on your firewall configuration).",
    "Using this feature in special cases or with a good configuration where", "avoid false flags is recommended.",
    " ", "❓ Has questions? Join to the discord server:",
    "- https://chat.example/", "- https://community.example/"
})
public class FirewallConfig extends OkaeriConfig {
    // The mode is kept as a plain string, so any text is accepted. Its default, DISABLE, keeps the
    // feature off until the file says otherwise.
    @Comments ({
        @Comment (""),
        @Comment ({
            "🚩 Determine the mode to use for firewall.",
            "- Available options in type.",
            " ",
            " |=> SOFTWARE",
            " |=> ROOT (Unavailable)",
            " |=> DISABLE",
            " ",
            "➡ Use 'DISABLE' for disable this feature."
        })
    })
    private static String type = "DISABLE";

    // A single shared SoftwareConfig is created when the class loads and holds the nested software
    // block.
    @Comments ({
        @Comment (""),
        @Comment ({
            "📁 Configuration for supported softwares."
        })
    })
    private static SoftwareConfig software = new SoftwareConfig();

    public static class SoftwareConfig extends OkaeriConfig {
        /**
         * Nested default naming which supported software to use. Its getter returns this static
         * value for every instance.
         */
        @Comment ({
            "🚩 Determine here the type to use.",
            " ",
            " Supported softwares:",
            " ➡ VeloFlame",
            " ➡ FlameCord"
        })
        private static String type = "VeloFlame";
        /**
         * Default reason text, used only by software that accepts a custom reason.
         */
        @Comments ({
            @Comment (""),
            @Comment ({
                "📁 Determine a customizable reason for",
                "firewall in case the software requires one.",
                "- Useful to make difference about your software",
                "  and FoxGate, only will be used if your software",
                "  supports it; otherwise, will be unusable.",
                " ",
                "📚 Note: Currently we know that 'FlameCord'",
                "supports a custom reason, try to not set a",
                "nullable value to avoid issues."
            })
        })
        private static String reason = "[FoxGate] The connection was denied!";

        public String getType() {
            return type;
        }

        /**
         * A null reason comes back as an empty string, so callers always receive a non-null value.
         */
        public String getReason() {
            return (reason != null) ? reason : "";
        }  
    }

    public String getType() {
        return type;
    }

    // Returns the one static SoftwareConfig, the same object for every FirewallConfig instance.
    public SoftwareConfig getSoftware() {
        return software;
    }
}
