package prideria.foxgate.proxy.common;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * This class redirects HikariCP logging (normally handled by JUL, Java Util Logging).
 * The code ensures that when HikariCP logs use JUL, it will use its own shared logger, 
 * avoiding duplicate logs
 */
public class HikariLogInterceptor {
  private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);

  public static void redirectToSharedLogger() {
    // Ensure this class is only installed once (prevents duplicate logging if it's started multiple times).
    if (!INSTALLED.compareAndSet(false, true)) {
      return;
    }

    // get jul logger
    final Logger hikari = Logger.getLogger("prideria.foxgate.shared.com.zaxxer.hikari");

    // Detach from parent loggers so each record is printed only by the handler added below, not
    // also by the root console handler.
    hikari.setUseParentHandlers(false);
    for (Handler h : hikari.getHandlers()) {
      hikari.removeHandler(h);
    }

    try {
      // Records below WARNING are dropped by the logger before reaching the handler.
      hikari.setLevel(Level.WARNING);
    } catch (Throwable ignored) {}

    hikari.addHandler(new Handler() {
      @Override public void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        // The raw message is used: parameters and any attached throwable are not included.
        String msg = record.getMessage();

        Level level = record.getLevel();
        // Any level other than SEVERE or WARNING is logged as info.
        if (level == Level.SEVERE) {
          SharedFunctions.logger.severe("[HikariCP] " + msg);
        } else if (level == Level.WARNING) {
          SharedFunctions.logger.warning("[HikariCP] " + msg);
        } else {
          SharedFunctions.logger.info("[HikariCP] " + msg);
        }
      }

      @Override public void flush() {}
      @Override public void close() throws SecurityException {}
    });
  }
}
