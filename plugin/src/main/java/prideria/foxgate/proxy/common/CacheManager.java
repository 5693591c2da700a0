package prideria.foxgate.proxy.common;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import prideria.foxgate.shared.com.google.gson.Gson;
import prideria.foxgate.shared.com.google.gson.reflect.TypeToken;

// Caches the last IP and connection time of each user, in a file or a database.
public class CacheManager extends SharedFunctions {

  private FoxGateAPI api = FoxGateAPI.INSTANCE;
  private final FilesManager filesManager;
  private final Gson gson;
  private final Logger log;

  private Path cacheDir;
  private Path cacheFile;
  private boolean useDB;

  /**
   * Entries waiting for the periodic file save. cacheIP fills this only when useDB is false, so in
   * database mode it stays empty.
   */
  private static final Map<String, UserConnectionData> PENDING = new ConcurrentHashMap<>();
  private final ScheduledExecutorService scheduler;
  /**
   * Every lookup is served from this map, never from the file or database directly. It is static,
   * so it is shared by all instances.
   */
  public static final Map<String, UserConnectionData> IN_MEMORY_CACHE = new ConcurrentHashMap<>();

  // Cached IP and last connection time of a user.
  public static class UserConnectionData {

    public String ip;
    public long lastConnection;

    public UserConnectionData(String ip, long lastConnection) {
      this.ip = ip;
      this.lastConnection = lastConnection;
    }

    public UserConnectionData() {
      this.ip = "";
      this.lastConnection = 0;
    }
  }

  /**
   * The cache is loaded asynchronously, so the constructor returns before IN_MEMORY_CACHE is
   * filled. When loading finishes, the loaded data is merged in; users cached while it ran keep
   * their newer entries.
   */
  protected CacheManager() {
    this.filesManager = file;
    this.gson = new Gson();
    this.log = logger;
    this.cacheDir = null;
    this.cacheFile = null;
    this.useDB = false;
    this.scheduler = Executors.newSingleThreadScheduledExecutor();

    CompletableFuture<Map<String, UserConnectionData>> future = loadAsync();

    future.thenAccept(c -> c.forEach(IN_MEMORY_CACHE::putIfAbsent));

    // The first run happens 10 seconds after construction and then every 10 seconds. Pending
    // entries are merged into the memory map and the whole map is saved.
    scheduler.scheduleAtFixedRate(() -> {
      if (!PENDING.isEmpty()) {
        IN_MEMORY_CACHE.putAll(PENDING);
        saveCache(IN_MEMORY_CACHE);
        PENDING.clear();
      }
    }, 10, 10, TimeUnit.SECONDS);

    // Publishes this instance through the inherited cache field.
    cache = this;
  }

  private CompletableFuture<Map<String, UserConnectionData>> loadAsync() {
    return CompletableFuture.supplyAsync(this::load);
  }

