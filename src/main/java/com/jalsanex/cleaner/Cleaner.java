/*
 * Contract for removing a given batch of events from one store.
 */
package com.jalsanex.cleaner;

import com.jalsanex.event.model.Event;

import java.util.List;

public interface Cleaner {

    public void removeData(List<Event> queue);
}
