/*
 * Lists the two joins, and and or, as lowercase constants.
 */
package com.jalsanex.nebulacxsdk;

/**
 * How a CompositeRule joins its child rules. Matched case-insensitively.
 */
enum Conjunction {
    and,
    or
}
