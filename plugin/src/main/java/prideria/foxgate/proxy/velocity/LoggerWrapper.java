/*
 * Presents an SLF4J logger as a java.util.logging Logger, mapping FINE to debug, WARNING to warn,
 * SEVERE to error, INFO to info, and every other level to trace.
 */
package prideria.foxgate.proxy.velocity;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class LoggerWrapper extends Logger {

  private final org.slf4j.Logger logger;

  public LoggerWrapper(org.slf4j.Logger logger) {
    super("logger", null);
    this.logger = logger;
  }

  @Override
  public void log(LogRecord r) {
    // Forwards only the record's level and message text.
    log(r.getLevel(), r.getMessage());
  }

  @Override
  public void log(Level l, String m) {
    if (l == Level.FINE) {
      logger.debug(m);
    } else if (l == Level.WARNING) {
      logger.warn(m);
    } else if (l == Level.SEVERE) {
      logger.error(m);
    } else if (l == Level.INFO) {
      logger.info(m);
    } else {
      logger.trace(m);
    }
  }
}
