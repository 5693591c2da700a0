/*
 * Describes the Telegram forwarding section of the configuration as a tree of okaeri-configs
 * objects: the top-level class holds one bot token and six nested sections, one for an allowed
 * connection and five for denials (by detection count, country, ASN, ISP or IP range). The library
 * writes and reads the file from the public fields, taking the field values as defaults and the
 * annotations as comments in the file. Every section class carries the same seven settings and
 * differs only in its default message text.
 */
package prideria.foxgate.proxy.common;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * The header becomes the comment block at the top of the generated file. The placeholders it lists
 * are plain tokens inside the text fields below; this class stores them verbatim and substitutes
 * nothing itself.
 */
@Header({
" _____     _                                ",
"/__   \\___| | ___  __ _ _ __ __ _ _ __ ___  ",
"  / /\\/ _ \\ |/ _ \\/ _` | '__/ _` | '_ ` _ \\ ",
" / / |  __/ |  __/ (_| | | | (_| | | | | | |",
" \\/___\\___|_|\\___|\\__, |_|  \\__,_|_| |_| |_|",
"  / __\\__  _ ____ |___/____ _ _ __ __| |    ",
" / _\\/ _ \\| '__\\ \\ /\\ / / _` | '__/ _` |    ", 
"/ / | (_) | |   \\ V  V / (_| | | | (_| |    ",
"\\/   \\___/|_|    \\_/\\_/ \\__,_|_|  \\__,_|    ",
" ",
"Manage the usage of Telegram Forwards for sending",
"notifications to telegram.",
"If the player get scanned, the result will be sended",
"to a private channel using their API with Bots. Useful",
"for monitoring.",
" ",
" 📚 Learn more about bots in Telegram:",
" 🔗 https://core.telegram.org/bots#how-do-i-create-a-bot",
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
"- https://discord.support.example/",
"- https://discord.team.example/"
})
public class TelegramWHConfig extends OkaeriConfig {
  // The only credential in the tree: no section has its own token, so all six sections post
  // through the same bot and are told apart only by their chat_id and thread_id.
  @Comments({
  @Comment(""),
  @Comment({
  "🚩 Enter here the bot's token.",
  "   - If you leave this empty, will disable this",
  "     feature.",
  " ",
  "📚 See how to use in:",
  "🔗 https://core.telegram.org/bots/webhooks"
  })
  })
  public String bot_token = "";

  // Each section field starts as a new instance, so it is never null before loading and its
  // defaults are what a fresh file gets. The field names become the section keys, so renaming one
  // changes the key in the file.
  @Comments({
  @Comment(""),
  @Comment("Message when the player was allowed to connect.")
  })
  public AllowedWebhookEmbed allowed = new AllowedWebhookEmbed();

  // Covers denial by detection count; its default text reports {COUNT_DETECTED}/{MAX}, so two
  // detections against a maximum of two render as `2/2`.
  @Comments({
  @Comment(""),
  @Comment("Message when the player was denied to connect.")
  })
  public DeniedWebhookEmbed denied = new DeniedWebhookEmbed();

  // The country, ASN, ISP and IP-range sections follow the same pattern, each with a default text
  // that names only its own reason.
  @Comments({
  @Comment(""),
  @Comment({"Message when the player was denied to connect", "by their Country."})
  })
  public CountryWebhookEmbed country = new CountryWebhookEmbed();

  // Its default text shows the same country and ASN lines as the country section and changes only
  // the stated reason.
  @Comments({
  @Comment(""),
  @Comment({"Message when the player was denied to connect", "by their ASN."})
  })
  public ASNWebhookEmbed asn = new ASNWebhookEmbed();

  // Its default text names {ISP} and none of the geo placeholders.
  @Comments({
  @Comment(""),
  @Comment({"Message when the player was denied to connect", "by their ISP."})
  })
  public ISPWebhookEmbed isp = new ISPWebhookEmbed();

  // Its default text uses only {NAME} and {IP}.
  @Comments({
  @Comment(""),
  @Comment({"Message when the player was denied to connect", "by IPRange module."})
  })
  public IPRWebhookEmbed ipr = new IPRWebhookEmbed();

