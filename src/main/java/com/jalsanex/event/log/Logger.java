/*
 * Three-level logging contract that EventLogger forwards to. AndroidLogger writes to logcat and
 * NullLogger discards.
 */
package com.jalsanex.event.log;

public interface Logger {

	void debug(String log);

	void warn(String log);

	void error(String log);
	
}
