/*
 * Declares the VK notification settings as an okaeri config. Each public field is a key whose
 * initializer is its default value, and the Header, Comment and Comments annotations supply the
 * text written above the file and above each key. The settings have two levels: top-level keys for
 * the key and API version, plus an allowed section held by a nested config class with its own
 * switch, target peer and message template. No logic runs here, and the fields are plain public
 * values read and written directly.
 */
package prideria.foxgate.proxy.common;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * These lines print as-is at the top of the file. Backslashes are doubled only for Java escaping,
 * so the art's columns line up in the output, not in this source.
 */
@Header({
    "                                        ",
    " /\\   /\\/\\ /\\                           ",
    " \\ \\ / / //_/                           ",
    "  \\ V / __ \\                            ",
    "   ___\\/  \\/                          _ ",
    "  / __\\__  _ ____      ____ _ _ __ __| |",
    " / _\\/ _ \\| '__\\ \\ /\\ / / _` | '__/ _` |",
    "/ / | (_) | |   \\ V  V / (_| | | | (_| |",
    "\\/   \\___/|_|    \\_/\\_/ \\__,_|_|  \\__,_|",
    " ",
    "Manage the usage of VK Forwards for sending notifications",
    "to VK platform.",
    "If the player get scanned, the result will be sended",
    "to a private channel using their API with Bots. Useful",
    "for monitoring.",
    " [THIS FEATURE IT'S PAUSED]",
    " ",
    " \uD83D\uDCDA Learn more about tokens in VK:",
    " \uD83D\uDD17 https://dev.vk.com/en/mini-apps/settings/development/keys",
    " ",
    "\uD83D\uDEA9 Supported placeholders for this section:",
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
    " - {GEO_COUNTRY} - Returns the player's country. (Only works with premium version).",
    " - {GEO_ASN} - Return the player's ASN (Only works with premium version).",
    " ",
    "❓ Has questions? Join to the discord server:",
    "- https://discord.community-one.example/",
    "- https://discord.community-two.example/"
})
public class VKWHConfig extends OkaeriConfig{
    // The empty Comment before the block yields a blank separator line above the key, and the
    // later keys repeat this pattern. The empty-string default is the value the comment text ties
    // to the feature being off.
    @Comments({
        @Comment(""),
        @Comment({
            "🚩 Enter here the mini-app key.",
            "   - If you leave this empty, will disable this",
            "     feature.",
            " ",
            "📚 See how to use in:",
            "🔗 https://dev.vk.com/en/mini-apps/settings/overview",
            "📁 Use 'service key' for this field."
        })
    })
    public String miniapp_key = "";

    // The version is held as a String, so a value such as 5.190 keeps its exact digits instead of
    // passing through a floating-point number.
    @Comments({
        @Comment(""),
        @Comment({
            "🚩 Enter version of VK-API to use.",
            " ",
            "⭐ Recommended: '5.199'",
            "📚 Check for reference:",
            "🔗 https://dev.vk.com/en/reference/versions"
        })
    })
    public String version = "5.199";

    // The field starts as a fresh section, so it is never null before loading and the nested
    // defaults exist without any file.
    @Comments({
        @Comment(""),
        @Comment("Message when the player was allowed to connect."),
    })
    public AllowedWebhookEmbed allowed = new AllowedWebhookEmbed();

    // Extending OkaeriConfig makes this class a nested map under the allowed key, with its own
    // annotated fields and comments.
    public static class AllowedWebhookEmbed extends OkaeriConfig {

        @Comment("Enable this forward?")
        public boolean enable = true;

        /**
         * A String rather than a number, so IDs such as -123456789 or 2000000001 keep their exact
         * form. The empty default leaves no peer set.
         */
        @Comment({
            "Enter the peer ID here.",
            " ",
            "➡ For a *user*, simply enter their numeric ID.",
            "➡ For a *group chat*, add '2000000000' to the chat ID.",
            "➡ For a *community/club*, use a negative ID: '-{ID}'.",
            " ",
            "Examples:",
            "  - User: '123456789'",
            "  - Group chat: '2000000001' (Chat ID: 1)",
            "  - Club: '-123456789'"
        })
        public String peer_id = "";

        /**
         * The default is one long string in which %nl% tokens separate the parts, keeping it on a
         * single config line. The brace tokens are the placeholders listed in the header.
         */
        @Comments({
            @Comment(""),
            @Comment({
                "Determine here the content in the message.",
                "- This is required to send the message.",
                " ",
                "➡ Needs to be less than 9000 characters."
            })
        })
        public String text = "*FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been verified by *FoxGate* with a result of `{COUNT_DETECTED}/{MAX}` detected services.%nl%%nl%- Detected in `({COUNT_DETECTED})`: `{DETECTED}`%nl%- Undetected in `({COUNT_UNDETECTED})`: `{UNDETECTED}`%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`";
    }
}
