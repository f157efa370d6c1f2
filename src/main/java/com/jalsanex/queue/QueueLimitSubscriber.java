/*
 * Triggers a Processor once the queue reaches the configured maximum size. It runs inside
 * EventQueue's notification, so process is called on the thread that added or removed an event.
 */
package com.jalsanex.queue;

import com.jalsanex.core.AppConfig;
import com.jalsanex.core.processor.Processor;
import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;

import java.util.List;

public class QueueLimitSubscriber implements QueueSubscriber {
    private Processor processor;

    public QueueLimitSubscriber(Processor processor) {
        this.processor = processor;
    }

    @Override
    public void update(List<Event> events) {
        EventLogger.debug("QueueLimitSubscriber | update | Queue size - " + events.size());

        int maxQueueSize = AppConfig.getInstance().getMaxQueueSize();

        // With a max of 100, the add that brings the list to 100 triggers process. So does every
        // later add or removal while the size stays at or above 100.
        if (events.size() >= maxQueueSize) {
            EventLogger.debug("QueueLimitSubscriber | update | Queue size equals or bigger than MAX value - " + maxQueueSize);
            processor.process();
        }
    }
}
