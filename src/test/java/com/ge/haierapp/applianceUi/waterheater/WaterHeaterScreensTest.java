/*
 * Drives the water heater screens end to end under Robolectric against a local HTTP control
 * endpoint at CONTROL. Each test signs in, starts the dashboard so its list load brings the water
 * heater into ApplianceManager, has the endpoint publish the starting ERD values, then opens
 * WaterHeaterMainActivity and taps, presses and turns its views. Writes are checked by reading the
 * endpoint's ERD map back, and the display by reading texts, spans and visibilities. Every
 * activity's controller is kept in screens in start order, so open can pause the one below and the
 * teardown can destroy them newest first, then restore every ERD read before the test.
 */
package com.ge.haierapp.applianceUi.waterheater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.Browser;
import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.ReInstallConnectPlus;
import com.ge.haierapp.applianceUi.ThemeResolver;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerFragment;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardAdapter;
import com.google.gson.JsonElement;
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

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The water heater screens with the stand-ins running (bash stubs/start.sh): the water
 * heater "Garage" of stubs/cloud/seed.json behind its control port (8450).
 *
 * <p>How the app reaches the water heater: HaierAppApplication registers only the filters "0a" and
 * "0e", so the start restores no water heater; the dashboard's list load restores every appliance
 * of the cloud's list that ApplianceManager lacks (DashboardActivity.mergeCachedAppliances, no
 * filter), gives it no card (DashboardItem.create knows "0a" and "0e"), and the drawer of an
 * appliance screen lists it and opens WaterHeaterMainActivity with its extras. XmppManager refuses
 * the cache of a type that fails the filters (error 3), so the screens learn the water heater's
 * values from what it publishes: each test has the stand-in publish the values it starts from.
 */
@RunWith(RobolectricTestRunner.class)
public class WaterHeaterScreensTest {

    /**
     * The water heater's JID, the key for ApplianceManager lookups and the "SelectedJid" extra.
     */
    private static final String WATER_HEATER = "c1b2c3d4e5f8_u1001@localhost";
    /**
     * The split air conditioner, whose dashboard card is the way into an appliance screen's drawer
     * in the first test.
     */
    private static final String SPLIT_AC = "b1b2c3d4e5f7_u1001@localhost";
    /**
     * Base URL for standIn, which appends "/online", "/offline" or "/erd/<erd>"; a GET on the bare
     * URL answers JSON whose "erds" object maps each ERD to its hex string.
     */
    private static final String CONTROL = "http://127.0.0.1:8450/appliances/c1b2c3d4e5f8_u1001";

    /**
     * Robolectric's application, used to read started activities through its shadow and to resolve
     * strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order: index 0 is WelcomeActivity and index 1 is DashboardActivity from
     * the setup, then whatever open pushes.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The endpoint's ERD map taken before any publish of this test, replayed in the teardown.
     */
    private JsonObject erdsBefore;

