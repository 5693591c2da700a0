package prideria.foxgate.proxy.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The libraries are bundled, relocated, in the plugin jar. This checks that each one loads from
 * the plugin's class loader, through one class of each.
 */
public class DownloadLibraries {

    /**
     * Library name and a class of it. The names already carry the relocation prefix, written as
     * plain strings so the build leaves them alone.
     */
    private static final String[][] LIBRARIES = {
        {"Gson", "prideria.foxgate.shared.com.google.gson.Gson"},
        {"Adventure API", "prideria.foxgate.shared.net.kyori.adventure.text.Component"},
        {"Adventure MiniMessage", "prideria.foxgate.shared.net.kyori.adventure.text.minimessage.MiniMessage"},
        {"Adventure Legacy", "prideria.foxgate.shared.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer"},
        {"Adventure Gson", "prideria.foxgate.shared.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer"},
        {"Adventure BungeeCord", "prideria.foxgate.shared.net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer"},
        {"Caffeine", "prideria.foxgate.shared.com.github.benmanes.caffeine.cache.Caffeine"},
        {"HikariCP", "prideria.foxgate.shared.com.zaxxer.hikari.HikariDataSource"},
        {"SLF4J", "prideria.foxgate.shared.org.slf4j.LoggerFactory"},
        {"SLF4J JUL", "prideria.foxgate.shared.org.slf4j.jul.JULServiceProvider"},
        {"DNSJava", "prideria.foxgate.shared.org.xbill.DNS.Lookup"},
        {"MaxMind DB", "prideria.foxgate.shared.com.maxmind.db.Reader"},
        {"SnakeYAML", "prideria.foxgate.shared.org.yaml.snakeyaml.Yaml"},
        {"Okaeri Configs", "prideria.foxgate.shared.eu.okaeri.configs.OkaeriConfig"},
        {"H2", "prideria.foxgate.shared.org.h2.Driver"},
        {"MySQL", "prideria.foxgate.shared.com.mysql.cj.jdbc.Driver"},
        {"MariaDB", "prideria.foxgate.shared.org.mariadb.jdbc.Driver"},
        {"PostgreSQL", "prideria.foxgate.shared.org.postgresql.Driver"},
        {"Jaybird", "prideria.foxgate.shared.org.firebirdsql.jdbc.FBDriver"}
    };

    public volatile boolean failed = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Completes once every library was checked; failed is then set if any did not load.
     */
    public CompletableFuture<Void> checkLibraries(boolean log) {
        return CompletableFuture.runAsync(() -> {
            ClassLoader loader = DownloadLibraries.class.getClassLoader();
            for (String[] lib : LIBRARIES) {
                try {
                    Class.forName(lib[1], false, loader);
                    if (log) SharedFunctions.logger.info("[LIBRARIES] Loaded " + lib[0] + ".");
                } catch (Throwable t) {
                    failed = true;
                    SharedFunctions.logger.severe("[LIBRARIES] Could not load " + lib[0] + ": " + t);
                }
            }
        }, executor);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
