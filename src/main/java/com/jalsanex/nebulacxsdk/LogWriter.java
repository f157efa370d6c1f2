/*
 * Output sink for Logger, with one method per Severity value.
 */
package com.jalsanex.nebulacxsdk;

interface LogWriter {
    void debug(String message);

    void info(String message);

    void warning(String message);

    void error(String message);
}
