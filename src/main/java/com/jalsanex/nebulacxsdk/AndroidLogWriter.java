/*
 * Writes log messages to Android logcat under a fixed tag, in pieces of at most 4000 characters.
 * Only info output reaches logcat: debug, warning and error accept a message and write nothing.
 */
package com.jalsanex.nebulacxsdk;

import android.util.Log;

class AndroidLogWriter implements LogWriter {
    private String tag;
    private int maxChunkLength = 4000;

    AndroidLogWriter(String tag) {
        this.tag = tag;
    }

    // Logcat truncates long entries, so the message is written in pieces
    private void logChunked(String message) {
        // A message of 9000 characters gives numChunks 2, so the loop runs for i = 0, 1 and 2 and
        // logs [0,4000), [4000,8000) and [8000,9000).
        int numChunks = message.length() / maxChunkLength;

        for (int i = 0; i <= numChunks; i++) {
            int start = i * maxChunkLength;
            int end = (i + 1) * maxChunkLength;
            if (end > message.length()) {
                end = message.length();
            }
            Log.i(tag, message.substring(start, end));
        }
    }

    @Override
    public void debug(String message) {
    }

    @Override
    public void info(String message) {
        this.logChunked(message);
    }

    @Override
    public void warning(String message) {
    }

    @Override
    public void error(String message) {
    }
}
