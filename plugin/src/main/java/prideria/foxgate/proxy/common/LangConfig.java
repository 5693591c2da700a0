/*
 * Holds the default text for the plugin's chat, console and kick messages as an okaeri-configs
 * object, whose public fields map to keys in a language file. The root class has one
 * MessageSection field. MessageSection has one field per feature, each a nested OkaeriConfig
 * subclass whose String fields are the messages. The nesting of the classes gives the nesting of
 * keys, as in message.whitelist.info. @Header, @Comment and @Comments only add comment text around
 * keys, while @CustomKey changes the key a field is stored under. The classes carry no logic, and
 * the {TOKEN} placeholders and MiniMessage tags in each value are plain text here.
 */
package prideria.foxgate.proxy.common;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.CustomKey;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;

/**
 * These lines are written as the comment header at the top of the file. Each \\ in the art stands
 * for one backslash in the output, and the doubling is Java escaping that must stay for the
 * drawing to keep its shape.
 */
@Header({
  "                                            ",
  "  /\\/\\   ___  ___ ___  __ _  __ _  ___  ___ ",
  " /    \\ / _ \\/ __/ __|/ _` |/ _` |/ _ \\/ __|",
  "/ /\\/\\ \\  __/\\__ \\__ \\ (_| | (_| |  __/\\__ \\",
  "\\/    \\/\\___||___/___/\\__,_|\\__, |\\___||___/",
  "                            |___/           ",
  " ",
  "🔨 Configure the plugins messages.",
  "You can use MiniMessage in this section. This also works with",
  "legacy bukkit colors, but isn't recommended, because of",
  "an incompatibility!",
  "Also, PlaceholderAPI is supported.",
  " ",
  "📷 Viewer:",
  "https://webui.advntr.dev/",
  " ",
  "📚 Format:",
  "https://docs.papermc.io/adventure/minimessage/format/",
})
public class LangConfig extends OkaeriConfig {

  // Every message sits under this single section, so file keys start with message, as in
  // message.kick.vpn.
  public MessageSection message = new MessageSection();


  // Each nested OkaeriConfig field below becomes its own subsection. A field's initializer is its
  // default text.
  public static class MessageSection extends OkaeriConfig {

      /**
       * The placeholder list is comment text written above the kick key. In the defaults below,
       * each token is literal text in braces. Keep a token's exact spelling and case when editing
       * a message, because nothing in this class ties the text to the names.
       */
      @Comments({
        // The empty comment adds a blank comment line before the kick documentation.
        @Comment(""),
        @Comment({
          "Kick message when the plugin blocks a player.",
          " ",
          "{PLAYER} - Returns the player's name.",
          "{IP} - Returns the player's IP.",
          "{UUID} - Returns the player's UUID. (BungeeCord doesn't support this)",
          "{ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
          "{HOSTNAME} - Returns the Hostname of the IP, (in case it's cached/IP), from ISP Module.",
          "{COUNTRY} - Returns the player's country. (Only works with premium version).",
          "{ASN} - Return the player's ASN (Only works with premium version).",
        })
      })
      public KickSection kick = new KickSection();

      
      /**
       * NotifySection has keys for vpn, isp, iprange, bogon, country and asn. It has none for
       * iplimiter or checking, although KickSection has both.
       */
      @Comment("Notification when a player is kicked. You can prevent this message by leaving it blank.")
      public NotifySection notify = new NotifySection();

      
      /**
       * BlockedSection has keys for isp, iprange, bogon, country and asn. Like NotifySection, it
       * has no vpn, iplimiter or checking entry.
       */
      @Comment("Message to show when a player it's blocked by a module. (For status command)")
      public BlockedSection blocked = new BlockedSection();



      /**
       * This message spells its tokens in lowercase ({service}, {player}, {error}), unlike the
       * uppercase {IP} and {ISP} used in the kick texts. An edit should copy each token exactly as
       * it is written.
       */
      @Comment({
        "This will only show up in the console.",
        "This can help with debug in case a service is not working correctly.",
        "You can prevent this message by leaving it blank."
      })
      public String error = "{prefix} Error while verifying VPN with <aqua>\"{service}\"</aqua> and <yellow>{player}</yellow>: {error}";


