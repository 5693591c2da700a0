/*
 * Suppresses console log lines that mention IP addresses marked as blocked, plus two fixed lines,
 * by attaching itself as a Log4j filter to the root logger. The constructor registers the filter
 * and calls loadCache. loadCache reads the console-filter switches from the configuration and
 * picks the regexes, capture group and limiter threshold for the running platform. Each filter
 * overload reduces its input to a string and passes it to filterLine. filterLine pulls an IP out
 * with those regexes and returns DENY if the per-IP counter, a cache or the database status marks
 * it, and NEUTRAL otherwise. The patterns, caches and counter are static, so every instance shares
 * them.
 */
package prideria.foxgate.proxy.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.message.Message;

import prideria.foxgate.shared.com.github.benmanes.caffeine.cache.Cache;
import prideria.foxgate.shared.com.github.benmanes.caffeine.cache.Caffeine;

public class CFLog4J extends SharedFunctions implements Filter {

  private final FoxGateAPI api = FoxGateAPI.INSTANCE;
  private final FilesManager fm = file;

  /**
   * List of patterns to match blocked IP addresses in log messages.
   */
  private static final List<Pattern> ipPatterns = new ArrayList<>();
  /**
   * ipGroup is the capture group index used in filterLine, and amount is the per-IP limiter threshold.
   */
  private static int ipGroup = 0;
  /**
   * Both stay 0 until loadCache sets them for one of the listed platforms.
   */
  private static int amount = 0;
  
  /**
   * Counts the suppressed log lines per IP address.
   */
  public static final Map<String, Integer> iplimiter = new ConcurrentHashMap<>();
  /**
   * Caches blocked IP addresses.
   */
  public static final Cache<String, Boolean> blockeds = Caffeine.newBuilder()
      .expireAfterWrite(10, TimeUnit.MINUTES)
      .maximumSize(500)
      .build();

  /**
   * Caches blocked users in Backend mode.
   */
  public static final Cache<String, Boolean> blockeds_backend = Caffeine.newBuilder()
      .expireAfterWrite(1, TimeUnit.MINUTES)
      .maximumSize(50)
      .build();

  /**
   * Each switch enables denial on one keyword in the database status string checked in filterLine;
   * loadCache overwrites all six from the console-filter configuration.
   */
  public static boolean DENY = true;
  public static boolean COUNTRY = true;
  public static boolean ASN = true;
  public static boolean ISP = true;
  public static boolean IPR = true;
  public static boolean BOG = true;

  /**
   * Constructor for CFLog4J.
   *
   * @throws Throwable if an error occurs during initialization.
   */
  public CFLog4J() throws Throwable {
    final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
    final Configuration config = ctx.getConfiguration();
    final LoggerConfig loggerConfig = config.getLoggerConfig("");
    
    // The empty name is the root logger config, so events handled by it reach filterLine.
    loggerConfig.addFilter(this);
    
    // Fills the patterns and switches that filterLine reads; until a platform is matched the
    // pattern list is empty and only the fixed-line checks can deny.
    loadCache();
  }

