/*
 * Wraps one appliance's schedules together with its userId and applianceId; items stays null until
 * filled.
 */
package com.ge.commonframework.https.jsonstructure.schedule;

import java.util.ArrayList;

/**
 * Answer of GET /v1/appliance/{applianceId}/schedule.
 */
public class ScheduleListData {

    public String userId;
    public String applianceId;
    public ArrayList<ScheduleItemData> items;
}
