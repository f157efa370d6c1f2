/*
 * Source contract: read returns the events a processor should handle next.
 */
package com.jalsanex.core.reader;

import com.jalsanex.event.model.Event;

import java.util.List;

public interface DataReader {
    List<Event> read();
}
