/*
 * Filters proxy logins by IP using two pattern lists: a bypass list and a blocker list that acts
 * as either an allow list or a deny list, each with exact name and IP exceptions. check rebuilds
 * both lists from config on a background task, then merges a cached JSON array of known ranges,
 * which is downloaded from a configured provider or a central endpoint when the cache is missing
 * or older than a configured number of hours. The lists live in static volatile fields that are
 * replaced whole, so isList, called for each login, always reads a complete list. loadCache reads
 * the config switches and starts or stops a scheduler that reruns check every two hours. shutdown
 * empties the lists and stops that scheduler.
 */
package prideria.foxgate.proxy.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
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
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import prideria.foxgate.shared.com.google.gson.Gson;
import prideria.foxgate.shared.com.google.gson.GsonBuilder;
import prideria.foxgate.shared.com.google.gson.JsonArray;
import prideria.foxgate.shared.com.google.gson.JsonElement;
import prideria.foxgate.shared.com.google.gson.JsonParser;

/**
 * All filtering state is static, so the one instance created by initializeAndWait mainly holds the
 * scheduler and the instance methods.
 */
public class IPRange extends SharedFunctions {

    /**
     * Set only by initializeAndWait. loadCache and shutdown reach the scheduler through it and
     * skip all scheduler work while it is null.
     */
    private static IPRange instance;

    private final FilesManager fileManager = file;

    /**
     * Resolved when the class is initialized, so the inherited file and its path must already be
     * set before IPRange is first used.
     */
    private static final Path CACHE_DIR = file.path.resolve("cache");
    private static final Path MALICIOUS_RANGES = CACHE_DIR.resolve("known-ranges.json5");

    /**
     * Set by any failed download and cleared after a successful download or load. loadMalicious
     * reads it to decide whether a missing file should start another download.
     */
    private static boolean DOWNLOAD_FAILED = false;

    /**
     * Written only by loadCache from config. Every entry point checks it first, and isList answers
     * from it alone when the module is off.
     */
    public static boolean ENABLED = false;

    // check and loadMalicious replace these whole rather than change them in place, as logins read them
    // meanwhile.
    private static volatile List<Pattern> BYPASS_LIST = new ArrayList<>();
    private static volatile List<String> BYPASS_LIST_BN = new ArrayList<>();
    private static volatile List<String> BYPASS_LIST_BI = new ArrayList<>();

    /**
     * isList treats only "whitelist", in any case, as an allow list. Any other value, including
     * null, makes the blocker list a deny list.
     */
    private static String BLOCKER_TYPE;
    private static volatile List<Pattern> BLOCKER_LIST = new ArrayList<>();
    private static volatile List<String> BLOCKER_LIST_WN = new ArrayList<>();
    private static volatile List<String> BLOCKER_LIST_WI = new ArrayList<>();

    private static boolean KNOWN_ENABLED = true;
    /**
     * Hours the cached known ranges stay fresh. It is kept as text so that "disable" can turn off
     * the age check. These defaults hold until loadCache reads config while the module is enabled.
     */
    private static String KNOWN_TIME = "4";
    /**
     * Compared by exact string against each known-range entry, so an excluded value must be
     * written exactly as it appears in the downloaded file.
     */
    private static List<String> KNOWN_EXCLUDED = new ArrayList<>();

    private static boolean KNOWN_PROVIDER_ENABLED = false;
    private static String KNOWN_PROVIDER_URL = "";

    /**
     * Non-null only while the two-hourly recheck is scheduled. shutdown resets it to null so that
     * loadCache can create a fresh one.
     */
    private ScheduledExecutorService scheduler = null;

    /**
     * Reuses an existing instance but always runs a fresh check and blocks until it finishes, so
     * the lists are filled before this returns. Errors inside that check are printed rather than
     * thrown, because throwOnError is false.
     */
    public static IPRange initializeAndWait() {
        if (instance == null) {
            instance = new IPRange();
        }
        instance.check(false, false).join();
        return instance;
    }

