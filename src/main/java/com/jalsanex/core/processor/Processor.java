/*
 * Contract for running one pass of work, called by queue subscribers and other triggers.
 */
package com.jalsanex.core.processor;

public interface Processor {
    void process();
}
