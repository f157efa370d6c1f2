package com.ge.haierapp.applianceUi.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.SplashActivity;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.ReInstallConnectPlus;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardAdapter;
import com.ge.haierapp.commissioning.CommissioningComfortSplitMainActivity;
import com.ge.haierapp.utils.ApplianceService;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The room air conditioner's screens with the stand-ins running (bash stubs/start.sh):
 * the user of stubs/cloud/seed.json signs in, the dashboard opens, and its "Living Room" card opens
 * AirConditionerMainActivity; the appliance stand-in is set and read through its control port.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomAirConditionerTest {

    /**
     * The full JID; openFromDashboard derives the schedule API's appliance id from its first 12
     * characters.
     */
    private static final String ROOM_AC = "a1b2c3d4e5f6_u1001@localhost";
    private static final String CONTROL = "http://127.0.0.1:8450/appliances/" + ROOM_AC;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller start built, so teardown can close each screen even when a test fails
     * midway.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set by openFromDashboard; view and text look only here, so they work only after it has run.
     */
    private AirConditionerMainActivity screen;

    /** The unit as the seed has it: on, cool, auto fan, 72 F set, 74 F room, °F, filter OK. */
    @Before
    public void resetTheUnit() throws Exception {
        // Online goes first because the offline test leaves the unit offline.
        control("/online", "");
        // Values the tests read back: 0x7003 "0048" is 72 (°F) and 0x7a02 "4a" is 74, which the
        // offline test expects to see again as "74 °F". With 0x0101 and 0x0104 at 00, no update
        // offer dialog is raised over these screens.
        String[][] erds = {{"0x7a0f", "01"}, {"0x7a01", "00"}, {"0x7a00", "01"}, {"0x7a02", "4a"},
                {"0x7003", "0048"}, {"0x0007", "00"}, {"0x7a04", "00"}, {"0xd005", "0384"}, {"0xd006", "00"},
                {"0x0101", "00"}, {"0x0104", "00"}};
        for (String[] erd : erds) {
            control("/erd/" + erd[0], erd[1]);
        }
    }

    /** The app is left and signed out; the unit is put back as the seed has it. */
    @After
    public void signOutAndResetTheUnit() throws Exception {
        // The screens close as when the app is left, so their listeners go
        for (ActivityController<?> controller : started) {
            // Paused, stopped and destroyed in lifecycle order; a screen already destroyed is left
            // alone.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The XMPP session, account fields and refresh token are cleared so the next
        // openFromDashboard goes through the whole sign-in again.
        XmppManager.getInstance().disconnect();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
        resetTheUnit();
    }

    @Test
    public void turningTheUnitOffAndOnReachesItAndShowsItsState() throws Exception {
        openFromDashboard();

        // A tap on the room temperature opens the editing panel, which holds "Turn off"
        tap(view(R.id.current_temp_status));
        // Turn off writes 00 to 0x7a0f, after which the screen swaps the status panel for the off
        // panel holding turn_on_btn.
        tap(view(R.id.turn_off_btn));
        awaitErd("0x7a0f", "00");
        assertTrue(MainLooper.runUntil(() -> view(R.id.turn_on_btn).isShown(), 5000));
        assertFalse(view(R.id.wac_temperature_status_root).isShown());

        tap(view(R.id.turn_on_btn));
        awaitErd("0x7a0f", "01");
        assertTrue(MainLooper.runUntil(() -> view(R.id.wac_temperature_status_root).isShown(), 5000));
        assertFalse(view(R.id.off_status_panel).isShown());
    }

    @Test
    public void aSetPointOf72FIsWrittenTo0x7003AndShownBack() throws Exception {
        // 0x0046 is 70, so the screen starts at "Set to 70 °F"; two steps of 1 °F reach 72,
        // written back as 0048.
        control("/erd/0x7003", "0046");
        openFromDashboard();
        assertEquals("Set to 70 °F", text(R.id.target_temp_status));

        tap(view(R.id.current_temp_status));
        tap(view(R.id.increase_temperature));
        tap(view(R.id.increase_temperature));
        assertEquals("72 °F", text(R.id.edit_temperature).trim());
        tap(view(R.id.set_btn));

        awaitErd("0x7003", "0048");
        // The stand-in publishes its value back; a change there shows as well
        control("/erd/0x7003", "0049");
        // 0x0049 is 73.
        assertTrue(MainLooper.runUntil(() -> text(R.id.target_temp_status).equals("Set to 73 °F"), 5000));
    }

    @Test
    public void theSetPointStepsStopAtTheEndsOfTheRangeInBothUnits() throws Exception {
        control("/erd/0x7003", "0056"); // 86 F
        openFromDashboard();
        tap(view(R.id.current_temp_status));
        // At the top end of 86 °F an increase leaves the value unchanged.
        tap(view(R.id.increase_temperature));
        assertEquals("86 °F", text(R.id.edit_temperature).trim());
        tap(view(R.id.edit_temperature)); // back to the status panel

        control("/erd/0x7003", "0040"); // 64 F
        assertTrue(MainLooper.runUntil(() -> text(R.id.target_temp_status).equals("Set to 64 °F"), 5000));
        tap(view(R.id.current_temp_status));
        // Likewise 64 °F is the bottom end.
        tap(view(R.id.decrease_temperature));
        assertEquals("64 °F", text(R.id.edit_temperature).trim());
        tap(view(R.id.edit_temperature));

        // The register stays in Fahrenheit and only the display converts: 64 °F is 17.8 °C, shown
        // as 18.
        control("/erd/0x0007", "01"); // the unit shows Celsius: 64 F is 18 C
        assertTrue(MainLooper.runUntil(() -> text(R.id.target_temp_status).equals("Set to 18 °C"), 5000));
        tap(view(R.id.current_temp_status));
        tap(view(R.id.decrease_temperature));
        assertEquals("18 °C", text(R.id.edit_temperature).trim());
        tap(view(R.id.edit_temperature));

        control("/erd/0x7003", "0056"); // 86 F is 30 C
        assertTrue(MainLooper.runUntil(() -> text(R.id.target_temp_status).equals("Set to 30 °C"), 5000));
        tap(view(R.id.current_temp_status));
        tap(view(R.id.increase_temperature));
        assertEquals("30 °C", text(R.id.edit_temperature).trim());
        // Setting 30 °C writes 0056, that is 86 °F, so a Celsius set point reaches the unit in
        // Fahrenheit.
        tap(view(R.id.set_btn));
        awaitErd("0x7003", "0056");
    }

    @Test
    public void fanOnlyWithHighFanIsWrittenTo0x7a01And0x7a00AndShownBack() throws Exception {
        openFromDashboard();
        tap(view(R.id.wac_mode_fan_container));
        NumberPicker mode = (NumberPicker) view(R.id.mode_setting_picker);
        NumberPicker fan = (NumberPicker) view(R.id.fan_setting_picker);
        // The mode picker's value is used directly as an index into its shown names.
        assertEquals("Cool", mode.getDisplayedValues()[mode.getValue()]);

        // Picker value 1 is Fan Only, as the status asserted below confirms.
        turn(mode, 1);
        // Fan only offers no automatic speed
        assertEquals("[High, Medium, Low]", java.util.Arrays.toString(fan.getDisplayedValues()));
        turn(fan, 1);
        // One Set writes both registers, 0x7a01 to 01 and 0x7a00 to 08.
        tap(view(R.id.setButton));

        awaitErd("0x7a01", "01");
        awaitErd("0x7a00", "08");
        assertTrue(MainLooper.runUntil(() -> view(R.id.wac_mode_status) != null
                && text(R.id.wac_mode_status).equals("Fan Only") && text(R.id.wac_fan_status).equals("High"), 5000));
        // No set point in fan-only mode
        assertFalse(view(R.id.target_temp_status).isShown());
    }

    @Test
    public void demandResponseAndPowerReadingAreShownAndTheOverrideReachesTheUnit() throws Exception {
        openFromDashboard();
        assertEquals("No demand response", text(R.id.demand_response_status));
        assertFalse(view(R.id.override_btn).isShown());

        // 0xd006 at 01 turns demand response on; 0xd005 "1f40" is 8000, which the screen shows as
        // 8 W.
        control("/erd/0xd006", "01");
        control("/erd/0xd005", "1f40");
        assertTrue(MainLooper.runUntil(() -> text(R.id.demand_response_status).equals("Demand response active")
                && text(R.id.instantaneous_power).equals("Power use: 8 W"), 5000));
        assertTrue(view(R.id.override_btn).isShown());

        // The override writes 00 to 0xd006 on the unit, and the button then hides.
        tap(view(R.id.override_btn));
        awaitErd("0xd006", "00");
        assertTrue(MainLooper.runUntil(() -> text(R.id.demand_response_status).equals("No demand response")
                && !view(R.id.override_btn).isShown(), 5000));

        control("/erd/0xd006", "ff"); // no demand response program: the area hides
        assertTrue(MainLooper.runUntil(() -> !view(R.id.demand_response_instantaneous_power_container).isShown(), 5000));
    }

    @Test
    public void theFilterPageShowsTheUnitsFilterStatus() throws Exception {
        openFromDashboard();
        pickInDrawer(R.string.nav_menu_item_filter);
        assertEquals("OK", text(R.id.textStatus));

        // The seed's 00 on 0x7a04 shows "OK"; 01 turns it into "Clean the filter".
        control("/erd/0x7a04", "01");
        assertTrue(MainLooper.runUntil(() -> text(R.id.textStatus).equals("Clean the filter"), 5000));
    }

    @Test
    public void theTemperatureUnitChangesToCelsiusAndIsRefusedWhileTheUnitIsOff() throws Exception {
        openFromDashboard();
        pickInDrawer(R.string.nav_menu_item_product_settings);
        // The unit label carries a leading space.
        assertEquals(" °F", text(R.id.temperatureUnit));

        tap(view(R.id.layoutTemperature));
        // The shadow's latest dialog is the unit choice just opened; its list rows are the choices
        // in order.
        MaterialDialog units = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView choices = units.getView().findViewById(R.id.md_contentRecyclerView);
        tap(choices.getChildAt(1)); // Celsius
        tap(units.getActionButton(DialogAction.POSITIVE));
        awaitErd("0x0007", "01");
        assertEquals(" °C", text(R.id.temperatureUnit));

        pickInDrawer(R.string.nav_menu_item_monitor_control);
        // The 72 °F set point converts to 22.2 °C and shows as 22.
        assertTrue(MainLooper.runUntil(() -> view(R.id.target_temp_status) != null
                && text(R.id.target_temp_status).equals("Set to 22 °C"), 5000));

        // Off: the unit keeps its unit and the screen says why
        control("/erd/0x7a0f", "00");
        pickInDrawer(R.string.nav_menu_item_product_settings);
        // The tap waits until ApplianceManager holds 00 for 0x7a0f, so the page decides on the off
        // state and not on the earlier on.
        assertTrue(MainLooper.runUntil(() -> "00".equals(ApplianceManager.getInstance().getPropertyFor(ROOM_AC, "0x7a0f")), 5000));
        tap(view(R.id.layoutTemperature));
        MaterialDialog info = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.air_conditioner_temp_unit_change_info_message), info.getContentView().getText().toString());
        // The info dialog carries no choice list, either absent or hidden.
        assertTrue(info.getView().findViewById(R.id.md_contentRecyclerView) == null
                || !info.getView().findViewById(R.id.md_contentRecyclerView).isShown());
        tap(info.getActionButton(DialogAction.POSITIVE));
        assertFalse(info.isShowing());
        // The refused change leaves 0x0007 at 01 on the unit.
        assertEquals("01", erd("0x0007"));
    }

    @Test
    public void anOfflineUnitShowsTroubleshootingWhichOffersTheWiFiSetupAgain() throws Exception {
        openFromDashboard();
        control("/offline", "");
        // Offline, the same activity switches to troubleshooting within 10 s, its title set to
        // that menu item.
        assertTrue(MainLooper.runUntil(() -> view(R.id.troubleshootingMoreAssistance) != null, 10000));
        assertEquals(app.getString(R.string.nav_menu_item_troubleshooting), screen.getTitle().toString());

        tap(view(R.id.header_led_flashing));
        // Robolectric only records started intents, so the test starts ReInstallConnectPlus itself
        // from the recorded one, which must name the unit in "SelectedJid".
        tap(view(R.id.button_remove_flash_cat));
        Intent reinstall = shadowOf(app).getNextStartedActivity();
        assertEquals(ReInstallConnectPlus.class.getName(), reinstall.getComponent().getClassName());
        assertEquals(ROOM_AC, reinstall.getStringExtra("SelectedJid"));
        start(ReInstallConnectPlus.class, reinstall);
        // ReInstallConnectPlus starts the comfort-split commissioning screen as soon as it is set
        // up.
        assertEquals(CommissioningComfortSplitMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back online: the control page returns
        control("/online", "");
        // Back online, the control page returns with 74 °F from 0x7a02 "4a".
        assertTrue(MainLooper.runUntil(() -> view(R.id.current_temp_status) != null
                && text(R.id.current_temp_status).startsWith("74 °F"), 10000));
    }

    /**
     * Signs in through the login page, starts the app (accepting the terms when asked), waits on
     * the dashboard for the room air conditioner's card and taps it.
     */
    private void openFromDashboard() throws Exception {
        JsonObject user = Browser.seedUser();
        // The sign-in runs against the login page outside the app; the answer's location is opened
        // as an ACTION_VIEW intent aimed at WelcomeActivity.
        Browser.Answer answer = Browser.signIn(WelcomeActivity.getLoginPageUrl(),
                user.get("email").getAsString(), user.get("password").getAsString());
        start(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(answer.location))
                .setClassName(app.getPackageName(), WelcomeActivity.class.getName()));
        // WelcomeActivity starts its next screen asynchronously, so the recorded intent is polled
        // for up to 20 s.
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        start(SplashActivity.class, shadowOf(app).getNextStartedActivity());
        // Each pass taps the positive button of any showing MaterialDialog, such as the terms,
        // until the splash screen starts another activity.
        assertTrue(MainLooper.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
            }
            return shadowOf(app).peekNextStartedActivity() != null;
        }, 30000));
        Intent dashboardIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboardIntent.getComponent().getClassName());

        // No schedule of an earlier run: with an active one the set point asks first
        String token = ApplianceService.getAuthToken().toBlocking().single();
        String applianceId = ROOM_AC.substring(0, 12).toUpperCase();
        for (ScheduleItemData item : HttpManager.getInstance().getSchedules(token, applianceId).toBlocking().single().items) {
            // lastOrDefault(null) allows a delete that completes without emitting, where single()
            // would throw.
            HttpManager.getInstance().deleteSchedule(token, applianceId, item.name).toBlocking().lastOrDefault(null);
        }

        ActivityController<DashboardActivity> dashboardScreen = start(DashboardActivity.class, dashboardIntent);
        DashboardActivity dashboard = dashboardScreen.get();
        RecyclerView cards = dashboard.findViewById(R.id.listCardAppliance);
        // Waits both for the card row and for the unit's model to read "available", so the tap
        // opens a reachable unit.
        assertTrue(MainLooper.runUntil(() -> cardOf(cards) != null
                && "available".equals(ApplianceManager.getInstance().getModel(ROOM_AC)), 20000));
        tap(cardOf(cards));
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(AirConditionerMainActivity.class.getName(), opened.getComponent().getClassName());
        // Pause before the next screen starts and stop after it, the order Android uses when one
        // activity replaces another.
        dashboardScreen.pause();
        screen = start(AirConditionerMainActivity.class, opened).get();
        dashboardScreen.stop();
        // Waits until the current temperature no longer starts with "-", that is, until a reading
        // from the unit has replaced the screen's first text.
        assertTrue(MainLooper.runUntil(() -> view(R.id.current_temp_status) != null
                && !text(R.id.current_temp_status).startsWith("-"), 10000));
    }

    private <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // The controller is recorded before setup, so one whose setup throws is still closed in
        // teardown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup();
    }

    private static View cardOf(RecyclerView cards) {
        DashboardAdapter adapter = (DashboardAdapter) cards.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The item matching the full JID gives the card; null when no item matches or its row
            // is not laid out yet, which runUntil treats as not yet.
            if (adapter.getItem(i).applianceId.equals(ROOM_AC)) {
                RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        }
        return null;
    }

    /** Opens the navigation drawer, taps the option and lets the drawer finish closing. */
    private void pickInDrawer(int option) {
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        // Opened without animation, then the looper is run so the drawer's rows exist.
        drawer.openDrawer(Gravity.START, false);
        idle();
        RecyclerView rows = (RecyclerView) view(R.id.drawerListSubmenu);
        View row = null;
        // Rows are matched by their listText title, without a break, so the last matching row
        // wins.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.listText);
            if (title != null && title.getText().toString().equals(app.getString(option))) {
                row = rows.getChildAt(i);
            }
        }
        // A missing option fails with its own text as the message.
        assertNotNull(app.getString(option), row);
        tap(row);
        drawer.closeDrawer(Gravity.START, false);
        idle();
    }

    /** A finger down and up on the view: clicks, the steppers' touch listener and text links. */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Events at (1,1) in the view's own coordinates, the up 50 ms after the down so the pair
        // counts as a tap rather than a long press.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Running the looper delivers the click that View posts on ACTION_UP before the next step.
        idle();
    }

    /** The wheel turned to the value, as NumberPicker reports a scroll. */
    private void turn(NumberPicker picker, int value) {
        // NumberPicker's private setValueInternal with notify true fires the value-change listener
        // as a user scroll would, which setValue does not.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        idle();
    }

    private void idle() {
        // Runs the main looper's queued tasks that are already due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void awaitErd(String erd, String value) throws Exception {
        // A failure names the register and the awaited value, as "0x7003 = 0048".
        assertTrue(erd + " = " + value, MainLooper.runUntil(() -> value.equals(erd(erd)), 5000));
    }

    private static String erd(String erd) {
        try {
            // The whole state comes back with an "erds" object mapping each register to its hex
            // string; checked exceptions are wrapped so this can run inside runUntil lambdas.
            return control("", null).getAsJsonObject("erds").get(erd).getAsString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The appliance stand-in's control port: GET without a body, else POST. */
    private static JsonObject control(String path, String body) throws Exception {
        // A null body selects GET; anything else, even "", is POSTed as text/plain.
        return Browser.json(Browser.call(body == null ? "GET" : "POST", CONTROL + path, "text/plain", body, null));
    }
}
