/*
 * Supplies invitation-related values to the event library. Each getter reads live state from
 * SdkState or ForegroundTimeTracker when called, so nothing is cached here.
 */
package com.jalsanex.nebulacxsdk;

import com.jalsanex.event.model.InvitationInfoBuilder;

class SessionInfoProvider extends InvitationInfoBuilder {

    /**
     * Chosen at construction, 0 by default, and used only to pick which loaded-form entry
     * getCustomParamRuleEval reports.
     */
    private int sessionIndex = 0;

    SessionInfoProvider() {
        this(0);
    }

    SessionInfoProvider(int sessionIndex) {
        this.sessionIndex = sessionIndex;
    }

    @Override
    public Integer getPercentage() {
        return SdkState.getPageCount();
    }

    @Override
    public Integer getNumOfSessions() {
        return SdkState.getActiveFormId();
    }

    @Override
    public Long getLastDeclineTimestamp() {
        return SdkState.getSessionStartTime();
    }

    @Override
    public Long getLastSubmitTimestamp() {
        return SdkState.getSessionEndTime();
    }

    @Override
    public Long getTimeInForeground() {
        return ForegroundTimeTracker.getTimeInForeground();
    }

    @Override
    public String getCustomParamRuleEval() {
        // Concatenating with "" turns the value into text, so the result is never null.
        return "" + SdkState.getFormLoaded(sessionIndex);
    }
}
