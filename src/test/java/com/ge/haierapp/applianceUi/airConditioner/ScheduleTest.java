/*
 * Robolectric tests that drive the schedule screens of a room and a split air conditioner through
 * ScheduleDriver and check what the cloud server then holds. Before each test, both appliances are
 * made ready, the seed user is signed in up to the dashboard, and every stored schedule is
 * cleared. After each test, the schedules are cleared again and the account is signed out. Some
 * tests build schedules through the screens and read back the stored items. Others store schedules
 * first through the REST client and check what the list shows. Each schedule is kept as an ON half
 * and an OFF half, named WAC2-Schedule-n-ON and WAC2-Schedule-n-OFF.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.ROOM_AC;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.ROOM_AC_ID;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.SPLIT_AC;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.SPLIT_AC_ID;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.save;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.setTime;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.storePair;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.storeSchedule;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.stored;
import static com.ge.haierapp.applianceUi.airConditioner.ScheduleDriver.storedItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleErdItemData;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ZoneManager;
import com.ge.haierapp.viewUtility.CallCenterHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Schedules of the room and split air conditioners through their screens, against the
 * cloud stand-in's schedule endpoints and the appliance stand-ins (bash stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScheduleTest {

    /**
     * Holds the activity currently on screen between steps; JUnit makes a new test instance, and
     * so a new driver, for every test method.
     */
    private final ScheduleDriver person = new ScheduleDriver();

    @Before
    public void startOnTheDashboard() throws Exception {
        // The appliances are made ready through their control port before the app starts, so the
        // dashboard that startToDashboard opens finds them online and on.
        ScheduleDriver.applianceReady(ROOM_AC);
        ScheduleDriver.applianceReady(SPLIT_AC);
        person.startToDashboard();
        // Clearing comes after the sign-in because it goes through the app's REST client with
        // ScheduleDriver.token, which is read from the app once it is signed in.
        ScheduleDriver.clearSchedules(ROOM_AC_ID);
        ScheduleDriver.clearSchedules(SPLIT_AC_ID);
    }

    @After
    public void signOut() {
        // Clearing again leaves both appliances empty for the next test, even when a test stopped
        // partway through its steps.
        ScheduleDriver.clearSchedules(ROOM_AC_ID);
        ScheduleDriver.clearSchedules(SPLIT_AC_ID);
        person.signOut();
    }

    /**
     * Weekdays, 07:00 on at the given temperature (null: the one shown first) cool, 08:30 off, from
     * the control screen's schedule row.
     */
    private void createWeekdaySchedule(Integer temperature) throws Exception {
        // tapScheduleRow waits for the schedules to load; with none stored, the row leads straight
        // to the create screen.
        person.tapScheduleRow();
        person.waitFor(AirConditionerCreateScheduleFragment.class);
        // Each tap toggles one day, so these five taps select Monday to Friday, which the list
        // later shows as "Mon,Tue,Wed,Thu,Fri".
        for (int day : new int[]{R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday}) {
            person.tap(day);
        }
        // The on time 07:00 is before the off time 08:30, which the dialog requires (see
        // theTimeDialogTakesTheOnTimeOnlyBeforeTheOffTime).
        AlertDialog times = person.openTimeDialog();
        setTime(times, true, "07:00");
        setTime(times, false, "08:30");
        save(times);
        // Lets the dialog close and the screen take the times before the pickers are set.
        person.idle();
        NumberPicker mode = (NumberPicker) person.view(R.id.mode_setting_picker);
        // The picker's value is an index into its displayed labels, so the cool label is found by
        // its string rather than by a fixed position.
        mode.setValue(Arrays.asList(mode.getDisplayedValues()).indexOf(person.app.getString(R.string.air_conditioner_fan_mode_cool)));
        // A null temperature leaves the picker at the value it shows first;
        // aNewScheduleKeepsTheTemperatureItShowsFirst relies on this.
        if (temperature != null) {
            ((NumberPicker) person.view(R.id.temperature_setting_picker)).setValue(temperature);
        }
        // An enabled save button shows that the days and times were accepted before the save is
        // tapped.
        assertTrue(person.view(R.id.save_button).isEnabled());
        person.tap(R.id.save_button);
    }

    @Test
    public void createsAWeekdayScheduleOnTheRoomAc() throws Exception {
        person.openFromDashboard("Living Room");
        createWeekdaySchedule(72);

        assertTrue(person.listShows(1));
        assertEquals("Mon,Tue,Wed,Thu,Fri|Cool|Turn on - 7:00AM|Turn off - 8:30AM|72 °F|", person.rows()[0]);
        // The list was empty, so the first schedule gets number 1 for both of its halves.
        ScheduleItemData on = storedItem(ROOM_AC_ID, "WAC2-Schedule-1-ON");
        ScheduleItemData off = storedItem(ROOM_AC_ID, "WAC2-Schedule-1-OFF");
        assertEquals("07:00", on.weeklyTime);
        assertEquals("08:30", off.weeklyTime);
        // The ON half carries three ERD pairs and the OFF half only 0x7a0f=00; 0048 is hex for 72,
        // the temperature picked, which the row shows as "72 °F".
        assertEquals("0x7a0f=01 0x7a01=00 0x7003=0048 ", erds(on));
        assertEquals("0x7a0f=00 ", erds(off));
        assertTrue(on.active && off.active);
        assertTrue(on.weeklyMonday && on.weeklyFriday && !on.weeklySaturday && !on.weeklySunday);
        assertTrue(off.weeklyMonday && off.weeklyFriday && !off.weeklySaturday && !off.weeklySunday);
        // The stored timezone is the selected zone's name, and it must not be empty.
        assertEquals(ZoneManager.getInstance().getSelectedZone().timezoneName, on.timezone);
        assertFalse(on.timezone.isEmpty());
    }

    @Test
    public void aNewScheduleKeepsTheTemperatureItShowsFirst() throws Exception {
        person.openFromDashboard("Living Room");
        createWeekdaySchedule(null);

        assertTrue(person.listShows(1));
        // 004e is hex for 78, so 78 is what the picker shows first;
        // listsPairsWithAMissingHalfAsNotAssigned shows this value as "78 °F".
        assertEquals("0x7a0f=01 0x7a01=00 0x7003=004e ", erds(storedItem(ROOM_AC_ID, "WAC2-Schedule-1-ON")));
    }

    @Test
    public void createsTheSameScheduleOnTheSplitAc() throws Exception {
        person.openFromDashboard("Bedroom");
        createWeekdaySchedule(72);

        assertTrue(person.listShows(1));
        assertEquals("Mon,Tue,Wed,Thu,Fri|Cool|Turn on - 7:00AM|Turn off - 8:30AM|72 °F|", person.rows()[0]);
        assertEquals("0x7a0f=01 0x7a01=00 0x7003=0048 ", erds(storedItem(SPLIT_AC_ID, "WAC2-Schedule-1-ON")));
        assertEquals("08:30", storedItem(SPLIT_AC_ID, "WAC2-Schedule-1-OFF").weeklyTime);
        // The schedule reaches only the split AC; the room AC keeps none.
        assertTrue(stored(ROOM_AC_ID).items.isEmpty());
    }

    @Test
    public void theSplitAcListsAHeatScheduleUnderHeat() throws Exception {
        // 0x7b00 of the split AC stand-in: heat, dry and energy saver besides cool, fan only, auto
        storeSchedule(SPLIT_AC_ID, "WAC2-Schedule-1-ON", "06:00", "America/New_York", true,
                "0x7a0f", "01", "0x7a01", "03", "0x7003", "0046");
        // Only an ON half is stored, with 03 as the value of 0x7a01, and the split AC lists it
        // under Heat.
        person.openFromDashboard("Bedroom");
        person.tapScheduleRow();

        assertTrue(person.listShows(1));
        // The row is cut just after its first "AM|", keeping days, mode and on time:
        // "Mon,Tue,Wed,Thu,Fri|Heat|Turn on - 6:00AM|".
        assertEquals("Mon,Tue,Wed,Thu,Fri|Heat|Turn on - 6:00AM|", person.rows()[0].substring(0, person.rows()[0].indexOf("AM|") + 3));
    }

    @Test
    public void listsPairsWithAMissingHalfAsNotAssigned() throws Exception {
        // Pair 1 is complete. Pair 2 has only an ON half, stored with weekdays false, so it runs
        // on Saturday and Sunday.
        storePair(ROOM_AC_ID, 1, "07:00", "08:30", "America/New_York");
        storeSchedule(ROOM_AC_ID, "WAC2-Schedule-2-ON", "18:15", "America/New_York", false,
                "0x7a0f", "01", "0x7a01", "00", "0x7003", "004e");
        person.openFromDashboard("Living Room");
        person.tapScheduleRow();

        assertTrue(person.listShows(2));
        String notSet = person.app.getString(R.string.fragment_air_conditioner_schedule_not_assigned);
        // The missing OFF half shows as the not-assigned text, and 004e shows as 78 °F.
        assertArrayEquals(new String[]{
                "Mon,Tue,Wed,Thu,Fri|Cool|Turn on - 7:00AM|Turn off - 8:30AM|72 °F|",
                "Sat,Sun|Cool|Turn on - 6:15PM|Turn off - " + notSet + "|78 °F|"}, person.rows());
        // The time zone label shows the offset and the zone name on two lines.
        assertEquals("GMT-5:00\nAmerica/New_York", ((TextView) person.view(R.id.selectedTimeZone)).getText().toString());
    }

    @Test
    public void editsAScheduleAndDeletesAnUncheckedHalf() throws Exception {
        storePair(ROOM_AC_ID, 1, "07:00", "08:30", "America/New_York");
        person.openFromDashboard("Living Room");
        person.tapScheduleRow();
        assertTrue(person.listShows(1));

        // findViewById returns the first card in the list, the only row here, which opens the
        // create screen filled with that pair.
        person.activity.findViewById(R.id.card_view).performClick();
        person.idle();
        person.waitFor(AirConditionerCreateScheduleFragment.class);
        AlertDialog times = person.openTimeDialog();
        // Only the off side changes, to 09:00; the on side keeps 07:00.
        setTime(times, false, "09:00");
        save(times);
        person.idle();
        person.tap(R.id.save_button);

        assertTrue(person.listShows(1));
        // Polled because the row text may update after the list has already shown one row.
        assertTrue(MainLooper.runUntil(() -> person.rows()[0].contains("Turn on - 7:00AM|Turn off - 9:00AM"), 5000));
        assertEquals("09:00", storedItem(ROOM_AC_ID, "WAC2-Schedule-1-OFF").weeklyTime);
        assertEquals("0x7a0f=00 ", erds(storedItem(ROOM_AC_ID, "WAC2-Schedule-1-OFF")));
        assertEquals("0x7a0f=01 0x7a01=00 0x7003=0048 ", erds(storedItem(ROOM_AC_ID, "WAC2-Schedule-1-ON")));

        // unchecking Turn off deletes that half
        person.activity.findViewById(R.id.card_view).performClick();
        person.idle();
        person.waitFor(AirConditionerCreateScheduleFragment.class);
        // Unchecking the off side and saving removes the OFF half from the cloud and keeps the ON
        // half.
        person.tap(R.id.turnOffCheckbox);
        person.tap(R.id.save_button);

        String notSet = person.app.getString(R.string.fragment_air_conditioner_schedule_not_assigned);
        assertTrue(person.listShows(1));
        assertTrue(MainLooper.runUntil(() -> person.rows()[0].contains("Turn off - " + notSet), 5000));
        assertNull(storedItem(ROOM_AC_ID, "WAC2-Schedule-1-OFF"));
        assertEquals("07:00", storedItem(ROOM_AC_ID, "WAC2-Schedule-1-ON").weeklyTime);
    }

    @Test
    public void deletesBothHalvesOfASchedule() throws Exception {
        storePair(ROOM_AC_ID, 1, "07:00", "08:30", "America/New_York");
        storePair(ROOM_AC_ID, 2, "18:00", "22:00", "America/New_York");
        person.openFromDashboard("Living Room");
        person.tapScheduleRow();
        assertTrue(person.listShows(2));

        // The first removeSchedule in the list belongs to the top row, pair 1 at 07:00; tapping it
        // deletes both of that pair's halves.
        person.activity.findViewById(R.id.list_schedule).findViewById(R.id.removeSchedule).performClick();

        assertTrue(person.listShows(1));
        assertTrue(person.rows()[0].contains("Turn on - 6:00PM"));
        List<String> names = new ArrayList<>();
        for (ScheduleItemData item : stored(ROOM_AC_ID).items) {
            names.add(item.name);
        }
        // Only pair 2 is left, ON half before OFF half.
        assertEquals("[WAC2-Schedule-2-ON, WAC2-Schedule-2-OFF]", names.toString());
    }

    @Test
    public void theControlScreenSwitchTurnsAllSchedulesOffAndOn() throws Exception {
        storePair(ROOM_AC_ID, 1, "07:00", "08:30", "America/New_York");
        person.openFromDashboard("Living Room");
        Switch schedules = (Switch) person.view(R.id.schedule_status);
        // The switch becomes enabled and checked once the stored active pair has loaded.
        assertTrue(MainLooper.runUntil(() -> schedules.isEnabled() && schedules.isChecked(), 10000));

        // Each click changes the active flag of every stored item; allActive polls the cloud until
        // they all match.
        schedules.performClick();
        assertTrue(MainLooper.runUntil(() -> allActive(false), 10000));
        assertFalse(schedules.isChecked());

        schedules.performClick();
        assertTrue(MainLooper.runUntil(() -> allActive(true), 10000));
        assertTrue(schedules.isChecked());
    }

    @Test
    public void legacySchedulesAreRemovedOnRefresh() throws Exception {
        storePair(ROOM_AC_ID, 1, "07:00", "08:30", "America/New_York");
        // The name "WAC-Schedule-1", without the 2, is treated as a legacy schedule. Opening the
        // list deletes it and keeps the two halves of pair 1.
        storeSchedule(ROOM_AC_ID, "WAC-Schedule-1", "06:00", "America/New_York", true, "0x7003", "0048");
        person.openFromDashboard("Living Room");
        person.tapScheduleRow();

        assertTrue(person.listShows(1));
        assertTrue(MainLooper.runUntil(() -> storedItem(ROOM_AC_ID, "WAC-Schedule-1") == null, 10000));
        assertEquals(2, stored(ROOM_AC_ID).items.size());
    }

    @Test
    public void theTimeDialogTakesTheOnTimeOnlyBeforeTheOffTime() throws Exception {
        person.openFromDashboard("Living Room");
        person.tapScheduleRow();
        person.waitFor(AirConditionerCreateScheduleFragment.class);
        AlertDialog times = person.openTimeDialog();
        String refused = person.app.getString(R.string.air_conditioner_schedule_create_schedule_not_possible_due_to_schedule_time_text);

        // On 20:00 with off 08:00 is refused with a toast, and the dialog stays open.
        setTime(times, true, "20:00");
        setTime(times, false, "08:00");
        save(times);
        person.idle();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertTrue(times.isShowing());

        ShadowToast.reset();
        // Equal times are refused too, so the on time must be strictly before the off time.
        setTime(times, false, "20:00");
        save(times);
        person.idle();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertTrue(times.isShowing());

        // without an off time any on time is taken
        ShadowToast.reset();
        // With the off side unchecked, the dialog accepts the 20:00 on time, closes without a
        // toast, and the screen shows "8:00 PM".
        setTime(times, false, null);
        save(times);
        person.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(times.isShowing());
        assertEquals("8:00 PM", ((TextView) person.view(R.id.selected_turn_on_time)).getText().toString());
    }

    @Test
    public void eightSchedulesDisableAddingUntilOneIsDeleted() throws Exception {
        for (int n = 1; n <= 8; n++) {
            // The pairs run from 01:00–01:30 to 08:00–08:30; %02d pads the hour to two digits, as
            // the stored times need.
            storePair(ROOM_AC_ID, n, String.format("%02d:00", n), String.format("%02d:30", n), "America/New_York");
        }
        person.openFromDashboard("Living Room");
        person.tapScheduleRow();
        assertTrue(person.listShows(8));
        // At eight schedules the add button is disabled.
        assertFalse(person.view(R.id.addSchedule).isEnabled());

        // Deleting the top pair leaves seven, which enables adding again and opens the create
        // screen.
        person.activity.findViewById(R.id.list_schedule).findViewById(R.id.removeSchedule).performClick();

        assertTrue(person.listShows(7));
        assertTrue(person.view(R.id.addSchedule).isEnabled());
        person.tap(R.id.addSchedule);
        person.waitFor(AirConditionerCreateScheduleFragment.class);
    }

    @Test
    public void theTutorialOpensFromTheListAndStepsThroughItsEightPages() throws Exception {
        storePair(ROOM_AC_ID, 1, "07:00", "08:30", "America/New_York");
        person.openFromDashboard("Living Room");
        person.tapScheduleRow();
        assertTrue(person.listShows(1));
        TextView footer = (TextView) person.view(R.id.tutorialGuideFooter);
        Spanned text = (Spanned) footer.getText();
        // The footer's link is a ClickableSpan, and calling its onClick does what a tap on that
        // text does.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(footer);

        Intent started = shadowOf(person.app).getNextStartedActivity();
        assertEquals(AirConditionerScheduleTutorialActivity.class.getName(), started.getComponent().getClassName());
        AirConditionerScheduleTutorialActivity tutorial = Robolectric.buildActivity(AirConditionerScheduleTutorialActivity.class, started).setup().get();
        ViewPager pages = tutorial.findViewById(R.id.pager_help_tutorial);
        Button navigate = tutorial.findViewById(R.id.tutorial_navigate_button);
        // The label is read on the first page and after each of seven clicks: Start first, Done on
        // page 8, Next in between.
        assertEquals(8, pages.getAdapter().getCount());
        List<String> labels = new ArrayList<>();
        labels.add(navigate.getText().toString());
        for (int page = 1; page < 8; page++) {
            navigate.performClick();
            person.idle();
            assertEquals(page, pages.getCurrentItem());
            labels.add(navigate.getText().toString());
        }
        assertEquals("[Start, Next, Next, Next, Next, Next, Next, Done]", labels.toString());

        // Back steps from the last page to page 7 (index 6) instead of closing. The next click
        // returns to the last page, and only a click on Done finishes the tutorial.
        tutorial.onBackPressed();
        person.idle();
        assertEquals(6, pages.getCurrentItem());
        navigate.performClick();
        person.idle();
        assertFalse(tutorial.isFinishing());
        navigate.performClick();
        person.idle();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void roomAcSchedulesThatCannotReachTheCloudSaySo() throws Exception {
        // Both appliances run the same failure check through one helper.
        savesThatCannotReachTheCloudSaySo("Living Room", ROOM_AC_ID);
    }

    @Test
    public void splitAcSchedulesThatCannotReachTheCloudSaySo() throws Exception {
        savesThatCannotReachTheCloudSaySo("Bedroom", SPLIT_AC_ID);
    }

    /**
     * A new schedule, then a change to one, each saved while the cloud cannot be reached (nothing
     * listens on port 1): the new one's list fetch fails, the change's post fails, and each time the
     * screen says so.
     */
    private void savesThatCannotReachTheCloudSaySo(String nickname, String applianceId) throws Exception {
        person.openFromDashboard(nickname);
        // Waiting for the schedules first makes the row tap open the create screen before the
        // server address is switched.
        assertTrue(MainLooper.runUntil(() -> ((ScheduleControlListener) person.activity).hasScheduleData(), 10000));
        try {
            // useApiServer clears HttpManager's instance, so the next request builds a client for
            // port 1, where no server listens, and the request fails.
            Browser.useApiServer("https://localhost:1/");
            createWeekdaySchedule(72);
            assertTrue("no message for the new schedule", sawFailureMessage());
            // Restored before storePair, which posts through the same REST client.
            Browser.useApiServer(ScheduleDriver.API_URL);

            storePair(applianceId, 1, "07:00", "08:30", "America/New_York");
            // After the failed create, the list screen must show the pair stored here.
            assertTrue(person.listShows(1));
            person.activity.findViewById(R.id.card_view).performClick();
            person.idle();
            person.waitFor(AirConditionerCreateScheduleFragment.class);
            // Switched only after the edit screen has loaded, so that only the save's post fails.
            Browser.useApiServer("https://localhost:1/");
            person.tap(R.id.save_button);
            assertTrue("no message for the change", sawFailureMessage());
        } finally {
            // The finally block restores the server even when an assertion fails, so @After can
            // still clear the schedules.
            Browser.useApiServer(ScheduleDriver.API_URL);
        }
    }

    /** Whether the screen shows (within 5 s) that a setting went wrong; taps its OK. */
    private boolean sawFailureMessage() throws Exception {
        // The expected text is popup_setting_wrong filled in with the activity's call center
        // number.
        String message = String.format(person.app.getString(R.string.popup_setting_wrong),
                CallCenterHelper.getCustomerCallCenterNumber(person.activity));
        // The latest dialog must be a showing MaterialDialog whose content matches exactly.
        boolean shown = MainLooper.runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()), 5000);
        if (shown) {
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            person.idle();
        }
        return shown;
    }

    private boolean allActive(boolean active) {
        // Reads the stored items from the cloud, so the check follows what the server holds.
        List<ScheduleItemData> items = stored(ROOM_AC_ID).items;
        for (ScheduleItemData item : items) {
            if (item.active != active) {
                return false;
            }
        }
        // An empty list gives false, so a cloud with no schedules passes neither check.
        return !items.isEmpty();
    }

    private static String erds(ScheduleItemData item) {
        // Joins each ERD and value with a trailing space, as in "0x7a0f=00 " for an OFF half.
        StringBuilder text = new StringBuilder();
        for (ScheduleErdItemData erd : item.erds) {
            text.append(erd.erd).append('=').append(erd.value).append(' ');
        }
        return text.toString();
    }
}
