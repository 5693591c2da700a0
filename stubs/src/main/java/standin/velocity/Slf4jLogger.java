package standin.velocity;

import org.apache.logging.log4j.LogManager;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Stand-in for the slf4j binding to log4j2 that Velocity ships: the slf4j Logger Velocity gives a
 * plugin, logging through the log4j2 logger of the same name.
 */
final class Slf4jLogger extends LegacyAbstractLogger {
    private final transient org.apache.logging.log4j.Logger log;

    Slf4jLogger(String name) {
        this.name = name;
        this.log = LogManager.getLogger(name);
    }

    @Override
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    @Override
    protected String getFullyQualifiedCallerName() {
        return null;
    }

    @Override
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String msg, Object[] args, Throwable t) {
        // The marker is dropped here, whereas the log4j2 slf4j binding passes it on as a log4j
        // Marker.
        log.log(org.apache.logging.log4j.Level.valueOf(level.name()), MessageFormatter.basicArrayFormat(msg, args), t);
    }
}
