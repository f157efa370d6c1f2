/*
 * A serializable condition on a long value paired with an int count. Its operator defaults to
 * equals and can be changed with setOperator, and its enabled flag starts false.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;

class LongCondition implements Serializable {
    private ComparisonOperator operator = ComparisonOperator.equals;
    private boolean enabled = false;

    @SuppressWarnings("FieldCanBeLocal")
    private long value;
    @SuppressWarnings("FieldCanBeLocal")
    private int count;

    LongCondition(long value, int count) {
        this.value = value;
        this.count = count;
    }

    void setOperator(ComparisonOperator operator) {
        this.operator = operator;
    }
}
