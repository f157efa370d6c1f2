/*
 * Static entry point for logging. Messages are dropped until setEnabled(true); after that they are
 * forwarded to the installed Logger, which starts out as a NullLogger.
 */
package com.jalsanex.event.log;

public class EventLogger {

	private static Logger logger = new NullLogger(); 
	private static boolean enabled = false;
	
	public static void setLogger(Logger logger) {
		// A null argument is ignored, so the logger field is never null.
		if(logger != null) {
			EventLogger.logger = logger;
		}
	}
	
	public static void debug(String log) {
		if(enabled) {
			logger.debug(log);
		}
	}

	public static void setEnabled(boolean enabled) {
		EventLogger.enabled = enabled;
	}

	public static void warn(String log) {
		if(enabled) {
			logger.warn(log);
		}
	}

	public static void error(String log) {
		if(enabled) {
			logger.error(log);
		}
	}
	
}
