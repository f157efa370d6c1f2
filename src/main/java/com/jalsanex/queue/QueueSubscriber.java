/*
 * Receives the current event list each time the queue changes.
 */
package com.jalsanex.queue;

import com.jalsanex.event.model.Event;

import java.util.List;

public interface QueueSubscriber {
    void update(List<Event> events);
}
