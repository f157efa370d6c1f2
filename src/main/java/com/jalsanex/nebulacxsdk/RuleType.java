/*
 * Two lowercase constants naming the two rule shapes.
 */
package com.jalsanex.nebulacxsdk;

/**
 * The "type" of a rule: criteria is a single comparison (GenericRule), group joins child rules
 * (CompositeRule). Matched case-insensitively.
 */
enum RuleType {
    criteria,
    group
}
