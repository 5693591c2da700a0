/*
 * Holds the database settings as a tree of config sections: a root with one "database" key, a
 * section with the backend type, table name and two storage flags, a group of per-backend
 * connection sections, and a connection-pool section. Callers reach a value by chaining getters
 * from getConfiguration; for example, getConfiguration().getDatabases().getRemote().getPort()
 * yields 3306 with the defaults. Every setting is a private static field, so all instances of a
 * section class share one set of values, and each getter just returns the current static value.
 * Nothing in these classes validates a value or checks one setting against another.
 */
package prideria.foxgate.proxy.common;

import java.util.LinkedHashMap;
import java.util.Map;

import prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comment;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Comments;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.CustomKey;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.Header;
import prideria.foxgate.shared.eu.okaeri.configs.annotation.TargetType;

@Header({
  "     ___      _        _",
  "    /   \\__ _| |_ __ _| |__   __ _ ___  ___",
  "   / /\\ / _` | __/ _` | '_ \\ / _` / __|/ _ \\",
  "  / /_// (_| | || (_| | |_) | (_| \\__ \\  __/",
  " /___,' \\__,_|\\__\\__,_|_.__/ \\__,_|___/\\___|",
  " ",
  "Configure a database for use.",
  " ",
  "❓ Has questions? Join to the discord server:",
  "- https://discord.community.example/",
  "- https://discord.support.example/"
})

public class DatabaseConfig extends OkaeriConfig {
        // The key name is set explicitly here. Because the field is static, every DatabaseConfig
        // instance and every call to getConfiguration see the same DatabaseSection object, so a
        // change made through one instance is visible through all of them.
        @CustomKey("database")
        private static DatabaseSection database = new DatabaseSection();

        // This is an instance method that returns the shared static section. The field starts as a
        // freshly built DatabaseSection, so a caller gets a non-null section even before anything
        // has been loaded into it.
        public DatabaseSection getConfiguration() {
                return database;
        }

        // This is the middle level of the tree. It names the backend and table, carries the cache
        // and whitelist flags, and owns the databases and poolsettings sub-sections, which are
        // reached through getDatabases and getPool. The first construction initializes the class's
        // static fields in declaration order, and that also builds the DatabaseSettings and
        // PoolSettings instances.
        public static class DatabaseSection extends OkaeriConfig {

                /**
                 * The type is a free string that defaults to "H2". This class does not compare it
                 * with the listed names or normalize its case, so deciding what "mariadb",
                 * "MariaDB" or an unknown value means is left to whatever reads getType.
                 */
                @Comments({@Comment(""), @Comment({
                        "⚙ Determine the type of DataBase will be used.",
                        "- Available options in type.",
                        "  All options use HikariCP for better performance.",
                        " ",
                        " |=> MySQL",
                        " |=> MariaDB",
                        " |=> PostgreSQL",
                        " |=> H2",
                        " |=> JayBird",
                        " |=> Custom",
                        " ",
                        " -----------------------------------------------------------------------------",
                        "     Type\t  |   Stability\t| Performance | Support | Popularity | Concurrence |",
                        " -----------------------------------------------------------------------------",
                        "   MariaDB\t  |      4⭐\t    |     4⭐\t  |    5⭐\t|     5⭐\t |     5⭐",
                        "    MySQL\t  |      4⭐\t    |     4⭐\t  |    5⭐\t|     5⭐\t |     4⭐",
                        "  PostgreSQL |      5⭐\t    |     5⭐\t  |    4⭐\t|     3⭐\t |     5⭐",
                        "      H2\t  |      2⭐\t    |     4⭐\t  |    3⭐\t|     2⭐\t |     1⭐",
                        "    Jaybird  |      2⭐\t    |     2⭐\t  |    1⭐\t|     1⭐\t |     1⭐",
                        " ",
                        "📚 Note: In case you change this configuration and your server is",
                        "already started, use the command \"/foxgate db reconnect\" to restart",
                        "your database without restarting plugin or server. Always remember do",
                        "\"/foxgate reload\" before using this command to apply."
                })})
                private static String type = "H2";

