/*
 * Sends log text to Android's logcat under one fixed tag, picking Log.e, Log.w or Log.d from a
 * private level constant. Each Logger method passes its message to logChunked, which cuts it into
 * 4000-character pieces and logs each piece as a separate entry.
 */
package com.jalsanex.event.log;

import android.util.Log;

public class AndroidLogger implements Logger {

	private static final String TAG = "EventLogger";

	private static final int LEVEL_ERROR = 10;
	private static final int LEVEL_WARN = 20;
	private static final int LEVEL_INFO = 30;
	private static final int LEVEL_DEBUG = 40;
	
	// Writes the message in pieces of at most 4000 characters
	public static void logChunked(String log, int level) {
		final int BATCH_SIZE = 4000;
		// The loop runs length/4000 + 1 times. A 9000-character message gives the pieces 0–4000,
		// 4000–8000 and 8000–9000. An empty message, or one of exactly 8000 characters, ends with
		// one empty piece.
		for (int i = 0; i <= log.length() / BATCH_SIZE; i++) {
			int start = i * BATCH_SIZE;
			int end = (i + 1) * BATCH_SIZE;
			
			// Clamps the last piece to the string's end so substring stays in range.
			end = end > log.length() ? log.length() : end; 
	
			// A level matching no case logs nothing for that piece.
			switch (level) {
				case LEVEL_ERROR:
					Log.e(TAG, log.substring(start, end));
					break;
				case LEVEL_WARN:
					Log.w(TAG, log.substring(start, end));
					break;
				case LEVEL_INFO:
					Log.i(TAG, log.substring(start, end));
					break;
				case LEVEL_DEBUG:
					Log.d(TAG, log.substring(start, end));
					break;
			}
		}
	}
	
	@Override
	public void debug(String log) {
		logChunked(log, LEVEL_DEBUG);
	}

	@Override
	public void warn(String log) {
		logChunked(log, LEVEL_WARN);
	}

	@Override
	public void error(String log) {
		logChunked(log, LEVEL_ERROR);
	}

}
