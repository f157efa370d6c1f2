/*
 * Stores a batch of events in a DbStore and reports which ones were inserted. Before inserting, it
 * runs a DeleteOldEventsQuery for however many rows would exceed the configured maximum.
 */
package com.jalsanex.core.sender;

import com.jalsanex.core.AppConfig;
import com.jalsanex.event.exception.DbException;
import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;
import com.jalsanex.storage.DbStore;
import com.jalsanex.storage.sqlite.DeleteOldEventsQuery;

import java.util.ArrayList;
import java.util.List;

public class DbSender implements Sender {
    private DbStore<Event> storage;

    public DbSender(DbStore<Event> storage) {
        this.storage = storage;
    }

    @Override
    public void send(List<Event> events, SendCallback callback) {
        EventLogger.debug("DbSender | sendData | Send data");
        List<Event> entityList = new ArrayList<Event>();

        int rowCount = storage.count();

        int newRowCount = rowCount + events.size();

        // Example: 95 stored rows, 10 new events and a max of 100 give 5, so a
        // DeleteOldEventsQuery for 5 rows runs. A result of zero or less deletes nothing.
        int needRemoveRows = newRowCount - AppConfig.getInstance().getMaxDbSize();

        if (needRemoveRows > 0) {
            DeleteOldEventsQuery deleteOldEventsQuery = new DeleteOldEventsQuery(needRemoveRows);
            storage.execute(deleteOldEventsQuery);
        }

        for (final Event event : events) {
            try {
                storage.insert(event);
                entityList.add(event);
            } catch (DbException ex) {
                EventLogger.error(ex.getMessage());
            }
        }

        // Reaching this line calls onSuccess even if every insert failed and the list is empty.
        // This sender never calls onFailure.
        callback.onSuccess(entityList);
    }
}
