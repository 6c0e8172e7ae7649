package zeph.logging;

import java.util.logging.Level;

/**
 * Small logger facade over java.util.logging, named after the class that logs.
 */
public class Logger {

    /**
     * One java.util.logging logger per owner class name.
     */
    private final java.util.logging.Logger delegate;

    /**
     * Creates a logger named after the given class.
     */
    public Logger(Class<?> owner) {
        // Uses the class name, so java.util.logging level and handler settings for its package
        // apply.
        this.delegate = java.util.logging.Logger.getLogger(owner.getName());
    }

    /**
     * Logs at INFO.
     */
    public void info(String message) {
        log(Level.INFO, message, null);
    }

    /**
     * Logs at WARNING.
     */
    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    /**
     * Logs at FINE.
     */
    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    /**
     * Logs at FINEST.
     */
    public void trace(String message) {
        log(Level.FINEST, message, null);
    }

    /**
     * Logs at SEVERE.
     */
    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    /**
     * Logs at SEVERE with the cause's stack trace.
     */
    public void error(String message, Throwable cause) {
        log(Level.SEVERE, message, cause);
    }

    // The record names the owning class as its source, not this facade
    private void log(Level level, String message, Throwable cause) {
        // Naming the source explicitly stops java.util.logging from inferring the caller. A null
        // cause logs no stack trace.
        delegate.logp(level, delegate.getName(), null, message, cause);
    }
}
