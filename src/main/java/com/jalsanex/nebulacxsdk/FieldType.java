/*
 * Lists four value kinds as constants: boolean, text, datetime and number.
 */
package com.jalsanex.nebulacxsdk;

/**
 * The "fieldType" of a GenericRule: what kind of value the field holds. Matched
 * case-insensitively.
 */
enum FieldType {
    ruleBoolean,
    ruleText,
    ruleDatetime,
    ruleNumber
}
