/*
 * Implements an admin command with subcommands (reload, debug, verbose, clearcache, alts, add,
 * remove, db, status, check, whitelist, update, help) and formats the replies it sends. Reply
 * texts are read from the language file by loadCache into static fields, and each branch fills
 * their {PLACEHOLDER} tokens before sending. commandBuilder runs a whole command inside
 * CompletableFuture.runAsync: it checks the sender's permission, resolves a player name to an
 * address with api.getAddress, validates the address, then works on the database, the inherited
 * in-memory caches or the whitelist. State shared between calls is the static fileDownloading and
 * reloading flags and the caches inherited from FoxPlayer. The time helpers at the end turn
 * durations and timestamps into epochs and readable text for the whitelist and alts output.
 */
package prideria.foxgate.proxy.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import prideria.foxgate.proxy.bukkit.Loader;
import prideria.foxgate.proxy.common.firewalls.FirewallModule;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;
import prideria.foxgate.shared.net.kyori.adventure.text.event.ClickEvent;
import prideria.foxgate.shared.net.kyori.adventure.text.event.HoverEvent;

/**
 * Extends FoxPlayer so the command code can use the inherited caches (blocks, detectedServices,
 * undetectedServices, checking), flags such as BLOCK_BOGON and SCANNER_BLOCK_CACHE, and verifyVPN
 * without qualifying them.
 */
public class CommandBuild extends FoxPlayer {
  /**
   * Taken once per instance from the singleton; every branch sends messages and reaches the
   * database, cache, whitelist and ISP lookups through it.
   */
  private final FoxGateAPI api = FoxGateAPI.INSTANCE;
  /**
   * Shown in the help footer after a "v", and only when at least one help row was listed.
   */
  private final String version = prideria.foxgate.proxy.common.SharedFunctions.ver;
  /**
   * Static, so it is shared by every instance. Each update branch sets it before starting and
   * clears it in a finally block or, for the plugin download, in the completion callback, so a
   * second update request is refused while the first runs.
   */
  private static boolean fileDownloading = false;
  /**
   * Guards reload with compareAndSet, so only one reload runs at a time; a reload that arrives
   * while another is running returns at once and sends no reply.
   */
  private static final AtomicBoolean reloading = new AtomicBoolean(false);
  /**
   * Source of both the language texts read by loadCache and the get/getComp calls that fill in
   * {prefix} and turn text into components for a given sender.
   */
  private static final FilesManager file = prideria.foxgate.proxy.common.SharedFunctions.file;

  /**
   * Each LANG_ field starts with a built-in text that loadCache replaces with the language file's
   * value. They are static, so every instance and every sender sees the same texts.
   */
  private static String LANG_BLOCKED_ISP = "<gold>Blocked by their ISP.";
  private static String LANG_BLOCKED_IPR = "<gold>Blocked by their IPRange.";
  private static String LANG_BLOCKED_BOGON = "<gold>Blocked for Bogon IP.";
  private static String LANG_BLOCKED_COUNTRY = "<gold>Blocked by their Country.";
  private static String LANG_BLOCKED_ASN = "<gold>Blocked by their ASN.";
  private static String LANG_HELP_ADD = "Add a IP to the database.";
  private static String LANG_HELP_ALTS = "Check all users in one IP.";
  private static String LANG_HELP_CHECK = "Check an external IP and save in database.";
  private static String LANG_HELP_CLEARCACHE = "Clear the cache file of saved usernames.";
  private static String LANG_HELP_DB = "Purge or reconnect the database.";
  private static String LANG_HELP_DEBUG = "Debug FoxGate in the console.";
  private static String LANG_HELP_RELOAD = "Reload configuration file.";
  private static String LANG_HELP_REMOVE = "Remove an IP from the database.";
  private static String LANG_HELP_STATUS = "View information about a cached IP in the database.";
  private static String LANG_HELP_UPDATE = "Automatically updates plugin components for you.";
  private static String LANG_HELP_VERBOSE = "Enable/disable verbose mode.";
  private static String LANG_HELP_WHITELIST = "Whitelist a user or IP.";
  private static String LANG_ALTS_INVALIDIP = "{prefix} {IP}<red> is not a valid IP/Username!";
  private static String LANG_ALTS_INVALIDCHECK = "{prefix} {IP}<red> we cannot find the IP/user request from cache!";
  private static String LANG_ALTS_CHECKING = "{prefix} {IP}<yellow> checking for alts...";
  /**
   * One line per alt: formatAltEntry fills {NAME}, {TIME} and {TIME_AGO}, and always replaces
   * {SIMILAR} with an empty string.
   */
  private static String LANG_ALTS_OUTPUT = " <dark_gray>▪</dark_gray> <reset>{NAME} - Last connection: {TIME} <dark_gray>(</dark_gray>{TIME_AGO}<dark_gray>)</dark_gray> {SIMILAR}";
  /**
   * Filled by buildAlt with {IP}, {ISP}, {ALTS}, {GEO_ASN} and {GEO_COUNTRY}; the geo fields
   * always receive "N/A".
   */
  private static String LANG_ALTS_INFO = " \\n <green>Viewing Alts of <aqua>{IP}\\n <dark_gray>▪ <white>ISP: <light_purple>{ISP}</light_purple>\\n <dark_gray>▪ <white>Alts:\\n {ALTS}\\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \\n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \\n ";
  /**
   * SimpleDateFormat pattern handed to formatDate for the {TIME} of each alt; an empty or invalid
   * pattern falls back to the same default shown here.
   */
  private static String LANG_ALTS_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * Singular and plural unit words passed to formatTimeAgo; the plural is used only when the count
   * is above one.
   */
  private static String LANG_ALTS_DAY = "day";
  private static String LANG_ALTS_HOUR = "hour";
  private static String LANG_ALTS_MINUTE = "minute";
  private static String LANG_ALTS_SECOND = "second";
  private static String LANG_ALTS_PLURAL_DAY = "days";
  private static String LANG_ALTS_PLURAL_HOUR = "hours";
  private static String LANG_ALTS_PLURAL_MINUTE = "minutes";
  private static String LANG_ALTS_PLURAL_SECOND = "seconds";
  /**
   * Replaces {TIME_AGO} for alts that are online. Its {IP} token is filled later, when buildAlt
   * replaces {IP} across all joined alt lines.
   */
  private static String LANG_ALTS_ONLINE = "<click:run_command\"/foxgate status {IP}\"><hover:show_text:\"Click for checking status.\"><green>Online</green></hover><click>";
  private static String LANG_ADDREMOVE_INVALIDIP = "{prefix} {IP}<red> is not a valid IP/Username!";
  private static String LANG_ADDREMOVE_ALREADY = "{prefix} {IP}<red> is already added/removed from the database!";
  private static String LANG_ADDREMOVE_ADD = "{prefix} {IP}<green> has been added to the dabatase!";
  private static String LANG_ADDREMOVE_REMOVE = "{prefix} {IP}<green> has been removed from the database!";
  private static String LANG_CHECK_INVALIDIP = "{prefix} {IP}<red> is not a valid IP/Username!";
  private static String LANG_CHECK_CACHED = "{prefix} {IP}<yellow> is already cached in the database. You can <white><underlined><click:run_command:\\\"/foxgate status {IP}\\\">click here to view information saved in the database</click></underlined></white>.";
  private static String LANG_CHECK_CHECKING = "{prefix} <yellow>Checking <white>{IP}<yellow>...";
  private static String LANG_CHECK_CHECKED = "{prefix} {IP}<green> was successfully checked, view the information obtained in the database with the command <gray>(/foxgate status)</gray> or <white><underlined><click:run_command:\"/foxgate status {IP}\">click here</click></underlined></white>.";
  private static String LANG_CHECK_PRECHECKING = "{prefix} {IP}<yellow> is being scanned for a previous check, wait for the results first before running another in this same IP.";
  private static String LANG_CLEARCACHE_PURGING = "{prefix} <white>We are <yellow>purging</yellow> the cache file...";
  private static String LANG_CLEARCACHE_PURGINGCORRECTLY = "{prefix} <green>The cache file has been purged.";
  private static String LANG_CLEARCACHE_PURGINGPROBLEM = "{prefix} <red>Error while trying to purge the cache file. Check the console.";
  private static String LANG_DB_INVALIDUSAGE = "{prefix} Use the command <aqua>/foxgate db <purge/reconnect><reset>.";
  private static String LANG_DB_RECONNECTING = "{prefix} <yellow>Trying to reconnecting to the database...";
  private static String LANG_DB_RECONNECTCORRECTLY = "{prefix} <green>The database was reconnected to.";
  private static String LANG_DB_RECONNECTPROBLEM = "{prefix} <red>Error while trying to reconnect to the database. Check the console.";
  private static String LANG_DB_PURGING = "{prefix} <yellow>Trying to purging the database...";
  private static String LANG_DB_PURGINGCORRECTLY = "{prefix} <green>The database has been purged.";
  private static String LANG_DB_PURGINGPROBLEM = "{prefix} <red>Error while trying to purge the database. Check the console.";
  private static String LANG_DEBUG_ENABLE = "{prefix} <green>Enabled debug mode. Check the console.";
  private static String LANG_DEBUG_DISABLE = "{prefix} <red>Disabled debug mode.";
  private static String LANG_RELOAD_MESSAGE = "{prefix} <green>The configuration file has been reloaded.";
  private static String LANG_STATUS_INVALIDIP = "{prefix} {IP}<red> is not a valid IP!";
  /**
   * LANG_STATUS_DETECTED and LANG_STATUS_UNDETECTED are prefixed to each service name in {LIST},
   * so they normally hold only a color tag.
   */
  private static String LANG_STATUS_DETECTED = "<red>";
  private static String LANG_STATUS_UNDETECTED = "<green>";
  private static String LANG_STATUS_NONE = "<red>None.";
  private static String LANG_STATUS_NOCACHED = "<red>Not cached in the database.";
  private static String LANG_STATUS_ALLOW = "<green>Verified.";
  private static String LANG_STATUS_DENY = "<red>Blocked.";
  private static String LANG_STATUS_SAVED = "<yellow>Scanned.";
  /**
   * Filled in the status branch. {DETECTED}, {UNDETECTED} and {HOSTNAME} are also replaced there,
   * so a language file may use them even though this default does not.
   */
  private static String LANG_STATUS_INFO = " \n <green>Viewing status of <aqua>{IP}\n <dark_gray>▪ <white>ISP: <light_purple>{ISP}</light_purple>\n <dark_gray>▪ <white>Status: {STATUS} <yellow>({COUNT_DETECTED}/{MAX})</yellow>\n    <white>Undetected: <green>{COUNT_UNDETECTED} <dark_gray>❙ <white>Detected: <red>{COUNT_DETECTED} \n <dark_gray>▪ <white>Services: {LIST}\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \n ";
  private static String LANG_UPDATE_INVALIDUSAGE = "{prefix} Use the command <dark_gray>'</dark_gray>/fg update <green><asn/plugin></green><dark_gray>'</dark_gray><reset>.";
  private static String LANG_UPDATE_ALREADY = "{prefix} <yellow>We are already downloading a file...";
  private static String LANG_UPDATE_BACKENDDOWN = "{prefix} <red>Our backend seems to be down or unstable. We can't update the complete the request.";
  private static String LANG_UPDATE_LICENSE = "{prefix} <red>Your license isn't valid, put a valid key for this action.";
  private static String LANG_UPDATE_DASN = "{prefix} Downloading ASN...";
  private static String LANG_UPDATE_DRANGES = "{prefix} Downloading Ranges...";
  private static String LANG_UPDATE_DHOSTNAMES = "{prefix} Downloading Hostnames...";
  private static String LANG_UPDATE_DJAR = "{prefix} Downloading plugin...";
  private static String LANG_UPDATE_DLASN = "{prefix} Downloaded latest ASN from our backend/central. Already applied changes.";
  private static String LANG_UPDATE_DLRANGES = "{prefix} Downloaded latest Ranges from our backend/central. Already applied changes.";
  private static String LANG_UPDATE_DLHOSTNAMES = "{prefix} Downloaded latest Hostnames from our backend/central. Already applied changes.";
  private static String LANG_UPDATE_DLJAR = "{prefix} <green>Downloaded latest JAR from our backend/central. Restart your server for apply changes.";
  private static String LANG_VERBOSE_ENABLE = "{prefix} <green>You enabled verbose mode.";
  private static String LANG_VERBOSE_DISABLE = "{prefix} <red>You disabled verbose mode.";
  private static String LANG_WHITELIST_INVALIDUSAGE = "{prefix} Use the command <dark_gray>''</dark_gray>/fg whitelist <green><add/remove/info/purge></green> <yellow>[name/ip]</yellow> <aqua>[reason]</aqua> <light_purple>[time]</light_purple><dark_gray>''</dark_gray><reset>.";
  private static String LANG_WHITELIST_ALREADY = "{prefix} {IP}<red> is already whitelisted/unwhitelisted in the config!";
  private static String LANG_WHITELIST_WHITELISTED = "{prefix} {IP}<green> was whitelisted in the config with type <white>{type}</white> for <white>{time}</white>. You can <white><underlined><click:run_command:\"/foxgate whitelist remove {IP}\">click here to remove it again</click></underlined></white>.";
  private static String LANG_WHITELIST_UNWHITELISTED = "{prefix} {IP}<green> was unwhitelisted in the config with type <white>{type}</white>. You can <white><underlined><click:run_command:\"/foxgate whitelist add {IP}\">click here to add it again</click></underlined></white>.";
  private static String LANG_WHITELIST_TYPEIP = "IP";
  private static String LANG_WHITELIST_TYPENAME = "Name";
  private static String LANG_WHITELIST_PROBLEM = "{prefix} <red>Error while trying to add/remove to the whitelist. Check the console.";
  /**
   * Sent when the last whitelist word is neither "permanent" nor a duration that ends after now;
   * {time} receives that word.
   */
  private static String LANG_WHITELIST_INVALIDTIME = "{prefix} <red>The time format is invalid. Use epoch or formats like <white>1d</white>, <white>3h</white>, <white>15m</white>, <white>30s</white> or <white>permanent</white>.";
  private static String LANG_WHITELIST_PURGING = "{prefix} <yellow>Trying to purging the whitelist...";
  private static String LANG_WHITELIST_PURGINGCORRECTLY = "{prefix} <green>The whitelist has been purged.";
  private static String LANG_WHITELIST_PURGINGPROBLEM = "{prefix} <red>Error while trying to purge the whitelist. Check the console.";
  private static String LANG_WHITELIST_INFO = " \n <green>Whitelist information of <aqua>{IP}\n <dark_gray>▪ <white>Type: <gold>{TYPE}</gold> \n <dark_gray>▪ <white>Reason: <yellow>{REASON}</yellow>\n <dark_gray>▪ <white>Expire: <light_purple>{EXPIRATION}</light_purple>\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \n ";
  /**
   * Pattern for the info expiry date. It is used with SimpleDateFormat's default locale, unlike
   * formatDate, which always uses English.
   */
  private static String LANG_WHITELIST_FORMAT = "yyyy-MM-dd HH:mm:ss";
  private static String LANG_WHITELIST_PERMANENT = "Permanent.";
  private static String LANG_WHITELIST_NOREASON = "No reason.";
  private static String LANG_WHITELIST_NOWHITELIST = "{prefix} {IP}<red> isn't saved in the whitelist in type <white>{type}</white>.";

