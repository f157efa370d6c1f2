/*
 * Checks that choosing a new time zone on the schedule screen rewrites the zone of every stored
 * schedule. The test seeds two ON/OFF pairs through ScheduleDriver, opens the room unit's schedule
 * list, picks the second entry in the time zone picker and saves. It then polls the shown zone and
 * reads all four stored schedules back. Setup and teardown clear the room unit's schedules around
 * each test, so the count of four is exact.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.ROOM_AC;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.ROOM_AC_ID;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.storePair;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.stored;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;
import android.widget.TextView;

import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The schedules' time zone: the list from the cloud stand-in's /v1/timezone, chosen on
 * the schedule screen and written into every stored schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class TimezoneTest {

    private final ScheduleDriver person = new ScheduleDriver();

    @Before
    public void startOnTheDashboard() throws Exception {
        ScheduleDriver.applianceReady(ROOM_AC);
        // Schedules are cleared after sign-in, because the REST helpers need the session's auth
        // token.
        person.startToDashboard();
        ScheduleDriver.clearSchedules(ROOM_AC_ID);
    }

    @After
    public void signOut() {
        ScheduleDriver.clearSchedules(ROOM_AC_ID);
        person.signOut();
    }

    @Test
    public void aNewTimeZoneIsPostedWithEverySchedule() throws Exception {
        storePair(ROOM_AC_ID, 1, "07:00", "08:30", "America/New_York");
        storePair(ROOM_AC_ID, 2, "18:00", "22:00", "America/New_York");
        person.openFromDashboard("Living Room");
        person.tapScheduleRow();
        assertTrue(person.listShows(2));
        TextView zone = (TextView) person.view(R.id.selectedTimeZone);
        assertEquals("GMT-5:00\nAmerica/New_York", zone.getText().toString());

        person.tap(R.id.timezoneIndicator);
        person.waitFor(AirConditionerTimezoneFragment.class);
        NumberPicker picker = (NumberPicker) person.view(R.id.pickerTimezone);
        // The picker lists the zones in this order, each with its offset in parentheses, unlike
        // the list screen's text. Value 0 is the zone the schedules already use.
        assertArrayEquals(new String[]{"(GMT-5:00)\nAmerica/New_York", "(GMT-6:00)\nAmerica/Chicago",
                "(GMT-7:00)\nAmerica/Denver", "(GMT-8:00)\nAmerica/Los_Angeles"}, picker.getDisplayedValues());
        assertEquals(0, picker.getValue());
        // Index 1 is America/Chicago, so saving should move all four schedules to it.
        picker.setValue(1);
        person.tap(R.id.button_save);
        // The confirmation toast is read right after the tap, before the list screen returns.
        assertEquals(person.app.getString(R.string.toast_update_timezone_message), ShadowToast.getTextOfLatestToast());

        assertTrue(person.listShows(2));
        assertTrue(MainLooper.runUntil(() -> ((TextView) person.view(R.id.selectedTimeZone)).getText().toString()
                .equals("GMT-6:00\nAmerica/Chicago"), 10000));
        // Still four, so the update rewrote the existing halves rather than posting new ones, and
        // each now carries America/Chicago.
        assertEquals(4, stored(ROOM_AC_ID).items.size());
        for (ScheduleItemData item : stored(ROOM_AC_ID).items) {
            assertEquals(item.name, "America/Chicago", item.timezone);
        }
    }
}
