/*
 * A Processor that only logs a debug line on each call and does no other work.
 */
package com.jalsanex.core.processor;

import com.jalsanex.event.log.EventLogger;

public class EmptyProcessor implements Processor {
    @Override
    public void process() {
        EventLogger.debug("EmptyProcessor | process");
    }
}
