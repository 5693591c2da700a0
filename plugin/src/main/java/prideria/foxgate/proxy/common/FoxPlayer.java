package prideria.foxgate.proxy.common;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import prideria.foxgate.proxy.bukkit.Loader;
import prideria.foxgate.shared.com.github.benmanes.caffeine.cache.Cache;
import prideria.foxgate.shared.com.github.benmanes.caffeine.cache.Caffeine;
import prideria.foxgate.shared.com.google.gson.JsonElement;
import prideria.foxgate.shared.com.google.gson.JsonObject;
import prideria.foxgate.shared.com.google.gson.JsonParser;
import prideria.foxgate.shared.com.google.gson.JsonPrimitive;
import prideria.foxgate.shared.eu.okaeri.configs.ConfigManager;
import prideria.foxgate.shared.eu.okaeri.configs.yaml.snakeyaml.YamlSnakeYamlConfigurer;

/**
 * Player management class for FoxGate VPN Detection Plugin.
 *
 * <p>This class handles all player-related operations including:
 * <ul>
 *   <li>VPN detection using external services</li>
 *   <li>ISP, IP Range, and Bogon IP filtering</li>
 *   <li>IP Limiter functionality with time-based expiration</li>
 *   <li>Whitelist and bypass management</li>
 *   <li>Action execution based on detection results</li>
 *   <li>Database operations for caching and blocking</li>
 *   <li>Message formatting and notification handling</li>
 * </ul>
 * </p>
 *
 * <p>The class operates asynchronously using thread pools and uses Caffeine
 * caches for data storage and retrieval.</p>
 *
 * @see SharedFunctions
 * @see FoxGateAPI
 * @see DatabaseManager
 */
public class FoxPlayer extends SharedFunctions {
  private final FoxGateAPI api = FoxGateAPI.INSTANCE;
  private final DatabaseManager db = database;
  
  // Dual ThreadPool Architecture
  protected static ExecutorService ES = null; // Primary: Workers + HTTP client
  protected static ExecutorService MODULES = null; // Secondary: Modules
  private static ScheduledExecutorService ipLimiterCleaner = null; // IPLimiter cleanup

  /**
   * Keyed by IP; entries vanish 15 s after writing even if never invalidated.
   */
  protected static final Cache<String, Boolean> checking =
      Caffeine.newBuilder()
          .expireAfterWrite(15, TimeUnit.SECONDS)
          .maximumSize(1000)
          .build();

  /**
   * IP to kick text and expiration, kept at most an hour and 1000 entries.
   */
  protected static final Cache<String, CacheBlock> blocks =
      Caffeine.newBuilder()
          .expireAfterWrite(1, TimeUnit.HOURS)
          .maximumSize(1000)
          .build();

  /**
   * IP to names of services that flagged it on the latest check.
   */
  public static final Cache<String, List<String>> detectedServices = 
      Caffeine.newBuilder()
          .expireAfterWrite(10, TimeUnit.MINUTES)
          .maximumSize(1000)
          .build();

  /**
   * IP to names of services that did not flag it on the latest check.
   */
  public static final Cache<String, List<String>> undetectedServices = 
      Caffeine.newBuilder()
          .expireAfterWrite(10, TimeUnit.MINUTES)
          .maximumSize(1000)
          .build();

  private static HttpClient client = null;
  private static final Pattern URL =
      Pattern.compile(
          "^(https?|ftp)://[a-zA-Z0-9.-]+(:[0-9]{1,5})?(/.*)?$", Pattern.CASE_INSENSITIVE);

  /**
   * IP to the names currently counted by the IP limiter.
   */
  public static final ConcurrentHashMap<String, ConnectionData> connectionsByIp = new ConcurrentHashMap<>();
  private static boolean loaded = false;
  private static Map<String, CachedService> cachedServices = new ConcurrentHashMap<>();
  public static AtomicInteger maxFlags = new AtomicInteger(5);
  /**
   * Per-request timeout in ms, also the base of verifyVPN's overall wait.
   */
  private static int timeout = 1750;
  private static String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";
  private static boolean sendConsole = true;
  private static String permission = "foxav.notifications";

  public static boolean continuation = false;
  public static boolean BLOCK_BOGON = true;
  public static boolean PASSIVE = false;
  public static boolean SHOWMODULE = true;

  public static boolean RESTRICTEDSERVERS_ENABLE = false;
  public static String RESTRICTEDSERVERS_TYPE = "whitelist";
  public static List<String> RESTRICTEDSERVERS_LIST = List.of("auth.*", "lobby.*");
  public static String SCANNER_PLAYTIME = "DISABLE";
  public static boolean SCANNER_BLOCK_CACHE = true;

  public static boolean BOG_DB = true;
  public static int BOG_TIME = 12;

  // ISP Blocker configuration
  private static boolean ISP_DB = true;
  private static int ISP_TIME = 2;

  // IPR Blocker configuration
  private static boolean IPR_DB = true;
  private static int IPR_TIME = 2;

  // IPLimiter configuration
  private static boolean IPLIMITER = true;
  private static int IPLIMITER_MAXIMUM = 3;
  
  // IPLimiter time-based expiration (off by default)
  private static boolean IPLIMITER_TIME_ENABLED = false;
  private static long IPLIMITER_TIME_MS = 1800000L; // 30 minutes default (1800 seconds)

  private static List<String> ACTIONS = new ArrayList<>(List.of("kick"));
  private static List<String> ACTIONS_ISP = new ArrayList<>(List.of("kick"));
  private static List<String> ACTIONS_IPR = new ArrayList<>(List.of("kick"));

  protected static String LANG_KICK_VPN = "Disconnected: VPN (FoxGate)";
  private static String LANG_KICK_IPLIMITER = "Disconnected: IP-Limited (FoxGate)";
  private static String LANG_KICK_ISP = "Disconnected: ISP (FoxGate)";
  private static String LANG_KICK_IPR = "Disconnected: IPR (FoxGate)";
  private static String LANG_KICK_BOGON = "Disconnected: Bogon IP (FoxGate)";
  private static String LANG_KICK_COUNTRY = "Disconnected: Country-Limited (FoxGate)";
  private static String LANG_KICK_ASN = "Disconnected: ASN-Limited (FoxGate)";
  public static String LANG_KICK_CHECKING = "Disconnected: Checking (FoxGate)";

  private static String LANG_NOTIFY_VPN = "{prefix} <aqua>{player} <gray>was detected using a VPN and was kicked! <green>({IP})</green>";
  private static String LANG_NOTIFY_ISP = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted ISP: <aqua>{ISP}</aqua>! <green>({IP})";
  private static String LANG_NOTIFY_IPR = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange! <green>({IP})";
  private static String LANG_NOTIFY_BOGON = "{prefix} <aqua>{player} <gray>tried to join from a bogon IP: <green>{IP}</green>!";
  private static String LANG_ERROR = "{prefix} Error while verifying VPN with <aqua>\"{service}\"</aqua> and <yellow>{player}</yellow>: {error}";
  private static String LANG_VERBOSE_NOMALICIOUS = "{prefix} <green>[VERBOSE] <aqua>{PLAYER} <gray>is not a VPN with service: <aqua>{SERVICE}</aqua> <dark_gray>|</dark_gray> <gray>ip:</gray><yellow>{IP}</yellow> <gray>flags:</gray><red>{FLAGS}</red><dark_gray>/</dark_gray><light_purple>{MAXFLAGS}</light_purple>";
  private static String LANG_VERBOSE_MALICIOUS = "{prefix} <red>[VERBOSE] <aqua>{PLAYER} <gray>is marked as a VPN with service: <aqua>{SERVICE}</aqua> <dark_gray>|</dark_gray> <gray>ip:</gray><yellow>{IP}</yellow> <gray>flags:</gray><red>{FLAGS}</red><green>(+{FLAGS_ADDED})</green><dark_gray>/</dark_gray><light_purple>{MAXFLAGS}</light_purple>";
  private static String LANG_VERBOSE_IGNORED  = "{prefix} <yellow>[VERBOSE] <aqua>{player} <gray>has been ignored due to being whitelisted in <green>{type} <dark_gray>({IP})";