      /**
       * The trailing <reset> closes the bold and colours opened in the prefix, so text that
       * follows {prefix} does not inherit the prefix style.
       */
      @Comment("Determine the message prefix for the plugin.")
      public String prefix = "<yellow><bold>FGT</bold></yellow><dark_gray> ►<reset>";

      public HelpSection help = new HelpSection();
      /**
       * AltsSection and WhitelistSection are the only sections that hold date patterns, and only
       * AltsSection holds time-unit words.
       */
      public AltsSection alts = new AltsSection();
      /**
       * Each field name is its key in the file, so renaming a field stops it reading the value
       * that existing files store under the old name.
       */
      public AddRemoveSection add_remove = new AddRemoveSection();
      public CheckSection check = new CheckSection();
      /**
       * The key is the field name as written, so this one is clearcache with no underscore, while
       * add_remove keeps its underscore.
       */
      public ClearCacheSection clearcache = new ClearCacheSection();
      public DBSection db = new DBSection();
      public DebugSection debug = new DebugSection();
      public ReloadSection reload = new ReloadSection();
      public StatusSection status = new StatusSection();
      public UpdateSection update = new UpdateSection();
      public VerboseSection verbose = new VerboseSection();
      public WhitelistSection whitelist = new WhitelistSection();
      /**
       * The usage text of this section lists the subcommands dwdebug and tgdebug, not the key name
       * predebug. The help entry for it sits under help.predebug.
       */
      public PredebugSection predebug = new PredebugSection();



      /**
       * Every kick message opens with the same red cross and blocked-by header and carries the
       * same help line. Changing that shared wording means editing each of the eight fields one by
       * one.
       */
      public static class KickSection extends OkaeriConfig {

        /**
         * In Java source, \\n is an escaped backslash. The stored text holds a backslash followed
         * by n, not a line break, and the same is true for every message in this class that uses
         * it.
         */
        public String vpn = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n<white>Your connection was denied for being VPN or Proxy.\\n<gray>Try disabling first your VPN/proxy before joining.</gray>\\n\\n<gold>Is this an error?</gold> <white>Join our discord server.\\n<aqua><underlined>community.example\\n\\n<gray>{IP} - {ISP} ({ASN})</gray>\\n<dark_gray>Module: Services</dark_gray>";
        /**
         * Apart from bogon and checking, each kick text ends with a dark gray Module line that
         * names the check which blocked the player. Here it is IPLimiter, and in vpn it is
         * Services.
         */
        public String iplimiter = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n<white>Your connection was denied for joining.\\n<gray>We found too much connections in your same IP.</gray>\\n\\n<gold>Is this an error?</gold> <white>Join our discord server.\\n<aqua><underlined>community.example\\n\\n<gray>{IP} - {ISP} ({ASN})</gray>\\n<dark_gray>Module: IPLimiter</dark_gray>";
        /**
         * {ISP} appears twice in this message: once in the light purple sentence and once in the
         * gray footer line shared with the other kick texts.
         */
        public String isp = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n<white>Your connection was denied for being malicious.\\n<gray>The Internet Service Provider \"<light_purple>{ISP}</light_purple>\" that you use it's forbidden in this server.</gray>\\n\\n<gold>Is this an error?</gold> <white>Join our discord server.\\n<aqua><underlined>community.example\\n\\n<gray>{IP} - {ISP} ({ASN})</gray>\\n<dark_gray>Module: ISPFilter</dark_gray>";
        /**
         * This is the only kick text whose reason sentence names no placeholder. Only the common
         * footer shows the IP data.
         */
        public String iprange = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n<white>Your connection was denied for being malicious.\\n<gray>The IP are in a blacklist in our database for being in a malicious range.</gray>\\n\\n<gold>Is this an error?</gold> <white>Join our discord server.\\n<aqua><underlined>community.example\\n\\n<gray>{IP} - {ISP} ({ASN})</gray>\\n<dark_gray>Module: IPRange</dark_gray>";
        /**
         * This message and checking are the only kick messages that end without the {IP} - {ISP}
         * ({ASN}) line.
         */
        public String bogon = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n<white>Your connection was denied for being bogon.\\n<gray>The IP are considered a bogon, private network.</gray>\\n\\n<gold>Is this an error?</gold> <white>Join our discord server.\\n<aqua><underlined>community.example";
        /**
         * {COUNTRY} appears in the reason sentence, wrapped in light purple tags. The footer still
         * shows {ASN} rather than the country.
         */
        public String country = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n<white>Your connection was denied for being malicious.\\n<gray>The country that you are \"<light_purple>{COUNTRY}</light_purple>\" it's forbidden in this server.</gray>\\n\\n<gold>Is this an error?</gold> <white>Join our discord server.\\n<aqua><underlined>community.example\\n\\n<gray>{IP} - {ISP} ({ASN})</gray>\\n<dark_gray>Module: Country</dark_gray>";
        /**
         * The reason sentence quotes {ASN}, and the footer repeats it in parentheses after {ISP}.
         */
        public String asn = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n<white>Your connection was denied for being VPN or Proxy.\\n<gray>The Internet Service Provider ASN \"<light_purple>{ASN}</light_purple>\" it's a known VPN or Tor provider.</gray>\\n\\n<gold>Is this an error?</gold> <white>Join our discord server.\\n<aqua><underlined>community.example\\n\\n<gray>{IP} - {ISP} ({ASN})</gray>\\n<dark_gray>Module: ASN</dark_gray>";
        
