/*
 * Public log levels; Logger writes nothing while the level is DISABLE_LOGGING.
 */
package com.jalsanex.nebulacxsdk;

public enum LogLevel {
    DEBUG, PRODUCTION, DISABLE_LOGGING;
}
