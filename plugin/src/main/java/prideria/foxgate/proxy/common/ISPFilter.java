/*
 * Looks up the network owner of an IP address in a downloaded MaxMind-format database, can resolve
 * the address's hostname, and decides whether a login matches the configured bypass or blocker
 * lists. loadCache copies configuration into static fields and builds the ordered provider list.
 * check then runs on a pool thread: it downloads or reuses the database file, opens a new reader,
 * rebuilds the lists from configuration, and loads or downloads the known-hostnames list, which it
 * appends to the blocker hostname patterns. A per-instance scheduler repeats check every two
 * hours, and the CHECKING flag keeps two runs from overlapping. getISP and getHostname produce the
 * strings that isList compares against the lists, and shutdown clears the lists, closes the reader
 * and stops the scheduler.
 */
package prideria.foxgate.proxy.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import prideria.foxgate.shared.com.google.gson.Gson;
import prideria.foxgate.shared.com.google.gson.GsonBuilder;
import prideria.foxgate.shared.com.google.gson.JsonArray;
import prideria.foxgate.shared.com.google.gson.JsonElement;
import prideria.foxgate.shared.com.google.gson.JsonParser;
import prideria.foxgate.shared.com.maxmind.db.CHMCache;
import prideria.foxgate.shared.com.maxmind.db.Reader;
import prideria.foxgate.shared.org.xbill.DNS.Lookup;
import prideria.foxgate.shared.org.xbill.DNS.Name;
import prideria.foxgate.shared.org.xbill.DNS.NioClient;
import prideria.foxgate.shared.org.xbill.DNS.PTRRecord;
import prideria.foxgate.shared.org.xbill.DNS.SimpleResolver;
import prideria.foxgate.shared.org.xbill.DNS.Type;

/**
 * Almost all state is static, so every instance shares it; only the scheduler belongs to an
 * instance. The static instance field is how the static methods loadCache and shutdown reach that
 * scheduler. The unchecked suppression covers the raw Map.class lookup in getMap.
 */
@SuppressWarnings("unchecked")
public class ISPFilter extends SharedFunctions {
    /**
     * The shared instance. Only initializeAndWait assigns it, and loadCache and shutdown start or
     * stop the scheduler through it.
     */
    private static ISPFilter instance;
    /**
     * Null means no periodic checks are scheduled for this instance. shutdown sets it back to null
     * so that loadCache can create a new one when the filter is enabled again.
     */
    private ScheduledExecutorService scheduler = null;
    /**
     * The same object as the inherited file; check reads the bypass and blocker sections through
     * it on every run.
     */
    private final FilesManager fileManager = file;
    /**
     * Holds the database files, the known-hostnames list and its temporary download file. check
     * creates the directory if it does not exist.
     */
    private static final Path CACHE_DIR = file.path.resolve("cache");
    /**
     * A JSON array of hostname strings preceded by // lines that downloadMalicious writes.
     * loadMalicious parses the file with those lines in place.
     */
    private static final Path MALICIOUS_HOSTNAMES = CACHE_DIR
            .resolve("known-hostnames.json5");
    /**
     * True after a failed download of the known-hostnames list; a successful download or load sets
     * it back to false. While it is true, loadMalicious(false) does not start a new download when
     * the file is missing.
     */
    private static boolean DOWNLOAD_FAILED = false;
    /**
     * Tested and set under the class lock at the start of check. It is cleared on the normal end
     * of a run and on its error paths.
     */
    private static volatile boolean CHECKING = false;
    /**
     * The database file that check opened most recently, whether freshly downloaded, kept from
     * before, or taken from another provider.
     */
    private static Path isp = null;
    /**
     * Cache file for every provider type except zcl and iplocate. getFile also returns it when
     * PROVIDERS is empty.
     */
    private static Path ipinfo = CACHE_DIR.resolve("ipinfo.mmdb");
    /**
     * Cache file shared by the zcl and iplocate provider types.
     */
    private static Path iplocate = CACHE_DIR.resolve("iplocate.mmdb");
    /**
     * Replaced by each successful check and closed and nulled by shutdown. getISP and getHostname
     * return "N/A" while it is null.
     */
    private static Reader mmdbReader;
    // The record field of the file mmdbReader has open.
    private static String FIELD = "as_name";
    /**
     * Insertion order matters: the primary provider comes first, then the fallbacks in configured
     * order, and the first entry drives getFile. ISPProvider does not override equals, so the set
     * never merges two entries of the same type; loadCache only filters out a fallback whose name
     * equals the primary's.
     */
    private static final Set<ISPProvider> PROVIDERS = new LinkedHashSet<>();
    private static String TYPE = "ZC";
    /**
     * A download source. url may contain a {key} placeholder that tryProviders replaces with key.
     * The type alone selects the cache file and the record field: "zcl" and "iplocate" use
     * iplocate.mmdb with field "org", and every other type, including "custom", uses ipinfo.mmdb
     * with "as_name".
     */
    private static class ISPProvider {
        String type;
        String url;
        String key;
        ISPProvider(String type, String url, String key) {
            this.type = type;
            this.url = url;
            this.key = key;
        }
        public Path getTargetPath() {
            switch (type.toLowerCase()) {
                case "zcl":
                case "iplocate":
                    return iplocate;
                default:
                    return ipinfo;
            }
        }
        /**
         * Must stay consistent with getTargetPath. check derives FIELD from which of the two files
         * it opened, not from the provider list, so a type whose file and field disagree would
         * read the wrong key.
         */
        public String getField() {
            switch (type.toLowerCase()) {
                case "zcl":
                case "iplocate":
                    return "org";
                default:
                    return "as_name";
            }
        }
    }
    /**
     * False when the configured provider name is "disable" in any case; loadCache sets it, and
     * turning it off triggers shutdown.
     */
    public static boolean ENABLED = true;
    /**
     * The maximum age of the database in whole hours, or "disable". needsDatabaseUpdate parses it
     * on each call, and a value that is not a number counts as a reason to update.
     */
    private static String UPDATE = "12";
    /**
     * When false, getHostname always returns "N/A", and blocker hostname patterns are skipped in
     * isList.
     */
    private static boolean HOSTNAMES = true;
    /**
     * Selects the PTR query through the configured resolver; when false, getHostname uses the
     * JDK's own name lookup instead.
     */
    private static boolean HOSTNAMES_REVERSEDNS = true;
    private static String HOSTNAMES_RESOLVER = "1.1.1.1";
    /**
     * Milliseconds getHostname waits for the PTR query before returning "N/A".
     */
    private static int HOSTNAMES_TIMEOUT = 2000;
    // check and loadMalicious replace these whole rather than change them in place, as logins
    // read them meanwhile.
    private static volatile TreeSet<String> BYPASS_LIST = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static volatile List<String> BYPASS_LIST_HOSTNAME = new ArrayList<>();
    private static volatile TreeSet<String> BYPASS_LIST_BN = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static volatile TreeSet<String> BYPASS_LIST_BI = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Compared case-sensitively with "whitelist" and "blacklist" in isList, so any other spelling
     * makes the blocker branch return false unless the name or IP lists match. The count log in
     * check compares it ignoring case.
     */
    private static String BLOCKER_TYPE;
    /**
     * Network-owner names matched against getISP's result. It is case-insensitive, so "ExampleNet"
     * and "examplenet" are one entry.
     */
    private static volatile TreeSet<String> BLOCKER_LIST = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Hostname patterns for matchesHostname: the configured ones first, then the known hostnames
     * that loadMalicious appends.
     */
    private static volatile List<String> BLOCKER_LIST_HOSTNAME = new ArrayList<>();
    /**
     * Player names and IP strings that make the blocker branch of isList return true before any
     * ISP or hostname test.
     */
    private static volatile TreeSet<String> BLOCKER_LIST_WN = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private static volatile TreeSet<String> BLOCKER_LIST_WI = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Turns the known-hostnames list on or off. When off, needsMaliciousUpdate, loadMalicious and
     * downloadMalicious all return at once.
     */
    private static boolean KNOWN_ENABLED = true;
    /**
     * The maximum age of the known-hostnames file in whole hours, or "disable".
     */
    private static String KNOWN_TIME = "4";
    /**
     * Hostnames skipped when loading the known list. The comparison is exact and case-sensitive.
     */
    private static List<String> KNOWN_EXCLUDED = new ArrayList<>();
    /**
     * When true, the known list comes from KNOWN_PROVIDER_URL instead of the built-in endpoint.
     */
    private static boolean KNOWN_PROVIDER_ENABLED = false;
    private static String KNOWN_PROVIDER_URL = "";

