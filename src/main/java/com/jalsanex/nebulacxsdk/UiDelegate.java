package com.jalsanex.nebulacxsdk;

/**
 * A Marker that a rule keeps as its cooldown (CoolingPeriod).
 */
interface UiDelegate extends Marker {
}