                /**
                 * The table name defaults to "foxgate" and is returned exactly as stored, with no
                 * trimming or character checks in this class.
                 */
                @Comments({@Comment(""), @Comment({
                        "🔩 Set the table's name inside the DataBase.",
                        "- Modify in case you want mantain older stats while using another",
                        "  new. This can also help in case a conflict occurrs.",
                        " ",
                        "📚 Note: If you want restore older stats used in Older versions",
                        "of FoxGate (1.0.5-pre4 or older), use the next: ",
                        "  - 'vpn_cache'"
                })})
                private static String table = "foxgate";

                /**
                 * This flag defaults to false. It is read through getCache rather than through a
                 * getter named after the key, so searching for the key name alone will not find
                 * its reader.
                 */
                @Comments({@Comment(""), @Comment({
                        "🔩 Save the cache inside the database instead of a file?",
                        "- Use this only if you want to use multi-proxy or you're sure",
                        "  this will don't cause problems with your database."
                })})
                private static boolean cache_database = false;

                /**
                 * This flag defaults to false and is read through getWhitelist. This class does
                 * not tie it to the type, so setting it to true alongside "H2" is not rejected
                 * here.
                 */
                @Comments({@Comment(""), @Comment({
                        "🔩 Enable whitelist based in DataBase?",
                        "- Set this feature to enabled in case you want to save",
                        "  whitelist IP's/names in a database instead of a file.",
                        "  Extremely recommended for Multi-Proxy.",
                        " ",
                        "📚 Note: Available only in MySQL, MariaDB and PostgreSQL."
                })})
                private static boolean whitelist_database = false;

                public String getType() {
                        return type;
                }

                public String getTable() {
                        return table;
                }

                public boolean getCache() {
                        return cache_database;
                }

                public boolean getWhitelist() {
                        return whitelist_database;
                }

                /**
                 * Java allows this method to refer to the databases field even though the field is
                 * declared further down. The method returns the one shared DatabaseSettings
                 * instance.
                 */
                public DatabaseSettings getDatabases() {
                        return databases;
                }

                /**
                 * This returns the single shared PoolSettings object with the pool's size and
                 * timing values. It is distinct from the boolean of the same name inside
                 * CustomConfig.
                 */
                public PoolSettings getPool() {
                        return poolsettings;
                }

                /*
                 * Per-database settings
                 */

                @Comments({@Comment(""), @Comment(
                        "Configure your settings for each database type."
                )})
                private static DatabaseSettings databases = new DatabaseSettings();

                /**
                 * This class groups one section per backend, and the five getters return those
                 * static sections. No section is named separately for MySQL or MariaDB;
                 * RemoteConfig is the only one with MySQL-style defaults, such as port 3306.
                 */
                public static class DatabaseSettings extends OkaeriConfig {

                        public CustomConfig getCustom() {
                                return custom;
                        }

                        public H2Config getH2() {
                                return h2;
                        }

                        public RemoteConfig getRemote() {
                                return remote;
                        }

                        /**
                         * The getter name is shortened, but it returns the section stored under
                         * the postgresql key.
                         */
                        public PostgresConfig getPostgre() {
                                return postgresql;
                        }

                        public JaybirdConfig getJaybird() {
                                return jaybird;
                        }

                        @Comments({@Comment(""), @Comment({
                                "Custom section. Use this only if YOU'RE REALLY",
                                "SURE THAT YOU CAN SETUP BY YOURSELF A DATABASE."
                        })})
                        private static CustomConfig custom = new CustomConfig();

                        /**
                         * This section holds only a raw JDBC URL and a flag. Unlike the other
                         * backend sections it has no host, port or credential fields, so any such
                         * details have to be written into the URL itself.
                         */
                        public static class CustomConfig extends OkaeriConfig {
                                @Comment("Determine here the JDBC URL.")
                                private static String jdbc = "";

                                /**
                                 * This boolean has the same name as DatabaseSection.poolsettings
                                 * but is a separate field in another class. usePoolSettings returns this
                                 * flag, not the PoolSettings object.
                                 */
                                @Comment("Use PoolSettings by HikariCP?")
                                private static boolean poolsettings = true;

                                /**
                                 * The URL is returned unchanged, with no parsing or prefix checks.
                                 */
                                public String getJDBC() {
                                        return jdbc;
                                }

                                public boolean usePoolSettings() {
                                        return poolsettings;
                                }
                        }

                        /*
                         * H2 settings
                         */

