/*
 * Carries one schedule entry between Android components as a Parcelable. writeToParcel flattens
 * the slot, the three strings and the seven day flags. The protected constructor, reached through
 * CREATOR, reads them back in the same sequence.
 */
package com.ge.haierapp.schedule;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One weekly schedule entry as the trashcan screens edit and draw it: a start time ("HH:mm", 24
 * hours), a set point (four hex digits, Fahrenheit), a description and the days it runs on. The
 * slot index (0..7) is the entry's row in AirConditionerScheduleChart.
 */
public class ScheduleInfo implements Parcelable {

    /**
     * The slot starts at row 0 and the strings start empty rather than null, though a parcel
     * brings back null for any string that was null when written.
     */
    public int slotIndex = 0;
    public String description = "";
    public String temperature = "";
    public String time = "";
    public boolean monday;
    public boolean tuesday;
    public boolean wednesday;
    public boolean thursday;
    public boolean friday;
    public boolean saturday;
    public boolean sunday;

    public ScheduleInfo() {
    }

    /** Reads in the order writeToParcel writes. */
    protected ScheduleInfo(Parcel in) {
        slotIndex = in.readInt();
        description = in.readString();
        temperature = in.readString();
        time = in.readString();
        // The array must have exactly seven slots, the length writeToParcel writes, because
        // Parcel.readBooleanArray throws when the stored length differs from the array's.
        boolean[] days = new boolean[7];
        in.readBooleanArray(days);
        monday = days[0];
        tuesday = days[1];
        wednesday = days[2];
        thursday = days[3];
        friday = days[4];
        saturday = days[5];
        sunday = days[6];
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(slotIndex);
        dest.writeString(description);
        dest.writeString(temperature);
        dest.writeString(time);
        // Days go in Monday-first order, index 0 to 6, and the parcel constructor relies on that
        // order when it unpacks them.
        dest.writeBooleanArray(new boolean[]{monday, tuesday, wednesday, thursday, friday, saturday, sunday});
    }

    /**
     * Android looks up this static field by name to rebuild entries from a parcel, for example
     * when one travels in an Intent extra or a Bundle.
     */
    public static final Creator<ScheduleInfo> CREATOR = new Creator<ScheduleInfo>() {
        @Override
        public ScheduleInfo createFromParcel(Parcel in) {
            return new ScheduleInfo(in);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }
    };
}
