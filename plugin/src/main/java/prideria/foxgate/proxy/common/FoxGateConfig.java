/*
 * Defines the plugin's settings tree as Okaeri config classes. A root object holds a license key
 * and two sections: one for general behaviour (language, metrics, alerts, debug output, console
 * filtering, scanner cache times) and one for VPN detection (flag threshold, request settings,
 * bogon blocking, kick actions). The annotations give the library the key names and the comment
 * text for the saved file, so the annotation strings are what server owners read. Callers reach a
 * value by walking getters from the root, for example
 * getConfiguration().getScanner().getBlock().getTime(). Most option fields are static, so each
 * value belongs to its class rather than to one loaded object.
 */
package prideria.foxgate.proxy.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.CustomKey;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.TargetType;

/**
 * The header text goes at the top of the saved file. The backslashes are doubled only because Java
 * string escapes turn each pair into a single backslash in the output.
 */
@Header({
    "    ___             __ _                       _   _             ",
    "   / __\\___  _ __  / _(_) __ _ _   _ _ __ __ _| |_(_) ___  _ __  ",
    "  / /  / _ \\| '_ \\| |_| |/ _` | | | | '__/ _` | __| |/ _ \\| '_ \\ ",
    " / /__| (_) | | | |  _| | (_| | |_| | | | (_| | |_| | (_) | | | |",
    " \\____/\\___/|_| |_|_| |_|\\__, |\\__,_|_|  \\__,_|\\__|_|\\___/|_| |_|",
    "                         |___/                                   ",
    " ",
    "Main configuration section.",
    " ",
    "❓ Has questions? Join to the discord server:",
    "- https://chat-one.example/",
    "- https://chat-two.example/"
})
public class FoxGateConfig extends OkaeriConfig {

    // The key is an instance field, unlike the static options below, so each loaded root object
    // holds its own value. It is protected and this class has no getter for it, so only this
    // package or a subclass can read it directly.
    @Comments({
        // The empty @Comment entry adds a blank comment line before the real description, acting
        // as a spacer. Most @Comments blocks below open with the same spacer.
        @Comment(""),
        @Comment({
            "🔑 Activate your FoxGate plugin in case you bought Premium.",
            "- For enable some essentials features, like auto-updating in",
            "  premium .jar, auto-updating and download our known asn list,",
            "  and other stuffs, you need put a valid key.",
            " ",
            "📚 Note: The plugin still can works without a key, but it's",
            "extremely essentials put one for unlock every feature of the",
            "plugin.",
            " ",
            "💼 WARNING! To get a key, you need to join to our discord server",
            "and verify, after that, DM to 'Maintainer' for a key. If you share your",
            "key, your key will be deleted and your license terminated. In case",
            "was an error and your key was leaked, you can ask for reset."
        })
    })
    protected String key = "";

    // @CustomKey fixes the saved key as "configuration". The field is static and created eagerly,
    // so getConfiguration returns the same section object from every FoxGateConfig instance.
    @CustomKey("configuration")
    @Comment("")
    private static ConfigurationSection configuration = new ConfigurationSection();

