/*
 * Six public trigger kinds, declared without extra data.
 */
package com.jalsanex.nebulacxsdk;

public enum TriggerType {
    PercentageOfSession,
    TimeInForeground,
    NumberOfAppSessions,
    SubmitPeriod,
    DeclinePeriod,
    Generic
}
