package com.ge.haierapp.applianceUi.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleErdItemData;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleListData;
import com.ge.commonframework.https.jsonstructure.schedule.SchedulePostBodyData;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.utils.ApplianceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


/**
 * What the person does on the schedule screens, and the stand-ins' state the schedule tests set
 * and read (the cloud stand-in's schedules through the app's own REST client, the appliances'
 * control port).
 */
final class ScheduleDriver {

    static final String ROOM_AC = "a1b2c3d4e5f6_u1001@localhost";
    static final String ROOM_AC_ID = "A1B2C3D4E5F6";
    static final String SPLIT_AC = "b1b2c3d4e5f7_u1001@localhost";
    static final String SPLIT_AC_ID = "B1B2C3D4E5F7";

    /** The cloud stand-in's API address, the app's setting. */
    static final String API_URL = System.getProperty("haierapp.apiUrl");

    final Application app = RuntimeEnvironment.getApplication();
    FragmentActivity activity;

    /** Signs the seed user in and starts the app up to the dashboard, as StartRoutingTest does. */
    void startToDashboard() throws Exception {
        activity = Robolectric.buildActivity(DashboardActivity.class, Browser.startSignedIn()).setup().get();
    }

    /** From the dashboard, taps the card of the appliance with that nickname and opens its screen. */
    void openFromDashboard(String nickname) throws Exception {
        RecyclerView cards = activity.findViewById(R.id.listCardAppliance);
        View[] card = new View[1];
        assertTrue(MainLooper.runUntil(() -> {
            for (int i = 0; i < cards.getChildCount(); i++) {
                if (texts(cards.getChildAt(i)).contains(nickname + "|")) {
                    card[0] = cards.getChildAt(i);
                }
            }
            return card[0] != null;
        }, 10000));
        card[0].performClick();
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        Intent intent = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(type, intent).setup().get();
    }

    void signOut() {
        XmppManager.getInstance().disconnect();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
    }

    // ------------------------------------------------------------------ screens

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    <T extends Fragment> T waitFor(Class<T> type) throws Exception {
        assertTrue("no " + type.getSimpleName() + " but " + shown(), MainLooper.runUntil(() -> type.isInstance(shown())
                && shown().getView() != null, 10000));
        return type.cast(shown());
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Taps the schedule row of the control screen once the schedules have loaded (before that the
     * row opens the create screen whatever the cloud holds).
     */
    void tapScheduleRow() throws Exception {
        assertTrue(MainLooper.runUntil(() -> view(R.id.wac_schedule_container) != null
                && ((ScheduleControlListener) activity).hasScheduleData(), 10000));
        tap(R.id.wac_schedule_container);
    }

    /** The rows of the schedule list, each as its visible texts joined with "|". */
    String[] rows() {
        RecyclerView list = activity.findViewById(R.id.list_schedule);
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = texts(list.getChildAt(i));
        }
        return rows;
    }

    /** Whether the schedule list shows (within 10 s) with that many schedules in it. */
    boolean listShows(int rowCount) throws Exception {
        return MainLooper.runUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.list_schedule);
            return shown() instanceof AirConditionerScheduleFragment && list != null
                    && list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == rowCount
                    && !list.hasPendingAdapterUpdates() && (rowCount == 0 || list.getChildCount() > 0);
        }, 10000);
    }

    /** Opens the on/off time dialog from the create screen and returns it. */
    AlertDialog openTimeDialog() throws Exception {
        tap(R.id.turn_on_container);
        return timeDialog();
    }

    AlertDialog timeDialog() throws Exception {
        assertTrue(MainLooper.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_time_picker_dialog") != null, 5000));
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_time_picker_dialog");
        idle();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Sets one side of the time dialog as the person does: its checkbox, the hour, and the minute
     * spinner scrolled to the label shown (quarter hours); null unchecks the side.
     */
    static void setTime(AlertDialog dialog, boolean on, String time) {
        CheckBox box = dialog.findViewById(on ? R.id.turnOnCheckbox : R.id.turnOffCheckbox);
        if (box.isChecked() != (time != null)) {
            box.performClick();
        }
        if (time == null) {
            return;
        }
        TimePicker picker = dialog.findViewById(on ? R.id.onTimePicker : R.id.offTimePicker);
        picker.setHour(Integer.parseInt(time.split(":")[0]));
        NumberPicker minute = picker.findViewById(android.content.res.Resources.getSystem().getIdentifier("minute", "id", "android"));
        minute.setValue(java.util.Arrays.asList(minute.getDisplayedValues()).indexOf(time.split(":")[1]));
    }

    static void save(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    // ------------------------------------------------------------------ stand-ins

    static String token() {
        return ApplianceService.getAuthToken().toBlocking().single();
    }

    /** The schedules the cloud stand-in holds for the appliance. */
    static ScheduleListData stored(String applianceId) {
        return HttpManager.getInstance().getSchedules(token(), applianceId).toBlocking().single();
    }

    static ScheduleItemData storedItem(String applianceId, String name) {
        for (ScheduleItemData item : stored(applianceId).items) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    static void clearSchedules(String applianceId) {
        for (ScheduleItemData item : stored(applianceId).items) {
            HttpManager.getInstance().deleteSchedule(token(), applianceId, item.name).toBlocking().firstOrDefault(null);
        }
    }

    /** Stores a schedule in the cloud stand-in as the cloud's own API takes it. */
    static void storeSchedule(String applianceId, String name, String time, String timezone, boolean weekdays, String... erds) {
        ScheduleItemData item = new ScheduleItemData();
        item.name = name;
        item.active = true;
        item.weeklyTime = time;
        item.timezone = timezone;
        item.weeklyMonday = item.weeklyTuesday = item.weeklyWednesday = item.weeklyThursday = item.weeklyFriday = weekdays;
        item.weeklySaturday = item.weeklySunday = !weekdays;
        for (int i = 0; i + 1 < erds.length; i += 2) {
            item.erds.add(new ScheduleErdItemData(erds[i], erds[i + 1]));
        }
        HttpManager.getInstance().postSchedules(token(), applianceId, new SchedulePostBodyData("u1001", applianceId, item))
                .toBlocking().firstOrDefault(null);
    }

    /** An ON/OFF pair: on at onTime to 72 F cool, off at offTime. */
    static void storePair(String applianceId, int number, String onTime, String offTime, String timezone) {
        storeSchedule(applianceId, "WAC2-Schedule-" + number + "-ON", onTime, timezone, true,
                "0x7a0f", "01", "0x7a01", "00", "0x7003", "0048");
        storeSchedule(applianceId, "WAC2-Schedule-" + number + "-OFF", offTime, timezone, true, "0x7a0f", "00");
    }

    /** Acts at an appliance stand-in through its control port (POST). */
    static void control(String path, String body) throws Exception {
        Browser.json(Browser.call("POST", "http://127.0.0.1:8450" + path, "text/plain", body, null));
    }

    /** The appliance online, on, in Fahrenheit, as the schedule screens' tests expect it. */
    static void applianceReady(String jid) throws Exception {
        String name = jid.substring(0, jid.indexOf('@'));
        control("/appliances/" + name + "/online", "");
        control("/appliances/" + name + "/erd/0x0007", "00");
    }
}