        @Comment({
          "Some placeholders don't work in this message because it's used to kick",
          "the player when they try to join and their IP is still being verified in",
          "a pre-check. This prevents duplicate verification until the previous",
          "one is complete."
        })
        public String checking = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n<white>We're checking your connection.\\n<gray>FoxGate it's scanning your connection, please wait a few seconds.</gray>\\n\\n<gold>Is this an error?</gold> <white>Join our discord server.\\n<aqua><underlined>community.example";
      }

      /**
       * These lines mix lowercase {player} with uppercase {IP}, {ISP}, {COUNTRY} and {ASN}. Both
       * spellings appear in the defaults, so a translation must keep each one as written.
       */
      public static class NotifySection extends OkaeriConfig {

        /**
         * {prefix} is a plain token inside the text. Nothing in this class copies the prefix field
         * into it.
         */
        public String vpn = "{prefix} <aqua>{player} <gray>was detected using a VPN and was kicked! <green>({IP})";
        public String isp = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted ISP: <aqua>{ISP}</aqua>! <green>({IP})";
        public String iprange = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange! <green>({IP})";
        /**
         * Unlike the other notify texts, which end with the IP in green parentheses, this one
         * places {IP} inside the sentence before the closing exclamation mark.
         */
        public String bogon = "{prefix} <aqua>{player} <gray>tried to join from a bogon IP: <green>{IP}</green>!";
        public String country = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted country: <aqua>{COUNTRY}</aqua>! <green>({IP})";
        public String asn = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted ASN: <aqua>{ASN}</aqua>! <green>({IP})";
        
      }

      /**
       * These are short status fragments with one opening gold tag, no {prefix} and no
       * placeholders. They differ from the command replies, which all start with {prefix}.
       */
      public static class BlockedSection extends OkaeriConfig {

        public String isp = "<gold>Blocked by their ISP.";
        public String iprange = "<gold>Blocked by their IPRange.";
        public String bogon = "<gold>Blocked for Bogon IP.";
        public String country = "<gold>Blocked by their Country.";
        public String asn = "<gold>Blocked by their ASN.";

      }



      /**
       * Each value is plain text without tags or {prefix}. Add and remove have separate help keys
       * here, while their command replies share one AddRemoveSection.
       */
      public static class HelpSection extends OkaeriConfig {

