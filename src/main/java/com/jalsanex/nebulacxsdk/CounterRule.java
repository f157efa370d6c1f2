/*
 * A serializable rule that passes its long value and its marker straight to the RuleBase
 * constructor.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;

class CounterRule extends RuleBase implements Serializable {
    CounterRule(long value, Marker value2) {
        super(value, value2);
    }
}
