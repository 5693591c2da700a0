/*
 * Keeps a whitelist of IP addresses and player names, each with an optional reason and expiry
 * time, stored either in a SQL table or in the whitelist config file. The constructor runs load to
 * completion, which sets useDB from the database configuration and model and, in database mode,
 * names and creates the table. Every operation then branches on useDB. Adds, removes and purge run
 * asynchronously and return futures, while lookups block the caller. isIP sends each target to the
 * ip or name side, and only isWhitelisted applies wildcard patterns and expiry.
 */
package prideria.foxgate.proxy.common;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class WhitelistManager extends SharedFunctions {
    protected WhitelistManager(){
        // The outer join waits for load to return its inner future, and the inner join waits for
        // that future's body, so construction blocks until useDB and the table are settled. Field
        // initializers, including useDB = false, run before this body, so they never overwrite
        // what load sets.
        loadAsync().join().join();
    }

    private FoxGateAPI api = FoxGateAPI.INSTANCE;
    private final FilesManager files = SharedFunctions.file;
    private final Logger log = SharedFunctions.logger;
    /**
     * Chosen once by load. It selects database or file storage in every method below, so changing
     * it at runtime switches stores without moving any entries.
     */
    public boolean useDB = false;

    private CompletableFuture<CompletableFuture<Void>> loadAsync() {
        return CompletableFuture.supplyAsync(this::load);
    }

    protected CompletableFuture<Void> load() {
        return CompletableFuture.runAsync(() -> {
            try {
                this.useDB = this.files.getDB().getConfiguration().getWhitelist();
                String model = api.getDatabase().model;
                // The model is compared ignoring case, so "MySQL" or "POSTGRESQL" pass. Any other
                // model falls back to file mode even when the configuration asks for the database.
                if (useDB && !model.equalsIgnoreCase("mysql") && !model.equalsIgnoreCase("mariadb") && !model.equalsIgnoreCase("postgresql")) {
                    logger.warning("");
                    logger.warning("[TIP] You're trying to use Whitelist based in Database model.");
                    logger.warning("[TIP] We go to disable this feature and use file mode, change to");
                    logger.warning("[TIP] one supported database for using this option, like:");
                    logger.warning("[TIP] 'MariaDB', 'MySQL' or 'PostgreSQL'.");
                    logger.warning("");
                    useDB = false;
                }
                if (useDB) {
                    // The configured table prefix is lowercased and suffixed, so a prefix of
                    // "FoxGate" gives the table "foxgate_whitelist".
                    api.getDatabase().whitelistTable = this.files.getDB().getConfiguration().getTable().toLowerCase() + "_whitelist";
                    // Opening a connection here makes an unreachable database throw into the catch
                    // below, before createWhitelistTable runs.
                    try (Connection conn = api.getDatabase().connection()) {
                        api.getDatabase().createWhitelistTable();
                    }
                }
            } catch (Exception e) {
                // Failures are only logged, and useDB keeps whatever value it had reached.
                log.warning("[FILES] Failed to load database for whitelist: " + e.getMessage());
            } finally {
                // Runs in finally, so this instance is assigned to whitelist even when loading
                // failed.
                whitelist = this;
            }
        });
    }

    public CompletableFuture<Void> addEntry(String target, String reason, Long timestamp) {
        return CompletableFuture.runAsync(() -> {
            boolean isIP = isIP(target);
            if (useDB) {
                try (Connection conn = api.getDatabase().connection();
                        Statement stmt = conn.createStatement()) {
                    String ip = isIP ? target : null;
                    String name = isIP ? null : target;
                    String table = api.getDatabase().whitelistTable;
                    String query;
                    // Each supported model gets an upsert, so adding a target that already exists
                    // replaces its reason and timestamp instead of failing on the unique key.
                    switch (api.getDatabase().model) {
                        case "mysql":
                            query = "INSERT INTO " + table + " (ip, name, reason, timestamp) VALUES (?, ?, ?, ?) " +
                                    "ON DUPLICATE KEY UPDATE reason = VALUES(reason), timestamp = VALUES(timestamp)";
                            break;
                        case "mariadb":
                            query = "INSERT INTO " + table + " (ip, name, reason, timestamp) VALUES (?, ?, ?, ?) " +
                                    "ON DUPLICATE KEY UPDATE reason = VALUES(reason), timestamp = VALUES(timestamp)";
                            break;
                        case "postgresql":
                            // PostgreSQL's ON CONFLICT must name the unique column, so the query
                            // differs by side and writes the other column as a literal NULL,
                            // leaving three placeholders instead of four.
                            if (ip != null) {
                                query = "INSERT INTO " + table + " (ip, name, reason, timestamp) VALUES (?, NULL, ?, ?) " +
                                        "ON CONFLICT (ip) DO UPDATE SET reason = EXCLUDED.reason, timestamp = EXCLUDED.timestamp";
                            } else {
                                query = "INSERT INTO " + table + " (ip, name, reason, timestamp) VALUES (NULL, ?, ?, ?) " +
                                        "ON CONFLICT (name) DO UPDATE SET reason = EXCLUDED.reason, timestamp = EXCLUDED.timestamp";
                            }
                            break;
                        default:
                            query = null;
                    }
                    try (PreparedStatement ps = conn.prepareStatement(query)) {
                        int paramIndex = 1;
                        if (api.getDatabase().model.equals("postgresql")) {
                            if (isIP)
                                ps.setString(paramIndex++, ip);
                            else
                                ps.setString(paramIndex++, name);
                        } else {
                            if (ip != null)
                                ps.setString(paramIndex++, ip);
                            else
                                ps.setNull(paramIndex++, java.sql.Types.VARCHAR);
                            if (name != null)
                                ps.setString(paramIndex++, name);
                            else
                                ps.setNull(paramIndex++, java.sql.Types.VARCHAR);
                        }
                        ps.setString(paramIndex++, reason);
                        // A null timestamp is stored as SQL NULL, which getExpiration returns as
                        // null and isWhitelisted treats as never expiring.
                        if (timestamp != null)
                            ps.setLong(paramIndex++, timestamp);
                        else
                            ps.setNull(paramIndex++, java.sql.Types.BIGINT);
                        ps.executeUpdate();
                    }
                } catch (Exception ex) {
                    log.warning("Failed to add to whitelist database: " + ex.getMessage());
                    ex.printStackTrace();
                    // Rethrowing makes the returned future complete exceptionally, so callers see
                    // the failure through join or get.
                    throw new CompletionException(ex);
                }
            } else {
                WhitelistConfig config = files.getWL();
                List<WhitelistConfig.WhitelistEntry> entries = isIP ? config.getIps() : config.getNames();
                // Matching ignores case, so re-adding "Steve" after "steve" leaves a single entry
                // carrying the new reason and timestamp.
                entries.removeIf(e -> e.getIpOrName().equalsIgnoreCase(target));
                entries.add(new WhitelistConfig.WhitelistEntry(target, reason, timestamp));
                config.save();
            }
        });
    }

    public CompletableFuture<Void> removeEntry(String target) throws Exception {
        return CompletableFuture.runAsync(() -> {
            boolean isIP = isIP(target);
            if (useDB) {
                // The inner future is joined, so a CompletionException thrown inside it surfaces
                // from join and fails the outer future too.
                CompletableFuture.runAsync(() -> {
                    try (Connection conn = api.getDatabase().connection();
                            PreparedStatement stmt = conn.prepareStatement(String.format(
                                    "DELETE FROM %s WHERE %s = ?",
                                    api.getDatabase().whitelistTable,
                                    isIP ? "ip" : "name"))) {
                        // Deletion uses exact equality, so a wildcard entry is removed only by
                        // giving its exact stored text, not an address it matches.
                        stmt.setString(1, target);
                        stmt.executeUpdate();
                    } catch (Exception ex) {
                        log.warning("Failed to remove from whitelist database:" + ex.getMessage());
                        throw new CompletionException(ex);
                    }
                }).join();
            } else {
                WhitelistConfig config = files.getWL();
                List<WhitelistConfig.WhitelistEntry> entries = isIP ? config.getIps() : config.getNames();
                // File mode removes every case-insensitive match and saves even when nothing was
                // removed.
                entries.removeIf(entry -> entry.getIpOrName().equalsIgnoreCase(target));
                config.save();
            }
        });
    }

    /**
     * Runs on the caller's thread. Only an exact match counts, with no wildcard or expiry check.
     */
    public String getReason(String target) {
        if (useDB) {
            boolean isIP = isIP(target);
            String column = isIP ? "ip" : "name";
            try (Connection conn = api.getDatabase().connection();
                    PreparedStatement stmt = conn.prepareStatement("SELECT reason FROM " + api.getDatabase().whitelistTable +
                            " WHERE " + column + " = ?")) {
                stmt.setString(1, target);
                try (ResultSet rs = stmt.executeQuery()) {
                    // Only the first matching row is read.
                    if (rs.next()) {
                        return rs.getString("reason");
                    }
                }
            } catch (Exception ex) {
                log.warning("Failed to get reason from whitelist database: " + ex.getMessage());
            }
            // Null here means either no entry or a database failure; the two cases can't be told
            // apart.
            return null;
        } else {
            WhitelistConfig config = files.getWL();
            boolean isIP = isIP(target);
            List<WhitelistConfig.WhitelistEntry> entries = isIP ? config.getIps() : config.getNames();
            // The first case-insensitive match wins.
            for (WhitelistConfig.WhitelistEntry entry : entries) {
                if (entry.getIpOrName().equalsIgnoreCase(target)) {
                    return entry.getReason();
                }
            }
            return null;
        }
    }

    public Long getExpiration(String target) {
        if (useDB) {
            boolean isIP = isIP(target);
            String column = isIP ? "ip" : "name";
            try (Connection conn = api.getDatabase().connection();
                    PreparedStatement stmt = conn.prepareStatement(
                            "SELECT timestamp FROM " + api.getDatabase().whitelistTable +
                                    " WHERE " + column + " = ?")) {
                stmt.setString(1, target);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        long timestamp = rs.getLong("timestamp");
                        // getLong returns 0 for SQL NULL, so wasNull is what separates a permanent
                        // entry from a stored timestamp of 0.
                        return rs.wasNull() ? null : timestamp;
                    }
                }
            } catch (Exception ex) {
                log.warning("Failed to get timestamp from whitelist database: " + ex.getMessage());
            }
            // A null result covers a missing entry, a permanent entry and a failed query alike.
            return null;
        } else {
            WhitelistConfig config = files.getWL();
            boolean isIP = isIP(target);
            List<WhitelistConfig.WhitelistEntry> entries = isIP ? config.getIps() : config.getNames();
            for (WhitelistConfig.WhitelistEntry entry : entries) {
                if (entry.getIpOrName().equalsIgnoreCase(target)) {
                    return entry.getTimestamp();
                }
            }
            return null;
        }
    }

    /**
     * Timestamps are compared with currentTimeMillis, so they are epoch milliseconds. Matching
     * goes through matchesEntry, so stored wildcard patterns apply. Any exception, including a database
     * failure, gives false.
     */
    public boolean isWhitelisted(String target) {
        boolean isIP = isIP(target);
        try {
            if (!useDB) {
                WhitelistConfig config = files.getWL();
                List<WhitelistConfig.WhitelistEntry> entries = isIP ? config.getIps() : config.getNames();
                long now = System.currentTimeMillis();
                // A missing list counts as not whitelisted rather than an error.
                if (entries == null)
                    return false;
                for (WhitelistConfig.WhitelistEntry entry : entries) {
                    if (matchesEntry(entry.getIpOrName(), target)) {
                        Long ts = entry.getTimestamp();
                        // The comparison is strict: with ts = 1000 and now = 2000 the entry is
                        // expired and skipped, and ts equal to now is expired too. Expired file
                        // entries are skipped but stay in the file.
                        if (ts == null || ts > now) {
                            return true;
                        } else {
                            continue;
                        }
                    }
                }
            } else {
                String column = isIP ? "ip" : "name";
                try (Connection conn = api.getDatabase().connection();
                        Statement stmt = conn.createStatement()) {
                    // Every non-null value in the column is read and matched in Java, because a
                    // stored pattern such as "10.0.*.*" can't be found with SQL equality on the
                    // target.
                    try (ResultSet rs = stmt.executeQuery(
                            "SELECT " + column + ", timestamp FROM " + api.getDatabase().whitelistTable
                                    + " WHERE " + column + " IS NOT NULL")) {
                        long now = System.currentTimeMillis();
                        while (rs.next()) {
                            String v = rs.getString(column);
                            if (v == null || v.isBlank())
                                continue;
                            if (!matchesEntry(v, target))
                                continue;

                            long ts = rs.getLong("timestamp");
                            boolean hasExpiration = !rs.wasNull();
                            if (!hasExpiration || ts > now) {
                                return true;
                            } else {
                                // Expired entry: drop it and keep looking
                                try (PreparedStatement ps = conn.prepareStatement(
                                        "DELETE FROM " + api.getDatabase().whitelistTable + " WHERE " + column + " = ?")) {
                                    ps.setString(1, v);
                                    ps.executeUpdate();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.warning("Failed to check if entry is whitelisted: " + ex.getMessage());
                }
            }
        } catch (Throwable ignored) {
        }
        // Reached when nothing matched, when every match had expired, or when anything threw.
        return false;
    }

    /**
     * Database mode deletes every row. File mode deletes the bound file and empties the loaded
     * lists. A failure in either completes the returned future exceptionally.
     */
    protected CompletableFuture<Void> purge() {
        return CompletableFuture.runAsync(() -> {
            if (useDB) {
                try (Connection conn = api.getDatabase().connection();
                        Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate("DELETE FROM " + api.getDatabase().whitelistTable);
                } catch (Throwable e) {
                    throw new CompletionException(e);
                }
            } else {
                try {
                    // Nothing here saves the emptied lists, so the file stays absent until a later
                    // save writes it.
                    Files.deleteIfExists(files.getWL().getBindFile());
                    files.getWL().setIps(new ArrayList<>());
                    files.getWL().setNames(new ArrayList<>());
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        });
    }

    public List<String> getWhitelist(String mode) {
        // A null mode throws here. Matching ignores case, so "Names" selects names, and any other
        // value, such as "all", falls back to "ips".
        String type = mode.toLowerCase();
        if (!type.equals("ips") && !type.equals("names")) {
            type = "ips";
        }

        if (useDB) {
            String column = type.equals("ips") ? "ip" : "name";
            List<String> result = new ArrayList<>();
            String table = api.getDatabase().whitelistTable;
            String query = "SELECT " + column + " FROM " + table + " WHERE " + column + " IS NOT NULL";

            try (Connection conn = api.getDatabase().connection();
                    Statement stmt = conn.createStatement();
                    ResultSet rs = stmt.executeQuery(query)) {

                while (rs.next()) {
                    String v = rs.getString(column);
                    // Blank values are skipped in database mode.
                    if (v != null && !v.isBlank()) {
                        result.add(v);
                    }
                }
            } catch (Exception ex) {
                // On failure the rows gathered so far are returned, possibly none, instead of
                // throwing.
                log.warning("Failed to get whitelist (" + column + ") from database: " + ex.getMessage());
                ex.printStackTrace();
            }

            return result;
        } else {
            WhitelistConfig config = files.getWL();
            List<WhitelistConfig.WhitelistEntry> entries = type.equals("ips") ? config.getIps() : config.getNames();

            // File mode drops null values but keeps blank ones, and returns a new list rather than
            // the stored entries.
            return entries.stream()
                    .map(WhitelistConfig.WhitelistEntry::getIpOrName)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    // Matches exactly, or as an IP pattern where '*' stands for one octet
    private boolean matchesEntry(String pattern, String address) {
        if (pattern.equals(address))
            return true;
        if (isIP(pattern) || pattern.contains("*")) {
            String regex = pattern
                    .replace(".", "\\.")
                    .replace("*", "\\d{1,3}");
            return address.matches(regex);
        }
        // Names compare ignoring case, so "Steve" matches "steve". Addresses were already compared
        // exactly above.
        return pattern.equalsIgnoreCase(address);
    }

    /**
     * Decides which column or list a target belongs to throughout this class. A pattern with '*'
     * (see matchesEntry) goes with the addresses it matches.
     */
    private boolean isIP(String value) {
        // For example, "Steve" goes to the name side and "10.0.*.*" to the ip side. Any value
        // containing '*', even "Steve*", is treated as an IP.
        return InetAddresses.isInetAddress(value) || value.contains("*");
    }
}
