/*
 * Static logging front that forwards messages to one LogWriter by severity. Output is suppressed
 * when no writer is set or the level is DISABLE_LOGGING.
 */
package com.jalsanex.nebulacxsdk;

class Logger {
    /**
     * The level starts at DISABLE_LOGGING, so log returns early while it stays at that value.
     */
    private static LogLevel level = LogLevel.DISABLE_LOGGING;

    private static LogWriter writer;

    static LogLevel getLevel() {
        return level;
    }

    public static void log(String message, Severity severity) {

        if ((writer == null) || (level == LogLevel.DISABLE_LOGGING)) {
            return;
        }

        // Each Severity maps to the LogWriter method of the same meaning.
        switch (severity) {
            case ERROR:
                writer.error(message);
                break;
            case WARNING:
                writer.warning(message);
                break;
            case INFO:
                writer.info(message);
                break;
            case DEBUG:
                writer.debug(message);
                break;
        }
    }
}
