/*
 * Holds the geo-location module settings as a tree of OkaeriConfig sections. The provider section
 * picks the primary database source and an ordered list of fallback sources, and carries a key or
 * URL for each source. Beside it sit an update interval and two sections, one for countries and
 * one for ASNs, each split into a bypass part and a blocker part. Most sections and lists are
 * static fields, so the getters on any instance return one class-wide object, and a change made
 * through one instance is seen through all of them. List getters turn a null list into an empty
 * one, while string options such as the update interval and the provider choice come back unparsed
 * for the caller to read.
 */
package prideria.foxgate.proxy.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.TargetType;

/**
 * Root section. Its only instance setting is the update interval; the provider, country and ASN
 * sections are static fields reached through instance getters.
 */
@Header({
    "   ___             __                 _   _             ",
    "  / _ \\___  ___   / /  ___   ___ __ _| |_(_) ___  _ __  ",
    " / /_\\/ _ \\/ _ \\ / /  / _ \\ / __/ _` | __| |/ _ \\| '_ \\ ",
    "/ /_\\|  __| (_) / /__| (_) | (_| (_| | |_| | (_) | | | |",
    "\\____/\\___|\\___/\\____/\\___/ \\___\\__,_|\\__|_|\\___/|_| |_|",
    " ",
    "Manage which countries and ASNs are allowed or blocked",
    "from accessing your server.",
    "When a player joins, their connection is scanned",
    "for their country and ASN using 'MaxMind', 'IPInfo' or",
    "'IPLocate'.",
    "Based on this, you can:",
    " ",
    "➡ Whitelist/blacklist specific countries or ASNs",
    "➡ Bypass AntiVPN checks for trusted networks.",
    " ",
    "❓ Has questions? Join to the discord server:",
    "- https://discord.nova.example/",
    "- https://discord.foxcrew.example/"
})
public class GeoLocationConfig extends OkaeriConfig {
    // Static, so every GeoLocationConfig shares one ProviderConfig and a newly built instance does
    // not get provider settings of its own.
    @Comments({
        @Comment(""),
        @Comment({
            "🔗 Select the site for downloading the file.",
            "- Use your favorite provider for downloading the",
            "  database for 'Geo Module'. Follow and see the",
            "  instructions of every provider in case it's",
            "  required."
        })
    })
    private static ProviderConfig provider = new ProviderConfig();
    // Returns the shared static section, which is the same object whichever instance it is called
    // on.
    public ProviderConfig getProvider() {
        return provider;
    }
    // Chooses the primary source through use and the backup sources through fallback. The maxmind,
    // ipinfo, iplocate and custom subsections hold the key or URLs for each source and are shared
    // statically.
    public static class ProviderConfig extends OkaeriConfig {
        /**
         * Public and static, so it can be read or reassigned as ProviderConfig.use with no
         * instance at all; get() returns this same value. It is kept exactly as written, for
         * example ZC, with no case folding.
         */
        @Comments({
            @Comment(""),
            @Comment({
                " ",
                " 🚩 DISABLE",
                "    Use this value for disable Geo Module in case",
                "    you don't need this feature.",
                " ",
                " 💼 ZC (Nova's Central)",
                " 🧩 ZCI (IPInfo alternative)",
                " 🧩 ZCL (IPLocate alternative)",
                "    Download the database from 'Nova Central', this",
                "    option could be unstable sometimes, for their",
                "    web-hosting. The database it's updated every 12",
                "    hours automatically.",
                "    ⭐ Recommended in case it's first setup or you",
                "      reached ratelimit from 'MaxMind'.",
                "    🔗 https://central.nova.example/",
                " ",
                " 💼 MaxMind",
                "    Download the database from MaxMind, this is",
                "    the real provider, which offers stable download",
                "    of the database. A key it's required for this.",
                "    ⭐ Recommended in case you want stability and",
                "      has a key.",
                "    🔗 https://maxmind.com/",
                " ",
                " 💼 IPInfo",
                "    Download the database from IPInfo, this is",
                "    the alternative provider, which offers other type",
                "    of the database. A key it's required for this.",
                "    ⭐ Recommended in case you want alternative and",
                "      has a key.",
                "    🔗 https://ipinfo.io/",
                " ",
                " 💼 IPLocate",
                "    Download the database from IPLocate, this is",
                "    the alternative provider, which offers other type",
                "    of the database. A key it's required for this.",
                "    ⭐ Recommended in case you want alternative and",
                "      has a key.",
                "    🔗 https://iplocate.io/",
                " ",
                " 💼 Custom",
                "    You can make your own hosting for downloading the",
                "    database? Put a custom URL for making it downloading,",
                "    but, needs to follow some requeriments.",
                "    ⚠ Requeriments:",
                "       - Needs to be a '.tar.gz' file.",
                "       - Needs to be descompressed.",
                "       - Needs to follow MaxMind format.",
                "       - Needs to return file size in header (avoid issues).",
                "       - Needs to be HTTPS always.",
                "       - Needs to has the '.mmdb' file inside.",
                " ",
                "If you has questions about this selection, please,",
                "join to our discord server.",
                "➡ https://discord.nova.example/"
            })
        })
        public static String use = "ZC";
        /**
         * Typed as Object so the loaded value can be a boolean, a single string or a list.
         * getFallbackList turns any of these into a list of lowercase names, and the default is
         * five source names in order.
         */
        @Comments({
            @Comment(""),
            @Comment("🚩 Fallback API in case the primary fails.")
        })
        private Object fallback = List.of("MaxMind", "ZCI", "IPInfo", "ZCL", "IPLocate");
        /**
         * Static, so the key section is shared by every ProviderConfig instance.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "Configuration in case it's being using MaxMind.",
                "🔗 https://maxmind.com/"
            })
        })
        private static MaxMindConfig maxmind = new MaxMindConfig();
        /**
         * The key is empty by default, and nothing in this class checks that it has been filled in
         * before the source is chosen.
         */
        public static class MaxMindConfig extends OkaeriConfig {
            @Comments({
                @Comment(""),
                @Comment({
                    "🔑 Enter here your key of MaxMind.",
                    "- Insert your key from MaxMind (https://maxmind.com/) in case you",
                    "  don't want to use Nova's Central for downloading the database.",
                    "  This option it's extremely recommended."
                })
            })
            public String key = "";
        }
        /**
         * Static like the other per-source sections, so getIPInfo always returns the same object.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "Configuration in case it's being using IPInfo.",
                "🔗 https://ipinfo.io/"
            })
        })
        private static IPInfoConfig ipinfo = new IPInfoConfig();
        /**
         * Holds only a key string, empty by default and not validated here.
         */
        public static class IPInfoConfig extends OkaeriConfig {
            @Comments({
                @Comment(""),
                @Comment({
                    "🔑 Enter here your key of IPInfo.",
                    "- Insert your key from IPInfo (https://ipinfo.io/) in case you",
                    "  don't want to use MaxMind for the database.",
                    "  This option it's extremely recommended."
                })
            })
            public String key = "";
        }
        /**
         * Static and shared, returned as is by getIPLocate.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "Configuration in case it's being using IPLocate.",
                "🔗 https://iplocate.io/"
            })
        })
        private static IPLocateConfig iplocate = new IPLocateConfig();
        /**
         * Holds only a key string, empty by default and not validated here.
         */
        public static class IPLocateConfig extends OkaeriConfig {
            @Comments({
                @Comment(""),
                @Comment({
                    "🔑 Enter here your key of IPLocate.",
                    "- Insert your key from IPLocate (https://iplocate.io/) in case you",
                    "  don't want to use MaxMind for the database."
                })
            })
            public String key = "";
        }
        /**
         * Static and shared; getCustom returns this one object.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "Configuration in case you're sure to use one Custom.",
                "📚 Note: Follow the requeriments from the description."
            })
        })
        private static CustomConfig custom = new CustomConfig();
        /**
         * Two download URLs, one for the country database and one for the ASN database, both empty
         * by default. They are plain strings, so the HTTPS and archive rules in the annotation
         * text are not enforced by this class.
         */
        public static class CustomConfig extends OkaeriConfig {
            @Comments({
                @Comment(""),
                @Comment("🔗 Put the URL from were download country:")
            })
            public String country = "";
            @Comments({
                @Comment(""),
                @Comment("🔗 Put the URL from were download ASN:")
            })
            public String asn = "";
        }
        /**
         * This getter and the three after it hand back static sections, so an edit made through
         * any of them affects every instance.
         */
        public MaxMindConfig getMaxMind() {
            return maxmind;
        }
        /**
         * Returns the shared IPInfo key section.
         */
        public IPInfoConfig getIPInfo() {
            return ipinfo;
        }
        /**
         * Returns the shared IPLocate key section.
         */
        public IPLocateConfig getIPLocate() {
            return iplocate;
        }
        /**
         * Returns the shared section holding both custom URLs.
         */
        public CustomConfig getCustom() {
            return custom;
        }
        /**
         * Returns the primary source exactly as written. Unlike the entries from getFallbackList
         * it is not lowercased, so a comparison against it must ignore case or match the stored
         * spelling.
         */
        public String get() {
            return use;
        }
        // The fallback value may be false, "disabled" or a list of provider names.
        public List<String> getFallbackList() {
            // An explicit false turns fallback off. A true value passes every check below and also
            // ends at the empty result, so no boolean value switches fallback on by itself.
            if (fallback instanceof Boolean && !(Boolean) fallback) {
                return List.of();
            }

            // The word disabled matches in any case, such as DISABLED or Disabled. Any other
            // single string, even one source name, is not treated as a one-item list and falls
            // through to the empty result.
            if (fallback instanceof String && ((String) fallback).equalsIgnoreCase("disabled")) {
                return List.of();
            }

            // Non-string entries are dropped and the rest are lowercased with the default locale.
            // For example, the default list becomes [maxmind, zci, ipinfo, zcl, iplocate], and
            // [ZC, 5] becomes [zc]. The order and any duplicates of the configured list are kept
            // in the new list.
            if (fallback instanceof List<?> list) {
                return list.stream()
                        .filter(item -> item instanceof String)
                        .map(String.class::cast)
                        .map(String::toLowerCase)
                        .collect(Collectors.toList());
            }

            // A null value or any other type ends here, so callers always receive a non-null list.
            // All the empty results come from List.of and cannot be modified.
            return List.of();
        }
    }

