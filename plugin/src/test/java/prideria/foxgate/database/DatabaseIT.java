/*
 * Runs the plugin's database jobs once per database type, each type being one invocation of the
 * parameterized class with its own host, directory and tables. start writes database.yml and an H2
 * URL map, then launches the host. The ordered tests drive the host through HostRun.ask and check
 * what it stored by querying the database directly through rows and awaitRows, which retry while
 * the plugin writes in the background. The static fields carry one invocation's type, table,
 * directory and host to every test and to stop, which closes the host and drops the tables made on
 * server databases.
 */
package prideria.foxgate.database;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.AfterParameterizedClassInvocation;
import org.junit.jupiter.params.BeforeParameterizedClassInvocation;
import org.junit.jupiter.params.ParameterizedClass;
import org.junit.jupiter.params.provider.ValueSource;

import prideria.foxgate.HostRun;

/**
 * The database jobs of every type database.yml offers, on the Bukkit stand-in host, with the cache and
 * the whitelist in the database. The servers are those .ci/databases.sh starts and names in its FG_*
 * variables (the mysql type is the MySQL driver against MariaDB; custom is a PostgreSQL URL). What is
 * stored is read through the bundled JDBC drivers; H2's file is shared with the host through H2's
 * AUTO_SERVER, which h2.urlMap adds to the plugin's URL (on loopback: the host resolves no names). The
 * tables are named for this run and dropped at its end.
 */
