/*
 * Each test builds an AppConfig through start with chosen queue and store sizes, logs events
 * tagged with a number n, and reads the Events table back through stored to see which numbers were
 * saved and in what order.
 */
package com.jalsanex.core;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.jalsanex.config.LoggerConfig;
import com.jalsanex.event.model.Event;
import com.jalsanex.event.model.EventSource;
import com.jalsanex.storage.DatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The limits of the event logger: its queue is saved in the store once full, and the store keeps
 * the newest events within its size. No timers and no logger URL here, so nothing else moves the
 * events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppConfig logger;

    private void start(int queueSize, int storeSize) {
        logger = new AppConfig(app, new LoggerConfig.Builder().sizeEventsQueue(queueSize).sizeEventsDB(storeSize)
                .dropQueueToDbTimerTime(0).sendTimerTime(0).build());
    }

    @After
    public void stop() {
        // Runs after every test whatever its outcome; it relies on start having set logger, or it
        // throws NullPointerException.
        logger.setConfig(new LoggerConfig.Builder().enabled(false).build());
    }

    private void log(int n) {
        Event event = new Event(EventSource.Sdk);
        event.putAttribute("n", n);
        logger.logEvent(event);
    }

    /**
     * The "n" of each stored event, oldest first.
     */
    private List<Integer> stored() throws Exception {
        List<Integer> result = new ArrayList<>();
        // A second DatabaseHelper on the same Application reads the database the logger writes;
        // try-with-resources closes the cursor even if a row fails to parse.
        try (Cursor cursor = new DatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT event_data FROM Events ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                result.add(new JSONObject(cursor.getString(0)).getInt("n"));
            }
        }
        return result;
    }

    @Test
    public void queueIsSavedWhenFull() throws Exception {
        start(3, 100);
        log(1);
        log(2);
        // With a queue of 3, two events are not yet written.
        assertEquals(new ArrayList<Integer>(), stored());

        log(3);
        // The third event fills the queue, and all three are saved together in the order they were
        // logged.
        assertEquals(List.of(1, 2, 3), stored());
    }

    @Test
    public void storeKeepsTheNewestWithinItsSize() throws Exception {
        start(1, 3);
        for (int n = 1; n <= 5; n++) {
            log(n);
        }

        // Queue size 1 saves every event at once; with room for 3, events 1 and 2 are gone by the
        // time 5 is saved, leaving 3, 4, 5.
        assertEquals(List.of(3, 4, 5), stored());
    }
}
