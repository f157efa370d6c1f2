/*
 * A checked exception, so code that builds rules must catch or declare it.
 */
package com.jalsanex.nebulacxsdk;

/**
 * A rule of the config that cannot be built; the message tells why.
 */
class RuleException extends Exception {

    RuleException(String message) {
        super(message);
    }
}