  /**
   * Constructs a new FoxPlayer instance and initializes the player management system.
   *
   * <p>This constructor performs the following initialization tasks:
   * <ul>
   *   <li>Loads the configuration and services (first time only)</li>
   *   <li>Creates dual thread pools (workers & modules)</li>
   *   <li>Initializes HTTP client with HTTP/2 support</li>
   *   <li>Sets up IPLimiter cleanup scheduler for time-based expiration</li>
   * </ul>
   * </p>
   */
  public FoxPlayer() {
    // Config and services load only on the first construction; later instances reuse the static
    // state.
    loadCache(false);

    // ========== WORKER EXECUTOR ==========
    if (ES == null) {
      // Shared static pool. 15 threads stay alive, and the pool grows toward 40 only after the
      // 1000-slot queue is full. Past that, CallerRunsPolicy runs the task on the submitting
      // thread instead of rejecting it. Daemon threads do not keep the JVM alive.
      ES = new ThreadPoolExecutor(
          15,                 // Core threads
          40,                 // Max threads
          50,                 // 50s keepalive
          TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(1000), // 1000 queue capacity
          new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
              Thread thread = new Thread(r);
              thread.setName("FG-Worker-" + counter.getAndIncrement());
              thread.setDaemon(true);
              return thread;
            }
          },
          new ThreadPoolExecutor.CallerRunsPolicy()
      );
    }

    // ========== MODULES EXECUTOR ==========
    if (MODULES == null) {
      MODULES = new ThreadPoolExecutor(
          5,                 // Core threads
          8,                 // Max threads
          30,                 // 30s keepalive
          TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(100), // 100 queue capacity
          new ThreadFactory() {
            private final AtomicInteger counter = new AtomicInteger(1);
            @Override
            public Thread newThread(Runnable r) {
              Thread thread = new Thread(r);
              thread.setName("FG-Modules-" + counter.getAndIncrement());
              thread.setDaemon(true);
              return thread;
            }
          },
          new ThreadPoolExecutor.CallerRunsPolicy()
      );
    }

    // ========== HTTP CLIENT ==========
    if (client == null) {
      // ES also runs the client's async work, so a saturated pool pushes that work onto caller
      // threads as well. HTTP/2 is preferred, with fallback to HTTP/1.1 when the server does not
      // offer it. The 5 s connect timeout is separate from the per-request timeout.
      client = HttpClient.newBuilder()
          .version(HttpClient.Version.HTTP_2)
          .followRedirects(HttpClient.Redirect.NORMAL)
          .executor(ES) 
          .priority(1)
          .connectTimeout(Duration.ofSeconds(5))
          .build();
    }

    // ========== IPLimiter CLEANUP SCHEDULER ==========
    if (ipLimiterCleaner == null) {
      // The default factory makes a non-daemon thread, so this scheduler keeps the JVM alive until
      // shutdown() stops it.
      ipLimiterCleaner = Executors.newSingleThreadScheduledExecutor();
      ipLimiterCleaner.scheduleWithFixedDelay(() -> {
        // A periodic task that throws is never run again by the scheduler, so every failure is
        // swallowed to keep the hourly cleanup going.
        try {
          Set<String> onlinePlayers = api.getOnlinePlayers();
          // Entries expire only with the timer on. Otherwise an entry is dropped once none of its
          // names is online. Online names are fetched once per run.
          connectionsByIp.entrySet().removeIf(entry -> {
          ConnectionData data = entry.getValue();
          // Remove expired
          if (IPLIMITER_TIME_ENABLED && data.isExpired()) {
            return true;
          }
          // Clean offline players
          data.getUsers().removeIf(player -> !onlinePlayers.contains(player));
          return data.getUsers().isEmpty();
          });
        } catch (Throwable ignored) {}
      }, 1, 1, TimeUnit.HOURS);
    }
  }

  /**
   * Loads all cached data and configuration from file
   * 
   * @param reload whether this is a reload request
   */
  public static void loadCache(boolean reload) {
    // Without reload, only the first call loads. loaded is set before anything is read, so a
    // failure further down still counts as loaded.
    if (!reload && loaded) return;

    loaded = true;
    // Services are rebuilt from scratch on each load, so a file removed or disabled since the last
    // load drops out.
    cachedServices.clear();

    maxFlags.set(file.getConfig().getAV().getMaxFlags());
    timeout = file.getConfig().getAV().getTimeout();
    userAgent = file.getConfig().getAV().getUserAgent();
    sendConsole = file.getConfig().getConfiguration().getConsole();
    permission = file.getConfig().getConfiguration().getPermission();

    continuation = file.getConfig().getAV().getContinuation();
    BLOCK_BOGON = file.getConfig().getAV().getBogon().getEnable();
    PASSIVE = file.getConfig().getConfiguration().getPassiveMode();
    SHOWMODULE = file.getConfig().getConfiguration().getConsolefilter().getModules();
    ACTIONS = file.getConfig().getAV().getActions();

    // Restricted-server settings keep their previous values when getRS() is null.
    if (file.getRS() != null) {
      RESTRICTEDSERVERS_ENABLE = file.getRS().getEnabled();
      RESTRICTEDSERVERS_TYPE = file.getRS().getType();
      RESTRICTEDSERVERS_LIST = file.getRS().getList();
    }

    SCANNER_PLAYTIME = file.getConfig().getConfiguration().getScanner().getBypass().getPlaytime();
    SCANNER_BLOCK_CACHE = file.getConfig().getConfiguration().getScanner().getBlock().getCache();

    BOG_DB = file.getConfig().getAV().getBogon().getDB().enable;
    BOG_TIME = file.getConfig().getAV().getBogon().getDB().time;

    // Load ISP Blocker configuration
    ISP_DB = file.getISP().getBlocker().getDB().getEnable();
    ISP_TIME = file.getISP().getBlocker().getDB().getTime();
    ACTIONS_ISP = file.getISP().getBlocker().getActions();

    // Load IPR Blocker configuration
    IPR_DB = file.getIPR().getBlocker().getDB().getEnable();
    IPR_TIME = file.getIPR().getBlocker().getDB().getTime();
    ACTIONS_IPR = file.getIPR().getBlocker().getActions();

    // Load IPLimiter configuration
    IPLIMITER = file.getIPL().getEnabled();
    IPLIMITER_MAXIMUM = file.getIPL().getMaximum();
    
    // Load IPLimiter time configuration
    parseIPLimiterTime(file.getIPL().getTimer());

    LANG_KICK_VPN = file.getLang().message.kick.vpn;
    LANG_KICK_IPLIMITER = file.getLang().message.kick.iplimiter;
    LANG_KICK_ISP = file.getLang().message.kick.isp;
    LANG_KICK_IPR = file.getLang().message.kick.iprange;
    LANG_KICK_BOGON = file.getLang().message.kick.bogon;
    LANG_KICK_COUNTRY = file.getLang().message.kick.country;
    LANG_KICK_ASN = file.getLang().message.kick.asn;
    LANG_KICK_CHECKING = file.getLang().message.kick.checking;

    LANG_NOTIFY_VPN = file.getLang().message.notify.vpn;
    LANG_NOTIFY_ISP = file.getLang().message.notify.isp;
    LANG_NOTIFY_IPR = file.getLang().message.notify.iprange;
    LANG_NOTIFY_BOGON = file.getLang().message.notify.bogon;

    LANG_ERROR = file.getLang().message.error;
    LANG_VERBOSE_NOMALICIOUS = file.getLang().message.verbose.no_malicious;
    LANG_VERBOSE_MALICIOUS = file.getLang().message.verbose.malicious;
    LANG_VERBOSE_IGNORED = file.getLang().message.verbose.ignored;

    if (PASSIVE) {
    logger.warning("[CORE] Passive Mode has been enabled, the plugin doesn't will check");
    logger.warning("[CORE] automatically when a player join.");
    }

    Path filesDir = file.path.resolve("services");
    if (!Files.exists(filesDir)) try { Files.createDirectories(filesDir); } catch (Exception ignored) {}
    copyDirectoryFromJar("services/", filesDir);

    try (var files = Files.list(filesDir)) {
      files
          .filter(path -> path.toString().endsWith(".yml"))
          .forEach(path -> {
          try {
            // The file name without ".yml" is the service key, so "foo.yml" becomes "foo".
            String configName = path.getFileName().toString().replace(".yml", "");
            ServiceEntryConfig config = ConfigManager.create(ServiceEntryConfig.class, (it) -> {
            it.configure(opt -> {
            opt.configurer(new YamlSnakeYamlConfigurer());
            opt.bindFile(path);
            opt.removeOrphans(false);
            opt.logger(logger);
            });
            it.saveDefaults();
            it.load(true);
            });
            if (!config.isEnabled()) return;
            // {KEY} is filled once here, and {IP} stays for verifyVPN. A disabled service, or one
            // whose URL ends up empty, is left out.
            String url = config.getUrl().replace("{KEY}", config.getKey());
            if (url.isEmpty()) return;
            cachedServices.put(configName, new CachedService(configName, url, 
            config.getKey(), config.getModel(), config.getVls(),
            config.getHeaders(), config.getValues().getFields(),
            config.getValues().getTypeAsList(), 
            config.getValues().conditions.getBypass(),
            config.getValues().conditions.getFlag()));
          } catch (Exception e) {
            // One bad file is logged and skipped; the other services still load.
            logger.warning("[CORE] Failed to load service '" + path.getFileName() + "': " + e.getMessage());
            e.printStackTrace();
          }
          });
    if (cachedServices.isEmpty()) {
      logger.info("[CORE] No services enabled.");
    } else {
      String serviceList = String.join(", ", cachedServices.keySet());
      logger.info("[CORE] Enabled services: " + serviceList);
    }
    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Makes HTTP connection request and returns JSON response (ASYNC)
   * 
   * @param url the URL to connect to
   * @param ip the IP address being checked
   * @param headers optional headers to include
   * @return Future with the JSON response; it fails when the request or its parsing fails
   */
  protected CompletableFuture<JsonObject> connect(String url, String ip, Map<String, String> headers) {
    try {
      if (url == null || url.isEmpty()) return CompletableFuture.completedFuture(null);

      HttpRequest.Builder builder = HttpRequest.newBuilder()
          .uri(URI.create(url))
          .GET()
          .timeout(Duration.ofMillis(timeout))
          .header("User-Agent", userAgent);

      if (headers != null) {
        headers.forEach(builder::header);
      }

      HttpRequest request = builder.build();
      // A timeout, a network error, or a body that is not a JSON object fails the future, so
      // verifyVPN reports a service error instead of scoring an answer. The status code is not
      // checked, so an error page's body is parsed like any other.
      return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
        .thenApply(HttpResponse::body)
        .thenApply(body -> JsonParser.parseString(body).getAsJsonObject());
    } catch (Exception e) {
      return CompletableFuture.completedFuture(null);
    }
  }

  /**
   * Connects and returns raw HTML response (ASYNC)
   * 
   * @param url the URL to connect to
   * @param ip the IP address being checked
   * @param headers optional headers to include
   * @return Future with the HTML response or null if failed
   */
  protected CompletableFuture<String> connectAndGetHTML(String url, String ip, Map<String, String> headers) {
    try {
      if (url == null || url.isEmpty()) return CompletableFuture.completedFuture(null);
      
      HttpRequest.Builder builder = HttpRequest.newBuilder()
      .uri(URI.create(url))
      .GET()
      .timeout(Duration.ofMillis(timeout))
      .header("User-Agent", userAgent);

      if (headers != null) {
      headers.forEach(builder::header);
      }

      HttpRequest request = builder.build();
      // The body is returned whatever the status code; any failure gives null.
      return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
        .thenApply(HttpResponse::body)
        .exceptionally(ex -> null);
    } catch (Exception e) {
      return CompletableFuture.completedFuture(null);
    }
  }

  /**
   * Verifies if an IP is using a VPN service
   * 
   * <p>This is a convenience method that delegates to
   * {@link #verifyVPN(String, String, String, boolean, boolean)} with verbose output
   * disabled and the maximum flags limit respected.</p>
   *
   * @param player the name of the player being checked for VPN usage
   * @param ip the IP address to verify against VPN detection services
   * @param uuid the UUID of the player for message localization
   * @return true if the IP is detected as using a VPN, false otherwise
   */
  public boolean verifyVPN(String player, String ip, String uuid) {
    return verifyVPN(player, ip, uuid, false, false);
  }

  /**
   * Core VPN verification method with full control over verification behavior
   *
   * <p>Verification Process:
   * <ul>
   *   <li>Iterates through all cached VPN detection services</li>
   *   <li>Respects maximum flags limit (unless checkAll is true)</li>
   *   <li>Collects detection results for database storage</li>
   *   <li>Generates verbose notifications if enabled</li>
   * </ul>
   *
   * <p>Service Processing:
   * <ul>
   *   <li>Resolves service URLs with IP parameter substitution</li>
   *   <li>Handles both JSON and HTML response types</li>
   *   <li>Applies service-specific detection logic (bypass/flag conditions)</li>
   *   <li>Tracks detected/undetected services for logging</li>
   * </ul>
   *
   * @param player the name of the player being checked for VPN usage
   * @param ip the IP address to verify against VPN detection services
   * @param uuid the UUID of the player for message localization
   * @param verbose whether to send verbose notifications during verification
   * @param checkAll true to check all services regardless of the maximum flags limit
   * @return true if the IP is detected as using a VPN, false otherwise
   */
  public boolean verifyVPN(String player, String ip, String uuid, boolean verbose, boolean checkAll) {
    AtomicInteger flags = new AtomicInteger(0);
    List<CompletableFuture<Boolean>> futures = new ArrayList<>();

    Set<String> detected = ConcurrentHashMap.newKeySet();
    Set<String> undetected = ConcurrentHashMap.newKeySet();

    for (CachedService service : cachedServices.values()) {
      String key = service.key;
      String model = service.model;
      // vls must be a plain decimal integer. Anything else throws NumberFormatException out of
      // verifyVPN and ends the whole check, not just this service.
      int flagsToAdd = Integer.parseInt(service.vls);
      String url = service.url.replace("{IP}", ip).replace("{KEY}", key);
      if (DEBUG && DEBUG_SERVICES) {
      logger.info("[DEBUG] Scanning now in service '" + service.name + "'...");
      }

      // isValidUrl needs an http, https or ftp scheme, a host of letters, digits, dots and hyphens, and
      // any path to begin with "/". A query directly after the host with no slash, or a bracketed
      // IPv6 host, fails, and the service is skipped with an error.
      if (!isValidUrl(url)) {
      reportError(uuid, player, ip, service.name, "Invalid URL.", verbose);
      continue;
      }

      // Flags only come from responses that have already completed, because every request is sent
      // asynchronously. While this loop is still dispatching, flags is usually still 0, so the break
      // stops further requests only when earlier services answered fast enough. With checkAll
      // true, every service is queried.
      if (!(checkAll || flags.get() < maxFlags.get())) {
      if (DEBUG && DEBUG_SERVICES) {
        logger.info("[DEBUG] Global maxFlags reached for " + player + " (i=" + ip + ") (f=" + flags.get() + "/" + maxFlags.get() + "), skipping remaining services...");
      }
      break;
      }

      CompletableFuture<Boolean> future = switch (model.toUpperCase(Locale.ENGLISH)) {
        case "JSON" -> connect(url, ip, service.headers)
            .thenApply(json -> evaluateResponse(json, service, ip, player, uuid, verbose, detected, undetected, flags, flagsToAdd))
            .exceptionally(ex -> {
            reportError(uuid, player, ip, service.name, "Service error: " + ex.getMessage(), verbose);
            return false;
            });

        case "HTML", "CONTAINS" -> connectAndGetHTML(url, ip, service.headers)
            .thenApply(html -> {
            JsonObject json = parseHTMLResponse(html);
            return evaluateResponse(json, service, ip, player, uuid, verbose, detected, undetected, flags, flagsToAdd);
            })
            .exceptionally(ex -> {
            reportError(uuid, player, ip, service.name, "Service error: " + ex.getMessage(), verbose);
            return false;
            });

        default -> {
          reportError(uuid, player, ip, service.name, "Unsupported model: " + model, verbose);
          yield CompletableFuture.completedFuture(false);
        }
      };

      futures.add(future);
    }

    CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
    try {
      // Waits at most timeout + 100 ms in total, 1850 ms with the default 1750. Services still
      // running after that keep adding to flags, detected and undetected. The lists saved below are
      // copies taken now, so late answers are not stored, but flags is read again at return, so a late
      // flag can still count.
      allFutures.get(timeout + 100, TimeUnit.MILLISECONDS);
    } catch (Throwable ignored) {
      // Not matter if anything fail in timeout
    }

    // Save results to caches
    detectedServices.put(ip, new ArrayList<>(detected));
    undetectedServices.put(ip, new ArrayList<>(undetected));
    save(detectedServices, undetectedServices, ip);

    // Return final result
    return flags.get() >= maxFlags.get();
  }

  /**
   * Parses HTML response and converts it to JsonObject format for unified processing
   *
   * <p>HTML responses are wrapped in a JsonObject with the key "foxgate_check"
   * to maintain consistency with JSON response processing. This allows the same
   * evaluation logic to work for both content types.</p>
   *
   * @param htmlResponse the raw HTML response content
   * @return JsonObject containing the HTML response with "foxgate_check" key
   */
  public JsonObject parseHTMLResponse(String htmlResponse) {
    JsonObject json = new JsonObject();
    json.addProperty("foxgate_check", htmlResponse);
    return json;
  }

  /**
   * Evaluates service response and applies detection logic
   *
   * <p>This method processes the service response, determines if it indicates VPN usage,
   * updates flag counts, and generates appropriate verbose notifications.
   * Service-specific bypass and flag conditions are evaluated through checkVPNStatus.</p>
   *
   * @param json the JSON object response from the service
   * @param service the cached service configuration used for detection
   * @param ip the IP address being checked
   * @param player the player name for logging purposes
   * @param uuid the player's UUID for message localization
   * @param verbose whether to send verbose notifications
   * @param detected collection of service names that detected VPN
   * @param undetected collection of service names that did not detect VPN
   * @param flags flag counter (AtomicInteger for thread safety)
   * @param flagsToAdd number of flags to add if VPN is detected
   * @return true if VPN is detected, false otherwise
   */
  private boolean evaluateResponse(JsonObject json, CachedService service, String ip, String player, String uuid, 
          boolean verbose, Set<String> detected, Set<String> undetected, AtomicInteger flags, int flagsToAdd) {
    boolean flagged = checkVPNStatus(service, json, ip);
    if (flagged) {
      // flags is shared by all in-flight services, so the {FLAGS} value shown can include additions
      // made by other services at the same moment.
      flags.addAndGet(flagsToAdd);
      if (verbose) {
        api.verboseNotify(file.get(LANG_VERBOSE_MALICIOUS, uuid)
            .replace("{PLAYER}", player)
            .replace("{SERVICE}", service.name)
            .replace("{player}", player)
            .replace("{service}", service.name)
            .replace("{IP}", ip)
            .replace("{FLAGS_ADDED}", String.valueOf(flagsToAdd))
            .replace("{FLAGS}", String.valueOf(flags.get()))
            .replace("{MAXFLAGS}", String.valueOf(maxFlags)));
      }
      detected.add(service.name);
    } else {
      if (verbose) {
        api.verboseNotify(file.get(LANG_VERBOSE_NOMALICIOUS, uuid)
            .replace("{PLAYER}", player)
            .replace("{SERVICE}", service.name)
            .replace("{player}", player)
            .replace("{service}", service.name)
            .replace("{IP}", ip)
            .replace("{FLAGS_ADDED}", "0")
            .replace("{FLAGS}", String.valueOf(flags.get()))
            .replace("{MAXFLAGS}", String.valueOf(maxFlags)));
      }
      undetected.add(service.name);
    }
    return flagged;
  }

  /**
   * Reports error messages to verbose notifications and optionally to console
   *
   * <p>When verbose mode is enabled, sends the formatted error message to verbose
   * notifications and, if configured, to the console.</p>
   *
   * @param uuid the player's UUID for message localization
   * @param player the player name involved in the error
   * @param ip the IP address being checked
   * @param serviceName the name of the service that caused the error
   * @param error the error message to report
   * @param verbose whether to report the error at all
   */
  private void reportError(String uuid, String player, String ip, String serviceName, String error, boolean verbose) {
    String message = file.get(LANG_ERROR, uuid)
    .replace("{player}", player)
    .replace("{IP}", ip)
    .replace("{service}", serviceName)
    .replace("{error}", error);
    // Sent only when verbose. This condition is false only for an empty message, so a
    // whitespace-only message is still sent.
    if (verbose && (!message.isEmpty() || !message.isBlank())) {
      api.verboseNotify(message);
      if (sendConsole) logger.info(ColorAPI.stripColor(message));
    }
  }

  /**
   * Saves VPN detection results to database
   *
   * <p>Stores the results of VPN detection services in the database for future
   * reference and caching. Both detected and non-detected services are recorded.</p>
   *
   * @param detectedServices Cache containing detected VPN services for this IP
   * @param undetectedServices Cache containing non-detected VPN services for this IP
   * @param ip The IP address that was checked
   */
  public void save(Cache<String, List<String>> detectedServices, Cache<String, List<String>> undetectedServices, String ip) {
    try {
      List<String> detected = detectedServices.getIfPresent(ip);
      List<String> undetected = undetectedServices.getIfPresent(ip);

      if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Saving services 'detected' (list=" + detected + ")");
      if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Saving services 'undetected' (list=" + undetected + ")");

      // Waited for, so that a status stored next (the check command, EventRun) updates this row
      // rather than racing it into a second row for the IP; errors are dropped. Either list may be
      // null if its cache entry was evicted before being read.
      db.setLists(ip, detected, undetected).join();
    } catch (Exception ignored) {}
  }

  /**
   * Checks VPN status for a specific service and response
   *
   * <p>Core VPN detection logic that evaluates service responses against configured
   * detection parameters. Handles multiple detection models (JSON, HTML, CONTAINS)
   * and applies bypass and flag conditions.</p>
   *
   * <p>Detection Process:</p>
   * <ul>
   *   <li>Resolve field paths and types from service configuration</li>
   *   <li>Evaluate bypass conditions (if any match, return false)</li>
   *   <li>Evaluate flag conditions (if any match, return true)</li>
   *   <li>Apply model-specific detection logic (JSON/HTML/CONTAINS)</li>
   *   <li>Validate field values against expected types and values</li>
   * </ul>
   *
   * <p>Model-specific behavior:</p>
   * <ul>
   *   <li>JSON: Traverses nested fields and validates against expected values</li>
   *   <li>HTML: Checks the raw content for the expected value, then applies CONTAINS matching</li>
   *   <li>CONTAINS: Searches response content for expected patterns</li>
   * </ul>
   *
   * @param service The configured service to use for detection
   * @param response The JSON response from the VPN detection service
   * @param ip The IP address being checked (used for parameter replacement)
   * @return True if the IP is detected as using a VPN, false otherwise
   */
  protected boolean checkVPNStatus(CachedService service, JsonObject response, String ip) {
    List<String> fields = escapePaths(service.fields);
    List<String> expectedTypes = resolveTypes(service, ip);
    boolean is = false;

    if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service " + service.name + " (fields=" + fields + ")");
    if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service " + service.name + " - Response: " + response);

    // Bypass check - Return false if any match (skip detection)
    for (List<String> bypassConditions : service.bypass.values()) {
      if (ConditionEvaluator.evaluate(response, bypassConditions, ip)) {
        if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service " + service.name + " - Bypass conditions matched.");
        return false;
      }
    }

    // Flag check - Return true if any match (flag as VPN)
    for (List<String> flagConditions : service.flag.values()) {
      if (ConditionEvaluator.evaluate(response, flagConditions, ip)) {
        if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service " + service.name + " - Flag conditions matched.");
        return true;
      }
    }

    switch (service.model.toUpperCase(Locale.ENGLISH)) {
      case "JSON":
      // Bypass check - Return false if any match (skip VPN detection)
      for (List<String> bypassConditions : service.bypass.values()) {
        if (ConditionEvaluator.evaluate(response, bypassConditions, ip)) {
          if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service " + service.name + " - Bypass conditions matched.");
          return false;
        }
      }

      // Flag check - Return true if any match (flag as VPN)
      for (List<String> flagConditions : service.flag.values()) {
        if (ConditionEvaluator.evaluate(response, flagConditions, ip)) {
          if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service " + service.name + " - Flag conditions matched.");
          return true;
        }
      }

        // If no fields configured, check if the expected value is present in returned JSON
        if (fields.isEmpty()) {
          // With no fields configured, the first expected entry is searched in the serialized
          // JSON. With no type entries at all, the search string is "", which every response
          // contains, so the service reports a detection.
          String expected = expectedTypes.isEmpty() ? "" : expectedTypes.get(0);
          String jsonString = response.toString();
          return jsonString.contains(expected);
        }

        // The first matching field ends the scan. Fields that are missing, or that hit a
        // non-object part way along the path, are skipped.
        for (String field : fields) {
          JsonElement fieldValue = getNestedFieldValue(response, field, ip);
          if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service " + service.name + " (values=" + field + ") (fV=" + fieldValue + ").");

          if (fieldValue != null) {
          // The raw first type entry picks the comparison, and "boolean" is assumed when none is
          // configured. Array and string fields are then matched, ignoring case, against every
          // resolved entry, the first one included.
          String type = service.type.isEmpty() ? "boolean" : service.type.get(0);

          boolean valueMatches = false;

          if ("boolean".equalsIgnoreCase(type)) {
          // A boolean field must be a JSON primitive. An object or array here makes
          // getAsJsonPrimitive throw, which surfaces as a service error in verifyVPN. Numbers
          // match only at 1; strings match on yes, true, 1 or !0, ignoring case.
          if (fieldValue.getAsJsonPrimitive().isNumber()) {
            // JSON 1/0 → turn into boolean
            valueMatches = fieldValue.getAsInt() == 1;
          } else if (fieldValue.getAsJsonPrimitive().isString()) {
            String strValue = fieldValue.getAsString().toLowerCase();
            valueMatches = "yes".equals(strValue) || "true".equals(strValue) || 
            "1".equals(strValue) || "!0".equals(strValue);
          } else {
            // JSON true/false real
            valueMatches = fieldValue.getAsBoolean();
          }
          } else if (fieldValue.isJsonArray()) {
            for (JsonElement elem : fieldValue.getAsJsonArray()) {
              // Each array element must be a primitive; a nested object or array makes getAsString
              // throw.
              String value = elem.getAsString();
              if (expectedTypes.stream().anyMatch(s -> s.equalsIgnoreCase(value))) {
                valueMatches = true;
                break;
              }
            }
          } else if (fieldValue.isJsonPrimitive() && fieldValue.getAsJsonPrimitive().isString()) {
            String value = fieldValue.getAsString();
            valueMatches = expectedTypes.stream().anyMatch(s -> s.equalsIgnoreCase(value));
          }

          if (valueMatches) {
            is = true;
            break;
          }
        }
      }
      break;

  case "HTML":
      // If the first type entry is "boolean", the whole body must read as a boolean: Gson parses
      // the text like Boolean.parseBoolean, so only "true" in any case gives true. Otherwise this
      // is a case-sensitive substring test for the first entry. A null body was stored as JSON
      // null by parseHTMLResponse, so getAsString or getAsBoolean throws here and verifyVPN
      // reports a service error.
      String expectedValue = expectedTypes.isEmpty() ? "" : expectedTypes.get(0);
      if (!expectedValue.equalsIgnoreCase("boolean")) {
        String htmlResponse = response.get("foxgate_check").getAsString();
        is = htmlResponse.contains(expectedValue);
        response.add("foxgate_check", new JsonPrimitive(htmlResponse));
      } else {
        boolean isBool = response.get("foxgate_check").getAsBoolean();
        is = isBool;
        response.add("foxgate_check", new JsonPrimitive(isBool));
      }
      // Falls through: HTML responses also get the CONTAINS matching

      case "CONTAINS":
      // This step can only set is to true, never clear it, so for HTML a match from either test
      // flags the IP. After the boolean branch the stored text is "true" or "false", so only a
      // type entry that is a substring of those words matches here. Matching is case-sensitive.
      // With no type entries, HTML keeps its own result and CONTAINS stays false.
      String responseText = response.has("foxgate_check") ? response.get("foxgate_check").getAsString() : response.toString();
      for (String s : expectedTypes) {
        if (responseText.contains(s)) {
          is = true;
          break;
        }
      }
      break;

      default:
        is = false;
        break;
    }
    if (DEBUG && DEBUG_SERVICES) logger.info("[DEBUG] Service " + service.name + " (final=" + is + ")");
    return is;  
  }

  /**
   * Resolves expected type values for service detection
   *
   * <p>Processes the configured type values from the service configuration,
   * replacing the IP placeholder and filtering out null values.</p>
   *
   * @param service The service configuration
   * @param ip The IP address to replace in type values
   * @return List of resolved type values for detection
   */
  private List<String> resolveTypes(CachedService service, String ip) {
    return (service.type == null || service.type.isEmpty()) ? List.of() :
    service.type.stream().filter(Objects::nonNull).map(t -> t.replace("{IP}", ip)).toList();
  }

  /**
   * Retrieves nested field value from JSON object using dot notation
   *
   * <p>Navigates through nested JSON objects using field paths with dot notation
   * (e.g., "data.proxy.detected"). Supports IP parameter replacement in field names.</p>
   *
   * @param jsonObj The JSON object to traverse
   * @param fieldName The field path using dot notation
   * @param ip The IP address for parameter replacement
   * @return The JSON element at the specified path, or null if not found
   */
  private JsonElement getNestedFieldValue(JsonObject jsonObj, String fieldName, String ip) {
    if (jsonObj == null) return null;

    fieldName = fieldName.replace("{.}", ".");
    // Paths split on every dot, so "data.proxy" reads data, then proxy inside it. Each segment has
    // {IP} and %IP% replaced, so a key can be the address itself. A missing key or a non-object in
    // the middle gives null, not an exception.
    String[] parts = fieldName.split("\\.");
    JsonObject current = jsonObj;

    for (int i = 0; i < parts.length; i++) {
      String part = parts[i].replace("{IP}", ip).replace("%IP%", ip);

      if (!current.has(part)) return null;

      JsonElement element = current.get(part);
      if (i == parts.length - 1) return element;

      if (!element.isJsonObject()) return null;
      current = element.getAsJsonObject();
    }

    return null;
  }

  /**
   * Removes an IP from pending cache and updates IPLimiter connections
   *
   * <p>Cleans up pending validation cache entry and removes the user from
   * the IPLimiter connection tracking. If no users remain for the IP,
   * the entire connection entry is removed.</p>
   *
   * @param ip The IP address to clean up
   * @param username The username to remove from connection tracking
   */
  public void ILRemove(String ip, String username) {
    checking.invalidate(ip);
    api.getCache().cacheIP(username, ip);

    // Returning null removes the mapping atomically, so the last name leaving deletes the IP's
    // entry.
    connectionsByIp.computeIfPresent(ip, (k, v) -> {
    v.getUsers().remove(username);
    return v.getUsers().isEmpty() ? null : v;
    });
  }

  /**
   * Parses IPLimiter time configuration and converts to milliseconds
   *
   * <p>Converts time strings like "30s", "15m", "2h", "1d" to milliseconds.
   * Supports seconds (s), minutes (m), hours (h), and days (d).
   * If parsing fails, defaults to 30 minutes.</p>
   *
   * @param timeStr The time string from configuration (e.g., "30m", "2h")
   */
  private static void parseIPLimiterTime(String timeStr) {
    // Only the exact word DISABLE, in any case, turns the timer off. This test runs before
    // trimming, so " DISABLE " falls through, has no unit suffix, fails parseInt and ends as the
    // 30-minute default.
    if (timeStr == null || timeStr.equalsIgnoreCase("DISABLE")) {
      IPLIMITER_TIME_ENABLED = false;
      IPLIMITER_TIME_MS = 0L;
      if (DEBUG) logger.info("[DEBUG] IPLimiter time feature: DISABLED");
      return;
    }

    try {
      timeStr = timeStr.trim().toLowerCase();
      int multiplier = 1; // Default: seconds
      if (timeStr.endsWith("s")) {
        multiplier = 1; // seconds
        timeStr = timeStr.substring(0, timeStr.length() - 1);
      } else if (timeStr.endsWith("m")) {
        multiplier = 60; // minutes
        timeStr = timeStr.substring(0, timeStr.length() - 1);
      } else if (timeStr.endsWith("h")) {
        multiplier = 3600; // hours
        timeStr = timeStr.substring(0, timeStr.length() - 1);
      } else if (timeStr.endsWith("d")) {
        multiplier = 86400; // days
        timeStr = timeStr.substring(0, timeStr.length() - 1);
      }
      int baseTime = Integer.parseInt(timeStr);
      // The cast to long happens before multiplying, so large values do not overflow int. "30d"
      // gives 30 × 86400 × 1000 = 2,592,000,000 ms, above Integer.MAX_VALUE. Other examples: "15m"
      // gives 900,000, "2h" gives 7,200,000, and "45" with no unit counts as seconds, giving
      // 45,000.
      IPLIMITER_TIME_MS = (long) baseTime * multiplier * 1000L;
      IPLIMITER_TIME_ENABLED = true;
      if (DEBUG) {
        String unit = "";
        if (multiplier == 1) unit = "seconds";
        else if (multiplier == 60) unit = "minutes";
        else if (multiplier == 3600) unit = "hours";
        else if (multiplier == 86400) unit = "days";
        logger.info("[DEBUG] IPLimiter time feature: ENABLED (" + baseTime + " " + unit + " = " + IPLIMITER_TIME_MS + "ms)");
      }
    } catch (NumberFormatException e) {
      // A value that fails to parse enables the timer at 30 minutes rather than turning it off.
      // The logged text is the trimmed, lower-cased value with any unit letter already cut off.
      logger.warning("[CORE] Invalid IPLimiter time format: '" + timeStr + "'. Using default 30 minutes.");
      IPLIMITER_TIME_MS = 1800000L; // 30 minutes default
      IPLIMITER_TIME_ENABLED = true;
    }
  }

  /**
   * Checks if a player should bypass VPN/IP restrictions
   *
   * <p>Determines if a player should be allowed to bypass restrictions based on:
   * <ul>
   *   <li>IP whitelist status</li>
   *   <li>Username whitelist status</li>
   *   <li>Permission-based bypass</li>
   *   <li>ISP whitelist filtering</li>
   *   <li>IP Range whitelist</li>
   *   <li>PlayTime-based bypass (if enabled)</li>
   *   <li>Verified cached results</li>
   * </ul>
   * Before these checks, the IPLimiter (if enabled) tracks the connection and
   * returns false once the limit is exceeded.
   *
   * @param username The player's username
   * @param ip The player's IP address
   * @param uuid The player's UUID for message localization
   * @param isp The ISP used
   * @param hostname The hostname associated with the IP
   * @param country The country associated with the IP
   * @param asn The Autonomous System Number (ASN) associated with the IP
   * @param verbose Whether to send verbose notifications
   * @return True if the player should bypass restrictions, false otherwise
   */
  public boolean isBypassed(String username, String ip, String uuid, String isp, String hostname, String country, String asn, boolean verbose) {
    api.getCache().cacheIP(username, ip);

    // IPLimiter with TIME-based tracking
    if (IPLIMITER) {
      // The limiter runs before every whitelist and bypass check, so whitelisted names, IPs and
      // permission holders still take a slot and still get false once the IP is over the limit.
      // compute is atomic per IP, so two simultaneous joins never both create a fresh entry.
      ConnectionData connData = connectionsByIp.compute(ip, (key, existing) -> {
        if (existing == null) {
          // ======= FIRST CONNECTION =======
          return new ConnectionData();
        }
        // Check if expired (time-based expiration)
        if (IPLIMITER_TIME_ENABLED && existing.isExpired()) {
          // Expired - create new session
          return new ConnectionData();
        }
        // Not expired - reuse existing
        return existing;
      });
      
      // Users are a set, so a reconnecting name is counted once. With a maximum of 3, the fourth
      // distinct name gives count 4 and false. Names stay in the set until ILRemove or the hourly
      // cleaner drops them.
      connData.getUsers().add(username);
      int count = connData.getUsers().size();
      if (DEBUG && DEBUG_EVENTS) {
        String expireMsg = IPLIMITER_TIME_ENABLED
            ? "(time-enabled=" + IPLIMITER_TIME_MS + "min, timestamp=" + connData.getTimestamp() + ")"
            : "(time-disabled)";
        logger.info("[DEBUG] (Join) Limiter feature mark IP and increase count (i=" + ip + ") (c=" + count + ") " + expireMsg);
      }
      // ViaProxy connections are never limited here
      if (IPLIMITER && count > IPLIMITER_MAXIMUM && PlatformType.getPlatform() != PlatformType.Platform.VIAPROXY) {
        return false;
      }
    }

    boolean nameWhitelisted = false;
    boolean ipWhitelisted = false;
    boolean ispWhitelisted = false;
    boolean playtimeBypass = false;
    boolean permissionBypass = false;
    boolean iprWhitelisted = false;

    // Built once with player and IP; only {type} differs per branch.
    String ignoredMessage = file.get(LANG_VERBOSE_IGNORED, uuid)
        .replace("{player}", username).replace("{PLAYER}", username)
        .replace("{IP}", ip);

    if (api.getWhitelist() != null) nameWhitelisted = api.getWhitelist().isWhitelisted(username);
    if (nameWhitelisted) {
      if (verbose) api.verboseNotify(ignoredMessage.replace("{type}", "Name"));
      return true;
    }

    if (api.getWhitelist() != null) ipWhitelisted = api.getWhitelist().isWhitelisted(ip);
    if (ipWhitelisted) {
      if (verbose) api.verboseNotify(ignoredMessage.replace("{type}", "IP"));
      return true;
    }

     permissionBypass = api.getPermissions().hasPermission(username, "foxav.bypass");
    if (permissionBypass) {
      if (verbose) api.verboseNotify(ignoredMessage.replace("{type}", "Permission (Bypass)"));
      return true;
    }

    // An ISP of "n/a", in any case, skips the ISP whitelist. isp must not be null, because
    // equalsIgnoreCase is called on it.
    if (ISPFilter.ENABLED && !isp.equalsIgnoreCase("n/a")) {
      ispWhitelisted = api.getISP().isList(isp, hostname, true, username, ip);
    }
    if (ispWhitelisted) {
      if (verbose) api.verboseNotify(ignoredMessage.replace("{type}", "ISP (Bypass)"));
      return true;
    }

    // Queried whatever IPRange.ENABLED is; the result only counts when it is enabled.
    iprWhitelisted = api.getIPR().isList(ip, username, true);

    if (IPRange.ENABLED && iprWhitelisted) {
      if (verbose) api.verboseNotify(ignoredMessage.replace("{type}", "IPRange (Bypass)"));
      return true;
    }

    if (!SCANNER_PLAYTIME.equalsIgnoreCase("DISABLE")) {
      playtimeBypass = api.getDatabase().getPTBypass(ip);
    }
    if (playtimeBypass) {
      if (verbose) api.verboseNotify(ignoredMessage.replace("{type}", "Verified (PlayTime)"));
      return true;
    }

    boolean verified = false;
    if (api.getDatabase() != null) {
      try {
      // Status is read only after isCached is true. Any database exception counts as not verified.
      if (api.getDatabase().isCached(ip) && api.getDatabase().getStatus(ip).contains("allow")) {
        verified = true;
      }
      } catch (Exception ignored) {}
    }
    if (verified) {
      if (verbose) api.verboseNotify(ignoredMessage.replace("{type}", "Verified (Bypass)"));
      return true;
    }

    // false means no bypass applied, not that the player is blocked.
    return false;
  }

  /**
   * Gets the block status for an IP
   *
   * <p>Checks the current block status of an IP address by examining:
   * <ul>
   *   <li>IPLimiter current usage and limits [TIME-AWARE]</li>
   *   <li>Database cache for stored block information (ISP, IP Range, country, ASN, VPN)</li>
   * </ul>
   *
   * @param ip The IP address to check
   * @param uuid The UUID of the player for message localization
   * @return A CompletableFuture containing the block message or "na" if not blocked
   */
  public CompletableFuture<String> getBlock(String ip, String uuid) {
    // Runs on the common ForkJoinPool, since no executor is given. Returns the literal "na" when
    // no block applies.
    return CompletableFuture.supplyAsync(() -> {
    // Check if expired when loading
    if (IPLIMITER_TIME_ENABLED) {
      ConnectionData connData = connectionsByIp.get(ip);
      if (connData != null && connData.isExpired()) {
      connectionsByIp.remove(ip);
      connData = null; // Reset to 0 users
      }
    }

    boolean cached = api.getDatabase().isCached(ip);
    String status = api.getDatabase().getStatus(ip);
    ConnectionData connData = connectionsByIp.get(ip);
    Set<String> connections = connData != null ? connData.getUsers() : Set.of();
    int amount = connections.size();
    // Order decides which message wins: limiter first, then ISP, IP range, country, ASN and
    // finally the VPN verdict. Each test is a substring match on status. Status is only inspected
    // when cached, so a null status for an unknown IP is never dereferenced.
    if (IPLIMITER && amount > IPLIMITER_MAXIMUM && PlatformType.getPlatform() != PlatformType.Platform.VIAPROXY) {
      CFLog4J.iplimiter.put(ip, 0);
      if (DEBUG && DEBUG_EVENTS) logger.info("[DEBUG] (Disconnect) Limiter feature mark IP and limit reached! (i="+ip+") (c="+amount+")");
      return file.get(LANG_KICK_IPLIMITER, uuid);
    }
    if (cached && status.contains("isp")) return file.get(LANG_KICK_ISP, uuid);
    if (cached && status.contains("ipr")) return file.get(LANG_KICK_IPR, uuid);
    if (cached && status.contains("country")) return file.get(LANG_KICK_COUNTRY, uuid);
    if (cached && status.contains("asn")) return file.get(LANG_KICK_ASN, uuid);
    if (cached && status.contains("deny")) return file.get(LANG_KICK_VPN, uuid);

    return "na";
    });
  }

  /**
   * Executes VPN verification and action processing for a player
   *
   * <p>Orchestrates the complete VPN detection and processing workflow:
   * <ul>
   *   <li>Performs VPN verification using configured services</li>
   *   <li>Checks against bogon IPs, ISP filters, and IP range filters</li>
   *   <li>Executes configured actions (kick, cancel, etc.)</li>
   *   <li>Sends notifications and logs results</li>
   *   <li>Updates database cache with results</li>
   * </ul>
   *
   * @param name The player's username
   * @param ip The player's IP address
   * @param uuid The player's UUID
   * @param isp The player's ISP
   * @param event Additional data (typically the event object)
   * @return True if action was taken, false otherwise
   */
  public boolean EventRun(String name, String ip, String uuid, String isp, Object event) {
    return EventRun(name, ip, uuid, isp, "N/A", "N/A", "N/A", event, null, null);
  }

  /**
   * Executes VPN verification and action processing for a player
   *
   * <p>Orchestrates the complete VPN detection and processing workflow:
   * <ul>
   *   <li>Performs VPN verification using configured services</li>
   *   <li>Checks against bogon IPs, ISP filters, and IP range filters</li>
   *   <li>Executes configured actions (kick, cancel, etc.)</li>
   *   <li>Sends notifications and logs results</li>
   *   <li>Updates database cache with results</li>
   * </ul>
   *
   * @param name The player's username
   * @param ip The player's IP address
   * @param uuid The player's UUID
   * @param isp The player's ISP
   * @param hostname The player's hostname
   * @param country The player's country
   * @param asn The player's ASN
   * @param event Additional data (typically the event object)
   * @return True if action was taken, false otherwise
   */
  public boolean EventRun(String name, String ip, String uuid, String isp, String hostname, String country, String asn, Object event) {
    return EventRun(name, ip, uuid, isp, hostname, country, asn, event, null, null);
  }

  /**
   * Executes VPN verification and action processing for a player (extended)
   *
   * <p>Orchestrates the complete VPN detection and processing workflow:
   * <ul>
   *   <li>Performs VPN verification using configured services</li>
   *   <li>Checks against bogon IPs, ISP filters, and IP range filters</li>
   *   <li>Executes configured actions (kick, cancel, etc.)</li>
   *   <li>Sends notifications and logs results</li>
   *   <li>Updates database cache with results</li>
   * </ul>
   *
   * @param name The player's username
   * @param ip The player's IP address
   * @param uuid The player's UUID
   * @param isp The player's ISP
   * @param hostname The player's hostname
   * @param country The player's country
   * @param asn The player's ASN
   * @param event Additional data (typically the event object)
   * @param check Additional object (used for some platforms)
   * @return True if action was taken, false otherwise
   */
  public boolean EventRun(String name, String ip, String uuid, String isp, String hostname, String country, String asn, Object event, Object check) {
    return EventRun(name, ip, uuid, isp, hostname, country, asn, event, check, null);
  }

  /**
   * Executes VPN verification and action processing for a player (final)
   *
   * <p>Orchestrates the complete VPN detection and processing workflow:
   * <ul>
   *   <li>Performs VPN verification using configured services</li>
   *   <li>Checks against bogon IPs, ISP filters, and IP range filters</li>
   *   <li>Executes configured actions (kick, cancel, etc.)</li>
   *   <li>Sends notifications and logs results</li>
   *   <li>Updates database cache with results</li>
   * </ul>
   *
   * @param name The player's username
   * @param ip The player's IP address
   * @param uuid The player's UUID
   * @param isp The player's ISP
   * @param hostname The player's hostname
   * @param country The player's country
   * @param asn The player's ASN
   * @param event Additional data (typically the event object)
   * @param check Additional object (used for some platforms)
   * @param intent Additional event (used for some platforms)
   * @return True if action was taken, false otherwise
   */
  public boolean EventRun(String name, String ip, String uuid, String isp, String hostname, String country, String asn, Object event, Object check, Object intent) {
    String type = "";
    String notifyMsg = "";
    String kickMsg = "Disconnected";
    boolean saveToDb = false;
    // Default storage time; kept only when no bogon, ISP or IP-range rule set its own.
    int dbTime = 2;
    List<String> actions = Collections.emptyList();

    // The first matching local rule wins, in this order: bogon, ISP, IP range. Bogon runs the
    // antivpn section's actions. The VPN services are queried only when none of these matched.
    if (BLOCK_BOGON && InetAddresses.isBogon(ip)) {
      type = "bogon";
      kickMsg = LANG_KICK_BOGON;
      notifyMsg = file.get(LANG_NOTIFY_BOGON, uuid);
      saveToDb = BOG_DB;
      dbTime = BOG_TIME;
      actions = ACTIONS;
    } else if (ISPFilter.ENABLED && !isp.equalsIgnoreCase("n/a") && !api.getISP().isList(isp, hostname, false, name, ip)) {
      type = "isp";
      kickMsg = LANG_KICK_ISP;
      notifyMsg = file.get(LANG_NOTIFY_ISP, uuid);
      saveToDb = ISP_DB;
      dbTime = ISP_TIME;
      actions = ACTIONS_ISP;
    } else if (IPRange.ENABLED && !api.getIPR().isList(ip, name, false)) {
      type = "ipr";
      kickMsg = LANG_KICK_IPR;
      notifyMsg = file.get(LANG_NOTIFY_IPR, uuid);
      saveToDb = IPR_DB;
      dbTime = IPR_TIME;
      actions = ACTIONS_IPR;
    }
    boolean vpn = false;
    // continuation is passed as checkAll, so when it is true every service is asked regardless of
    // maxFlags.
    if (type.isBlank() && type.isEmpty()) vpn = verifyVPN(name, ip, uuid, true, continuation);
    if (vpn) {
      type = "deny";
      kickMsg = LANG_KICK_VPN;
      notifyMsg = file.get(LANG_NOTIFY_VPN, uuid); 
      // VPN results are always stored, with dbTime left at its default of 2, since no VPN-specific
      // time is set.
      saveToDb = true;
      actions = ACTIONS;
    }

    if (DEBUG && DEBUG_EVENTS) logger.info("[DEBUG] Received event from API-Handler FoxGateCheck (n="+name+") (i="+ip+") (u="+uuid+") (vpn="+vpn+")");

    // isp, hostname, country and asn must not be null, because each is passed to replace. The shorter overloads
    // fill the missing ones with "N/A".
    final String msg = notifyMsg.replace("{player}", name)
    .replace("{IP}", ip)
    .replace("{UUID}", uuid)
    .replace("{ISP}", isp)
    .replace("{HOSTNAME}", hostname)
    .replace("{COUNTRY}", country)
    .replace("{ASN}", asn)
    .replace("{GEO_COUNTRY}", country)
    .replace("{GEO_ASN}", asn);
    final String kick = file.get(kickMsg, uuid)
    .replace("{player}", name).replace("{PLAYER}", name)
    .replace("{IP}", ip)
    .replace("{UUID}", uuid)
    .replace("{ISP}", isp)
    .replace("{HOSTNAME}", hostname)
    .replace("{COUNTRY}", country)
    .replace("{ASN}", asn)
    .replace("{GEO_COUNTRY}", country)
    .replace("{GEO_ASN}", asn);

    final boolean fdb = saveToDb;
    final String ftype = type;
    final String dbts = String.valueOf(dbTime);

    // Allowed path. Console-filter marks are cleared, "allow" is stored asynchronously, and checking
    // is released when the write ends or after 20 s. orTimeout does not stop the task, so the
    // marker can be released before the write finishes. Returns false because no action was taken.
    if (type.isEmpty() && type.isBlank()) {
      CFLog4J.blockeds.invalidate(ip);
      CFLog4J.blockeds_backend.invalidate(name);
      if (DEBUG && DEBUG_EVENTS) logger.info("[DEBUG] Final event from API-Handler FoxGateCheck (n="+name+") (i="+ip+") (u="+uuid+") (status=allowed)");
      CompletableFuture.runAsync(() -> {
      if (api.getDatabase() != null) {
        try {
        api.getDatabase().addDatabase(ip, "allow");
        } catch (Exception ignored) {}
      }
      checking.invalidate(ip);
      }).orTimeout(20, TimeUnit.SECONDS).exceptionally(ex -> {
      checking.invalidate(ip);
      return null;
      });
      return false;
    } else {
    FoxGateConfig.ConfigurationSection.ConsoleFilterSection consolefilter = api.getFiles().getConfig().getConfiguration().getConsolefilter();
    // && binds tighter than ||, so each toggle pairs with its own type. The ISP toggle also covers
    // IP-range blocks, and bogon blocks are never marked.
    if (consolefilter.getAsn() && ftype.equalsIgnoreCase("asn") ||
        consolefilter.getCountry() && ftype.equalsIgnoreCase("country") ||
        consolefilter.getIsp() && ftype.equalsIgnoreCase("isp") ||
        consolefilter.getIsp() && ftype.equalsIgnoreCase("ipr") ||
        consolefilter.getVpn() && ftype.equalsIgnoreCase("deny")) {
      CFLog4J.blockeds_backend.put(name, true);
      CFLog4J.blockeds.put(ip, true);
    }
    }

    if (DEBUG && DEBUG_EVENTS) logger.info("[DEBUG] Final event from API-Handler FoxGateCheck (n="+name+") (i="+ip+") (u="+uuid+") (vpn="+type+")");

    // Action failures are caught and logged, so the notification, database write and block cache
    // below still run.
    try {
      switch (PlatformType.getPlatform()) {
        case BUKKIT:
          Loader.INSTANCE.makeActions(name, ip, uuid, isp, hostname, country, asn, actions, kick, event, check, intent);
          break;
        case BUNGEECORD:
          prideria.foxgate.proxy.bungee.Loader.INSTANCE.makeActions(name, ip, uuid, isp, hostname, country, asn, actions, kick, event, check);
          break;
        case NUKKIT:
          prideria.foxgate.proxy.nukkit.Loader.INSTANCE.makeActions(name, ip, uuid, isp, hostname, country, asn, actions, kick, event, check);
          break;
        case VELOCITY:
          prideria.foxgate.proxy.velocity.Loader.INSTANCE.makeActions(name, ip, uuid, isp, hostname, country, asn, actions, kick, event, check);
          break;
        case VIAPROXY:
          prideria.foxgate.proxy.viaproxy.Loader.INSTANCE.makeActions(name, ip, uuid, isp, hostname, country, asn, actions, kick, event, check);
          break;
        case WATERDOGPE:
          prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.makeActions(name, ip, uuid, isp, hostname, country, asn, actions, kick, event, check, intent);
          break;
        default:
          break;
      }
    } catch (Throwable er) {
      logger.severe("Problem while execute actions! Plugin will skip any action,");
      logger.severe("check your configuration related to this error.");
      logger.severe("Error: "+er.getMessage());
      er.printStackTrace();
    }

    // Runs on the common ForkJoinPool after the actions. checking is released last, after the database
    // and block-cache writes, or when the 20-second timeout fires; the timeout does not stop the
    // task.
    CompletableFuture.runAsync(() -> {
    if (!msg.isBlank() && !msg.isEmpty()) {
      // ViaProxy has no broadcast branch here. On that platform only the console line is written,
      // and only when sendConsole is on.
      switch (PlatformType.getPlatform()) {
        case BUKKIT:
          Loader.INSTANCE.sendAllOnline(msg, permission);
          break;
        case BUNGEECORD:
          prideria.foxgate.proxy.bungee.Loader.INSTANCE.sendAllOnline(msg, permission);
          break;
        case NUKKIT:
          prideria.foxgate.proxy.nukkit.Loader.INSTANCE.sendAllOnline(msg, permission);
          break;
        case VELOCITY:
          prideria.foxgate.proxy.velocity.Loader.INSTANCE.sendAllOnline(msg, permission);
          break;
        case WATERDOGPE:
          prideria.foxgate.proxy.waterdogpe.Loader.INSTANCE.sendAllOnline(msg, permission);
          break;
        default:
          break;
      }
      if (sendConsole) {
      logger.info(ColorAPI.stripColor(msg));
      }
    }
    if (api.getDatabase() != null && fdb) {
      try {
        api.getDatabase().addDatabase(ip, ftype, dbts);
      } catch (Exception ignored) {}
    }
    if (SCANNER_BLOCK_CACHE) {
      Long expiration = null;
      try {
        // Expiration stays null when the lookup fails; the kick text is cached for up to an hour
        // either way.
        expiration = api.getDatabase().getExpiration(ip);
      } catch (Exception ignored) {}
      blocks.put(ip, new CacheBlock(kick, expiration));
    }
    checking.invalidate(ip);
    }).orTimeout(20, TimeUnit.SECONDS)
      .exceptionally(ex -> {
      checking.invalidate(ip);
      return null;
      });
    return true;
  }

  private List<String> escapePaths(List<String> fields) {
    List<String> escaped = new ArrayList<>();
    for (String path : fields) {
      escaped.add(path.replace(".", "{.}"));
    }
    return escaped;
  }

  /**
   * Validates if a URL string is properly formatted
   *
   * @param url The URL string to validate
   * @return True if the URL matches the expected pattern, false otherwise
   */
  public boolean isValidUrl(String url) {
    return URL.matcher(url).matches();
  }

  /**
   * Shuts down all thread pools
   *
   * <p>Performs a shutdown of all plugin resources including:
   * <ul>
   *   <li>Thread pool executors (workers, modules, cleanup scheduler)</li>
   *   <li>HTTP client reference</li>
   *   <li>Cache data structures</li>
   * </ul>
   * 
   * Uses shutdownNow() to immediately stop all tasks during plugin shutdown.
   */
  public void shutdown() {
    try {
      if (connectionsByIp != null) connectionsByIp.clear();
      if (ipLimiterCleaner != null) ipLimiterCleaner.shutdownNow();
      if (MODULES != null) MODULES.shutdownNow();
      if (ES != null) ES.shutdownNow();
      // cleanUp only runs Caffeine's pending maintenance; the entries themselves stay.
      if (detectedServices != null) detectedServices.cleanUp();
      if (undetectedServices != null) undetectedServices.cleanUp();
      if (checking != null) checking.cleanUp();
      if (blocks != null) blocks.cleanUp();
    } catch(Throwable ignored) {} finally {
      // Nulling these lets the next construction build fresh pools and a new client. loadCache
      // stays loaded, because loaded is not reset.
      ES = null;
      MODULES = null;
      ipLimiterCleaner = null;
      client = null;
    }
  }

  /**
   * Data class for tracking IP connections with time-based expiration support
   * Stores users in a set and timestamp for expiration checking
   */
  public static class ConnectionData {
    private final Set<String> users;
    private final long timestamp;
    
    public ConnectionData() {
      this.users = ConcurrentHashMap.newKeySet();
      // Set once; adding users never refreshes it.
      this.timestamp = System.currentTimeMillis();
    }
    
    public Set<String> getUsers() { return users; }
    public long getTimestamp() { return timestamp; }
    
    /**
     * Checks if this connection has expired based on time tracking config
     * @return true if expired, false if still valid
     */
    public boolean isExpired() {
      // Reads the static timer settings at call time, so a reload that changes or disables the
      // window applies to existing entries too. The window runs from creation, not from the last
      // join: with 30 minutes, an entry expires once more than 1,800,000 ms have passed since its
      // first user, however many names joined later. A negative window makes every entry expired
      // at once.
      if (IPLIMITER_TIME_ENABLED == false) return false; // Never expires if disabled
      long currentTime = System.currentTimeMillis();
      long elapsed = currentTime - timestamp;
      if (elapsed > IPLIMITER_TIME_MS) {
        return true;
      }
      return false;
    }
  }

}
