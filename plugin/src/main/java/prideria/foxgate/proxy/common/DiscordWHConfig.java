/*
 * Holds the Discord webhook part of the proxy configuration as a tree of OkaeriConfig objects. It
 * has six top-level sections, one per connection outcome: allowed, denied, and denied by country,
 * ASN, ISP or IP range. Each section has its own enable flag, webhook URL, sender name and avatar,
 * message text, embed title, thumbnail, ordered field map, color and footer. Field initializers
 * and constructors supply every default, so a new instance is complete without any loading. The
 * {PLACEHOLDER} tokens in the strings are never replaced here; the code that posts a webhook reads
 * these public fields and fills them in.
 */
package prideria.foxgate.proxy.common;

import java.util.LinkedHashMap;
import java.util.Map;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * The banner and help text are attached to the class as its header, for the config library to
 * write above the generated file. The placeholder list applies to every string value in the six
 * sections below, including the field names and values in the maps.
 */
@Header({"    ___ _                       _          ",
        "   /   (_)___  ___ ___  _ __ __| |         ",
        "  / /\\ / / __|/ __/ _ \\| '__/ _` |         ",
        " / /_//| \\__ \\ (_| (_) | | | (_| |         ",
        "/___,' __|___/____\\___/|_|  \\__,_|    _    ",
        "/ / /\\ \\ \\___| |__ | |__   ___   ___ | | __",
        "\\ \\/  \\/ / _ \\ '_ \\| '_ \\ / _ \\ / _ \\| |/ /",
        " \\  /\\  /  __/ |_) | | | | (_) | (_) |   < ",
        "  \\/  \\/ \\___|_.__/|_| |_|\\___/ \\___/|_|\\_\\",
        " ",
        "Manage the usage of Discord Webhooks for sending",
        "notifications to discord.",
        "If the player get scanned, the result will be sended",
        "to a private channel using Webhooks in Discord. Useful",
        "for monitoring.",
        " ",
        " 📚 Learn more about Discord Webhooks:",
        " 🔗 https://support.discord.com/hc/en-us/articles/228383668-Intro-to-Webhooks",
        " ",
        "🚩 Supported placeholders for this section:",
        " - {NAME} - Returns the player's name.",
        " - {IP} - Returns the player's IP.",
        " - {UUID} - Returns the player's UUID. (BungeeCord doesn't support this)",
        " - {DETECTED} - Return only the services that detected a VPN with an IP.",
        " - {UNDETECTED} - Return only the services that didn't detect a VPN with an IP.",
        " - {LIST} - Return both lists.",
        " - {MAX} - Return the maximum number of flags required to deny access to a player.",
        " - {COUNT_DETECTED} - Return the number of services that a player's IP has been detected with.",
        " - {COUNT_UNDETECTED} - Return the number of services that a player's IP hasn't been detected with.",
        " - {ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
        " - {HOSTNAME} - Returns the Hostname of the IP, (in case it's cached/IP), from ISP Module.",
        " - {GEO_COUNTRY} - Returns the player's country. (Only works with premium version).",
        " - {GEO_ASN} - Return the player's ASN (Only works with premium version).",
        " ",
        "❓ Has questions? Join to the discord server:",
        "- https://chat.example/",
        "- https://support-chat.example/"})
public class DiscordWHConfig extends OkaeriConfig {

    // Each section is a separate object with its own URL and enable flag, so allowed and denied
    // notices can go to different channels or be switched off one at a time.
    @Comments({@Comment(""), @Comment("Message when the player was allowed to connect.")})
    public AllowedWebhookEmbed allowed = new AllowedWebhookEmbed();

    // Same layout as the allowed section; only the defaults for color and title text differ.
    @Comments({@Comment(""), @Comment("Message when the player was denied to connect.")})
    public DeniedWebhookEmbed denied = new DeniedWebhookEmbed();

    // This and the next three sections share one default color and title, and they preset a
    // description where the general sections leave it empty.
    @Comments({@Comment(""), @Comment({
        "Message when the player was denied to connect", "by their Country."})})
    public CountryWebhookEmbed country = new CountryWebhookEmbed();

