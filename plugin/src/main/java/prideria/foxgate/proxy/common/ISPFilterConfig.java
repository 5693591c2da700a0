/*
 * Holds the settings for the ISP filter as a tree of OkaeriConfig sections: where the ISP database
 * comes from and which fallback sources to try, how often to refresh it, how hostnames are looked
 * up, which ISPs or hostnames bypass the VPN check, and which are blocked or allowed. Each nested
 * class is one section, reached from the root through getProvider, getHostname, getBypass and
 * getBlocker, then through that section's own getters. Many fields are static, so all instances of
 * a section share the same values and nested objects. The list getters turn a null field into an
 * empty list, so callers of those getters never receive null.
 */
package prideria.foxgate.proxy.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * Header lines that the config library writes at the top of the generated file, ahead of every
 * section; they are text for the person editing the file and have no effect on how values load.
 */
@Header({
    "  _____ __   ___  ___ _ _ _            ",
    "  \\_   / _\\ / _ \\/ __(_| | |_ ___ _ __ ",
    "   / /\\\\ \\ / /_)/ _\\ | | | __/ _ | '__|",
    "/\\/ /_ _\\ / ___/ /   | | | ||  __| |   ",
    "\\____/ \\__\\/   \\/    |_|_|\\__\\___|_|   ",
    " ",
    "Limit connections and/or allow bypass if a player is using",
    "an allowed or disallowed ISP.",
    "This feature works by downloading a file from Kestrel Central/IPInfo/",
    "IPLocate containing a list of ISPs based on their IP addresses.",
    " ",
    "\ud83d\udcda Note: This is a Lite \"ASN\" module, you could purchase our",
    "Premium Edition for a complete and perfect alternative of this.",
    "The complete module, works with MaxMind DB, which works faster,",
    "more optimized, complete list of IP's, extensive support, etc.",
    " ",
    "\u2753 Still questions? Join to the discord server:",
    "- https://discord.kestrel.example/",
    "- https://discord.teamhub.example/",
    " ",
    "\ud83d\udcbc GitHub:",
    "https://wiki.kestrel.example/Configuration#2-how-to-configure-the-module-isp-provider-detection-lite-asn-module"
})

public class ISPFilterConfig extends OkaeriConfig
{
    // Root section that chooses the database source. Because the field is static, every
    // ISPFilterConfig instance hands out this same ProviderConfig object.
    @Comments({
        @Comment(""),
        @Comment({
            "\ud83d\udd17 Select the site for downloading the file.",
            "- Use your favorite provider for downloading the",
            "  database 'for ISP Module'. Follow and see the",
            "  instructions of every provider in case it's",
            "  required."
        })
    })
    private static ProviderConfig provider = new ProviderConfig();
    // Returns the shared static section, so a change made through one instance is seen through all
    // of them.
    public ProviderConfig getProvider() { return provider; }