    // General-behaviour section. It extends OkaeriConfig, so it nests as a sub-document under the
    // "configuration" key. It groups plain toggles with three nested sections for debug output,
    // console filtering and scanner caching.
    public static class ConfigurationSection extends OkaeriConfig {
        /**
         * The default is the English locale code. The value is free text and is returned as-is by
         * getLanguage, so this class does not check it against the codes listed in the annotation.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🌎 Plugin language setting",
                "- Available options:",
                "  • cz_cz - čeština (Česká republika)",
                "  • de_de - Deutsch (Deutschland) [❤ Thanks to helper_one]",
                "  • en_us - English (United States) [❤ Thanks to helper_two]",
                "  • es_ar - Español (Argentina)",
                "  • es_es - Español (España) [❤ Thanks to helper_three]",
                "  • it_it - Italiano (Italy) [❤ Thanks to helper_four]",
                "  • ja_jp - 日本語 (Japan) [❤ Thanks to helper_five]",
                "  • ko_kr - 한국 (Korean) [❤ Thanks to helper_six]",
                "  • pt_br - Português (Brasil)",
                "  • ru_ru - Русский (Russia) [❤ Thanks to helper_seven & helper_eight]",
                "  • tr_tr - Türkçe (Turkey)",
                "  • vi_vn - Tiếng Việt (Vietnam) [❤ Thanks to helper_nine]",
                " ",
                "Language files are automatically downloaded from the official",
                "GitHub repository into the 'languages' folder."
            })
        })
        private static String language = "en_us";

        /**
         * Metrics default to true, so reporting stays on unless the owner turns it off. Read
         * through getMetrics.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "📈 Allow the usage of Metrics (bStats) in your server?",
                "- This is for statistical purposes only.",
                " ",
                "  ❝ What data is collected?",
                "  We use bStats (https://bstats.org/), which does not collect",
                "  any personal data. Most of the collected data consists of information about",
                "  the server, such as player count, online mode, Minecraft version,",
                "  Java version, and more. All data is sent and stored completely",
                "  anonymously. For more information about this, see \"bStats: Getting Started\"",
                "  at https://bstats.org/getting-started",
                " ",
                " (!) Since versions 1.0.2 (premium) and 1.1.0 (free), FoxGate uses",
                "    its own code base for Metrics, while still following bStats'",
                "    guidelines. This implementation uses asynchronous methods to send data and",
                "    replaces Gson for better stability, improving overall performance.",
                "    You can safely enable this to help the creator without affecting performance."
            })
        })
        private static boolean metrics = true;

        /**
         * This toggle mirrors threat alerts to the console. Its getter is getConsole, whose name
         * does not match the field.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🔍 Print to console?",
                "- Enable this to send the same notification to the console when",
                "  a player is flagged for any threats detected by the plugin,",
                "  such as:",
                "  - VPN",
                "  - Bot",
                "  - Proxy or ASN denied connections."
            })
        })
        private static boolean print_console = true;

        /**
         * The permission node is returned unchanged by getPermission, so whatever text the owner
         * enters, even an empty string, reaches callers as is.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "📢 Notification permission",
                "- Set the permission required to receive threat detection alerts",
                "  when the plugin denies a connection. Default permission used:",
                "  ➡ foxav.notifications"
            })
        })
        private static String permission = "foxav.notifications";

        /**
         * Update-check toggle, read through getChecker rather than a getter named after the field.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "💼 Enable automatic update checking?",
                "- Checks for new updates on our GitHub during server startup.",
                "  Requires an active internet connection to verify updates.",
                " ",
                " (!) Since versions 1.0.0 (premium) and 1.0.6 (free), FoxGate uses",
                "    its own update checking system. This implementation uses",
                "    asynchronous methods to scan for updates, improving performance.",
                "    You can safely enable this to check for updates without affecting performance."
            })
        })
        private static boolean update = true;

        /**
         * Defaults to false, so join-time checking stays active unless the owner enables passive
         * mode. Read via getPassiveMode.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🔍 Enable the Passive mode?",
                "- FoxGate will stop checking when a player join to the server.",
                "  Useful in case you want to use FoxGate with other AntiVPN or",
                "  for only checking with our command."
            })
        })
        private static boolean passive_mode = false;

        /**
         * Nested section of three debug toggles. According to its annotation they matter only
         * while debug mode is switched on by command, and this class keeps no state for that mode.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🔬 Enable FoxGate debug messages?",
                "- Configure which debug messages to display when debug mode is",
                "  activated via '/fg debug' command. Messages appear only in console."
            })
        })
        private static DebugSection debug = new DebugSection();

        /**
         * Nested section of per-reason switches deciding which disconnect messages are hidden.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🔨 Hide disconnection messages for blocked players?",
                "- Suppresses disconnect messages when players are blocked due to:",
                "  VPN detection, Country/ASN/ISP restrictions, etc.",
                " ",
                "📚 Note: Only works with Apache Log4J and SLF4J - may not function",
                "on all platforms or versions. (FoxGate tries to always wrapper)"
            })
        })
        private static ConsoleFilterSection consolefilter = new ConsoleFilterSection();

        /**
         * Nested section holding the cache lifetimes for scan outcomes, split into bypass and
         * block parts.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🧲 Scanner settings.",
                "- Actions when a player get detected or verified:",
                "  Bypass and block time."
            })
        })
        private static ScannerSection scanner = new ScannerSection();

        // Getters for all options
        public String getLanguage() { return language; }
        /**
         * Each getter returns the static field directly, so every ConfigurationSection instance
         * reports the same value.
         */
        public boolean getMetrics() { return metrics; }
        /**
         * Reads print_console.
         */
        public boolean getConsole() { return print_console; }
        public String getPermission() { return permission; }
        public boolean getPassiveMode() { return passive_mode; }
        /**
         * Reads update, the automatic update-check flag.
         */
        public boolean getChecker() { return update; }
        public DebugSection getDebug() { return debug; }
        public ConsoleFilterSection getConsolefilter() { return consolefilter; }
        public ScannerSection getScanner() {return scanner;}