@ParameterizedClass
@ValueSource(strings = { "h2", "mysql", "mariadb", "postgresql", "jaybird", "custom" })
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatabaseIT {
    /** Why Firebird gets no tables: the tables' SQL is not Firebird's. */
    static final String FIREBIRD = "Firebird rejects the plugin's table SQL (CREATE TABLE IF NOT EXISTS, TEXT, LIMIT)";
    // One suffix for the whole JVM: the current milliseconds in base 36, so runs that share a
    // server never meet each other's tables. A value of 1000 ms, for instance, would give "rs".
    static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    // Shared by all invocations; each type works in its own subdirectory of it, so one type's H2
    // file and configuration never meet another's.
    @TempDir
    static Path tmp;
    // Static because the per-invocation hooks are static; start overwrites them for each type, and
    // url, port, settings and rows read them.
    static String type, table;
    static Path fg;
    static HostRun host;

    /** Declares the class's parameter, the type, which start takes for every job of the invocation. */
    DatabaseIT(String type) {
    }

    @BeforeParameterizedClassInvocation
    static void start(String type) throws Exception {
        // type goes first because table, port, url and settings all read it, and url needs fg for
        // H2, so these assignments must come in this order.
        DatabaseIT.type = type;
        table = "fg_" + type + "_" + RUN;
        Path dir = tmp.resolve(type);
        fg = Files.createDirectories(dir.resolve("plugins/FoxGate"));
        // For H2, port() is 0 and settings writes no databases block.
        Files.writeString(fg.resolve("database.yml"), settings(port()));
        Path map = dir.resolve("h2urls.properties");
        try (Writer w = Files.newBufferedWriter(map)) {
            Properties p = new Properties();
            // Maps the H2 URL to the same URL with AUTO_SERVER; url(0) ignores the port for H2,
            // and the map is written for every type.
            p.put(url(0), url(0) + ";AUTO_SERVER=TRUE");
            p.store(w, null);
        }
        host = HostRun.start("standin.bukkit.BukkitHost", dir, "plugins", new String[] { "-Dh2.urlMap=" + map, "-Dh2.bindAddress=127.0.0.1" }).started();
    }

    @AfterParameterizedClassInvocation
    static void stop() throws Exception {
        host.close();
        // H2's file lies in the temporary directory and Firebird gets no tables, so only the
        // server types drop tables. They drop the run's table and those of the unreachable-server
        // and custom-URL tests (_r, _c), each with its _cache and _whitelist companion, nine
        // statements in all. IF EXISTS keeps the drop of a table a type never made from failing.
        if (!type.equals("h2") && !type.equals("jaybird"))
            for (String t : new String[] { table, table + "_r", table + "_c" })
                for (String s : new String[] { "", "_cache", "_whitelist" })
                    rows("DROP TABLE IF EXISTS " + t + s);
    }

    static String env(String name) {
        String v = System.getenv(name);
        // An unset variable fails the test at once, with the hint to source the script.
        assertNotNull(v, name + " is not set: source .ci/databases.sh first");
        return v;
    }

    static int port() {
        // H2 takes 0, as its URL has no port; mysql and mariadb share the MariaDB server, jaybird
        // has Firebird's, and postgresql and custom fall through to PostgreSQL's.
        return type.equals("h2") ? 0 : Integer.parseInt(env(switch (type) {
            case "mysql", "mariadb" -> "FG_MARIADB_PORT";
            case "jaybird" -> "FG_FIREBIRD_PORT";
            default -> "FG_POSTGRES_PORT";
        }));
    }

    /** The URL of this type's database, its server on port; for H2, the URL the plugin builds. */
    static String url(int port) {
        return switch (type) {
            // The file the plugin keeps under its folder, made absolute and normalized so it
            // equals the plugin's URL, which is the key of the H2 map.
            case "h2" -> "jdbc:h2:file:" + fg.resolve("databases/h2/h2db").toAbsolutePath().normalize();
            case "jaybird" -> "jdbc:firebirdsql://" + env("FG_DB_HOST") + ":" + port + "/" + env("FG_FIREBIRD_FILE");
            default -> "jdbc:" + (type.equals("custom") ? "postgresql" : type) + "://" + env("FG_DB_HOST") + ":" + port + "/" + env("FG_DB_NAME");
        };
    }

    /** database.yml for this type, its server on port. */
    static String settings(int port) {
        String block = switch (type) {
            case "h2" -> "";
            // custom gives only a JDBC URL, with the credentials as its query string.
            case "custom" -> "  databases:\n    custom:\n      jdbc: " + url(port) + "?user=" + env("FG_DB_USER") + "&password=" + env("FG_DB_PASSWORD") + "\n";
            // mysql and mariadb both start with m and so fill the remote block; jaybird names the
            // Firebird file as its database, and postgresql gets a block under its own name.
            default -> "  databases:\n    " + (type.startsWith("m") ? "remote" : type) + ":\n      hostname: " + env("FG_DB_HOST")
                    + "\n      port: " + port + "\n      database: " + env(type.equals("jaybird") ? "FG_FIREBIRD_FILE" : "FG_DB_NAME")
                    + "\n      username: " + env("FG_DB_USER") + "\n      password: " + env("FG_DB_PASSWORD") + "\n";
        };
        // cache_database and whitelist_database are both on, so the tests reach the cache and
        // whitelist tables. For h2 the result is only this header, with type h2 and the run's
        // table.
        return "database:\n  type: " + type + "\n  table: " + table + "\n  cache_database: true\n  whitelist_database: true\n" + block;
    }

    /** The rows sql gives, each as its columns joined by "|", read in the database itself. */
    static List<String> rows(String sql, Object... args) throws SQLException {
        boolean h2 = type.equals("h2");
        // H2 is opened with AUTO_SERVER and no credentials, matching how the host opens it, so
        // this connection and the host share the file while the host runs.
        try (Connection c = DriverManager.getConnection(url(port()) + (h2 ? ";AUTO_SERVER=TRUE" : ""),
                h2 ? "" : env("FG_DB_USER"), h2 ? "" : env("FG_DB_PASSWORD")); PreparedStatement ps = c.prepareStatement(sql)) {
            // The arguments bind in order to the 1-based placeholders.
            for (int i = 0; i < args.length; i++)
                ps.setObject(i + 1, args[i]);
            List<String> out = new ArrayList<>();
            // execute is true only when there is a result set, so DROP and INSERT statements give
            // an empty list.
            if (ps.execute())
                try (ResultSet r = ps.getResultSet()) {
                    while (r.next()) {
                        StringJoiner j = new StringJoiner("|");
                        for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
                            j.add(String.valueOf(r.getObject(i)));
                        out.add(j.toString());
                    }
                }
            return out;
        }
    }

    /** Waits until sql gives the expected rows, as the plugin writes (and creates tables) after it answers. */
    static void awaitRows(List<String> expected, String sql, Object... args) throws Exception {
        for (int i = 0;; i++) {
            Object got;
            try {
                got = rows(sql, args);
            } catch (SQLException e) {
                // A failure, such as a table not created yet, is kept as the result; it never
                // equals the expected list, so the loop retries instead of failing at once.
                got = e;
            }
            if (expected.equals(got)) return;
            // The check runs before each sleep: i from 0 to 100 makes 101 queries and 100 pauses
            // of 100 ms, about ten seconds, before the last failure reports what was read.
            assertTrue(i < 100, sql + " gives " + got + ", not " + expected);
            Thread.sleep(100);
        }
    }

    @Test
    @Order(1)
    void startConnectsAndCreatesTheTables() throws Exception {
        // The connection is checked before the Firebird assumption, so jaybird still proves the
        // plugin connects even though it gets no tables.
        assertTrue(host.seen("\\[POOL\\] Connected to the database, working with it now\\."), host.output());
        assumeFalse(type.equals("jaybird"), FIREBIRD);
        assertFalse(host.seen("Database cannot be connected|Failed to (get|save) cache"), host.output());
        // COUNT(*) reads as "0" on every driver through String.valueOf, which shows that each
        // table exists and starts empty.
        awaitRows(List.of("0"), "SELECT COUNT(*) FROM " + table);
        awaitRows(List.of("0"), "SELECT COUNT(*) FROM " + table + "_cache");
    }

    @Test
    @Order(2)
    void loginStoresTheAddressWithStatsAndStatus() throws Exception {
        assumeFalse(type.equals("jaybird"), FIREBIRD);
        host.ask("join Steve 81.2.69.160", "ALLOWED Steve");
        // Only a stored allow row with an expiration set counts; N/A is what the test expects for
        // country and ASN on this address.
        awaitRows(List.of("allow|N/A|N/A"), "SELECT status, country, asn FROM " + table
                + " WHERE ip_address = ? AND expiration IS NOT NULL", "81.2.69.160");
    }

    @Test
    @Order(3)
    void commandsStoreAndClearTheStatus() throws Exception {
        assumeFalse(type.equals("jaybird"), FIREBIRD);
        // Shared by both adds and the remove. The second add uses another address, so the row it
        // awaits can only come from the reconnected pool.
        String query = "SELECT status FROM " + table + " WHERE ip_address = ?";
        host.ask("foxgate add 81.2.69.162 deny", "81\\.2\\.69\\.162 has been added to the dabatase!");
        awaitRows(List.of("deny"), query, "81.2.69.162");
        host.ask("join Eve 81.2.69.162", "DENIED Eve: .*81\\.2\\.69\\.162");
        host.ask("foxgate status 81.2.69.162", "Viewing status of 81\\.2\\.69\\.162");
        // The status reply spans several lines: ask matches its header, and next waits for the
        // status line after it.
        host.next("Status: Blocked\\.");
        host.ask("foxgate remove 81.2.69.162", "81\\.2\\.69\\.162 has been removed from the database!");
        // An empty list, because remove deletes the row instead of changing its status.
        awaitRows(List.of(), query, "81.2.69.162");
        host.ask("foxgate db purge", "The database has been purged\\.");
        // purge empties the whole table, Steve's row from the previous test included, so the count
        // falls to 0.
        awaitRows(List.of("0"), "SELECT COUNT(*) FROM " + table);
        host.ask("foxgate db reconnect", "The database was reconnected to\\.");
        host.ask("foxgate add 81.2.69.163 deny", "81\\.2\\.69\\.163 has been added");
        awaitRows(List.of("deny"), query, "81.2.69.163");
    }

    @Test
    @Order(4)
    void cacheKeepsTheNamesSeenOnAnAddress() throws Exception {
        assumeFalse(type.equals("jaybird"), FIREBIRD);
        host.ask("join Al 81.2.69.180", "ALLOWED Al");
        // until Al's address is stored as allowed, another login from it is told to wait for the scan
        awaitRows(List.of("allow"), "SELECT status FROM " + table + " WHERE ip_address = ?", "81.2.69.180");
        host.ask("join Bo 81.2.69.180", "ALLOWED Bo");
        // The cache holds one row per name seen on the address, read here in name order.
        awaitRows(List.of("Al", "Bo"), "SELECT username FROM " + table + "_cache WHERE ip = ? ORDER BY username", "81.2.69.180");
        host.ask("foxgate alts 81.2.69.180", "Viewing Alts of 81\\.2\\.69\\.180");
        // The two lines may come in either order, so each next call accepts either name and the
        // check after them needs both.
        String alts = host.next("▪ (Al|Bo) - Last connection") + host.next("▪ (Al|Bo) - Last connection");
        assertTrue(alts.contains("Al - ") && alts.contains("Bo - "), alts);
    }

    @Test
    @Order(5)
    void whitelistLivesInTheDatabase() throws Exception {
        // No Firebird assumption here: the pattern entry is checked on every type, before the part
        // that needs the database whitelist.
        host.ask("foxgate whitelist add 130.185.255.* permanent", "was whitelisted");
        // Matching either outcome lets the assertion print the host output when the login was
        // denied.
        assertTrue(host.ask("join Una 130.185.255.42", "(ALLOWED|DENIED) Una").contains("ALLOWED"), host.output()); // by a pattern
        host.ask("foxgate whitelist remove 130.185.255.*", "was unwhitelisted");
        if (List.of("h2", "jaybird").contains(type)) { // the code keeps these types' whitelist in its file
            assertTrue(host.seen("\\[TIP\\] You're trying to use Whitelist based in Database model\\."), host.output());
            return;
        }
        String wl = table + "_whitelist";
        host.ask("foxgate whitelist add Wendy trusted builder 1d", "Wendy was whitelisted .* type Name for ");
        // The loop stops at the first reply that is not "already", waiting 100 ms between tries,
        // for at most 50 tries.
        for (int i = 0; i < 50 && host.ask("foxgate whitelist add 130.185.255.41 permanent", // the pattern's removal may still run
                "130\\.185\\.255\\.41 (was whitelisted .* type IP for permanent|is already)").contains("already"); i++)
            Thread.sleep(100);
        // Name and address entries are separate rows, each with the other column null; the address
        // entry was given no reason and stores N/A.
        awaitRows(List.of("130.185.255.41|null|N/A", "null|Wendy|trusted builder"), "SELECT ip, name, reason FROM " + wl + " ORDER BY reason");
        // The database itself, outside the plugin, refuses a second row for Wendy.
        assertThrows(SQLException.class, () -> rows("INSERT INTO " + wl + " (name, reason) VALUES (?, ?)", "Wendy", "twice"));
        host.ask("foxgate whitelist info Wendy", "Reason: trusted builder");
        host.ask("join Wendy 130.185.255.40", "ALLOWED Wendy"); // a refused range, passed by name
        host.ask("join Ivy 130.185.255.41", "ALLOWED Ivy"); // and by address
        host.ask("foxgate whitelist remove Wendy", "Wendy was unwhitelisted");
        // Removing the name leaves only the address row.
        awaitRows(List.of("130.185.255.41"), "SELECT ip FROM " + wl);
        host.ask("foxgate whitelist info Wendy", "Wendy isn.*t saved in the whitelist in type Name");
        host.ask("foxgate whitelist purge", "The whitelist has been purged\\.");
        awaitRows(List.of("0"), "SELECT COUNT(*) FROM " + wl);
    }

    @Test
    @Order(6)
    void unreachableServerIsLoggedAndReconnectConnectsAndLoadsTheCacheAndWhitelist() throws Exception {
        assumeFalse(type.equals("h2"), "H2 is embedded: it has no server to be down");
        // A second host in its own directory, first started with a configuration pointing at an
        // unreachable port.
        Path dir = tmp.resolve(type + "-down"), yml = Files.createDirectories(dir.resolve("plugins/FoxGate")).resolve("database.yml");
        String own = table + "_r"; // tables that only this run creates
        Files.writeString(yml, settings(1).replace(table, own)); // nothing listens on port 1
        try (HostRun down = HostRun.start("standin.bukkit.BukkitHost", dir)) {
            // The failure is logged in two lines, and the updater's scan that follows shows the
            // host goes on starting without a database.
            down.next("\\[POOL\\] Database cannot be connected!");
            down.next("\\[POOL\\] Error: ");
            down.next("\\[UPDATER\\] Scanning");
            // The right port is written back, and reload reads it before reconnect opens a new
            // instance, as its log line shows.
            Files.writeString(yml, settings(port()).replace(table, own));
            down.ask("foxgate reload", "The configuration file has been reloaded\\.");
            down.ask("foxgate db reconnect", "\\[POOL\\] Trying to connect to the database\\.\\.\\. \\(new instance\\)");
            down.next("\\[POOL\\] Connected to the database, working with it now\\.");
            down.next("The database was reconnected to\\.");
            // The Firebird assumption comes after the reconnect, so jaybird still proves the
            // recovery.
            assumeFalse(type.equals("jaybird"), FIREBIRD);
            down.ask("foxgate whitelist add Zed", "Zed was whitelisted");
            // The whitelist and then the cache reach the _r tables, which were created only once
            // the reconnect succeeded.
            awaitRows(List.of("Zed"), "SELECT name FROM " + own + "_whitelist");
            down.ask("join Zoe 81.2.69.190", "ALLOWED Zoe");
            awaitRows(List.of("Zoe"), "SELECT username FROM " + own + "_cache");
        }
    }

    @Test
    @Order(7)
    void customUrlTakesTheDialectOfItsSubprotocolInAnyCase() throws Exception {
        // Only these two types have drivers for the spellings tested here.
        assumeTrue(List.of("mysql", "jaybird").contains(type), "custom URLs of these types' drivers: jdbc:MySQL and jdbc:firebirdsql");
        Path dir = tmp.resolve(type + "-custom"), yml = Files.createDirectories(dir.resolve("plugins/FoxGate")).resolve("database.yml");
        // For mysql the replace puts the subprotocol in mixed case; the Firebird URL holds no
        // jdbc:mysql: and stays as it is. The credentials go in the query string.
        String own = table + "_c", url = url(port()).replace("jdbc:mysql:", "jdbc:MySQL:") + "?user=" + env("FG_DB_USER") + "&password=" + env("FG_DB_PASSWORD");
        Files.writeString(yml, "database:\n  type: custom\n  table: " + own + "\n  cache_database: true\n  whitelist_database: true\n  databases:\n    custom:\n      jdbc: " + url + "\n");
        try (HostRun custom = HostRun.start("standin.bukkit.BukkitHost", dir).started()) {
            if (type.equals("jaybird")) { // the Firebird dialect's table SQL reaches Firebird, which rejects it as for the jaybird type
                assertTrue(custom.seen("Error: .*Token unknown"), custom.output());
                return;
            }
            custom.ask("foxgate whitelist add Zed", "Zed was whitelisted");
            // A whitelist row in the _c table shows the mixed-case subprotocol still led to table
            // SQL the server accepts.
            awaitRows(List.of("Zed"), "SELECT name FROM " + own + "_whitelist");
        }
    }
}
