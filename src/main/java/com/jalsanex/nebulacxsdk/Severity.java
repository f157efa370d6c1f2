/*
 * Message severities; Logger routes each one to the matching LogWriter method.
 */
package com.jalsanex.nebulacxsdk;

enum Severity {
    ERROR, WARNING, INFO, DEBUG
}
