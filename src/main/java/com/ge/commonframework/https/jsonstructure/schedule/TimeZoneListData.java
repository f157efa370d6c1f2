/*
 * Wraps the time zones; items stays null until filled.
 */
package com.ge.commonframework.https.jsonstructure.schedule;

import java.util.List;

/**
 * Answer of GET /v1/timezone.
 */
public class TimeZoneListData {

    public List<TimeZoneItemData> items;
}
