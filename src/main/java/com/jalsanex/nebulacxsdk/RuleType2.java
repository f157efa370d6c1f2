package com.jalsanex.nebulacxsdk;

/**
 * The "fieldType" of a GenericRule: what kind of value the field holds. Matched
 * case-insensitively.
 */
enum RuleType2 {
    ruleBoolean,
    ruleText,
    ruleDatetime,
    ruleNumber
}
