/*
 * Logger whose methods do nothing; EventLogger uses it as its default so no null check is needed.
 */
package com.jalsanex.event.log;

public class NullLogger implements Logger {

	@Override
	public void debug(String log) {
	}

	@Override
	public void warn(String log) {
	}

	@Override
	public void error(String log) {
	}

}
