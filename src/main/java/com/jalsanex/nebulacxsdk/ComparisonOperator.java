/*
 * Three comparison kinds a condition can hold: equal, greater, smaller.
 */
package com.jalsanex.nebulacxsdk;

enum ComparisonOperator {
    equals,
    greaterThan,
    smallerThan
}