    // An instance field kept as a string so it can hold either a number of hours, such as 12, or
    // the word DISABLE; getUpdate returns it without parsing.
    @Comments({
        @Comment(""),
        @Comment({
            "⏳ How often to update the database (in hours)?",
            "- Determine the time for downloading a new version",
            "  of the database for always use up-to-date infomration",
            "  and for avoid ratelimit.",
            " ",
            "  ➡ Use 'DISABLE' for disable the update.",
            " ",
            "📚 Note: FoxGate checks the file every 2 hours",
            "automatically or when the command '/fg reload' it's",
            "used. If the file it's older than this value,",
            "this will be updated."
        })
    })
    private String update = "12";
    // Static, so one CountryConfig serves every instance of the root section.
    @Comments({
        @Comment(""),
        @Comment({
            "🌎 Manage the access for Countries.",
            "- Use ISO code for this system, view all ISO codes in",
            "  the list: [A-2]",
            "  https://en.wikipedia.org/wiki/List_of_ISO_3166_country_codes"
        })
    })
    private static CountryConfig country = new CountryConfig();
    // Static, so one ASNConfig serves every instance of the root section.
    @Comments({
        @Comment(""),
        @Comment({
            "📡 Manage the access for ASN's.",
            "- Use ASN system for this part, you can get ASN from an",
            "  IP with the link:",
            "  https://www.ipvoid.com/ip-to-asn/",
            " ",
            "🧩 Example:",
            "'1.1.1.1' (Cloudflare) is: 'AS13335'",
            "Use the number for this list: '13335'"
        })
    })
    private static ASNConfig asn = new ASNConfig();
    // Both getters return the shared static sections, never a per-instance copy.
    public CountryConfig getCountry() {
        return country;
    }
    public ASNConfig getASN() {
        return asn;
    }

