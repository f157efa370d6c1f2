/*
 * Pairs the on and off entries of one schedule and carries them between components as a
 * Parcelable. setSchedule sorts an entry into its slot by name. writeToParcel and the Parcel
 * constructor must keep the same field order, on first and off second.
 */
package com.ge.haierapp.schedule;

import android.os.Parcel;
import android.os.Parcelable;

import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;

public class ScheduleItemPair implements Parcelable {

    public ScheduleItemPair() {
    }

    /**
     * Reads in the same order writeToParcel writes. Swapping either side would swap the on and off
     * entries.
     */
    protected ScheduleItemPair(Parcel in) {
        onSchedule = in.readParcelable(ScheduleItemData.class.getClassLoader());
        offSchedule = in.readParcelable(ScheduleItemData.class.getClassLoader());
    }

    // Items whose name ends with "-ON" fill the on slot, all others the off slot
    public void setSchedule(ScheduleItemData sched) {
        // For example, "WAKE-ON" fills onSchedule, while "WAKE-OFF" and "wake-on" fill
        // offSchedule, because the match is case-sensitive. A later entry for the same slot
        // replaces the earlier one.
        if (sched.name.endsWith("-ON")) {
            onSchedule = sched;
        } else {
            offSchedule = sched;
        }
    }

    @Override
    public int describeContents() {
        // Returns 0 because the pair writes no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(onSchedule, flags);
        dest.writeParcelable(offSchedule, flags);
    }

    public ScheduleItemData onSchedule;

    public ScheduleItemData offSchedule;

    public static final Creator<ScheduleItemPair> CREATOR = new Creator<ScheduleItemPair>() {
        @Override
        public ScheduleItemPair createFromParcel(Parcel in) {
            return new ScheduleItemPair(in);
        }

        @Override
        public ScheduleItemPair[] newArray(int size) {
            return new ScheduleItemPair[size];
        }
    };
}
