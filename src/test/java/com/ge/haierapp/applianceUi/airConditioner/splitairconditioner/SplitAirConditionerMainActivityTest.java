/*
 * Exercises the split air conditioner's control, mode, swing, product-settings and offline screens
 * against the test cloud and a split unit driven through SplitStandIns. Before each test the unit
 * is set online, its ERDs are reset to START_ERDS and its schedules deleted. After each test the
 * session ends and the ERDs are reset again, so a test that changed the unit does not leave it
 * changed. Each test opens the screen from the dashboard and acts through touch events, picker
 * moves or dialog buttons. It then waits with awaitErd for a value to reach the unit and with
 * await for the screen to show it.
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import static com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitStandIns.SPLIT_JID;
import static com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitStandIns.SPLIT_NAME;
import static com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitStandIns.await;
import static com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitStandIns.card;
import static com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitStandIns.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/**
 * The split air conditioner's screens, opened from the dashboard card against the
 * stand-ins (bash stubs/start.sh): the cloud and the split unit of stubs/cloud/seed.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SplitAirConditionerMainActivityTest {

    /** ERD values of the split unit that the tests start from (the seed's). */
    private static final String[][] START_ERDS = {
            {"0x7a0f", "01"}, {"0x7a01", "00"}, {"0x7a00", "01"}, {"0x7003", "0046"},
            {"0x7b00", "07"}, {"0x7b06", "3c56"}, {"0x7b07", "00"}, {"0x0007", "00"}};

    /**
     * A fresh SplitStandIns for every test, assigned in signIn before any step uses it.
     */
    private SplitStandIns standIns;
    private SplitAirConditionerMainActivity screen;

    @Before
    public void signIn() throws Exception {
        standIns = new SplitStandIns();
        standIns.signIn();
        standIns.online(SPLIT_JID);
        setStartErds();
        // The schedule id is the JID's first twelve characters, upper-cased, the form the schedule
        // endpoints take.
        standIns.deleteSchedules(SPLIT_JID.substring(0, 12).toUpperCase());
    }

    @After
    public void signOut() throws Exception {
        standIns.signOut();
        // Puts the unit back online and to START_ERDS after the test, since the tests change its
        // ERDs directly.
        standIns.online(SPLIT_JID);
        setStartErds();
    }

    private void setStartErds() throws Exception {
        for (String[] erd : START_ERDS) {
            standIns.setErd(SPLIT_JID, erd[0], erd[1]);
        }
    }

    @Test
    public void powerTurnsTheUnitOffAndOn() throws Exception {
        open();

        // The temperature text opens its editor through a span, so it gets touch events through
        // tap rather than performClick.
        tap(view(R.id.current_temp_status));
        view(R.id.turn_off_btn).performClick();
        // Polls the unit itself, not the screen, so the check proves the command left the phone.
        awaitErd("0x7a0f", "00");
        await("the off screen", () -> view(R.id.off_status_panel).isShown() && !view(R.id.wac_temperature_status_root).isShown());
        assertFalse(view(R.id.turn_off_btn).isShown());

        view(R.id.turn_on_btn).performClick();
        awaitErd("0x7a0f", "01");
        await("the temperature", () -> view(R.id.wac_temperature_status_root).isShown() && !view(R.id.off_status_panel).isShown());
    }

    @Test
    public void setPointStaysWithinTheRangeOf0x7b06CappedAt85InCool() throws Exception {
        standIns.setErd(SPLIT_JID, "0x7b06", "3e58"); // 62-88 F
        standIns.setErd(SPLIT_JID, "0x7003", "0048");
        open();

        tap(view(R.id.current_temp_status));
        // Twenty presses overshoot, so the value ends at the cap: 85 in cool, even though 0x7b06
        // allows up to 88.
        press(R.id.increase_temperature, 20);
        assertEquals("85 °F", editedTemperature());

        standIns.setErd(SPLIT_JID, "0x7a01", "03"); // heat
        await("heat", () -> text(R.id.wac_mode_status).equals("Heat"));
        press(R.id.increase_temperature, 20);
        assertEquals("88 °F", editedTemperature());
        // Thirty presses down from 88 stop at the lower bound, 62.
        press(R.id.decrease_temperature, 30);
        assertEquals("62 °F", editedTemperature());

        // 62 plus eight presses gives 70. It is written to the unit as 0x7003=0046 and shown as
        // "Set to 70 °F".
        press(R.id.increase_temperature, 8);
        view(R.id.set_btn).performClick();
        awaitErd("0x7003", "0046");
        await("the new set point", () -> text(R.id.target_temp_status).equals("Set to 70 °F"));
    }

    @Test
    public void modeChosenInTheModeScreenReachesTheUnit() throws Exception {
        open();

        view(R.id.wac_mode_fan_container).performClick();
        idle();
        NumberPicker mode = (NumberPicker) view(R.id.mode_setting_picker);
        NumberPicker fan = (NumberPicker) view(R.id.fan_setting_picker);
        // With 0x7b00=07 from START_ERDS, all six modes are offered.
        assertArrayEquals(new String[]{"Cool", "Fan Only", "Heat", "Dry", "Energy Saver", "Auto"}, mode.getDisplayedValues());

        // In Dry and in Auto the fan picker is hidden, and Dry also shows the not-applied label.
        // Heat brings the fan picker back.
        scrollTo(mode, "Dry");
        assertFalse(fan.isShown());
        assertTrue(view(R.id.not_applied_label).isShown());
        scrollTo(mode, "Auto");
        assertFalse(fan.isShown());
        scrollTo(mode, "Heat");
        assertTrue(fan.isShown());
        view(R.id.setButton).performClick();

        awaitErd("0x7a01", "03");
        await("the mode on the control screen", () -> text(R.id.wac_mode_status).equals("Heat"));
    }

    @Test
    public void modeListFollowsTheBitsOf0x7b00() throws Exception {
        standIns.setErd(SPLIT_JID, "0x7b00", "02"); // dry only
        open();
        view(R.id.wac_mode_fan_container).performClick();
        idle();
        // With only the dry bit set, the list is Cool and Fan Only plus Dry.
        assertArrayEquals(new String[]{"Cool", "Fan Only", "Dry"}, ((NumberPicker) view(R.id.mode_setting_picker)).getDisplayedValues());
        screen.onBackPressed();
        idle();

        standIns.setErd(SPLIT_JID, "0x7b00", "05"); // heat and energy saver
        // Waits until the app's ApplianceManager holds the new 0x7b00 before reopening the mode
        // screen.
        await("the new modes at the phone", () -> "05".equals(ApplianceManager.getInstance()
                .getPropertyFor(screen.getIntent().getStringExtra("SelectedJid"), "0x7b00")));
        view(R.id.wac_mode_fan_container).performClick();
        idle();
        assertArrayEquals(new String[]{"Cool", "Fan Only", "Heat", "Energy Saver", "Auto"},
                ((NumberPicker) view(R.id.mode_setting_picker)).getDisplayedValues());
    }

    @Test
    public void fanOnlyWithHighFanReachesTheUnit() throws Exception {
        open();

        view(R.id.wac_mode_fan_container).performClick();
        idle();
        NumberPicker mode = (NumberPicker) view(R.id.mode_setting_picker);
        NumberPicker fan = (NumberPicker) view(R.id.fan_setting_picker);
        // Auto fan is offered with Cool but not with Fan Only, so the fan list shrinks to three
        // once Fan Only is chosen.
        assertArrayEquals(new String[]{"Auto", "High", "Medium", "Low"}, fan.getDisplayedValues());
        scrollTo(mode, "Fan Only");
        assertArrayEquals(new String[]{"High", "Medium", "Low"}, fan.getDisplayedValues());
        scrollTo(fan, "High");
        view(R.id.setButton).performClick();

        awaitErd("0x7a01", "01");
        // Fan Only is written as 0x7a01=01 and High as 0x7a00=08, as separate ERDs.
        awaitErd("0x7a00", "08");
        await("fan only, high", () -> text(R.id.wac_mode_status).equals("Fan Only") && text(R.id.wac_fan_status).equals("High"));
        // The set button is hidden in Fan Only.
        assertFalse(view(R.id.set_btn).isShown());
    }

    @Test
    public void swingIsHiddenWhenUnsetRefusedInHeatAndWrittenInCool() throws Exception {
        // With 0x7b07=ff the swing row is hidden.
        standIns.setErd(SPLIT_JID, "0x7b07", "ff");
        open();
        assertFalse(view(R.id.wac_swing_container).isShown());

        standIns.setErd(SPLIT_JID, "0x7b07", "00");
        standIns.setErd(SPLIT_JID, "0x7a01", "03"); // heat
        await("swing in heat", () -> view(R.id.wac_swing_container).isShown() && text(R.id.wac_mode_status).equals("Heat"));
        // In heat the switch is disabled, but its container still takes taps and shows a refusal
        // dialog. Confirming the dialog leaves 0x7b07 unchanged.
        assertFalse(view(R.id.swing_switch).isEnabled());
        view(R.id.wac_swing_container).performClick();
        idle();
        MaterialDialog refused = latestDialog();
        assertTrue(texts(refused.getWindow().getDecorView()).contains(RuntimeEnvironment.getApplication()
                .getString(R.string.room_air_conditioner_swing_does_not_work)));
        refused.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("00", standIns.erd(SPLIT_JID, "0x7b07"));

        standIns.setErd(SPLIT_JID, "0x7a01", "00"); // cool
        await("swing in cool", () -> view(R.id.swing_switch).isEnabled());
        view(R.id.swing_switch).performClick();
        awaitErd("0x7b07", "01");
        await("swing on", () -> ((Switch) view(R.id.swing_switch)).isChecked());
    }

    @Test
    public void celsiusChosenOnTheProductSettingsScreenReachesTheUnit() throws Exception {
        open();

        // Switches to product settings through the drawer and waits for the unit row to show.
        drawerTo(R.string.nav_menu_item_product_settings, R.id.temperatureUnit);
        assertEquals("°F", text(R.id.temperatureUnit));
        view(R.id.layoutTemperature).performClick();
        idle();
        MaterialDialog units = latestDialog();
        // Picking the second row (position 1) and confirming writes 0x0007=01 and shows °C.
        units.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        units.getActionButton(DialogAction.POSITIVE).performClick();
        awaitErd("0x0007", "01");
        assertEquals("°C", text(R.id.temperatureUnit));

        drawerTo(R.string.nav_menu_item_monitor_control, R.id.target_temp_status);
        // Back on the control screen, both the set point and the room temperature are shown in
        // Celsius.
        await("Celsius on the control screen", () -> text(R.id.target_temp_status).equals("Set to 21 °C")
                && text(R.id.current_temp_status).startsWith("22 °C"));
    }

    @Test
    public void withoutAUnitFromTheApplianceTheStoredOneOrTheRegionalDefaultIsShown() throws Exception {
        open();
        String jid = screen.getIntent().getStringExtra("SelectedJid");
        // The region is stored locally before the unit stops reporting one.
        DataManager.StoreDataToLocal(screen, "user_country_information", "DE");

        // With 0x0007=ff and region DE, the screen shows Celsius and stores 01 under the JID's
        // splitACTemp key.
        standIns.setErd(SPLIT_JID, "0x0007", "ff");
        await("the regional default", () -> text(R.id.target_temp_status).equals("Set to 21 °C"));
        assertEquals("01", DataManager.LoadDataFromLocal(screen, jid + "-splitACTemp"));

        // once stored, the unit stands whatever the region
        DataManager.StoreDataToLocal(screen, "user_country_information", "US");
        // A new set point makes the screen redraw. The stored Celsius then wins over region US.
        standIns.setErd(SPLIT_JID, "0x7003", "0048");
        await("the stored unit", () -> text(R.id.target_temp_status).equals("Set to 22 °C"));
    }

    @Test
    public void offlineScreenRemovesTheApplianceFromTheAccount() throws Exception {
        // A random MAC, so each run adds a new appliance. %012X pads with leading zeros, and the
        // value stays below 0xffffffffff, so the first two digits are always 0. The name ends in
        // the last four digits.
        String mac = String.format("%012X", (long) (Math.random() * 0xffffffffffL));
        String jid = standIns.addSplitAirConditioner(mac);
        String name = "Split " + mac.substring(8);
        standIns.rename(jid, name);
        open(name);

        standIns.offline(jid);
        await("the offline screen", () -> view(R.id.btnRemoveAppliance) != null && view(R.id.btnRemoveAppliance).isShown());
        view(R.id.btnRemoveAppliance).performClick();
        idle();
        // Confirms the removal dialog, which sends the app back to the dashboard.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        await("the dashboard", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The MAC is gone from the account's appliance list.
        assertFalse(standIns.applianceList().contains(mac));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        final RecyclerView cards = (RecyclerView) dashboard.findViewById(R.id.listCardAppliance);
        // Waits for a known card first, so the removed card's absence is not just a list that has
        // not loaded yet.
        await("the cards", () -> card(cards, SPLIT_NAME) != null);
        assertNull(card(cards, name));
    }

    // ---- the person

    private void open() throws Exception {
        open(SPLIT_NAME);
    }

    private void open(String name) throws Exception {
        ActivityController<SplitAirConditionerMainActivity> controller = standIns.openFromDashboard(name);
        screen = controller.get();
        // The screen counts as open once the current temperature text is non-empty.
        await("the control screen", () -> view(R.id.current_temp_status) != null && text(R.id.current_temp_status).length() > 0);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString().trim();
    }

    private String editedTemperature() {
        return text(R.id.edit_temperature);
    }

    private void awaitErd(String erd, String value) throws Exception {
        // standIns.erd throws checked exceptions that the lambda cannot throw, so they are
        // wrapped. The values are compared ignoring case, so "0A" and "0a" match.
        await(erd + " = " + value + " at the appliance", () -> {
            try {
                return value.equalsIgnoreCase(standIns.erd(SPLIT_JID, erd));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the temperature text: LinkMovementMethod hands it to the text's span. */
    private static void tap(View textView) {
        // A DOWN event and an UP event 50 ms later, both at (2, 2) inside the text, make a tap
        // that the span can receive.
        long now = SystemClock.uptimeMillis();
        textView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        textView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        idle();
    }

    private void press(int id, int times) {
        View view = view(id);
        // Each press is its own DOWN/UP pair followed by idle, so its handler runs before the next
        // press.
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            idle();
        }
    }

    /** The wheel stops at the row showing label, as a fling does (the picker notifies its listener). */
    private static void scrollTo(NumberPicker picker, String label) throws Exception {
        // The picker value is minValue plus the row index, and the last matching row wins.
        // setValueInternal with true is NumberPicker's private setter that notifies the change
        // listener, unlike the public setValue.
        String[] rows = picker.getDisplayedValues();
        int value = -1;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].equals(label)) {
                value = picker.getMinValue() + i;
            }
        }
        assertTrue(label + " is offered", value >= 0);
        Method setValue = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        setValue.setAccessible(true);
        setValue.invoke(picker, value, true);
        idle();
    }

    /** Opens the drawer, taps the row and lets the drawer close. */
    private void drawerTo(int option, final int shownId) throws Exception {
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        // Opens the drawer without animation, then finds the row whose visible texts contain the
        // option's label among the laid-out rows.
        drawer.openDrawer(Gravity.START, false);
        idle();
        RecyclerView rows = (RecyclerView) view(R.id.drawerListSubmenu);
        String label = screen.getString(option);
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(label)) {
                row = rows.getChildAt(i);
            }
        }
        row.performClick();
        // Robolectric draws no frames, so the closing slide is finished at once.
        drawer.closeDrawer(Gravity.START, false);
        idle();
        // Waits until the chosen screen's marker view is shown.
        await(label, () -> view(shownId) != null && view(shownId).isShown());
    }

    private static MaterialDialog latestDialog() {
        // Fails unless the newest dialog is a MaterialDialog that is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
        return (MaterialDialog) dialog;
    }
}
