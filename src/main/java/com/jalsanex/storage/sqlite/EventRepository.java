/*
 * Stores events as rows of the Events table, writing each event's JSON through the mapper and
 * reading rows back into events with their _id. Reads and counts catch and log their own errors
 * and return empty or sentinel results. Insert instead turns any failure into a DbException for
 * the caller. The caller supplies the database handle and the mapper, and neither may be null.
 */
package com.jalsanex.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalsanex.event.exception.DbException;
import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;
import com.jalsanex.event.model.FormIdEvent;
import com.jalsanex.storage.DbStore;
import com.jalsanex.storage.Mapper;
import com.jalsanex.storage.Query;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class EventRepository implements DbStore<Event> {

    private SQLiteDatabase database;
    private Mapper<Event> mapper;

    public EventRepository(SQLiteDatabase database, Mapper<Event> mapper) throws DbException {

        if (database == null) {
            throw new DbException("DATABASE: database is NULL");
        }

        if (mapper == null) {
            throw new DbException("DATABASE: mapper is NULL");
        }

        this.database = database;
        this.mapper = mapper;
    }

    /**
     * Walks the cursor from the first row and maps each row's _id and event_data, so the SQL that
     * produced it must select both columns. A null cursor or any error is logged and yields the
     * events read so far, so an empty list does not by itself mean the table is empty.
     */
    private List<Event> parseEvents(Cursor cursor) {

        List<Event> events = new ArrayList<Event>();

        try {
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    do {
                        Event event = mapper.toObject(cursor.getInt(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("event_data")));

                        events.add(event);
                    } while (cursor.moveToNext());

                    cursor.close();

                } else {
                    cursor.close();
                    EventLogger.debug("EventRepository | parseEventData | Cursor is empty");
                }

            } else {
                throw new DbException("Cursor is NULL");
            }

        } catch (DbException e) {
            EventLogger.error("EventRepository | parseEventData | " + e.getMessage());
        } catch (Exception e) {
            EventLogger.error("EventRepository | parseEventData | " + e.getMessage());
        }

        return events;
    }

    private ContentValues buildContentValues(Event event) throws JSONException {

        ContentValues values = new ContentValues();
        // timestamp records the moment of insertion, not any time stored in the event; _id is left
        // out so SQLite assigns it.
        values.put("timestamp", System.currentTimeMillis());
        values.put("event_type", event.getType().name());
        values.put("event_data", mapper.fromObject(event));

        return values;
    }

    @Override
    public int count() {

        // -1 is returned when no value could be read, so callers can tell failure apart from an
        // empty table, which yields 0.
        int size = -1;
        Cursor cursor = database.rawQuery("SELECT count(_id) as events_count FROM Events", null);

        try {
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    size = cursor.getInt(cursor.getColumnIndex("events_count"));
                    cursor.close();

                } else {
                    EventLogger.debug("EventRepository | size | Cursor is empty");
                }

            } else {
                throw new DbException("Cursor is NULL");
            }

        } catch (DbException e) {
            EventLogger.debug("EventRepository | size | " + e.getMessage());
        } catch (Exception e) {
            EventLogger.error("EventRepository | size | " + e.getMessage());
        }

        return size;
    }

    @Override
    public void execute(Query query) {
        EventLogger.debug("EventRepository | execute | Execute query: " + query.toSql());
        // execSQL runs statements that return no rows, such as a delete query; errors it raises
        // are not caught here and reach the caller.
        database.execSQL(query.toSql());
    }

    @Override
    public void insert(Event item) throws DbException {
        try {
            EventLogger.debug("EventRepository | add | Inserting event: " + item);

            database.insert("Events", null, buildContentValues(item));
        } catch (Exception e) {
            throw new DbException("EventRepository | add | Can't add event item to database, Reason: " + e.getMessage());
        }
    }

    @Override
    public List<Event> query(Query query) {
        Cursor cursor = database.rawQuery(query.toSql(), null);

        return parseEvents(cursor);
    }

    @Override
    public void remove(Event item) {

        // Only FormIdEvent carries a row id; any other event is logged and left in the table.
        if (item instanceof FormIdEvent) {
            int id = ((FormIdEvent) item).getFormId();

            EventLogger.debug("EventRepository | remove | Delete event with ID: " + id);
            database.delete("Events", "_id=?", new String[]{"" + id});

        } else {
            EventLogger.error("EventRepository | remove | Unsupported event, expect DbEvent object");
        }
    }
}