        /**
         * The help keys follow subcommand names, so this section covers add, alts, check,
         * clearcache, db, debug, reload, remove, status, update, verbose, whitelist and predebug.
         */
        public String add = "Add a IP to the database.";
        public String alts = "Check all users in one IP.";
        public String check = "Check an external IP and save in database.";
        public String clearcache = "Clear the cache file of saved usernames.";
        public String db = "Purge or reconnect the database.";
        public String debug = "Debug FoxGate in the console.";
        public String reload = "Reload configuration file.";
        public String remove = "Remove an IP from the database.";
        public String status = "View information about a cached IP in the database.";
        public String update = "Automatically updates plugin components for you.";
        public String verbose = "Enable/disable verbose mode.";
        public String whitelist = "Whitelist a user or IP.";
        public String predebug = "(Premium) Send a discord webhook or telegram forward to test how they look.";

      }

      /**
       * This section combines reply lines, a per-name output line, date settings and time-unit
       * words, all of which the alts output can use.
       */
      public static class AltsSection extends OkaeriConfig {

        /**
         * The same invalidip text appears in AltsSection, AddRemoveSection and CheckSection. Each
         * copy is its own key, so changing one leaves the others as they are.
         */
        public String invalidip = "{prefix} {IP}<red> is not a valid IP/Username!";
        public String invalidcheck = "{prefix} {IP}<red> we cannot find the IP/user request from cache!";
        public String checking = "{prefix} {IP}<yellow> checking for alts...";

        /**
         * The <reset> after the dark gray marker keeps {NAME} from inheriting the marker's colour.
         * The trailing {SIMILAR} comes last so that an empty value leaves only a space at the end.
         */
        @Comment({
          "Here you can find these placeholders:",
          " ",
          "{NAME} - Returns the player's names. (only for 'output')",
          "{IP} - Returns the player's IP.",
          "{ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
          "{ALTS} - Returns the alts from the User/IP.",
          "{OUTPUT} - Returns the format of 'output'.",
          "{TIME} - Returns the last time. (only for 'output')",
          "{TIME_AGO} - Returns the last time ago. (only for 'output')",
          "{COUNTRY} - Returns the IP's country. (Only works with premium version).",
          "{ASN} - Return the IP's ASN (Only works with premium version).",
          "{SIMILAR} - Display similar if was found with dynamic IP, otherwise will be blank.",
        })
        public String output = " <dark_gray>▪</dark_gray> <reset>{NAME} - Last connection: {TIME} <dark_gray>(</dark_gray>{TIME_AGO}<dark_gray>)</dark_gray> {SIMILAR}";

        /**
         * This message uses {GEO_ASN} and {GEO_COUNTRY}, while the kick messages use {ASN} and
         * {COUNTRY}. Each token name belongs to the message whose comment lists it.
         */
        public String info = " \\n <green>Viewing Alts of <aqua>{IP}\\n <dark_gray>▪ <white>ISP: <light_purple>{ISP}</light_purple>\\n <dark_gray>▪ <white>Alts:\\n {ALTS}\\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \\n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \\n ";
        
        /**
         * Pattern letters are case sensitive: MM is the month and mm the minute, and HH is a 0-23
         * hour, so 3 PM prints as 15. A letter SimpleDateFormat does not know makes it throw
         * IllegalArgumentException.
         */
        @Comment({
          "View about the format date here:",
          "https://docs.oracle.com/javase/8/docs/api/java/text/SimpleDateFormat.html",
        })
        public String format = "yyyy-MM-dd HH:mm:ss";

        /**
         * Singular and plural words are separate keys, so a language whose plural is not formed by
         * adding s can set each form.
         */
        public String day = "day";
        /**
         * The unit words contain no tags and no spaces, so any padding or colour around them has
         * to come from the text that uses them.
         */
        public String hour = "hour";
        public String minute = "minute";
        public String second = "second";

        /**
         * The plural forms sit in the same section with a plural_ prefix. For English each default
         * is simply the singular plus s, but the keys are independent.
         */
        public String plural_day = "days";
        public String plural_hour = "hours";
        public String plural_minute = "minutes";
        public String plural_second = "seconds";