    // Splits country handling into a bypass section and a blocker section. Both are static fields,
    // so one pair of sections serves every CountryConfig.
    public static class CountryConfig extends OkaeriConfig {
        @Comments({
            @Comment(""),
            @Comment("Bypass detections of FoxGate.")
        })
        private static BypassConfig bypass = new BypassConfig();
        @Comments({
            @Comment(""),
            @Comment({
                "Whitelist/blacklist connections from X countries.",
                "The player is blocked from joining but the IP doesn't get verified!"
            })
        })
        private static BlockerConfig blocker = new BlockerConfig();
        /**
         * Returns the shared bypass section.
         */
        public BypassConfig getBypass() {
            return bypass;
        }
        /**
         * Returns the shared blocker section.
         */
        public BlockerConfig getBlocker() {
            return blocker;
        }
        /**
         * Each list getter below returns the stored list itself when it is non-null and an
         * immutable empty list when it is null. The defaults come from singletonList and List.of,
         * which are also immutable, so callers should treat the results as read-only.
         */
        public static class BypassConfig extends OkaeriConfig {
            @Comments({
                @Comment(""),
                @Comment({
                    "🚩 Add the list of ISO codes allowed for bypass detections",
                    "of VPN in FoxGate. Use the value \"[]\" to disable, like:",
                    " ",
                    " list: []",
                    " ",
                    "📚 Example of this configuration.",
                    " ",
                    "list:",
                    "- AR",
                    "- BR",
                    "- MX",
                    "- ES",
                    "- VE"
                })
            })
            private static List<String> list = Collections.singletonList("AR");
            /**
             * Names are kept exactly as written, with no case folding here, so any
             * case-insensitive matching is left to the caller.
             */
            @Comment("👤 Blacklist the bypass to these name's.")
            private static List<String> blacklist_name = List.of("PlayerOne", "PlayerTwo", "PlayerThree");
            @Comment("👤 Blacklist the bypass to these IP's.")
            private static List<String> blacklist_ip = Collections.singletonList("127.0.0.1");
            /**
             * A null list reads as empty, which gives no bypass by country.
             */
            public List<String> getList() {
                return list != null ? list : Collections.emptyList();
            }
            /**
             * Returns the name exclusions for the country bypass, or an empty list if the field is
             * null.
             */
            public List<String> getBN() {
                return blacklist_name != null ? blacklist_name : Collections.emptyList();
            }
            /**
             * Returns the IP exclusions for the country bypass, or an empty list if the field is
             * null.
             */
            public List<String> getBI() {
                return blacklist_ip != null ? blacklist_ip : Collections.emptyList();
            }
        }
        /**
         * The type string decides whether list is read as allowed or denied codes. It is returned
         * as stored, so a spelling other than whitelist or blacklist is left for the caller to
         * handle.
         */
        public static class BlockerConfig extends OkaeriConfig {
            @Comments({
                @Comment(""),
                @Comment({
                    "🧰 Define the type of usage to this list.",
                    "- 'whitelist': Allow the access to certain countries.",
                    "- 'blacklist': Deny the access in certain countries."
                })
            })
            private static String type = "blacklist";
            /**
             * The default holds three ISO codes; an empty list leaves this blocker with nothing to
             * match.
             */
            @Comment({
                "📁 Add the list of ISO codes for block/allow connections",
                "to the server. Use the value \"[]\" to disable, like:",
                " ",
                " list: []"
            })
            private static List<String> list = List.of("PK", "IR", "DZ");
            /**
             * Unlike the other fields of this section, database is a public instance field. Each
             * BlockerConfig therefore owns its own DatabaseConfig, and getDB returns that
             * per-instance object, while the ASN blocker keeps its database in a static field.
             */
            @Comment({
                "🧩 Add the connections to the database for prevent joining",
                "in X amount of time? This is useful if you want deny",
                "connections of bots in certain countries.",
                " ",
                "\"The player is blocked from joining but the IP doesn't get checked!\"",
                "In this case, FoxGate add's the player to the database like it's",
                "\"Blocked\", but doesn't save services detected, because the player",
                "isn't scanned for VPN/Proxy."
            })
            public DatabaseConfig database = new DatabaseConfig();
            /**
             * Both fields are public and mutable. The time is an int number of hours, default 2,
             * so it cannot hold a word like DISABLE the way the string time fields can.
             */
            public static class DatabaseConfig extends OkaeriConfig {
                @Comment("Enable this feature?")
                public boolean enable = true;
                @Comment("Time (in hours) to store user in database.")
                public int time = 2;
            }
            /**
             * Names are matched however the caller chooses; the list is stored as written.
             */
            @Comment("👤 Whitelist the detection to this name's.")
            private static List<String> whitelist_name = List.of("PlayerOne", "PlayerTwo");
            /**
             * Stored as plain strings with no parsing of addresses.
             */
            @Comment("👤 Whitelist the detection to this IP's.")
            private static List<String> whitelist_ip = Collections.singletonList("127.0.0.1");
            /**
             * Each entry is either the word kick or a command template using the {IP} placeholder;
             * the placeholder is filled in outside this class. An empty list means no action, and
             * getActions also turns null into an empty list.
             */
            @Comment({
                "🚩 Actions to make when is detected.",
                "- Use this to kick with the plugin instantly:",
                "    - 'kick'",
                "- Or add your custom command:",
                "    - 'ipban {IP} The country is currently banned.'",
                " ",
                "Disable this feature by leaving the list empty."
            })
            private static List<String> actions = Collections.singletonList("kick");
            /**
             * Returned as stored, with no check against the two allowed words.
             */
            public String getType() {
                return type;
            }
            /**
             * Returns this instance's own database section, not a shared one.
             */
            public DatabaseConfig getDB() {
                return database;
            }
            /**
             * A null list reads as empty.
             */
            public List<String> getList() {
                return list != null ? list : Collections.emptyList();
            }
            /**
             * Returns the whitelisted names, or an empty list if the field is null.
             */
            public List<String> getWN() {
                return whitelist_name != null ? whitelist_name : Collections.emptyList();
            }
            /**
             * Returns the whitelisted IPs, or an empty list if the field is null.
             */
            public List<String> getWI() {
                return whitelist_ip != null ? whitelist_ip : Collections.emptyList();
            }
            /**
             * Returns the configured actions, or an empty list if the field is null.
             */
            public List<String> getActions() {
                return actions != null ? actions : Collections.emptyList();
            }
        }
    }

