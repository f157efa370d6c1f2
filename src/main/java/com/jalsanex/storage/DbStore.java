/*
 * A generic storage contract in which only insert reports failure with DbException, while count,
 * execute, query and remove declare no checked exception.
 */
package com.jalsanex.storage;

import com.jalsanex.event.exception.DbException;

import java.util.List;

/**
 * A store of objects in a database table.
 */
public interface DbStore<T> {

    /**
     * The number of stored rows, or -1 when it could not be read.
     */
    int count();

    void insert(T item) throws DbException;

    /**
     * Runs a statement that returns no rows, such as a delete.
     */
    void execute(Query query);

    List<T> query(Query query);

    void remove(T item);

}
