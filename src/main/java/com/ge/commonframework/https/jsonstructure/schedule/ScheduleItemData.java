/*
 * Carries one schedule between Android components as a Parcel, and also serves as a plain data
 * holder. writeToParcel writes the fields in a fixed order, and the Parcel constructor reads them
 * back in that same order; Android calls that constructor through CREATOR. The two must be changed
 * together, because any difference in order or count shifts every later value.
 */
package com.ge.commonframework.https.jsonstructure.schedule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One schedule of an appliance: its name, whether it is active, the weekly time ("HH:mm"), its
 * time zone, the days it runs on and the ERD values it writes.
 */
public class ScheduleItemData implements Parcelable {

    public String name;
    public boolean active;
    public String weeklyTime;
    public String timezone;
    public boolean weeklyMonday;
    public boolean weeklyTuesday;
    public boolean weeklyWednesday;
    public boolean weeklyThursday;
    public boolean weeklyFriday;
    public boolean weeklySaturday;
    public boolean weeklySunday;
    /**
     * Initialized before any constructor body runs, so the Parcel constructor can add to it, and a
     * new schedule has an empty erds list rather than null.
     */
    public ArrayList<ScheduleErdItemData> erds = new ArrayList<>();

    public ScheduleItemData() {
    }

    protected ScheduleItemData(Parcel in) {
        name = in.readString();
        // active travels as a single byte, 1 or 0; any nonzero byte reads as true.
        active = in.readByte() != 0;
        weeklyTime = in.readString();
        timezone = in.readString();
        // The array must have the length that was written, seven, Monday first, to match
        // writeToParcel.
        boolean[] days = new boolean[7];
        in.readBooleanArray(days);
        weeklyMonday = days[0];
        weeklyTuesday = days[1];
        weeklyWednesday = days[2];
        weeklyThursday = days[3];
        weeklyFriday = days[4];
        weeklySaturday = days[5];
        weeklySunday = days[6];
        // A count comes before the pairs, and each pair is read as erd and then value; a count of
        // 0 leaves erds empty.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            erds.add(new ScheduleErdItemData(in.readString(), in.readString()));
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(weeklyTime);
        dest.writeString(timezone);
        // The days go in order from Monday to Sunday, the order in which the constructor reads
        // them.
        dest.writeBooleanArray(new boolean[]{weeklyMonday, weeklyTuesday, weeklyWednesday,
                weeklyThursday, weeklyFriday, weeklySaturday, weeklySunday});
        // The size goes first so the reader knows how many erd and value pairs follow.
        dest.writeInt(erds.size());
        for (ScheduleErdItemData erd : erds) {
            dest.writeString(erd.erd);
            dest.writeString(erd.value);
        }
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by name to rebuild the object; newArray makes typed arrays of it.
     */
    public static final Creator<ScheduleItemData> CREATOR = new Creator<ScheduleItemData>() {
        @Override
        public ScheduleItemData createFromParcel(Parcel in) {
            return new ScheduleItemData(in);
        }

        @Override
        public ScheduleItemData[] newArray(int size) {
            return new ScheduleItemData[size];
        }
    };
}