  /**
   * Refreshes the shared static texts from the current language file whenever an instance is
   * created.
   */
  public CommandBuild() {
    loadCache();
  }

  /**
   * Copies every message from file.getLang() into the static fields; the constructor and the
   * reload branch both call it. Each assignment calls getLang() again, and if one throws, the
   * fields already assigned keep their new values while the rest keep their previous ones.
   */
  public static void loadCache() {
    LANG_BLOCKED_ISP = file.getLang().message.blocked.isp;
    LANG_BLOCKED_IPR = file.getLang().message.blocked.iprange;
    LANG_BLOCKED_BOGON = file.getLang().message.blocked.bogon;
    LANG_BLOCKED_COUNTRY = file.getLang().message.blocked.country;
    LANG_BLOCKED_ASN = file.getLang().message.blocked.asn;
    LANG_HELP_ADD = file.getLang().message.help.add;
    LANG_HELP_ALTS = file.getLang().message.help.alts;
    LANG_HELP_CHECK = file.getLang().message.help.check;
    LANG_HELP_CLEARCACHE = file.getLang().message.help.clearcache;
    LANG_HELP_DB = file.getLang().message.help.db;
    LANG_HELP_DEBUG = file.getLang().message.help.debug;
    LANG_HELP_RELOAD = file.getLang().message.help.reload;
    LANG_HELP_REMOVE = file.getLang().message.help.remove;
    LANG_HELP_STATUS = file.getLang().message.help.status;
    LANG_HELP_UPDATE = file.getLang().message.help.update;
    LANG_HELP_VERBOSE = file.getLang().message.help.verbose;
    LANG_HELP_WHITELIST = file.getLang().message.help.whitelist;
    LANG_ALTS_INVALIDIP = file.getLang().message.alts.invalidip;
    LANG_ALTS_INVALIDCHECK = file.getLang().message.alts.invalidcheck;
    LANG_ALTS_CHECKING = file.getLang().message.alts.checking;
    LANG_ALTS_OUTPUT = file.getLang().message.alts.output;
    LANG_ALTS_INFO = file.getLang().message.alts.info;
    LANG_ALTS_FORMAT = file.getLang().message.alts.format;
    LANG_ALTS_DAY = file.getLang().message.alts.day;
    LANG_ALTS_HOUR = file.getLang().message.alts.hour;
    LANG_ALTS_MINUTE = file.getLang().message.alts.minute;
    LANG_ALTS_SECOND = file.getLang().message.alts.second;
    LANG_ALTS_PLURAL_DAY = file.getLang().message.alts.plural_day;
    LANG_ALTS_PLURAL_HOUR = file.getLang().message.alts.plural_hour;
    LANG_ALTS_PLURAL_MINUTE = file.getLang().message.alts.plural_minute;
    LANG_ALTS_PLURAL_SECOND = file.getLang().message.alts.plural_second;
    LANG_ALTS_ONLINE = file.getLang().message.alts.online;
    LANG_ADDREMOVE_INVALIDIP = file.getLang().message.add_remove.invalidip;
    LANG_ADDREMOVE_ALREADY = file.getLang().message.add_remove.already;
    LANG_ADDREMOVE_ADD = file.getLang().message.add_remove.add;
    LANG_ADDREMOVE_REMOVE = file.getLang().message.add_remove.remove;
    LANG_CHECK_INVALIDIP = file.getLang().message.check.invalidip;
    LANG_CHECK_CACHED = file.getLang().message.check.cached;
    LANG_CHECK_CHECKING = file.getLang().message.check.checking;
    LANG_CHECK_CHECKED = file.getLang().message.check.checked;
    LANG_CHECK_PRECHECKING = file.getLang().message.check.pre_checking;
    LANG_CLEARCACHE_PURGING = file.getLang().message.clearcache.purging;
    LANG_CLEARCACHE_PURGINGCORRECTLY = file.getLang().message.clearcache.purging_correctly;
    LANG_CLEARCACHE_PURGINGPROBLEM = file.getLang().message.clearcache.purging_problem;
    LANG_DB_INVALIDUSAGE = file.getLang().message.db.invalid_usage;
    LANG_DB_RECONNECTING = file.getLang().message.db.reconnecting;
    LANG_DB_RECONNECTCORRECTLY = file.getLang().message.db.reconnect_correctly;
    LANG_DB_RECONNECTPROBLEM = file.getLang().message.db.reconnect_problem;
    LANG_DB_PURGING = file.getLang().message.db.purging;
    LANG_DB_PURGINGCORRECTLY = file.getLang().message.db.purging_correctly;
    LANG_DB_PURGINGPROBLEM = file.getLang().message.db.purging_problem;
    LANG_DEBUG_ENABLE = file.getLang().message.debug.enable;
    LANG_DEBUG_DISABLE = file.getLang().message.debug.disable;
    LANG_RELOAD_MESSAGE = file.getLang().message.reload.message;
    LANG_STATUS_INVALIDIP = file.getLang().message.status.invalidip;
    LANG_STATUS_DETECTED = file.getLang().message.status.detected;
    LANG_STATUS_UNDETECTED = file.getLang().message.status.undetected;
    LANG_STATUS_NONE = file.getLang().message.status.none;
    LANG_STATUS_NOCACHED = file.getLang().message.status.no_cached;
    LANG_STATUS_ALLOW = file.getLang().message.status.allow;
    LANG_STATUS_DENY = file.getLang().message.status.deny;
    LANG_STATUS_SAVED = file.getLang().message.status.saved;
    LANG_STATUS_INFO = file.getLang().message.status.info;
    LANG_UPDATE_INVALIDUSAGE = file.getLang().message.update.invalid_usage;
    LANG_UPDATE_ALREADY = file.getLang().message.update.already_downloading;
    LANG_UPDATE_BACKENDDOWN = file.getLang().message.update.backend_down;
    LANG_UPDATE_LICENSE = file.getLang().message.update.invalid_license;
    LANG_UPDATE_DASN = file.getLang().message.update.downloading_asn;
    LANG_UPDATE_DRANGES = file.getLang().message.update.downloading_ranges;
    LANG_UPDATE_DHOSTNAMES = file.getLang().message.update.downloading_hostnames;
    LANG_UPDATE_DJAR = file.getLang().message.update.downloading_jar;
    LANG_UPDATE_DLASN = file.getLang().message.update.downloaded_asn;
    LANG_UPDATE_DLRANGES = file.getLang().message.update.downloaded_ranges;
    LANG_UPDATE_DLHOSTNAMES = file.getLang().message.update.downloaded_hostnames;
    LANG_UPDATE_DLJAR = file.getLang().message.update.downloaded_jar;
    LANG_VERBOSE_ENABLE = file.getLang().message.verbose.enable;
    LANG_VERBOSE_DISABLE = file.getLang().message.verbose.disable;
    LANG_WHITELIST_INVALIDUSAGE = file.getLang().message.whitelist.invalid_usage;
    LANG_WHITELIST_ALREADY = file.getLang().message.whitelist.already;
    LANG_WHITELIST_WHITELISTED = file.getLang().message.whitelist.whitelisted;
    LANG_WHITELIST_UNWHITELISTED = file.getLang().message.whitelist.unwhitelisted;
    LANG_WHITELIST_TYPEIP = file.getLang().message.whitelist.type_ip;
    LANG_WHITELIST_TYPENAME = file.getLang().message.whitelist.type_name;
    LANG_WHITELIST_PROBLEM = file.getLang().message.whitelist.problem;
    LANG_WHITELIST_INVALIDTIME = file.getLang().message.whitelist.invalid_time;
    LANG_WHITELIST_PURGING = file.getLang().message.whitelist.purging;
    LANG_WHITELIST_PURGINGCORRECTLY = file.getLang().message.whitelist.purging_correctly;
    LANG_WHITELIST_PURGINGPROBLEM = file.getLang().message.whitelist.purging_problem;
    LANG_WHITELIST_INFO = file.getLang().message.whitelist.info;
    LANG_WHITELIST_FORMAT = file.getLang().message.whitelist.format;
    LANG_WHITELIST_PERMANENT = file.getLang().message.whitelist.permanent;
    LANG_WHITELIST_NOREASON = file.getLang().message.whitelist.noreason;
    LANG_WHITELIST_NOWHITELIST = file.getLang().message.whitelist.nowhitelist;
  }

