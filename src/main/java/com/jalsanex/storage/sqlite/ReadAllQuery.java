/*
 * Fixed SQL with no parameters, reading both columns of the Events table.
 */
package com.jalsanex.storage.sqlite;

import com.jalsanex.storage.Query;

/**
 * Every stored event, oldest first.
 */
public class ReadAllQuery implements Query {

    @Override
    public String toSql() {
        return "SELECT _id, event_data FROM Events ORDER BY _id ASC";
    }
}
