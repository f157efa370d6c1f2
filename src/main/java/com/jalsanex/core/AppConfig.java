/*
 * Wires the event pipeline at construction: a queue, a SQLite-backed store, a processor that moves
 * queued events into the store, and a subscriber that triggers it when the queue fills. setConfig
 * then owns one daemon Timer whose tasks flush the queue and send stored batches, and each new
 * config cancels that timer and schedules fresh tasks. The limit getters always read whichever
 * config was set last.
 */
package com.jalsanex.core;

import android.content.Context;

import com.jalsanex.cleaner.DbCleaner;
import com.jalsanex.cleaner.QueueCleaner;
import com.jalsanex.config.LoggerConfig;
import com.jalsanex.core.processor.CooladataProcessor;
import com.jalsanex.core.processor.DbSaverProcessor;
import com.jalsanex.core.processor.EmptyProcessor;
import com.jalsanex.core.processor.Processor;
import com.jalsanex.core.reader.DbReader;
import com.jalsanex.core.reader.QueueReader;
import com.jalsanex.core.sender.CooladataSender;
import com.jalsanex.core.sender.DbSender;
import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;
import com.jalsanex.queue.EventQueue;
import com.jalsanex.queue.QueueLimitSubscriber;
import com.jalsanex.storage.DatabaseHelper;
import com.jalsanex.storage.DbStore;
import com.jalsanex.storage.sqlite.EventMapper;
import com.jalsanex.storage.sqlite.EventRepository;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The event logger, one per process (the last one created is the one getInstance returns). Logged
 * events go to an EventQueue; when the queue reaches its maximum size, and on the drop timer, they
 * are saved in the SQLite store and leave the queue; on the send timer the stored events are
 * posted in batches to the logger URL (the config's appKey) and deleted once sent. Limits and
 * timers (in milliseconds) come from the LoggerConfig, which setConfig replaces.
 */
public class AppConfig {

    /**
     * Volatile so that a thread calling getInstance sees a fully published object, since the
     * constructor assigns it only after setConfig has run.
     */
    private static volatile AppConfig instance;

    /**
     * Shared by logEvent, which adds to it, the save processor, which reads and clears it, and the
     * drop task, which locks on it.
     */
    private final EventQueue queue = new EventQueue();
    private DbStore<Event> storage;
    private Processor queueProcessor;
    /**
     * Volatile because logEvent and the getters read it from any thread while setConfig may
     * replace it.
     */
    private volatile LoggerConfig config;
    private Timer timer;

    public AppConfig(Context context, LoggerConfig config) {
        // Set up first so that the network check is ready before any send task can run.
        NetworkManager.init(context);
        try {
            // Opening the writable database can throw, in which case the catch below leaves
            // storage null and no send task is ever scheduled.
            storage = new EventRepository(new DatabaseHelper(context).getWritableDatabase(), new EventMapper());
            queueProcessor = new DbSaverProcessor(new QueueReader(queue), new DbSender(storage), new QueueCleaner(queue));
        } catch (Exception e) {
            // Without a store the events stay in the queue.
            EventLogger.error("AppConfig | init | Event store not available: " + e.getMessage());
            storage = null;
            queueProcessor = new EmptyProcessor();
        }
        // The subscriber is added whichever processor was chosen, so a full queue always reaches
        // queueProcessor.
        queue.addSubscriber(new QueueLimitSubscriber(queueProcessor));
        // setConfig must come after queue, storage and queueProcessor are set, because the tasks
        // it schedules capture them.
        setConfig(config);
        instance = this;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Takes the limits of the new config and starts its timers in place of the old ones. The send
     * timer runs only with a logger URL; a disabled config runs no timer.
     */
    public synchronized void setConfig(LoggerConfig config) {
        this.config = config;
        // Cancelling stops the old tasks from being scheduled again, though a run already in
        // progress finishes first.
        if (timer != null) {
            timer.cancel();
        }
        // A cancelled Timer cannot be reused, so each config gets a new one, and as a daemon
        // thread it does not keep the process alive. It is created even for a disabled config so
        // that the next call always has one to cancel.
        timer = new Timer("EventLogger", true);
        if (!config.isEnabled()) {
            return;
        }
        // Delay and period are the same value: with 30000 the first flush runs 30 s after
        // setConfig and then every 30 s. Zero or less schedules nothing, which also avoids
        // Timer.schedule rejecting a non-positive period.
        if (config.getDropQueueToDbTimerTime() > 0) {
            timer.schedule(new SafeTask(new Runnable() {
                @Override
                public void run() {
                    // Under the queue's lock, so that a save on a full queue cannot run at the same
                    // time and store the same events twice.
                    synchronized (queue) {
                        // An empty queue skips the processor, so a tick with nothing logged does
                        // no database work.
                        if (queue.size() > 0) {
                            queueProcessor.process();
                        }
                    }
                }
            }), config.getDropQueueToDbTimerTime(), config.getDropQueueToDbTimerTime());
        }
        // The send processor is built here so that it captures this config's key, and a new config
        // builds a new one.
        if (storage != null && config.getAppKey() != null && config.getSendTimerTime() > 0) {
            final Processor sendProcessor = new CooladataProcessor(new DbReader(storage),
                    new CooladataSender(config.getAppKey()), new DbCleaner(storage));
            timer.schedule(new SafeTask(new Runnable() {
                @Override
                public void run() {
                    sendProcessor.process();
                }
            }), config.getSendTimerTime(), config.getSendTimerTime());
        }
    }

    /**
     * Queues the event; a disabled config drops it.
     */
    public void logEvent(Event event) {
        // Reads the volatile config once per call, so an event logged while setConfig runs follows
        // either the old or the new enabled flag.
        if (config.isEnabled()) {
            queue.addEvent(event);
        } else {
            EventLogger.debug("AppConfig | logEvent | Event logger disabled, event dropped");
        }
    }

    /**
     * These getters read the current config on every call, so a new config changes the limits
     * without rebuilding the queue or store.
     */
    public int getMaxQueueSize() {
        return config.getSizeEventsQueue();
    }

    public int getMaxDbSize() {
        return config.getSizeEventsDB();
    }

    public int getBatchSize() {
        return config.getSendEventsCount();
    }

    /**
     * An exception thrown by a task would end the timer's thread and every later run, so it is
     * logged instead.
     */
    private static class SafeTask extends TimerTask {
        private final Runnable task;

        SafeTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            try {
                // Only RuntimeException is caught around the task, so an Error thrown here still
                // ends the timer thread.
                task.run();
            } catch (RuntimeException e) {
                EventLogger.error("AppConfig | timer | " + e);
            }
        }
    }
}
