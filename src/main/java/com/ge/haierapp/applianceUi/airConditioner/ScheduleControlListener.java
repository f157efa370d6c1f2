package com.ge.haierapp.applianceUi.airConditioner;

import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;

/**
 * Contract for schedule controls. validateSchedule and replaceSchedule receive the new item
 * together with the previous setting.
 */
public interface ScheduleControlListener {
    boolean hasSchedule();
    void clearSchedule();
    void showScheduleError(String dataError);
    void setScheduleEnabled(boolean enabled);
    void validateSchedule(ScheduleItemData data, ScheduleItemData oldSetting);
    void replaceSchedule(ScheduleItemData data, ScheduleItemData oldSetting);
    void updateSchedule(int scheduleId, String onOffTime, String onOffParam);
    boolean isSchedulePending();
    boolean isScheduleOn();
}
