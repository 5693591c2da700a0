package prideria.foxgate.proxy.nukkit;

import cn.nukkit.plugin.PluginLogger;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Wrapper class to convert NukkitLogger to Java Logger.
 */

public final class LoggerWrapper extends Logger {
	private final PluginLogger logger;

	/**
	 * Constructor to get the Logger.
	 *
	 * @param logger The PluginLogger.
	 */

	public LoggerWrapper(PluginLogger logger) {
		// Named logger with no resource bundle; all output goes to the wrapped PluginLogger.
		super("NukkitPluginLogger", null);
		this.logger = logger;
	}

	/**
	 * Translate the output to the Logger class.
	 *
	 * @param record The LogRecord.
	 */

	@Override
	public void log(LogRecord record) {
		// Only level and raw message are forwarded; parameters and attached throwables are
		// dropped.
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
		// Levels are compared by identity: FINE, WARNING, SEVERE and INFO map directly, and
		// CONFIG, FINER, FINEST or custom levels fall to notice.
		if (level == Level.FINE) {
			logger.debug(message);
		} else if (level == Level.WARNING) {
			logger.warning(message);
		} else if (level == Level.SEVERE) {
			logger.error(message);
		} else if (level == Level.INFO) {
			logger.info(message);
		} else {
			logger.notice(message);
		}
	}
}
