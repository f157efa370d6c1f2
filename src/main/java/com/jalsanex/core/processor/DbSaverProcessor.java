/*
 * Passes all events from a reader to a sender in one synchronous call, then removes them through
 * the Cleaner on success. Unlike the batching processor, it has no busy flag, no network check and
 * no thread pool.
 */
package com.jalsanex.core.processor;

import com.jalsanex.core.reader.DataReader;
import com.jalsanex.core.sender.SendCallback;
import com.jalsanex.core.sender.Sender;
import com.jalsanex.cleaner.Cleaner;
import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;

import java.util.List;

public class DbSaverProcessor implements Processor {
    private DataReader dataReader;
    private Sender sender;
    private Cleaner database;

    public DbSaverProcessor(DataReader dataReader, Sender sender, Cleaner database) {
        this.dataReader = dataReader;
        this.sender = sender;
        this.database = database;
    }

    @Override
    public void process() {
        EventLogger.debug("DbSaverProcessor | process | Process: getting data");
        final List<Event> events = dataReader.read();
        EventLogger.debug("DbSaverProcessor | process | Data size: " + events.size());
        EventLogger.debug("DbSaverProcessor | process | Process: sending data");
        // The anonymous callback closes over the final events list, which is why that list is
        // declared final.
        sender.send(events, new SendCallback() {
            @Override
            public void onSuccess(List<Event> eventsList) {
                // Removal uses the list read at the start of process, not the eventsList the
                // sender passes to onSuccess.
                database.removeData(events);
                EventLogger.debug("DbSaverProcessor | onRequestSuccess | Request success");
            }

            @Override
            public void onFailure() {
                // On failure nothing is removed, so the events remain for the next pass.
                EventLogger.debug("DbSaverProcessor | onRequestFail | Request fail");
            }
        });

        EventLogger.debug("DbSaverProcessor | process | Process: finished");
    }
}
