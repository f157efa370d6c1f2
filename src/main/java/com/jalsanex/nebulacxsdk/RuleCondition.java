/*
 * Lists ten comparisons, and the enum itself ties none of them to a field type.
 */
package com.jalsanex.nebulacxsdk;

/**
 * The "condition" of a GenericRule. Matched case-insensitively; GenericRule checks that it fits
 * the field type.
 */
enum RuleCondition {
    equals,
    doesNotEqual,
    greaterThan,
    smallerThan,
    earlierThan,
    laterThan,
    contains,
    doesNotContain,
    startsWith,
    endsWith
}