        /**
         * Three independent flags, all true by default. Each is returned by the getter that shares
         * its name stem.
         */
        public static class DebugSection extends OkaeriConfig {
            @Comment("Player event messages?")
            private static boolean events = true;

            /**
             * Enabled by default; the annotation tells owners about the console volume this can
             * produce.
             */
            @Comment({
                "Service response messages (for development/depuration)",
                "Not recommended for production - may flood your console",
                "with excessive output."
            })
            private static boolean services = true;

            /**
             * Covers outbound action logging as listed in the annotation, read through getActions
             * of this section.
             */
            @Comment({
                "FoxGate action messages:",
                "Includes Discord webhook responses, GeoLocation database",
                "downloads, and Telegram/VK request tracking."
            })
            private static boolean actions = true;

            public boolean getEvents() { return events; }
            public boolean getServices() { return services; }
            public boolean getActions() { return actions; }
        }

        /**
         * Holds a module-logging switch plus one switch per block reason for hiding disconnect
         * messages. All seven flags default to true.
         */
        public static class ConsoleFilterSection extends OkaeriConfig {
            /**
             * Read through getModules, whose name differs from the field name show_module.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "📁 Show logs about modules?",
                    "- The plugin will output decent details",
                    "  about modules. Useful to show the activity",
                    "  of those and show stadistics.",
                    " ",
                    "📚 Note: This can prevent the checking of",
                    "all modules that make every 2 hours, will prevent",
                    "the flood in console if you has too much",
                    "module checking their data."
                })
            })
            private static boolean show_module = true;

            /**
             * The heading sits on vpn only. The fields after it (limiter, isp, ipr, bogon) carry
             * no comment of their own, so this single heading covers the whole group in the file.
             */
            @Comments({
                @Comment(""),
                @Comment("🚩 Hide disconnect messages for these scenarios:")
            })
            private static boolean vpn = true;
            private static boolean limiter = true;
            private static boolean isp = true;
            private static boolean ipr = true;
            private static boolean bogon = true;

            /**
             * This is the same grouping pattern: the heading is attached to country, and asn
             * follows with no comment of its own.
             */
            @Comment("⭐ Premium Edition features:")
            private static boolean country = true;
            private static boolean asn = true;

            /**
             * Maps to show_module.
             */
            public boolean getModules() { return show_module; }

            /**
             * Each getter returns its same-named static flag, with no mapping or combination
             * between them.
             */
            public boolean getVpn() { return vpn; }
            public boolean getLimiter() { return limiter; }
            public boolean getIsp() { return isp; }
            public boolean getIpr() { return ipr; }
            public boolean getBogon() { return bogon; }

            public boolean getCountry() { return country; }
            public boolean getAsn() { return asn; }
        }

        /**
         * Scanner timing is split in two: bypass covers IPs that were not flagged, and block
         * covers IPs that were denied. Each part is its own nested config.
         */
        public static class ScannerSection extends OkaeriConfig {
            /**
             * Static nested object, so getBypass hands every caller the same BypassConfig.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "📣 When an IP isn't detected a vpn or proxy, this need to get saved",
                    "in cache to don't make more requests for a little time for save",
                    "performance and requests, customizable here."
                })
            })
            private static BypassConfig bypass = new BypassConfig();

            /**
             * Cache rules for IPs that passed a scan: an enable flag plus two lifetimes, both
             * stored as text.
             */
            public static class BypassConfig extends OkaeriConfig {
                /**
                 * Master switch for the bypass cache, true by default.
                 */
                @Comments({
                    @Comment(""),
                    @Comment("Enable this feature?")
                })
                private static boolean enable = true;

                /**
                 * The hour count is a String, not a number, so the word token named in the
                 * annotation fits the same field. For example, "2" means two hours per the
                 * annotation. This class does no parsing; getTime hands the raw text to callers.
                 */
                @Comment({
                    "Determine the time in hours to save the IP in cache and avoid",
                    "make more requests to this IP. Useful to save performance and",
                    "verify only one time for certain time.",
                    " ",
                    "⭐ Recommended: 2",
                    "📚 Note: Type 'permanent' for bypass permanent."
                })
                private static String time = "2";

