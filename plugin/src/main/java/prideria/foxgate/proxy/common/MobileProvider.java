/*
 * Holds the mobile-carrier blocking settings as an Okaeri config: a header written at the top of
 * the file, a detection type string, and a nested providers tree that runs country, then carrier,
 * then a block flag with read-only ISP and ASN lists. MobileProvider reaches that tree only
 * through getProviders, and the type field has no accessor in this class. Both top-level fields
 * are static, so every MobileProvider instance reads and writes the same values.
 */
package prideria.foxgate.proxy.common;

import java.util.List;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.ReadOnly;

/**
 * Configuration for mobile provider detection and blocking.
 * <p>
 * This class manages mobile carrier-specific blocking per country.
 * </p>
 *
 * @see ProvidersConfig
 */
@Header({
    "              _     _ _                     ",
    "  /\\/\\   ___ | |__ (_) | ___                ",
    " /    \\ / _ \\| '_ \\| | |/ _ \\               ",
    "/ /\\/\\ \\ (_) | |_) | | |  __/               ",
    "\\/ ___\\/\\___/|_.__/|_|_|\\___|               ",
    "  / _ \\_ __ _____   _(_) __| | ___ _ __ ___ ",
    " / /_)/ '__/ _ \\ \\ / / |/ _` |/ _ \\ '__/ __|",
    "/ ___/| | | (_) \\ V /| | (_| |  __/ |  \\__ \\",
    "\\/    |_|  \\___/ \\_/ |_|\\__,_|\\___|_|  |___/",
    " ",
    "Block connections based on whether the IP belongs to a specific",
    "mobile carrier or not.",
    "The plugin will use an ISP detection method to block connections",
    "according to your needs. Blocking mobile providers will prevent",
    "players from joining, but it helps protect your server from",
    "malicious users who rely on mobile carriers and dynamic IPs.",
    " ",
    "\ud83d\udcda Note: This feature it's a soon function, please, wait",
    "until this it's finished. This configuration works like a sketch.",
    " ",
    "\u2753 Has questions? Join to the discord server:",
    "- https://chat-one.example/",
    "- https://chat-two.example/"
})

public class MobileProvider extends OkaeriConfig {

    // The listed modes are comment text only; nothing in this class checks the string, so any
    // value read from the file is kept as is, with "AUTO" as the default.
    @Comments({
        @Comment(""),
        @Comment({
            "\ud83d\udea9 Determine the model to use for prevent", 
            "   or allow a mobile provider.", 
            " ",
            " |=> AUTO", 
            " |=> ISPFILTER", 
            " |=> ASN (Premium)",
            " |=> DISABLE", 
            " ",
            "\u27a1 Use 'DISABLE' for disable this feature.",
            "\u2b50 Use 'AUTO' for select automatically the method."
        }),
    })
    private static String type = "AUTO";

    // Being static, this one ProvidersConfig object is shared by all MobileProvider instances, and
    // changes made through getProviders are seen by every holder.
    @Comments({
        @Comment(""),
        @Comment({
            "\ud83d\udcc1 Configuration for providers in each country.", 
            "- This function will block any mobile carrier where", 
            "  has 'block' value in 'true'.",
        }),
    })
    private static ProvidersConfig providers = new ProvidersConfig();

    /**
     * Get the providers configuration.
     *
     * @return The providers configuration section.
     */
    public ProvidersConfig getProviders() {
        // Returns the shared static section itself, so callers that change it change what every
        // instance sees.
        return providers;
    }

    /**
     * Provider configurations for each country.
     * <p>
     * Each provider config has:
     * <ul>
     *   <li><b>block</b> - Whether to block all players from this provider</li>
     *   <li><b>isp</b> - List of ISP names to match</li>
     *   <li><b>asns</b> - List of ASNs to match</li>
     * </ul>
     *
     * Values in {@code isp} and {@code asns} are read-only.
     * </p>
     */
    public static class ProvidersConfig extends OkaeriConfig {

        // Argentina

        @Comment({
            "",
            "\ud83c\udde6\ud83c\uddf7 Argentina (AR)", 
            "\ud83d\udcda Known providers: 'Movistar', 'Claro', 'Personal' and 'Tuenti'.",
        })
        public static ArgentinaConfig argentina = new ArgentinaConfig();

        /**
         * Groups the carriers of one country, each as its own nested config section held in a
         * static field.
         */
        public static class ArgentinaConfig extends OkaeriConfig {
            @Comment("\ud83d\udccd Movistar")
            public static Movistar movistar = new Movistar();

            /**
             * Unlike the static sections above it, block, isp and asns are instance fields, so
             * each Movistar object carries its own values.
             */
            public static class Movistar extends OkaeriConfig {
                @Comment("\ud83d\udea9 Deny connections from this mobile carrier?")
                public boolean block = false;
                /**
                 * The isp and asns lists are marked ReadOnly for the config library and are built
                 * with List.of, which gives immutable lists.
                 */
                @Comments({
                    @Comment(""), @Comment("[Ignore] ISPFIlter List. This value can't change.")
                })
                @ReadOnly
                public List<String> isp = List.of("Telefonica de Argentina");
                /**
                 * ASNs are kept as strings such as "22927", not as numbers, so any comparison
                 * against them has to use text.
                 */
                @ReadOnly
                @Comment("[Ignore] ASN List. This value can't change.")
                public List<String> asns = List.of("22927");
            }
        }

    }

}