  /**
   * Loads the cache by populating the list of blocked IP patterns based on the platform type.
   */
  public static void loadCache() {
    FoxGateConfig.ConfigurationSection.ConsoleFilterSection section = file.getConfig().getConfiguration()
        .getConsolefilter();
    
    DENY = section.getVpn();
    COUNTRY = section.getCountry();
    ASN = section.getAsn();
    ISP = section.getIsp();
    IPR = section.getIpr();
    BOG = section.getBogon();

    // Clearing first lets a reload replace the patterns instead of adding duplicates. An unlisted
    // platform leaves the list empty, with ipGroup and amount unchanged.
    ipPatterns.clear();

    // The platform decides the log formats. In the first Bukkit pattern, "Disconnecting name
    // (/a.b.c.d:port)" gives group 1 the name and group 2 the address, hence ipGroup 2.
    if (PlatformType.getPlatform() == PlatformType.Platform.BUKKIT) {
      ipPatterns.add(Pattern.compile("Disconnecting (.+) \\(/(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)\\)"));
      ipPatterns.add(Pattern.compile("(.+) \\(/(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)\\) lost connection:"));
      ipGroup = 2;
      amount = 2;
      
    } else if (PlatformType.getPlatform() == PlatformType.Platform.BUNGEECORD) {
      // Captures the run of digits and dots after "[/" as group 1, so ipGroup is 1.
      ipPatterns.add(Pattern.compile("\\[/([0-9.]+)"));
      ipGroup = 1;
      amount = 1;
      
    } else if (PlatformType.getPlatform() == PlatformType.Platform.NUKKIT) {
      ipPatterns.add(Pattern.compile("^[A-Za-z0-9_]{1,16}\\[/((?:\\d{1,3}\\.){3}\\d{1,3}):\\d{1,5}\\]"));
      ipGroup = 1;
      amount = 1;
      
    } else if (PlatformType.getPlatform() == PlatformType.Platform.VELOCITY) {
      // These patterns are added only when either flag is off. ipGroup is set to 2 either way.
      if (!FoxPlayer.RESTRICTEDSERVERS_ENABLE || !FoxPlayer.SCANNER_BLOCK_CACHE) {
        // Group 2 is the bare address here. In the next pattern group 1 is address plus port and
        // group 2 is the address alone, so ipGroup 2 fits every Velocity pattern.
        ipPatterns.add(Pattern.compile("log in (.+) \\((\\d+\\.\\d+\\.\\d+\\.\\d+)\\)"));
        ipPatterns.add(Pattern.compile("\\[initial connection\\] /((\\d+\\.\\d+\\.\\d+\\.\\d+):\\d+) has disconnected"));
        ipPatterns.add(Pattern.compile("(.+) \\(/(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)\\) has connected"));
        ipPatterns.add(Pattern.compile("(.+) \\(/(\\d+\\.\\d+\\.\\d+\\.\\d+):(\\d+)\\) has disconnected"));
      }
      
      ipGroup = 2;
      amount = 2;
    } else if (PlatformType.getPlatform() == PlatformType.Platform.VIAPROXY) {
      // Port and " | null" are optional, so group 1 holds only the address in both ViaProxy
      // patterns.
      ipPatterns.add(Pattern.compile("\\[ViaProxy\\] \\[DISCONNECT\\] \\((\\d+\\.\\d+\\.\\d+\\.\\d+)(?::\\d+)?(?: \\| null)?\\) .*"));
      ipPatterns.add(Pattern.compile("\\[ViaProxy\\] \\[CONNECT\\] \\((\\d+\\.\\d+\\.\\d+\\.\\d+)(?::\\d+)?(?: \\| null)?\\) Connecting to .*"));
      ipGroup = 1;
      amount = 1;
    }
  }

