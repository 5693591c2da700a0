/*
 * Keeps per-IP records (status, expiration, detected and undetected service lists, country, ASN,
 * ISP and first-seen time) in a SQL database reached through a HikariCP pool, alongside a username
 * cache table and a whitelist table. The constructor reads scanner lifetimes from configuration.
 * getConnection then builds the pool for the configured dialect, borrows one connection, sets
 * model, and creates or upgrades the main table. createCacheTable and createWhitelistTable use the
 * same model to build and migrate the other two tables. Reads run synchronously and return
 * fallback values when a query fails. Writes run inside CompletableFuture.runAsync and log their
 * errors instead of failing the future.
 */
package prideria.foxgate.proxy.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import prideria.foxgate.shared.com.zaxxer.hikari.HikariConfig;
import prideria.foxgate.shared.com.zaxxer.hikari.HikariDataSource;

/**
 * Construction runs loadCache and then getConnection, so a failed configuration read or pool start
 * throws out of the constructor. The scanner fields are static and shared by every instance. The
 * pool, the held connection, the table name and model belong to each instance.
 */
public class DatabaseManager extends SharedFunctions {

    /**
     * Holds the connection that getConnection borrows eagerly. connection() returns it only while
     * dataSource is null, and closeConnection closes it.
     */
    private Connection connection = null;
    /**
     * Names the SQL dialect that the three table-creating methods switch on. getConnection
     * replaces this default before createTable runs.
     */
    protected String model = "h2";
    /**
     * Stays null until getConnection builds the pool. While it is set, connection() borrows from
     * it.
     */
    public HikariDataSource dataSource = null;
    /**
     * Holds the main table name. getConnection replaces it with the configured name in lower case
     * before any query uses it.
     */
    private String table = "foxgate";
    /**
     * Both names are computed once at construction from the initial table value. They therefore
     * stay foxgate_cache and foxgate_whitelist even after getConnection assigns a different
     * configured table name.
     */
    protected String cacheTable = table + "_cache";
    protected String whitelistTable = table + "_whitelist";
    private final FilesManager filesManager;
    private final Logger log;

    /**
     * Counts calls to getConnection. Each call takes the next value for its pool name, and
     * HThreadFactory reads the current value for thread names.
     */
    private final AtomicInteger threadCounter = new AtomicInteger(0);

    /**
     * These hold scanner settings that loadCache reads and addDatabase uses. They say whether
     * allow records get the bypass lifetime, and hold the bypass and block lifetimes as strings
     * that addDatabase parses as whole hours or matches against "permanent". For example, "36"
     * means 36 hours.
     */
    protected static boolean SCANNER_BYPASS_ENABLE = true;
    private static String SCANNER_BYPASS_TIME = "2";
    private static String SCANNER_BLOCK_TIME = "36";
    public static boolean DELAY = false;

    /**
     * The shared file and logger references must already be set, because they are copied into
     * final fields before anything else runs.
     */
    public DatabaseManager() throws Exception {
        this.filesManager = file;
        this.log = logger;
        loadCache();
        getConnection();
    }

    /**
     * Because this is static, it refreshes values shared by every instance. Call it again after
     * the configuration changes so that addDatabase uses the new lifetimes.
     */
    public static void loadCache() {
        SCANNER_BYPASS_ENABLE = file.getConfig().getConfiguration().getScanner().getBypass().getEnable();
        SCANNER_BLOCK_TIME = file.getConfig().getConfiguration().getScanner().getBlock().getTime();
        SCANNER_BYPASS_TIME = file.getConfig().getConfiguration().getScanner().getBypass().getTime();
    }

