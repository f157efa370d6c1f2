/*
 * Copies events from the in-memory EventQueue into a new list, capped at the configured maximum
 * queue size. The events are not removed from the queue.
 */
package com.jalsanex.core.reader;

import com.jalsanex.core.AppConfig;
import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;
import com.jalsanex.queue.EventQueue;

import java.util.ArrayList;
import java.util.List;

public class QueueReader implements DataReader {
    private EventQueue queue;

    public QueueReader(EventQueue queue) {
        this.queue = queue;
    }

    @Override
    public List<Event> read() {
        List<Event> data = new ArrayList<Event>();
        EventLogger.debug("QueueReader | getData | Get events from queue");

        // Reads the smaller of queue size and the maximum. With 120 queued and a max of 100,
        // indexes 0 to 99 are copied, oldest first, since addEvent appends.
        int iterCount = queue.size() >= AppConfig.getInstance().getMaxQueueSize() ? AppConfig.getInstance().getMaxQueueSize(): queue.size();

        for (int ii=0; ii<iterCount; ii++) {
            Event event = queue.getEvent(ii);

            if (event != null) {
                data.add(event);
            }
        }

        return data;
    }
}