    public IPRange() {
        loadCache(false);

        // When the object is built from initializeAndWait, instance is still null inside this
        // constructor, so loadCache skipped its scheduler branch and the scheduler is created here
        // instead.
        if (ENABLED && scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();

            // The first run comes two hours after construction and then every two hours. The try
            // catches only errors raised while starting check, since the returned future is never
            // joined.
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    check(false, false);
                } catch (Exception e) {}
            }, 2, 2, TimeUnit.HOURS);
        }
    }

    /**
     * Acts only when the enabled flag changes: true to false calls shutdown, and false to true
     * starts the two-hourly recheck if an instance exists without a scheduler. When reload is set
     * and the module is enabled, it also runs check and waits for it.
     */
    public static void loadCache(boolean reload) {
        boolean wasEnabled = ENABLED;
        ENABLED = file.getIPR().getEnabled();

        if (wasEnabled && !ENABLED) {
            shutdown();
        } else if (!wasEnabled && ENABLED && instance != null && instance.scheduler == null) {
            instance.scheduler = Executors.newSingleThreadScheduledExecutor();
            instance.scheduler.scheduleAtFixedRate(() -> {
                try {
                    instance.check(false, false);
                } catch (Exception e) {}
            }, 2, 2, TimeUnit.HOURS);
        }

        // Known-range settings are refreshed only while the module is enabled, so after disabling,
        // the last values read stay in place.
        if (ENABLED) {
            KNOWN_ENABLED = file.getIPR().getBlocker().getKnown().enable;
            KNOWN_TIME = file.getIPR().getBlocker().getKnown().time;
            KNOWN_EXCLUDED = file.getIPR().getBlocker().getKnown().excluded;
            KNOWN_PROVIDER_ENABLED = file.getIPR().getBlocker().getKnown().getProvider().enabled;
            KNOWN_PROVIDER_URL = file.getIPR().getBlocker().getKnown().getProvider().url;
        }

        // join makes a reload caller wait for the rebuilt lists. Failures are printed inside check
        // rather than thrown here.
        if (reload && ENABLED && instance != null) {
            instance.check(false, false).join();
        }
    }

    /**
     * range=true skips the loading banner and directory creation. throwOnError=true always downloads and
     * fails the future with a RuntimeException on error. Otherwise errors are printed and the
     * future completes normally.
     */
    public CompletableFuture<Void> check(boolean range, boolean throwOnError) {
        // runAsync without an executor runs on the common ForkJoinPool. When throwOnError is
        // false, the final catch prints every error, so the future still completes normally.
        return CompletableFuture.runAsync(() -> {
            try {
                // When the module is disabled or shutting down, the future completes at once and
                // the current lists stay as they are.
                if (!ENABLED) {
                    return;
                }

                if (SHUTDOWN) {
                    return;
                }

                if (!range) {
                    if (FoxPlayer.SHOWMODULE) {
                        logger.info("[IPR] Loading IPRange Module...");
                    }

                    if (DEBUG && DEBUG_ACTIONS) {
                        logger.info("[DEBUG] (IPRange) Checking IPRange module...");
                    }

                    if (Files.notExists(CACHE_DIR)) {
                        Files.createDirectories(CACHE_DIR);
                    }
                }

                // The lists are rebuilt from config on every run, into new lists that replace the
                // live ones once filled, so a login checked meanwhile never sees them empty.
                List<Pattern> bypassList = new ArrayList<>();
                List<String> bypassListBN = new ArrayList<>();
                List<String> bypassListBI = new ArrayList<>();
                List<Pattern> blockerList = new ArrayList<>();
                List<String> blockerListWN = new ArrayList<>();
                List<String> blockerListWI = new ArrayList<>();

                IPRangeConfig.IPBypassConfig bypass = fileManager.getIPR().getBypass();

                // compile logs and returns null for an entry it cannot turn into a regex, so one
                // bad config line is skipped instead of failing the whole rebuild.
                for (String entry : bypass.getList()) {
                    Pattern compiled = compile(entry);

                    if (compiled != null) {
                        bypassList.add(compiled);
                    }
                }

                // isList compares the BN and BI entries by exact string against the player name
                // and the IP, not as patterns.
                bypassListBN.addAll(bypass.getBN());
                bypassListBI.addAll(bypass.getBI());

                IPRangeConfig.IPBlockerConfig blocker = fileManager.getIPR().getBlocker();

                // Assigned at once rather than swapped in with the lists. isList and the summary
                // log read it.
                BLOCKER_TYPE = blocker.getType();

                for (String entry : blocker.getList()) {
                    Pattern compiled = compile(entry);

                    if (compiled != null) {
                        blockerList.add(compiled);
                    }
                }

                blockerListWN.addAll(blocker.getWN());
                blockerListWI.addAll(blocker.getWI());

                // From here BLOCKER_LIST holds only the config ranges, until loadMalicious appends
                // the known ranges to a copy and swaps that copy in.
                BYPASS_LIST = bypassList;
                BYPASS_LIST_BN = bypassListBN;
                BYPASS_LIST_BI = bypassListBI;
                BLOCKER_LIST = blockerList;
                BLOCKER_LIST_WN = blockerListWN;
                BLOCKER_LIST_WI = blockerListWI;

                // Without throwOnError, a download happens only when needsMaliciousUpdate reports the cache is stale, and
                // errors are swallowed. In that case BLOCKER_LIST may hold only the config ranges.
                if (!throwOnError) {
                    // A fresh cache is read by loadMalicious. A stale or missing one is fetched,
                    // written and then loaded by downloadMalicious, which falls back to the
                    // existing file on failure.
                    if (needsMaliciousUpdate()) {
                        try {
                            downloadMalicious(false);
                        } catch (Throwable ig) {}
                    } else {
                        try {
                            loadMalicious(false);
                        } catch (Throwable ig) {}
                    }
                } else {
                    try {
                        // With throwOnError, the download runs even when the cache is fresh. Any
                        // failure is wrapped and reaches the outer catch, which turns it into a
                        // RuntimeException that fails the future.
                        downloadMalicious(true);
                    } catch (Throwable ig) {
                        throw new Exception(ig);
                    }
                }

                // A shutdown that starts during the download suppresses the summary logs. The
                // lists have already been swapped in by then.
                if (SHUTDOWN) {
                    return;
                }

                if (FoxPlayer.SHOWMODULE) {
                    // This is only a label: "blacklist" in any case is reported as blocked ranges,
                    // and every other type value as allowed ones.
                    String typeLabel = "blacklist".equalsIgnoreCase(BLOCKER_TYPE) ? "blocked" : "allowed";
                    // The total counts the config ranges plus the known ranges merged in, after
                    // duplicates were dropped.
                    logger.info("[IPR] Loaded " + BLOCKER_LIST.size() + " " + typeLabel + " Ranges in total.");
                    logger.info("[IPR] Working with IPRange now.");
                }

                if (DEBUG && DEBUG_ACTIONS) {
                    logger.info("[DEBUG] (IPRange) Finishing the checking...");
                }
            }
            catch (Throwable ig) {
                if (throwOnError) {
                    throw new RuntimeException(ig);
                } else {
                    ig.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true when the file is missing, when its age in whole hours reaches KNOWN_TIME, or
     * when anything throws, including a KNOWN_TIME that is neither a number nor "disable". When
     * known ranges are off it returns false, and check then calls loadMalicious, which also
     * returns at once.
     */
    private boolean needsMaliciousUpdate() {
        if (!KNOWN_ENABLED) {
            return false;
        }

        try {
            if (Files.notExists(MALICIOUS_RANGES)) {
                return true;
            }

            // "disable" keeps an existing file indefinitely. It is tested after the missing-file
            // check, so a missing file is still fetched.
            if (KNOWN_TIME.equalsIgnoreCase("disable")) {
                return false;
            }

            File rangesFile = MALICIOUS_RANGES.toFile();
            Instant lastModified = Instant.ofEpochMilli(rangesFile.lastModified());
            Instant now = Instant.now();

            // HOURS.between truncates. A file modified 4 hours 59 minutes ago gives 4, which
            // counts as stale when KNOWN_TIME is "4"; at 3 hours 59 minutes it gives 3 and the
            // file is kept.
            long hoursPassed = ChronoUnit.HOURS.between(lastModified, now);
            // A value such as "4h" throws NumberFormatException, which the catch below treats as a
            // reason to download.
            long requiredHours = Integer.parseInt(KNOWN_TIME);

            if (hoursPassed >= requiredHours) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }

        return false;
    }

    /**
     * Adds the cached known ranges to BLOCKER_LIST, through a copy that then replaces it. It must
     * run after check has refilled that list from config, because check replaces it first. Non-string elements are skipped, as are entries
     * listed in KNOWN_EXCLUDED. When the file is missing and force is set, opening it throws, and
     * the fallback callers ignore that.
     */
    protected void loadMalicious(boolean force) throws Exception {
        if (!KNOWN_ENABLED) {
            return;
        }

        // A missing file triggers a download only when not forced. downloadMalicious calls back with force=true
        // after a failure, and with false only after the file is written, so loadMalicious and downloadMalicious can't
        // loop.
        if (Files.notExists(MALICIOUS_RANGES) && !DOWNLOAD_FAILED && !force) {
            downloadMalicious(false);
            return;
        }

        // This only logs. The file is then read below exactly as in the normal case.
        if (!Files.notExists(MALICIOUS_RANGES) && DOWNLOAD_FAILED && force) {
            logger.warning("[IPR] An previously downloaded was found for malicious Ranges List. Using it as fallback.");
        }

        // sourceName only labels the log line. Both sources are cached at the same path, so it
        // does not choose which file is read.
        String sourceName = "Default Central";

        if (KNOWN_PROVIDER_ENABLED) {
            String url = KNOWN_PROVIDER_URL;
            sourceName = "External Provider" + (url != null ? " (" + getDomain(url) + ")" : "");
        }

        // A missing file makes newBufferedReader throw, and a top-level value that is not an array
        // makes getAsJsonArray throw. Both exceptions propagate to the caller.
        try (BufferedReader reader = Files.newBufferedReader(MALICIOUS_RANGES)) {
            // Gson's parseReader reads leniently, so the "//" header lines written by downloadMalicious are
            // skipped as comments.
            JsonArray ranges = JsonParser.parseReader(reader).getAsJsonArray();

            Set<String> excluded = new HashSet<>(KNOWN_EXCLUDED);
            int count = 0;
            // Starting from the current BLOCKER_LIST keeps the config ranges. contains drops
            // repeats, so count includes only entries that were not already present.
            List<Pattern> blockerList = new ArrayList<>(BLOCKER_LIST);

            for (JsonElement el : ranges) {
                if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                    continue;
                }

                String value = el.getAsString();

                // Exclusion is tested on the raw string before compile trims it, so an entry with
                // surrounding spaces does not match an excluded value written without them.
                if (excluded.contains(value)) {
                    continue;
                }

                Pattern compiled = compile(value);
                if (compiled != null && !contains(blockerList, compiled)) {
                    blockerList.add(compiled);
                    count++;
                }
            }

            BLOCKER_LIST = blockerList;

            // A successful read clears the failure flag, so a later missing file may start a
            // download again.
            DOWNLOAD_FAILED = false;

            if (SHUTDOWN) {
                return;
            }

            if (FoxPlayer.SHOWMODULE) {
                logger.info("[IPR] Loaded " + count + " Ranges entries from " + sourceName + ".");
            }
        }
    }

    /**
     * Compares regex source strings rather than Pattern objects, because Pattern does not override
     * equals. Each call scans the whole list, and compile flags are not compared.
     */
    private boolean contains(List<Pattern> list, Pattern p) {
        String pattern = p.pattern();

        for (Pattern existing : list) {
            if (existing.pattern().equals(pattern)) {
                return true;
            }
        }

        return false;
    }

    /**
     * With throwOnError set, every failure is rethrown as an Exception. Without it, the failure sets
     * DOWNLOAD_FAILED, is logged, and falls back to loadMalicious(true) on the existing file. Every path in the
     * provider branch returns, so the central source is used only when no provider is enabled.
     */
    private void downloadMalicious(boolean throwOnError) throws Exception {
        if (!KNOWN_ENABLED) {
            return;
        }

        try {
            FoxGateAPI api = FoxGateAPI.INSTANCE;
            // These version strings go into the User-Agent header of both requests, and into
            // separate API and Version headers of the central request.
            String apiVersion = api.fg_api_v;
            String version = api.getVersion();

            if (KNOWN_PROVIDER_ENABLED) {
                String providerUrl = KNOWN_PROVIDER_URL;

                // A null or empty provider URL fails before any request is sent. With
                // throwOnError, the thrown "404" reaches the outer catch and is wrapped there.
                if (providerUrl == null || providerUrl.isEmpty()) {
                    logger.warning("[IPR] Tried to downloading Ranges List, but failed because it's from");
                    logger.warning("[IPR] an invalid URL.");
                    DOWNLOAD_FAILED = true;
                    if (throwOnError) {
                        throw new Exception("404");
                    } else {
                        try {
                            loadMalicious(true);
                        } catch (Exception ignored) {}
                        return;
                    }
                }

                logger.info("[IPR] Downloading malicious Ranges list from external provider...");

                // Redirects are not followed, so a 3xx reply counts as a non-200 failure. The
                // connect and request timeouts are each 3 seconds, and the client runs its tasks
                // on FoxPlayer.MODULES.
                HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .version(HttpClient.Version.HTTP_2)
                    .executor(FoxPlayer.MODULES)
                    .build();

                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(providerUrl))
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .header("User-Agent", "FoxGate (" + api.fg_api_type + ") - (API" + apiVersion + ") (v" + version + ")")
                    .header("Accept", "application/json, application/json5, */*")
                    .build();

                // send blocks the check task until a reply arrives or the timeout expires. Connect
                // errors and timeouts go to the outer catch, which also falls back to the cached
                // file.
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                int status = response.statusCode();

                if (status != 200) {
                    logger.warning("[IPR] External provider failed with status: " + status);
                    DOWNLOAD_FAILED = true;
                    if (throwOnError) {
                        throw new Exception("521");
                    } else {
                        try {
                            loadMalicious(true);
                        } catch (Exception ignored) {}
                        return;
                    }
                }

                try {
                    String content = response.body();
                    if (content == null || content.trim().isEmpty()) {
                        logger.warning("[IPR] Content downloaded from external provider it's empty.");
                        DOWNLOAD_FAILED = true;
                        if (throwOnError) {
                            throw new Exception("500");
                        } else {
                            try {
                                loadMalicious(true);
                            } catch (Exception ignored) {}
                            return;
                        }
                    }

                    // Only a JSON array is accepted, and any non-string element rejects the whole
                    // list before the file is opened, so the old cache survives a bad reply.
                    JsonArray jsonArray = JsonParser.parseString(content.trim()).getAsJsonArray();

                    for (JsonElement el : jsonArray) {
                        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
                            throw new Exception("External Hostnames list must contain only string values.");
                        }
                    }

                    // No temporary file is used here, because the body is already fully in memory
                    // and validated. The two header lines start with "//", which the lenient
                    // reader in loadMalicious skips as comments.
                    try (BufferedWriter writer = Files.newBufferedWriter(MALICIOUS_RANGES)) {
                        writer.write("// Source: " + providerUrl + "\n");
                        writer.write("// Total entries: " + jsonArray.size() + "\n");
                        Gson gson = new GsonBuilder()
                            .setPrettyPrinting()
                            .create();
                        gson.toJson(jsonArray, writer);
                    }

                    DOWNLOAD_FAILED = false;
                    if (FoxPlayer.SHOWMODULE) {
                        logger.info("[IPR] Successfully processed Ranges list from external provider.");
                    }
                    // The file now exists, so loadMalicious will read it rather than download again.
                    loadMalicious(false);
                    return;

                } catch (Throwable e) {
                    DOWNLOAD_FAILED = true;
                    if (throwOnError) {
                        throw new Exception("External provider error: " + e.getMessage());
                    } else {
                        logger.warning("[IPR] Failed to download from external provider: " + e.getMessage());
                        try {
                            loadMalicious(true);
                        } catch (Exception ignored) {}
                        return;
                    }
                }
            }

            // This branch is reached only when no provider is enabled. It follows redirects and
            // streams the body instead of buffering it as a string.
            HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(3))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .version(HttpClient.Version.HTTP_2)
                .executor(FoxPlayer.MODULES)
                .build();

            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create("https://central.example/download/ranges"))
                .timeout(Duration.ofSeconds(3))
                .GET()
                .header("User-Agent", "FoxGate (" + api.fg_api_type + ") - (API" + apiVersion + ") (v" + version + ")")
                .header("API", apiVersion)
                .header("HWID", AntiMalware.getHWID())
                .header("Version", version)
                .build();

            HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int status = response.statusCode();

            // A failed reply's body is never read, so it is closed here to release the connection.
            if (status != 200) {
                response.body().close();
            }

            // Status 521 and 418 differ from other non-200 replies only in their log text. Every
            // path here sets DOWNLOAD_FAILED and either throws or reads the existing file.
            if (status == 521) {
                logger.warning("[IPR] Our backend seems to be offline/unstable. We can't update your known Ranges list.");
                DOWNLOAD_FAILED = true;
                if (throwOnError) {
                    throw new Exception("521");
                } else {
                    try {
                        loadMalicious(true);
                    } catch (Exception ignored) {}
                    return;
                }
            }

            if (status == 418) {
                logger.warning("[IPR] Probably you are using a leak version of this plugin.");
                logger.warning("[IPR] HWID invalid or banned from our backend.");
                logger.warning("[IPR] 418 - I'm a teapot uwu");
                DOWNLOAD_FAILED = true;
                if (throwOnError) {
                    throw new Exception("418");
                } else {
                    try {
                        loadMalicious(true);
                    } catch (Exception ignored) {}
                    return;
                }
            }

            // When throwing, any other non-200 status is reported with the message "521", the same
            // as an actual 521 reply.
            if (status != 200) {
                logger.warning("[IPR] Failed to download updated malicious Ranges list (status " + status + ")");
                DOWNLOAD_FAILED = true;
                if (throwOnError) {
                    throw new Exception("521");
                } else {
                    try {
                        loadMalicious(true);
                    } catch (Exception ignored) {}
                    return;
                }
            }

            try (InputStream input = response.body()) {
                // The size comes from X-File-Size first, then Content-Length, and is -1 when
                // neither header is present. It is only passed on to copyWithProgress.
                long downloadSize = response.headers().firstValueAsLong("X-File-Size")
                    .orElse(response.headers().firstValueAsLong("Content-Length").orElse(-1));

                // The body lands in a temporary file first. A broken transfer then fails before
                // the cached file is truncated, which keeps it available for the loadMalicious(true)
                // fallback.
                Path tempFile = MALICIOUS_RANGES.resolveSibling("temp-known-ranges.json5");
                DownloadUtils.copyWithProgress(input, tempFile, downloadSize, "IPRANGES");

                // The content is copied line by line behind a comment header. It is not validated
                // here; loadMalicious parses it.
                try (BufferedReader tempReader = Files.newBufferedReader(tempFile);
                    BufferedWriter writer = Files.newBufferedWriter(MALICIOUS_RANGES)) {
                    // readLine drops the line endings, and newLine writes the platform separator
                    // after each copied line.
                    writer.write("// Join to our discord server:\n");
                    writer.write("// https://discord.example\n");

                    String line;
                    while ((line = tempReader.readLine()) != null) {
                        writer.write(line);
                        writer.newLine();
                    }
                }

                Files.deleteIfExists(tempFile);

                DOWNLOAD_FAILED = false;
                // The body is parsed only here. A malformed body therefore fails inside
                // loadMalicious and is handled by the catch below.
                loadMalicious(false);
            } catch (Exception e) {
                logger.warning("[IRP] Error while processing malicious Ranges list: " + e.getMessage());
                DOWNLOAD_FAILED = true;
                if (throwOnError) {
                    throw new Exception("521");
                } else {
                    try {
                        loadMalicious(true);
                    } catch (Exception ignored) {}
                    return;
                }
            }
        } catch (Throwable e) {
            DOWNLOAD_FAILED = true;
            if (throwOnError) {
                throw new Exception(e);
            } else {
                logger.warning("[IPR] Failed to download or load malicious Ranges list: " + e.getMessage());
                try {
                    loadMalicious(true);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * With bypass set, this answers whether to bypass. It returns false when disabled or when name
     * is in BN or ip is in BI, and otherwise it returns whether ip matches a bypass pattern.
     * Without bypass, it answers whether to allow. That is true when disabled, when name is in WN
     * or ip is in WI, or when no ranges are loaded. Otherwise it depends on BLOCKER_TYPE.
     */
    public boolean isList(String ip, String name, boolean bypass) {
        if (bypass) {
            if (!ENABLED) {
                return false;
            }

            // The exact name and IP exceptions win over patterns. A name listed in BN returns
            // false even when the IP matches a bypass pattern.
            if (BYPASS_LIST_BN.contains(name) || BYPASS_LIST_BI.contains(ip)) {
                return false;
            }

            return match(ip, BYPASS_LIST);
        } else {
            if (!ENABLED) {
                return true;
            }

            // WN and WI are exact-string overrides that allow a login before any pattern is
            // tested.
            if (BLOCKER_LIST_WN.contains(name) || BLOCKER_LIST_WI.contains(ip)) {
                return true;
            }

            // An empty list allows everyone, even in whitelist mode, for example when neither the
            // config nor the known ranges produced a pattern.
            if (BLOCKER_LIST.isEmpty()) {
                return true;
            }

            boolean match = match(ip, BLOCKER_LIST);
            boolean result;

            if ("whitelist".equalsIgnoreCase(BLOCKER_TYPE)) {
                result = match;
            } else {
                result = !match;
            }

            return result;
        }
    }

    /**
     * Entries containing a colon are compiled as IPv6 and all others as IPv4. Any exception, such
     * as an invalid regex or a range number too large for int, is logged and yields null, which
     * callers skip.
     */
    private Pattern compile(String i) {
        try {
            String r = i.trim();

            if (r.contains(":")) {
                return compileIPv6Pattern(r);
            } else {
                return compileIPv4Pattern(r);
            }
        } catch (Exception e) {
            logger.warning("[IPR] Error compiling IP pattern: " + i + " - " + e.getMessage());
            return null;
        }
    }

    // Turns "*" wildcards and "[a-b]" octet ranges into an anchored regex
    private Pattern compileIPv4Pattern(String p) {
        String r = p.trim();
        // The placeholder keeps "*" out of the escaping step. "[", "]" and "-" are left unescaped
        // so that expandIPv4Ranges can still find "[a-b]" ranges.
        r = r.replace("*", "<WILDCARD>");
        r = r.replace(".", "\\.")
            .replace("+", "\\+")
            .replace("?", "\\?")
            .replace("^", "\\^")
            .replace("$", "\\$")
            .replace("{", "\\{")
            .replace("}", "\\}");
        // Example: "10.0.[1-3].*" becomes "10\.0\.[1-3]\.<WILDCARD>" after escaping, then
        // "10\.0\.(1|2|3)\.<WILDCARD>", and finally "^10\.0\.(1|2|3)\.(?:[0-9]{1,3})$".
        r = expandIPv4Ranges(r);
        // The wildcard matches one to three digits without checking the 0 to 255 range.
        r = r.replace("<WILDCARD>", "(?:[0-9]{1,3})");
        return Pattern.compile("^" + r + "$");
    }

    /**
     * Unlike the IPv4 path, brackets and parentheses are escaped here, so expandIPv6Ranges looks
     * for the escaped form. After expansion, "*" becomes one to four hex digits, and matching
     * ignores case.
     */
    private Pattern compileIPv6Pattern(String p) {
        String r = p;
        r = r.replace("+", "\\+")
            .replace("?", "\\?")
            .replace("^", "\\^")
            .replace("$", "\\$")
            .replace("{", "\\{")
            .replace("}", "\\}")
            .replace("[", "\\[")
            .replace("]", "\\]")
            .replace("(", "\\(")
            .replace(")", "\\)");
        r = expandIPv6Ranges(r);
        r = r.replace("*", "[0-9a-fA-F]{1,4}");
        return Pattern.compile("^" + r + "$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Replaces each "[s-e]" with an alternation of every number from s to e. For example, "[8-11]"
     * becomes "(8|9|10|11)". A range whose end is above 255, or whose start exceeds its end, is
     * logged and left as written.
     */
    private String expandIPv4Ranges(String pattern) {
        Pattern r = Pattern.compile("\\[(\\d+)-(\\d+)\\]");
        Matcher m = r.matcher(pattern);
        StringBuffer re = new StringBuffer();

        while (m.find()) {
            int s = Integer.parseInt(m.group(1));
            int e = Integer.parseInt(m.group(2));

            if (s >= 0 && e <= 255 && s <= e) {
                StringBuilder a = new StringBuilder();
                a.append("(");
                for (int i = s; i <= e; i++) {
                    a.append(i);
                    if (i < e) {
                        a.append("|");
                    }
                }
                a.append(")");
                m.appendReplacement(re, a.toString());
            } else {
                logger.warning("[IPR] Invalid IPv4 range: " + m.group() + " in pattern: " + pattern);
                m.appendReplacement(re, m.group());
            }
        }

        m.appendTail(re);
        return re.toString();
    }

    /**
     * Each escaped single-hex-digit range becomes a character class listing every character from
     * start to end. For example, "\[a-d\]" becomes "([abcd])". The regex admits only one character
     * on each side of the dash, so split always yields two parts.
     */
    private String expandIPv6Ranges(String p) {
        // compileIPv6Pattern has escaped the brackets by now, so the range is matched as "\[a-d\]".
        Pattern h = Pattern.compile("\\\\\\[([0-9a-fA-F]-[0-9a-fA-F])\\\\\\]");
        Matcher m = h.matcher(p);
        StringBuffer r = new StringBuffer();

        while (m.find()) {
            String ra = m.group(1);
            String[] pa = ra.split("-");

            if (pa.length == 2) {
                char s = pa[0].charAt(0);
                char e = pa[1].charAt(0);

                StringBuilder a = new StringBuilder();
                a.append("([");
                for (char c = s; c <= e; c++) {
                    a.append(c);
                }
                a.append("])");
                m.appendReplacement(r, a.toString());
            } else {
                m.appendReplacement(r, m.group());
            }
        }

        m.appendTail(r);
        return r.toString();
    }

    /**
     * matches requires the pattern to cover the whole address, not a prefix. A null IP or an empty
     * list returns false, so an empty bypass list bypasses no one.
     */
    private boolean match(String ip, List<Pattern> ps) {
        if (ps == null || ps.isEmpty() || ip == null) {
            return false;
        }

        for (Pattern p : ps) {
            if (p == null) {
                continue;
            }

            boolean m = p.matcher(ip).matches();
            if (m) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used only for the log label. A URL without a host, or one that fails to parse, gives
     * "unknown".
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
     * Each clear runs in its own try, so one failure cannot stop the rest or the scheduler
     * shutdown. With the blocker lists empty, isList allows everyone until check refills them, and
     * ENABLED is left unchanged.
     */
    public static void shutdown() {
        try {
            BYPASS_LIST.clear();
        } catch (Throwable ig) {}

        try {
            BYPASS_LIST_BN.clear();
        } catch (Throwable ig) {}

        try {
            BYPASS_LIST_BI.clear();
        } catch (Throwable ig) {}

        try {
            BLOCKER_LIST.clear();
        } catch (Throwable ig) {}

        try {
            BLOCKER_LIST_WN.clear();
        } catch (Throwable ig) {}

        try {
            BLOCKER_LIST_WI.clear();
        } catch (Throwable ig) {}

        try {
            if (instance != null && instance.scheduler != null) {
                instance.scheduler.shutdown();

                try {
                    // Waits up to 30 seconds for a running check to finish, then interrupts it.
                    // The field is reset afterwards so that loadCache can start a new scheduler
                    // later.
                    if (!instance.scheduler.awaitTermination(30, TimeUnit.SECONDS)) {
                        instance.scheduler.shutdownNow();
                    }
                } catch (Throwable ig) {
                    instance.scheduler.shutdownNow();
                }
                instance.scheduler = null;
            }
        } catch (Throwable ig) {}
    }
}
