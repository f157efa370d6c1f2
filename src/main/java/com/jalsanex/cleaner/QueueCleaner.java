/*
 * Removes a batch of events from the in-memory EventQueue by passing the whole list to it in one
 * call, after logging how many events the batch holds.
 */
package com.jalsanex.cleaner;

import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;
import com.jalsanex.queue.EventQueue;

import java.util.List;

public class QueueCleaner implements Cleaner {

    private EventQueue eventQueue;

    public QueueCleaner(EventQueue eventQueue) {
        this.eventQueue = eventQueue;
    }

    @Override
    public void removeData(List<Event> queue) {
        EventLogger.debug("QueueCleaner | removeData | Remove events from queue. Size = " + queue.size());
        eventQueue.removeEvents(queue);
    }
}
