package com.ge.haierapp.timezone;

import com.ge.commonframework.https.jsonstructure.schedule.TimeZoneItemData;

public class TimeZoneInfo {

    public String timezoneName;

    public int gmtOffset;

    public TimeZoneInfo() {
        timezoneName = "";
        gmtOffset = 0;
    }

    /**
     * For example, a name of "GMT-5:00" gives an offset of -5. A name without "GMT" throws.
     */
    public TimeZoneInfo(TimeZoneItemData timeZoneItemData) {
        timezoneName = timeZoneItemData.timezone;
        // Offset is the number between "GMT" and the first ':' of the name
        gmtOffset = Integer.parseInt(timeZoneItemData.name.split(":")[0].split("GMT")[1]);
    }
}
