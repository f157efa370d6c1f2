/*
 * A lazily created singleton of fixed QA settings. The event-logger, retry and preload flags are
 * all false. It also holds a prebuilt LoggerConfig and a RetryConfig with 5 preload retries at
 * 30000 ms and 1 show retry at 20000. Every getter logs the value it returns at debug level.
 */
package com.jalsanex.nebulacxsdk;

import com.jalsanex.config.LoggerConfig;

class QAConfig {
    private static QAConfig instance;

    private boolean eventLoggerEnabled = false;
    private boolean retryEnabled = false;
    private boolean preloadEnabled = false;
    private int retryCount = 10;
    private LoggerConfig eventLoggerConfig = new LoggerConfig.Builder()
            .sendTimerTime(60 * 1000)
            .dropQueueToDbTimerTime(30 * 1000)
            .sizeEventsQueue(5)
            .sizeEventsDB(50)
            .sendEventsCount(10)
            .appKey("https://api.cooladata.com/v3/YOUR_APP_KEY/track")
            .enabled(true)
            .build();

    /**
     * Overrides the builder's default preload timeout of 15000 ms with 30000 ms and its show
     * timeout of 30000 with 20000; both counts match the builder defaults.
     */
    private RetryConfig retryConfig = new RetryConfig.RetryConfigBuilder()
            .setPreloadRetriesCount(5)
            .setPreloadRetriesTimeout(30 * 1000)
            .setShowRetriesCount(1)
            .setShowRetriesTimeout(20 * 1000)
            .build();

    private QAConfig() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    static QAConfig getInstance() {
        if (instance == null) {
            instance = new QAConfig();
        }
        return instance;
    }

    boolean isEventLoggerEnabled() {
        Logger.log("QAConfig | EventLogger config enable: " + eventLoggerEnabled, Severity.DEBUG);
        return eventLoggerEnabled;
    }

    LoggerConfig getEventLoggerConfig() {
        Logger.log("QAConfig | EventLogger config: " + eventLoggerConfig.toString(), Severity.DEBUG);
        return eventLoggerConfig;
    }

    boolean isRetryEnabled() {
        Logger.log("QAConfig | Retry config enable: " + retryEnabled, Severity.DEBUG);
        return retryEnabled;
    }

    RetryConfig getRetryConfig() {
        Logger.log("QAConfig | Retry config: " + retryConfig.toString(), Severity.DEBUG);
        return retryConfig;
    }
}
