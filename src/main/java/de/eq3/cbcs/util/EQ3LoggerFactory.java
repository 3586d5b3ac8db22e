package de.eq3.cbcs.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the loggers of the server's classes. Every call is handed on to SLF4J.
 */
public final class EQ3LoggerFactory {

    private EQ3LoggerFactory() {
    }

    /**
     * @param type the class that logs
     * @return a logger that hands every call on to the SLF4J logger of that class
     */
    public static IEQ3Logger getLogger(Class<?> type) {
        // A new wrapper is made on each call around the logger SLF4J returns for the class.
        return new Slf4jLogger(LoggerFactory.getLogger(type));
    }

    private static final class Slf4jLogger implements IEQ3Logger {

        private final Logger logger;

        private Slf4jLogger(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void trace(String message) {
            logger.trace(message);
        }

        @Override
        public void trace(String message, Throwable throwable) {
            logger.trace(message, throwable);
        }

        @Override
        public void info(String message) {
            logger.info(message);
        }

        @Override
        public void debug(String message) {
            logger.debug(message);
        }

        @Override
        public void debug(String format, Object... arguments) {
            // The arguments are passed on as an array, so SLF4J still treats a trailing Throwable
            // as the exception.
            logger.debug(format, arguments);
        }

        @Override
        public void debug(String message, Throwable throwable) {
            logger.debug(message, throwable);
        }

        @Override
        public boolean isTraceEnabled() {
            // Lets callers skip building costly messages when the level is off.
            return logger.isTraceEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }
    }
}
