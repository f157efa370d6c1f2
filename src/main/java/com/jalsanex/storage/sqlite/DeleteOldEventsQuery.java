package com.jalsanex.storage.sqlite;

import com.jalsanex.storage.Query;

public class DeleteOldEventsQuery implements Query {

    private int limit;

    public DeleteOldEventsQuery(int limit){
        this.limit = limit;
    }

    // Removes the oldest stored events, up to the given limit
    @Override
    public String toSql() {
        // A limit of 0 deletes nothing. A negative limit means no limit in SQLite, so every row is
        // deleted.
        return "DELETE FROM Events WHERE _id IN (SELECT _id FROM Events ORDER BY _id ASC LIMIT " + limit + ")";
    }
}