    // Groups the primary source name, the fallback order and the per-source sub-sections for keys
    // and a custom URL.
    public static class ProviderConfig extends OkaeriConfig
    {
        /**
         * Primary source name, kept as free text and checked against no set of values here. The
         * default is ZC. Because it is static, the value is shared by every ProviderConfig.
         */
        @Comments({
            @Comment(""),
            @Comment({
                " ",
                " \ud83d\udea9 DISABLE",
                "    Use this value for disable ISP Module in case",
                "    you don't need this feature.",
                " ",
                " \ud83d\udcbc ZC (Kestrel's Central)",
                " \ud83e\udde9 ZCL (IPLocate alternative)",
                "    Download the database from 'Kestrel Central', this",
                "    option could be unstable sometimes, for their",
                "    web-hosting. The database it's updated every 12",
                "    hours automatically.",
                "    \u2b50 Recommended in case it's first setup or you",
                "      reached ratelimit from 'IPInfo'.",
                "    \ud83d\udd17 https://central.kestrel.example/",
                " ",
                " \ud83d\udcbc IPInfo",
                "    Download the database from IPInfo, this is",
                "    the real provider, which offers stable download",
                "    of the database. A key it's required for this.",
                "    \u2b50 Recommended in case you want stability and",
                "      has a key.",
                "    \ud83d\udd17 https://ipinfo.io/",
                " ",
                " \ud83d\udcbc IPLocate",
                "    Download the database from IPLocate, this is",
                "    the alternative provider, which offers other type",
                "    of the database. A key it's required for this.",
                "    \u2b50 Recommended in case you want alternative and",
                "      has a key.",
                "    \ud83d\udd17 https://iplocate.io/",
                " ",
                " \ud83d\udcbc Custom",
                "    You can make your own hosting for downloading the",
                "    database? Put a custom URL for making it downloading,",
                "    but, needs to follow some requeriments.",
                "    \u26a0 Requeriments:",
                "       - Needs to be a '.mmdb' file.",
                "       - Needs to be descompressed.",
                "       - Needs to follow IPInfo format.",
                "       - Needs to return file size in header (avoid issues).",
                "       - Needs to be HTTPS always.",
                "       - Needs to return status 200.",
                " ",
                "If you has questions about this selection, please,",
                "join to our discord server.",
                "\u27a1 https://discord.kestrel.example/"
            })
        })
        public static String use = "ZC";

        /**
         * Typed as Object so the file may hold a boolean, a word or a list. getFallbackList below
         * is the only place that turns it into something usable.
         */
        @Comments({
            @Comment(""),
            @Comment("\ud83d\udea9 Fallback API in case the primary fails.")
        })
        private Object fallback = java.util.List.of("IPInfo", "ZCL", "IPLocate");

        // Accepts false or "disabled" to turn fallback off, otherwise a list of provider names.
        public List<String> getFallbackList()
        {
            // A literal false turns fallback off. A Boolean true is not matched here or by the
            // list branch, so it also ends at the empty list returned at the bottom.
            if (fallback instanceof Boolean && !((Boolean) fallback))
                return List.of();

            // The word disabled is matched in any case, so Disabled and DISABLED both give an
            // empty list.
            if (fallback instanceof String
                && ((String) fallback).equalsIgnoreCase("disabled"))
                return List.of();

            // Entries that are not strings are dropped, and the rest are lowercased while keeping
            // their order. For example, [IPInfo, 5, ZCL] becomes [ipinfo, zcl], and the default
            // gives [ipinfo, zcl, iplocate]. The primary name from get() keeps its case, so
            // comparing it with these names needs a case-insensitive match.
            if (fallback instanceof List<?>)
                return ((List<?>) fallback).stream()
                    .filter(item -> item instanceof String)
                    .map(String.class::cast)
                    .map(String::toLowerCase)
                    .collect(Collectors.toList());

            // Any other value, such as a single provider name written as a plain string or a
            // number, yields an empty list, which is the same result as disabling fallback.
            return List.of();
        }

