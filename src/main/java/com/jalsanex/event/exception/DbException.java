/*
 * A checked exception, so callers of insert must handle a failed write.
 */
package com.jalsanex.event.exception;

/**
 * A failure of the event store; the message tells what failed.
 */
public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

}
