/*
 * A single-method interface that renders one statement as SQL text for DbStore.
 */
package com.jalsanex.storage;

/**
 * One SQL statement on the event store.
 */
public interface Query {

    String toSql();

}