        /**
         * The command argument is quoted so that an IPv6 address in {IP}, which contains colons,
         * is not split into extra MiniMessage tag arguments. The \" escapes put plain double
         * quotes into the string.
         */
        public String similar = "<click:run_command:\"/foxgate alts {IP}\"><hover:show_text:\"Click for see alts.\"><gold>[Similar]</gold></hover></click>";
        /**
         * This uses the same quoting as similar, so the status command receives the whole address
         * even when it contains colons.
         */
        public String online = "<click:run_command:\"/foxgate status {IP}\"><hover:show_text:\"Click for checking status.\"><green>Online</green></hover></click>";

      }

      /**
       * One section serves both add and remove. already covers both directions with the wording
       * added/removed, while add and remove each get their own success line.
       */
      public static class AddRemoveSection extends OkaeriConfig {

        public String invalidip = "{prefix} {IP}<red> is not a valid IP/Username!";
        public String already = "{prefix} {IP}<red> is already added/removed from the database!";
        public String add = "{prefix} {IP}<green> has been added to the dabatase!";
        /**
         * This line has two spaces after the equals sign. That is source formatting only and does
         * not change the stored value.
         */
        public String remove =  "{prefix} {IP}<green> has been removed from the database!";

      }

      /**
       * The replies cover one check from start to finish: checking while it runs, checked when it
       * ends, cached when the IP is already stored, and pre-checking when another scan of the same
       * IP is still running.
       */
      public static class CheckSection extends OkaeriConfig {

        public String invalidip = "{prefix} {IP}<red> is not a valid IP/Username!";
        /**
         * The click command is wrapped in escaped double quotes, as in alts.similar, so an IPv6
         * {IP} reaches the status command whole.
         */
        public String cached = "{prefix} {IP}<yellow> is already cached in the database. You can <white><underlined><click:run_command:\"/foxgate status {IP}\">click here to view information saved in the database</click></underlined></white>.";
        public String checking = "{prefix} <yellow>Checking <white>{IP}<yellow>...";
        /**
         * The same status command is offered twice: once as plain gray text and once as a
         * clickable link.
         */
        public String checked = "{prefix} {IP}<green> was successfully checked, view the information obtained in the database with the command <gray>(/foxgate status)</gray> or <white><underlined><click:run_command:\"/foxgate status {IP}\">click here</click></underlined></white>.";

        @CustomKey("pre-checking")
        public String pre_checking = "{prefix} {IP}<yellow> is being scanned for a previous check, wait for the results first before running another in this same IP.";

      }

      /**
       * This section uses the purging, purging_correctly and purging_problem pattern, which
       * DBSection and WhitelistSection repeat for their own purge actions.
       */
      public static class ClearCacheSection extends OkaeriConfig {

        public String purging = "{prefix} <white>We are <yellow>purging</yellow> the cache file...";
        public String purging_correctly = "{prefix} <green>The cache file has been purged.";
        public String purging_problem = "{prefix} <red>Error while trying to purge the cache file. Check the console.";

      }

      /**
       * There are two actions, each with three messages: reconnecting, reconnect_correctly and
       * reconnect_problem, then purging, purging_correctly and purging_problem. invalid_usage
       * names both actions.
       */
      public static class DBSection extends OkaeriConfig {

        public String invalid_usage = "{prefix} Use the command <aqua>/foxgate db <purge/reconnect><reset>.";
        public String reconnecting = "{prefix} <yellow>Trying to reconnecting to the database...";
        public String reconnect_correctly = "{prefix} <green>The database was reconnected to.";
        public String reconnect_problem = "{prefix} <red>Error while trying to reconnect to the database. Check the console.";
        public String purging = "{prefix} <yellow>Trying to purging the database...";
        public String purging_correctly = "{prefix} <green>The database has been purged.";
        public String purging_problem = "{prefix} <red>Error while trying to purge the database. Check the console.";
      
      }

      public static class DebugSection extends OkaeriConfig {

