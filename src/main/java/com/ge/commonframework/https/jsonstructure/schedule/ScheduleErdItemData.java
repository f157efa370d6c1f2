/*
 * An ERD number and value pair, both text, set by the constructor and public.
 */
package com.ge.commonframework.https.jsonstructure.schedule;

/**
 * One ERD value a schedule writes, for example erd "0x7a0f" with value "01".
 */
public class ScheduleErdItemData {

    public String erd;
    public String value;

    public ScheduleErdItemData(String erd, String value) {
        this.erd = erd;
        this.value = value;
    }
}
