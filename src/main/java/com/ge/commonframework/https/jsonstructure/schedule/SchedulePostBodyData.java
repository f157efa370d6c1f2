/*
 * Puts a single schedule together with the user and appliance ids in one body; the schedule is
 * held by reference, so later changes to it show in the body.
 */
package com.ge.commonframework.https.jsonstructure.schedule;

/**
 * Body of POST /v1/appliance/{applianceId}/schedule: one schedule of the user's appliance.
 */
public class SchedulePostBodyData {

    public String userId;
    public String applianceId;
    public ScheduleItemData schedule;

    public SchedulePostBodyData(String userId, String applianceId, ScheduleItemData schedule) {
        this.userId = userId;
        this.applianceId = applianceId;
        this.schedule = schedule;
    }
}
