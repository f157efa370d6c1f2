/*
 * An in-memory, synchronized list of events that passes the whole list to registered subscribers
 * after every add or removal. All public methods lock the queue, and notification runs inside that
 * lock. A subscriber's work therefore runs on the thread that changed the queue, and other queue
 * callers wait until it returns.
 */
package com.jalsanex.queue;

import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;

import java.util.ArrayList;
import java.util.List;

public class EventQueue {
    private List<QueueSubscriber> subscribers = new ArrayList<QueueSubscriber>();

    private List<Event> events = new ArrayList<Event>();

    private synchronized List<Event> getEventList() {
        return events;
    }

    private synchronized List<QueueSubscriber> getSubscribers() {
        return subscribers;
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized Event getEvent(int position) {
        EventLogger.debug("EventQueue | getEvent | Get event");
        return events.get(position);
    }

    public synchronized void addEvent(Event event) {
        // Null events are dropped with an error log and trigger no notification.
        if (event == null) {
            EventLogger.error("EventQueue | addEvent | Event is NULL");
            return;
        }

        EventLogger.debug("EventQueue | addEvent | Add event - " + event.toString());

        events.add(event);

        notifySubscribers();
    }

    public synchronized void addSubscriber(QueueSubscriber subscriber) {
        EventLogger.debug("EventQueue | addSubscriber | Add subscriber");
        subscribers.add(subscriber);
    }

    public synchronized void removeEvents(List<Event> deleteEvents) {
        EventLogger.debug("EventQueue | removeEvents | Remove events list");

        // removeAll matches by equals, so every equal entry is removed. Subscribers are notified
        // even when nothing was removed.
        events.removeAll(deleteEvents);

        notifySubscribers();
    }

    public synchronized void notifySubscribers() {
        EventLogger.debug("EventQueue | notifySubscribers | Notify subscribers");
        for (QueueSubscriber subscriber : getSubscribers()) {
            EventLogger.debug("EventQueue | notifySubscribers | Notify: " + subscriber.getClass().getName());
            // Subscribers receive the live internal list rather than a copy, so any change they
            // make to it changes the queue.
            subscriber.update(getEventList());
        }
    }
}