        /**
         * The enable and disable texts differ only in colour and wording. Neither one has a
         * placeholder besides {prefix}.
         */
        public String enable = "{prefix} <green>Enabled debug mode. Check the console.";
        public String disable = "{prefix} <red>Disabled debug mode.";
      
      }

      public static class ReloadSection extends OkaeriConfig {

        /**
         * This section holds one field, whose key inside the section is also named message, giving
         * message.reload.message in the file.
         */
        public String message = "{prefix} <green>The configuration file has been reloaded.";
      
      }

      /**
       * detected and undetected hold only colour tags, while none through saved are short coloured
       * words. None of them carries {prefix}, unlike the lines that start with {prefix}.
       */
      public static class StatusSection extends OkaeriConfig {

        /**
         * This reply accepts only an IP, while the other invalidip texts say IP/Username.
         */
        public String invalidip = "{prefix} {IP}<red> is not a valid IP!";

        @Comment({
          "Here you can find new placeholders only for this message:",
          " ",
          "{DETECTED} - Return only the services that detected a VPN with an IP.",
          "{UNDETECTED} - Return only the services that didn't detect a VPN with an IP.",
          "{LIST} - Return both lists, but with different colors (customizable).",
          "{MAX} - Return the maximum number of flags required to deny access to a player.",
          "{COUNT_DETECTED} - Return the number of services that a player's IP has been detected with.",
          "{COUNT_UNDETECTED} - Return the number of services that a player's IP hasn't been detected with.",
          "{STATUS} - Return the status of the player.",
          "{ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
          "{HOSTNAME} - Returns the Hostname of the IP, (in case it's cached/IP), from ISP Module.",
          "{GEO_COUNTRY} - Returns the player's country. (Only works with premium version).",
          "{GEO_ASN} - Return the player's ASN (Only works with premium version).",
        })
        public String detected = "<red>";
        /**
         * Like detected, this holds only an opening colour tag with no text. These are the two
         * customizable colours the {LIST} description refers to.
         */
        public String undetected = "<green>";
        /**
         * none through saved each begin with a single colour tag, red for none, no_cached and
         * deny, green for allow and yellow for saved, and each ends with a period.
         */
        public String none = "<red>None.";
        public String no_cached = "<red>Not cached in the database.";
        public String allow = "<green>Verified.";
        public String deny = "<red>Blocked.";
        public String saved = "<yellow>Scanned.";
        /**
         * With 2 detecting services and a maximum of 3, the status line reads (2/3).
         * {COUNT_DETECTED} appears twice, once in that ratio and once after Detected.
         */
        public String info = " \\n <green>Viewing status of <aqua>{IP}\\n <dark_gray>▪ <white>ISP: <light_purple>{ISP}</light_purple>\\n <dark_gray>▪ <white>Hostname: <yellow>{HOSTNAME}</yellow>\\n <dark_gray>▪ <white>Status: {STATUS} <yellow>({COUNT_DETECTED}/{MAX})</yellow>\\n    <white>Undetected: <green>{COUNT_UNDETECTED} <dark_gray>❙ <white>Detected: <red>{COUNT_DETECTED} \\n <dark_gray>▪ <white>Services: {LIST}\\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \\n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \\n ";
      
      }

      /**
       * There are four download pairs: downloading_ and downloaded_ for asn, ranges, hostnames and
       * jar. The usage text offers plugin where the keys say jar, and the jar texts speak of the
       * plugin.
       */
      public static class UpdateSection extends OkaeriConfig {