        /**
         * Shared static sub-section holding the key for the IPInfo source. It is only relevant
         * when that source is selected or listed as a fallback.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "Configuration in case it's being using IPInfo.",
                "\ud83d\udd17 https://ipinfo.io/"
            })
        })
        private static IPInfoConfig ipinfo = new IPInfoConfig();

        public static class IPInfoConfig extends OkaeriConfig
        {
            /**
             * Access key for this source. It is empty by default, and nothing here checks that it
             * is set before the source is chosen.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "\ud83d\udd11 Enter here your key of IPInfo.",
                    "- Insert your key from IPInfo (https://ipinfo.io/) in case you",
                    "  don't want to use Kestrel's Central for downloading the database.",
                    "  This option it's extremely recommended.",
                    " ",
                    "\ud83d\udcbc GitHub:",
                    "https://wiki.kestrel.example/Configuration#-how-to-setup-it"
                })
            })
            public String key = "";
        }

        /**
         * Shared static sub-section for the IPLocate source key, laid out the same way as the
         * IPInfo one.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "Configuration in case it's being using IPLocate.",
                "\ud83d\udd17 https://iplocate.io/"
            })
        })
        private static IPLocateConfig iplocate = new IPLocateConfig();

        public static class IPLocateConfig extends OkaeriConfig
        {
            @Comments({
                @Comment(""),
                @Comment({
                    "\ud83d\udd11 Enter here your key of IPLocate.",
                    "- Insert your key from IPLocate (https://iplocate.io/) in case you",
                    "  don't want to use IPInfo for the database."
                })
            })
            public String key = "";
        }

        /**
         * Shared static sub-section holding the address used when the primary source is Custom.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "Configuration in case you're sure to use one Custom.",
                "\ud83d\udcda Note: Follow the requeriments from the description."
            })
        })
        private static CustomConfig custom = new CustomConfig();

        public static class CustomConfig extends OkaeriConfig
        {
            /**
             * Address of the custom database file. It defaults to empty, and nothing here checks
             * the format or scheme requirements listed in the comment above.
             */
            @Comments({
                @Comment(""),
                @Comment("\ud83d\udd17 Put the URL from were download this database.")
            })
            public String url = "";
        }

        /**
         * These three getters return the static sub-sections, so every ProviderConfig instance
         * gives back the same three objects.
         */
        public IPInfoConfig getIPInfo() { return ipinfo; }
        public IPLocateConfig getIPLocate() { return iplocate; }
        public CustomConfig getCustom() { return custom; }

