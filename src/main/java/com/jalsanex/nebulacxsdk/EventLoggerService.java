/*
 * Configures the shared event library and sends events to it on background threads. The
 * constructor installs an Android log sink and enables library logging only at DEBUG level. It
 * creates the AppConfig with a builder-default LoggerConfig and registers user-id and session-info
 * providers as static hooks on AbstractEvent. ServiceLocator must already hold IdGeneratorService
 * and DeviceDataService.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;

import com.jalsanex.core.AppConfig;
import com.jalsanex.config.LoggerConfig;
import com.jalsanex.event.log.AndroidLogger;
import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.AbstractEvent;
import com.jalsanex.event.model.Event;

class EventLoggerService {
    private AppConfig eventLogger;

    EventLoggerService(Context context) {
        init(context);
    }

    private void init(Context context) {
        EventLogger.setLogger(new AndroidLogger());
        EventLogger.setEnabled((Logger.getLevel() == LogLevel.DEBUG));

        eventLogger = new AppConfig(context, new LoggerConfig.Builder().build());
        IdGenerator idGenerator = (IdGenerator) ServiceLocator.getService("IdGeneratorService");
        DeviceDataService deviceData = (DeviceDataService) ServiceLocator.getService("DeviceDataService");
        AbstractEvent.setUserIdProvider(new DeviceIdProvider(deviceData));
        AbstractEvent.setSessionInfoBuilder(new EventDeviceInfo(context, deviceData, idGenerator));
    }

    void logEvent(Event event) {
        if (eventLogger != null) {
            // Each event gets its own new thread, so events can reach the logger in a different
            // order than they were logged.
            new SendEventThread(event).start();
        } else {
            Logger.log("EventLoggerService | logEvent | Can't send event. EventLogger not initialized", Severity.WARNING);
        }
    }

    private class SendEventThread extends Thread {

        private Event event;

        public SendEventThread(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            eventLogger.logEvent(event);
        }
    }

}
