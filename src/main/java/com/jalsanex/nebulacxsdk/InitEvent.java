/*
 * Enum whose only constant is INIT; no other values exist.
 */
package com.jalsanex.nebulacxsdk;

enum InitEvent {
    INIT
}
