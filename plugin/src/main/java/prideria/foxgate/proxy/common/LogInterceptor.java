package prideria.foxgate.proxy.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Intercepts and redirects specific library logging to the plugin's logging system.
 * <p>
 * This utility captures and redirects logs from:
 * <ul>
 * <li>HikariCP connection pool (database connections)</li>
 * <li>DNSJava library (DNS lookups and resolution)</li>
 * </ul>
 * 
 * <p>
 * Each logger is configured to:
 * <ul>
 * <li>Disable parent handlers to prevent duplicate logging</li>
 * <li>Remove existing handlers</li>
 * <li>Install custom handlers that redirect to the plugin's logger</li>
 * </ul>
 * 
 * <p>
 * The HikariCP handler filters to show only WARNING and SEVERE level logs,
 * while DNSJava logs are completely suppressed.
 */
public class LogInterceptor {

    /**
     * Separate once-only flags, so installing the Hikari redirect does not stop the DNS redirect
     * from installing, and the reverse.
     */
    private static final AtomicBoolean INSTALLED_HIKARI = new AtomicBoolean(false);
    private static final AtomicBoolean INSTALLED_DNS = new AtomicBoolean(false);

    /** java.util.logging holds loggers weakly, so the configured ones are kept here. */
    private static final List<Logger> CONFIGURED = new CopyOnWriteArrayList<>();

    /**
     * Redirects HikariCP connection pool logs to the plugin's logger.
     * <p>
     * Captures logs from the main HikariCP logger and its child loggers, redirecting
     * WARNING and SEVERE level messages to the plugin's logging system with a "[POOL]" prefix.
     * Lower level logs (INFO, CONFIG, etc.) are filtered out to reduce noise.
     * 
     * <p>
     * This method is idempotent and will only execute once. Subsequent calls are ignored.
     */
    public static void redirectHikari() {
        // compareAndSet lets exactly one caller through, even when calls are concurrent. The flag
        // flips before the handlers are attached, so a concurrent second caller may return before
        // installation has finished.
        if (!INSTALLED_HIKARI.compareAndSet(false, true)) return;

        // Logger names have to match the package the bundled library classes log under. A logger
        // under any other name is left alone.
        String base = "prideria.foxgate.shared.com.zaxxer.hikari";
        Logger logger = Logger.getLogger(base);

        // Without this, records would also reach the root handlers and be printed twice.
        logger.setUseParentHandlers(false);

        for (Handler h : logger.getHandlers()) {
            logger.removeHandler(h);
        }

        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Drops everything below WARNING, such as INFO messages from pool start-up.
                if (record.getLevel().intValue() < Level.WARNING.intValue()) return;

                // The raw message is forwarded as it is: parameters are not filled in and any
                // attached throwable is not passed on. Records with no message are dropped.
                String message = record.getMessage();
                if (message == null) return;

                // Only Level.SEVERE itself goes to severe. Any other level at or above WARNING is
                // logged as a warning.
                if (record.getLevel() == Level.SEVERE) {
                    SharedFunctions.logger.severe("[POOL] " + message);
                } else {
                    SharedFunctions.logger.warning("[POOL] " + message);
                }
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };

        logger.addHandler(handler);
        CONFIGURED.add(logger);

        // Each child also stops propagating and gets the same handler, so the child publishes a
        // record once. Without setUseParentHandlers(false) the record would also reach the base
        // handler and be logged twice. Child loggers not listed still propagate up to the base
        // logger's handler.
        String[] children = {
            "HikariDataSource",
            "pool.HikariPool",
            "pool.PoolBase",
            "util.DriverDataSource",
            "util.ConcurrentBag"
        };

        for (String child : children) {
            Logger childLogger = Logger.getLogger(base + "." + child);
            childLogger.setUseParentHandlers(false);

            for (Handler h : childLogger.getHandlers()) {
                childLogger.removeHandler(h);
            }

            childLogger.addHandler(handler);
            CONFIGURED.add(childLogger);
        }
    }

    /**
     * Redirects DNSJava library logs to suppress them.
     * <p>
     * Completely suppresses DNSJava logs by installing a no-op handler that
     * discards all log messages. This prevents DNS resolution logs from cluttering
     * the plugin's logging output.
     * 
     * <p>
     * This method is idempotent and will only execute once. Subsequent calls are ignored.
     * 
     * <p>
     * Affects the main DNSJava logger and its NioClient child logger.
     */
    public static void redirectDNS() {
        // Same once-only rule as redirectHikari.
        if (!INSTALLED_DNS.compareAndSet(false, true)) return;

        String base = "prideria.foxgate.shared.org.xbill.DNS";

        Logger logger = Logger.getLogger(base);
        logger.setUseParentHandlers(false);

        for (Handler h : logger.getHandlers()) {
            logger.removeHandler(h);
        }

        // Discards every record. With parent handlers off, nothing from this logger reaches any
        // other output.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {}

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };

        logger.addHandler(handler);
        CONFIGURED.add(logger);

        // Handled like the base logger. Other children keep propagating to the base logger and are
        // discarded there.
        Logger nioLogger = Logger.getLogger(base + ".NioClient");
        nioLogger.setUseParentHandlers(false);

        for (Handler h : nioLogger.getHandlers()) {
            nioLogger.removeHandler(h);
        }

        nioLogger.addHandler(handler);
        CONFIGURED.add(nioLogger);
    }
}