                        @Comments({@Comment(""), @Comment(
                                "H2"
                        )})
                        private static H2Config h2 = new H2Config();

                        /**
                         * This section holds only a file name, which defaults to "h2db". No
                         * directory or extension is added here, so turning it into a file location
                         * is up to whatever calls getFile.
                         */
                        public static class H2Config extends OkaeriConfig {

                                private static String file = "h2db";

                                public String getFile() {
                                        return file;
                                }
                        }

                        /*
                         * MySQL / MariaDB settings
                         */

                        @Comments({@Comment(""), @Comment(
                                "MariaDB/MySQL databases type. Edit here."
                        )})
                        private static RemoteConfig remote = new RemoteConfig();

                        /**
                         * This section holds the host and credentials, with defaults of localhost,
                         * port 3306, database foxav_db and user root. It also holds an open map of
                         * extra connection properties, whose keys are plain strings that this
                         * class passes through without checking.
                         */
                        public static class RemoteConfig extends OkaeriConfig {
                                @Comment("Set credentials of your database.")
                                private static String hostname = "localhost";
                                private static int port = 3306;
                                private static String database = "foxav_db";
                                private static String username = "root";
                                private static String password = "password123";

                                @Comments({@Comment(""), @Comment({
                                        "Custom properties for advanced users.",
                                        "Add any additional properties to fine-tune the connection.",
                                        " ",
                                        "📚 Note: These propieties are based for the usage",
                                        "of MariaDB, which it's better than MySQL. Consider",
                                        "using MariaDB for better results."
                                })})
                                
                                @TargetType(Map.class)
                                private static Map<String, String> properties = new LinkedHashMap<>();
                                {
                                        // Each construction of a RemoteConfig runs this instance
                                        // initializer and puts these seven entries into the static
                                        // map shared by all instances. LinkedHashMap keeps them in
                                        // first-insertion order, and a put on a key that is
                                        // already present replaces its value instead of adding a
                                        // second entry. The map therefore never holds a key twice,
                                        // but each new construction resets these seven keys to the
                                        // values shown.
                                        properties.put("sslMode", "disabled");
                                        properties.put("requireSSL", "false");
                                        properties.put("verifyServerCertificate", "false");
                                        properties.put("autoReconnect", "true");
                                        properties.put("useUnicode", "true");
                                        properties.put("characterEncoding", "utf8");
                                        properties.put("serverTimezone", "UTC");
                                }

                                public String getHostname() {
                                        return hostname;
                                }

                                public int getPort() {
                                        return port;
                                }

                                public String getDatabase() {
                                        return database;
                                }

                                public String getUsername() {
                                        return username;
                                }

                                public String getPassword() {
                                        return password;
                                }

                                /**
                                 * This returns the live static map, not a copy. A caller that
                                 * adds, removes or changes entries alters what every later reader
                                 * of getProperties sees.
                                 */
                                public Map<String, String> getProperties() {
                                        return properties;
                                }
                        }

                        /*
                         * PostgreSQL settings
                         */

                        @Comments({@Comment(""), @Comment(
                                "PostgreSQL database type. Edit here."
                        )})
                        private static PostgresConfig postgresql = new PostgresConfig();

                        /**
                         * This section has the same host and credential fields as RemoteConfig,
                         * with port 5432 and user postgres as defaults. Instead of a free-form
                         * property map it nests a PostgresSettings section, so its connection
                         * options are a fixed set of five typed keys.
                         */
                        public static class PostgresConfig extends OkaeriConfig {
                                @Comment("Set credentials of your database.")
                                private static String hostname = "localhost";
                                private static int port = 5432;
                                private static String database = "foxav_db";
                                private static String username = "postgres";
                                private static String password = "password123";

                                @Comments({@Comment(""), @Comment({
                                        "Database connection settings for PostgreSQL.",
                                        "- Adjust these properties to optimize the connection with your PostgreSQL."
                                })})

                                private static PostgresSettings settings = new PostgresSettings();

                                public String getHostname() {
                                        return hostname;
                                }

                                public int getPort() {
                                        return port;
                                }

                                public String getDatabase() {
                                        return database;
                                }

                                public String getUsername() {
                                        return username;
                                }

                                public String getPassword() {
                                        return password;
                                }

                                public PostgresSettings getSettings() {
                                        return settings;
                                }
                        }

