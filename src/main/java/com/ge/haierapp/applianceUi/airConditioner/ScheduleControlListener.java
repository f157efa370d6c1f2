package com.ge.haierapp.applianceUi.airConditioner;

import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;

/**
 * Contract for schedule controls, implemented by the activity that holds the appliance's schedule
 * list. A schedule is an ON/OFF pair of items; either half may be null or, when deleting, "".
 */
public interface ScheduleControlListener {
    boolean hasSchedules();
    boolean hasActiveSchedule();
    boolean hasScheduleData();
    void refreshSchedules();
    void createSchedules(ScheduleItemData onSchedule, ScheduleItemData offSchedule);
    void saveSchedulePair(ScheduleItemData onSchedule, ScheduleItemData offSchedule);
    void deleteSchedulePair(int slot, String onName, String offName);
    void setAllActive(boolean isEnabled);
    void setAllTimezone(String timezone);
}
