/*
 * Retry settings for preloading and for showing a form, each with a count and a timeout. Only
 * RetryConfigBuilder can set the fields: its build copies its values through the private setters,
 * so a built config cannot be changed. The builder starts from 5 preload retries at 15000 and 1
 * show retry at 30000, and each of its setters returns the builder so calls can be chained.
 */
package com.jalsanex.nebulacxsdk;

class RetryConfig {
    /**
     * PreloadWebViewModule uses this both as the RetryData size and to spot the last attempt,
     * which it skips when offline.
     */
    private int preloadRetriesCount;

    /**
     * These are milliseconds per preload attempt; PreloadWebViewModule passes the value to
     * Timer.schedule as the wait limit.
     */
    private long preloadRetriesTimeout;

    private int showRetriesCount;
    private long showRetriesTimeout;

    private RetryConfig() {
    }

    private void setPreloadRetriesCount(int preloadRetriesCount) {
        this.preloadRetriesCount = preloadRetriesCount;
    }

    private void setPreloadRetriesTimeout(long preloadRetriesTimeout) {
        this.preloadRetriesTimeout = preloadRetriesTimeout;
    }

    private void setShowRetriesCount(int showRetriesCount) {
        this.showRetriesCount = showRetriesCount;
    }

    private void setShowRetriesTimeout(long showRetriesTimeout) {
        this.showRetriesTimeout = showRetriesTimeout;
    }

    int getPreloadRetriesCount() {
        return preloadRetriesCount;
    }

    long getPreloadRetriesTimeout() {
        return preloadRetriesTimeout;
    }

    int getShowRetriesCount() {
        return showRetriesCount;
    }

    long getShowRetriesTimeout() {
        return showRetriesTimeout;
    }

    @Override
    public String toString() {
        return "RetryConfig{" +
                "preloadRetiesCount=" + preloadRetriesCount +
                ", preloadRetiesTimeout=" + preloadRetriesTimeout +
                ", showRetiesCount=" + showRetriesCount +
                ", showRetiesTimeout=" + showRetriesTimeout +
                '}';
    }

    static class RetryConfigBuilder {
        private int preloadRetriesCount = 5;
        private long preloadRetriesTimeout = 15000;
        private int showRetriesCount = 1;
        private long showRetriesTimeout = 30000;

        public RetryConfigBuilder setPreloadRetriesCount(int preloadRetriesCount) {
            this.preloadRetriesCount = preloadRetriesCount;
            return this;
        }

        public RetryConfigBuilder setPreloadRetriesTimeout(long preloadRetriesTimeout) {
            this.preloadRetriesTimeout = preloadRetriesTimeout;
            return this;
        }

        /**
         * Each call makes a new RetryConfig from the builder's current values, with no range
         * checks. For example, a preload count of 0 gives an empty RetryData, so RetryModule
         * reports failure without running any attempt.
         */
        public RetryConfig build() {
            RetryConfig config = new RetryConfig();
            config.setPreloadRetriesCount(preloadRetriesCount);
            config.setPreloadRetriesTimeout(preloadRetriesTimeout);
            config.setShowRetriesCount(showRetriesCount);
            config.setShowRetriesTimeout(showRetriesTimeout);
            return config;
        }

        public RetryConfigBuilder setShowRetriesCount(int showRetriesCount) {
            this.showRetriesCount = showRetriesCount;
            return this;
        }

        public RetryConfigBuilder setShowRetriesTimeout(long showRetriesTimeout) {
            this.showRetriesTimeout = showRetriesTimeout;
            return this;
        }
    }
}
