/*
 * Holds the logger's settings: the send and queue-to-database timer periods, the queue and
 * database size limits, the number of events per send, an application key and an on/off flag.
 * Instances come only from the nested Builder, because the constructor and all setters are
 * private, so a built config cannot be changed through its own methods. Builder starts from
 * defaults and lets callers override any of them by chained calls. build() then copies the current
 * values into a new config.
 */
package com.jalsanex.config;

public class LoggerConfig {

    private int sendTimerTime;
    private int dropQueueToDbTimerTime;
    private int sizeEventsQueue;
    private int sizeEventsDB;
    private int sendEventsCount;
    private String appKey;
    private boolean enabled;

    private LoggerConfig() {}

    private void setSendTimerTime(int sendTimerTime) {
        this.sendTimerTime = sendTimerTime;
    }

    private void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    private void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void setDropQueueToDbTimerTime(int dropQueueToDbTimerTime) {
        this.dropQueueToDbTimerTime = dropQueueToDbTimerTime;
    }

    private void setSizeEventsQueue(int sizeEventsQueue) {
        this.sizeEventsQueue = sizeEventsQueue;
    }

    private void setSizeEventsDB(int sizeEventsDB) {
        this.sizeEventsDB = sizeEventsDB;
    }

    private void setSendEventsCount(int sendEventsCount) {
        this.sendEventsCount = sendEventsCount;
    }

    public int getSendTimerTime() {
        return sendTimerTime;
    }

    public int getDropQueueToDbTimerTime() {
        return dropQueueToDbTimerTime;
    }

    public int getSizeEventsQueue() {
        return sizeEventsQueue;
    }

    public int getSizeEventsDB() {
        return sizeEventsDB;
    }

    public int getSendEventsCount() {
        return sendEventsCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String toString(){
        return "LoggerConfig{" +
                "sendTimerTime=" + sendTimerTime +
                ", dropQueueToDbTimerTime=" + dropQueueToDbTimerTime +
                ", sizeEventsQueue=" + sizeEventsQueue +
                ", sizeEventsDB=" + sizeEventsDB +
                ", sendEventsCount=" + sendEventsCount +
                ", isEnable=" + enabled +
                '}';
    }

    public static class Builder {
        /**
         * Default of 15 * 60 * 1000 = 900000; the override method below stores its argument as
         * given, with no conversion or range check.
         */
        private int sendTimerTime = 15 * 60 * 1000;
        private int dropQueueToDbTimerTime = 60 * 1000;
        private int sizeEventsQueue = 20; // 20 events
        private int sizeEventsDB = 100000; // 100K events
        private int sendEventsCount = 250; // 250 events
        /**
         * build() keeps a null key as it is; nothing here requires a key to be set.
         */
        private String appKey = null;
        private boolean enabled = true;

        public Builder sendTimerTime(int seconds) {
            sendTimerTime = seconds;
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Each call makes a fresh LoggerConfig from the builder's current values, so one builder
         * can produce several configs, and later builder changes do not affect configs already
         * built.
         */
        public LoggerConfig build() {
            LoggerConfig config = new LoggerConfig();
            config.setSendTimerTime(sendTimerTime);
            config.setDropQueueToDbTimerTime(dropQueueToDbTimerTime);
            config.setSizeEventsQueue(sizeEventsQueue);
            config.setSizeEventsDB(sizeEventsDB);
            config.setSendEventsCount(sendEventsCount);
            config.setEnabled(enabled);
            config.setAppKey(appKey);
            return config;
        }

        public Builder dropQueueToDbTimerTime(int seconds) {
            dropQueueToDbTimerTime = seconds;
            return this;
        }

        public Builder sizeEventsQueue(int events) {
            sizeEventsQueue = events;
            return this;
        }

        public Builder sizeEventsDB(int events) {
            sizeEventsDB = events;
            return this;
        }

        public Builder sendEventsCount(int events) {
            sendEventsCount = events;
            return this;
        }
    }
}
