/*
 * Drains stored events to a remote sender in fixed-size batches on a thread pool. process reads
 * the events from the DataReader and splits them into ceil(count / batchSize) batches. Each batch
 * is submitted as a RequestTask that calls the Sender with the shared callback. The callback
 * removes successfully sent events through the Cleaner, and each callback decrements a counter.
 * When that counter reaches zero the pool is shut down and the static running flag is cleared,
 * which lets the next process call start.
 */
package com.jalsanex.core.processor;

import com.jalsanex.core.AppConfig;
import com.jalsanex.core.NetworkManager;
import com.jalsanex.cleaner.Cleaner;
import com.jalsanex.core.reader.DataReader;
import com.jalsanex.core.sender.SendCallback;
import com.jalsanex.core.sender.Sender;
import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CooladataProcessor implements Processor {
    private DataReader dataReader;
    private Sender sender;
    private Cleaner database;
    /**
     * Static, so the busy flag is shared by every instance. process sets it, and it is cleared
     * either on an early return or when the last request reports back.
     */
    private static volatile boolean running = false;
    private int batchSize;
    /**
     * Counts submitted batches still waiting for a callback, plus one count held by process while
     * it submits. It is only changed inside the synchronized increment and decrement methods.
     */
    private int activeRequests = 0;

    /**
     * A new pool is created on each pass that has data, and decrementRequests shuts it down, so a
     * pool lives for one pass only.
     */
    private ExecutorService executor;

    public CooladataProcessor(DataReader dataReader, Sender sender, Cleaner database) {
        this.dataReader = dataReader;
        this.sender = sender;
        this.database = database;
    }

    /**
     * Wraps one batch so the Sender.send call runs on a pool thread instead of the caller's
     * thread.
     */
    private class RequestTask implements Runnable {
        private List<Event> events;
        private Sender sender;
        private SendCallback callback;

        RequestTask(Sender sender, List<Event> events, SendCallback callback) {
            this.sender = sender;
            this.events = events;
            this.callback = callback;
        }

        @Override
        public void run() {
            sender.send(events, callback);
        }
    }

    /**
     * Shared by all batches. Each callback, success or failure, releases one count, so the pool
     * closes once every batch has reported.
     */
    private SendCallback callback = new SendCallback() {
        @Override
        public void onFailure() {
            EventLogger.debug("CooladataProcessor | onRequestSuccess | Request success");
            decrementRequests();
        }

        @Override
        public void onSuccess(List<Event> eventsList) {
            EventLogger.debug("CooladataProcessor | onRequestSuccess | Request success");
            // Only the events the sender hands back are removed. On failure nothing is removed, so
            // those events stay stored for a later pass.
            database.removeData(eventsList);
            decrementRequests();
        }
    };

    // requestNumber starts at 1; the last batch may be shorter than the batch size
    private List<Event> getBatch(int requestNumber, List<Event> events) {
        List<Event> eventsBatch = new ArrayList<Event>();

        // The start index works out to (requestNumber - 1) * batchSize. With batchSize 10 and 25
        // events, request 3 starts at index 20.
        int iterStart = requestNumber * getBatchSize();
        iterStart = iterStart - getBatchSize();
        int iterEnd = iterStart + getBatchSize();

        // From here iterEnd holds a count, not an end index. For request 3 above, 25 < 30, so it
        // becomes 25 - 20 = 5 and the loop copies indexes 20 to 24.
        if (events.size() < iterEnd) {
            iterEnd = events.size() - iterStart;
        } else {
            iterEnd = getBatchSize();
        }

        for (int i = iterStart; i < iterStart + iterEnd; i++) {
            eventsBatch.add(events.get(i));
        }

        return eventsBatch;
    }

    private void setBatchSize(int size) {
        this.batchSize = size;
    }

    private int getBatchSize() {
        return this.batchSize;
    }

    private synchronized void incrementRequests() {
        EventLogger.debug("CooladataProcessor | incrementRequestsThreadsCounter | Before increment: " + activeRequests);
        activeRequests++;
        EventLogger.debug("CooladataProcessor | incrementRequestsThreadsCounter | After increment: " + activeRequests);
    }

    private synchronized void decrementRequests() {
        EventLogger.debug("CooladataProcessor | decrementRequestsThreadsCounter | Before increment: " + activeRequests);
        activeRequests--;
        EventLogger.debug("CooladataProcessor | decrementRequestsThreadsCounter | After increment: " + activeRequests);

        // Zero means every submitted batch has reported, so the pool is shut down and running is
        // cleared to let the next process call start.
        if (activeRequests == 0) {
            executor.shutdown();
            EventLogger.debug("CooladataProcessor | decrementRequestsThreadsCounter | ServiceExecutor successfully shutdown");
            running = false;
        }
    }

    @Override
    public void process() {
        // If a pass is still in flight, this call does nothing; the events stay stored for a later
        // call.
        if (running) {
            EventLogger.debug("CooladataProcessor | process | Processor is busy. Skip current attempt.");

            return;
        }

        running = true;

        // Each early return clears running itself, because no callback will arrive to clear it.
        if (!NetworkManager.getInstance().isOnline()) {
            EventLogger.debug("CooladataProcessor | process | Network is offline");
            running = false;
            return;
        }

        EventLogger.debug("CooladataProcessor | process | Process: getting data");

        List<Event> events = dataReader.read();
        EventLogger.debug("CooladataProcessor | process | Event count: " + events.size());

        if (events.size() == 0) {
            EventLogger.debug("CooladataProcessor | process | There is no data to sending");
            running = false;
            return;
        }

        EventLogger.debug("CooladataProcessor | process | Process: sending data");

        // The batch size is read from AppConfig again on every pass, so a changed setting takes
        // effect on the next pass.
        setBatchSize(AppConfig.getInstance().getBatchSize());

        // Five threads cap how many send calls run at once; further batches wait in the pool's
        // queue.
        executor = Executors.newFixedThreadPool(5);

        // Float division rounds a partial last batch up into its own request: 25 events with batch
        // size 10 give ceil(2.5) = 3.
        int requestCount = (int) Math.ceil((float) events.size() / getBatchSize());

        EventLogger.debug("CooladataProcessor | process | Requests count: " + requestCount);

        // One extra count is held for the whole loop, so a batch that finishes early cannot bring
        // the count to zero and shut the pool while later batches remain to be submitted.
        incrementRequests();
        for (int reqNum = 1; reqNum <= requestCount; reqNum++) {
            List<Event> eventBatch = getBatch(reqNum, events);
            incrementRequests();
            executor.submit(new RequestTask(sender, eventBatch, callback));
        }
        decrementRequests();

        // process returns right after submitting; sending and removal finish later on pool
        // threads.
        EventLogger.debug("CooladataProcessor | process | Process: finished");
    }
}
