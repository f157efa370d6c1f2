/*
 * Removes a batch of events from a database-backed store by issuing one remove call per event, in
 * list order, after logging the batch size.
 */
package com.jalsanex.cleaner;

import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;
import com.jalsanex.storage.DbStore;

import java.util.List;

public class DbCleaner implements Cleaner {

    private DbStore<Event> repository;

    public DbCleaner(DbStore<Event> repository) {
        this.repository =repository;
    }

    @Override
    public void removeData(List<Event> queue) {
        EventLogger.debug("DbCleaner | removeData | Remove events from queue. Size = " + queue.size());
        for (Event event: queue) {
            repository.remove(event);
        }
    }
}