    /**
     * Builds a new pool from the current database configuration and prepares the main table. It
     * overwrites dataSource and connection without closing the old ones, so a caller that
     * reconnects should call closeConnection first. Errors from creating the directory or file,
     * starting the pool or the eager borrow propagate to the caller.
     */
    public Connection getConnection() throws Exception {
        String dbType = filesManager.getDB().getConfiguration().getType().toLowerCase();
        // The configured table name is lowercased, so every later query and catalog lookup uses
        // the lower-case form.
        table = filesManager.getDB().getConfiguration().getTable().toLowerCase();

        // While the new pool is being built, connection() sees no pool and returns the null held
        // connection.
        connection = null;
        dataSource = null;

        // The type was lowercased above, so case does not matter. Any other value falls back to
        // the embedded H2 file database; for example, "SQLite" becomes "h2".
        if (!(dbType.equals("mysql") || dbType.equals("mariadb") ||
                dbType.equals("postgresql") || dbType.equals("h2") ||
                dbType.equals("jaybird") || dbType.equals("custom"))) {
            dbType = "h2";
        }

        // Types that do not use these details leave them null or at their defaults. Port 3306 is
        // replaced only in the remote, PostgreSQL and Jaybird branches.
        String host = null;
        int port = 3306;
        String database = null;
        String username = null;
        String password = null;

        // Only the custom branch can turn this off. When it is off, the pool keeps HikariCP's own
        // sizing and timeout defaults.
        boolean usePoolSettings = true;

        String jdbcUrl = "";
        String driverClass = "";

        // These are set only in the file-backed H2 and Jaybird branches, which resolve them under
        // filesManager.path.
        Path databaseDir = null;
        Path databaseFile = null;

        HikariConfig config = new HikariConfig();

        // The pool gets no metrics tracker and no health check registry.
        config.setMetricsTrackerFactory(null);
        config.setHealthCheckRegistry(null);

        switch (dbType) {
            case "mariadb", "mysql" -> {
                host = filesManager.getDB().getConfiguration().getDatabases().getRemote().getHostname();
                port = filesManager.getDB().getConfiguration().getDatabases().getRemote().getPort();
                database = filesManager.getDB().getConfiguration().getDatabases().getRemote().getDatabase();
                username = filesManager.getDB().getConfiguration().getDatabases().getRemote().getUsername();
                password = filesManager.getDB().getConfiguration().getDatabases().getRemote().getPassword();

                jdbcUrl = "jdbc:" + dbType + "://" + host + ":" + port + "/" + database;
                driverClass = dbType.equals("mysql") ? "prideria.foxgate.shared.com.mysql.cj.jdbc.Driver"
                        : "prideria.foxgate.shared.org.mariadb.jdbc.Driver";

                // Every entry of the remote properties map goes to the driver unchanged, so driver
                // options can be added in configuration alone.
                for (Map.Entry<String, String> entry : filesManager.getDB()
                        .getConfiguration().getDatabases().getRemote().getProperties().entrySet()) {
                    config.addDataSourceProperty(entry.getKey(), entry.getValue());
                }
            }
            case "postgresql" -> {
                host = filesManager.getDB().getConfiguration().getDatabases().getPostgre().getHostname();
                port = filesManager.getDB().getConfiguration().getDatabases().getPostgre().getPort();
                database = filesManager.getDB().getConfiguration().getDatabases().getPostgre().getDatabase();
                username = filesManager.getDB().getConfiguration().getDatabases().getPostgre().getUsername();
                password = filesManager.getDB().getConfiguration().getDatabases().getPostgre().getPassword();

                jdbcUrl = "jdbc:postgresql://" + host + ":" + port + "/" + database;
                driverClass = "prideria.foxgate.shared.org.postgresql.Driver";

                // PostgreSQL driver options come from fixed settings fields rather than a free
                // map, and each value is passed to the driver as given.
                config.addDataSourceProperty("ssl", filesManager.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getSSL());
                config.addDataSourceProperty("charSet", filesManager.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getCharacterEncoding());
                config.addDataSourceProperty("tcpKeepAlive", filesManager.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getTcpKeepAlive());
                config.addDataSourceProperty("applicationName", filesManager.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getApplicationName());
                config.addDataSourceProperty("binaryTransfer", filesManager.getDB().getConfiguration().getDatabases().getPostgre().getSettings().getBinaryTransfer());
            }
            case "h2" -> {
                // Missing directories and an empty file are created so the path exists before the
                // driver opens it. An existing file is left untouched.
                databaseDir = filesManager.path.resolve("databases/h2");
                databaseFile = databaseDir.resolve(filesManager.getDB().getConfiguration().getDatabases().getH2().getFile());

                if (Files.notExists(databaseDir)) {
                    Files.createDirectories(databaseDir);
                }

                if (Files.notExists(databaseFile)) {
                    Files.createFile(databaseFile);
                }

                // The path is made absolute and normalized, so the URL does not depend on the
                // process working directory.
                jdbcUrl = "jdbc:h2:file:" + databaseFile.toAbsolutePath().normalize().toString();
                driverClass = "prideria.foxgate.shared.org.h2.Driver";
            }
            case "jaybird" -> {
                // Jaybird also gets a local directory and an empty file, but its URL targets
                // host:port and passes this file path as the database name on that server.
                databaseDir = filesManager.path.resolve("databases/jaybird");
                databaseFile = databaseDir.resolve(filesManager.getDB().getConfiguration().getDatabases().getJaybird().getDatabase());

                if (Files.notExists(databaseDir)) {
                    Files.createDirectories(databaseDir);
                }

                if (Files.notExists(databaseFile)) {
                    Files.createFile(databaseFile);
                }

                host = filesManager.getDB().getConfiguration().getDatabases().getJaybird().getHostname();
                port = filesManager.getDB().getConfiguration().getDatabases().getJaybird().getPort();
                database = filesManager.getDB().getConfiguration().getDatabases().getJaybird().getDatabase();
                username = filesManager.getDB().getConfiguration().getDatabases().getJaybird().getUsername();
                password = filesManager.getDB().getConfiguration().getDatabases().getJaybird().getPassword();

                // The database part is the Path's string form, which stays relative if
                // filesManager.path is relative.
                jdbcUrl = "jdbc:firebirdsql://" + host + ":" + port + "/" + databaseFile;
                driverClass = "prideria.foxgate.shared.org.firebirdsql.jdbc.FBDriver";

                // Firebird connections always use UTF8 as the character encoding.
                config.addDataSourceProperty("encoding", "UTF8");
            }
            // Only the URL comes from config here. No driver class or credentials are set: the
            // driver is the one that accepts the URL, and the bundled drivers are loaded so that
            // they register themselves. usePoolSettings decides whether the pool sizing below applies.
            case "custom" -> {
                jdbcUrl = filesManager.getDB().getConfiguration().getDatabases().getCustom().getJDBC();
                usePoolSettings = filesManager.getDB().getConfiguration().getDatabases().getCustom().usePoolSettings();
                java.util.ServiceLoader.load(java.sql.Driver.class, DatabaseManager.class.getClassLoader()).forEach(d -> {});
            }
        }

        if (!driverClass.isEmpty()) {
            config.setDriverClassName(driverClass);
        }
        config.setJdbcUrl(jdbcUrl);

        // Credentials are set only for the networked types. H2 and custom connect with whatever
        // the URL itself carries.
        switch (dbType) {
            case "mariadb", "mysql", "postgresql", "jaybird" -> {
                config.setUsername(username);
                config.setPassword(password);
            }
        }

        // Each call gets a new name. For example, the first call gives FoxGate-Pool-1 and a second
        // getConnection on the same instance gives FoxGate-Pool-2.
        config.setPoolName("FoxGate-Pool-" + threadCounter.incrementAndGet());
        // Firebird selects only from a table; RDB$DATABASE always has one row.
        config.setConnectionTestQuery(jdbcUrl.startsWith("jdbc:firebird") ? "SELECT 1 FROM RDB$DATABASE" : "SELECT 1");
        // The pool's own threads come from HThreadFactory, so they are daemon threads named after
        // the current counter value.
        config.setThreadFactory(new HThreadFactory());

        // Sizing and timeouts come from the pool section of the configuration. HikariCP takes the
        // timeout and lifetime values in milliseconds.
        if (usePoolSettings) {
            config.setMaximumPoolSize(filesManager.getDB().getConfiguration().getPool().getMaximumPoolSize());
            config.setMinimumIdle(filesManager.getDB().getConfiguration().getPool().getMinimumIdle());
            config.setMaxLifetime(filesManager.getDB().getConfiguration().getPool().getMaximumLifetime());
            config.setKeepaliveTime(filesManager.getDB().getConfiguration().getPool().getKeepaliveTime());
            config.setConnectionTimeout(filesManager.getDB().getConfiguration().getPool().getConnectionTimeout());
        }

        // Building the data source starts the pool with the settings above, so a pool that cannot
        // start fails here.
        dataSource = new HikariDataSource(config);
        // One connection is borrowed eagerly, so connection errors surface here. It is kept in the
        // field until closeConnection.
        connection = dataSource.getConnection();

        // model must be set before createTable, which picks column types by it. It names the SQL
        // dialect: "firebird" for jaybird, and for custom the URL's subprotocol in lower case,
        // such as "postgresql" for "jdbc:postgresql://host/db" ("firebird" for Jaybird's
        // "jdbc:firebirdsql:").
        model = dbType.equals("jaybird") ? "firebird" : dbType.equals("custom") ? jdbcUrl.split(":")[1].toLowerCase().replace("firebirdsql", "firebird") : dbType;
        // createTable borrows its own pooled connection, so it needs both dataSource and model
        // from the lines above.
        createTable();
        return connection;
    }

