/*
 * A serializable int condition. Its operator stays null until setOperator is called, and its
 * enabled flag starts false.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;

class IntCondition implements Serializable {
    private ComparisonOperator operator;
    private boolean enabled = false;

    private int value;

    IntCondition(int value) {
        this.value = value;
    }

    void setOperator(ComparisonOperator operator) {
        this.operator = operator;
    }

}