    // Has the same shape as CountryConfig, but its entries are ASN numbers kept as strings, such
    // as 13335 with no AS prefix, and its blocker adds a known-list section.
    public static class ASNConfig extends OkaeriConfig {
        @Comments({
            @Comment(""),
            @Comment("Bypass detections of FoxGate.")
        })
        private static BypassConfig bypass = new BypassConfig();
        @Comments({
            @Comment(""),
            @Comment({
                "Whitelist/blacklist connections from X countries.",
                "The player is blocked from joining but the IP doesn't get verified!"
            })
        })
        private static BlockerConfig blocker = new BlockerConfig();
        /**
         * Returns the shared ASN bypass section.
         */
        public BypassConfig getBypass() {
            return bypass;
        }
        /**
         * Returns the shared ASN blocker section.
         */
        public BlockerConfig getBlocker() {
            return blocker;
        }
        /**
         * Works like the country bypass: each getter returns the stored list, or an immutable
         * empty list when the field is null.
         */
        public static class BypassConfig extends OkaeriConfig {
            @Comments({
                @Comment(""),
                @Comment({
                    "🚩 Add the list of ASN's allowed for bypass detections",
                    "of VPN in FoxGate. Use the value \"[]\" to disable, like:",
                    " ",
                    " list: []",
                    " ",
                    "📚 Example of this configuration.",
                    " ",
                    "list:",
                    "- 13335",
                    "- 15169"
                })
            })
            private static List<String> list = Collections.singletonList("13335");
            /**
             * Names are stored exactly as written.
             */
            @Comment("👤 Blacklist the bypass to these name's.")
            private static List<String> blacklist_name = List.of("PlayerOne", "PlayerTwo", "PlayerThree");
            /**
             * IPs are stored as plain strings.
             */
            @Comment("👤 Blacklist the bypass to these IP's.")
            private static List<String> blacklist_ip = Collections.singletonList("127.0.0.1");
            /**
             * With the default of 13335, only that one ASN is listed for bypass.
             */
            public List<String> getList() {
                return list != null ? list : Collections.emptyList();
            }
            /**
             * Returns the name exclusions for the ASN bypass, or an empty list if the field is
             * null.
             */
            public List<String> getBN() {
                return blacklist_name != null ? blacklist_name : Collections.emptyList();
            }
            /**
             * Returns the IP exclusions for the ASN bypass, or an empty list if the field is null.
             */
            public List<String> getBI() {
                return blacklist_ip != null ? blacklist_ip : Collections.emptyList();
            }
        }
        /**
         * All fields here are static, including database, so getDB and getKnown return the same
         * objects for every ASN BlockerConfig.
         */
        public static class BlockerConfig extends OkaeriConfig {
            @Comments({
                @Comment(""),
                @Comment({
                    "🧰 Define the type of usage to this list.",
                    "- 'whitelist': Allow the access to certain ASN's.",
                    "- 'blacklist': Deny the access in certain ASN's."
                })
            })
            private static String type = "blacklist";
            /**
             * Empty by default, so with the default blacklist type this list denies no ASN by
             * itself; the known section is configured separately.
             */
            @Comment({
                "📁 Add the list of ASN's for block/allow connections",
                "to the server. Use the value \"[]\" to disable, like:",
                " ",
                " list: []"
            })
            private static List<String> list = Collections.emptyList();
            /**
             * Static and shared; getKnown returns this one object.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "✨ Download known malicious ASN's list.",
                    "- Uses Nova's Central for download a list of known",
                    "  malicious ASN's for blocking, available only for",
                    "  buyers and original plugin.",
                    " ",
                    "📚 Note: You can report for add a malicious or removing",
                    "a false flagged ASN. Some ISP's blocked in this",
                    "feature, are for bad reputation or for providing",
                    "hosting/VPN."
                })
            })
            private static KnownConfig known = new KnownConfig();
            /**
             * Here enable, time, suspecious_isps and excluded are instance fields, while provider
             * is static, so getProvider returns one object shared by all KnownConfig instances.
             */
            public static class KnownConfig extends OkaeriConfig {
                @Comments({
                    @Comment(""),
                    @Comment("🚩 Enable this feature?")
                })
                public boolean enable = true;
                /**
                 * Kept as a string so it can hold a number of hours such as 2 or the word DISABLE;
                 * no parsing happens in this class.
                 */
                @Comment({
                    "⌛ Time (in hours) to scanning for downloading new",
                    "information about known ASN's list.",
                    "- Buyers can help in report known malicious ASN's and",
                    "  save in a list, which everyone with Premium Edition can",
                    "  download and prevent more VPN's, Bot's, and others stuff.",
                    " ",
                    "  ➡ Use 'DISABLE' for disable the update."
                })
                public String time = "2";
                /**
                 * A plain boolean, false by default; it is public and has no getter.
                 */
                @Comment({
                    "🌎 Include all suspecious ISPs?",
                    "- This option will includes some suspecious ISPs for",
                    "  VPNs, Tor, Proxies and others, useful for making strict",
                    "  detections but can make false flags. This feature",
                    "  works with 'excluded' option.",
                    " ",
                    "📚 Note: Ask to our discord server for the list in case",
                    "you want only block specifies."
                })
                public boolean suspecious_isps = false;
                /**
                 * Static, unlike the sibling fields of KnownConfig.
                 */
                @Comments({
                    @Comment(""),
                    @Comment({
                        "🧰 External provider.",
                        "- Use this option in case you want use another external",
                        "  list of ASNs. The plugin tries to handle it and update",
                        "  it.",
                        "  ⚠ Requeriments:",
                        "    - Needs to be a JSON(5) format.",
                        "    - Needs to be HTTPS always.",
                        "    - Needs to return file size in header (avoid issues, If isn't raw).",
                        "    - Needs to return status 200.",
                        "    - Needs to be a dowloadable file in output (If isn't raw).",
                        "    - Needs to be a array-json format only.",
                        " ",
                        "📚 Note: Supports JSON5, but requires to be a JSON format,",
                        "without a JSON5 feature (plugin uses Gson for load and cache).",
                        "➡ https://discord.nova.example/"
                    })
                })
                private static ProviderKL provider = new ProviderKL();
                /**
                 * enabled defaults to false and url to an empty string. This class accepts enabled
                 * set to true with an empty url, so checking that combination is left to the
                 * caller.
                 */
                public static class ProviderKL extends OkaeriConfig {
                    @Comments({
                        @Comment,
                        @Comment({
                            "📁 Enable this feature?",
                            "- This feature will break options like 'suspeciois_isps'",
                            "  and in case you bought Extended ASN List, this doesn't",
                            "  will be applied. All options mentioned before, are only",
                            "  available in the original provider, using another provider",
                            "  only will be used their content of ASN List.",
                            " ",
                            "⚠ Warning: FoxGate will try to remove important data from the",
                            "headers while using this option for prevent malicious actors,",
                            "it's always recommended use original provider. USE THIS AT YOUR",
                            "RISK WHILE USING THIS IN UNTRUSTED SOURCES!"
                        })
                    })
                    public boolean enabled = false;
                    /**
                     * A plain string with no HTTPS or format check here.
                     */
                    @Comment({
                        "🔗 URL to get the downloadable/raw file.",
                        "- Follow all requeriments attached above first",
                        "  for enabling provider. Leaving this empty will",
                        "  make the feature non-functional."
                    })
                    public String url = "";
                }
                @Comments({
                    @Comment(""),
                    @Comment({
                        "💼 Exclude ASN's from the known list in case one",
                        "give's false flags to you.",
                        " ",
                        "📚 Note: You can request for removing in case it's",
                        "a false flag."
                    })
                })
                @TargetType(HashSet.class)
                public Set<String> excluded = new HashSet<>();
                /**
                 * Returns the static provider section shared by every KnownConfig.
                 */
                public ProviderKL getProvider() {
                    return provider;
                }
            }
            /**
             * Static, unlike the database field of the country blocker, so all ASN blockers share
             * one DatabaseConfig.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "🧩 Add the connections to the database for prevent joining",
                    "in X amount of time? This is useful if you want deny",
                    "connections of bots in certain ASN's.",
                    " ",
                    "\"The player is blocked from joining but the IP doesn't get checked!\"",
                    "In this case, FoxGate add's the player to the database like it's",
                    "\"Blocked\", but doesn't save services detected, because the player",
                    "isn't scanned for VPN/Proxy."
                })
            })
            private static DatabaseConfig database = new DatabaseConfig();
            /**
             * Both fields are public and mutable, and time is an int number of hours, default 2.
             */
            public static class DatabaseConfig extends OkaeriConfig {
                @Comment("Enable this feature?")
                public boolean enable = true;
                @Comment("Time (in hours) to store user in database.")
                public int time = 2;
            }
            /**
             * Names are stored as written.
             */
            @Comment("👤 Whitelist the detection to this name's.")
            private static List<String> whitelist_name = List.of("PlayerOne", "PlayerTwo");
            /**
             * IPs are plain strings.
             */
            @Comment("👤 Whitelist the detection to this IP's.")
            private static List<String> whitelist_ip = Collections.singletonList("127.0.0.1");
            /**
             * Entries are either kick or a command template using {IP}; an empty list means no
             * action.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "🚩 Actions to make when is detected.",
                    "- Use this to kick with the plugin instantly:",
                    "    - 'kick'",
                    "- Or add your custom command:",
                    "    - 'ipban {IP} The ASN is currently banned.'",
                    " ",
                    "Disable this feature by leaving the list empty."
                })
            })
            private static List<String> actions = Collections.singletonList("kick");
            /**
             * Returned as stored, with no check against the two allowed words.
             */
            public String getType() {
                return type;
            }
            /**
             * Returns the shared static database section.
             */
            public DatabaseConfig getDB() {
                return database;
            }
            /**
             * Returns the shared known-list section.
             */
            public KnownConfig getKnown() {
                return known;
            }
            /**
             * A null list reads as empty.
             */
            public List<String> getList() {
                return list != null ? list : Collections.emptyList();
            }
            /**
             * Returns the whitelisted names, or an empty list if the field is null.
             */
            public List<String> getWN() {
                return whitelist_name != null ? whitelist_name : Collections.emptyList();
            }
            /**
             * Returns the whitelisted IPs, or an empty list if the field is null.
             */
            public List<String> getWI() {
                return whitelist_ip != null ? whitelist_ip : Collections.emptyList();
            }
            /**
             * Returns the configured actions, or an empty list if the field is null.
             */
            public List<String> getActions() {
                return actions != null ? actions : Collections.emptyList();
            }
        }
    }
    // Returns the raw string, such as 12 or DISABLE, leaving the reading of hours to the caller.
    public String getUpdate() {
        return update;
    }
}