        /**
         * The command is enclosed in single apostrophes drawn in dark gray, and the closing
         * <reset> stops the tags from running into anything appended.
         */
        public String invalid_usage = "{prefix} Use the command <dark_gray>'</dark_gray>/fg update <green><asn/plugin/ranges/hostnames></green><dark_gray>'</dark_gray><reset>.";
        public String already_downloading = "{prefix} <red>We are already downloading a file...";
        public String backend_down = "{prefix} <red>Our backend seems to be down or unstable. We can't update and complete the request.";
        public String invalid_license = "{prefix} <red>Your license isn't valid, put a valid key for this action.";
        public String downloading_asn = "{prefix} <yellow>Downloading ASN...";
        public String downloading_ranges = "{prefix} <yellow>Downloading Ranges...";
        public String downloading_hostnames = "{prefix} <yellow>Downloading Hostnames...";
        public String downloading_jar = "{prefix} <yellow>Downloading plugin...";
        public String downloaded_asn = "{prefix} <green>Downloaded latest ASN from our backend/central. Already applied changes.";
        public String downloaded_ranges = "{prefix} <green>Downloaded latest Ranges from our backend/central. Already applied changes.";
        public String downloaded_hostnames = "{prefix} <green>Downloaded latest Hostnames from our backend/central. Already applied changes.";
        /**
         * This is the only downloaded_ text that asks for a server restart. The other three say
         * the change is already applied.
         */
        public String downloaded_jar = "{prefix} <green>Downloaded latest JAR from our backend/central. Restart your server for apply changes.";
      
      }

      /**
       * enable and disable are replies to the user, while no_malicious, malicious and ignored are
       * verbose lines carrying per-service detail.
       */
      public static class VerboseSection extends OkaeriConfig {

        public String enable = "{prefix} <green>You enabled verbose mode.";
        public String disable = "{prefix} <red>You disabled verbose mode.";
        
        @Comment({
          "Here you can find new placeholders only for this message:",
          " ",
          "{PLAYER} - Returns the player's name.",
          "{IP} - Returns the player's IP.",
          "{SERVICE} - Return the service's name.",
          "{FLAGS} - Return the currently amount of Flags.",
          "{FLAGS_ADDED} - Return the amount of Flags added.",
          "{MAXFLAGS} - Return the amount of Flags for being detected.",
        })
        public String no_malicious = "{prefix} <green>[VERBOSE] <aqua>{PLAYER} <gray>is not a VPN with service: <aqua>{SERVICE}</aqua> <dark_gray>|</dark_gray> <gray>ip:</gray><yellow>{IP}</yellow> <gray>flags:</gray><red>{FLAGS}</red><dark_gray>/</dark_gray><light_purple>{MAXFLAGS}</light_purple>";
        /**
         * This differs from no_malicious by a red tag and the green (+{FLAGS_ADDED}). With FLAGS
         * 2, FLAGS_ADDED 1 and MAXFLAGS 3, the tail reads flags:2(+1)/3.
         */
        public String malicious = "{prefix} <red>[VERBOSE] <aqua>{PLAYER} <gray>is marked as a VPN with service: <aqua>{SERVICE}</aqua> <dark_gray>|</dark_gray> <gray>ip:</gray><yellow>{IP}</yellow> <gray>flags:</gray><red>{FLAGS}</red><green>(+{FLAGS_ADDED})</green><dark_gray>/</dark_gray><light_purple>{MAXFLAGS}</light_purple>";
        /**
         * This line uses lowercase {type}, which is not among the placeholders listed above
         * no_malicious.
         */
        public String ignored = "{prefix} <yellow>[VERBOSE] <aqua>{PLAYER} <gray>has been ignored due to being whitelisted in <green>{type} <dark_gray>({IP})";
       
      }

      /**
       * This is the largest section. It holds usage and error lines, add and remove replies, purge
       * replies, type words, the info layout, a date pattern and fallback words.
       */
      public static class WhitelistSection extends OkaeriConfig {