                /**
                 * Also text. It defaults to the disable token, so the feature is off unless the
                 * owner enters an hour count such as "72". getPlaytime returns the string
                 * untouched, case included.
                 */
                @Comment({
                    "Determine the time in hours to determine make bypass for X IP,",
                    "in case you need. Useful in case you trust in your users and", 
                    "want avoid false flags.",
                    " ",
                    "⭐ Recommended: 72",
                    "🚩 Use 'DISABLE' for disable this."
                })
                private static String playtime = "DISABLE";

                /**
                 * Plain static reads; no conversion of the time strings happens here.
                 */
                public boolean getEnable() { return enable; } 
                public String getTime() { return time; }
                public String getPlaytime() { return playtime; }
            }

            /**
             * Static nested object, so getBlock always yields the same BlockConfig.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "⌛ When a player get denied for joining with VPN."
                })
            })
            private static BlockConfig block = new BlockConfig();

            /**
             * Cache rules for denied connections: whether to cache block results and how long a
             * block lasts.
             */
            public static class BlockConfig extends OkaeriConfig {
                /**
                 * The annotation says cached results include the kick message, so message edits
                 * may need this off to show.
                 */
                @Comments({
                    @Comment(""),
                    @Comment({
                        "Enable save in cache the results of block?",
                        "Useful for save performance and avoid database calls",
                        "while a player tries to join repeated or in a bot",
                        "attack.",
                        " ",
                        "⭐ Recommended: true",
                        "📚 Note: Disable this feature If you need to edit",
                        "your kick messages, because plugin cache the block",
                        "message in an attempt to save performance."
                    })
                })
                private static boolean cache = true;

                /**
                 * The block lifetime is stored as text like the bypass time. The default "36" is
                 * an hour count, and the annotation's word token fits the same field. Callers
                 * parse it.
                 */
                @Comment({
                    "Determine the time in hours to mantain the block when a",
                    "player get detected for VPN. This avoid to the user from",
                    "joining until the expiration time ends and, saving your",
                    "requests by not scanning again in services",
                    " ",
                    "⭐ Recommended: 36",
                    "📚 Note: Type 'permanent' for blocking permanent."
                })
                private static String time = "36";

                /**
                 * Both getters return the static values unchanged.
                 */
                public boolean getCache() { return cache; } 
                public String getTime() { return time; }
            }

            /**
             * Entry points into the two scanner parts.
             */
            public BypassConfig getBypass() { return bypass; }
            public BlockConfig getBlock() { return block; }
        }
    }

    // @CustomKey names this section "antivpn" in the file. The doubled backslashes in the banner
    // below are Java escapes and print as single ones.
    @CustomKey("antivpn")
    @Comments({
        @Comment(""),
        @Comment({
            "    _         _   _        ___    __ ",
            "   /_\\  _ __ | |_(_/\\   /\\/ _ \\/\\ \\ \\",
            "  //_\\\\| '_ \\| __| \\ \\ / / /_)/  \\/ /",
            " /  _  | | | | |_| |\\ V / ___/ /\\  / ",
            " \\_/ \\_|_| |_|\\__|_| \\_/\\/   \\_\\ \\/  ",
            " ",
            " ",
            "🪓 Configure and customize VPN detection.",
            "The plugin checks each player’s connection in real-time by using multiple",
            "verification services to spot VPNs, proxies, or suspicious networks.",
            " ",
            " - Services moved to the folder 'services'. :D (with Love, Maintainer)"
        })
    })
    private static AntiVPNSection antivpn = new AntiVPNSection();