  /**
   * Runs on the common pool because runAsync gets no executor. args[0] picks the branch
   * case-insensitively; no arguments, "help" or an unknown word shows fullHelp. A sender lacking
   * the branch's permission gets no reply. The returned future finishes when the branch returns,
   * but the add confirmation, the plugin update reply and the help output come from futures that
   * are not joined here and may arrive later.
   */
  public CompletableFuture<Void> commandBuilder(Object s, String[] args) {
    return CompletableFuture.runAsync(() -> {
      // Argument count checked by every branch; args[0] is the subcommand, so a target is present
      // only when length is at least 2.
      int length = args.length;

      if (length >= 1) {
        if (!args[0].equalsIgnoreCase("help")) {
          if (args[0].equalsIgnoreCase("reload")) {
            if (hasPermission(s, "foxav.command.reload")) {
              // If another reload holds the flag, this request ends silently rather than waiting.
              if (!reloading.compareAndSet(false, true)) {
                return;
              }
              try {
                // The file is reloaded first so each loadCache below reads the new values. Every
                // step has its own try, so a failure is printed and the remaining steps still run.
                file.reload();
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              try {
                FoxPlayer.loadCache(true);
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              try {
                loadCache();
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              try {
                CFLog4J.loadCache();
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              try {
                DatabaseManager.loadCache();
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              try {
                ISPFilter.loadCache(true);
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              try {
                IPRange.loadCache(true);
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              try {
                FirewallModule.loadCache();
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              try {
                // The cache is loaded last, after the database manager has re-read its settings.
                api.getCache().load();
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
              // Cleared only after all steps, which cannot throw past their catches, so the flag
              // is always released; the reply uses the text just reloaded.
              reloading.set(false);
              api.sendMessage(s, file.getComp(LANG_RELOAD_MESSAGE, s));
            }
          } else if (args[0].equalsIgnoreCase("debug")) {
            if (hasPermission(s, "foxav.command.debug")) {
              // DEBUG is a global static toggle; the reply describes the new state.
              if (!prideria.foxgate.proxy.common.SharedFunctions.DEBUG) {
                prideria.foxgate.proxy.common.SharedFunctions.DEBUG = true;
                api.sendMessage(s, file.getComp(LANG_DEBUG_ENABLE, s));
              } else {
                prideria.foxgate.proxy.common.SharedFunctions.DEBUG = false;
                api.sendMessage(s, file.getComp(LANG_DEBUG_DISABLE, s));
              }
            }
          } else if (args[0].equalsIgnoreCase("verbose")) {
            if (hasPermission(s, "foxav.command.verbose")) {
              // The reply is chosen from the state before toggling: when verbose is off it
              // announces "enabled", and toggleVerbose then turns it on.
              if (!api.getVerbose(s)) {
                api.sendMessage(s, file.getComp(LANG_VERBOSE_ENABLE, s));
              } else {
                api.sendMessage(s, file.getComp(LANG_VERBOSE_DISABLE, s));
              }
              api.toggleVerbose(s);
            }
          } else if (args[0].equalsIgnoreCase("clearcache")) {
            if (hasPermission(s, "foxav.command.clearcache")) {
              api.sendMessage(s, file.getComp(LANG_CLEARCACHE_PURGING, s));
              prideria.foxgate.proxy.common.SharedFunctions.logger.info("Purging the information of the cache file...");
              try {
                // The in-memory caches are emptied before the persistent purge, so they are
                // cleared even if the purge fails. join wraps a failed purge in an unchecked
                // CompletionException, which the catch below reports to the sender.
                blocks.invalidateAll();
                detectedServices.invalidateAll();
                undetectedServices.invalidateAll();
                api.getCache().purge().join();
                prideria.foxgate.proxy.common.SharedFunctions.logger.info("Purged all datas from the cache file!");
                api.sendMessage(s, file.getComp(LANG_CLEARCACHE_PURGINGCORRECTLY, s));
              } catch (Exception ex) {
                api.sendMessage(s, file.getComp(LANG_CLEARCACHE_PURGINGPROBLEM, s));
                ex.printStackTrace();
              }
            }
          } else if (args[0].equalsIgnoreCase("alts")) {
            if (hasPermission(s, "foxav.command.alts")) {
              if (length < 2) {
                String t = file.get(LANG_ALTS_INVALIDIP, s).replace("{IP}", "N/A");
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));

                return;
              }
              String ip = args[1];
              // getAddress maps a player name to an address; when it returns null the argument is
              // used as typed, so a name with no known address fails the ipValid check below.
              String get = api.getAddress(ip);

              if (get != null) {
                ip = get;
              }

              if (!ipValid(ip)) {
                // The invalid-address reply shows "N/A" rather than what was typed.
                String t = file.get(LANG_ALTS_INVALIDIP, s).replace("{IP}", "N/A");
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              String t = file.get(LANG_ALTS_CHECKING, s).replace("{IP}", ip);
              api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
              // buildAlt returns template text with the alts already filled; getComp then fills
              // {prefix} and builds the component for this sender.
              String alts = buildAlt(ip, getAlts(ip));
              api.sendMessage(s, file.getComp(alts, s));
            }
          } else if (args[0].equalsIgnoreCase("add")) {
            if (hasPermission(s, "foxav.command.add")) {
              if (length < 2) {
                String t = file.get(LANG_ADDREMOVE_INVALIDIP, s).replace("{IP}", "N/A");
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              String ip = args[1];
              String get = api.getAddress(ip);

              if (get != null) {
                ip = get;
              }

              if (!ipValid(ip)) {
                String t = file.get(LANG_ADDREMOVE_INVALIDIP, s).replace("{IP}", "N/A");
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              String type = "deny";
              boolean force = false;

              if (length >= 3) {
                type = args[2].toLowerCase();

                if (!type.equals("allow") && !type.equals("deny")) {
                  type = "deny";
                }
                // The --force flag is optional
                try {
                  // With exactly three arguments args[3] throws ArrayIndexOutOfBoundsException,
                  // which is swallowed and leaves force false. The flag is only read when a type
                  // was given, and must be exactly "--force" in lower case.
                  if (args[3].equals("--force")) {
                    force = true;
                  }
                } catch (Exception ignored) {
                }
              }
              // Without --force an address already in the database is refused. If the lookup
              // itself throws, the error is logged and the branch goes on to add the address
              // anyway.
              if (!force) {
                try {
                  if (api.getDatabase().isCached(ip)) {
                    String t2 = file.get(LANG_ADDREMOVE_ALREADY, s).replace("{IP}", ip);
                    api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t2));
                    return;
                  }
                } catch (Exception ex) {
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Database returned a problem! Check " +
                    "the error or contact support."));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + ex.getMessage()));
                  ex.printStackTrace();
                }
              } else {
                try {
                  // With --force an existing row is removed, and the removal is joined so the add
                  // below does not race it.
                  if (api.getDatabase().isCached(ip)) {
                    api.getDatabase().removeDatabase(ip).join();
                  }
                } catch (Exception ex) {
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Database returned a problem! Check " +
                    "the error or contact support."));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + ex.getMessage()));
                  ex.printStackTrace();
                }
              }
              // Effectively final copy of ip for the callback below.
              String fip = ip;
              try {
                // The confirmation is sent from thenRun, so it arrives only after the add
                // completes normally; the catch here only covers exceptions thrown while starting
                // the add.
                api.getDatabase().addDatabase(fip, type).thenRun(() -> {
                  // The address is marked in CFLog4J.blockeds for either type, and any entry for
                  // it in the inherited blocks cache is dropped.
                  CFLog4J.blockeds.put(fip, true);

                  if (blocks.getIfPresent(fip) != null) {
                    blocks.invalidate(fip);
                  }
                  String t2 = file.get(LANG_ADDREMOVE_ADD, s).replace("{IP}", fip);
                  api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t2));
                });
              } catch (Throwable ex) {
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Database returned a problem! Check the error or contact support."));
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + ex.getMessage()));
                ex.printStackTrace();
              }
            }
          } else if (args[0].equalsIgnoreCase("remove")) {
            if (hasPermission(s, "foxav.command.remove")) {
              if (length < 2) {
                String t = file.get(LANG_ADDREMOVE_INVALIDIP, s).replace("{IP}", "N/A");
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              String ip = args[1];
              String get = api.getAddress(ip);

              if (get != null) {
                ip = get;
              }

              if (!ipValid(ip)) {
                // Unlike add and alts, this reply shows the typed or resolved value rather than
                // "N/A".
                String t = file.get(LANG_ADDREMOVE_INVALIDIP, s).replace("{IP}", ip);
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              try {
                // An address not in the database gets the "already" reply. A database error here
                // ends the branch, whereas add carries on after one.
                if (!api.getDatabase().isCached(ip)) {
                  String t = file.get(LANG_ADDREMOVE_ALREADY, s).replace("{IP}", ip);
                  api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                  return;
                }
              } catch (Exception e) {
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Database returned a problem! Check the error or contact support."));
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + e.getMessage()));
                e.printStackTrace();
                return;
              }
              // The reply and the in-memory invalidations come first; removeDatabase runs last and
              // its future is not waited on.
              String t = file.get(LANG_ADDREMOVE_REMOVE, s).replace("{IP}", ip);
              api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
              CFLog4J.blockeds.invalidate(ip);

              if (blocks.getIfPresent(ip) != null) {
                blocks.invalidate(ip);
              }
              try {
                api.getDatabase().removeDatabase(ip);
              } catch (Exception e) {
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Database returned a problem! Check the error or contact support."));
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + e.getMessage()));
                e.printStackTrace();
              }
            }
          } else if (args[0].equalsIgnoreCase("db")) {
            if (hasPermission(s, "foxav.command.db")) {
              if (length < 2) {
                api.sendMessage(s, file.getComp(LANG_DB_INVALIDUSAGE, s));
                return;
              }
              if (args[1].equalsIgnoreCase("reconnect")) {
                api.sendMessage(s, file.getComp(LANG_DB_RECONNECTING, s));
                prideria.foxgate.proxy.common.SharedFunctions.logger.info("[POOL] Disconnecting from the database now...");
                try {
                  // Errors from closing are ignored, including when there is no open connection or
                  // no manager, so the reconnect attempt still runs.
                  api.getDatabase().closeConnection();
                } catch (Throwable ignored) {
                }
                try {
                  // An existing manager just reopens its connection; with none, a new
                  // DatabaseManager is built and stored both on api and in
                  // SharedFunctions.database.
                  if (api.getDatabase() != null) {
                    prideria.foxgate.proxy.common.SharedFunctions.logger.info("[POOL] Trying to connect to the database...");
                    api.getDatabase().getConnection();
                  } else {
                    prideria.foxgate.proxy.common.SharedFunctions.logger.info(("[POOL] Trying to connect to the database... " +
                      "(new instance)"));
                    api.dbManager = new DatabaseManager();
                    prideria.foxgate.proxy.common.SharedFunctions.database = api.dbManager;
                  }
                  // The cache and the whitelist name and create their tables when loaded, as on reload.
                  api.getCache().load();
                  // Joined so the success reply waits for the whitelist load; a failure there is
                  // reported as a reconnect problem.
                  api.getWhitelist().load().join();
                  prideria.foxgate.proxy.common.SharedFunctions.logger.info(("[POOL] Connected to the database, working with it now."));
                  api.sendMessage(s, file.getComp(LANG_DB_RECONNECTCORRECTLY, s));
                } catch (Throwable ex) {
                  api.sendMessage(s, file.getComp(LANG_DB_RECONNECTPROBLEM, s));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("[POOL] Database cannot be connected! Check the error or contact to support."));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("[POOL] Error: " + ex.getMessage()));
                  ex.printStackTrace();
                }
                // Returns so the purge check and the usage reply below are not reached after a
                // reconnect.
                return;
              }
              if (args[1].equalsIgnoreCase("purge")) {
                api.sendMessage(s, file.getComp(LANG_DB_PURGING, s));
                prideria.foxgate.proxy.common.SharedFunctions.logger.info(("[POOL] Purging the information of database..."));
                try {
                  // Same order as clearcache: memory first, then the database purge joined so its
                  // failure reaches the catch.
                  blocks.invalidateAll();
                  detectedServices.invalidateAll();
                  undetectedServices.invalidateAll();
                  api.getDatabase().purge().join();
                  prideria.foxgate.proxy.common.SharedFunctions.logger.info(("[POOL] Purged all datas from the database!"));
                  api.sendMessage(s, file.getComp(LANG_DB_PURGINGCORRECTLY, s));
                } catch (Exception ex) {
                  api.sendMessage(s, file.getComp(LANG_DB_PURGINGPROBLEM, s));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("[POOL] Database returned a problem! Check the error or contact support."));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("[POOL] Error: " + ex.getMessage()));
                  ex.printStackTrace();
                }
                return;
              }
              // Any second argument other than reconnect or purge ends here with the usage text.
              api.sendMessage(s, file.getComp(LANG_DB_INVALIDUSAGE, s));
            }
          } else if (args[0].equalsIgnoreCase("status")) {
            if (hasPermission(s, "foxav.command.status")) {
              if (length < 2) {
                String t = file.get(LANG_STATUS_INVALIDIP, s).replace("{IP}", "N/A");
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              String ip = args[1];
              String get = api.getAddress(ip);

              if (get != null) {
                ip = get;
              }

              if (!ipValid(ip)) {
                String t = file.get(LANG_STATUS_INVALIDIP, s).replace("{IP}", ip);
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              try {
                // A null from either cache means a miss and is filled from the database below.
                List<String> detected = detectedServices.getIfPresent(ip);
                List<String> undetected = undetectedServices.getIfPresent(ip);

                // Load from the database when not in the in-memory cache
                try {
                  // Each list is loaded and cached only when missing. Any failure is ignored,
                  // leaving null, which becomes an empty list below, and the in-memory cache is
                  // not filled.
                  if (detected == null) {
                    detected = api.getDatabase().getLists(ip, "detected");
                    detectedServices.put(ip, detected);
                  }
                } catch (Throwable ignored) {
                }
                try {
                  if (undetected == null) {
                    undetected = api.getDatabase().getLists(ip, "undetected");
                    undetectedServices.put(ip, undetected);
                  }
                } catch (Throwable ignored) {
                }
                if (detected == null) {
                  detected = Collections.emptyList();
                }
                if (undetected == null) {
                  undetected = Collections.emptyList();
                }
                // Language texts for an empty list and the per-service color prefixes.
                String noneText = file.get(LANG_STATUS_NONE, s);
                String detectedColor = file.get(LANG_STATUS_DETECTED, s);
                String undetectedColor = file.get(LANG_STATUS_UNDETECTED, s);
                // detectedText and undetectedText are joined before sorting, so {DETECTED} and {UNDETECTED} keep
                // database order while {LIST} is alphabetical.
                String detectedText = detected.isEmpty() ? noneText : String.join(", ", detected);
                String undetectedText = undetected.isEmpty() ? noneText : String.join(", ", undetected);
                // On a miss, the list sorted here is the same object just put into detectedServices or
                // undetectedServices, so the stored copy is reordered too.
                Collections.sort(detected);
                Collections.sort(undetected);
                // Counts are taken after sorting; sorting does not change the sizes.
                int detectedCount = detected.size();
                int undetectedCount = undetected.size();
                // Undetected services come first, each with its own color, joined by "<reset>, ".
                // Example: undetected [b, a], detected [x], colors "<green>" and "<red>": the
                // result is "<green>a<reset>, <green>b<reset>, <red>x".
                List<String> serviceList = new ArrayList<>();
                serviceList.addAll(undetected.stream().map(service -> undetectedColor + service).collect(Collectors.toList()));
                serviceList.addAll(detected.stream().map(service -> detectedColor + service).collect(Collectors.toList()));
                String listText = serviceList.isEmpty() ? noneText : String.join("<reset>, ", serviceList);
                // Stays "not cached" when the address has no database row.
                String statusText = file.get(LANG_STATUS_NOCACHED, s);

                try {
                  // The stored status is matched by substring. "allow" shows "Scanned" unless
                  // SCANNER_BYPASS_ENABLE, in which case "Verified"; "deny" shows "Blocked". A
                  // reason word then overrides either, first match wins in the order country, asn,
                  // isp, ipr, bogon; a status containing both "deny" and "country" therefore shows
                  // the country text.
                  if (api.getDatabase().isCached(ip)) {
                    String storedStatus = api.getDatabase().getStatus(ip);

                    if (storedStatus.contains("allow")) {
                      if (!DatabaseManager.SCANNER_BYPASS_ENABLE) {
                        statusText = file.get(LANG_STATUS_SAVED, s);
                      } else {
                        statusText = file.get(LANG_STATUS_ALLOW, s);
                      }
                    } else if (storedStatus.contains("deny")) {
                      statusText = file.get(LANG_STATUS_DENY, s);
                    }

                    if (storedStatus.contains("country")) {
                      statusText = file.get(LANG_BLOCKED_COUNTRY, s);
                    } else if (storedStatus.contains("asn")) {
                      statusText = file.get(LANG_BLOCKED_ASN, s);
                    } else if (storedStatus.contains("isp")) {
                      statusText = file.get(LANG_BLOCKED_ISP, s);
                    } else if (storedStatus.contains("ipr")) {
                      statusText = file.get(LANG_BLOCKED_IPR, s);
                    } else if (storedStatus.contains("bogon")) {
                      statusText = file.get(LANG_BLOCKED_BOGON, s);
                    }
                  }
                } catch (Throwable ignored) {
                  // Any failure here, including a null status, shows this literal text rather than
                  // a language string.
                  statusText = "Database Error!";
                }
                String geoc = "N/A";
                String geoa = "N/A";
                // Looked up on this thread. String.replace throws NullPointerException when given
                // a null replacement, so a null ISP or hostname reaches the outer catch, which
                // logs a database problem and sends no reply.
                String isp = api.getISP().getISP(ip);
                String hostname = api.getISP().getHostname(ip);
                String fIP = ip;

                try {
                  // Starts the stats write in the background and does not wait; the try only
                  // covers submitting the task. Country and ASN are always written as "N/A".
                  CompletableFuture.runAsync(() -> api.getDatabase().setStats(fIP, "N/A", "N/A", isp));
                } catch (Throwable ignored) {
                }
                String message = file.get(LANG_STATUS_INFO, s)
                  .replace("{IP}", ip)
                  .replace("{DETECTED}", detectedText)
                  .replace("{UNDETECTED}", undetectedText)
                  .replace("{LIST}", listText)
                  .replace("{COUNT_DETECTED}", String.valueOf(detectedCount))
                  .replace("{COUNT_UNDETECTED}", String.valueOf(undetectedCount))
                  .replace("{MAX}", String.valueOf(maxFlags.get()))
                  .replace("{STATUS}", statusText)
                  .replace("{ISP}", isp)
                  .replace("{HOSTNAME}", hostname)
                  .replace("{GEO_COUNTRY}", "N/A")
                  .replace("{GEO_ASN}", "N/A");
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(message));
              } catch (Throwable e) {
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Database returned a problem! Check the error or contact support."));
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + e.getMessage()));
                e.printStackTrace();
              }
            }
          } else if (args[0].equalsIgnoreCase("check")) {
            if (hasPermission(s, "foxav.command.check")) {
              if (length < 2) {
                String t = file.get(LANG_CHECK_INVALIDIP, s).replace("{IP}", "N/A");
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              String ip = args[1];
              String get = api.getAddress(ip);

              if (get != null) {
                ip = get;
              }

              if (!ipValid(ip)) {
                String t = file.get(LANG_CHECK_INVALIDIP, s).replace("{IP}", ip);
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              // checking marks IPs that have a check in progress. The test sets the mark in the same
              // step, so a second check of the same IP is refused until it is cleared.
              if (checking.asMap().putIfAbsent(ip, true) != null) {
                String t = file.get(LANG_CHECK_PRECHECKING, s).replace("{IP}", ip);
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              try {
                // Cached addresses are reported and skipped unless their status contains "na" in
                // any case, which allows a re-check. The in-progress mark is cleared before this
                // early return because it comes before the try whose finally clears it. A database
                // error only logs and the check goes ahead.
                if ((api.getDatabase().isCached(ip) && (!api.getDatabase().getStatus(ip).toLowerCase().contains("na")))) {
                  String t = file.get(LANG_CHECK_CACHED, s).replace("{IP}", ip);
                  api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                  checking.invalidate(ip);
                  return;
                }
              } catch (Exception e) {
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Database cannot be connected! Check the error or contact to support."));
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + e.getMessage()));
                e.printStackTrace();
              }
              String t = file.get(LANG_CHECK_CHECKING, s).replace("{IP}", ip);
              api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
              try {
                // Bogon addresses skip the VPN lookup; they are stored as "bogon" with BOG_TIME
                // only when BOG_DB is on, and otherwise are not stored at all.
                if (BLOCK_BOGON && InetAddresses.isBogon(ip)) {
                  if (BOG_DB) {
                    if (api.getDatabase() != null) {
                      try {
                        api.getDatabase().addDatabase(ip, "bogon", String.valueOf(BOG_TIME));
                      } catch (Throwable ignored) {
                      }
                    }
                  }
                } else {
                  // verifyVPN is called with "Checker" as the name; a true result is stored as
                  // "deny", otherwise "allow".
                  boolean isVPN = verifyVPN("Checker", ip, null, false, true);
                  String vpn = isVPN ? "deny" : "allow";

                  if (api.getDatabase() != null) {
                    try {
                      // The write is not waited on and its synchronous errors are ignored, so the
                      // "checked" reply can arrive before the row exists.
                      api.getDatabase().addDatabase(ip, vpn);
                    } catch (Throwable ignored) {
                    }
                  }
                }
                t = file.get(LANG_CHECK_CHECKED, s).replace("{IP}", ip);
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
              } catch (Exception e) {
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Database returned a problem! Check the error or contact support."));
                prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + e.getMessage()));
                e.printStackTrace();
              } finally {
                // Releases the in-progress mark on every path after the mark was set, including
                // exceptions, so the address can be checked again.
                checking.invalidate(ip);
              }
            }
          } else if (args[0].equalsIgnoreCase("whitelist")) {
            if (hasPermission(s, "foxav.command.whitelist")) {
              if (args.length < 2) {
                String t = file.get(LANG_WHITELIST_INVALIDUSAGE, s);
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                return;
              }
              // Lowercased once, so the switch and the equals checks below are case-insensitive.
              String mode = args[1].toLowerCase();
              // Minimum number of arguments for the chosen subcommand
              int minArgs = 0;
              String t;

              // A case matches only when its value equals mode.hashCode(). The word compared inside
              // each case must therefore keep that hash, and the equals check turns away any other
              // word that shares it. minArgs is the minimum argument count: 2 for purge, 3 for add,
              // remove and info.
              switch (mode.hashCode()) {
                case -934610812:
                  if (mode.equals("remove")) {
                    minArgs = 3;
                  } else {
                    t = file.get(LANG_WHITELIST_INVALIDUSAGE, s);
                    api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                    return;
                  }
                  break;
                case 96417:
                  if (mode.equals("add")) {
                    minArgs = 3;
                  } else {
                    t = file.get(LANG_WHITELIST_INVALIDUSAGE, s);
                    api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                    return;
                  }
                  break;
                case 3237038:
                  if (mode.equals("info")) {
                    minArgs = 3;
                  } else {
                    t = file.get(LANG_WHITELIST_INVALIDUSAGE, s);
                    api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                    return;
                  }
                  break;
                case 107032747:
                  if (mode.equals("purge")) {
                    minArgs = 2;
                  } else {
                    t = file.get(LANG_WHITELIST_INVALIDUSAGE, s);
                    api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                    return;
                  }
                  break;
                default:
                  t = file.get(LANG_WHITELIST_INVALIDUSAGE, s);
                  api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t));
                  return;
              }
              // Example: "whitelist add" has length 2, below add's minimum of 3, so only the usage
              // text is sent.
              if (length < minArgs) {
                String t1 = file.get(LANG_WHITELIST_INVALIDUSAGE, s);
                api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t1));
                return;
              }
              // Purge needs no target; its failure is reported to the sender and the console.
              if (mode.equalsIgnoreCase("purge")) {
                api.sendMessage(s, file.getComp(LANG_WHITELIST_PURGING, s));
                prideria.foxgate.proxy.common.SharedFunctions.logger.info("Purging the information of whitelist...");
                try {
                  api.getWhitelist().purge().join();
                  prideria.foxgate.proxy.common.SharedFunctions.logger.info(("Purged all datas from the whitelist!"));
                  api.sendMessage(s, file.getComp(LANG_WHITELIST_PURGINGCORRECTLY, s));
                } catch (Exception ig) {
                  api.sendMessage(s, file.getComp(LANG_WHITELIST_PURGINGPROBLEM, s));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Whitelist returned a problem! Check the error or contact support."));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + ig.getMessage()));
                  ig.printStackTrace();
                }
                return;
              }

              if (mode.equalsIgnoreCase("add") || mode.equalsIgnoreCase("remove") || mode.equalsIgnoreCase("info")) {
                // The argument is used as the whitelist key as typed, whether a name or an IP. typeLabel
                // only labels which kind it looks like in the messages.
                String ip = args.length >= 3 ? args[2] : null;
                // Only decides the type label; the key stays the typed text even for names.
                boolean isIP = ipValid(ip);
                String typeLabel = isIP ? LANG_WHITELIST_TYPEIP : LANG_WHITELIST_TYPENAME;

                try {
                  if (mode.equalsIgnoreCase("add")) {
                    // An entry already present is refused with the "already" reply and is not
                    // overwritten.
                    if (api.getWhitelist().isWhitelisted(ip)) {
                      String t1 = file.get(LANG_WHITELIST_ALREADY, s).replace("{IP}", ip).replace("{type}", typeLabel);
                      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t1));
                      return;
                    }
                    Long expiry;
                    String reason = "N/A";
                    expiry = null;
                    StringJoiner joiner = new StringJoiner(" ");
                    // Everything after the target, from index 3 on, is joined into one string of
                    // reason plus optional time.
                    for (int i = 3; i < args.length; i++) {
                      joiner.add(args[i]);
                    }
                    String reasonAndTime = joiner.toString().trim();

                    // The last word is the duration (or "permanent"), the rest is the reason
                    if (!reasonAndTime.isEmpty()) {
                      // Example: "whitelist add Steve friend of staff 3d" gives the reason "friend
                      // of staff" and an expiry 3 days from now. With no words at all, expiry stays
                      // null (permanent) and the reason stays "N/A".
                      String[] words = reasonAndTime.split(" ");
                      // Lowercased so "Permanent" and "3D" are accepted; parseExpiry's suffix
                      // checks are lower case.
                      String lastWord = words[words.length - 1].toLowerCase();
                      try {
                        // The last word is lowercased, but its length does not change, so cutting
                        // it off the end of reasonAndTime still removes exactly that word.
                        if (lastWord.equals("permanent")) {
                          expiry = null;
                          reason = reasonAndTime.substring(0, reasonAndTime.length() - lastWord.length()).trim();
                        } else {
                          try {
                            // Only the last word is parsed. Example: "3d" gives now + 3 × 86400000
                            // = now + 259200000 ms.
                            expiry = parseExpiry(lastWord);
                            // parseExpiry returns its start time when the word adds nothing, for example
                            // "abc", "0d" or an unknown suffix. That value is not later than this
                            // check, so it is rejected, as is a negative duration. A reason with
                            // no time word is therefore rejected unless it ends with "permanent".
                            if (expiry <= System.currentTimeMillis()) {
                              String msg = file.get(LANG_WHITELIST_INVALIDTIME, s).replace("{IP}", ip).replace("{time}", lastWord);
                              api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(msg));
                              return;
                            }
                            reason = reasonAndTime.substring(0, reasonAndTime.length() - lastWord.length()).trim();
                          } catch (Exception ign) {
                            String msg = file.get(LANG_WHITELIST_INVALIDTIME, s).replace("{IP}", ip).replace("{time}", lastWord);
                            api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(msg));
                            return;
                          }
                        }
                        // Example: "whitelist add PlayerOne 1h" leaves an empty reason, which is
                        // stored as "N/A"; info later shows the no-reason text for it.
                        if (reason.isEmpty()) {
                          reason = "N/A";
                        }
                      } catch (Exception e) {
                        reason = reasonAndTime;
                        expiry = null;
                      }
                    }
                    // When SCANNER_BLOCK_CACHE is on, the address is cleared from the blocks cache
                    // and CFLog4J.blockeds; a name is resolved first, and a name with no known
                    // address clears nothing.
                    if (SCANNER_BLOCK_CACHE) {
                      String ipToUnblock = null;

                      if (!isIP) {
                        String get = api.getAddress(ip);

                        if (get != null) {
                          ipToUnblock = get;
                        }
                      } else {
                        ipToUnblock = ip;
                      }
                      if (ipToUnblock != null) {
                        blocks.invalidate(ipToUnblock);
                        CFLog4J.blockeds.invalidate(ipToUnblock);
                      }
                    }
                    // The expiry is stored as an absolute epoch in milliseconds, or null for
                    // permanent. formatRemaining turns it back into a remaining time for the message.
                    api.getWhitelist().addEntry(ip, reason, expiry);
                    // Example: an expiry 90061000 ms ahead shows as "1d 1h 1m 1s" in {time}; a
                    // permanent entry shows "permanent".
                    String t1 = file.get(LANG_WHITELIST_WHITELISTED, s).replace("{IP}", ip).replace("{type}", typeLabel).replace("{time}", formatRemaining(expiry));
                    api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t1));
                  } else if (mode.equalsIgnoreCase("remove")) {
                    // Removing a key that is not whitelisted gets the "already" reply.
                    if (!api.getWhitelist().isWhitelisted(ip)) {
                      String t1 = file.get(LANG_WHITELIST_ALREADY, s).replace("{IP}", ip).replace("{type}", typeLabel);
                      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t1));
                      return;
                    }
                    // Only the blocks cache entry for the resolved address is dropped on removal.
                    if (SCANNER_BLOCK_CACHE) {
                      String ipToUnblock = null;

                      if (!isIP) {
                        String get = api.getAddress(ip);

                        if (get != null) {
                          ipToUnblock = get;
                        }
                      } else {
                        ipToUnblock = ip;
                      }
                      if (ipToUnblock != null) {
                        blocks.invalidate(ipToUnblock);
                      }
                    }
                    api.getWhitelist().removeEntry(ip);
                    String t1 = file.get(LANG_WHITELIST_UNWHITELISTED, s).replace("{IP}", ip).replace("{type}", typeLabel);
                    api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t1));
                  } else if (mode.equalsIgnoreCase("info")) {
                    if (!api.getWhitelist().isWhitelisted(ip)) {
                      String t1 = file.get(LANG_WHITELIST_NOWHITELIST, s).replace("{IP}", ip).replace("{type}", typeLabel);
                      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t1));
                      return;
                    }
                    // The "N/A" stored for an empty reason is shown as the language's no-reason
                    // text.
                    String reason = api.getWhitelist().getReason(ip);

                    if (reason == null || reason.equalsIgnoreCase("N/A")) {
                      reason = file.get(LANG_WHITELIST_NOREASON, s);
                    }
                    // A null expiration is permanent; otherwise the epoch is formatted with the
                    // language pattern in the default locale and time zone. An invalid pattern
                    // throws IllegalArgumentException, which the catch below reports as a
                    // whitelist problem.
                    Long expiration = api.getWhitelist().getExpiration(ip);
                    String expirationText;

                    if (expiration == null) {
                      expirationText = file.get(LANG_WHITELIST_PERMANENT, s);
                    } else {
                      Date date = new Date(expiration.longValue());
                      String format = file.get(LANG_WHITELIST_FORMAT, s);
                      expirationText = new SimpleDateFormat(format).format(date);
                    }
                    // For a name key the resolved address is used for the ISP lookup and {IP}; if
                    // it cannot be resolved, the name itself is shown and passed to the lookups.
                    String resolvedIp = (ip);

                    if (!ipValid(resolvedIp)) {
                      String get = api.getAddress(resolvedIp);

                      if (get != null) {
                        resolvedIp = get;
                      }
                    }
                    String fIP = resolvedIp;
                    String geoc = "N/A";
                    String geoa = "N/A";
                    String isp = api.getISP().getISP(fIP);
                    String hostname = api.getISP().getHostname(fIP);
                    // Background stats write, not waited on, with country and ASN as "N/A".
                    CompletableFuture.runAsync(() -> api.getDatabase().setStats(fIP, "N/A", "N/A", isp));
                    String message = file.get(LANG_WHITELIST_INFO, s)
                      .replace("{IP}", fIP)
                      .replace("{TYPE}", typeLabel)
                      .replace("{REASON}", reason)
                      .replace("{EXPIRATION}", expirationText)
                      .replace("{ISP}", isp)
                      .replace("{HOSTNAME}", hostname)
                      .replace("{GEO_COUNTRY}", "N/A")
                      .replace("{GEO_ASN}", "N/A");
                    api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(message));
                  }
                } catch (Exception e) {
                  String t1 = file.get(LANG_WHITELIST_PROBLEM, s).replace("{IP}", ip).replace("{type}", typeLabel);
                  api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(t1));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error in the configuration when trying to whitelist/unwhitelist a user/IP."));
                  prideria.foxgate.proxy.common.SharedFunctions.logger.severe(("Error: " + e.getMessage()));
                  e.printStackTrace();
                }
              }
            }
          } else if (args[0].equalsIgnoreCase("update")) {
            if (hasPermission(s, "foxav.command.update")) {
              if (length < 2) {
                api.sendMessage(s, file.getComp(LANG_UPDATE_INVALIDUSAGE, s));
                return;
              }
              // Refuses while another update is running; the flag is set at the start of each
              // download branch.
              if (fileDownloading) {
                api.sendMessage(s, file.getComp(LANG_UPDATE_ALREADY, s));
                return;
              }
              if (args[1].equalsIgnoreCase("asn")) {
                fileDownloading = true;
                api.sendMessage(s, file.getComp(LANG_UPDATE_DASN, s));
                try {
                  // ISPFilter's own download, then a check, which finds the new file fresh and opens it.
                  if (api.getISP().download().join() == null) throw new Exception("All providers failed.");
                  api.getISP().check(false, false).join();
                  api.sendMessage(s, file.getComp(LANG_UPDATE_DLASN, s));
                } catch (Exception ig) {
                  // A failed join arrives as a CompletionException whose message includes the
                  // cause text, so "503" anywhere in it selects the license reply. The return
                  // still runs the finally block, which clears the flag.
                  if (ig.getMessage().toString().contains("503")) {
                    api.sendMessage(s, file.getComp(LANG_UPDATE_LICENSE, s));
                    return;
                  }
                  api.sendMessage(s, file.getComp(LANG_UPDATE_BACKENDDOWN, s));
                } finally {
                  fileDownloading = false;
                }
              } else if (args[1].equalsIgnoreCase("ranges")) {
                fileDownloading = true;
                api.sendMessage(s, file.getComp(LANG_UPDATE_DRANGES, s));
                try {
                  // Ranges are refreshed through the IPR component's check with both flags true.
                  api.getIPR().check(true, true).join();
                  api.sendMessage(s, file.getComp(LANG_UPDATE_DLRANGES, s));
                } catch (Exception ig) {
                  if (ig.getMessage().toString().contains("503")) {
                    api.sendMessage(s, file.getComp(LANG_UPDATE_LICENSE, s));
                    return;
                  }
                  api.sendMessage(s, file.getComp(LANG_UPDATE_BACKENDDOWN, s));
                } finally {
                  fileDownloading = false;
                }
              } else if (args[1].equalsIgnoreCase("hostnames")) {
                fileDownloading = true;
                api.sendMessage(s, file.getComp(LANG_UPDATE_DHOSTNAMES, s));
                try {
                  // Hostnames are refreshed through the same ISP component used for asn, with
                  // check flags true rather than the download-then-check used there.
                  api.getISP().check(true, true).join();
                  api.sendMessage(s, file.getComp(LANG_UPDATE_DLHOSTNAMES, s));
                } catch (Exception ig) {
                  if (ig.getMessage().toString().contains("503")) {
                    api.sendMessage(s, file.getComp(LANG_UPDATE_LICENSE, s));
                    return;
                  }
                  api.sendMessage(s, file.getComp(LANG_UPDATE_BACKENDDOWN, s));
                } finally {
                  fileDownloading = false;
                }
              } else if (args[1].equalsIgnoreCase("plugin")) {
                fileDownloading = true;
                api.sendMessage(s, file.getComp(LANG_UPDATE_DJAR, s));
                // Not joined: this command's future finishes at once, while fileDownloading stays
                // true until the callback runs. The error text is taken from the cause when there
                // is one, and only an exact "503" selects the license reply.
                prideria.foxgate.proxy.common.AutoUpdater.update(true).whenComplete((r, e) -> {
                  try {
                    if (e != null) {
                      String errorMessage = e.getMessage();

                      if (e.getCause() != null) {
                        errorMessage = e.getCause().getMessage();
                      }
                      if ("503".equals(errorMessage)) {
                        api.sendMessage(s, file.getComp(LANG_UPDATE_LICENSE, s));
                      } else {
                        api.sendMessage(s, file.getComp(LANG_UPDATE_BACKENDDOWN, s));
                      }
                    } else {
                      api.sendMessage(s, file.getComp(LANG_UPDATE_DLJAR, s));
                    }
                  } finally {
                    fileDownloading = false;
                  }
                });
              } else {
                api.sendMessage(s, file.getComp(LANG_UPDATE_INVALIDUSAGE, s));
              }
            }
          } else {
            // An unknown subcommand shows the help list.
            fullHelp(s);
          }
        } else {
          fullHelp(s);
        }
      } else {
        fullHelp(s);
      }
    });
  }

  /**
   * Asks the loader for the running platform. Any Throwable, such as a loader of another platform
   * that is not present, and any platform not listed yield false, so the branches treat that
   * sender as lacking permission.
   */
  private boolean hasPermission(Object sender, String permission) {
    try {
      boolean hasPermission;

      switch (prideria.foxgate.proxy.common.PlatformType.getPlatform()) {
      case BUKKIT:
        return Loader.INSTANCE.hasPermission(sender, permission);
      case BUNGEECORD:
        return prideria.foxgate.proxy.bungee.Loader.INSTANCE.hasPermission(sender, permission);
      case NUKKIT:
        return prideria.foxgate.proxy.nukkit.Loader.INSTANCE.hasPermission(sender, permission);
      case VELOCITY:
        return prideria.foxgate.proxy.velocity.Loader.INSTANCE.hasPermission(sender, permission);
      case VIAPROXY:
        return prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.hasPermission(sender, permission);
      case WATERDOGPE:
        hasPermission = prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.hasPermission(sender, permission);
        break;
      default:
        return false;
      }
      return hasPermission;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Sends a four-line banner, a blank line, the title and credit line, the edition line and
   * another blank line, and completes when they are sent.
   */
  public CompletableFuture<Void> header(Object s) {
    return CompletableFuture.runAsync(() -> {
      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(""));
      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component("     <gold><bold>FoxGate</bold></gold> by <green><bold>Ambertail Studio</bold></green>"));
      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component("     <gray>#1 AntiVPN Plugin - Free Edition</gray>"));
      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(""));
    });
  }

  /**
   * The banner is joined first so it appears before the rows. Each row holds usage, description
   * and permission; only rows the sender may use are shown, each with the description on hover and
   * a click that suggests the command.
   */
  public CompletableFuture<Void> fullHelp(Object s) {
    return CompletableFuture.runAsync(() -> {
      header(s).join();
      String[][] cmds = {
        {"<gray>/foxgate</gray> <white>add <green><name/ip></green> <yellow>[allow/deny]</yellow> <aqua>[--force]</aqua>", file.get(LANG_HELP_ADD, s),
          "foxav.command.add"
        },
        {
          "<gray>/foxgate</gray> <white>alts <green><name/ip></green>", file.get(LANG_HELP_ALTS, s),
          "foxav.command.alts"
        },
        {
          "<gray>/foxgate</gray> <white>check <green><ip></green>", file.get(LANG_HELP_CHECK, s),
          "foxav.command.check"
        },
        {
          "<gray>/foxgate</gray> <white>clearcache", file.get(LANG_HELP_CLEARCACHE, s),
          "foxav.command.clearcache"
        },
        {
          "<gray>/foxgate</gray> <white>db <green><purge/reconnect></green>", file.get(LANG_HELP_DB, s),
          "foxav.command.db"
        },
        {
          "<gray>/foxgate</gray> <white>debug", file.get(LANG_HELP_DEBUG, s),
          "foxav.command.debug"
        },
        {
          "<gray>/foxgate</gray> <white>reload", file.get(LANG_HELP_RELOAD, s),
          "foxav.command.reload"
        },

        {
          "<gray>/foxgate</gray> <white>remove <green><name/ip></green>", file.get(LANG_HELP_REMOVE, s),
          "foxav.command.remove"
        },

        {
          "<gray>/foxgate</gray> <white>status <green><name/ip></green>", file.get(LANG_HELP_STATUS, s),
          "foxav.command.status"
        },
        {
          "<gray>/foxgate</gray> <white>update <green><asn/ranges/hostnames/plugin></green>", file.get(LANG_HELP_UPDATE, s),
          "foxav.command.update"
        },
        {
          "<gray>/foxgate</gray> <white>verbose", file.get(LANG_HELP_VERBOSE, s),
          "foxav.command.verbose"
        },
        {
          "<gray>/foxgate</gray> <white>whitelist <green><add/remove/info/purge></green> <yellow>[name/ip]</yellow> <aqua>[reason]</aqua> <light_purple>[time]</light_purple>", file.get(LANG_HELP_WHITELIST, s),
          "foxav.command.whitelist"
        }
      };
      boolean anyListed = false;

      for (String[] row : cmds) {
        String usage = row[0];
        String description = row[1];
        String permission = row[2];

        if (hasPermission(s, permission)) {
          // The suggestion is the first two space-separated tokens of the usage, for example
          // "<gray>/foxgate</gray> <white>add", which is passed through ColorAPI.stripColor before
          // being used.
          String suggestion = usage.split(" ")[0] + " " + usage.split(" ")[1];
          Component line = prideria.foxgate.proxy.common.ColorAPI.component(" <dark_gray>▪ " + usage,
            HoverEvent.showText(prideria.foxgate.proxy.common.ColorAPI.component("<gray>" + description)),
            ClickEvent.suggestCommand(prideria.foxgate.proxy.common.ColorAPI.stripColor(suggestion))
          );
          api.sendMessage(s, line);
          anyListed = true;
        }
      }
      // The blank line and version footer appear only if at least one row was listed.
      if (anyListed) {
        api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(""));
        api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component("                <dark_gray>["
          + "v" + version + "]</dark_gray>"));
      }
      // The store links line is sent whether or not any row was listed.
      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(
        " <blue><click:open_url:'https://market-a.example/resources/1/'><bold>" +
          "BuiltByBit</bold></click></blue> <dark_gray>▪</dark_gray> <green><click:open_url:'https://market-b.example/resource/2'><bold>" +
          "Polymart</bold></click></green> <" +
          "dark_gray>▪</dark_gray> <yellow><click:open_url:'https://market-c.example/resources/3/'><bold>" +
          "SpigotMC</bold></click></yellow>"
      ));
      api.sendMessage(s, prideria.foxgate.proxy.common.ColorAPI.component(""));
    });
  }

  /**
   * Delegates to InetAddresses.isInetAddress; every branch uses it to decide whether a value is an
   * address or must be treated as a name.
   */
  private boolean ipValid(String s) {
    return InetAddresses.isInetAddress(s);
  }

  // Turns durations like "1d 3h 15m 30s" into an epoch timestamp from now
  public long parseExpiry(String text) {
    // Starts from now, and each word adds its amount, so the result is an absolute epoch in
    // milliseconds. Example: "1d 3h" gives now + 86400000 + 10800000 = now + 97200000.
    long expiry = System.currentTimeMillis();

    if ((text == null) || text.isEmpty()) {
      // Null or empty text adds nothing and returns the current time, which the whitelist branch
      // rejects as not later than now.
      return expiry;
    }

    String[] words = text.split(" ");

    for (String word : words) {
      try {
        // Words are matched by their last letter; a word with any other ending adds nothing.
        // replace strips every copy of the letter, so a number that still fails to parse, such as
        // "5ms", stops the loop and returns the sum so far. A negative number like "-1d" moves the
        // time into the past.
        if (word.endsWith("d")) {
          long d = Long.parseLong(word.replace("d", ""));
          expiry += d * 86400000L;
        } else if (word.endsWith("h")) {
          long h = Long.parseLong(word.replace("h", ""));
          expiry += h * 3600000L;
        } else if (word.endsWith("m")) {
          long m = Long.parseLong(word.replace("m", ""));
          expiry += m * 60000L;
        } else if (word.endsWith("s")) {
          long s = Long.parseLong(word.replace("s", ""));
          expiry += s * 1000L;
        }
      } catch (Exception ignored) {
        return expiry;
      }
    }
    return expiry;
  }

  /**
   * A null or empty pattern uses the default, and an invalid one throws IllegalArgumentException,
   * which falls back to the default. The English locale fixes month and day names; the time zone
   * is the default one.
   */
  public String formatDate(long t, String f) {
    SimpleDateFormat sdf;
    if ((f == null) || f.isEmpty()) {
      f = "yyyy-MM-dd HH:mm:ss";
    }
    try {
      sdf = new SimpleDateFormat(f, Locale.ENGLISH);
      return sdf.format(new Date(t));
    } catch (Exception e) {
      sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
      return sdf.format(new Date(t));
    }
  }

  /**
   * A null or already passed expiry reads "permanent". Otherwise each unit is truncated and zero
   * parts are skipped: 3600000 ms left gives "1h", and under one second left gives an empty
   * string.
   */
  public String formatRemaining(Long expiry) {
    if (expiry == null) {
      return "permanent";
    }
    long remaining = expiry - System.currentTimeMillis();

    if (remaining <= 0) {
      return "permanent";
    }
    long s = remaining / 1000;
    long m = s / 60;
    long h = m / 60;
    long d = h / 24;
    StringBuilder t = new StringBuilder();

    if (d > 0) {
      t.append(d).append("d ");
    }
    if (h % 24 > 0) {
      t.append(h % 24).append("h ");
    }
    if (m % 60 > 0) {
      t.append(m % 60).append("m ");
    }
    if (s % 60 > 0) {
      t.append(s % 60).append("s");
    } else if ((s % 60 > 0) && (m % 60 > 0)) {
      t.append("and ").append(s % 60).append("s");
    }
    return t.toString().trim();
  }

  /**
   * Returns only the largest non-zero unit, truncated: 7500000 ms ago gives s = 7500, m = 125, h =
   * 2, so "2 hours". A future time counts as zero elapsed. Counts of 0 and 1 use the singular
   * word, and null unit words fall back to English.
   */
  public String formatTimeAgo(long t, String ds, String dp, String hs, String hp, String ms, String mp, String ss, String sp) {
    long elapsed = System.currentTimeMillis() - t;
    if (elapsed < 0) {
      elapsed = 0;
    }
    long s = elapsed / 1000;
    long m = s / 60;
    long h = m / 60;
    long d = h / 24;

    if (ds == null) {
      ds = "day";
    }
    if (dp == null) {
      dp = "days";
    }
    if (hs == null) {
      hs = "hour";
    }
    if (hp == null) {
      hp = "hours";
    }
    if (ms == null) {
      ms = "minute";
    }
    if (mp == null) {
      mp = "minutes";
    }
    if (ss == null) {
      ss = "second";
    }
    if (sp == null) {
      sp = "seconds";
    }
    if (d > 0) {
      return d + " " + ((d > 1) ? dp : ds);
    }
    if (h > 0) {
      return h + " " + ((h > 1) ? hp : hs);
    }
    if (m > 0) {
      return m + " " + ((m > 1) ? mp : ms);
    }
    return s + " " + ((s > 1) ? sp : ss);
  }

  /**
   * An online alt shows LANG_ALTS_ONLINE instead of the elapsed time; {TIME} is always the
   * formatted last connection.
   */
  public String formatAltEntry(String name, long lastConnection, boolean online, String template, String format) {
    String formattedTime = formatDate(lastConnection, format);
    String timeAgo = null;

    if (!online) {
      timeAgo = formatTimeAgo(lastConnection, LANG_ALTS_DAY, LANG_ALTS_PLURAL_DAY, LANG_ALTS_HOUR, LANG_ALTS_PLURAL_HOUR, LANG_ALTS_MINUTE, LANG_ALTS_PLURAL_MINUTE, LANG_ALTS_SECOND, LANG_ALTS_PLURAL_SECOND);
    } else {
      timeAgo = LANG_ALTS_ONLINE;
    }

    return template.replace("{NAME}", name)
      .replace("{TIME}", formattedTime)
      .replace("{TIME_AGO}", timeAgo)
      .replace("{SIMILAR}", "");
  }

  /**
   * Reads a map from name to last connection time in milliseconds from the cache; a null or empty
   * map gives an empty list, which buildAlt reports as not found.
   */
  public List<String> getAlts(String ip) {
    List<String> lines = new ArrayList<>();
    Map<String, Long> alts = api.getCache().getAltsFromIP(ip);

    if ((alts == null) || alts.isEmpty()) {
      return lines;
    }

    List<Map.Entry<String, Long>> entries = new ArrayList<>(alts.entrySet());
    // Compares b with a, so the most recent connection comes first.
    entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
    for (Map.Entry<String, Long> entry : entries) {
      // The online set is fetched again for each entry.
      Set<String> online = api.getOnlinePlayers();
      String name = entry.getKey();
      long lastConnection = entry.getValue();
      // Online status matches the stored name exactly against the online player set; with no set
      // (ViaProxy), nobody is online.
      String line = formatAltEntry(name, lastConnection, online != null && online.contains(name), LANG_ALTS_OUTPUT, LANG_ALTS_FORMAT);
      lines.add(line);
    }
    return lines;
  }

  /**
   * An empty list returns the not-found text, fetched with a null sender. Otherwise the ISP is
   * looked up only when ISPFilter is enabled and present, and the result stays template text for
   * the caller to turn into a component.
   */
  public String buildAlt(String ip, List<String> lines) {
    if (lines.isEmpty()) {
      return file.get(LANG_ALTS_INVALIDCHECK, null).replace("{IP}", ip);
    }
    String isp = "N/A";
    String geoc = "N/A";
    String geoa = "N/A";

    if (ISPFilter.ENABLED && (api.getISP() != null)) {
      isp = api.getISP().getISP(ip);
    }
    // Lines are joined with a newline and a space; {IP} is then replaced inside the joined lines
    // too, which fills the token in the online text.
    String alt = String.join("\n ", lines);
    return LANG_ALTS_INFO.replace("{IP}", ip)
      .replace("{ISP}", (isp != null ? isp : "N/A"))
      .replace("{ALTS}", alt.replace("{IP}", ip))
      .replace("{GEO_ASN}", (geoa != null ? geoa : "N/A"))
      .replace("{GEO_COUNTRY}", (geoc != null ? geoc : "N/A"));
  }
}