  // A static nested OkaeriConfig, so it is written as a sub-section under its parent's key. The
  // six section classes repeat the same fields rather than sharing a base type, so a setting added
  // to one must be copied into each to keep the sections alike.
  public static class AllowedWebhookEmbed extends OkaeriConfig {
    /**
     * Defaults to true in every section; the switch is per section and independent of the shared
     * bot_token.
     */
    @Comment("Enable this forward?")
    public boolean enable = true;

    @Comment({
    "Enter here the channel to send the alert.",
    "- Must be unique identifier for the target chat or",
    "  username of the target channel, ex. '@channel'"
    })
    public String chat_id = "";

    /**
     * A text block whose closing quotes sit on the content line, so the four-space indent is
     * stripped and the value is a single line with no trailing newline. Line breaks are written as
     * the %nl% token instead, and the asterisk and backtick spans are the bold and code markup of
     * the default MarkdownV2 mode.
     */
    @Comments({
    @Comment(""),
    @Comment({
    "Determine here the content in the message.",
    "- This is required to send the message."
    })
    })
    public String text = """
    *FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been verified by *FoxGate* with a result of `{COUNT_DETECTED}/{MAX}` detected services.%nl%%nl%- Detected in `({COUNT_DETECTED})`: `{DETECTED}`%nl%- Undetected in `({COUNT_UNDETECTED})`: `{UNDETECTED}`%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`""";

    /**
     * A String rather than a number, so the empty value can mean unset without a sentinel number.
     */
    @Comment({
    "Determine here the thread message ID to send.",
    "Set \"\" to disable this feature.",
    " ",
    "- Use this in case you want send in different",
    "  channel-thread to separate. This must be",
    "  unique identifier for the target message thread",
    "  (topic) of the forum; for forum supergroups only."
    })
    public String thread_id = "";

    /**
     * Like nosound, it defaults to true, so messages start out both protected and silent.
     */
    @Comments({
    @Comment(""),
    @Comment({
    "Protect the message for privacy?",
    "Protects the contents of the sent message from",
    "forwarding and saving."
    })
    })
    public boolean protection = true;

    @Comment({
    "Disable notification sound?",
    "Sends the message silently. Users will receive a",
    "notification with no sound."
    })
    public boolean nosound = true;

    /**
     * A free string rather than an enum, so any value loads without error. The default texts use
     * MarkdownV2 markup, so switching to HTML means rewriting the text as well.
     */
    @Comment({
    "Determine the mode of parsing.",
    "Values can be:",
    "- MarkdownV2 (Recommended)",
    "- HTML",
    "- Markdown",
    " ",
    "📚 Note: Invalid value go to use \"MarkdownV2\".",
    "🔗 https://core.telegram.org/bots/api#formatting-options"
    })
    public String parsemode = "MarkdownV2";
  }

  // Same seven fields and defaults as the allowed section; only the default text changes, saying
  // the player was blocked rather than verified.
  public static class DeniedWebhookEmbed extends OkaeriConfig {
    @Comment("Enable this forward?")
    public boolean enable = true;

    @Comment({
    "Enter here the channel to send the alert.",
    "- Must be unique identifier for the target chat or",
    "  username of the target channel, ex. '@channel'"
    })
    public String chat_id = "";

    /**
     * Uses the same single-line text-block layout as the allowed text and keeps the detected and
     * undetected service lists.
     */
    @Comments({
    @Comment(""),
    @Comment({
    "Determine here the content in the message.",
    "- This is required to send the message."
    })
    })
    public String text = """
    *FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for a result of `{COUNT_DETECTED}/{MAX}` detected services.%nl%%nl%- Detected in `({COUNT_DETECTED})`: `{DETECTED}`%nl%- Undetected in `({COUNT_UNDETECTED})`: `{UNDETECTED}`%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`""";

    /**
     * Set per section, so each outcome can go to its own topic of one forum chat.
     */
    @Comment({
    "Determine here the thread message ID to send.",
    "Set \"\" to disable this feature.",
    " ",
    "- Use this in case you want send in different",
    "  channel-thread to separate. This must be",
    "  unique identifier for the target message thread",
    "  (topic) of the forum; for forum supergroups only."
    })
    public String thread_id = "";