                        /**
                         * Although it is declared beside PostgresConfig inside DatabaseSettings,
                         * this section is not returned by any DatabaseSettings getter; within this
                         * class it is reached only through PostgresConfig.getSettings.
                         */
                        public static class PostgresSettings extends OkaeriConfig {
                                @Comment({
                                    "Enables or disables SSL for secure connections.",
                                    "- It is highly recommended to set this to true if your server supports SSL."
                                })
                                private static boolean ssl = false;

                                /**
                                 * This value is spelled "UTF-8", whereas the RemoteConfig property
                                 * map uses "utf8" for its characterEncoding entry. Each string
                                 * goes to its own section's reader, so the two are never compared.
                                 */
                                @Comment({
                                    "Defines the character encoding for the database connection.",
                                    "- Use \"UTF-8\" to handle multilingual data and ensure compatibility."
                                })
                                private static String characterEncoding = "UTF-8";

                                @Comment({"DKeeps idle connections alive."})
                                private static boolean tcpKeepAlive = true;

                                @Comment({"Application name for debugging or monitoring purposes."})
                                private static String applicationName = "FoxGate";

                                @Comment({"Enables optimized binary transfer for certain data types."})
                                private static boolean binaryTransfer = true;

                                /**
                                 * SSL defaults to false, and the flag is returned as stored.
                                 */
                                public boolean getSSL() {
                                        return ssl;
                                }

                                public String getCharacterEncoding() {
                                        return characterEncoding;
                                }

                                public boolean getTcpKeepAlive() {
                                        return tcpKeepAlive;
                                }

                                public String getApplicationName() {
                                        return applicationName;
                                }

                                public boolean getBinaryTransfer() {
                                        return binaryTransfer;
                                }
                        }

                        /*
                         * Jaybird settings
                         */

                        @Comments({@Comment(""), @Comment(
                                "Jaybird settings. Experimental database type."
                        )})
                        private static JaybirdConfig jaybird = new JaybirdConfig();

                        /**
                         * This section has host, port and credential fields only, with port 3050
                         * as the default and a file-style database name. Unlike RemoteConfig and
                         * PostgresConfig it has neither a property map nor a nested settings
                         * section.
                         */
                        public static class JaybirdConfig extends OkaeriConfig {
                                @Comment("Set credentials of your database.")
                                private static String hostname = "localhost";
                                private static int port = 3050;
                                private static String database = "FoxGate.fdb";
                                private static String username = "foxgate";
                                private static String password = "";

                                public String getHostname() {
                                        return hostname;
                                }

                                public int getPort() {
                                        return port;
                                }

                                public String getDatabase() {
                                        return database;
                                }

                                public String getUsername() {
                                        return username;
                                }

                                public String getPassword() {
                                        return password;
                                }
                        }
                }

                /*
                 * PoolSettings
                 */

                @Comments({@Comment(""), @Comment(
                    "Setup your pool configuration for HikariCP."
                )})
                private static PoolSettings poolsettings = new PoolSettings();
                
                /**
                 * The pool sizes are ints, and the four durations are longs in milliseconds. The
                 * defaults convert as follows: idleTimeout and keepaliveTime are 600000 ms, which
                 * is 600 s or 10 minutes; maximumLifetime is 1500000 ms, or 25 minutes;
                 * connectionTimeout is 5000 ms, or 5 seconds. Nothing here enforces minimumIdle at
                 * or below maximumPoolSize, or keepaliveTime below maximumLifetime. The defaults
                 * happen to satisfy both, since 2 is at most 10 and 600000 is below 1500000.
                 */
                public static class PoolSettings extends OkaeriConfig {
                    @Comments({@Comment(""), @Comment({
                        "The maximum number of connections in the connection pool.",
                        "- Determines the upper limit of active database connections that can be managed simultaneously.",
                        "- Setting this too high can overload your database server, while setting it too low can cause delays.",
                        "Example:",
                        "  If your server has high traffic and the database can handle it, set this to 10 or higher.",
                        "⭐ Recommended: 10",
                        "📚 https://github.com/brettwooldridge/HikariCP/wiki/About-Pool-Sizing"
                    })})
        
                    private static int maximumPoolSize = 10;
    