    /**
     * Creates the shared instance on the first call and then blocks until one check finishes.
     * throwOnError is false, so failures are logged and join returns normally.
     */
    public static ISPFilter initializeAndWait() {
        if (instance == null)
            instance = new ISPFilter();
        instance.check(false, false).join();
        return instance;
    }
    /**
     * loadCache runs first so that ENABLED and PROVIDERS reflect the configuration before the
     * scheduler is created. The first scheduled run fires after two hours, so the initial load
     * must come from a caller such as initializeAndWait. The try/catch matters because
     * scheduleAtFixedRate stops all later runs once a task throws.
     */
    public ISPFilter() {
        loadCache(false);
        if (ENABLED && scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    check(false, false);
                } catch (Exception ignored) {
                }
            }, 2, 2, TimeUnit.HOURS);
        }
    }
    /**
     * Re-reads the ISP configuration. Example: primary "ipinfo" with fallbacks ["iplocate",
     * "ipinfo"] yields PROVIDERS [ipinfo, iplocate], because the loop drops the repeated primary.
     * A change from enabled to disabled calls shutdown; a change from disabled to enabled starts a
     * scheduler on the existing instance. With reload set, it blocks on a new check so the changes
     * take effect at once.
     */
    public static void loadCache(boolean reload) {
        // Cleared even when the filter ends up disabled, which leaves getFile on the ipinfo path.
        PROVIDERS.clear();
        ISPFilterConfig.ProviderConfig provider = file.getISP().getProvider();
        String providerName = provider.get().toLowerCase();
        boolean wasEnabled = ENABLED;
        ENABLED = !"disable".equalsIgnoreCase(providerName);
        if (wasEnabled && !ENABLED) {
            shutdown();
        } else if (!wasEnabled && ENABLED && instance != null && instance.scheduler == null) {
            instance.scheduler = Executors.newSingleThreadScheduledExecutor();
            instance.scheduler.scheduleAtFixedRate(() -> {
                try {
                    instance.check(false, false);
                } catch (Exception ignored) {
                }
            }, 2, 2, TimeUnit.HOURS);
        }
        // The other settings are refreshed only while enabled; a disabled filter keeps the values
        // read last time.
        if (ENABLED) {
            PROVIDERS.add(getProviderEntry(providerName, provider));
            for (String fallbackName : provider.getFallbackList()) {
                if (!fallbackName.equalsIgnoreCase(providerName)) {
                    PROVIDERS.add(getProviderEntry(fallbackName, provider));
                }
            }
            UPDATE = file.getISP().getUpdate();
            HOSTNAMES = file.getISP().getHostname().enable;
            HOSTNAMES_REVERSEDNS = file.getISP().getHostname().reverse_dns;
            HOSTNAMES_RESOLVER = file.getISP().getHostname().resolver;
            HOSTNAMES_TIMEOUT = file.getISP().getHostname().timeout;
            KNOWN_ENABLED = file.getISP().getBlocker().getKnown().enable;
            KNOWN_TIME = file.getISP().getBlocker().getKnown().time;
            KNOWN_EXCLUDED = file.getISP().getBlocker().getKnown().excluded;
            KNOWN_PROVIDER_ENABLED = file.getISP().getBlocker().getKnown()
                    .getProvider().enabled;
            KNOWN_PROVIDER_URL = file.getISP().getBlocker().getKnown()
                    .getProvider().url;
        } else if (mmdbReader != null) {
            shutdown();
        }
        // Skipped when instance is null, that is, when called from the constructor of the first
        // instance.
        if (reload && ENABLED && instance != null) {
            instance.check(false, false).join();
        }
    }
    /**
     * Turns a configured provider name into a download entry. Only ipinfo and iplocate take a key
     * from configuration, "custom" uses its configured URL as it stands, and any unrecognized name
     * becomes a "zc" entry.
     */
    private static ISPProvider getProviderEntry(String type, ISPFilterConfig.ProviderConfig provider) {
        switch (type.toLowerCase()) {
            case "ipinfo":
                return new ISPProvider("ipinfo",
                        "https://ipinfo.io/data/ipinfo_lite.mmdb?token={key}",
                        provider.getIPInfo().key);
            case "iplocate":
                return new ISPProvider("iplocate",
                        "https://www.iplocate.io/download/ip-to-country-lite.mmdb?apikey={key}",
                        provider.getIPLocate().key);
            case "zcl":
                return new ISPProvider("zcl",
                        "https://central.example/download/iplocate", "");
            case "custom":
                return new ISPProvider("custom", provider.getCustom().url, "");
            case "zc":
            default:
                return new ISPProvider("zc",
                        "https://central.example/download/ipinfo", "");
        }
    }
    /**
     * With hostname true, the database step is skipped and only the lists and known hostnames are
     * rebuilt. With throwOnError true, the known list is always downloaded regardless of age, and
     * failures complete the returned future exceptionally. Otherwise the download happens only
     * when due, and errors are logged.
     */
    public CompletableFuture<Void> check(boolean hostname, boolean throwOnError) {
        return CompletableFuture.runAsync(() -> {
            // Concurrent calls return at once while a run is in progress, so a joined future can
            // complete before any loading has happened. The flag is tested and set in one step.
            synchronized (ISPFilter.class) {
                if (CHECKING)
                    return;
                CHECKING = true;
            }
            try {
                // SHUTDOWN is an inherited flag; a run started after shutdown does nothing.
                if (!ENABLED || SHUTDOWN) {
                    CHECKING = false;
                    return;
                }
                if (!hostname) {
                    if (ipinfo == null) {
                        ipinfo = CACHE_DIR.resolve("ipinfo.mmdb");
                    }
                    if (iplocate == null) {
                        iplocate = CACHE_DIR.resolve("iplocate.mmdb");
                    }
                    if (FoxPlayer.SHOWMODULE)
                        logger.info("[ISP] Loading ISPFilter Module...");
                    if (DEBUG && DEBUG_ACTIONS) {
                        logger.info("[DEBUG] (ISPFilter) Checking ISPFilter module...");
                    }
                    // The downloads and the temporary known-hostnames file are written here, so
                    // the directory must exist first.
                    if (Files.notExists(CACHE_DIR)) {
                        Files.createDirectories(CACHE_DIR);
                    }
                    try {
                        // getFile is read before downloading. If the download fails but the
                        // primary's file already exists, that same path is reused below.
                        boolean needsUpdate = needsDatabaseUpdate();
                        Path previousFile = getFile();
                        if (needsUpdate) {
                            if (DEBUG && DEBUG_ACTIONS) {
                                logger.info("[DEBUG] (ISPFilter) Downloading new ISPFilter database...");
                            }
                            // Blocks this pool thread until the provider chain finishes. The
                            // result is null when every provider failed.
                            isp = download().get();
                        } else {
                            isp = getFile();
                        }
                        // Example: the file is twelve hours old with UPDATE "12", every provider
                        // fails, and ipinfo.mmdb still exists, so isp returns to that file with a
                        // warning.
                        if (needsUpdate && (isp == null || !Files.exists(isp))
                                && Files.exists(previousFile)) {
                            logger.warning("[ISP] Failed to download the database, "
                                    + "but a previously downloaded was found. "
                                    + "Using it as fallback.");
                            isp = previousFile;
                        }
                        // As a last resort, any existing cache file is used, even one written by a
                        // provider other than the primary.
                        if (isp == null || !Files.exists(isp)) {
                            isp = fallback();
                            if (isp != null && Files.exists(isp)) {
                                logger.warning("[ISP] "
                                        + "Using fallback database from another provider: "
                                        + isp.getFileName());
                            }
                        }
                        // Thrown into the catch below, which logs and ends the run. The lists and
                        // the known hostnames are not rebuilt on this path.
                        if (isp == null || !Files.exists(isp)) {
                            CHECKING = false;
                            throw new Exception("No database file available");
                        }
                        // The old reader is closed only once the new file has opened, so a failed run
                        // keeps the previous reader working.
                        Reader previousReader = mmdbReader;
                        mmdbReader = new Reader(isp.toFile(),
                                new CHMCache());
                        // The field follows the file opened, which may be another provider's.
                        FIELD = new ISPProvider(iplocate.equals(isp) ? "iplocate" : "ipinfo", "", "").getField();
                        if (previousReader != null) {
                            previousReader.close();
                        }
                    } catch (Exception error) {
                        logger.severe("Failed to download ISP database! Tried to download 'IPInfo' database but");
                        logger.severe("an unexpected error occurred. You probably forgot to set a key in");
                        logger.severe("file '/plugins/FoxGate/modules/ispfilter.yml' with a valid provider");
                        logger.severe("to download the database. Join our Discord server to ask for guidance");
                        logger.severe("in case you need help or see this guide from our GitHub wiki:");
                        logger.severe("");
                        logger.severe(
                                "https://wiki.example/FoxGate/Configuration#2-how-to-configure-isp-provider-detection-lite-asn-module");
                        logger.severe("");
                        logger.severe(" Discord: https://discord.example/");
                        logger.severe("  - Alt: https://discord-alt.example/");
                        logger.severe("");
                        if (DEBUG && DEBUG_ACTIONS) {
                            logger.info("[DEBUG] (ISPFilter) Error obtained: ");
                            error.printStackTrace();
                        }
                        CHECKING = false;
                        return;
                    }
                }
                // A shutdown that happened while the database was loading stops the run before the
                // lists are repopulated.
                if (SHUTDOWN)
                    return;
                // The lists are refilled into new ones that replace the live ones once filled,
                // before the known hostnames are appended to BLOCKER_LIST_HOSTNAME; otherwise
                // entries would accumulate across runs, and a login could see them empty.
                TreeSet<String> bypassList = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                List<String> bypassListHostname = new ArrayList<>();
                TreeSet<String> bypassListBN = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                TreeSet<String> bypassListBI = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                TreeSet<String> blockerList = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                List<String> blockerListHostname = new ArrayList<>();
                TreeSet<String> blockerListWN = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                TreeSet<String> blockerListWI = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                ISPFilterConfig.ISPBypassConfig bypass = fileManager.getISP().getBypass();
                bypassList.addAll(bypass.getList());
                bypassListHostname.addAll(bypass.getListHostname());
                bypassListBN.addAll(bypass.getBN());
                bypassListBI.addAll(bypass.getBI());
                ISPFilterConfig.ISPBlockerConfig blocker = fileManager.getISP().getBlocker();
                // Assigned directly rather than through a local copy, so it changes before the
                // lists are swapped in below.
                BLOCKER_TYPE = blocker.getType();
                blockerList.addAll(blocker.getList());
                blockerListHostname.addAll(blocker.getListHostname());
                blockerListWN.addAll(blocker.getWN());
                blockerListWI.addAll(blocker.getWI());
                BYPASS_LIST = bypassList;
                BYPASS_LIST_HOSTNAME = bypassListHostname;
                BYPASS_LIST_BN = bypassListBN;
                BYPASS_LIST_BI = bypassListBI;
                BLOCKER_LIST = blockerList;
                BLOCKER_LIST_HOSTNAME = blockerListHostname;
                BLOCKER_LIST_WN = blockerListWN;
                BLOCKER_LIST_WI = blockerListWI;
                // The normal path downloads only when the file is missing or old and otherwise
                // loads the cached copy. Either way, errors are swallowed because
                // downloadMalicious already falls back to the cached file.
                if (!throwOnError) {
                    if (needsMaliciousUpdate()) {
                        try {
                            downloadMalicious(false);
                        } catch (Throwable ignored) {
                        }
                    } else {
                        try {
                            loadMalicious(false);
                        } catch (Throwable ignored) {
                        }
                    }
                } else {
                    // The forced path always downloads, and its failure becomes this run's
                    // failure.
                    try {
                        downloadMalicious(true);
                    } catch (Throwable error) {
                        CHECKING = false;
                        throw new Exception(error);
                    }
                }
                if (SHUTDOWN)
                    return;
                if (FoxPlayer.SHOWMODULE) {
                    // Any value other than "blacklist", ignoring case, is reported as allowed.
                    String listType = "blacklist".equalsIgnoreCase(BLOCKER_TYPE) ? "blocked"
                            : "allowed";
                    logger.info("[ISP] Loaded " + BLOCKER_LIST.size() + " " + listType + " ISPs in total.");
                    logger.info(
                            "[ISP] Loaded " + BLOCKER_LIST_HOSTNAME.size() + " " + listType + " hostnames in total.");
                    logger.info("[ISP] Working with ISPFilter Module now.");
                }
                if (DEBUG && DEBUG_ACTIONS) {
                    logger.info("[DEBUG] (ISPFilter) Finishing the checking...");
                }
            } catch (Throwable error) {
                // Rethrowing makes the runAsync stage fail, which hands the error to the
                // exceptionally handler below. Without throwOnError the trace is printed and the
                // future completes normally.
                if (throwOnError) {
                    CHECKING = false;
                    throw new RuntimeException(error);
                }
                error.printStackTrace();
            }
            CHECKING = false;
        }).exceptionally(ex -> {
            // CHECKING is reset; with throwOnError the failure reaches callers joining the future.
            CHECKING = false;
            if (throwOnError)
                throw new RuntimeException(ex);
            return null;
        });
    }
    /**
     * The cache path of the first provider, or the ipinfo path when there are no providers.
     */
    private Path getFile() {
        return PROVIDERS.stream().findFirst().map(ISPProvider::getTargetPath)
                .orElse(ipinfo);
    }
    private ISPProvider getProvider() {
        return PROVIDERS.stream().findFirst()
                .orElse(new ISPProvider("zc",
                        "https://central.example/download/ipinfo",
                        ""));
    }
    /**
     * Returns the first candidate that exists on disk, or null. Example: PROVIDERS [ipinfo,
     * iplocate] gives the candidates ipinfo.mmdb, ipinfo.mmdb, iplocate.mmdb, ipinfo.mmdb,
     * iplocate.mmdb; the repeats are harmless because the loop stops at the first existing file.
     */
    private Path fallback() {
        List<Path> candidates = new ArrayList<>();
        candidates.add(getFile());
        for (ISPProvider provider : PROVIDERS) {
            candidates.add(provider.getTargetPath());
        }
        candidates.add(ipinfo);
        candidates.add(iplocate);
        for (Path candidate : candidates) {
            if (candidate != null && Files.exists(candidate)) {
                logger.info("[ISP] Found available database as fallback: " + candidate.getFileName());
                return candidate;
            }
        }
        logger.warning("[ISP] No available database found in fallback search.");
        return null;
    }
    /**
     * A missing file is checked before "disable", so it is downloaded even when updates are
     * disabled, while the size and age tests are skipped when disabled. HOURS.between truncates:
     * with UPDATE "12", a file 11 h 59 min old gives 11 and is kept, and one 13 h old gives 13 and
     * is refreshed. Any exception, such as a non-numeric UPDATE, means update.
     */
    private boolean needsDatabaseUpdate() {
        Path currentFile = getFile();
        if (Files.notExists(currentFile) || currentFile == null)
            return true;
        try {
            if (UPDATE.equalsIgnoreCase("disable"))
                return false;
            File dbFile = currentFile.toFile();
            Instant lastModified = Instant.ofEpochMilli(dbFile.lastModified());
            Instant now = Instant.now();
            long size = Files.size(currentFile);
            // Databases under 1 MiB are treated as incomplete downloads
            if (size < 1L * 1024 * 1024)
                return true;
            if (ChronoUnit.HOURS.between(lastModified, now) >= Integer.parseInt(UPDATE))
                return true;
            return false;
        } catch (Exception e) {
            return true;
        }
    }
    /**
     * Same scheme as needsDatabaseUpdate, without the size test. With KNOWN_TIME "4", a file
     * modified 5 hours ago needs an update. A missing file needs one even when KNOWN_TIME is
     * "disable", and a non-numeric KNOWN_TIME also means update.
     */
    private boolean needsMaliciousUpdate() {
        if (!KNOWN_ENABLED)
            return false;
        try {
            if (Files.notExists(MALICIOUS_HOSTNAMES))
                return true;
            if (KNOWN_TIME.equalsIgnoreCase("disable"))
                return false;
            File dbFile = MALICIOUS_HOSTNAMES.toFile();
            Instant lastModified = Instant.ofEpochMilli(dbFile.lastModified());
            Instant now = Instant.now();
            if (ChronoUnit.HOURS.between(lastModified, now) >= Integer.parseInt(KNOWN_TIME))
                return true;
            return false;
        } catch (Exception e) {
            return true;
        }
    }
    /**
     * With force true, it only reads whatever cached file exists and never downloads.
     * downloadMalicious calls it with false after writing the file, and with true after a failure,
     * so the two methods cannot call each other endlessly. A missing file on the forced path
     * throws from newBufferedReader, and callers catch that.
     */
    protected void loadMalicious(boolean force) throws Exception {
        if (!KNOWN_ENABLED)
            return;
        // The first load with no cached file and no earlier failure goes straight to a download,
        // which calls back here once the file is written.
        if (Files.notExists(MALICIOUS_HOSTNAMES) && !DOWNLOAD_FAILED && !force) {
            downloadMalicious(false);
            return;
        }
        if (!Files.notExists(MALICIOUS_HOSTNAMES) && DOWNLOAD_FAILED && force) {
            logger.warning("[ISP] An previously downloaded was found for malicious Hostnames List. Using it as fallback.");
        }
        // Used only in the count log below.
        String sourceName = "Central Server";
        if (KNOWN_PROVIDER_ENABLED) {
            String externalUrl = KNOWN_PROVIDER_URL;
            sourceName = "External Provider" + (externalUrl != null ? " (" + getDomain(externalUrl) + ")" : "");
        }
        try (BufferedReader reader = Files.newBufferedReader(MALICIOUS_HOSTNAMES)) {
            // Throws if the content is not a JSON array; non-string elements are skipped below.
            JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
            Set<String> excluded = new HashSet<>(KNOWN_EXCLUDED);
            int added = 0;
            // Starts from the current list, which check has just refilled from configuration. The
            // copy is published only after all entries are appended.
            List<String> blockerListHostname = new ArrayList<>(BLOCKER_LIST_HOSTNAME);
            for (JsonElement element : array) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String hostname = element.getAsString();
                    if (excluded.contains(hostname))
                        continue;
                    // Known hostnames are appended as blocker hostname patterns, to a copy that
                    // then replaces the list. The linear contains skips entries already present
                    // from the configuration.
                    if (!blockerListHostname.contains(hostname)) {
                        blockerListHostname.add(hostname);
                        added++;
                    }
                }
            }
            BLOCKER_LIST_HOSTNAME = blockerListHostname;
            // A successful parse of a cached file also clears an earlier download failure.
            DOWNLOAD_FAILED = false;
            if (SHUTDOWN)
                return;
            if (FoxPlayer.SHOWMODULE) {
                logger.info("[ISP] Loaded " + added + " Hostnames entries from " + sourceName + ".");
            }
        }
    }
    /**
     * Fetches the known-hostnames list from the external URL when that is enabled, and otherwise
     * from the built-in endpoint, which also receives API, HWID and Version headers. Every failure
     * marks DOWNLOAD_FAILED and then either throws, with throwOnError, or reloads the cached file
     * with force. A successful download rewrites MALICIOUS_HOSTNAMES and loads it.
     */
    private void downloadMalicious(boolean throwOnError) throws Exception {
        if (!KNOWN_ENABLED)
            return;
        try {
            FoxGateAPI api = FoxGateAPI.INSTANCE;
            String apiVersion = api.fg_api_v;
            String version = api.getVersion();
            if (KNOWN_PROVIDER_ENABLED) {
                String externalUrl = KNOWN_PROVIDER_URL;
                if (externalUrl != null && !externalUrl.isEmpty()) {
                    logger.info("[ISP] Downloading malicious hostnames list from external provider...");
                    // Redirects are not followed for the external source, so a 3xx reply ends on
                    // the non-200 path below.
                    HttpClient client = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(3))
                            .followRedirects(HttpClient.Redirect.NEVER)
                            .version(HttpClient.Version.HTTP_2)
                            .executor(FoxPlayer.MODULES)
                            .build();
                    HttpRequest request = HttpRequest.newBuilder()
                            .uri(URI.create(externalUrl))
                            .timeout(Duration.ofSeconds(3))
                            .GET()
                            .header("User-Agent",
                                    "FoxGate (" + api.fg_api_type + ") - (API" + apiVersion
                                            + ") (v" + version + ")")
                            .header("Accept", "application/json, application/json5, */*")
                            .build();
                    HttpResponse<String> response = client.send(request,
                            HttpResponse.BodyHandlers.ofString());
                    int status = response.statusCode();
                    if (status != 200) {
                        logger.warning("[ISP] External provider failed with status: " + status);
                        DOWNLOAD_FAILED = true;
                        if (throwOnError)
                            throw new Exception("521");
                        // Each failure path sets DOWNLOAD_FAILED, then either throws or reloads the
                        // existing cached file with force, so the previous list stays in use.
                        try {
                            loadMalicious(true);
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                    try {
                        String content = response.body();
                        if (content == null || content.trim().isEmpty()) {
                            logger.warning("[ISP] Content downloaded from external provider it's empty.");
                            DOWNLOAD_FAILED = true;
                            if (throwOnError)
                                throw new Exception("500");
                            try {
                                loadMalicious(true);
                            } catch (Exception ignored) {
                            }
                            return;
                        }
                        JsonArray jArray = JsonParser.parseString(content.trim()).getAsJsonArray();
                        // Every element is validated before anything is written, so an array with
                        // a non-string entry leaves the cached file unchanged.
                        for (JsonElement element : jArray) {
                            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                                throw new Exception("External Hostnames list must contain only string values." );
                            }
                        }
                        // The // lines go before the pretty-printed array in the cached file.
                        try (BufferedWriter writer = Files.newBufferedWriter(MALICIOUS_HOSTNAMES)) {
                            writer.write("// Source: " + externalUrl + "\n");
                            writer.write("// Total entries: " + jArray.size() + "\n");
                            Gson gson = new GsonBuilder().setPrettyPrinting().create();
                            gson.toJson(jArray, writer);
                        }
                        DOWNLOAD_FAILED = false;
                        logger.info("[ISP] Successfully processed Hostnames list from external provider.");
                        loadMalicious(false);
                    } catch (Throwable e) {
                        DOWNLOAD_FAILED = true;
                        if (throwOnError)
                            throw new Exception("External provider error: " + e.getMessage());
                        logger.warning("[ISP] Failed to download from external provider: " + e.getMessage());
                        try {
                            loadMalicious(true);
                        } catch (Exception loadOld) {
                        }
                        return;
                    }
                    return;
                } else {
                    // Reached when the external source is enabled but its URL is null or empty.
                    logger.warning("[ISP] Tried to downloading Hostnames List, but failed because it's from");
                    logger.warning("[ISP] an invalid URL.");
                    DOWNLOAD_FAILED = true;
                    if (throwOnError)
                        throw new Exception("404");
                    try {
                        loadMalicious(true);
                    } catch (Exception ignored) {
                    }
                    return;
                }
            }
            // Unlike the external client, this one follows redirects.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .version(HttpClient.Version.HTTP_2)
                    .executor(FoxPlayer.MODULES)
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(
                            "https://central.example/download/hostnames"))
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .header("User-Agent",
                            "FoxGate (" + api.fg_api_type + ") - (API"
                                    + apiVersion + ") (v" + version + ")")
                    .header("API", apiVersion)
                    .header("HWID", AntiMalware.getHWID())
                    .header("Version", version)
                    .build();
            HttpResponse<InputStream> response = client.send(request,
                    HttpResponse.BodyHandlers.ofInputStream());
            int status = response.statusCode();
            // A failed reply's body is never read, so it is closed here to release the connection.
            if (status != 200)
                response.body().close();
            // Status 521 and 418 get their own log messages, and 418 also unloads the API
            // instance. Like any other non-200 status, both then mark the failure and fall back to
            // the cached file.
            if (status == 521) {
                logger.warning("[ISP] Our backend seems to be offline/unstable. We can't update your known Hostnames list.");
                DOWNLOAD_FAILED = true;
                if (throwOnError)
                    throw new Exception("521");
                try {
                    loadMalicious(true);
                } catch (Exception ignored) {
                }
                return;
            }
            if (status == 418) {
                logger.warning(
                        "[ISP] Probably you are using a leak version of this plugin.");
                logger.warning("[ISP] HWID invalid or banned from our backend.");
                logger.warning("[ISP] 418 - I'm a teapot uwu");
                FoxGateAPI.INSTANCE.unload();
                DOWNLOAD_FAILED = true;
                if (throwOnError)
                    throw new Exception("418");
                try {
                    loadMalicious(true);
                } catch (Exception ignored) {
                }
                return;
            }
            if (status != 200) {
                logger.warning("[ISP] Failed to download updated malicious Hostnames list (status " + status + ")");
                DOWNLOAD_FAILED = true;
                if (throwOnError)
                    throw new Exception("521");
                try {
                    loadMalicious(true);
                } catch (Exception ignored) {
                }
                return;
            }
            try (InputStream input = response.body()) {
                // X-File-Size takes precedence over Content-Length; -1 is passed on when neither
                // header is present.
                long size = response.headers().firstValueAsLong("X-File-Size")
                        .orElse(response.headers().firstValueAsLong("Content-Length")
                                .orElse(-1L));
                // The body goes to a temporary file first, and the cached file is opened for
                // writing only after the stream has been fully copied. An interrupted transfer
                // therefore leaves the old list in place.
                Path tempFile = MALICIOUS_HOSTNAMES
                        .resolveSibling("temp-known-hostnames.json5");
                DownloadUtils.copyWithProgress(input, tempFile, size, "IPRANGES");
                try (BufferedReader reader = Files.newBufferedReader(tempFile);
                        BufferedWriter writer = Files.newBufferedWriter(MALICIOUS_HOSTNAMES)) {
                    writer.write("// Join to our discord server:\n");
                    writer.write("// https://discord.example\n");
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                }
                Files.deleteIfExists(tempFile);
                DOWNLOAD_FAILED = false;
                loadMalicious(false);
            } catch (Exception e) {
                logger.warning("[ISP] Error while processing malicious Hostnames list: " + e.getMessage());
                DOWNLOAD_FAILED = true;
                if (throwOnError)
                    throw new Exception("521");
                try {
                    loadMalicious(true);
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable e) {
            // Exceptions thrown for throwOnError inside the block above also land here, set
            // DOWNLOAD_FAILED again and are wrapped once more.
            DOWNLOAD_FAILED = true;
            if (throwOnError)
                throw new Exception(e);
            logger.warning("[ISP] Failed to download or load malicious Hostnames list: " + e.getMessage());
            try {
                loadMalicious(true);
            } catch (Exception ignored) {
            }
        }
    }
    // Tries each provider in order, moving on to the next one on any failure
    private CompletableFuture<Path> tryProviders(List<ISPProvider> providers, int index) {
        // The chain ends with a null path once every provider has been tried. check then treats
        // the null as a failed download.
        if (index >= providers.size()) {
            logger.severe("[ISP] All providers failed.");
            return CompletableFuture.completedFuture(null);
        }
        ISPProvider provider = providers.get(index);
        // A missing key becomes an empty string. For example, a template ending in token={key}
        // with key k becomes token=k.
        String url = provider.url.replace("{key}", provider.key != null ? provider.key : "");
        TYPE = provider.type;
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .version(HttpClient.Version.HTTP_2)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .executor(FoxPlayer.MODULES)
                .build();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(5))
                .header("User-Agent", "FoxGate-Premium/Client")
                .GET()
                .build();
        if (DEBUG && DEBUG_ACTIONS) {
            logger.info("[DEBUG] (ISPFilter) Trying provider: " + provider.type.toUpperCase() + " - URL: " + provider.url);
        }
        // thenComposeAsync is given no executor, so the response handling runs on the common pool.
        // Each failed attempt composes the next one, so the returned future completes only when a
        // provider succeeds or the list is exhausted.
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
                .thenComposeAsync(response -> {
                    int status = response.statusCode();
                    if (status != 200) {
                        logger.warning("[ISP] Provider " + provider.type.toUpperCase()+ " failed with status: " + status);
                        try {
                            response.body().close();
                        } catch (Exception ignored) {
                        }
                        return tryProviders(providers, index + 1);
                    }
                    try (InputStream input = response.body()) {
                        logger.info("[ISP] Downloading from provider: " + provider.type.toUpperCase());
                        long size = response.headers().firstValueAsLong("X-File-Size")
                            .orElse(response.headers().firstValueAsLong("Content-Length").orElse(-1L));
                        Path tempFile = provider.getTargetPath();
                        if (tempFile == null) {
                            logger.warning("[ISP] Target file is null for provider: " + provider.type.toUpperCase());
                            return tryProviders(providers, index + 1);
                        }
                        // The size comes from the headers, not the body. A reply without either
                        // header gives -1 and is rejected, and one declaring 500000 bytes is below
                        // 1048576 and moves on to the next provider. The try-with-resources closes
                        // the stream on these early returns.
                        if (size < 1L* 1024 * 1024) {
                            logger.warning("[ISP] Invalid database size for provider: " + provider.type.toUpperCase());
                            return tryProviders(providers, index + 1);
                        }
                        // Despite its name, tempFile is the provider's final cache path, and the
                        // body is written to it directly.
                        DownloadUtils.copyWithProgress(input, tempFile, size, "ISP");
                        if (FoxPlayer.SHOWMODULE) {
                            logger.info("[ISP] Successfully downloaded from: " + provider.type.toUpperCase());
                        }
                        return CompletableFuture.completedFuture(tempFile);
                    } catch (Exception e) {
                        logger.warning("[ISP] Error reading response from " +
                                provider.type.toUpperCase() + ": " + e.getMessage());
                        return tryProviders(providers, index + 1);
                    }
                })
                .exceptionally(ex -> {
                    logger.warning("[ISP] Exception with provider " + provider.type.toUpperCase() + ": " + ex.getMessage());
                    return tryProviders(providers, index + 1).join();
                });
    }
    /**
     * Copies PROVIDERS into a list so that index access stays stable even if loadCache clears the
     * set during the download.
     */
    public CompletableFuture<Path> download() {
        return tryProviders(new ArrayList<>(PROVIDERS), 0);
    }
    /**
     * Returns the FIELD value of the address's record. The result is "N/A" when there is no
     * reader, the filter is disabled, no record or field exists, the value is "unknown" in any
     * case, or anything throws. A literal IP is parsed by getByName without a name lookup.
     */
    public String getISP(String address) {
        if (mmdbReader == null || !ENABLED)
            return "N/A";
        try {
            InetAddress ip = InetAddress.getByName(address);
            Map<String, Object> result = getMap(ip);
            if (result == null)
                return "N/A";
            // The field follows the file loaded, which fallback may have taken from another
            // provider.
            Object isp = result.get(FIELD);
            if (isp == null)
                return "N/A";
            // Example: {"as_name": "Unknown"} gives "N/A", while {"as_name": "ExampleNet"} gives
            // "ExampleNet".
            return isp.toString().equalsIgnoreCase("unknown") ? "N/A" : isp.toString();
        } catch (Throwable ignored) {
            return "N/A";
        }
    }
    /**
     * Requires a loaded database even though neither lookup uses it. The PTR path runs on the
     * modules executor and is bounded by HOSTNAMES_TIMEOUT. The JDK path runs on the caller's
     * thread with no limit set here, and it returns "N/A" when the canonical name is just the
     * input string echoed back.
     */
    public String getHostname(String ip) {
        if (mmdbReader == null || !ENABLED || !HOSTNAMES)
            return "N/A";
        if (HOSTNAMES_REVERSEDNS) {
            CompletableFuture<String> hostFuture = CompletableFuture.supplyAsync(() -> {
                try {
                    String reverseIp = getReverseLookupDomain(ip);
                    Name name = Name.fromString(reverseIp);
                    Lookup lookup = new Lookup(name, Type.PTR);
                    lookup.setResolver(new SimpleResolver(HOSTNAMES_RESOLVER));
                    // A null cache keeps this lookup's results out of any cache, so each call
                    // queries the resolver again.
                    lookup.setCache(null);
                    prideria.foxgate.shared.org.xbill.DNS.Record[] records = lookup.run();
                    if (lookup.getResult() != Lookup.SUCCESSFUL || records == null || records.length <= 0)
                        return "N/A";
                    PTRRecord ptr = (PTRRecord) records[0];
                    // The argument true drops the final dot from the name. matchesHostname also
                    // strips a trailing dot, so either form matches.
                    return ptr.getTarget().toString(true);
                } catch (Throwable ignored) {
                    return "N/A";
                }
            }, FoxPlayer.MODULES);
            try {
                return hostFuture.get(HOSTNAMES_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Cancelling a CompletableFuture does not interrupt the task; the lookup may keep
                // running after this method has already returned.
                hostFuture.cancel(true);
                return "N/A";
            } catch (Throwable e) {
                return "N/A";
            }
        } else {
            try {
                InetAddress address = InetAddress.getByName(ip);
                String host = address.getCanonicalHostName();
                return host.equals(ip) ? "N/A" : host;
            } catch (Throwable ignored) {
                return "N/A";
            }
        }
    }
    private static String getReverseLookupDomain(String ip) {
        return ip.contains(":")
                ? reverseIPv6(ip) + ".ip6.arpa."
                : reverseIPv4(ip) + ".in-addr.arpa.";
    }
    /**
     * Expects exactly four dotted parts. Fewer throws an index exception, which the PTR task
     * catches and turns into "N/A".
     */
    private static String reverseIPv4(String ip) {
        String[] parts = ip.split("\\.");
        return parts[3] + "." + parts[2] + "." + parts[1] + "." + parts[0];
    }
    /**
     * Reverses the address nibble by nibble and puts a dot between the digits. On any error it
     * returns the input unchanged, which the PTR query then fails on.
     */
    private static String reverseIPv6(String ip) {
        try {
            String expanded = expandIPv6(ip);
            String joined = expanded.replace(":", "");
            StringBuilder reversed = new StringBuilder();
            for (int i = joined.length() - 1; i >= 0; i--) {
                reversed.append(joined.charAt(i));
                if (i > 0)
                    reversed.append(".");
            }
            return reversed.toString();
        } catch (Throwable ignored) {
            return ip;
        }
    }
    // Expands "::" shorthand into full 4-digit groups
    private static String expandIPv6(String ip) {
        if (!ip.contains("::"))
            return ip;
        // Counts the groups present so that "::" can be replaced by the missing zero groups.
        String trimmed = ip.replace("::", ":");
        String[] groups = trimmed.split(":", -1);
        int groupCount = 0;
        for (String group : groups) {
            if (!group.isEmpty())
                groupCount++;
        }
        // Example: "2001:db8::1" has 3 groups, so 5 are missing. The expansion is
        // "2001:db8:0000:0000:0000:0000:0000:1", which the loop below pads to
        // "2001:0db8:0000:0000:0000:0000:0000:0001".
        int missingGroups = 8 - groupCount;
        StringBuilder expanded = new StringBuilder();
        String[] parts = ip.split("::", -1);
        if (!parts[0].isEmpty())
            expanded.append(parts[0]);
        for (int i = 0; i < missingGroups; i++) {
            if (expanded.length() > 0 && !expanded.toString().endsWith(":"))
                expanded.append(":");
            expanded.append("0000");
        }
        if (parts.length > 1 && !parts[1].isEmpty()) {
            if (expanded.length() > 0 && !expanded.toString().endsWith(":"))
                expanded.append(":");
            expanded.append(parts[1]);
        }
        // Pads each group on the left to four digits, so "db8" becomes "0db8" and "1" becomes
        // "0001".
        String[] finalGroups = expanded.toString().split(":");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < finalGroups.length; i++) {
            String group = finalGroups[i];
            while (group.length() < 4)
                group = "0" + group;
            result.append(group);
            if (i < finalGroups.length - 1)
                result.append(":");
        }
        return result.toString();
    }
    /**
     * Both sides are trimmed and lowercased, one pair of surrounding quotes is removed from the
     * pattern, and a trailing dot is removed from the text. A pattern containing ".*" or "\." or
     * starting with ^ or ending with $ is treated as a full-string regex. Otherwise each * becomes
     * ".*" with dots escaped, so "*.bar.net" matches "a.bar.net" but not "bar.net". Anything else
     * is an exact comparison.
     */
    private boolean matchesHostname(String pattern, String text) {
        if (pattern == null || text == null)
            return false;
        pattern = pattern.trim().toLowerCase();
        text = text.trim().toLowerCase();
        if (pattern.startsWith("'") && pattern.endsWith("'"))
            pattern = pattern.substring(1, pattern.length() - 1);
        if (pattern.startsWith("\"") && pattern.endsWith("\""))
            pattern = pattern.substring(1, pattern.length() - 1);
        if (text.endsWith("."))
            text = text.substring(0, text.length() - 1);
        if (pattern.contains(".*") || pattern.contains("\\.")
                || pattern.startsWith("^") || pattern.endsWith("$"))
            return text.matches(pattern);
        if (pattern.contains("*")) {
            String regexText = "^" + pattern.replace(".", "\\.").replace("*", ".*") + "$";
            return text.matches(regexText);
        }
        return pattern.equalsIgnoreCase(text);
    }
    /**
     * Returns false on any exception. A null name or ip checked against a non-empty
     * case-insensitive set throws inside the comparator and so also ends as false.
     */
    public boolean isList(String isp, String hostname,
            boolean bypass, String name, String ip) {
        // Bypass branch: a listed name or IP gives false, a matching hostname pattern gives true,
        // and otherwise the result is whether the ISP is listed. Blocker branch: a WN or WI hit
        // gives true. In whitelist mode a hostname or ISP match gives true; in blacklist mode
        // either gives false and everything else true. Example: blacklist mode, BLOCKER_LIST
        // {"BadNet"} and isp "badnet" give false. Hostname patterns apply in the blocker branch
        // only when HOSTNAMES is true, but always in the bypass branch.
        try {
            if (bypass) {
                if (BYPASS_LIST_BN.contains(name) || BYPASS_LIST_BI.contains(ip))
                    return false;
                // "N/A" never counts as a listed ISP, even if the list contains that string.
                boolean inProviderList = !"N/A".equalsIgnoreCase(isp)
                    && BYPASS_LIST.stream().anyMatch(entry -> entry.equalsIgnoreCase(isp));
                if (!"N/A".equalsIgnoreCase(hostname)) {
                    for (String s : BYPASS_LIST_HOSTNAME) {
                        if (matchesHostname(s, hostname))
                            return true;
                    }
                }
                return inProviderList;
            } else {
                if (BLOCKER_LIST_WN.contains(name) || BLOCKER_LIST_WI.contains(ip))
                    return true;
                if ("whitelist".equals(BLOCKER_TYPE)) {
                    boolean inProviderList = !"N/A".equalsIgnoreCase(isp)
                        && BLOCKER_LIST.stream().anyMatch(entry -> entry.equalsIgnoreCase(isp));
                    if (!"N/A".equalsIgnoreCase(hostname) && HOSTNAMES) {
                        for (String s : BLOCKER_LIST_HOSTNAME) {
                            if (matchesHostname(s, hostname))
                                return true;
                        }
                    }
                    return inProviderList;
                } else if ("blacklist".equals(BLOCKER_TYPE)) {
                    boolean inProviderList = !"N/A".equalsIgnoreCase(isp)
                            && BLOCKER_LIST.stream().anyMatch(entry -> entry.equalsIgnoreCase(isp));
                    if (!"N/A".equalsIgnoreCase(hostname) && HOSTNAMES) {
                        for (String s : BLOCKER_LIST_HOSTNAME) {
                            if (matchesHostname(s, hostname))
                                return false;
                        }
                    }
                    return !inProviderList;
                }
                return false;
            }
        } catch (Exception error) {
            return false;
        }
    }
    /**
     * Used only for the source name in logs; it gives "unknown" for an unparsable URL or one
     * without a host.
     */
    private String getDomain(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            return host != null ? host : "unknown";
        } catch (Throwable e) {
            return "unknown";
        }
    }
    /**
     * Each step has its own try so that one failure does not skip the rest. It closes the DNS
     * library's shared client, empties its default cache, and sets the default resolver's timeout
     * to zero. It then clears the six set lists, leaves the two hostname lists as they are, closes
     * and nulls the reader, and stops the scheduler.
     */
    public static void shutdown() {
        try {
            NioClient.close();
            Lookup.getDefaultCache(prideria.foxgate.shared.org.xbill.DNS.DClass.IN).clearCache();
            Lookup.getDefaultResolver().setTimeout(Duration.ofSeconds(0));
        } catch (Throwable ignored) {
        }
        try {
            BYPASS_LIST.clear();
        } catch (Throwable ignored) {
        }
        try {
            BYPASS_LIST_BN.clear();
        } catch (Throwable ignored) {
        }
        try {
            BYPASS_LIST_BI.clear();
        } catch (Throwable ignored) {
        }
        try {
            BLOCKER_LIST.clear();
        } catch (Throwable ignored) {
        }
        try {
            BLOCKER_LIST_WN.clear();
        } catch (Throwable ignored) {
        }
        try {
            BLOCKER_LIST_WI.clear();
        } catch (Throwable ignored) {
        }
        if (mmdbReader != null) {
            try {
                mmdbReader.close();
            } catch (Exception ignored) {
            }
            mmdbReader = null;
        }
        if (instance != null && instance.scheduler != null) {
            instance.scheduler.shutdown();
            try {
                // Waits up to 30 seconds for a running task and then interrupts it. An interrupt
                // during the wait also forces the stop.
                if (!instance.scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
                    instance.scheduler.shutdownNow();
                }
            } catch (Throwable ignored) {
                instance.scheduler.shutdownNow();
            }
            // Cleared so that loadCache can create a new scheduler if the filter is enabled again.
            instance.scheduler = null;
        }
    }
    /**
     * The reader returns null for an address with no record, and getISP turns that into "N/A".
     */
    private Map<String, Object> getMap(InetAddress ip) throws Exception {
        return mmdbReader.get(ip, Map.class);
    }
}