        /**
         * The Java text has two apostrophe characters on each side of the command, while
         * update.invalid_usage has one.
         */
        public String invalid_usage = "{prefix} Use the command <dark_gray>''</dark_gray>/fg whitelist <green><add/remove/info/purge></green> <yellow>[name/ip]</yellow> <aqua>[reason]</aqua> <light_purple>[time]</light_purple><dark_gray>''</dark_gray><reset>.";
        public String already = "{prefix} {IP}<red> is already whitelisted/unwhitelisted in the config!";
        /**
         * whitelisted links to whitelist remove and unwhitelisted links to whitelist add, each the
         * opposite of the action just done. Both use quoted {IP} like the other click commands.
         */
        public String whitelisted = "{prefix} {IP}<green> was whitelisted in the config with type <white>{type}</white> for <white>{time}</white>. You can <white><underlined><click:run_command:\"/foxgate whitelist remove {IP}\">click here to remove it again</click></underlined></white>.";
        public String unwhitelisted = "{prefix} {IP}<green> was unwhitelisted in the config with type <white>{type}</white>. You can <white><underlined><click:run_command:\"/foxgate whitelist add {IP}\">click here to add it again</click></underlined></white>.";
        /**
         * type_ip and type_name hold the two words that the {TYPE} description below gives as its
         * values, with no tags around them.
         */
        public String type_ip = "IP";
        public String type_name = "Name";
        public String problem = "{prefix} <red>Error while trying to add/remove to the whitelist. Check the console.";
        /**
         * The accepted formats are listed as white text inside the message. Nothing in this class
         * parses times.
         */
        public String invalid_time = "{prefix} <red>The time format is invalid. Use epoch or formats like <white>1d</white>, <white>3h</white>, <white>15m</white>, <white>30s</white> or <white>permanent</white>.";
        public String purging = "{prefix} <yellow>Trying to purging the whitelist...";
        public String purging_correctly = "{prefix} <green>The whitelist has been purged.";
        public String purging_problem = "{prefix} <red>Error while trying to purge the whitelist. Check the console.";
       
        /**
         * The info layout begins and ends with a space-padded line, the same as alts.info and
         * status.info.
         */
        @Comment({
          "Here you can find new placeholders only for this message:",
          " ",
          "{TYPE} - Return \"IP\"/\"Name\".",
          "{REASON} - Return the reason why this name/IP is whitelisted.",
          "{EXPIRATION} - Return the expiration time.",
          "{ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
          "{HOSTNAME} - Returns the Hostname of the IP, (in case it's cached/IP), from ISP Module.",
          "{GEO_COUNTRY} - Return the country player (Premium and only works enabling the feature).",
          "{GEO_ASN} - Return the ASN player (Premium and only works enabling the feature).",
        })
        public String info = " \\n <green>Whitelist information of <aqua>{IP}\\n <dark_gray>▪ <white>Type: <gold>{TYPE}</gold> \\n <dark_gray>▪ <white>Reason: <yellow>{REASON}</yellow>\\n <dark_gray>▪ <white>Expire: <light_purple>{EXPIRATION}</light_purple>\\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \\n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \\n ";
        
        /**
         * This follows the same SimpleDateFormat rules as the alts format: MM is the month, mm the
         * minute, and HH a 24-hour clock.
         */
        @Comment({
          "View about the format date here:",
          "https://docs.oracle.com/javase/8/docs/api/java/text/SimpleDateFormat.html",
        })
        public String format = "yyyy-MM-dd HH:mm:ss";

        /**
         * permanent and noreason are bare words with a closing period and no tags, while the
         * layout that surrounds them supplies the colours.
         */
        public String permanent = "Permanent.";
        public String noreason = "No reason.";

        /**
         * Like ignored, this message uses lowercase {type}, while info above uses uppercase
         * {TYPE}.
         */
        public String nowhitelist = "{prefix} {IP}<red> isn't saved in the whitelist in type <white>{type}</white>.";

      }

      /**
       * All messages here concern test sends. sending names {type} and {mode}, and problem repeats
       * {type}.
       */
      public static class PredebugSection extends OkaeriConfig {

        /**
         * The usage names two subcommands and five modes, inside green tags.
         */
        public String invalid_usage = "{prefix} Use the command <aqua>/fg <dwdebug/tgdebug> <green><allow/deny/country/asn/isp></green><reset>.";
        /**
         * A closing </yellow> ends this line, while sended and problem leave their opening colour
         * tag unclosed.
         */
        public String sending = "{prefix} <yellow>Sending to test your <white>{type}</white> in mode <white>{mode}</white>...</yellow>";
        public String sended = "{prefix} <green>Sent!";
        public String problem = "{prefix} <red>Error while trying to send a debug of <white>{type}</white>!";

      }
  }

}