    // VPN detection settings: agreement threshold, whether to keep checking after a hit, request
    // identity and timeout, bogon handling, and the list of actions run on detection.
    public static class AntiVPNSection extends OkaeriConfig { 
        /**
         * maxFlags is a plain int with no bounds enforced here. Zero or a negative value reaches
         * callers unchanged through getMaxFlags.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🚩 How many services need to agree before we flag a VPN? If",
                " ",
                "this number is set too high, genuine VPNs might go unnoticed.",
                "But if it’s too low, there's a risk of catching legitimate",
                "users by mistake.",
                " ",
                "Usually, the best approach is to require 4 or 5 matching services",
                "for the flag to be triggered."
            })
        })
        private static int maxFlags = 5;

        /**
         * True by default. The annotation says this does not affect the manual check command.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🔍 Keep checking other services after detection?",
                " ",
                "When enabled, we'll check all services even after finding a VPN.",
                "This uses more resources but gives to you complete info.",
                " ",
                "📚 Note: Doesn't affect manual '/foxgate check' command."
            })
        })
        private static boolean continuation = true;

        /**
         * The string is returned unchanged by getUserAgent. The default imitates a desktop browser
         * identifier, per the annotation.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🧰 Our Header when checking in services.",
                " ",
                "Some services are quite strict and expect requests to look like",
                "they're coming from a regular browser.",
                " ",
                "- Default: \"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11\"",
                "- Alternatively: \"FoxGate/plugin\""
            })
        })
        private static String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";

        /**
         * The unit is milliseconds per the annotation, so the default 1750 equals 1.75 seconds. It
         * is an int and no range is checked here.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "⌛ Determine here the timeout in case the API is down.",
                " ",
                "Typically, waiting around 1.75 seconds (or 1750 milliseconds) before",
                "giving up on slow services works well. It's usually enough time for most",
                "reliable services to respond. This can help in close connections to",
                "those API's where are down or with high delay."
            })
        })
        private static int timeout = 1750;

        /**
         * Static nested object grouping the bogon switch and the optional database entry for bogon
         * connections.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "🛰️ Block any type of bogon connection?",
                " ",
                "When enabled, we will block any connection considered a bogon.",
                "This protects you from players which tries to do any 'bypass' method.",
                " ",
                "The plugin will block IP's considered:",
                "- Local Address",
                "- Loopback",
                "- Link Local",
                "- Site Local",
                "- Multicast",
                " ",
                "📚 Note: This feature it's always recommended having enabled. If",
                "you get disconnected for this configuration, please, consider to",
                "re-check your forwarding method, because can allow people from doing",
                "malicious stuff."
            })
        })
        private static BogonConfig bogon = new BogonConfig();

        /**
         * The enable flag is static, while the nested database settings live in a separate object
         * returned by getDB.
         */
        public static class BogonConfig extends OkaeriConfig {
            /**
             * Master switch for refusing bogon addresses, true by default.
             */
            @Comment({"", "🚩 Enable the blocking of bogon IP's?"})
            private static boolean enable = true;

            /**
             * Static field, so getDB returns one shared DatabaseConfig.
             */
            @Comment({
                "",
                "🧩 Add the connections to the database for prevent joining",
                "in X amount of time? This is useful if you want deny",
                "connections of bogon in case a bot-attack of users using",
                "those IP's.",
                " ",
                "\"The player is blocked from joining but the IP doesn't get checked!\"",
                "In this case, FoxGate add's the player to the database like it's",
                "\"Blocked\", but doesn't save services detected, because the player",
                "isn't scanned for VPN/Proxy."
            })
            private static DatabaseConfig database = new DatabaseConfig();

            /**
             * Unlike the other sections, its fields are public instance fields with no getters.
             * Callers read getDB().enable and getDB().time directly.
             */
            public static class DatabaseConfig extends OkaeriConfig {
                /**
                 * True by default, so bogon connections are recorded unless turned off.
                 */
                @Comment("Enable this feature?")
                public boolean enable = true;

                /**
                 * Storage time as an int number of hours, default 12. Unlike the scanner times, it
                 * has no text tokens.
                 */
                @Comment("Time (in hours) to store user in database.")
                public int time = 12;
            }

            /**
             * getDB returns the nested object itself, not copies of its fields.
             */
            public boolean getEnable() { return enable; }
            public DatabaseConfig getDB() { return database; }
        }

        @Comments({
            @Comment(""),
            @Comment({
                "Actions to make when is detected.",
                "- Use this to kick with the plugin instantly:",
                "    - 'kick'",
                "- Or add your custom command:",
                "    - 'ipban {IP} Trying to access with {PLAYER} using a VPN.'",
                " ",
                "Disable this feature by leaving the list empty."
            })
        })
        @TargetType(ArrayList.class)
        private List<String> actions = new ArrayList<>(List.of("kick"));

        /**
         * Each getter returns the static value directly.
         */
        public boolean getContinuation() { return continuation; } 
        public int getMaxFlags() { return maxFlags; }
        public String getUserAgent() { return userAgent; }
        /**
         * Returns the millisecond timeout, 1750 unless changed.
         */
        public int getTimeout() { return timeout; }

        public BogonConfig getBogon() { return bogon; }
        /**
         * Falls back to an immutable empty list when the field is null, so callers can loop
         * without a null check. An empty result means no action runs, which matches the
         * annotation.
         */
        public List<String> getActions() { return actions != null ? actions : Collections.emptyList(); }
    }

    // Returns the static section, identical for every FoxGateConfig instance.
    public ConfigurationSection getConfiguration() { return configuration; } 
    // The name is shortened, but it returns the antivpn section.
    public AntiVPNSection getAV() { return antivpn; }
}