  /**
   * Filters the given log message for blocked IP addresses.
   *
   * @param line The log message to filter.
   * @return The result of the filtering operation.
   */
  public Filter.Result filterLine(String line) {
    // Null or blank input is left to other filters without any lookup.
    if ((line == null) || line.isBlank()) {
      return Filter.Result.NEUTRAL;
    }

    // Cutting to 1024 characters keeps the regex and contains calls below working on bounded
    // input.
    if (line.length() > 1024) {
      line = line.substring(0, 1024);
    }

    // Trims the line and drops each "§" plus the character after it, so the patterns see the text
    // without formatting codes.
    String text = line.trim().replaceAll("§.", "");

  	//  Special patterns to ignore
    if (text.contains("Connected with provider of type [prideria.foxgate.shared.org.slf4j.jul.JULServiceProvider]")) {
      return Filter.Result.DENY;
    }
    if (text.contains("Nag author(s): '[ExampleDev]' of 'FoxGate")) {
      return Filter.Result.DENY;
    }

    // Without a database every IP check is skipped, but the two fixed lines above are still
    // denied.
    if (api.getDatabase() == null) {
      return Filter.Result.NEUTRAL;
    }

    // A line is a candidate only if it says "UUID of player" and holds a 36-character run of hex
    // digits and hyphens. Each cached backend key is then tried as the player name.
    if (text.contains("UUID of player") && text.matches(".*[a-fA-F0-9-]{36}.*")) {
      for (String backendKey : blockeds_backend.asMap().keySet()) {
        if (text.contains("UUID of player " + backendKey + " is")) {
          // Invalidating makes the suppression one-shot: a later UUID line for the same name
          // passes unless the key is cached again.
          blockeds_backend.invalidate(backendKey);
          return Filter.Result.DENY;
        }
      }
    }
    
    try {
      for (Pattern pattern : ipPatterns) {
        Matcher matcher = pattern.matcher(text);
        // ipGroup is the capture group that holds the IP. A pattern with fewer groups than ipGroup is
        // skipped even when it matches.
        if (matcher.find() && matcher.groupCount() >= ipGroup) {
          String ip = matcher.group(ipGroup);

          // The counter is used only when the IP already has an entry and the limiter switch is
          // on. With amount 2 and an entry at 0, the next three lines raise it to 1, then 2, then
          // remove it, all denied. The fourth line falls through to the cache and database checks.
          if ((iplimiter.containsKey(ip))
              && (fm.getConfig().getConfiguration().getConsolefilter().getLimiter())) {
            int hits = iplimiter.getOrDefault(ip, 0);

            if (hits < amount) {
              iplimiter.put(ip, hits + 1);
            } else {
              iplimiter.remove(ip);
            }

            return Filter.Result.DENY;
          }

          // Cache lookups come before the database call; a hit in any of them denies at once.
          if (blockeds.getIfPresent(ip) != null) {
            return Filter.Result.DENY;
          }

          if (FoxPlayer.checking.getIfPresent(ip) != null) {
            return Filter.Result.DENY;
          }

          if (FoxPlayer.blocks.getIfPresent(ip) != null) {
            return Filter.Result.DENY;
          }

          // The status is a single string, searched below for keywords.
          String status = api.getDatabase().getStatus(ip);

          // Keywords are matched as substrings, so one status may carry several, and any one whose
          // switch is on is enough to deny.
          if ((DENY && status.contains("deny")) ||
              (COUNTRY && status.contains("country")) ||
              (ASN && status.contains("asn")) ||
              (ISP && status.contains("isp")) ||
              (IPR && status.contains("ipr")) ||
              (BOG && status.contains("bogon"))) {
            // Caching the IP for ten minutes lets later lines for it be denied without another
            // database call.
            blockeds.put(ip, true);
            return Filter.Result.DENY;
          }
        }
      }
    } catch (Throwable e) {

    }

    // NEUTRAL leaves the decision to the logger's level and any other filters.
    return Filter.Result.NEUTRAL;
  }

  /**
   * Both are NEUTRAL because every decision comes from filterLine.
   */
  @Override
  public Filter.Result getOnMismatch() {
    return Filter.Result.NEUTRAL;
  }

  @Override
  public Filter.Result getOnMatch() {
    return Filter.Result.NEUTRAL;
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
    // The parameterized overloads pass the message pattern as given. Parameters are not
    // substituted, so an address supplied only as a parameter is not seen.
    return filterLine(msg);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1, Object param2) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1, Object param2, Object param3) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1, Object param2, Object param3, Object param4) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object param0, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6, Object param7, Object param8, Object param9) {
    return filterLine(message);
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
    // For a plain object the text comes from its toString.
    return filterLine(msg.toString());
  }

  @Override
  public Filter.Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
    // Uses the fully formatted text, so parameters are already in place.
    return filterLine(msg.getFormattedMessage());
  }

  @Override
  public Filter.Result filter(LogEvent event) {
    // Events that reach the filter as a whole LogEvent are judged by their formatted message text.
    return filterLine(event.getMessage().getFormattedMessage());
  }

  @Override
  public State getState() {
    // The state is fixed; initialize, start and stop below do nothing, so it never changes.
    return State.INITIALIZED;
  }

  @Override
  public void initialize() {

  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

  }

  @Override
  public boolean isStarted() {
    // Always reports itself started and never stopped, whatever lifecycle calls are made.
    return true;
  }

  @Override
  public boolean isStopped() {
    return false;
  }

}