  /**
   * useDB, cacheDir and cacheFile are only assigned here. Until this runs, useDB is false and
   * saveCache takes the file branch. Any failure that escapes returns an empty map.
   */
  protected Map<String, UserConnectionData> load() {
    try {
      // Check whether the cache is stored in a database or in a file.
      useDB = filesManager.getDB().getConfiguration().getCache();
      // We check if it's not needed to use a database, so we use files instead.
      if (!useDB) {
        // Resolve the "cache" folder.
        Path dir = filesManager.path.resolve("cache");
        // Create that folder if it's missing.
        if (Files.notExists(dir)) {
          // A failure here is ignored. If the folder is still missing, creating the file below
          // throws and the outer catch returns an empty map.
          try {
            Files.createDirectory(dir);
          } catch (Exception ignored) {
          }
        }

        cacheDir = dir;
        // Then, make sure the cache exists.
        cacheFile = cacheDir.resolve(".cache");
        // If the cache file doesn't exist, create it with an empty JSON map.
        if (Files.notExists(cacheFile)) {
          Files.createFile(cacheFile);
          // The "{}" write is not awaited, so the caller gets an empty map right away.
          saveCache(new HashMap<>()); // save an empty JSON
          return new HashMap<>();
        }

        // if the cacheFile exists, then try to check the content
        // and check whether the content is a valid JSON or not.
        try (Reader r = Files.newBufferedReader(cacheFile, StandardCharsets.UTF_8)) {
          // The content is trimmed, so a file holding only whitespace counts as empty.
          String content = Files.readString(cacheFile, StandardCharsets.UTF_8).trim();

          if (content.isEmpty())
            return new HashMap<>();

          // Parse the current format; if that fails, try migrating
          // from the old username -> IP format.
          try {
            // Current format: username mapped to {"ip": ..., "lastConnection": millis}.
            Type type = new TypeToken<Map<String, UserConnectionData>>() {
            }.getType();
            Map<String, UserConnectionData> loaded = gson.fromJson(content, type);
            return loaded != null ? loaded : new HashMap<>();
          } catch (Throwable ignored) {
            this.log.info("[CACHE] Migrating cache from old format to new format...");

            try {
              Type oldType = new TypeToken<Map<String, String>>() {
              }.getType();
              Map<String, String> oldCache = gson.fromJson(content, oldType);

              if (oldCache != null) {
                Map<String, UserConnectionData> migrated = new HashMap<>();
                // All migrated entries share one timestamp, taken once before the loop.
                long now = System.currentTimeMillis();
                // Old entries get the current time as last connection.
                for (Entry<String, String> entry : oldCache.entrySet()) {
                  migrated.put(entry.getKey(), new UserConnectionData(entry.getValue(), now));
                }

                // We now replace the file.
                saveCache(migrated);
                this.log.info("[CACHE] Successfully migrated " + migrated.size() + " cache entries");
                return migrated;
              }
            } catch (Exception e) {
              this.log.warning("[CACHE] Failed to migrate cache: " + e.getMessage());
              // If migration fails, start with a fresh cache
              Files.delete(cacheFile);
              Files.createFile(cacheFile);
              saveCache(new HashMap<>());
            }

            // Reached after a failed migration, or when the old format parses to null.
            return new HashMap<>();
          }
        }
      }
      // Table name is the configured table lower-cased plus "_cache", so "FoxGate" becomes
      // "foxgate_cache".
      api.getDatabase().cacheTable = filesManager.getDB().getConfiguration().getTable().toLowerCase() + "_cache";
      Map<String, UserConnectionData> r = new HashMap<>();

      try (Connection conn = api.getDatabase().connection()) {

        api.getDatabase().createCacheTable();

        String sql = "SELECT username, ip, last_connection FROM " + api.getDatabase().cacheTable;

        try (PreparedStatement ps = conn.prepareStatement(sql);
            ResultSet rs = ps.executeQuery()) {

          while (rs.next()) {
            String username = rs.getString("username");
            String ip = rs.getString("ip");
            long lastConnection = rs.getLong("last_connection");

            // Rows missing a username or IP are skipped. A last_connection of 0 is replaced with
            // the current time.
            if (username != null && ip != null) {
              if (lastConnection == 0)
                lastConnection = System.currentTimeMillis();
              r.put(username, new UserConnectionData(ip, lastConnection));
            }
          }
        }
      } catch (Throwable e) {
        // Any rows read before the failure are still returned.
        log.warning("Failed to get cache to database: " + e.getMessage());
      }
      return r;
    } catch (Exception e) {
      log.warning("[FILES] Failed to get cache content: " + e.getMessage());
      return new HashMap<>();
    }
  }

  /**
   * Writes every entry of the given map. The database is upserted one row per entry, and a file is
   * overwritten with the whole map as JSON.
   */
  protected CompletableFuture<Void> saveCache(Map<String, UserConnectionData> entries) {
    return CompletableFuture.runAsync(() -> {
      if (useDB) {
        String sql = null;
        // Each dialect upserts keyed on username, so saving again updates rows instead of adding
        // duplicates.
        switch (api.getDatabase().model) {
          case "mysql":
          case "mariadb":
            sql = "INSERT INTO " + api.getDatabase().cacheTable
                +
                " (username, ip, last_connection) VALUES (?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE ip = VALUES(ip), last_connection = VALUES(last_connection)";
            break;
          case "postgresql":
            sql = "INSERT INTO " + api.getDatabase().cacheTable
                +
                " (username, ip, last_connection) VALUES (?, ?, ?) " +
                "ON CONFLICT (username) DO UPDATE SET ip = EXCLUDED.ip, last_connection = EXCLUDED.last_connection";
            break;
          case "h2":
            sql = "MERGE INTO " + api.getDatabase().cacheTable
                + " (username, ip, last_connection) KEY(username) VALUES (?, ?, ?)";
            break;
          case "firebird":
            sql = "UPDATE OR INSERT INTO " + api.getDatabase().cacheTable
                + " (username, ip, last_connection) VALUES (?, ?, ?) MATCHING (username)";
            break;
          default:
            // Any other database model writes nothing.
            return;
        }
        try (Connection conn = api.getDatabase().connection();
            PreparedStatement ps = conn.prepareStatement(sql)) {
          for (Entry<String, UserConnectionData> e : entries.entrySet()) {
            ps.setString(1, e.getKey());
            ps.setString(2, e.getValue().ip);
            ps.setLong(3, e.getValue().lastConnection);
            // Each entry is its own statement. A failure stops the remaining entries and is only
            // logged.
            ps.executeUpdate();
          }
        } catch (Throwable e) {
          log.warning("Failed to save cache to database: " + e.getMessage());
        }
        return;
      }
      // After confirming the plugin ISNT using SQL, then we can edit the file straight away.
      // One writer at a time, so a periodic save and the shutdown save cannot interleave.
      synchronized (this) {
        try (Writer w = Files.newBufferedWriter(cacheFile, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING)) {
          gson.toJson(entries, w);
        } catch (Throwable e) {
          log.warning("[FILES] Failed to save cache content.");
        }
      }
    });
  }

