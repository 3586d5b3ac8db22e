package de.eq3.cbcs.util;

/**
 * Logger of the server's classes.
 */
public interface IEQ3Logger {

    /**
     * Only trace, info and debug are offered, with no warn or error.
     */
    void trace(String message);

    void trace(String message, Throwable throwable);

    void info(String message);

    void debug(String message);

    /**
     * @param format    message with SLF4J "{}" placeholders
     * @param arguments the values of the placeholders
     */
    void debug(String format, Object... arguments);

    void debug(String message, Throwable throwable);

    boolean isTraceEnabled();

    boolean isDebugEnabled();
}
