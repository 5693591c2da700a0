/*
 * Loads every YAML settings file the proxy uses, one after another, through okaeri's
 * ConfigManager, and keeps each loaded object in a field that the getters hand out. setup() does
 * all its work on the calling thread and returns a future that is already complete. Both
 * initializeAndWait() and reload() go through setup(). config.yml is read first because its API
 * key and debug flags are copied into shared statics, and its language setting picks the messages
 * file that is loaded last. Every other file has its own try, so one broken file is logged and the
 * rest still load. The static PREFIX set at the end is the text that get() and getComp() put in
 * place of {prefix}.
 */
package prideria.foxgate.proxy.common;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import prideria.foxgate.proxy.bukkit.PlaceholderAPI;
import prideria.foxgate.proxy.common.migration.C0001_Rename_knowed_to_known;
import prideria.foxgate.proxy.common.migration.C0002_Ending_sqlite_support;
import prideria.foxgate.shared.eu.okaeri.configs.ConfigManager;
import prideria.foxgate.shared.eu.okaeri.configs.migrate.ConfigMigration;
import prideria.foxgate.shared.eu.okaeri.configs.serdes.commons.SerdesCommons;
import prideria.foxgate.shared.eu.okaeri.configs.yaml.snakeyaml.YamlSnakeYamlConfigurer;
import prideria.foxgate.shared.net.kyori.adventure.text.Component;

public class FilesManager {
    /**
     * Root folder under SharedFunctions.path. The modules, modules/premium and languages folders
     * nest below it, so a premium file ends up at, for example,
     * FoxGate/modules/premium/geolocation.yml.
     */
    protected final Path path = SharedFunctions.path.resolve("FoxGate");
    protected final Path modules = path.resolve("modules");
    protected final Path premium = modules.resolve("premium");
    protected final Path langs = path.resolve("languages");

    
    /**
     * Each holder stays null until setup() assigns it. If a file fails on the first setup its
     * field stays null. On reload() a failed file keeps the object from the previous load, because
     * the assignment never runs.
     */
    private FoxGateConfig config = null;
    private DatabaseConfig database = null;
    private WhitelistConfig whitelist = null;
    private ISPFilterConfig isp = null;
    private IPLimiterConfig ipLimiter = null;
    private FirewallConfig firewall = null;
    private IPRangeConfig ipr = null;
    private LangConfig lang = null;
    private GeoLocationConfig geoLocation = null;
    private DiscordWHConfig discordWebhook = null;
    private TelegramWHConfig telegramForward = null;
    private RestrictedServersConfig restrictedServers = null;



    /**
     * Static, so every FilesManager shares it, and it is set only near the end of setup(). get()
     * and getComp() pass it to String.replace, which throws on a null replacement, so they must
     * not run before a setup() has reached that point.
     */
    private static String PREFIX = null;

    /**
     * join() returns at once because setup() finishes all loading before it returns. Any exception
     * that setup() throws passes straight out of this method.
     */
    public static FilesManager initializeAndWait() throws Throwable {
        FilesManager fm = new FilesManager();
        fm.setup().join();
        return fm;
    }