    @Comments({@Comment(""), @Comment({"Message when the player was denied to connect",
        "by their ASN."})})
    public ASNWebhookEmbed asn = new ASNWebhookEmbed();

    @Comments({@Comment(""), @Comment({"Message when the player was denied to connect",
        "by their ISP."})})
    public ISPWebhookEmbed isp = new ISPWebhookEmbed();

    // Its default field map is the shortest of the six: only player name and IP.
    @Comments({@Comment(""), @Comment({"Message when the player was denied to connect",
        "by IPRange module."})})
    public IPRWebhookEmbed ipr = new IPRWebhookEmbed();

    // Section used when a player passes the check. Its Title and Footer types are nested per
    // section, so changing a default here does not affect the other sections.
    public static class AllowedWebhookEmbed extends OkaeriConfig {

        /**
         * Defaults to on, but the webhook URL below starts empty, so a URL still has to be
         * configured before a message has somewhere to go.
         */
        @Comment("Enable this webhook?")
        public boolean enable = true;

        /**
         * Stored as a plain string; this class does not check that it is a valid URL.
         */
        @Comment({
        "Determine the URL of webhook to send.", "- See the documentation of Discord in how create a", "  webhook."})
        public String webhook = "";

        /**
         * Overrides the display name on the posted message, so the webhook's own name in Discord
         * is not shown.
         */
        @Comments({@Comment(""), @Comment({"Username to show.", "- Determine here a custom username for the webhook."})})
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({"Username to show.", "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        /**
         * Plain message text posted above the embed; an empty string leaves only the embed.
         */
        @Comments({@Comment(""), @Comment({"Determine here the content in the message.", "Set \"\" to disable the content."})})
        public String content = "";

        /**
         * Built from the inner Title class, whose default text says the IP was verified; the
         * denial sections say blocked instead.
         */
        @Comment({"Determine here the title of the embed.", "Set \"\" to disable the title or url."})
        public Title title = new Title();

        /**
         * Empty here and in the denied section, so those embeds rely on the field map for their
         * detail.
         */
        @Comment({"Determine here the description of the embed.", "Set \"\" to disable the description."})
        public String description = "";

        /**
         * The {UUID} token sits inside the URL, so the thumbnail works only where that placeholder
         * gets a value.
         */
        @Comment({"Show thumbnail in the embed.", "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        /**
         * A LinkedHashMap keeps insertion order, so the fields appear in the order the constructor
         * adds them. A HashMap would not keep that order.
         */
        @Comment({"Add fields.", "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        /**
         * A single integer color value. Allowed uses its own value, denied another, and the four
         * module sections share a third.
         */
        @Comments({
            @Comment(""), @Comment("Determine here the color in decimal.")})
        public int color = 5793266;

        @Comment("Determine the footer to use.")
        public Footer footer = new Footer();

        /**
         * Fills the default field map. The keys "1" to "6" are labels that only name the entries;
         * the display order comes from insertion. Putting an existing key again replaces that
         * entry in place.
         */
        public AllowedWebhookEmbed() {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            // With {COUNT_DETECTED} = 2 and {MAX} = 3, this value reads `2`/`3`: the detections
            // against the number of flags that triggers a denial. The backticks make Discord show
            // each number as inline code.
            fields.put("3", new DiscordWHField("Count", "`{COUNT_DETECTED}`/`{MAX}`", true));
            // The placeholder also appears in the field name, so the heading carries the count,
            // for example "Detected (2)".
            fields.put("4", new DiscordWHField("Detected ({COUNT_DETECTED})", "`{DETECTED}`", true));
            fields.put("5", new DiscordWHField("Undetected ({COUNT_UNDETECTED})", "`{UNDETECTED}`", true));
            // Every default field passes inline = true, which lets Discord place them side by side
            // instead of one per row.
            fields.put("6", new DiscordWHField("Country & ASN", "`{GEO_COUNTRY}`/`{GEO_ASN}`", true));
        }

        /**
         * Declared as an inner, non-static class, so each Title instance holds a reference to the
         * AllowedWebhookEmbed that created it.
         */
        public class Title extends OkaeriConfig {

            public String text = "An IP was verified by FoxGate.";
            /**
             * The title URL turns the title text into a link.
             */
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        /**
         * Footer text and small icon shown at the bottom of the embed. Like Title, it is an inner
         * class bound to its enclosing section.
         */
        public class Footer extends OkaeriConfig {

            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }
    }

    // Section used when a player is refused after the service checks. It keeps the same keys and
    // types as the allowed section, so the same posting code can read both.
    public static class DeniedWebhookEmbed extends OkaeriConfig {

        @Comment("Enable this webhook?")
        public boolean enable = true;

        @Comment({
        "Determine the URL of webhook to send.", "- See the documentation of Discord in how create a", "  webhook."})
        public String webhook = "";

        @Comments({@Comment(""), @Comment({"Username to show.", "- Determine here a custom username for the webhook."})})
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({"Username to show.", "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comments({@Comment(""), @Comment({"Determine here the content in the message.", "Set \"\" to disable the content."})})
        public String content = "";

        @Comment({"Determine here the title of the embed.", "Set \"\" to disable the title or url."})
        public Title title = new Title();

        @Comment({"Determine here the description of the embed.", "Set \"\" to disable the description."})
        public String description = "";

        @Comment({"Show thumbnail in the embed.", "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({"Add fields.", "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        @Comments({
            @Comment(""), @Comment("Determine here the color in decimal.")})
        public int color = 15548997;

        @Comment("Determine the footer to use.")
        public Footer footer = new Footer();

        /**
         * Same six default fields as the allowed section, with the detection counts and lists,
         * because a denial is decided from those counts.
         */
        public DeniedWebhookEmbed() {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            fields.put("3", new DiscordWHField("Count", "`{COUNT_DETECTED}`/`{MAX}`", true));
            fields.put("4", new DiscordWHField("Detected ({COUNT_DETECTED})", "`{DETECTED}`", true));
            fields.put("5", new DiscordWHField("Undetected ({COUNT_UNDETECTED})", "`{UNDETECTED}`", true));
            fields.put("6", new DiscordWHField("Country & ASN", "`{GEO_COUNTRY}`/`{GEO_ASN}`", true));
        }

        public class Title extends OkaeriConfig {

            /**
             * The only default that sets this Title apart from the allowed one.
             */
            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        public class Footer extends OkaeriConfig {

            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }
    }

    // Section used when a player is refused by country. The description is preset because a
    // country rule has no detection counts to show.
    public static class CountryWebhookEmbed extends OkaeriConfig {

        @Comment("Enable this webhook?")
        public boolean enable = true;

        @Comment({
        "Determine the URL of webhook to send.", "- See the documentation of Discord in how create a", "  webhook."})
        public String webhook = "";

        @Comments({@Comment(""), @Comment({"Username to show.", "- Determine here a custom username for the webhook."})})
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({"Username to show.", "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comments({@Comment(""), @Comment({"Determine here the content in the message.", "Set \"\" to disable the content."})})
        public String content = "";

        @Comment({"Determine here the title of the embed.", "Set \"\" to disable the title or url."})
        public Title title = new Title();

        @Comment({"Determine here the description of the embed.", "Set \"\" to disable the description."})
        public String description = "A player tried to join from banned country.";

        @Comment({"Show thumbnail in the embed.", "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({"Add fields.", "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        @Comments({
            @Comment(""), @Comment("Determine here the color in decimal.")})
        public int color = 16741120;

        @Comment("Determine the footer to use.")
        public Footer footer = new Footer();

        /**
         * Only three fields: name, IP, and the country and ASN pair that the rule depends on.
         * {GEO_COUNTRY} and {GEO_ASN} are the values the header marks as premium-only.
         */
        public CountryWebhookEmbed() {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            fields.put("3", new DiscordWHField("Country & ASN", "`{GEO_COUNTRY}`/`{GEO_ASN}`", true));
        }

        public class Title extends OkaeriConfig {

            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        public class Footer extends OkaeriConfig {

            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }
    }

    // Section used when a player is refused by ASN. Its layout and defaults match the country
    // section except for the description.
    public static class ASNWebhookEmbed extends OkaeriConfig {

        @Comment("Enable this webhook?")
        public boolean enable = true;

        @Comment({
        "Determine the URL of webhook to send.", "- See the documentation of Discord in how create a", "  webhook."})
        public String webhook = "";

        @Comments({@Comment(""), @Comment({"Username to show.", "- Determine here a custom username for the webhook."})})
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({"Username to show.", "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comments({@Comment(""), @Comment({"Determine here the content in the message.", "Set \"\" to disable the content."})})
        public String content = "";

        @Comment({"Determine here the title of the embed.", "Set \"\" to disable the title or url."})
        public Title title = new Title();

        @Comment({"Determine here the description of the embed.", "Set \"\" to disable the description."})
        public String description = "A player tried to join from banned ASN.";

        @Comment({"Show thumbnail in the embed.", "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({"Add fields.", "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        @Comments({
            @Comment(""), @Comment("Determine here the color in decimal.")})
        public int color = 16741120;

        @Comment("Determine the footer to use.")
        public Footer footer = new Footer();

        /**
         * Reuses the country and ASN field so the blocked ASN appears next to the player's
         * country.
         */
        public ASNWebhookEmbed() {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            fields.put("3", new DiscordWHField("Country & ASN", "`{GEO_COUNTRY}`/`{GEO_ASN}`", true));
        }

        public class Title extends OkaeriConfig {

            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        public class Footer extends OkaeriConfig {

            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }
    }

    // Section used when a player is refused by ISP. Apart from the description, it differs from
    // the country and ASN sections only in its third field.
    public static class ISPWebhookEmbed extends OkaeriConfig {

        @Comment("Enable this webhook?")
        public boolean enable = true;

        @Comment({
        "Determine the URL of webhook to send.", "- See the documentation of Discord in how create a", "  webhook."})
        public String webhook = "";

        @Comments({@Comment(""), @Comment({"Username to show.", "- Determine here a custom username for the webhook."})})
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({"Username to show.", "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comments({@Comment(""), @Comment({"Determine here the content in the message.", "Set \"\" to disable the content."})})
        public String content = "";

        @Comment({"Determine here the title of the embed.", "Set \"\" to disable the title or url."})
        public Title title = new Title();

        @Comment({"Determine here the description of the embed.", "Set \"\" to disable the description."})
        public String description = "A player tried to join from banned ISP.";

        @Comment({"Show thumbnail in the embed.", "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({"Add fields.", "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        @Comments({
            @Comment(""), @Comment("Determine here the color in decimal.")})
        public int color = 16741120;

        @Comment("Determine the footer to use.")
        public Footer footer = new Footer();

        public ISPWebhookEmbed() {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            // The header says {ISP} comes from the ISP module and is only filled when the IP has a
            // cached result.
            fields.put("3", new DiscordWHField("ISP", "`{ISP}`", true));
        }

        public class Title extends OkaeriConfig {

            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        public class Footer extends OkaeriConfig {

            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }
    }

    // Section used when the IP range module refuses a player. The description names the module
    // because the fields do not say which range matched.
    public static class IPRWebhookEmbed extends OkaeriConfig {

        @Comment("Enable this webhook?")
        public boolean enable = true;

        @Comment({
        "Determine the URL of webhook to send.", "- See the documentation of Discord in how create a", "  webhook."})
        public String webhook = "";

        @Comments({@Comment(""), @Comment({"Username to show.", "- Determine here a custom username for the webhook."})})
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({"Username to show.", "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comments({@Comment(""), @Comment({"Determine here the content in the message.", "Set \"\" to disable the content."})})
        public String content = "";

        @Comment({"Determine here the title of the embed.", "Set \"\" to disable the title or url."})
        public Title title = new Title();

        @Comment({"Determine here the description of the embed.", "Set \"\" to disable the description."})
        public String description = "A player tried to join but their IP was banned by IPRanges.";

        @Comment({"Show thumbnail in the embed.", "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({"Add fields.", "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        @Comments({
            @Comment(""), @Comment("Determine here the color in decimal.")})
        public int color = 16741120;

        @Comment("Determine the footer to use.")
        public Footer footer = new Footer();

        /**
         * Two fields only: no detection data or geo lookup belongs to a range match by default.
         * Entries added under new keys show after these two.
         */
        public IPRWebhookEmbed() {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
        }

        public class Title extends OkaeriConfig {

            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        public class Footer extends OkaeriConfig {

            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }
    }
}
