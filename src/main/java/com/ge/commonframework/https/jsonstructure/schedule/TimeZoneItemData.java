/*
 * Two public text fields: timezone is the id and name is for display.
 */
package com.ge.commonframework.https.jsonstructure.schedule;

/**
 * A time zone of GET /v1/timezone: its id and a display name such as "Eastern Time (GMT-5:00)".
 */
public class TimeZoneItemData {

    public String timezone;
    public String name;
}
