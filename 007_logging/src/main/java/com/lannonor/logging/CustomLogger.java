/*
 * Wraps an SLF4J logger and prefixes each message with its level and the calling thread's name,
 * while one process-wide switch gates debug output.
 */
package com.lannonor.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomLogger {
    private final Logger logger;
    /**
     * Static, so one call to setDebugEnabled affects every instance; volatile, so other threads
     * see the change.
     */
    private static volatile boolean debugEnabled = false;

    public CustomLogger(Class<?> clazz) {
        // Only the simple name is used, so same-named classes in different packages share one
        // logger, such as "com.lannonor.Foo".
        this.logger = LoggerFactory.getLogger("com.lannonor." + clazz.getSimpleName());
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public void info(String message) {
        logger.info(formatMessage("INFO", message));
    }

    public void warn(String message) {
        logger.warn(formatMessage("WARN", message));
    }

    public void error(String message, Throwable throwable) {
        logger.error(formatMessage("ERROR", message), throwable);
    }

    public void debug(String message) {
        // Output needs both this flag and the backend's debug level.
        if (debugEnabled) {
            logger.debug(formatMessage("DEBUG", message));
        }
    }

    /**
     * For example, warn("disk low") on thread "main" yields "[WARN] [main] disk low".
     */
    private String formatMessage(String level, String message) {
        return String.format("[%s] [%s] %s",
                level,
                Thread.currentThread().getName(),
                message);
    }
}