    @Comments({
    @Comment(""),
    @Comment({
    "Protect the message for privacy?",
    "Protects the contents of the sent message from",
    "forwarding and saving."
    })
    })
    public boolean protection = true;

    @Comment({
    "Disable notification sound?",
    "Sends the message silently. Users will receive a",
    "notification with no sound."
    })
    public boolean nosound = true;

    @Comment({
    "Determine the mode of parsing.",
    "Values can be:",
    "- MarkdownV2 (Recommended)",
    "- HTML",
    "- Markdown",
    " ",
    "📚 Note: Invalid value go to use \"MarkdownV2\".",
    "🔗 https://core.telegram.org/bots/api#formatting-options"
    })
    public String parsemode = "MarkdownV2";
  }

  // The same fields again; here the reason is the player's country rather than a service count.
  public static class CountryWebhookEmbed extends OkaeriConfig {
    @Comment("Enable this forward?")
    public boolean enable = true;

    @Comment({
    "Enter here the channel to send the alert.",
    "- Must be unique identifier for the target chat or",
    "  username of the target channel, ex. '@channel'"
    })
    public String chat_id = "";

    /**
     * Omits the detection counts and lists and keeps only the {GEO_COUNTRY} and {GEO_ASN} lines.
     */
    @Comments({
    @Comment(""),
    @Comment({
    "Determine here the content in the message.",
    "- This is required to send the message."
    })
    })
    public String text = """
    *FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for their country.%nl%%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`""";

    @Comment({
    "Determine here the thread message ID to send.",
    "Set \"\" to disable this feature.",
    " ",
    "- Use this in case you want send in different",
    "  channel-thread to separate. This must be",
    "  unique identifier for the target message thread",
    "  (topic) of the forum; for forum supergroups only."
    })
    public String thread_id = "";

    @Comments({
    @Comment(""),
    @Comment({
    "Protect the message for privacy?",
    "Protects the contents of the sent message from",
    "forwarding and saving."
    })
    })
    public boolean protection = true;

    @Comment({
    "Disable notification sound?",
    "Sends the message silently. Users will receive a",
    "notification with no sound."
    })
    public boolean nosound = true;

    @Comment({
    "Determine the mode of parsing.",
    "Values can be:",
    "- MarkdownV2 (Recommended)",
    "- HTML",
    "- Markdown",
    " ",
    "📚 Note: Invalid value go to use \"MarkdownV2\".",
    "🔗 https://core.telegram.org/bots/api#formatting-options"
    })
    public String parsemode = "MarkdownV2";
  }

  // Identical in shape to the country section, with the ASN as the stated reason.
  public static class ASNWebhookEmbed extends OkaeriConfig {
    @Comment("Enable this forward?")
    public boolean enable = true;

    @Comment({
    "Enter here the channel to send the alert.",
    "- Must be unique identifier for the target chat or",
    "  username of the target channel, ex. '@channel'"
    })
    public String chat_id = "";

    /**
     * Shows the same two geo lines as the country text.
     */
    @Comments({
    @Comment(""),
    @Comment({
    "Determine here the content in the message.",
    "- This is required to send the message."
    })
    })
    public String text = """
    *FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for their ASN.%nl%%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`""";

    @Comment({
    "Determine here the thread message ID to send.",
    "Set \"\" to disable this feature.",
    " ",
    "- Use this in case you want send in different",
    "  channel-thread to separate. This must be",
    "  unique identifier for the target message thread",
    "  (topic) of the forum; for forum supergroups only."
    })
    public String thread_id = "";

    @Comments({
    @Comment(""),
    @Comment({
    "Protect the message for privacy?",
    "Protects the contents of the sent message from",
    "forwarding and saving."
    })
    })
    public boolean protection = true;

    @Comment({
    "Disable notification sound?",
    "Sends the message silently. Users will receive a",
    "notification with no sound."
    })
    public boolean nosound = true;

