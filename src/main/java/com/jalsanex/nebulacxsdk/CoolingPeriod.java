/*
 * Reads the stored start time of a cooling period for a trigger type from PrefsStorage, or 0 when
 * none is stored; for example, SubmitPeriod uses the key ts_start_cooling_period_SubmitPeriod.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;

import java.io.Serializable;

class CoolingPeriod implements UiDelegate, Serializable {

    static long getCoolingPeriodStart(TriggerType type, Context context) {
        return PrefsStorage.getLong(context, getCoolingPeriodKey(type), 0L);
    }

    private static String getCoolingPeriodKey(TriggerType type) {
        return "ts_start_cooling_period_" + type.name();
    }
}
