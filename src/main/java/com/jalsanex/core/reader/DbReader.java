/*
 * Returns whatever the DbStore yields for a ReadAllQuery. This reader applies no filtering or
 * limit of its own.
 */
package com.jalsanex.core.reader;

import com.jalsanex.event.model.Event;
import com.jalsanex.storage.DbStore;
import com.jalsanex.storage.sqlite.ReadAllQuery;

import java.util.List;

public class DbReader implements DataReader {
    private DbStore<Event> storage;

    public DbReader(DbStore<Event> storage) {
        this.storage = storage;
    }

    @Override
    public List<Event> read() {
        return storage.query(new ReadAllQuery());
    }
}
