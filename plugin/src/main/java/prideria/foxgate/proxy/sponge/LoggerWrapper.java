package prideria.foxgate.proxy.sponge;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Wrapper class to convert SpongeLogger to Java Logger.
 */

public final class LoggerWrapper extends Logger {
	private final org.apache.logging.log4j.Logger logger;

	/**
	 * Constructor to get the Logger.
	 *
	 * @param logger The log4j Logger.
	 */

	public LoggerWrapper(org.apache.logging.log4j.Logger logger) {
		// Named logger with no resource bundle; output goes to the wrapped log4j logger.
		super("logger", null);
		this.logger = logger;
	}

	/**
	 * Translate the output to the Logger class.
	 *
	 * @param record The LogRecord.
	 */

	@Override
	public void log(LogRecord record) {
		// Only level and raw message are forwarded; parameters and throwables are dropped.
		this.log(record.getLevel(), record.getMessage());
	}

	/**
	 * Process the level and message to translate.
	 *
	 * @param level The LoggerLevel.
	 * @param message The LoggerMessage.
	 */

	@Override
	public void log(Level level, String message) {
		// Levels are compared by identity; anything other than FINE, WARNING, SEVERE or INFO goes
		// to trace.
		if (level == Level.FINE) {
			logger.debug(message);
		} else if (level == Level.WARNING) {
			logger.warn(message);
		} else if (level == Level.SEVERE) {
			logger.error(message);
		} else if (level == Level.INFO) {
			logger.info(message);
		} else {
			logger.trace(message);
		}
	}
}