                    /**
                     * The default of 2 against a maximum of 10 leaves up to 8 connections that are
                     * opened only as demand rises. Setting both values to 10 would keep every
                     * connection open all the time.
                     */
                    @Comments({@Comment(""), @Comment({
                        "Minimum number of idle connections to maintain in the pool.",
                        "- The pool will try to maintain this number of idle (inactive) connections ready for use.",
                        "- Setting this equal to 'maximum-pool-size' creates a fixed-size connection pool,",
                        "  ensuring consistent resource allocation.",
                        "Example:",
                        "  For a server with occasional traffic spikes, set this to half of 'maximum-pool-size'.",
                        "⭐ Recommended: 2",
                        "📚 https://github.com/brettwooldridge/HikariCP/wiki/About-Pool-Sizing"
                    })})
    
                    private static int minimumIdle = 2;
    
                    /**
                     * With the defaults, an idle connection is closed after 600000 ms, which is
                     * the same interval as the keepalive ping declared below.
                     */
                    @Comments({@Comment(""), @Comment({
                        "Sets the maximum time an idle connection can remain in the pool before being automatically closed.",
                        "- Connections that remain idle for longer than the configured value will be removed from the pool",
                        "  and replaced with new connections as needed.",
                        "- This is useful to free up resources and keep connections \"fresh\" avoiding possible problems with",
                        "  stale connections.",
                        "Example:",
                        "  For a server with occasional traffic spikes, set this to half of 'maximum-pool-size'.",
                        "⭐ Recommended: 600000 (10 minutes)"
                    })})
    
                    private static long idleTimeout = 600000L;

                    /**
                     * The default works out as 1500000 / 60000 = 25 minutes, which is 2.5 times
                     * the 10-minute idle timeout above.
                     */
                    @Comments({@Comment(""), @Comment({
                        "Maximum lifetime of a connection in the pool, in milliseconds.",
                        "- Connections older than this value will be closed and replaced.",
                        "- This prevents stale connections from lingering indefinitely and reduces database timeout issues.",
                        "- Should be at least 30 seconds less than the timeout imposed by the database itself.",
                        "Example:",
                        "  If your database timeout is 30 minutes, set this value to 25 minutes (1500000 ms).",
                        "⭐ Recommended: 1500000 (25 minutes)"
                    })})

                    private static long maximumLifetime = 1500000L;

                    /**
                     * The default of 600000 ms is 900000 ms below maximumLifetime, and it sits
                     * well inside the lower and upper bounds given in the key's comment.
                     */
                    @Comments({@Comment(""), @Comment({
                        "Frequency of pings to keep the connection alive, in milliseconds.",
                        "- This prevents connections from being closed due to inactivity (common in many databases or firewalls).",
                        "- Must be less than 'maximum-lifetime' and greater than 30 seconds (30000 ms).",
                        "Example:",
                        "  For long-running servers, a value of 10 minutes (600000 ms) is generally ideal.",
                        "⭐ Recommended: 600000 (10 minutes)"
                    })})

                    private static long keepaliveTime = 600000L;

                    /**
                     * The default of 5000 ms is the longest a caller waits for a free connection
                     * before getting an exception. It is the smallest of the four durations by a
                     * factor of 120 compared with the 10-minute values.
                     */
                    @Comments({@Comment(""), @Comment({
                        "The maximum time in milliseconds to wait for a connection from the pool.",
                        "- If no connection is available within this time, an exception will be thrown.",
                        "- Setting a low value ensures responsiveness but may cause issues under heavy load.",
                        "Example:",
                        "  For most databaases, a value between 3-5 seconds (3000-5000 ms) is ideal.",
                        "⭐ Recommended: 5000 (5 seconds)"
                    })})

                    private static long connectionTimeout = 5000L;

                    /**
                     * These getters return the stored numbers with no unit conversion or clamping,
                     * so callers receive counts for the two int values and milliseconds for the
                     * four long values.
                     */
                    public int getMaximumPoolSize() {
                        return maximumPoolSize;
                    }

                    public int getMinimumIdle() {
                        return minimumIdle;
                    }

                    public long getIdleTimeout() {
                        return idleTimeout;
                    }

                    public long getMaximumLifetime() {
                        return maximumLifetime;
                    }

                    public long getKeepaliveTime() {
                        return keepaliveTime;
                    }

                    public long getConnectionTimeout() {
                        return connectionTimeout;
                    }
                }
        }
}