        /**
         * Returns the primary source exactly as written, with no null check and no change of case.
         */
        public String get() { return use; }
    }

    // Refresh interval kept as text rather than a number, so the disable keyword named in its
    // comment can sit in the same field as a count of hours.
    @Comments({
        @Comment(""),
        @Comment({
            "\u23f3 How often to update the database (in hours)?",
            "- Determine the time for downloading a new version",
            "  of the database for always use up-to-date infomration",
            "  and for avoid ratelimit.",
            " ",
            "  \u27a1 Use 'DISABLE' for disable the update.",
            " ",
            "\ud83d\udcda Note: FoxGate checks the file every 2 hours",
            "automatically or when the command '/fg reload' it's",
            "used. If the file it's older than this value,",
            "this will be updated."
        })
    })
    private String update = "12";

    // Shared static section controlling how an address is turned into a hostname for the
    // hostname-based bypass and block lists.
    @Comments({
        @Comment(""),
        @Comment("\ud83d\udcda Configure the method to obtain hostnames.")
    })
    private static HostnameConfig hostnames = new HostnameConfig();

    public static class HostnameConfig extends OkaeriConfig
    {
        @Comment("\ud83d\udea9 Enable detection with hostnames?")
        public boolean enable = true;

        /**
         * When false, hostnames come from InetAddress#getCanonicalHostName, as the comment says.
         * When true, the resolver and timeout below apply.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\ud83d\udcc1 Check hostname using Reverse DNS?",
                "- Could has delay for checking, but with a perfect",
                "  resolver could reduce a lot the delay. It's perfect",
                "  use this to has efficient and accurate detection",
                "  of the hostnames.",
                " ",
                "\ud83d\udcda Note: Not using this method, will go to use",
                "InetAddress#getCanonicalHostName which it's faster",
                "but could fail in obtaining hostnames."
            })
        })
        public boolean reverse_dns = false;

        /**
         * Resolver address kept as a plain string. Nothing here validates it as an IP address, and
         * the default is 1.1.1.1.
         */
        @Comment({
            "\ud83c\udf0e Resolver to use.",
            "- Setting a correctly resolver, will increase",
            "  the speed of obtaining the hostname. Chooise",
            "  one and test with multiple IP's to determine",
            "  the last decision.",
            " ",
            "\ud83e\udd8a Kestrel gives to you: some DNS for using like reverse,",
            "YAY! (IPv4, better found IPv6 DNS if you're using it)",
            "- 8.8.8.8 (Google Primary DNS)",
            "- 8.8.4.4 (Google Secondary DNS)",
            "- 1.1.1.1 (Cloudflare Primary DNS)",
            "- 1.0.0.1 (Cloudflare Secondary DNS)",
            "- 9.9.9.9 (Quad9 Primary DNS)",
            "- 149.112.112.112 (Quad9 Secondary DNS)",
            "- 208.67.222.222 (OpenDNS Primary DNS)",
            "- 208.67.220.220 (OpenDNS Secondary DNS)",
            " ",
            " For russian people:",
            "- 77.88.8.8 (Yandex Primary DNS)",
            "- 77.88.8.1 (Yandex Secondary DNS)",
        })
        public String resolver = "1.1.1.1";

        /**
         * Resolver timeout in milliseconds. Nothing here enforces a range, so zero or negative
         * values pass through unchanged.
         */
        @Comment({
            "\u231b Timeout for resolver.",
            "- Determine a timeout for a resolver,",
            "  useful to prevent stuck in a checking for",
            "  detect the hostname. Increase for allow",
            "  more opportunity to the plugin in obtain",
            "  with ReverseDNS. Use milliseconds.",
            " ",
            "\u2b50 Recommended: 2000"
        })
        public int timeout = 2000;
    }

    // Shared static section listing ISPs and hostnames that skip the VPN check, together with the
    // names and addresses that are denied that bypass.
    @Comments({
        @Comment(""),
        @Comment("Bypass detections of FoxGate.")
    })
    private static ISPBypassConfig bypass = new ISPBypassConfig();

    // Shared static section listing ISPs and hostnames to block or allow. Its comment notes that a
    // player blocked here is turned away without an IP check.
    @Comments({
        @Comment(""),
        @Comment({
            "Whitelist/blacklist connections from X ISPs.",
            "The player is blocked from joining but the IP doesn't get verified!"
        })
    })
    private static ISPBlockerConfig blocker = new ISPBlockerConfig();

    // Root getters for the three shared static sections. Each returns the same object for every
    // ISPFilterConfig instance.
    public HostnameConfig getHostname() { return hostnames; }
    public ISPBypassConfig getBypass() { return bypass; }
    public ISPBlockerConfig getBlocker() { return blocker; }

    public static class ISPBypassConfig extends OkaeriConfig
    {
        /**
         * ISP names that are allowed to bypass the check. The default list is immutable, so code
         * that wants to add entries has to build a new list.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\ud83d\udea9 Add the list of ISP(s) allowed for bypass detections",
                "of VPN in FoxGate. Use the value \"[]\" to disable, like:",
                " ",
                " list: []",
                " ",
                "\ud83d\udcda Example of this configuration.",
                " ",
                "list:",
                "- \"Cloudflare, Inc.\"",
                "- \"Google LLC\""
            })
        })
        private static List<String> list = Collections.singletonList("Cloudflare, Inc.");

        /**
         * Hostnames allowed to bypass the check. The field sits under the same name as the root
         * section of that name, but it is a separate static field of this class.
         */
        @Comments({
            @Comment({
                "\ud83d\udcc1 Works like the option from above, but using hostname.",
                "Use list format to put a hostname or disabling feature."
            }),
            @Comment("")
        })
        private static List<String> hostnames = Collections.singletonList("one.one.one.one");

        /**
         * Player names that are never given the bypass, even when their ISP or hostname is on the
         * bypass lists above. The default list is immutable.
         */
        @Comment("\ud83d\udc64 Blacklist the bypass to these name's.")
        private static List<String> blacklist_name =
            java.util.List.of("PlayerOne", "PlayerTwo", "PlayerThree");

        @Comment("\ud83d\udc64 Blacklist the bypass to these IP's.")
        private static List<String> blacklist_ip = Collections.singletonList("127.0.0.1");

        /**
         * The list getters return the stored list when it is non-null and an immutable empty list
         * otherwise, so callers can loop over the result without a null check.
         */
        public List<String> getList() { return list != null ? list : Collections.emptyList(); }
        public List<String> getListHostname() { return hostnames != null ? hostnames : Collections.emptyList(); }

        /**
         * Returns the names, then the addresses, that are refused the bypass. Both follow the same
         * null-to-empty rule as the getters above.
         */
        public List<String> getBN() { return blacklist_name != null ? blacklist_name : Collections.emptyList(); }
        public List<String> getBI() { return blacklist_ip != null ? blacklist_ip : Collections.emptyList(); }
    }

    // Block settings: the mode, ISP and hostname lists, the downloaded known-hostname list,
    // temporary database entries, exemptions and the actions to run on a match.
    public static class ISPBlockerConfig extends OkaeriConfig
    {
        /**
         * Mode text, blacklist by default. It is returned as written by getType with no check, so
         * a value other than whitelist or blacklist reaches callers unchanged.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\ud83e\uddf0 Define the type of usage to this list.",
                "- 'whitelist': Allow the access to certain ISPs.",
                "- 'blacklist': Deny the access in certain ISPs.",
            })
        })
        private static String type = "blacklist";

        /**
         * Default ISP names used in the mode above. They are matched as written strings, so
         * spelling and punctuation such as "Google LLC" must match the database exactly.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\ud83d\udcc1 Add the list of ISP names for block/allow connections",
                "to the server. Use the value \"[]\" to disable, like:",
                " ",
                " list: []",
                " ",
                "\ud83d\udcda Note: The latest version contains a list of blocked",
                "ISPs where are used for crawler/portscanner bots; if you",
                "has less than 20 ISPs blocked by default, we recommend",
                "to you reset this configuration for receive latest ISPs.",
                "Otherwise, join to our discord server and ask for latest",
                "blocked ISPs list."
            })
        })
        private static List<String> list = java.util.List.of(
            "InMotion Hosting, Inc.",
            "root SA",
            "Datacamp Limited",
            "M247 Europe SRL",
            "Sentris Network LLC",
            "Total Server Solutions L.L.C.",
            "Performive LLC",
            "Todas LAS Redes SA",
            "Hostingforex S.A",
            "LeaseWeb Netherlands B.V.",
            "EGIHosting",
            "IP- Accelerated IT Services GmbH",
            "WorldStream B.V.",
            "Packet Host, Inc.",
            "OVH SAS",
            "IONOS SE",
            "Microsoft Corporation",
            "Google LLC",
            "Crown Castle Fiber LLC",
            "Church of Cyberology",
            "ReliableSite.Net LLC",
            "Layer7 Networks GmbH",
            "Go Host Ltd",
            "GTHost",
            "Flyservers S.A.",
            "Censys, Inc.",
            "Private Layer INC",
            "Netiface",
            "MAXKO d.o.o.",
            "DigitalOcean, LLC",
            "UCLOUD INFORMATION TECHNOLOGY (HK) LIMITED",
            "Pfcloud UG",
            "ALEXHOST SRL",
            "HostPapa",
            "IP Volume inc",
            "UNMANAGED LTD",
            "The Constant Company, LLC",
            "Akamai Connected Cloud",
            "Tamatiya EOOD",
            "TECHOFF SRV LIMITED",
            "tzulo, inc.",
            "Zenlayer Inc",
            "ONYPHE SAS",
            "SCALEWAY S.A.S.",
            "UK-2 Limited",
            "Proton AG",
            "LogicWeb Inc.",
            "Internet Utilities Europe and Asia Limited",
            "Clouvider"
        );

        /**
         * Hostname entries used in the same mode as the ISP list. The default holds a single
         * entry.
         */
        @Comment({
            "\ud83d\udcc1 Works like the option from above, but using hostname.",
            "Use list format to put a hostname or disabling feature."
        })
        private static List<String> hostnames = Collections.singletonList("23-94-28-163-host.colocrossing.com");

        /**
         * Shared static section for the downloaded list of known hostnames. It is returned by
         * getKnown.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\u2728 Download known malicious Hostname's list.",
                "- Uses Kestrel's Central for download a list of known",
                "  malicious Hostname's for blocking, available for",
                "  everyone that uses our plugin.",
                " ",
                "\ud83d\udcda Note: You can report for add a malicious or removing",
                "a false flagged hostname. Some Hostnames blocked in this",
                "feature, are for bad reputation or for providing",
                "hosting/VPN/Tor."
            })
        })
        private static KnownConfig known = new KnownConfig();

        public static class KnownConfig extends OkaeriConfig
        {
            /**
             * Turns the downloaded known-hostname list on or off. This flag is an instance field,
             * unlike the static provider beside it.
             */
            @Comments({
                @Comment(""),
                @Comment("\ud83d\udea9 Enable this feature?")
            })
            public boolean enable = true;

            /**
             * Refresh interval in hours, kept as text so the disable keyword can be used in place
             * of a number.
             */
            @Comment({
                "\u231b Time (in hours) to scanning for downloading new",
                "information about known Hostname's list.",
                "- People can help in report known malicious Hostname's and",
                "  save in a list, which everyone with the plugin can",
                "  download and prevent more VPN's, Bot's, and others stuff.",
                " ",
                "  \u27a1 Use 'DISABLE' for disable the update."
            })
            public String time = "8";

            /**
             * Shared static sub-section for an external source of the hostname list. It is
             * returned by getProvider on KnownConfig.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "\ud83e\uddf0 External provider.",
                    "- Use this option in case you want use another external",
                    "  list of Hostnames. The plugin tries to handle it and update",
                    "  it.",
                    "  \u26a0 Requeriments:",
                    "    - Needs to be a JSON(5) format.",
                    "    - Needs to be HTTPS always.",
                    "    - Needs to return file size in header (avoid issues, If isn't raw).",
                    "    - Needs to return status 200.",
                    "    - Needs to be a dowloadable file in output (If isn't raw).",
                    "    - Needs to be a array-json format only.",
                    " ",
                    "\ud83d\udcda Note: Supports JSON5, but requires to be a JSON format,",
                    "without a JSON5 feature (plugin uses Gson for load and cache).",
                    "\u27a1 https://discord.kestrel.example/"
                })
            })
            private static ProviderKL provider = new ProviderKL();

            public static class ProviderKL extends OkaeriConfig
            {
                /**
                 * Off by default. Its comment says that with an empty url the feature does
                 * nothing.
                 */
                @Comments({
                    @Comment,
                    @Comment({
                        "\ud83d\udcc1 Enable this feature?",
                        " ",
                        "\u26a0 Warning: FoxGate will try to remove important data from the",
                        "headers while using this option for prevent malicious actors,", "it's always recommended use original provider. USE THIS AT YOUR",
                        "RISK WHILE USING THIS IN UNTRUSTED SOURCES!"
                    })
                })
                public boolean enabled = false;

                @Comment({
                    "\ud83d\udd17 URL to get the downloadable/raw file.",
                    "- Follow all requeriments attached above first",
                    "  for enabling provider. Leaving this empty will",
                    "  make the feature non-functional."
                })
                public String url = "";
            }

            /**
             * Hostnames removed from the known list. The example shows a leading asterisk used as
             * a wildcard, which covers every hostname ending with the rest of the entry. The field
             * is a mutable, non-static list with no getter, so it is read directly.
             */
            @Comments({
                @Comment(""),
                @Comment({
                    "\ud83d\udcbc Exclude Hostnames from the known list in case one",
                    "give's false flags to you. Normally the list are",
                    "attached like:",
                    " ",
                    " - one.one.one.one",
                    " - *sample.example ('123.sample.example', '125.sample.example', ...)",
                    " ",
                    "\ud83d\udcda Note: You can request for removing in case it's",
                    "a false flag."
                })
            })
            public List<String> excluded = new ArrayList<>();

            /**
             * Returns the static ProviderKL object, which is the same for every KnownConfig
             * instance.
             */
            public ProviderKL getProvider() { return provider; }
        }

        /**
         * Shared static settings for recording blocked players in the database for a set time, so
         * that a repeat join is refused without a new lookup.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\ud83e\udde9 Add the connections to the database for prevent joining",
                "in X amount of time? This is useful if you want deny",
                "connections of bots in certain ISPs.",
                " ",
                "\"The player is blocked from joining but the IP doesn't get checked!\"",
                "In this case, FoxGate add's the player to the database like it's",
                "\"Blocked\", but doesn't save services detected, because the player",
                "isn't scanned for VPN/Proxy."
            })
        })
        private static ISPDatabaseConfig database = new ISPDatabaseConfig();

        public static class ISPDatabaseConfig extends OkaeriConfig
        {
            /**
             * Both values are static and exposed only through the getters below, so every
             * ISPDatabaseConfig reports the same flag and the same duration.
             */
            @Comment("Enable this feature?")
            private static boolean enable = true;

            /**
             * Storage time in hours, 2 by default. Nothing here enforces a range, so zero or
             * negative values are passed through unchanged.
             */
            @Comment("Time (in hours) to store user in database.")
            private static int time = 2;

            public boolean getEnable() { return enable; }
            public int getTime() { return time; }
        }

        /**
         * Player names exempt from this block detection. The default list is immutable.
         */
        @Comment("\ud83d\udc64 Whitelist the detection to this name's.")
        private static List<String> whitelist_name =
            java.util.List.of("PlayerOne", "PlayerTwo");

        /**
         * Addresses exempt from this block detection, kept as text. The default is the loopback
         * address.
         */
        @Comment("\ud83d\udc64 Whitelist the detection to this IP's.")
        private static List<String> whitelist_ip = Collections.singletonList("127.0.0.1");

        /**
         * Each entry is either the word kick or a command template containing the {IP}
         * placeholder. An empty list turns the actions off, as its comment explains.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "\ud83d\udea9 Actions to make when is detected.",
                "- Use this to kick with the plugin instantly:",
                "    - 'kick'",
                "- Or add your custom command:",
                "    - 'ipban {IP} The ISP (Internet Service Provider) is currently banned.'",
                " ",
                "Disable this feature by leaving the list empty."
            })
        })
        private static List<String> actions = Collections.singletonList("kick");

        /**
         * Returns the mode as stored, with no null fallback, unlike the list getters that follow.
         */
        public String getType() { return type; }
        /**
         * Every list getter in this section returns an immutable empty list when its field is
         * null.
         */
        public List<String> getList() { return list != null ? list : Collections.emptyList(); }

        public List<String> getListHostname() { return hostnames != null ? hostnames : Collections.emptyList(); }
        public KnownConfig getKnown() { return known; }

        /**
         * Returns the shared static database sub-section.
         */
        public ISPDatabaseConfig getDB() { return database; }

        /**
         * Returns the name and address exemptions, turning a null field into an empty list.
         */
        public List<String> getWN() { return whitelist_name != null ? whitelist_name : Collections.emptyList(); }
        public List<String> getWI() { return whitelist_ip != null ? whitelist_ip : Collections.emptyList(); }

        public List<String> getActions() { return actions != null ? actions : Collections.emptyList(); }
    }

    // Falls back to 12 only when the field is null. A blank string or the disable keyword is
    // returned unchanged for the caller to interpret.
    public String getUpdate() { return update != null ? update : "12"; }
}
