/*
 * Abstract serializable base for rules, storing a start value and a cooldown Marker given at
 * construction.
 */
package com.jalsanex.nebulacxsdk;

import java.io.Serializable;

abstract class RuleBase implements Serializable {
    private long startTime;
    private Marker cooldown;
    private boolean active = false;

    RuleBase(long startInterval, Marker cooldownInterval) {
        startTime = startInterval;
        cooldown = cooldownInterval;
    }
}