    /**
     * The order matters: config.yml first, then the folders, then the module files, and last the
     * language file, whose name comes from config.yml.
     */
    public CompletableFuture<Void> setup() throws Throwable {
        SharedFunctions.logger.info("[FILES] Loading configuration files...");
        // Creating all folders
        if (Files.notExists(path))
                Files.createDirectories(path);
        // Config
        Path configFile = path.resolve("config.yml");
        try {
            // Every file below is loaded the same way: SnakeYAML with the common serdes, bound to
            // one path, logging to the shared logger. removeOrphans(false) keeps keys the class
            // does not declare instead of dropping them. saveDefaults() writes the class defaults
            // when the file is missing, and load(true) then reads the file and writes it back, so
            // keys newly added to the class appear in it.
            config = ConfigManager.create(FoxGateConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(configFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
            // These values are copied only when config.yml loads. On failure the API key becomes
            // an empty string and the debug flags keep whatever values they already held.
            FoxGateAPI.INSTANCE.fg_api_key = this.getConfig().key;
            SharedFunctions.DEBUG_EVENTS = this.getConfig().getConfiguration().getDebug().getEvents();
            SharedFunctions.DEBUG_SERVICES = this.getConfig().getConfiguration().getDebug().getServices();
            SharedFunctions.DEBUG_ACTIONS = this.getConfig().getConfiguration().getDebug().getActions();
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "config.yml" + "': " + ig.getMessage());
            // Unlike the other files, this stack trace is printed whether or not
            // SharedFunctions.DEBUG is set.
            ig.printStackTrace();
            FoxGateAPI.INSTANCE.fg_api_key = "";
        }
        // Creating all folders
        if (Files.notExists(modules))
                Files.createDirectories(modules);
        // These folders are created after the config.yml attempt, so a config failure does not
        // prevent them, and before any file beneath them is bound.
        if (Files.notExists(premium))
                Files.createDirectories(premium);
        if (Files.notExists(langs))
                Files.createDirectories(langs);

        // Database
        Path databaseFile = path.resolve("database.yml");
        try {
            this.database = ConfigManager.create(DatabaseConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(databaseFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.saveDefaults();
                // The migration runs only when config.yml exists; otherwise the defaults are saved
                // as they are. config.yml is normally written by its own saveDefaults() above, so
                // the usual path here is load and then migrate.
                if (Files.exists(configFile)){
                    it.load(true);
                    // The migration is applied after load(true), so it works on the values just
                    // read from database.yml.
                    it.migrate(new ConfigMigration[] { new C0002_Ending_sqlite_support() });
                } else {
                    it.save();
                }
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "database.yml" + "': " + ig.getMessage());
            // The message is always logged, but the stack trace is printed only when
            // SharedFunctions.DEBUG is set. The same holds for every module file below.
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }
        // Whitelist
        Path whitelistFile = path.resolve("whitelist.yml");
        try {
            this.whitelist = ConfigManager.create(WhitelistConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(whitelistFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        } catch (Throwable ig) {
            // The broken file is moved aside to whitelist-old.yml, replacing an older backup, and
            // a fresh default file is created under the original name. The retry is outside any
            // try, so a second failure propagates out of setup().
            Files.move(whitelistFile, path.resolve("whitelist-old.yml"), StandardCopyOption.REPLACE_EXISTING);
            SharedFunctions.logger.warning("[FILES] Your '" + "whitelist.yml" + "' it's broken, probably from");
            SharedFunctions.logger.warning("[FILES] upgrading older version to a latest. The file has been");
            SharedFunctions.logger.warning("[FILES] recreated and a backup file has been created with");
            SharedFunctions.logger.warning("[FILES] the name 'whitelist-old.yml'.");
            // Same steps as the first attempt. Because the broken file has been moved away,
            // saveDefaults() writes a fresh file from the class defaults before load(true) reads
            // it.
            this.whitelist = ConfigManager.create(WhitelistConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(whitelistFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        }
        // ISPFilter
        Path ispFilterFile = modules.resolve("ispfilter.yml");
        try {
            this.isp = ConfigManager.create(ISPFilterConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(ispFilterFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "ispfilter.yml" + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }
        // IPLimiter
        Path ipLimiterFile = modules.resolve("iplimiter.yml");
        try {
            this.ipLimiter = ConfigManager.create(IPLimiterConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(ipLimiterFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "iplimiter.yml" + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }
        // Firewall
        Path firewallFile = modules.resolve("firewall.yml");
        try {
            this.firewall = ConfigManager.create(FirewallConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(firewallFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "firewall.yml" + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }
        // IPRange
        Path ipRangeFile = modules.resolve("iprange.yml");
        try {
            this.ipr = ConfigManager.create(IPRangeConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(ipRangeFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "iprange.yml" + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }
        // GeoLocation
        Path geoLocationFile = premium.resolve("geolocation.yml");
        try {
            this.geoLocation = ConfigManager.create(GeoLocationConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(geoLocationFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                // Same config.yml check as for database.yml, but here the known-rename migration
                // is applied to geolocation.yml.
                if (Files.exists(configFile)){
                    it.load(true);
                    it.migrate(new ConfigMigration[] { new C0001_Rename_knowed_to_known() });
                } else {
                    it.save();
                }
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "geolocation.yml" + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }
        // Discord Webhook
        Path discordWebhookFile = premium.resolve("discordwebhook.yml");
        try {
            this.discordWebhook = ConfigManager.create(DiscordWHConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(discordWebhookFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "discordwebhook.yml" + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }
        // Telegram Forward
        Path telegramForwardFile = premium.resolve("telegramforward.yml");
        try {
            this.telegramForward = ConfigManager.create(TelegramWHConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(telegramForwardFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "telegramforward.yml" + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }
        // Restricted Servers
        Path restrictedServersFile = premium.resolve("restrictedservers.yml");
        try {
            this.restrictedServers = ConfigManager.create(RestrictedServersConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(restrictedServersFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + "restrictedservers.yml" + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
        }



        // Language
        String language = this.getConfig().getConfiguration().getLanguage().toLowerCase();
        // The lowercased language names the file, so EN_US gives messages_en_us.yml in languages/.
        // The language is read from config outside any try, so if config.yml failed to load,
        // setup() throws before reaching this point.
        Path langPath = this.langs.resolve("messages_" + language + ".yml");

        // A download happens only when the file is missing. An existing messages file is never
        // refreshed here.
        if (!Files.exists(langPath)) {
            try {
                // join() blocks until the download finishes. A non-200 status, a failed write, or
                // a null future from downloadLang all land in the catch below.
                downloadLang(language, langPath).join(); 
            } catch (Throwable e) {
                // The en_us fallback is not downloaded. If messages_en_us.yml is also absent,
                // saveDefaults() below writes it from LangConfig's defaults.
                language = "en_us";
                langPath = this.langs.resolve("messages_" + language + ".yml");
            }
        }
        // The lambda needs an effectively final variable, and langPath may have been reassigned above.
        final Path langFile = langPath;

        SharedFunctions.logger.info("[FILES] Using language: " + language);

        try {
            this.lang = ConfigManager.create(LangConfig.class, (it) -> {
                it.configure(f -> {
                    f.configurer(new YamlSnakeYamlConfigurer(), new SerdesCommons());
                    f.bindFile(langFile);
                    f.logger(SharedFunctions.logger);
                    f.errorComments(true);
                    f.removeOrphans(false);
                });
                it.saveDefaults();
                it.load(true);
            });
            // The prefix is taken from the loaded messages, so editing it in the language file
            // changes every {prefix} that get() and getComp() produce.
            PREFIX = this.getLang().message.prefix;
        } catch (Throwable ig) {
            SharedFunctions.logger.severe("[FILES] Failed to load '" + language + "': " + ig.getMessage());
            if (SharedFunctions.DEBUG)
                ig.printStackTrace();
            // This fallback uses the same angle-bracket colour tags that the loaded prefix is
            // expected to carry.
            PREFIX = "<yellow><bold>FGT</bold></yellow><dark_gray> \u25ba<reset>";
        }

       SharedFunctions.logger.info("[FILES] Loaded all configuration files!");
       // The future is already complete, so callers that join it never wait.
       return CompletableFuture.completedFuture(null);
    }    

    /**
     * Each getter returns the held object itself. It is null if that file never loaded, and after
     * a reload it may be a new object, so callers should fetch it again rather than keep an old
     * reference.
     */
    public FoxGateConfig getConfig() {
        return this.config;
    }

    public DatabaseConfig getDB() {
        return this.database;
    }

    public WhitelistConfig getWL() {
        return this.whitelist;
    }

    public ISPFilterConfig getISP() {
        return this.isp;
    }

    public IPLimiterConfig getIPL() {
        return this.ipLimiter;
    }

    public FirewallConfig getFW() {
        return this.firewall;
    }

    public IPRangeConfig getIPR() {
        return this.ipr;
    }

    public LangConfig getLang() {
        return this.lang;
    }

    public GeoLocationConfig getGeo() {
        return this.geoLocation;
    }

    public DiscordWHConfig getDW() {
        return this.discordWebhook;
    }

    public TelegramWHConfig getTF() {
        return this.telegramForward;
    }

    public RestrictedServersConfig getRS() {
        return this.restrictedServers;
    }

    /**
     * Fetches the file of language into target. The file is written only on HTTP 200,
     * overwriting target (CREATE plus TRUNCATE_EXISTING). Any other status, or a failed write, is
     * logged and fails the future. Redirects are followed except from HTTPS to HTTP. HTTP/2 is
     * preferred, with a fallback to HTTP/1.1 when the server does not offer it.
     */
    private CompletableFuture<Void> downloadLang(String language, Path target) throws Throwable {
        // This catch covers only building the client and request and starting the send. Failures
        // inside thenAccept do not reach it; they complete the returned future exceptionally
        // instead.
        try {
            // A new client is built on each call. The connect timeout and the request timeout are
            // both four seconds, so an unreachable host stalls setup() for a few seconds at most.
            final HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(4))
                .version(HttpClient.Version.HTTP_2)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
            // The language code goes into the request path unchanged, followed by .yml; en_us, for
            // example, requests en_us.yml.
            final HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("https://translations.example/languages/" + language + ".yml")) 
                    .timeout(Duration.ofSeconds(4))
                    .GET()
                    .build();
            return client.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .thenAccept(r -> {
                // Only status 200 writes the file. Any other status, including 404 for an unknown
                // language, fails the future.
                if (r.statusCode() == 200) {
                    try {
                        Files.writeString(target, r.body(),
                            StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING);} catch (Exception e1) {
                                SharedFunctions.logger.severe("[LANG] Failed to save language file: " + e1.getMessage());
                                // The exception is wrapped so the future completes exceptionally.
                                // The join in setup() then throws, which triggers the en_us
                                // fallback.
                                throw new RuntimeException(e1);
                        }
                } else {
                    SharedFunctions.logger.warning("[LANG] Could not download language file (" + language + "): HTTP " + r.statusCode());
                    throw new RuntimeException("Response give status HTTP: " + r.statusCode());
                }
            });
        } catch (Throwable e) {
            SharedFunctions.logger.warning("[FILES] Error while downloading language file: " + e.getMessage());
            // Returning null means setup()'s join call throws a NullPointerException, which the
            // same catch turns into the en_us fallback.
            return null;
        }
    }

    /**
     * Reruns setup() on this instance. Every file is read again, the holders are replaced, the
     * shared debug flags, API key and PREFIX are set again, and a language file is downloaded only
     * if it is still missing.
     */
    public void reload() throws Throwable {
        this.setup();
    }

    public String get(String message, Object sender) {
        // PlaceholderAPI runs only on Bukkit, and before the newline and prefix replacements, so
        // the prefix text itself is never placeholder-expanded.
        if (PlatformType.getPlatform() == PlatformType.Platform.BUKKIT) {
            message = PlaceholderAPI.apply(sender, message);
        }
        // Example: "{prefix} Hi%nl%there" becomes PREFIX followed by " Hi", a newline, and
        // "there".
        message = message.replace("\\n", "\n").replace("%nl%", "\n").replace("\\nl", "\n").replace("{prefix}", PREFIX);
        return message;
    }

    public Component getComp(String message, Object sender) {
        // Same replacements as get() but with no placeholder step; ColorAPI then turns the
        // resulting string into a Component.
        message = message.replace("\\n", "\n").replace("%nl%", "\n").replace("\\nl", "\n").replace("{prefix}", PREFIX);
        return ColorAPI.component(message);
    }
}
