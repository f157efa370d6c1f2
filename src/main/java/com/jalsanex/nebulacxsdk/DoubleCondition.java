/*
 * A serializable holder for a double value, with an enabled flag that starts false.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;

class DoubleCondition implements Serializable {
    private boolean enabled = false;

    @SuppressWarnings("FieldCanBeLocal")
    private double value;

    DoubleCondition(double value) {
        this.value = value;
    }
}