    /**
     * This is an inner, non-static class, so each factory reads threadCounter from the
     * DatabaseManager that created it.
     */
    public class HThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            // The counter is read when each thread is created. Threads made after a later
            // getConnection therefore carry the newer number even if their pool is older.
            t.setName("FoxGate-ThreadFactory-" + threadCounter.get());
            // Daemon threads do not keep the JVM running at shutdown.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    /**
     * Closes the held connection first, then the pool. Each step ignores its own failure, so a
     * null field left by a failed getConnection does not stop the other step.
     */
    public void closeConnection() {
        try {
            connection.close();
        } catch (Exception ig) {
        }

        try {
            dataSource.close();
        } catch (Exception ig) {
        }
    }

    /**
     * Reads one comma-joined list column for an IP. A null or unrecognised listType reads the
     * detected list. Returns an empty list when the row is missing, the column is null or empty,
     * or the query fails.
     */
    public List<String> getLists(String ip, String listType) {
        String col;
        if (listType == null || (!listType.equalsIgnoreCase("detected") && !listType.equalsIgnoreCase("undetected"))) {
            listType = "detected";
        }
        if (listType.equalsIgnoreCase("detected")) {
            col = "detected_services";
        } else {
            col = "undetected_services";
        }

        // The column name is placed into the SQL text, but it can only be one of the two fixed
        // names chosen above. The IP stays a bound parameter.
        String q = "SELECT " + col + " FROM " + table + " WHERE ip_address = ? LIMIT 1";

        try (Connection c = connection(); PreparedStatement s = c.prepareStatement(q)) {
            s.setString(1, ip);
            try (ResultSet r = s.executeQuery()) {
                if (r.next()) {
                    String services = r.getString(1);
                    if (services != null && !services.isEmpty()) {
                        try {
                            // Splits the text that setLists writes; for example, "a,b" becomes [a,
                            // b]. Arrays.asList returns a fixed-size list, so callers cannot add
                            // or remove elements.
                            return Arrays.asList(services.split(","));
                        } catch (Exception ig) {
                            return Collections.emptyList();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.severe("Database returned a problem! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Returns true only when a row exists and its expiration lies in the future. Expired rows
     * count as not cached. So do rows with a null expiration, which addDatabase writes for
     * permanent entries.
     */
    public boolean isCached(String ip) {
        try (Connection connection = connection()) {
            String query = "SELECT expiration FROM " + table + " WHERE ip_address = ? LIMIT 1";
            PreparedStatement s = connection.prepareStatement(query);
            s.setString(1, ip);
            ResultSet resultSet = s.executeQuery();
            if (resultSet.next()) {
                Timestamp expiration = resultSet.getTimestamp("expiration");
                if (expiration == null) {
                    return false;
                }
                Timestamp now = new Timestamp(System.currentTimeMillis());
                if (expiration.after(now)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            log.severe("Database returned a problem! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the stored status, with " (permanent)" appended when expiration is null, for example
     * "deny (permanent)". Expiry is not checked, so a past expiration still returns the plain
     * status. "na" means either no row or a query error.
     */
    public String getStatus(String ip) {
        try (Connection connection = connection()) {
            String query = "SELECT status, expiration FROM " + table + " WHERE ip_address = ? LIMIT 1";

            try (PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, ip);

                try (ResultSet resultSet = statement.executeQuery()) {

                    if (resultSet.next()) {
                        String status = resultSet.getString("status");
                        Timestamp expiration = resultSet.getTimestamp("expiration");

                        if (expiration == null) {
                            return status + " (permanent)";
                        } else {
                            return status;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.severe("Database returned a problem! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
        return "na";
    }

    /**
     * Returns the expiration in epoch milliseconds. null covers three cases that callers cannot
     * tell apart: no row, a null (permanent) expiration, or a query error.
     */
    public Long getExpiration(String ip) {
        try (Connection connection = connection()) {
            String query = "SELECT expiration FROM " + table + " WHERE ip_address = ?";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, ip);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        Timestamp ts = rs.getTimestamp("expiration");
                        return ts != null ? ts.getTime() : null;
                    }
                }
            }
        } catch (Exception ex) {
            log.severe("Database returned a problem! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Lists every ip_address in the main table, whatever its status or expiration. On error it
     * drops any partial results and returns an empty list.
     */
    public List<String> getCachedIPs() {
        List<String> cachedIPs = new ArrayList<>();
        try (Connection connection = connection()) {
            String query = "SELECT ip_address FROM " + table;
            try (PreparedStatement statement = connection.prepareStatement(query)) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        String ip = resultSet.getString("ip_address");
                        cachedIPs.add(ip);
                    }
                }
            }
        } catch (Exception ex) {
            log.severe("Database returned a problem! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
            return Collections.emptyList();
        }
        return cachedIPs;
    }

    public String getGeo(String ip, String mode) {
        // mode must not be null; it is lowercased before the try, so a null throws to the caller.
        // Values other than "country" or "asn" read country.
        String column = mode.toLowerCase();
        if (!(column.equals("country") || column.equals("asn"))) {
            column = "country";
        }
        // column is one of two fixed names after the check above, so only those can reach the SQL
        // text.
        String query = "SELECT " + column + " FROM " + table + " WHERE ip_address = ?";
        try (Connection c = connection(); PreparedStatement s = c.prepareStatement(query)) {
            s.setString(1, ip);
            ResultSet r = s.executeQuery();
            if (r.next()) {
                return r.getString(column);
            }
        } catch (Exception ex) {
            log.severe("Database returned a problem! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
            return "N/A";
        }
        // A missing row gives null while a query error gives "N/A", so callers can tell the two
        // apart.
        return null;
    }

    /**
     * Returns true when the IP was first seen at least the configured number of hours ago. Returns
     * false when the row is missing or firsttime is null or zero (getLong reads SQL NULL as 0). It
     * also returns false when playtime is disabled or unparsable, or when the query fails.
     */
    public boolean getPTBypass(String ip) {
        try (Connection connection = connection()) {
            String q = "SELECT firsttime FROM " + table + " WHERE ip_address = ?";
            try (PreparedStatement ps = connection.prepareStatement(q)) {
                ps.setString(1, ip);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        long firstTime = rs.getLong(1);
                        if (firstTime > 0) {
                            // Required playtime is configured in hours
                            long requiredHours = parsePlaytime(FoxPlayer.SCANNER_PLAYTIME);
                            // parsePlaytime returns -1 for disabled or unparsable values, and a
                            // negative configured number also stops here.
                            if (requiredHours < 0) {
                                return false;
                            }
                            long elapsed = System.currentTimeMillis() - firstTime;
                            // For example, requiredHours 2 gives 2 * 60 * 60 * 1000 = 7,200,000
                            // ms, so a firsttime that setFirst stored 3 hours ago returns true.
                            return elapsed >= (requiredHours * 60L * 60L * 1000L);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.severe("Database returned a problem! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * null, "DISABLE" in any case and non-numeric text all map to -1, the disabled marker.
     * Anything else is parsed as a long, so "12" gives 12.
     */
    private long parsePlaytime(String raw) {
        if (raw == null) {
            return -1L;
        }
        if (raw.equalsIgnoreCase("DISABLE")) {
            return -1L;
        }
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Returns a fresh pooled connection, which the caller closes. Without a pool it returns the
     * connection held in the field, which may be null; if borrowing fails, it throws.
     */
    public Connection connection() {
        try {
            if (dataSource != null) {
                return dataSource.getConnection();
            }
            return connection;
        } catch (Exception e) {
            // Borrow failures are wrapped in an unchecked exception, so callers' catch (Exception)
            // blocks still catch them.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates the main table when it is missing, then adds columns that older tables lack. Every
     * failure is logged and swallowed, so startup continues even without a usable table.
     */
    private void createTable() throws Exception {
        String idType = null;
        String date = null;
        String auto = null;
        try (Connection c = connection(); Statement s = c.createStatement()) {
            // model must be one of these five. For any other value the three strings stay null,
            // auto.isEmpty() below throws, and the inner catch logs the error and returns.
            switch (model) {
                case "h2" -> {
                    idType = "INT";
                    date = "TIMESTAMP";
                    auto = "AUTO_INCREMENT";
                }
                case "mysql" -> {
                    idType = "INT";
                    date = "TIMESTAMP";
                    auto = "AUTO_INCREMENT";
                }
                case "postgresql" -> {
                    idType = "SERIAL";
                    date = "TIMESTAMP";
                    auto = "";
                }
                case "firebird" -> {
                    idType = "INTEGER";
                    date = "TIMESTAMP";
                    auto = "GENERATED BY DEFAULT AS IDENTITY";
                }
                case "mariadb" -> {
                    idType = "INT";
                    date = "TIMESTAMP";
                    auto = "AUTO_INCREMENT";
                }
            }
            try {
                // PostgreSQL's SERIAL needs no suffix, so its empty auto adds nothing. The others
                // get a space and their clause, giving for example "id INT PRIMARY KEY
                // AUTO_INCREMENT".
                String autoFinal = auto.isEmpty() ? "" : " " + auto;
                s.executeUpdate("CREATE TABLE IF NOT EXISTS " + table
                        + " (id " + idType + " PRIMARY KEY" + autoFinal + ", "
                        + "ip_address VARCHAR(255) NOT NULL, "
                        + "expiration " + date + " NULL, "
                        + "status VARCHAR(15) DEFAULT 'na', "
                        + "detected_services TEXT, "
                        + "undetected_services TEXT, "
                        + "isp VARCHAR(255) DEFAULT 'unknown', "
                        + "asn VARCHAR(50) DEFAULT 'unknown', "
                        + "country VARCHAR(50) DEFAULT 'unknown', "
                        + "firsttime BIGINT NULL"
                        + ")");
            } catch (Exception ex) {
                log.severe("Database cannot be connected! Check the error or contact support.");
                log.severe("Error: " + ex.getMessage());
                ex.printStackTrace();
                return;
            }

            // Checks that the table can be read. A failure goes to the outer catch and skips all
            // the column upgrades.
            String testQuery = "SELECT 1 FROM " + table + " LIMIT 1";
            s.executeQuery(testQuery);

            // The two arrays are paired by index, so they must keep the same length and order.
            // These columns already exist in freshly created tables, so the loop only changes
            // older ones.
            String[] requiredCols = {"status", "detected_services", "undetected_services", "expiration"};
            String[] requiredTypes = {"VARCHAR(15) DEFAULT 'na'", "TEXT DEFAULT ''", "TEXT DEFAULT ''", "TIMESTAMP NULL"};

            for (int i = 0; i < requiredCols.length; i++) {
                addColumnIfNotExists(requiredCols[i], requiredTypes[i]);
            }

            // Runs on every start. Where a dialect rejects MODIFY COLUMN, modifyColumn swallows the error.
            modifyColumn("isp", "VARCHAR(255) DEFAULT 'unknown'");
            // Each call borrows its own connection and does nothing when the column is already
            // present.
            addColumnIfNotExists("asn", "VARCHAR(50) DEFAULT 'unknown'");
            addColumnIfNotExists("country", "VARCHAR(50) DEFAULT 'unknown'");
            addColumnIfNotExists("firsttime", "BIGINT NULL");
        } catch (Throwable ex) {
            log.severe("Database cannot be connected! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Creates the username-to-IP cache table and rebuilds it when the last_connection column is
     * missing. model must be set first. With a model outside the five handled ones, auto stays
     * null and building the id column throws to the caller, because that line is outside the try.
     */
    protected void createCacheTable() throws Exception {
        String idType = null;
        String auto = null;
        switch (model) {
            case "h2", "mariadb", "mysql" -> {
                idType = "INT";
                auto = "AUTO_INCREMENT";
            }
            case "postgresql" -> {
                idType = "SERIAL";
                auto = "";
            }
            case "firebird" -> {
                idType = "INTEGER";
                auto = "GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
            }
        }

        // Firebird's identity clause already carries the type-less primary key definition
        String idColumn;
        if (model.equals("firebird")) {
            idColumn = "id " + auto;
        } else {
            idColumn = "id " + idType + " PRIMARY KEY" + (auto.isEmpty() ? "" : " " + auto);
        }

        // All later steps run on this one Statement. A failure at any step is logged by the catch,
        // and the remaining steps are skipped.
        try (Statement s = connection().createStatement()) {
            s.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + cacheTable + " ("
                    + idColumn + ", "
                    + "username VARCHAR(50) NOT NULL UNIQUE, "
                    + "ip VARCHAR(45) NOT NULL, "
                    + "last_connection BIGINT DEFAULT 0"
                    + ")"
            );

            // Checks that the table can be read before probing its columns; a failure goes to the
            // catch.
            s.execute("SELECT 1 FROM " + cacheTable + " LIMIT 1");

            boolean hasLastConnection = false;

            // Each dialect reads its own catalog, using the name in the case that catalog stores:
            // as given for PostgreSQL, upper case for H2 and Firebird. Any other model leaves
            // hasLastConnection false and goes on to the rebuild.
            switch (model) {
                case "postgresql" -> {
                    try (ResultSet rs = s.executeQuery(
                            "SELECT column_name FROM information_schema.columns "
                            + "WHERE table_name = '" + cacheTable + "' AND column_name = 'last_connection'"
                    )) {
                        hasLastConnection = rs.next();
                    }
                }
                case "firebird" -> {
                    try (ResultSet rs = s.executeQuery(
                            "SELECT rdb$field_name FROM rdb$relation_fields "
                            + "WHERE rdb$relation_name = UPPER('" + cacheTable + "') "
                            + "AND rdb$field_name = 'LAST_CONNECTION'"
                    )) {
                        hasLastConnection = rs.next();
                    }
                }
                case "h2" -> {
                    try (ResultSet rs = s.executeQuery(
                            "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS "
                            + "WHERE TABLE_NAME = '" + cacheTable.toUpperCase() + "' "
                            + "AND COLUMN_NAME = 'LAST_CONNECTION'"
                    )) {
                        hasLastConnection = rs.next();
                    }
                }
                case "mariadb", "mysql" -> {
                    try (ResultSet rs = s.executeQuery(
                            "SHOW COLUMNS FROM " + cacheTable + " WHERE Field = 'last_connection'"
                    )) {
                        hasLastConnection = rs.next();
                    }
                }
            }

            // The rebuild copies all rows into a backup table, drops and recreates the table,
            // copies username and ip back with last_connection 0, then drops the backup. ids are
            // not copied, so the new table assigns fresh ones. If a step fails, later steps do not
            // run and the backup table can remain.
            if (!hasLastConnection) {
                log.warning("Table '" + cacheTable + "' is older. Recreating with last_connection column...");

                // The suffix is the current epoch milliseconds, so repeated rebuilds use different
                // backup names.
                String backupTable = cacheTable + "_backup_" + System.currentTimeMillis();

                s.executeUpdate("CREATE TABLE " + backupTable + " AS SELECT * FROM " + cacheTable);
                s.executeUpdate("DROP TABLE " + cacheTable);
                s.executeUpdate(
                        "CREATE TABLE " + cacheTable + " ("
                        + idColumn + ", "
                        + "username VARCHAR(50) NOT NULL UNIQUE, "
                        + "ip VARCHAR(45) NOT NULL, "
                        + "last_connection BIGINT DEFAULT 0"
                        + ")"
                );
                s.executeUpdate(
                        "INSERT INTO " + cacheTable + " (username, ip, last_connection) "
                        + "SELECT username, ip, 0 FROM " + backupTable
                );
                s.executeUpdate("DROP TABLE " + backupTable);

                log.warning("Table '" + cacheTable + "' has been recreated with last_connection column and migrated all data.");
            }
        } catch (Throwable ex) {
            log.severe("Database cannot be connected! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    protected void createWhitelistTable() throws Exception {
        String idType = null;
        String auto = null;

        switch (model) {
            case "h2", "mariadb", "mysql" -> {
                idType = "INT";
                auto = "AUTO_INCREMENT";
            }
            case "postgresql" -> {
                idType = "SERIAL";
                auto = "";
            }
            case "firebird" -> {
                idType = "INTEGER";
                auto = "GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
            }
        }

        String idColumn;
        if (model.equals("firebird")) {
            idColumn = "id " + auto;
        } else {
            idColumn = "id " + idType + " PRIMARY KEY" + (auto.isEmpty() ? "" : " " + auto);
        }

        // reason is NOT NULL with no default, so every insert into this table must supply it. ip
        // and name may be null.
        try (Statement s = connection().createStatement()) {
            s.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS " + whitelistTable + " ("
                    + idColumn + ", "
                    + "ip VARCHAR(45), "
                    + "name VARCHAR(50), "
                    + "reason TEXT NOT NULL, "
                    + "timestamp BIGINT NULL"
                    + ")"
            );

            s.execute("SELECT 1 FROM " + whitelistTable + " LIMIT 1");

            // Whether the id column is auto-generated; older tables lack this and get rebuilt
            boolean hasGeneratedId = false;

            // If no id column row is found, hasGeneratedId stays false and the table is rebuilt.
            switch (model) {
                // SERIAL columns get a nextval(...) default, and that default is what this checks
                // for.
                case "postgresql" -> {
                    try (ResultSet rs = s.executeQuery(
                            "SELECT column_default FROM information_schema.columns "
                            + "WHERE table_name = '" + whitelistTable + "' AND column_name = 'id'"
                    )) {
                        if (rs.next()) {
                            String def = rs.getString(1);
                            hasGeneratedId = def != null && def.toLowerCase().contains("nextval");
                        }
                    }
                }
                // rdb$identity_type is set only for identity columns. getInt reads NULL as 0, so a
                // plain INTEGER id counts as not generated.
                case "firebird" -> {
                    try (ResultSet rs = s.executeQuery(
                            "SELECT rdb$identity_type FROM rdb$relation_fields "
                            + "WHERE rdb$relation_name = UPPER('" + whitelistTable + "') "
                            + "AND rdb$field_name = 'ID'"
                    )) {
                        if (rs.next()) {
                            hasGeneratedId = rs.getInt(1) != 0;
                        }
                    }
                }
                // H2 reports "YES" in IS_AUTOINCREMENT for identity columns. The table name is
                // uppercased to match how H2 stores unquoted names.
                case "h2" -> {
                    try (ResultSet rs = s.executeQuery(
                            "SELECT IS_AUTOINCREMENT FROM INFORMATION_SCHEMA.COLUMNS "
                            + "WHERE TABLE_NAME = '" + whitelistTable.toUpperCase() + "' "
                            + "AND COLUMN_NAME = 'ID'"
                    )) {
                        if (rs.next()) {
                            hasGeneratedId = "YES".equalsIgnoreCase(rs.getString(1));
                        }
                    }
                }
                // MySQL and MariaDB list auto_increment in the Extra column of SHOW COLUMNS.
                case "mariadb", "mysql" -> {
                    try (ResultSet rs = s.executeQuery(
                            "SHOW COLUMNS FROM " + whitelistTable + " WHERE Field = 'id'"
                    )) {
                        if (rs.next()) {
                            String extra = rs.getString("Extra");
                            hasGeneratedId = extra != null && extra.toLowerCase().contains("auto_increment");
                        }
                    }
                }
            }

            // The rebuild renames the old table to the backup name, creates a new table, and
            // copies ip, name, reason and timestamp back, so ids are regenerated. If a step fails,
            // later steps are left undone and the data may remain only in the backup table.
            if (!hasGeneratedId) {
                log.warning("Table '" + whitelistTable + "' is older. Recreating...");

                String backupTable = whitelistTable + "_backup_" + System.currentTimeMillis();

                s.executeUpdate("ALTER TABLE " + whitelistTable + " RENAME TO " + backupTable);
                s.executeUpdate(
                        "CREATE TABLE IF NOT EXISTS " + whitelistTable + " ("
                        + idColumn + ", "
                        + "ip VARCHAR(45), "
                        + "name VARCHAR(50), "
                        + "reason TEXT NOT NULL, "
                        + "timestamp BIGINT NULL"
                        + ")"
                );

                s.execute("SELECT 1 FROM " + whitelistTable + " LIMIT 1");

                s.executeUpdate(
                        "INSERT INTO " + whitelistTable + " (ip, name, reason, timestamp) "
                        + "SELECT ip, name, reason, timestamp FROM " + backupTable
                );
                s.executeUpdate("DROP TABLE " + backupTable);

                log.warning("Table '" + whitelistTable + "' has been recreated and migrated all data.");
                s.close();
            }
        } catch (Throwable ex) {
            log.severe("Database cannot be connected! Check the error or contact support.");
            log.severe("Error: " + ex.getMessage());
            ex.printStackTrace();
        }

        // The whitelist's upserts rely on unique keys on ip and name. Creating a key that already
        // exists fails, and that failure is ignored.
        for (String k : new String[] {"ip", "name"}) {
            // Each attempt uses its own connection, so a failure for ip does not prevent the name
            // index. Index names join the table name and the column, for example
            // foxgate_whitelist_ip.
            try (Connection c = connection(); Statement s = c.createStatement()) {
                s.executeUpdate("CREATE UNIQUE INDEX " + whitelistTable + "_" + k + " ON " + whitelistTable + " (" + k + ")");
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Records a deny entry with the configured block lifetime.
     */
    public CompletableFuture<Void> addDatabase(String ip) {
        return addDatabase(ip, "deny", SCANNER_BLOCK_TIME);
    }

    /**
     * Passes the block lifetime as the requested expiration. For allow with bypass enabled, the
     * full overload uses the bypass lifetime instead.
     */
    public CompletableFuture<Void> addDatabase(String ip, String status) {
        return addDatabase(ip, status, SCANNER_BLOCK_TIME);
    }

    /**
     * Upserts the status and expiration for an IP on a background task. Errors are logged inside
     * the task, including a null status or a null exp when exp is used, so the future still
     * completes normally.
     */
    public CompletableFuture<Void> addDatabase(String ip, String status, String exp) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = connection()) {
                String statusType = status.toLowerCase();
                // Any status outside the seven known values is stored as deny.
                if (!(statusType.equals("allow") || statusType.equals("deny")
                        || statusType.equals("isp") || statusType.equals("ipr")
                        || statusType.equals("bogon") || statusType.equals("asn")
                        || statusType.equals("country"))) {
                    statusType = "deny";
                }

                String epConfig = SCANNER_BLOCK_TIME;
                boolean bypassEnabled = SCANNER_BYPASS_ENABLE;

                // Chooses the lifetime: allow with bypass on uses the bypass time and ignores exp,
                // and every other case uses exp. For example, status "deny" with exp "24" gives an
                // expiration 24 hours from now.
                if (bypassEnabled && statusType.equals("allow")) {
                    epConfig = SCANNER_BYPASS_TIME;
                } else {
                    epConfig = exp;
                }

                boolean permanent = false;
                Timestamp expirationTs = null;

                // "permanent", in any case, stores a null expiration.
                if (epConfig.equalsIgnoreCase("permanent")) {
                    permanent = true;
                } else {
                    try {
                        int hours = Integer.parseInt(epConfig);
                        LocalDateTime expirationTime = LocalDateTime.now().plusHours(hours);
                        expirationTs = Timestamp.valueOf(expirationTime);
                    } catch (Exception ig) {
                        // An unparsable lifetime falls back to the block time. If that is
                        // unparsable too, the exception reaches the outer catch and nothing is
                        // written.
                        int hours = Integer.parseInt(SCANNER_BLOCK_TIME);
                        expirationTs = Timestamp.valueOf(LocalDateTime.now().plusHours(hours));
                    }
                }

                // With bypass off, allow entries never expire: their expiration is stored as null,
                // which getStatus shows as permanent and isCached treats as not cached.
                if (!bypassEnabled && statusType.equals("allow")) {
                    permanent = false;
                    expirationTs = null;
                }

                // Checks first and then writes. An existing row has only its status and expiration
                // updated in place; otherwise a new row is inserted.
                String countQuery = "SELECT COUNT(*) FROM " + table + " WHERE ip_address = ?";
                try (PreparedStatement ps = connection.prepareStatement(countQuery)) {
                    ps.setString(1, ip);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next() && rs.getInt(1) > 0) {
                        String update = "UPDATE " + table + " SET status = ?, expiration = ? WHERE ip_address = ?";
                        try (PreparedStatement upd = connection.prepareStatement(update)) {
                            upd.setString(1, statusType);
                            // null is bound both for permanent entries and for allow entries when
                            // bypass is off.
                            if (permanent || expirationTs == null) {
                                upd.setNull(2, java.sql.Types.TIMESTAMP);
                            } else {
                                upd.setTimestamp(2, expirationTs);
                            }
                            upd.setString(3, ip);
                            upd.executeUpdate();
                            upd.close();
                            rs.close();
                        }
                        return;
                    }
                }

                // New rows carry only the IP, expiration and status; every other column takes its
                // table default.
                String insertSql = "INSERT INTO " + table + " (ip_address, expiration, status) VALUES (?, ?, ?)";
                try (PreparedStatement ins = connection.prepareStatement(insertSql)) {
                    ins.setString(1, ip);
                    if (permanent || expirationTs == null) {
                        ins.setNull(2, java.sql.Types.TIMESTAMP);
                    } else {
                        ins.setTimestamp(2, expirationTs);
                    }
                    ins.setString(3, statusType);
                    ins.executeUpdate();
                    ins.close();
                }

            } catch (Exception ex) {
                log.severe("Database returned a problem! Check the error or contact support.");
                log.severe("Error: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    /**
     * Stores each service list as comma-joined text, the format that getLists splits on commas, so
     * an element that contains a comma comes back as two elements. Nothing is written when both
     * lists are null or empty.
     */
    public CompletableFuture<Void> setLists(String ip, List<String> detected, List<String> undetected) {
        return CompletableFuture.runAsync(() -> {
            if ((detected == null || detected.isEmpty())
                    && (undetected == null || undetected.isEmpty())) {
                return;
            }

            // Only non-null lists become columns, so a null list leaves its column untouched. An
            // empty list paired with a non-empty one is stored as an empty string. Insertion order
            // keeps the column names and the bound values aligned.
            Map<String, String> columns = new LinkedHashMap<>();
            if (detected != null) {
                columns.put("detected_services", String.join(",", detected));
            }
            if (undetected != null) {
                columns.put("undetected_services", String.join(",", undetected));
            }

            try (Connection conn = connection()) {
                boolean exists;
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT 1 FROM " + table + " WHERE ip_address = ? LIMIT 1")) {
                    ps.setString(1, ip);
                    exists = ps.executeQuery().next();
                    ps.close();
                }

                if (exists) {
                    // For example, when only detected is given this builds UPDATE <table> SET
                    // detected_services = ? WHERE ip_address = ?, binding the joined list and then
                    // the IP.
                    StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
                    StringJoiner setParts = new StringJoiner(", ");
                    columns.keySet().forEach(col -> setParts.add(col + " = ?"));
                    sql.append(setParts).append(" WHERE ip_address = ?");

                    try (PreparedStatement upd = conn.prepareStatement(sql.toString())) {
                        int idx = 1;
                        for (String v : columns.values()) {
                            upd.setString(idx++, v);
                        }
                        upd.setString(idx, ip);
                        upd.executeUpdate();
                        upd.close();
                    }
                } else {
                    // For example, when both lists are given this builds INSERT INTO <table>
                    // (ip_address, detected_services, undetected_services, status) VALUES (?, ?,
                    // ?, 'na').
                    StringBuilder cols = new StringBuilder("ip_address");
                    StringBuilder vals = new StringBuilder("?");

                    for (String col : columns.keySet()) {
                        cols.append(", ").append(col);
                        vals.append(", ?");
                    }
                    // status is a literal, not a placeholder, so the insert binds 1 + columns.size()
                    // values.
                    cols.append(", status");
                    vals.append(", 'na'");

                    String sql = "INSERT INTO " + table + " (" + cols + ") VALUES (" + vals + ")";
                    try (PreparedStatement ins = conn.prepareStatement(sql)) {
                        int idx = 1;
                        ins.setString(idx++, ip);
                        for (String v : columns.values()) {
                            ins.setString(idx++, v);
                        }
                        ins.executeUpdate();
                        ins.close();
                    }
                }

            } catch (Exception ex) {
                log.severe("Database returned a problem! Check the error or contact support.");
                log.severe("Error: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    /**
     * Existing rows keep their status; new rows get "na".
     */
    public CompletableFuture<Void> setStats(String ip, String country, String asn, String isp) {
        // As in addDatabase, an existing row is updated in place and otherwise a row is inserted;
        // errors are logged inside the task.
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = connection()) {
                String countQuery = "SELECT COUNT(*) FROM " + table + " WHERE ip_address = ?";
                try (PreparedStatement cs = connection.prepareStatement(countQuery)) {
                    cs.setString(1, ip);
                    ResultSet r = cs.executeQuery();
                    if (r.next() && r.getInt(1) > 0) {
                        String update = "UPDATE " + table + " SET country = ?, asn = ?, isp = ? WHERE ip_address = ?";
                        try (PreparedStatement upd = connection.prepareStatement(update)) {
                            upd.setString(1, country);
                            upd.setString(2, asn);
                            upd.setString(3, isp);
                            upd.setString(4, ip);
                            upd.executeUpdate();
                            upd.close();
                            r.close();
                        }
                    } else {
                        // The expiration is left null, so getStatus reports a row created here as
                        // "na (permanent)".
                        String insertSql = "INSERT INTO " + table
                                + " (ip_address, country, asn, isp, status) VALUES (?, ?, ?, ?, 'na')";
                        try (PreparedStatement ins = connection.prepareStatement(insertSql)) {
                            ins.setString(1, ip);
                            ins.setString(2, country);
                            ins.setString(3, asn);
                            ins.setString(4, isp);
                            ins.executeUpdate();
                            ins.close();
                        }
                    }
                }
            } catch (Exception ex) {
                log.severe("Database returned a problem! Check the error or contact support.");
                log.severe("Error: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    /**
     * Records, in epoch milliseconds, the first time an IP was seen; getPTBypass measures playtime
     * from it. An existing positive firsttime is never overwritten.
     */
    public CompletableFuture<Void> setFirst(String ip) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = connection()) {
                String c = "SELECT firsttime FROM " + table + " WHERE ip_address = ?";
                try (PreparedStatement ps = connection.prepareStatement(c)) {
                    ps.setString(1, ip);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            long first = rs.getLong(1);
                            // getLong returns 0 for SQL NULL, so rows first created by
                            // addDatabase, setLists or setStats get their first time set here.
                            if (first <= 0) {
                                String update = "UPDATE " + table + " SET firsttime = ? WHERE ip_address = ?";
                                try (PreparedStatement upd = connection.prepareStatement(update)) {
                                    upd.setLong(1, System.currentTimeMillis());
                                    upd.setString(2, ip);
                                    upd.executeUpdate();
                                    upd.close();
                                    ps.close();
                                }
                            }
                            // Returning here keeps any existing row away from the insert below,
                            // whether or not it was updated.
                            return;
                        }
                    }
                }
                // Only IPs that have no row yet reach this insert.
                String insert = "INSERT INTO " + table + " (ip_address, firsttime, status) VALUES (?, ?, 'na')";
                try (PreparedStatement ps = connection.prepareStatement(insert)) {
                    ps.setString(1, ip);
                    ps.setLong(2, System.currentTimeMillis());
                    ps.executeUpdate();
                    ps.close();
                }
            } catch (Exception ex) {
                log.severe("Database returned a problem! Check the error or contact support.");
                log.severe("Error: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    /**
     * Deletes the IP's row only when isCached returns true, so rows with a null or past expiration
     * stay in place. isCached borrows a separate connection before the delete borrows its own.
     */
    public CompletableFuture<Void> removeDatabase(String ip) {
        return CompletableFuture.runAsync(() -> {
            if (!isCached(ip)) {
                return;
            }
            try (Connection connection = connection()) {
                String query = "DELETE FROM " + table + " WHERE ip_address = ?";
                PreparedStatement s1 = connection.prepareStatement(query);
                s1.setString(1, ip);
                s1.executeUpdate();
                s1.close();
            } catch (Exception ex) {
                log.severe("Database returned a problem! Check the error or contact support.");
                log.severe("Error: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    /**
     * Deletes every row of the main table. The cache and whitelist tables are not touched.
     */
    public CompletableFuture<Void> purge() {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = connection()) {
                PreparedStatement s = connection.prepareStatement("DELETE FROM " + table);
                s.executeUpdate();
                s.close();
            } catch (Exception ex) {
                log.severe("Database returned a problem! Check the error or contact support.");
                log.severe("Error: " + ex.getMessage());
                ex.printStackTrace();
            }
        });
    }

    /**
     * Applies to the main table.
     */
    public void addColumnIfNotExists(String column, String type) {
        addColumnIfNotExists(column, type, table);
    }

    /**
     * Looks the column up through JDBC metadata, using the names as given, and adds it only when
     * no match is found. Every failure, including the ALTER itself, is swallowed without a log
     * entry, so a missing column only shows up when a later query uses it.
     */
    public void addColumnIfNotExists(String column, String type, String tableName) {
        try (Connection c = connection()) {
            try (ResultSet rs = c.getMetaData().getColumns(null, null, tableName, column)) {
                if (!rs.next()) {
                    // type is appended as raw SQL. For example, "BIGINT NULL" gives ALTER TABLE
                    // foxgate ADD COLUMN firsttime BIGINT NULL.
                    String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + column + " " + type;
                    try (Statement s = c.createStatement()) {
                        s.executeUpdate(sql);
                        log.info("[POOL] Added missing column '" + column + "' to table '" + tableName + "'");
                        s.close();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public void modifyColumn(String column, String type) {
        modifyColumn(column, type, table);
    }

    /**
     * Uses the MODIFY COLUMN form that MySQL and MariaDB accept. Success is logged at info level,
     * and any failure is swallowed without logging.
     */
    public void modifyColumn(String column, String newType, String tableName) {
        try (Connection c = connection()) {
            String sql = "ALTER TABLE " + tableName + " MODIFY COLUMN " + column + " " + newType;
            try (Statement s = c.createStatement()) {
                s.executeUpdate(sql);
                log.info("[POOL] Modified column '" + column + "' to type '" + newType + "'");
            }
        } catch (Throwable ignored) {
        }
    }
}