    /**
     * Runs before every test and leaves the dashboard open with the water heater known, present
     * and holding the starting values.
     */
    @Before
    public void signInAndOpenTheDashboard() throws Exception {
        // what a new process starts from
        ApplianceManager.getInstance().clearAppliances();
        // The appliance is brought online before the snapshot, so a test that left it offline does
        // not leave the next one starting offline.
        standIn("POST", "/online", "");
        // Taken before the publishes below, so the snapshot holds the values to put back, not this
        // test's starting values.
        erdsBefore = standIn("GET", "", null).getAsJsonObject("erds");

        // sign-in through the login page and the redirect back into the app
        JsonObject user = Browser.seedUser();
        // The answer's location is the redirect the login page sends, handed to WelcomeActivity as
        // a VIEW intent.
        Browser.Answer answer = Browser.signIn(WelcomeActivity.getLoginPageUrl(),
                user.get("email").getAsString(), user.get("password").getAsString());
        // An explicit class name is set so Robolectric resolves the VIEW intent to
        // WelcomeActivity.
        start(WelcomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(answer.location))
                .setClassName(app.getPackageName(), WelcomeActivity.class.getName()));
        // getNextStartedActivity consumes the start WelcomeActivity makes, so later peeks in the
        // tests see only later starts.
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).getNextStartedActivity() != null, 20000));

        // Started directly rather than from WelcomeActivity's intent, and becomes screens index 1.
        start(DashboardActivity.class, new Intent(app, DashboardActivity.class));
        assertTrue("the dashboard's list load restores the water heater and XMPP connects",
                MainLooper.runUntil(() -> ApplianceManager.getInstance().hasAppliance(WATER_HEATER)
                        && XmppManager.getInstance().isConnected(), 30000));
        // its presence, which the roster tells once the session is up (the list load can come
        // after the roster): a roster update, as any change of presence brings
        XmppManager.getInstance().updateRoster();
        // The intent extra "SelectedPresence" later carries this value, so the screens open with
        // the appliance already marked "available".
        assertTrue(MainLooper.runUntil(() -> "available".equals(ApplianceManager.getInstance().getModel(WATER_HEATER)), 10000));

        // the values of the water heater the tests start from: Fahrenheit, hybrid, 120 F within
        // 100-140 F, vacation temperature 70 F, all five modes, timed modes offered
        publish("0x0007", "00");
        // Each publish waits until the app holds the value, so these land in this order. Set
        // points are hex of ten times the Fahrenheit degrees: 0x04b0 = 1200 gives 120 F.
        publish("0x4020", "00");
        publish("0x4024", "04b0");
        // Vacation temperature 0x02bc = 700, shown as 70 F while vacation is the mode.
        publish("0x4025", "02bc");
        publish("0x4028", "0000");
        // 0x1f sets the five low bits, one per mode, so the mode wheel offers all five.
        publish("0x4040", "1f");
        // Two set point numbers, low limit then high: 0x03e8 = 1000 and 0x0578 = 1400 give 100-140
        // F.
        publish("0x4047", "03e80578");
        publish("0x4049", "0150");
        publish("0x404a", "0948");
        // Nonzero, which the timed electric test shows makes the end date chooser appear for
        // electric.
        publish("0x404b", "00000002");
    }

    /**
     * Runs after every test whether it passed or not, so a failed assertion still leaves the
     * appliance and the static account fields as they were.
     */
    @After
    public void closeAndPutTheStandInBack() throws Exception {
        // Newest first, so each screen is torn down before the one it covered; screens already
        // destroyed are skipped.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        // Ending the XMPP session and emptying the static account fields makes the next test's
        // sign-in start from empty credentials.
        XmppManager.getInstance().disconnect();
        EndpointConfig.accountId = "";
        EndpointConfig.accountToken = "";
        EndpointConfig.accountRegion = "";
        WelcomeActivity.refreshToken = null;
        // Online first, then every ERD from the snapshot is written back, undoing both the
        // publishes and what the app wrote.
        standIn("POST", "/online", "");
        for (Map.Entry<String, JsonElement> erd : erdsBefore.entrySet()) {
            standIn("POST", "/erd/" + erd.getKey(), erd.getValue().getAsString());
        }
    }

    /**
     * The dashboard shows no card for the water heater, and the drawer of another appliance's
     * screen still opens it with the extras openWaterHeater copies.
     */
    @Test
    public void theDrawerOfAnApplianceScreenOpensTheWaterHeater() throws Exception {
        // Index 1 is the DashboardActivity the setup started.
        DashboardActivity dashboard = (DashboardActivity) screens.get(1).get();
        RecyclerView cards = dashboard.findViewById(R.id.listCardAppliance);
        DashboardAdapter adapter = (DashboardAdapter) cards.getAdapter();
        // Stays -1 if no split card exists; then findViewHolderForAdapterPosition returns null and
        // the click below throws.
        int splitCard = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            assertFalse("no card for the water heater", adapter.getItem(i).applianceId.equals(WATER_HEATER));
            if (adapter.getItem(i).applianceId.equals(SPLIT_AC)) {
                splitCard = i;
            }
        }
        // Type code "00" is not among the registered filters, which is why the loop above found no
        // card.
        assertEquals("00", ApplianceManager.getInstance().getTypeCode(WATER_HEATER));

        // the split air conditioner's card, then its drawer: the header opens the list of
        // appliances, the water heater's row opens its screen
        layOut(cards);
        // peekNextStartedActivity waits without consuming; getNextStartedActivity then takes this
        // start, so the drawer click's start is the next one.
        cards.findViewHolderForAdapterPosition(splitCard).itemView.performClick();
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        // open pauses and stops the dashboard before the split screen starts.
        Activity split = open(shadowOf(app).getNextStartedActivity());
        RecyclerView drawer = split.findViewById(R.id.drawerListSubmenu);
        layOut(drawer);
        // Position 0 is the header, whose click opens the list of appliances inside the drawer.
        drawer.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The adapter changed after the header click, so a new layout pass is needed before the
        // new rows have view holders.
        layOut(drawer);
        // Three positions once the list is open, which the search below covers.
        assertEquals(3, drawer.getAdapter().getItemCount());
        View garage = null;
        // Looks for the row containing a TextView reading exactly "Garage", stopping at the first
        // one found.
        for (int i = 0; i < 3 && garage == null; i++) {
            View row = drawer.findViewHolderForAdapterPosition(i).itemView;
            garage = findText(row, "Garage") != null ? row : null;
        }
        assertNotNull("the water heater's row", garage);
        garage.performClick();
        // A shorter wait than for the dashboard card, since the drawer starts the screen without a
        // list load.
        assertTrue(MainLooper.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WaterHeaterMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WATER_HEATER, intent.getStringExtra("SelectedJid"));
        assertEquals(ApplianceManager.getInstance().getModel(WATER_HEATER), intent.getStringExtra("SelectedPresence"));
        // Theme and color must be what ThemeResolver gives for type "00", as openWaterHeater
        // passes them.
        assertEquals(ThemeResolver.getThemeResId(app, "00"), intent.getIntExtra("SelectedTheme", -1));
        assertEquals(ThemeResolver.getPrimaryColorRes("00"), intent.getIntExtra("SelectedColor", -1));
    }

    /**
     * Ten presses from 120 F reach 130 F; the write goes out, and the warning icon and yellow text
     * appear once the appliance reports it back.
     */
    @Test
    public void settingTheTemperatureTo130WritesItAndWarns() throws Exception {
        WaterHeaterMainActivity screen = openWaterHeater();
        // 120 F comes from the setup's 0x04b0.
        assertTrue(text(screen, R.id.current_temp_status).startsWith("120 \u00B0F"));
        assertEquals(View.GONE, screen.findViewById(R.id.wh_temp_warning_icon).getVisibility());

        // Opening the editor shows edit_temp_container; the warning icon there follows the edited
        // value, not the current one.
        tapTemperature(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_temp_container).getVisibility());
        // Ten presses move 120 to 130, so each press is one degree Fahrenheit.
        press(screen, R.id.increase_temperature, 10);
        assertTrue(text(screen, R.id.edit_temperature).startsWith("130 \u00B0F"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wh_edit_temp_warning_icon).getVisibility());
        screen.findViewById(R.id.set_btn).performClick();

        // 0x0514 = 1300, i.e. 130 F in the endpoint's ERD.
        assertTrue(waitFor(() -> "0514".equals(standInErd("0x4024"))));
        // The current value changes only once the appliance publishes the new set point back to
        // the app.
        assertTrue(MainLooper.runUntil(() -> text(screen, R.id.current_temp_status).startsWith("130 \u00B0F"), 5000));
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wh_temp_warning_icon).getVisibility());
        assertTrue(isYellow(screen, R.id.current_temp_status));

        // The tap shows a dialog fragment tagged "tag_temp_warning_dialog" whose message fills the
        // body format with the Fahrenheit warning temperature.
        screen.findViewById(R.id.wh_temp_warning_icon).performClick();
        idle();
        DialogFragment warning = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag_temp_warning_dialog");
        assertNotNull(warning);
        assertTrue(warning.getDialog().isShowing());
        assertEquals(String.format(app.getString(R.string.wh_warning_temp_dialog_body), app.getString(R.string.warning_fahrenheit_temperature)),
                ((TextView) warning.getDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Edits stop at the 0x4047 limits whether shown in Fahrenheit or Celsius, and a set point
     * outside them shows a dash and offers no editing.
     */
    @Test
    public void plusAndMinusStopAtThe4047LimitsInBothUnits() throws Exception {
        // 0x044c = 1100 and 0x0514 = 1300, so limits of 110 and 130 F.
        publish("0x4047", "044c0514"); // 110-130 F
        WaterHeaterMainActivity screen = openWaterHeater();

        tapTemperature(screen);
        // Fifteen presses from 120 F would reach 135, so ending at 130 shows the upper clamp.
        press(screen, R.id.increase_temperature, 15);
        assertTrue(text(screen, R.id.edit_temperature).startsWith("130 \u00B0F"));
        // Thirty presses down from 130 would pass 110 by far; ending at 110 shows the lower clamp.
        press(screen, R.id.decrease_temperature, 30);
        assertTrue(text(screen, R.id.edit_temperature).startsWith("110 \u00B0F"));
        screen.findViewById(R.id.set_btn).performClick();
        // 0x044c = 1100, the 110 F set point just written.
        assertTrue(waitFor(() -> "044c".equals(standInErd("0x4024"))));

        // in Celsius the limits are 43-54 C, and a set point is written in Fahrenheit
        publish("0x0007", "01");
        // Lets the unit change reach the screen before the editor is opened again.
        idle();
        tapTemperature(screen);
        // The set point is now 110 F = 43.3 C, shown as 43.
        assertTrue(text(screen, R.id.edit_temperature).startsWith("43 \u00B0C"));
        // Twenty presses would pass the top; 130 F = 54.4 C, shown as 54.
        press(screen, R.id.increase_temperature, 20);
        assertTrue(text(screen, R.id.edit_temperature).startsWith("54 \u00B0C"));
        screen.findViewById(R.id.set_btn).performClick();
        // 54 C = 129.2 F, so the write is 0x050a = 1290, i.e. 129 F and not the 130 F the limit
        // came from.
        assertTrue(waitFor(() -> "050a".equals(standInErd("0x4024")))); // 129 F

        // a set point outside the limits shows a dash and opens no editing
        publish("0x0007", "00");
        // 0x0578 = 1400 is above the 130 F limit still set at the start of this test.
        publish("0x4024", "0578"); // 140 F
        idle();
        // The dash keeps the unit suffix after it.
        assertTrue(text(screen, R.id.current_temp_status).startsWith(app.getString(R.string.dash) + " \u00B0F"));
        tapTemperature(screen);
        assertEquals(View.GONE, screen.findViewById(R.id.edit_temp_container).getVisibility());
    }

    /**
     * The warning shows from 125 F upward in the current value and from 52 C upward while editing.
     */
    @Test
    public void theWarningStartsAt125FAnd52C() throws Exception {
        // 0x04d8 = 1240, one degree below the threshold.
        publish("0x4024", "04d8"); // 124 F
        WaterHeaterMainActivity screen = openWaterHeater();
        assertTrue(text(screen, R.id.current_temp_status).startsWith("124 \u00B0F"));
        assertEquals(View.GONE, screen.findViewById(R.id.wh_temp_warning_icon).getVisibility());
        assertFalse(isYellow(screen, R.id.current_temp_status));

        // 0x04e2 = 1250, exactly the threshold, which already warns.
        publish("0x4024", "04e2"); // 125 F
        idle();
        assertTrue(text(screen, R.id.current_temp_status).startsWith("125 \u00B0F"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wh_temp_warning_icon).getVisibility());
        assertTrue(isYellow(screen, R.id.current_temp_status));

        // while editing in Celsius: 51 C no warning, 52 C the warning
        publish("0x0007", "01");
        // 0x04b0 = 1200; 120 F = 48.9 C, shown as 49.
        publish("0x4024", "04b0"); // 120 F = 49 C
        idle();
        tapTemperature(screen);
        // Two presses from 49 give 51, so in Celsius each press is one degree Celsius.
        press(screen, R.id.increase_temperature, 2);
        assertTrue(text(screen, R.id.edit_temperature).startsWith("51 \u00B0C"));
        assertEquals(View.GONE, screen.findViewById(R.id.wh_edit_temp_warning_icon).getVisibility());
        assertFalse(isYellow(screen, R.id.edit_temperature));
        // One more press reaches 52, where the edit warning starts.
        press(screen, R.id.increase_temperature, 1);
        assertTrue(text(screen, R.id.edit_temperature).startsWith("52 \u00B0C"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wh_edit_temp_warning_icon).getVisibility());
        assertTrue(isYellow(screen, R.id.edit_temperature));
    }

    /**
     * Picking vacation with an end date three days on writes mode 04 and 72 hours, then the
     * control screen shows the end date and the vacation temperature and refuses edits.
     */
    @Test
    public void vacationForThreeDaysShowsItsEndDateAndTheVacationTemperature() throws Exception {
        WaterHeaterMainActivity screen = openWaterHeater();
        // Opens the mode setting screen whose wheel and set button the next steps use.
        screen.findViewById(R.id.wh_mode_container).performClick();
        idle();
        // Vacation shows its own secondary text and hides the efficiency indicator.
        turnModePicker(screen, R.string.water_heater_mode_vacation);
        assertEquals(app.getString(R.string.wh_vacation_secondary_contents), text(screen, R.id.wh_energy_efficiency_secondary_description));
        assertEquals(View.GONE, screen.findViewById(R.id.wh_energy_efficiency_indicator).getVisibility());
        assertFalse("no vacation without an end date", screen.findViewById(R.id.setButton).isEnabled());

        // Three calendar days from now, picked in the date dialog below.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 3);
        pickEndDate(screen, end);
        // Same pattern as the calendar_opener text, so the two strings compare equal.
        String endDate = new SimpleDateFormat("MM/dd/yyyy").format(end.getTime());
        assertEquals(endDate, text(screen, R.id.calendar_opener));
        assertTrue(screen.findViewById(R.id.setButton).isEnabled());
        screen.findViewById(R.id.setButton).performClick();

        // 0x0048 = 72, i.e. 3 days × 24 hours, next to mode 04 for vacation.
        assertTrue(waitFor(() -> "04".equals(standInErd("0x4020")) && "0048".equals(standInErd("0x4028"))));
        // The set returns to the control fragment; the wait also needs the app to hold the hours,
        // which the end date text is built from.
        assertTrue(MainLooper.runUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WaterHeaterControlFragment
                && text(screen, R.id.wh_mode_status).equals(app.getString(R.string.water_heater_mode_vacation))
                && "0048".equals(ApplianceManager.getInstance().getPropertyFor(WATER_HEATER, "0x4028")), 5000));
        idle();
        assertEquals(app.getString(R.string.wh_mode_end_date) + endDate, text(screen, R.id.mode_end_date));
        // In vacation the current value shows 0x4025's 70 F rather than 0x4024's 120 F.
        assertTrue("0x4025, not 0x4024", text(screen, R.id.current_temp_status).startsWith("70 \u00B0F"));

        // no editing in vacation mode: a tap explains why
        tapTemperature(screen);
        // The tap opens no editor, only the MaterialDialog read below.
        assertEquals(View.GONE, screen.findViewById(R.id.edit_temp_container).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.wh_vacation_not_allow_edit_popup_info_body), ((MaterialDialog) dialog).getContentView().getText().toString());
        dialog.dismiss();
    }

    /**
     * Picking heat pump while in vacation writes mode 02 and brings back the 0x4024 set point and
     * editing.
     */
    @Test
    public void heatPumpModeReturnsFromVacationToNormalControl() throws Exception {
        // Starts in vacation with 72 hours left, the state the vacation test above ends in.
        publish("0x4020", "04");
        publish("0x4028", "0048");
        WaterHeaterMainActivity screen = openWaterHeater();
        // The vacation temperature from 0x4025, as shown in vacation.
        assertTrue(text(screen, R.id.current_temp_status).startsWith("70 \u00B0F"));

        screen.findViewById(R.id.wh_mode_container).performClick();
        idle();
        // Heat pump shows its primary text and the fully green efficiency image.
        turnModePicker(screen, R.string.water_heater_mode_heat_pump);
        assertEquals(app.getString(R.string.wh_heat_pump_primary_contents), text(screen, R.id.wh_energy_efficiency_primary_description));
        assertEquals(R.drawable.img_energy_efficiency_indicator_full_green,
                shadowOf(((ImageView) screen.findViewById(R.id.wh_energy_efficiency_indicator)).getDrawable()).getCreatedFromResId());
        // Heat pump offers no end date, so set is pressed without one.
        assertEquals(View.GONE, screen.findViewById(R.id.wh_end_date_chooser_container).getVisibility());
        screen.findViewById(R.id.setButton).performClick();

        // 02 is the value written for heat pump.
        assertTrue(waitFor(() -> "02".equals(standInErd("0x4020"))));
        assertTrue(MainLooper.runUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WaterHeaterControlFragment
                && "02".equals(ApplianceManager.getInstance().getPropertyFor(WATER_HEATER, "0x4020")), 5000));
        idle();
        assertEquals(app.getString(R.string.water_heater_mode_heat_pump), text(screen, R.id.wh_mode_status));
        // Back to the 0x4024 set point of 120 F.
        assertTrue(text(screen, R.id.current_temp_status).startsWith("120 \u00B0F"));
        assertEquals(View.GONE, screen.findViewById(R.id.mode_end_date).getVisibility());
        assertEquals(R.drawable.img_energy_efficiency_indicator_full_green,
                shadowOf(((ImageView) screen.findViewById(R.id.wh_energy_efficiency)).getDrawable()).getCreatedFromResId());
        // Editing is allowed again once the mode is no longer vacation.
        tapTemperature(screen);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_temp_container).getVisibility());
    }

    /**
     * The wheel lists only the modes whose 0x4040 bits are set, and electric gets an end date only
     * while 0x404b is nonzero.
     */
    @Test
    public void theModesComeFromThe4040BitsAndTimedElectricFrom404b() throws Exception {
        // 0x0a sets bits 1 and 3, which the wheel lists as electric then high demand.
        publish("0x4040", "0a"); // electric and high demand
        publish("0x4020", "03");
        WaterHeaterMainActivity screen = openWaterHeater();
        screen.findViewById(R.id.wh_mode_container).performClick();
        idle();
        NumberPicker picker = screen.findViewById(R.id.mode_setting_picker);
        // subList cuts the displayed values to the wheel's range, since the array can be longer
        // than the values in use.
        assertEquals(Arrays.asList(app.getString(R.string.water_heater_mode_electric), app.getString(R.string.water_heater_mode_high_demand)),
                Arrays.asList(picker.getDisplayedValues()).subList(0, picker.getMaxValue() + 1));
        // Value 1 is high demand in this two-entry list, the wheel's entry for mode 03.
        assertEquals(1, picker.getValue());

        // timed electric offered (0x404b): the end date is optional, without one "FFFF" is sent
        turnModePicker(screen, R.string.water_heater_mode_electric);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wh_end_date_chooser_container).getVisibility());
        // Unlike vacation, set is enabled before any end date is chosen.
        assertTrue(screen.findViewById(R.id.setButton).isEnabled());
        screen.findViewById(R.id.setButton).performClick();
        // 01 is electric; with no end date the hours are "FFFF", compared ignoring case.
        assertTrue(waitFor(() -> "01".equals(standInErd("0x4020")) && "FFFF".equalsIgnoreCase(standInErd("0x4028"))));

        // not offered: no end date and no hours
        publish("0x4028", "0000");
        publish("0x404b", "00000000");
        // Back to mode 03, so choosing electric again is a change from the current mode.
        publish("0x4020", "03");
        screen.findViewById(R.id.wh_mode_container).performClick();
        idle();
        turnModePicker(screen, R.string.water_heater_mode_electric);
        assertEquals(View.GONE, screen.findViewById(R.id.wh_end_date_chooser_container).getVisibility());
        screen.findViewById(R.id.setButton).performClick();
        assertTrue(waitFor(() -> "01".equals(standInErd("0x4020"))));
        // A condition that is never true just runs the looper for a second, giving any 0x4028
        // write time to arrive before checking none came.
        MainLooper.runUntil(() -> false, 1000);
        assertEquals("0000", standInErd("0x4028"));
    }

    /**
     * The date dialog's range runs from tomorrow to the day the mode's most hours reach.
     */
    @Test
    public void theEndDateCanBePickedUpToTheModesMostHours() throws Exception {
        // 0x0048 = 72 hours, so the last day is three days on.
        publish("0x4049", "0048"); // vacation: at most 72 hours
        // 0x0018 = 24 hours, so the last day is tomorrow.
        publish("0x404a", "0018"); // timed electric: at most 24 hours
        WaterHeaterMainActivity screen = openWaterHeater();
        screen.findViewById(R.id.wh_mode_container).performClick();
        idle();

        turnModePicker(screen, R.string.water_heater_mode_vacation);
        screen.findViewById(R.id.calendar_opener).performClick();
        idle();
        // assertPickerRange also closes the dialog, so the next calendar_opener click opens a new
        // one.
        assertPickerRange(screen, 3);

        turnModePicker(screen, R.string.water_heater_mode_electric);
        screen.findViewById(R.id.calendar_opener).performClick();
        idle();
        assertPickerRange(screen, 1);
    }

    /**
     * The unit chosen in the drawer's option writes 01 to 0x0007, and the control screen then
     * shows the set point in Celsius.
     */
    @Test
    public void theTemperatureUnitIsWrittenTo0007AndShownInCelsius() throws Exception {
        WaterHeaterMainActivity screen = openWaterHeater();
        // the drawer's "temperature unit" option
        screen.selectMenuOption(3);
        idle();
        assertEquals(" \u00B0F", text(screen, R.id.temperatureUnit));
        screen.findViewById(R.id.layoutTemperature).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's list needs a layout pass before its rows have view holders.
        layOut(dialog.getRecyclerView());
        // Row 1 is Celsius, as the 01 written below shows.
        dialog.getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(waitFor(() -> "01".equals(standInErd("0x0007"))));
        assertEquals(" \u00B0C", text(screen, R.id.temperatureUnit));
        // Option 0 goes back to the control fragment; the wait needs both the fragment and its
        // view.
        screen.selectMenuOption(0);
        assertTrue(MainLooper.runUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WaterHeaterControlFragment
                && screen.findViewById(R.id.current_temp_status) != null, 3000));
        // 120 F = 48.9 C, shown as 49.
        assertTrue(text(screen, R.id.current_temp_status).startsWith("49 \u00B0C")); // 120 F
    }

    /**
     * Going offline swaps in TroubleshootingFragment whose button starts ReInstallConnectPlus, and
     * coming back online restores whichever fragment was there before.
     */
    @Test
    public void anOfflineWaterHeaterShowsTroubleshootingUntilItIsBack() throws Exception {
        WaterHeaterMainActivity screen = openWaterHeater();
        standIn("POST", "/offline", "");
        // The offline state reaches the screen through presence, hence the longer wait.
        assertTrue(MainLooper.runUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TroubleshootingFragment, 10000));
        idle();
        // Empties the queue of started activities so the reinstall start is the next one.
        shadowOf(app).clearNextStartedActivities();
        screen.findViewById(R.id.btn_re_add_connect_plus).performClick();
        // The click starts the activity at once, so no wait is needed here.
        Intent reinstall = shadowOf(app).getNextStartedActivity();
        assertEquals(ReInstallConnectPlus.class.getName(), reinstall.getComponent().getClassName());
        assertEquals(WATER_HEATER, reinstall.getStringExtra("SelectedJid"));

        standIn("POST", "/online", "");
        assertTrue(MainLooper.runUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WaterHeaterControlFragment, 10000));

        // the same from the drawer's option 8, the notification history
        screen.selectMenuOption(8);
        // Option 8 shows SplitAirConditionerFragment in this screen's content frame.
        assertTrue(MainLooper.runUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SplitAirConditionerFragment, 3000));
        standIn("POST", "/offline", "");
        assertTrue(MainLooper.runUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TroubleshootingFragment, 10000));
        standIn("POST", "/online", "");
        // Online again returns to SplitAirConditionerFragment, not to the control fragment, so the
        // screen goes back to the fragment it left.
        assertTrue(MainLooper.runUntil(() -> screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SplitAirConditionerFragment, 10000));
    }

    // ---- what the person does

    /** Opens WaterHeaterMainActivity with the extras the drawer's water heater row gives it. */
    private WaterHeaterMainActivity openWaterHeater() throws Exception {
        // Builds the same extras the drawer row gives, as checked in the first test, from
        // ApplianceManager and ThemeResolver for type "00".
        Intent intent = new Intent(app, WaterHeaterMainActivity.class);
        intent.putExtra("SelectedJid", WATER_HEATER);
        intent.putExtra("SelectedPresence", ApplianceManager.getInstance().getModel(WATER_HEATER));
        intent.putExtra("SelectedTheme", ThemeResolver.getThemeResId(app, "00"));
        intent.putExtra("SelectedColor", ThemeResolver.getPrimaryColorRes("00"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        WaterHeaterMainActivity screen = (WaterHeaterMainActivity) open(intent);
        // Every caller starts from the control fragment, which the screen shows first when the
        // appliance is present.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WaterHeaterControlFragment);
        return screen;
    }

    /** The screen below pauses, as on the phone. */
    private Activity open(Intent intent) throws Exception {
        // The last controller is the screen on top, whatever started it.
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
        if (!below.get().isDestroyed()) {
            below.pause().stop();
        }
        // The intent must name a component; an implicit intent would give a null component and
        // fail here.
        Activity activity = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // Lets work posted during the start run before the caller reads the screen.
        idle();
        return activity;
    }

    private Activity start(Class<? extends Activity> type, Intent intent) {
        // setup drives the activity through create, start, resume and visible, so its views are
        // ready on return.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** A tap on the temperature text: LinkMovementMethod hands it to the text's ClickableSpan. */
    private void tapTemperature(WaterHeaterMainActivity screen) {
        TextView temperature = screen.findViewById(R.id.current_temp_status);
        // The temperature text must be Spanned with at least one ClickableSpan; otherwise the cast
        // or the index [0] fails.
        Spanned text = (Spanned) temperature.getText();
        // Calling onClick directly does what LinkMovementMethod would do on a touch.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(temperature);
        idle();
    }

    /** Taps on "+" or "-" (a touch down fires the repeat listener once, the touch up stops it). */
    private void press(WaterHeaterMainActivity screen, int id, int times) {
        View button = screen.findViewById(id);
        for (int i = 0; i < times; i++) {
            // Down and up share one down time, making each tap a single gesture.
            long now = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        // Runs only the tasks already due without moving the clock, so a repeat posted with a
        // delay never fires and each tap counts once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the mode wheel to the mode, as a swipe does (the wheel reports the change). */
    private void turnModePicker(WaterHeaterMainActivity screen, int modeLabel) {
        NumberPicker picker = screen.findViewById(R.id.mode_setting_picker);
        // The wheel may hold more labels than its range, so the found index must also lie within
        // getMaxValue.
        int index = Arrays.asList(picker.getDisplayedValues()).indexOf(app.getString(modeLabel));
        assertTrue(index >= 0 && index <= picker.getMaxValue());
        int old = picker.getValue();
        // setValue does not notify the listener, so the listener is called by hand with the old
        // and new index, as a swipe would.
        picker.setValue(index);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, index);
        idle();
    }

    private void pickEndDate(WaterHeaterMainActivity screen, Calendar date) {
        screen.findViewById(R.id.calendar_opener).performClick();
        idle();
        DatePickerDialog dialog = datePicker(screen);
        // Calendar's month is zero-based like DatePicker's, so the fields pass through unchanged.
        dialog.getDatePicker().updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private DatePickerDialog datePicker(WaterHeaterMainActivity screen) {
        // The date dialog is a fragment tagged "tag_date_picker_dialog"; it must be showing when
        // this is called.
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("tag_date_picker_dialog");
        assertNotNull(picker);
        return (DatePickerDialog) picker.getDialog();
    }

    /** The picker offers tomorrow up to the last day the mode's hours reach, then is closed. */
    private void assertPickerRange(WaterHeaterMainActivity screen, int lastDay) {
        // Compares days as "yyyy-MM-dd" strings so the time of day in the bounds does not matter.
        DatePickerDialog dialog = datePicker(screen);
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(dialog.getDatePicker().getMinDate());
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(dialog.getDatePicker().getMaxDate());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.DAY_OF_MONTH, lastDay);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(day.format(tomorrow.getTime()), day.format(min.getTime()));
        assertEquals(day.format(last.getTime()), day.format(max.getTime()));
        // Cancelling must remove the fragment, so the next open starts a new dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("tag_date_picker_dialog"));
    }

    // ---- reading the screen

    private static String text(Activity screen, int id) {
        // The view must be a TextView or the cast fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True if any ForegroundColorSpan on the text is exactly Color.YELLOW; the text must be
     * Spanned.
     */
    private static boolean isYellow(Activity screen, int id) {
        CharSequence text = ((TextView) screen.findViewById(id)).getText();
        for (ForegroundColorSpan span : ((Spanned) text).getSpans(0, text.length(), ForegroundColorSpan.class)) {
            if (span.getForegroundColor() == Color.YELLOW) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first over the view tree, returning the first TextView whose text equals the given one
     * exactly, or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * RecyclerView creates view holders only during layout, so a 1080 by 1920 pass makes
     * findViewHolderForAdapterPosition work.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /** Runs the main looper for a second of its clock (animations, posted work). */
    private static void idle() {
        // Moves the main looper's clock by one second, so delayed tasks up to then run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Ten seconds, long enough for a write to travel to the endpoint and back.
     */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return MainLooper.runUntil(condition, 10000);
    }

    // ---- the water heater stand-in

    /** The stand-in takes the value and publishes it, and the app holds it. */
    private void publish(String erd, String hex) throws Exception {
        // The app must hold exactly the same hex string, so a value reported in another letter
        // case fails the wait.
        standIn("POST", "/erd/" + erd, hex);
        assertTrue(erd + " published", MainLooper.runUntil(
                () -> hex.equals(ApplianceManager.getInstance().getPropertyFor(WATER_HEATER, erd)), 10000));
    }

    /**
     * Wraps the checked exception so it can run inside a BooleanSupplier; an ERD missing from the
     * map throws on getAsString and becomes an AssertionError.
     */
    private String standInErd(String erd) {
        try {
            return standIn("GET", "", null).getAsJsonObject("erds").get(erd).getAsString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject standIn(String method, String path, String body) throws Exception {
        // A GET passes a null body; the answer is parsed as JSON either way.
        return Browser.json(Browser.call(method, CONTROL + path, "text/plain", body, null));
    }
}