  /**
   * The memory map is updated before any storage write, so getIP sees the new IP at once.
   */
  protected CompletableFuture<Void> cacheIP(String username, String ip) {
    return CompletableFuture.runAsync(() -> {
      UserConnectionData data = new UserConnectionData(ip, System.currentTimeMillis());
      // Cache the ip no matter what DB/File api is used.
      IN_MEMORY_CACHE.put(username, data);
      // With a database, write the entry straight away; otherwise queue it for the periodic save.
      if (useDB) {
        String sql = null;
        switch (api.getDatabase().model) {
          case "mysql":
          case "mariadb":
            sql = "INSERT INTO " + api.getDatabase().cacheTable
                +
                " (username, ip, last_connection) VALUES (?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE ip = VALUES(ip), last_connection = VALUES(last_connection)";
            break;
          case "postgresql":
            sql = "INSERT INTO " + api.getDatabase().cacheTable
                +
                " (username, ip, last_connection) VALUES (?, ?, ?) " +
                "ON CONFLICT (username) DO UPDATE SET ip = EXCLUDED.ip, last_connection = EXCLUDED.last_connection";
            break;
          case "h2":
            sql = "MERGE INTO " + api.getDatabase().cacheTable
                + " (username, ip, last_connection) KEY(username) VALUES (?, ?, ?)";
            break;
          case "firebird":
            sql = "UPDATE OR INSERT INTO " + api.getDatabase().cacheTable
                + " (username, ip, last_connection) VALUES (?, ?, ?) MATCHING (username)";
            break;
          default:
            return;
        }

        try (Connection c = api.getDatabase().connection();
            PreparedStatement ps = c.prepareStatement(sql)) {
          ps.setString(1, username);
          ps.setString(2, ip);
          // This timestamp is taken again, so it can differ slightly from the one in memory.
          ps.setLong(3, System.currentTimeMillis());
          ps.executeUpdate();
        } catch (Throwable e) {
          log.warning("Failed to save cache to database: " + e.getMessage());
        }
      } else {
        // Stored to file by the scheduler within about 10 seconds, or at shutdown.
        PENDING.put(username, data);
      }
    });
  }

  /**
   * Returns null for an unknown user.
   */
  public String getIP(String username) {
    UserConnectionData d = IN_MEMORY_CACHE.get(username);
    return d != null ? d.ip : null;
  }

  /**
   * Returns 0 for an unknown user.
   */
  public long getLastConnection(String username) {
    UserConnectionData d = IN_MEMORY_CACHE.get(username);
    return d != null ? d.lastConnection : 0;
  }

  /**
   * Scans every cached entry and returns each matching username with its last connection time. The
   * result is empty when nothing matches.
   */
  public Map<String, Long> getAltsFromIP(String ip) {
    Map<String, Long> alts = new HashMap<>();
    for (Entry<String, UserConnectionData> e : IN_MEMORY_CACHE.entrySet()) {
      if (e.getValue().ip.equals(ip)) {
        alts.put(e.getKey(), e.getValue().lastConnection);
      }
    }
    return alts;
  }

  /**
   * Database and file errors are rethrown and skip the memory clearing below.
   */
  protected CompletableFuture<Void> purge() {
    return CompletableFuture.runAsync(() -> {
      if (useDB) {
        try (Connection c = api.getDatabase().connection();
            Statement s = c.createStatement()) {
          s.executeUpdate("DELETE FROM " + api.getDatabase().cacheTable);
        } catch (Throwable e) {
          throw new CompletionException(e);
        }
      } else {
        try {
          if (Files.exists(cacheFile)) {
            Files.delete(cacheFile);
          }
          Files.createFile(cacheFile);

          try (Writer w = Files.newBufferedWriter(cacheFile, StandardCharsets.UTF_8)) {
            w.write("{}");
          }
        } catch (Exception e) {
          throw new CompletionException(e);
        }
      }
      IN_MEMORY_CACHE.clear();
      PENDING.clear();
    });
  }

  /**
   * Returns only keys that are not IP literals.
   */
  public List<String> getNames() {
    return IN_MEMORY_CACHE.keySet().stream()
        .filter(k -> !isIP(k))
        .collect(Collectors.toList());
  }

  private boolean isIP(String s) {
    return InetAddresses.isInetAddress(s);
  }

  /**
   * Pending entries are flushed and the save is awaited before the scheduler stops. A periodic
   * save still running writes the file after or before it, never at the same time.
   */
  public void shutdown() {
    IN_MEMORY_CACHE.putAll(PENDING);
    saveCache(IN_MEMORY_CACHE).join();

    scheduler.shutdown();
    scheduler.shutdownNow();

    try {
      if (!scheduler.awaitTermination(60, TimeUnit.SECONDS)) {
        scheduler.shutdownNow();
      }
    } catch (Exception e) {
      scheduler.shutdownNow();
    }
  }
}