    @Comment({
    "Determine the mode of parsing.",
    "Values can be:",
    "- MarkdownV2 (Recommended)",
    "- HTML",
    "- Markdown",
    " ",
    "📚 Note: Invalid value go to use \"MarkdownV2\".",
    "🔗 https://core.telegram.org/bots/api#formatting-options"
    })
    public String parsemode = "MarkdownV2";
  }

  // The same fields; its text is built around the {ISP} placeholder.
  public static class ISPWebhookEmbed extends OkaeriConfig {
    @Comment("Enable this forward?")
    public boolean enable = true;

    @Comment({
    "Enter here the channel to send the alert.",
    "- Must be unique identifier for the target chat or",
    "  username of the target channel, ex. '@channel'"
    })
    public String chat_id = "";

    /**
     * Apart from name and IP, its only placeholder is {ISP}, so none of the service counts or geo
     * values appear.
     */
    @Comments({
    @Comment(""),
    @Comment({
    "Determine here the content in the message.",
    "- This is required to send the message."
    })
    })
    public String text = """
    *FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for their ISP.%nl%%nl%- ISP: `{ISP}`""";

    @Comment({
    "Determine here the thread message ID to send.",
    "Set \"\" to disable this feature.",
    " ",
    "- Use this in case you want send in different",
    "  channel-thread to separate. This must be",
    "  unique identifier for the target message thread",
    "  (topic) of the forum; for forum supergroups only."
    })
    public String thread_id = "";

    @Comments({
    @Comment(""),
    @Comment({
    "Protect the message for privacy?",
    "Protects the contents of the sent message from",
    "forwarding and saving."
    })
    })
    public boolean protection = true;

    @Comment({
    "Disable notification sound?",
    "Sends the message silently. Users will receive a",
    "notification with no sound."
    })
    public boolean nosound = true;

    @Comment({
    "Determine the mode of parsing.",
    "Values can be:",
    "- MarkdownV2 (Recommended)",
    "- HTML",
    "- Markdown",
    " ",
    "📚 Note: Invalid value go to use \"MarkdownV2\".",
    "🔗 https://core.telegram.org/bots/api#formatting-options"
    })
    public String parsemode = "MarkdownV2";
  }

  // The last of the six section classes, for players blocked by the IP range module.
  public static class IPRWebhookEmbed extends OkaeriConfig {
    @Comment("Enable this forward?")
    public boolean enable = true;

    @Comment({
    "Enter here the channel to send the alert.",
    "- Must be unique identifier for the target chat or",
    "  username of the target channel, ex. '@channel'"
    })
    public String chat_id = "";

    /**
     * The shortest default: one sentence after the heading, with {NAME} and {IP} as its only
     * placeholders, so no line-break token follows it.
     */
    @Comments({
    @Comment(""),
    @Comment({
    "Determine here the content in the message.",
    "- This is required to send the message."
    })
    })
    public String text = """
    *FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for being banned in IPRange module.""";

    @Comment({
    "Determine here the thread message ID to send.",
    "Set \"\" to disable this feature.",
    " ",
    "- Use this in case you want send in different",
    "  channel-thread to separate. This must be",
    "  unique identifier for the target message thread",
    "  (topic) of the forum; for forum supergroups only."
    })
    public String thread_id = "";

    /**
     * A plain boolean with no link to the other sections, so turning it off here leaves their
     * protection unchanged.
     */
    @Comments({
    @Comment(""),
    @Comment({
    "Protect the message for privacy?",
    "Protects the contents of the sent message from",
    "forwarding and saving."
    })
    })
    public boolean protection = true;

    @Comment({
    "Disable notification sound?",
    "Sends the message silently. Users will receive a",
    "notification with no sound."
    })
    public boolean nosound = true;

    /**
     * This section's text has no markup beyond the bold heading and the code-formatted IP, so it
     * reads the same under MarkdownV2 and Markdown.
     */
    @Comment({
    "Determine the mode of parsing.",
    "Values can be:",
    "- MarkdownV2 (Recommended)",
    "- HTML",
    "- Markdown",
    " ",
    "📚 Note: Invalid value go to use \"MarkdownV2\".",
    "🔗 https://core.telegram.org/bots/api#formatting-options"
    })
    public String parsemode = "MarkdownV2";
  }
}
