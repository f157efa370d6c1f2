/*
 * Runs the main control screen for one air conditioner, picked by the "SelectedJid" intent extra.
 * It shows power, room and set-point temperature, mode, fan speed, demand-response power and a
 * schedule switch, and writes user changes through ApplianceManager.setPropertyAndPublish. XMPP
 * data for that JID drives refreshViews(), which reads cached attributes through
 * AttributeValue.parseAttribute, redraws every panel and then may ask UpdateManager to check for
 * an update. UpdateManager events become dialogs held in static fields, so every instance shares
 * one set, and each dialog is built only while its field is null. The delegates are usable only
 * between onAttach and onDetach, and XMPP data arrives only between onResume and onPause.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.update.UpdateManager;
import com.ge.commonframework.update.UpdateStateListener;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.cluster.DecimalSetting;
import com.ge.haierapp.attribute.cluster.DemandResponseSetting;
import com.ge.haierapp.attribute.cluster.FanModeSetting;
import com.ge.haierapp.attribute.cluster.FanSpeedSetting;
import com.ge.haierapp.attribute.cluster.HumiditySetting;
import com.ge.haierapp.attribute.cluster.OnOffState;
import com.ge.haierapp.attribute.cluster.TemperatureSetting;
import com.ge.haierapp.attribute.text.StringSetting;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.schedule.ScheduleItemPair;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.ge.haierapp.viewUtility.MultiButtonDialog;
import com.ge.haierapp.viewUtility.RepeatTouchListener;
import com.ge.haierapp.viewUtility.SpinningCircleView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

public class AirConditionerMainFragment extends TrackedFragment {

    /**
     * Static, so it can be read without an instance. It is set true when an ACM or appliance
     * update starts and is set back only in resetUpdateState, whose callers all pass false.
     */
    public static boolean updateInProgress = false;
    /**
     * Stays empty until onCreateView reads it from the intent. Every publish and the XMPP JID
     * filter use it, so data that arrives before the view exists matches only an empty JID.
     */
    private String applianceJid = "";
    /**
     * Holds a color resource ID, not a color value: applyPowerState passes it both to
     * setActionBarColor and to Resources.getColor.
     */
    private int themeColor;
    /**
     * The real color value read from the temperature circle. It tints the temperature texts and
     * buttons, and updateOperatingViews restores it on the edit text after fan-only mode.
     */
    private int circleColor;

    private ScheduleControlListener scheduleDelegate; // A delegate for the notification to AirConditionerMainActivity to move to the appropriate schedule activity.

    private UserInterfaceDelegate uiDelegate;  // Reference to the activity so that we can use MessageDialogs.

    /**
     * One builder shared by updateTemperatureViews and showTemperature. Each of them clears its
     * text and spans before building, so nothing from one display carries into the other.
     */
    private SpannableStringBuilder temperatureText;

    // Reference to attributes used in this activity.
    private OnOffState powerState;
    /**
     * These three fields are set only in updateOperatingViews, and only while the temperature
     * panel is visible. The +/- listeners, getDisplaySetPoint, getUnitSymbol, showTemperature and
     * the click span read them, so each of these relies on at least one refresh having run with
     * power on.
     */
    private HumiditySetting setPointInfo;
    private TemperatureSetting ambientTempInfo;
    private StringSetting unitConfig;

    /**
     * The keys whose values this screen displays. The XMPP listener compares each incoming ERD key
     * against this set.
     */
    private HashSet<String> backgroundPolledCacheKeys = new HashSet<>();

    // Listeners for PowerButtons.
    private View.OnClickListener onClickTurnOn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // "01" switches the unit on. The screen is not redrawn here; the power panel changes
            // only when later XMPP data runs refreshViews.
            String settingValue = "01";
            ApplianceManager.getInstance().setPropertyAndPublish(applianceJid, "0x7a0f", settingValue);
        }
    };

    private View.OnClickListener onClickTurnOff = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // "00" switches the unit off. As with turning on, the view follows the appliance's
            // next data rather than this click.
            String settingValue = "00";
            ApplianceManager.getInstance().setPropertyAndPublish(applianceJid, "0x7a0f", settingValue);
        }
    };

    private View.OnClickListener onClickOverride = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The key written here is the one updatePowerViews parses as DemandResponseSetting.
            // The button is visible only while that setting's value is neither 0 nor -1.
            String settingValue = "00";   // Send override command if the button is pressed.
            ApplianceManager.getInstance().setPropertyAndPublish(applianceJid, "0xd006", settingValue);
        }
    };

    private CompoundButton.OnCheckedChangeListener onCheckedChangeScheduleSwitch = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // With existing schedules, the switch turns all of them on or off together. With none,
            // it opens the create-schedule screen with a null pair, because there is nothing to
            // activate.
            if (scheduleDelegate.hasSchedules()) {
                scheduleDelegate.setAllActive(isChecked) ;
            } else {
                showFragment(AirConditionerCreateScheduleFragment.newInstance((ScheduleItemPair) null));
            }
        }
    };
    /**
     * A snapshot taken by refreshViews before it redraws. While the edit panel is open,
     * updateTemperatureViews leaves the user's unsent value in place. For example, a user at 26 is
     * not reset to the appliance's 24 by an incoming publish.
     */
    private boolean editTempVisible = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register a callback for the UpdateManager and XMPP.
        uiDelegate.refreshUserInterface();
        // The listener added here is removed in onPause(), so updates are only received between those
        // two calls.
        XmppManager.getInstance().addListener(xmppListener);

        // This replaces the manager's single update listener with this fragment's. Nothing in
        // onPause clears it.
        UpdateManager.getInstance().setUpdateStateListener(updateStateListener);

        // A progress dialog left over from an earlier visit is closed. A new one is built only if
        // the manager reports updating again.
        dismissProgressPopup();

        // A cache request is sent only over a live connection. Its replies come back through
        // xmppListener and trigger another refresh.
        if (XmppManager.getInstance().isConnected())
            XmppManager.getInstance().requestCache(applianceJid);
        // Draws right away from values already cached, without waiting for the cache reply.
        refreshViews();
        scheduleDelegate.refreshSchedules();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing the listener here keeps refreshViews from running while the fragment is not in
        // front.
        XmppManager.getInstance().removeListener(xmppListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The delegates are cleared here and set again only in onAttach(Context). Listeners that use them
        // must not run in between.
        scheduleDelegate = null;
        uiDelegate = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The power state is read again from the cache. The off state painted the activity's
        // action bar grey, so it is set back to the selected color before another screen takes
        // over.
        powerState = (OnOffState) AttributeValue.parseAttribute(applianceJid, "0x7a0f");
        if (!powerState.isOn())
            applySelectedColor();

        // The popups are static and built on this activity, so all of them are closed when the
        // screen stops.
        dismissUpdatePopups();
        dismissProgressPopup();
        dismissErrorPopup();

        // Clears the manager's update progress, so the next visit starts from a fresh update
        // check.
        UpdateManager.getInstance().resetUpdateState();
    }

    @Override
    public void onAttach(Context context) {
        // Both casts below need the host activity to implement both interfaces; otherwise
        // attaching fails with IllegalStateException.
        super.onAttach(context);

        // This fragment needs a reference to the ScheduleControlListener to access schedule data.
        if (context instanceof ScheduleControlListener) {
            scheduleDelegate = (ScheduleControlListener) context;
        } else {
            throw new IllegalStateException("Activity must implement ScheduleDelegate !");
        }

        if (context instanceof UserInterfaceDelegate) {
            uiDelegate = (UserInterfaceDelegate) context;
        } else {
            throw new IllegalStateException("Activity must implement UserInterfaceDelegate !");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is already available here, because onAttach runs before onCreate.
        readScreenSize();

        temperatureText = new SpannableStringBuilder();
        // The animators are loaded once per instance; each animation run sets their targets again.
        loadAnimators();

        // The set is filled only if it is empty, so a repeated onCreate(Bundle) on the same instance adds
        // no duplicates.
        if (backgroundPolledCacheKeys.isEmpty()) {
            backgroundPolledCacheKeys.add("0x0007"); // Unit configuration, needed for unit conversion and display purpose.
            backgroundPolledCacheKeys.add("0x7a00"); // Fan speed
            backgroundPolledCacheKeys.add("0x7a01"); // Fan mode
            backgroundPolledCacheKeys.add("0x7a02"); // Ambient temperature (current temperature)
            backgroundPolledCacheKeys.add("0x7a0f"); // Power state (ON/OFF)
            backgroundPolledCacheKeys.add("0x7003"); // Set point temperature
        }

        // If the extra is missing, the default WAC primary color resource is used, the same
        // default that applySelectedColor uses.
        themeColor = getActivity().getIntent().getIntExtra("SelectedColor", R.color.colorWACPrimary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The JID is read from the intent each time the view is built, before any listener that
        // needs it is bound.
        applianceJid = getActivity().getIntent().getStringExtra("SelectedJid");
        getActivity().setTitle(ApplianceManager.getInstance().getDisplayName(applianceJid));

        // The view fields below all belong to this inflated hierarchy. Every update and animation
        // method works on them, so those methods need onCreateView to have run first.
        mainView = inflater.inflate(R.layout.fragment_airconditioner_main, container, false);
        SpinningCircleView temperatureCircle = (SpinningCircleView) mainView.findViewById(R.id.wac_temperature_circle);
        targetTempStatus = (TextView) mainView.findViewById(R.id.target_temp_status);
        currentTempStatus = (TextView) mainView.findViewById(R.id.current_temp_status);
        modeStatus = (TextView) mainView.findViewById(R.id.wac_mode_status);
        fanStatus = (TextView) mainView.findViewById(R.id.wac_fan_status);
        scheduleSwitch = (Switch) mainView.findViewById(R.id.schedule_status);
        temperatureStatusRoot = (ViewGroup) mainView.findViewById(R.id.wac_temperature_status_root);
        currentTempContainer = (ViewGroup) mainView.findViewById(R.id.current_temp_status_container);
        editTempContainer = (ViewGroup) mainView.findViewById(R.id.edit_temp_container);
        editTemperature = (TextView) mainView.findViewById(R.id.edit_temperature);
        increaseTemperature = (TextView) mainView.findViewById(R.id.increase_temperature);
        decreaseTemperature = (TextView) mainView.findViewById(R.id.decrease_temperature);
        demandResponsePowerContainer = mainView.findViewById(R.id.demand_response_instantaneous_power_container);
        instantaneousPower = (TextView) mainView.findViewById(R.id.instantaneous_power);
        demandResponseStatus = (TextView) mainView.findViewById(R.id.demand_response_status);
        offStatusPanel = mainView.findViewById(R.id.off_status_panel);
        setButton = (Button) mainView.findViewById(R.id.set_btn);
        turnOnButton = (Button) mainView.findViewById(R.id.turn_on_btn);
        turnOffButton = (Button) mainView.findViewById(R.id.turn_off_btn);
        overrideButton = (Button) mainView.findViewById(R.id.override_btn);
        modeFanContainer = mainView.findViewById(R.id.wac_mode_fan_container);
        scheduleContainer = mainView.findViewById(R.id.wac_schedule_container);
        rootLayout = mainView.findViewById(R.id.rootLayout);

        // Resize the icon on the right of the schedule header.
        TextView scheduleHeader = (TextView) mainView.findViewById(R.id.schedule_header);
        float iconSize = getResources().getDimension(R.dimen.wac_schedule_icon_size);
        // Index 2 is the right-hand compound drawable, so the layout must supply one. The float
        // size is cut to an int; for example, 24.5 becomes a 24×24 square.
        scheduleHeader.getCompoundDrawables()[2].setBounds(0, 0, (int) iconSize, (int) iconSize);
        scheduleHeader.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.wac_schedule_icon_padding));

        // The circle's color is used as the shared text color, so the labels match the circle.
        circleColor = temperatureCircle.getCircleColor();
        currentTempStatus.setTextColor(circleColor);
        targetTempStatus.setTextColor(circleColor);
        editTemperature.setTextColor(circleColor);
        increaseTemperature.setTextColor(circleColor);
        decreaseTemperature.setTextColor(circleColor);
        setButton.setTextColor(circleColor);
        turnOnButton.setTextColor(circleColor);
        turnOffButton.setTextColor(circleColor);

        // The font is loaded from assets each time the view is created and is applied only to the
        // schedule switch.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNext-Regular.ttf");
        scheduleSwitch.setSwitchTypeface(typeface);

        // Listeners are bound before the first refresh, so the views are interactive as soon as
        // they are drawn.
        bindListeners();
        refreshViews();
        return mainView;
    }

    /**
     * Static, so all instances share one slot per dialog kind. A non-null field means that dialog
     * is showing, and showPopup will not build another until the field is nulled.
     */
    private static MultiButtonDialog updatePopup = null;
    private static MessageDialog errorPopup = null;
    private static MessageDialog mandatoryPopup = null;
    private static ContextBoundDialog progressPopup = null;
    private static MessageDialog applyOnlyPopup = null;

    /**
     * Each field is nulled after dismiss; otherwise showPopup would treat the dialog as still open
     * and never show a new one.
     */
    public void dismissUpdatePopups() {
        if (updatePopup != null) {
            updatePopup.dismiss();
            updatePopup = null;
        }
        if (mandatoryPopup != null) {
            mandatoryPopup.dismiss();
            mandatoryPopup = null;
        }
        if (applyOnlyPopup != null) {
            applyOnlyPopup.dismiss();
            applyOnlyPopup = null;
        }
    }

    /**
     * Called both when an error or done dialog replaces the progress dialog and when the screen
     * resumes or stops.
     */
    public void dismissProgressPopup() {
        if (progressPopup != null) {
            progressPopup.dismiss();
            progressPopup = null;
        }
    }

    /**
     * Runs after the user acknowledges an error or done dialog, through resetUpdateState, and in
     * onStop.
     */
    public void dismissErrorPopup() {
        if (errorPopup != null) {
            errorPopup.dismiss();
            errorPopup = null;
        }
    }

    /**
     * Order matters. The power state must be applied first because it sets the visibility that
     * updateOperatingViews checks, and the edit-panel snapshot must be taken before
     * updateTemperatureViews reads it.
     */
    public void refreshViews() {
        updatePowerState();
        editTempVisible = editTempContainer.getVisibility() == View.VISIBLE;
        updateOperatingViews();
        updatePowerViews();
        updateStatusTexts();
    }

    /**
     * Listener for the update state events coming from the UpdateManager.
     */
    private UpdateStateListener updateStateListener = new UpdateStateListener() {
        // Each UpdateManager event maps to a showPopup key: "start" and "startApp" offer an
        // update, "acmDoing" and "appDoing" show progress, "done", "acmError", "imageError" and
        // "writingError" end the flow, and "startApplyOnly" offers apply without a later option.
        @Override
        public void onAcmUpdateAvailable() {
            showPopup("start");
        }

        @Override
        public void onApplianceUpdateAvailable() {
            showPopup("startApp");
        }

        @Override
        public void onAcmUpdating() {
            showPopup("acmDoing");
            // The flag is raised only when an update actually starts, not when one is merely
            // offered.
            updateInProgress = true;
        }

        @Override
        public void onApplianceUpdating() {
            showPopup("appDoing");
            updateInProgress = true;
        }

        @Override
        public void onAcmUpdateDone() {
            showPopup("done");
        }

        @Override
        public void onAcmUpdateError() {
            // An ACM error dialog is shown only while the app is in the foreground; otherwise the
            // event is dropped.
            if (AppForegroundTracker.getInstance().isInForeground())
                showPopup("acmError");
        }

        @Override
        public void onApplianceUpdateDone() {
            showPopup("done");
        }

        @Override
        public void onImageError() {
            showPopup("imageError");
        }

        @Override
        public void onWritingError() {
            showPopup("writingError");
        }

        @Override
        public void onNoUpdate() {
            // Do Nothing
        }

        @Override
        public void onApplyOnlyUpdateAvailable() {
            showPopup("startApplyOnly");
        }
    };

    /**
     * An update check runs only when no update, apply-only, error or progress dialog is open, so a
     * data refresh does not stack a second prompt over one already showing.
     */
    private void refreshIfIdle() {
        if ((updatePopup == null) && errorPopup == null && progressPopup == null && applyOnlyPopup == null) {
            checkForUpdate();
        }
    }

    private void checkForUpdate() {
        UpdateManager.getInstance().checkForUpdate(getActivity().getIntent().getStringExtra("SelectedJid"));
    }

    /**
     * The edit text holds the temperature in the display unit. When the unit setting is "01"
     * (Celsius), it is turned back into Fahrenheit; otherwise the number is sent as shown.
     */
    private int getDisplaySetPoint() {
        // Underlying appliance requires Fahrenheit, so we need to convert back before sending out.
        int edittedTemp = readEditTemperature();
        return "01".equals(unitConfig.value) ? TemperatureUtils.celsiusToFahrenheit(edittedTemp) : edittedTemp;
    }

    /**
     * Reads the full display size in pixels, choosing the method by API level: real metrics on 17
     * and up, reflection for the raw size on 14 to 16, and getWidth/getHeight on older levels or
     * when reflection fails.
     */
    private void readScreenSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = 0;
        int height = 0;
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            width = realMetrics.widthPixels;
            height = realMetrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                // Uses reflection to read the raw display size.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                width = (Integer) mGetRawW.invoke(display);
                height = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                width = display.getWidth();
                height = display.getHeight();
            }
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
    }

    /**
     * Apply user-selected color from the theme picker.
     */
    private void applySelectedColor() {
        // The action bar goes back to the color chosen in the theme picker, using the same extra
        // and default as themeColor.
        Intent intent = getActivity().getIntent();
        int colorId = intent.getIntExtra("SelectedColor", R.color.colorWACPrimary);
        uiDelegate.setActionBarColor(colorId);
    }

    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator slideLeftAnimator;
    private ObjectAnimator slideLeftBackAnimator;
    private ObjectAnimator slideRightAnimator;
    private ObjectAnimator slideRightBackAnimator;
    private ObjectAnimator slideUpAnimator;

    private void loadAnimators() {
        // getDimensionPixelSize returns an int, so this is integer division before widening to
        // float; for example, 301 px gives 150.
        float slideFactor = getResources().getDimensionPixelSize(R.dimen.wac_temperature_circle_width) / 2;

        fadeOutAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_out_animator);
        fadeInAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_in_animator);

        slideLeftAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_left_animator);
        // The XML values are replaced so that each slide covers half the circle width, and each
        // back animator reverses its forward twin exactly.
        slideLeftAnimator.setFloatValues(0, -slideFactor);
        slideLeftBackAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_left_backward_animator);
        slideLeftBackAnimator.setFloatValues(-slideFactor, 0);

        slideRightAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_right_animator);
        slideRightAnimator.setFloatValues(0, slideFactor);
        slideRightBackAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_right_backward_animator);
        slideRightBackAnimator.setFloatValues(slideFactor, 0);

        slideUpAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_up_animator);
    }

    private View rootLayout;
    private Button setButton;
    private Button turnOnButton;
    private Button turnOffButton;
    private Button overrideButton;

    private TextView targetTempStatus;
    private TextView currentTempStatus;
    private TextView increaseTemperature;
    private TextView decreaseTemperature;
    private TextView editTemperature;
    private TextView instantaneousPower;
    private TextView demandResponseStatus;
    private TextView modeStatus;
    private TextView fanStatus;
    private ViewGroup temperatureStatusRoot;
    private ViewGroup currentTempContainer;
    private ViewGroup editTempContainer;
    private View offStatusPanel;
    private Switch scheduleSwitch;

    private View demandResponsePowerContainer;
    private View modeFanContainer;
    private View scheduleContainer;
    private View mainView;

    private void bindListeners() {
        // Opens the mode and fan settings screen through showFragment, which also restores the
        // action bar color first.
        modeFanContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new ModeFanSettingFragment());
            }
        });

        scheduleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the schedule list when schedules exist; otherwise it opens the create
                // screen with a null pair.
                TrackedFragment scheduleFragment = scheduleDelegate.hasSchedules()
                        ? AirConditionerScheduleFragment.newInstance(false)
                        : AirConditionerCreateScheduleFragment.newInstance((ScheduleItemPair) null);
                showFragment(scheduleFragment);
            }
        });

        // Fires repeatedly while held. Each step reads the shown number and adds 1, capped at 30
        // for Celsius or 86 for Fahrenheit; at 30 °C, min(31, 30) leaves 30. The false flag shows
        // the value unconverted, since it is already in the display unit.
        increaseTemperature.setOnTouchListener(new RepeatTouchListener() {
            @Override
            public void onRepeat(View view) {
                int editTemp = readEditTemperature();
                int MAX_CELSIUS = 30;
                int MAX_FAHRENHEIT = 86;
                int maxValue = "01".equals(unitConfig.value) ? MAX_CELSIUS : MAX_FAHRENHEIT;
                showTemperature(Math.min(editTemp + 1, maxValue), false);
            }
        });

        // The floor is 18 for Celsius or 64 for Fahrenheit; at 64 °F, max(63, 64) keeps 64. If the
        // edit text has no digits, the read gives 0, and max(-1, 18) jumps straight to the floor.
        decreaseTemperature.setOnTouchListener(new RepeatTouchListener() {
            @Override
            public void onRepeat(View view) {
                int editTemp = readEditTemperature();
                int MIN_CELSIUS = 18;
                int MIN_FAHRENHEIT = 64;
                int minValue = "01".equals(unitConfig.value) ? MIN_CELSIUS : MIN_FAHRENHEIT;
                showTemperature(Math.max(editTemp - 1, minValue), false);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an active schedule, sendSetPoint runs only from the confirm callback onPositive.
                // Dismissing the dialog sends nothing.
                if (scheduleDelegate.hasActiveSchedule()) {
                    // Active schedule exists - show popup warning user about changing temperature.
                    uiDelegate.showConfirmDialog(getString(R.string.air_conditioner_schedule_change_set_point_temperature_popup_body), getString(R.string.nav_menu_item_notification), new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Change set point
                            sendSetPoint();
                        }
                    });
                } else {
                    // No active schedule - go ahead and change set point
                    sendSetPoint();
                }
            }
        });

        // These listeners are fields rather than inline, so the same objects stay bound across
        // view rebuilds.
        turnOnButton.setOnClickListener(onClickTurnOn);
        turnOffButton.setOnClickListener(onClickTurnOff);
        overrideButton.setOnClickListener(onClickOverride);

        // This is the same listener object that updateScheduleSwitch detaches and reattaches.
        scheduleSwitch.setOnCheckedChangeListener(onCheckedChangeScheduleSwitch);

    }

    /**
     * Switches back to status mode first. The animation does not touch the edit text, so the value
     * read next is still the user's.
     */
    private void sendSetPoint() {
        animateToStatusMode();
        int edittedTemp = getDisplaySetPoint();
        // The set point is sent as hex text; for example, 75 gives "4b", which padLeft then brings
        // to width 4.
        String hexInput = Integer.toHexString(edittedTemp);
        hexInput = TemperatureUtils.padLeft(hexInput, 4, null);
        ApplianceManager.getInstance().setPropertyAndPublish(applianceJid, "0x7003", hexInput);
    }

    private XmppListener xmppListener = new XmppListener() {

        @Override
        public void onReceivedData(XmppDataResponse response) {

            // Data for other appliances on the same connection is ignored.
            if (!response.getJid().equals(applianceJid))
                return;

            // Only cache replies and publish messages refresh the screen; the method name is
            // compared without regard to case.
            if (response.getUri().contains("cache") || response.getMethod().toLowerCase().equals("publish")) {

                if (response.getUri().contains("cache")) {
                }

                if (backgroundPolledCacheKeys.contains(response.getErdKey()) && response.getMethod().toLowerCase().equals("publish")) {
                }

                // Refresh the UI after each update.
                refreshViews();

                // After each refresh, an update check may run, but only when no update dialog is
                // open.
                refreshIfIdle();
            }
        }

        @Override
        public void onRosterUpdated(ArrayList<XmppRosterResponse> roster) {
            // Do nothing.
        }
    };

    /**
     * One span type serves both texts. It tells the status text from the edit text by the id of
     * the tapped widget.
     */
    class TemperatureClickSpan extends ClickableSpan {

        public TemperatureClickSpan(String value) {
            super();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so the link color is never applied and the text keeps the color
            // set on its TextView, with the underline turned off.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            // Tapping the edit value cancels editing: the panel returns to status mode and the
            // edit text is reset to the appliance's set point.
            if (widget.getId() == R.id.edit_temperature) {
                animateToStatusMode();
                showTemperature(setPointInfo.value, true);
            } else if (widget.getId() == R.id.current_temp_status) {
                // A -1 set point is treated as no reading, so edit mode does not open until a real
                // value is cached.
                if (setPointInfo.value != -1) {
                    animateToEditMode();
                }
            }
        }
    }

    /**
     * Keeps the switch in step with the schedule data without firing its own listener.
     */
    public void updateScheduleSwitch() {
        if (scheduleDelegate.hasScheduleData()) {
            scheduleSwitch.setEnabled(true);
            scheduleContainer.setEnabled(true);

            if (scheduleDelegate.hasActiveSchedule()) {
                if (!scheduleSwitch.isChecked()) {
                    // The listener is detached around setChecked so that a programmatic change
                    // does not call setAllActive or open the create screen.
                    scheduleSwitch.setOnCheckedChangeListener(null);
                    scheduleSwitch.setChecked(true);
                    scheduleSwitch.setOnCheckedChangeListener(onCheckedChangeScheduleSwitch);
                }
            } else {
                if (scheduleSwitch.isChecked()) {
                    scheduleSwitch.setOnCheckedChangeListener(null);
                    scheduleSwitch.setChecked(false);
                    scheduleSwitch.setOnCheckedChangeListener(onCheckedChangeScheduleSwitch);
                }
            }
        } else {  // there is no schedule data
            // With no schedule data, both the switch and the schedule row stay disabled, so
            // neither can act on an empty list.
            scheduleContainer.setEnabled(false);
            scheduleSwitch.setEnabled(false);
        }
    }

    public void showFragment(Fragment fragment) {

        // The same color restore as in onStop(), done before another screen is shown on top of this
        // one.
        powerState = (OnOffState) AttributeValue.parseAttribute(applianceJid, "0x7a0f");
        if (!powerState.isOn())
            applySelectedColor();

        try {
            // The new screen replaces content_frame and goes on the back stack, so Back returns
            // here. commit() throws IllegalStateException after the activity has saved its state;
            // that case is caught, and no screen change happens.
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Builds and shows the dialog for one update event key. Any key not matched below falls
     * through to the final "done" dialog.
     */
    public void showPopup(String update)
    {
        // The host must be AirConditionerMainActivity. While it reports a dialog showing, the
        // event is dropped, not queued, and any exception while building a dialog is swallowed.
        if (!((AirConditionerMainActivity) getActivity()).isDialogShowing())
        {
            try
            {
                if (update.equalsIgnoreCase("start"))
                {
                    // Built only when its slot is empty, so repeated "start" events show a single
                    // dialog.
                    if (updatePopup == null)
                    {
                        updatePopup = new MultiButtonDialog(
                                getActivity(),
                                R.string.popup_available,
                                R.string.popup_available_contents,
                                R.string.popup_button_apply,
                                R.string.popup_button_later,
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        dismissUpdatePopups();
                                        // Applying closes all update dialogs before starting, so
                                        // the progress event that follows finds its own slot free.
                                        UpdateManager.getInstance().startAcmUpdate();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        dismissUpdatePopups();
                                        // "Later" postpones the update through the manager and
                                        // clears the dialogs.
                                        UpdateManager.getInstance().postponeUpdate();
                                    }
                                });
                        updatePopup.show();
                    }
                }
                else if (update.equalsIgnoreCase("startApplyOnly"))
                {
                    // The apply-only dialog has just the Apply button, so the user cannot postpone
                    // from it.
                    if (applyOnlyPopup == null)
                    {
                        applyOnlyPopup = new MessageDialog(
                                getActivity(),
                                R.string.popup_available,
                                R.string.popup_available_contents,
                                R.string.popup_button_apply,
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        dismissUpdatePopups();
                                        UpdateManager.getInstance().startAcmUpdate();
                                    }
                                });
                        applyOnlyPopup.show();
                    }
                }
                else if (update.equalsIgnoreCase("mandatory"))
                {
                    if (mandatoryPopup == null)
                    {
                        // The callback is null, so the Apply button here runs no update action.
                        mandatoryPopup = new MessageDialog(
                                getActivity(),
                                R.string.popup_available,
                                R.string.popup_available_contents,
                                R.string.popup_button_apply,
                                null);
                        mandatoryPopup.show();
                    }
                }
                else if (update.equalsIgnoreCase("startApp"))
                {
                    if (updatePopup == null)
                    {
                        // Same layout as "start", but with appliance text, and it starts the
                        // appliance update rather than the ACM one.
                        updatePopup = new MultiButtonDialog(
                                getActivity(),
                                R.string.popup_available,
                                R.string.popup_available_appliance_contents,
                                R.string.popup_button_apply,
                                R.string.popup_button_later,
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        dismissUpdatePopups();
                                        UpdateManager.getInstance().startApplianceUpdate();
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        dismissUpdatePopups();
                                        UpdateManager.getInstance().postponeUpdate();
                                    }
                                });
                        updatePopup.show();
                    }
                }
                else if (update.equalsIgnoreCase("acmError"))
                {
                    if (errorPopup == null)
                    {
                        // Error dialogs first close the progress dialog, so the two are never
                        // shown together.
                        dismissProgressPopup();
                        errorPopup = new MessageDialog(
                                getActivity(),
                                R.string.popup_fail,
                                R.string.popup_acm_error_contents,
                                R.string.popup_button_OK,
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // An ACM error clears only the ACM status, without
                                        // postponing.
                                        resetUpdateState(false, true, false, false);
                                    }
                                });
                        errorPopup.show();
                    }
                }
                else if (update.equalsIgnoreCase("imageError"))
                {
                    if (errorPopup == null)
                    {
                        dismissProgressPopup();
                        errorPopup = new MessageDialog(
                                getActivity(),
                                R.string.popup_fail,
                                R.string.popup_fail_contents,
                                R.string.popup_button_OK,
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // An image error clears the appliance status and marks the
                                        // update postponed.
                                        resetUpdateState(false, false, true, true);
                                    }
                                });
                        errorPopup.show();
                    }
                }
                else if (update.equalsIgnoreCase("writingError"))
                {
                    if (errorPopup == null)
                    {
                        dismissProgressPopup();
                        errorPopup = new MessageDialog(
                                getActivity(),
                                R.string.popup_fail,
                                R.string.popup_oven_writing_fail_contents,
                                R.string.popup_button_OK,
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        // A writing error is handled the same way as an image
                                        // error, with its own message.
                                        resetUpdateState(false, false, true, true);
                                    }
                                });
                        errorPopup.show();
                    }
                }
                else if (update.equalsIgnoreCase("acmDoing"))
                {
                    if (progressPopup == null)
                    {
                        // The progress dialog has no buttons; it is closed by an error or done
                        // event, by onResume or onStop, or by dismissProgressPopup.
                        progressPopup = new ContextBoundDialog(
                                getActivity(),
                                getActivity().getString(R.string.popup_updating),
                                getActivity().getString(R.string.popup_acm_updating_contents));
                        progressPopup.show();
                    }
                }
                else if (update.equalsIgnoreCase("appDoing"))
                {
                    if (progressPopup == null)
                    {
                        progressPopup = new ContextBoundDialog(
                                getActivity(),
                                getActivity().getString(R.string.popup_updating),
                                getActivity().getString(R.string.popup_app_updating_contents));
                        progressPopup.show();
                    }
                }
                else
                {
                    // Reached for "done" and for any unknown key. It uses the errorPopup slot, so
                    // a done dialog and an error dialog cannot be open together.
                    if (errorPopup == null)
                    {
                        dismissProgressPopup();
                        errorPopup = new MessageDialog(
                                getActivity(),
                                R.string.popup_done,
                                R.string.popup_done_contents,
                                R.string.popup_button_OK,
                                new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        resetUpdateState(false, true, true, false);
                                    }
                                });
                        errorPopup.show();
                    }
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Returns the update flow to idle after an error or done dialog. The flags choose which
     * appliance statuses are cleared and whether the update is postponed, and the error dialog is
     * closed last.
     */
    private void resetUpdateState(boolean barNumUsed, boolean resetAcmStatus, boolean resetAppStatus, boolean setAvailable)
    {
        UpdateManager.getInstance().resetUpdateState();
        // Every caller passes false here, so acknowledging a result always clears the in-progress
        // flag.
        updateInProgress = barNumUsed;

        if (resetAcmStatus)
            ApplianceManager.getInstance().setAcmStatusFor(applianceJid, "");
        if (resetAppStatus)
            ApplianceManager.getInstance().setAppStatusFor(applianceJid, "");
        if (setAvailable)
            UpdateManager.getInstance().postponeUpdate();
        // The roster is refreshed only when connected, so the cleared statuses are read again from
        // the server.
        if (XmppManager.getInstance().isConnected())
            XmppManager.getInstance().updateRoster();

        dismissErrorPopup();
    }

    /**
     * Shows the demand-response and power panel only while the unit is on and the demand-response
     * value is not -1.
     */
    private void updatePowerViews() {
        DemandResponseSetting drSetting = (DemandResponseSetting) AttributeValue.parseAttribute(applianceJid, "0xd006");
        DecimalSetting powerConsumption = (DecimalSetting) AttributeValue.parseAttribute(applianceJid, "0xd005");

        // powerState can still be null here if no power value has ever been cached.
        if (powerState == null || !powerState.isOn() || drSetting.value == -1) {
            demandResponsePowerContainer.setVisibility(View.GONE);
        } else {
            demandResponsePowerContainer.setVisibility(View.VISIBLE);

            if (drSetting.value != -1) {
                demandResponseStatus.setVisibility(View.VISIBLE);
                demandResponseStatus.setText(drSetting.getLabel());
                // A demand-response value of 0 hides the override button; any other value shows
                // it.
                if (drSetting.value == 0) {
                    // Override command disabled - so hide the button
                    overrideButton.setVisibility(View.INVISIBLE);
                } else {
                    // OK to show the override button
                    overrideButton.setVisibility(View.VISIBLE);
                }
            } else {
                demandResponseStatus.setVisibility(View.INVISIBLE);
                overrideButton.setVisibility(View.INVISIBLE);
            }
            // A power value of -1 hides the power text; otherwise the formatted value is put into
            // the localized template.
            if (powerConsumption.value != -1) {
                instantaneousPower.setVisibility(View.VISIBLE);
                String instantaneousPowerText = String.format(getString(R.string.wac_instantaneous_power), powerConsumption.formatValue());
                instantaneousPower.setText(instantaneousPowerText);
            } else {
                instantaneousPower.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the mode and fan-speed labels. Both are set even while the unit is off.
     */
    private void updateStatusTexts() {
        FanModeSetting fanModeData = ((FanModeSetting) AttributeValue.parseAttribute(applianceJid, "0x7a01"));
        FanSpeedSetting fanSpeedData = ((FanSpeedSetting) AttributeValue.parseAttribute(applianceJid, "0x7a00"));

        modeStatus.setText(fanModeData.selectedLabel);
        fanStatus.setText(fanSpeedData.selectedSpeed);
    }

    private void updateOperatingViews() {
        // The temperature panel is visible only while the unit is on, so the cached temperature
        // and unit fields are refreshed only in that state.
        if (temperatureStatusRoot.getVisibility() == View.VISIBLE) {
            unitConfig = (StringSetting) AttributeValue.parseAttribute(applianceJid, "0x0007");
            setPointInfo = (HumiditySetting) AttributeValue.parseAttribute(applianceJid, "0x7003");
            ambientTempInfo = (TemperatureSetting) AttributeValue.parseAttribute(applianceJid, "0x7a02");
            updateTemperatureViews();

            // In fan-only mode the set point controls are hidden.
            FanModeSetting fanModeData = ((FanModeSetting) AttributeValue.parseAttribute(applianceJid, "0x7a01"));
            // In fan-only mode, the set-point text and controls are hidden and the edit value is
            // greyed out. Leaving that mode restores the circle color.
            if (fanModeData.selectedLabel.equals(fanModeData.fanOnlyLabel)) {
                targetTempStatus.setVisibility(View.GONE);
                increaseTemperature.setVisibility(View.GONE);
                decreaseTemperature.setVisibility(View.GONE);
                setButton.setVisibility(View.GONE);
                editTemperature.setTextColor(getResources().getColor(R.color.colorSplitAirConditionerOfflineTextColor));
            } else {
                targetTempStatus.setVisibility(View.VISIBLE);
                increaseTemperature.setVisibility(View.VISIBLE);
                decreaseTemperature.setVisibility(View.VISIBLE);
                setButton.setVisibility(View.VISIBLE);
                editTemperature.setTextColor(circleColor);
            }
        }
    }

    /**
     * An empty property string means no power value is cached yet. In that case, the previous
     * powerState and the current views are left as they are.
     */
    private void updatePowerState() {
        String returnString = ApplianceManager.getInstance().getPropertyFor(applianceJid, "0x7a0f");
        if (!returnString.equals("")) {
            applyPowerState();
        }
    }

    /**
     * Switches the whole screen between its on and off looks and updates powerState for later
     * readers such as updatePowerViews.
     */
    private void applyPowerState() {

        powerState = (OnOffState) AttributeValue.parseAttribute(applianceJid, "0x7a0f");

        // Set the colors
        if (powerState.isOn()) {
            offStatusPanel.setVisibility(View.GONE);
            temperatureStatusRoot.setVisibility(View.VISIBLE);
            uiDelegate.setActionBarColor(themeColor);
            // getColor is given themeColor as a resource ID, which is why the field stores an ID
            // rather than a color value.
            rootLayout.setBackgroundColor(getContext().getResources().getColor(themeColor));
        } else {
            offStatusPanel.setVisibility(View.VISIBLE);
            temperatureStatusRoot.setVisibility(View.GONE);
            uiDelegate.setActionBarColor(R.color.colorComfortOffStatusBackground);
            rootLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorComfortOffStatusBackground));
        }

        if (powerState.isOn()) {
            if (offStatusPanel != null)
                offStatusPanel.setVisibility(View.GONE);

            temperatureStatusRoot.setVisibility(View.VISIBLE);
            // When on, the action bar is set again from the selected-color extra. This is the same
            // resource ID that themeColor came from.
            applySelectedColor();
        } else {
            if (offStatusPanel != null)
                offStatusPanel.setVisibility(View.VISIBLE);

            temperatureStatusRoot.setVisibility(View.GONE);
            uiDelegate.setActionBarColor(R.color.colorComfortOffStatusBackground);
        }
    }

    /**
     * Builds the status text: the room temperature in bold, a small superscript unit at a quarter
     * size, and the label at a fifth size. The whole text is one clickable span that opens edit
     * mode.
     */
    private void updateTemperatureViews() {
        temperatureText.clear();
        temperatureText.clearSpans();

        // Show current temperature
        SpannableString temperatureVal = new SpannableString(ambientTempInfo.parseByteValue(unitConfig.value));
        temperatureVal.setSpan(new StyleSpan(Typeface.BOLD), 0, temperatureVal.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        temperatureText.append(temperatureVal);
        SpannableString unitSpanString = new SpannableString(getUnitSymbol());
        unitSpanString.setSpan(new SuperscriptSpan(), 0, unitSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unitSpanString.setSpan(new StyleSpan(Typeface.BOLD), 0, unitSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unitSpanString.setSpan(new RelativeSizeSpan(0.25f), 0, unitSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        temperatureText.append(unitSpanString);
        SpannableString roomTemperatureLabel = new SpannableString(
                getString(R.string.air_conditioner_circle_room_temperature));
        roomTemperatureLabel.setSpan(new RelativeSizeSpan(0.2f), 0,
                getString(R.string.air_conditioner_circle_room_temperature).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        temperatureText.append(roomTemperatureLabel);
        temperatureText.setSpan(new TemperatureClickSpan(temperatureText.toString()), 0, temperatureText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        currentTempStatus.setText(temperatureText);
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod.
        currentTempStatus.setMovementMethod(LinkMovementMethod.getInstance());

        // Shows the appliance's set point, converted to the display unit through parseByteValue.
        targetTempStatus.setText(getString(R.string.wac_set_temperature_status) + setPointInfo.parseByteValue(unitConfig.value));

        // Input the new temperature value if the user not edit it.
        if (!editTempVisible)
            showTemperature(setPointInfo.value, true);
    }

    /**
     * Cross-fades from the status text to the edit panel while the - and + controls slide apart
     * and the Set and Off buttons slide up.
     */
    private void animateToEditMode() {
        // The fade animators are shared with animateToStatusMode. Old listeners are removed so
        // that a previous run's end action cannot hide the panel just shown.
        fadeInAnimator.removeAllListeners();
        fadeOutAnimator.removeAllListeners();
        fadeOutAnimator.setTarget(currentTempContainer);
        fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {

                // The edit panel becomes visible as the fade starts, so the fade-in runs on a
                // visible view; the status panel is hidden only when the fade ends.
                editTempContainer.setVisibility(View.VISIBLE);

                FanModeSetting fanModeData = ((FanModeSetting) AttributeValue.parseAttribute(applianceJid, "0x7a01"));
                if (fanModeData.selectedLabel.equals(fanModeData.fanOnlyLabel)) {
                    increaseTemperature.setVisibility(View.GONE);
                    decreaseTemperature.setVisibility(View.GONE);
                    setButton.setVisibility(View.GONE);
                } else { // Show the temperature controls only when the air conditioner is not in the fan only mode.
                    increaseTemperature.setVisibility(View.VISIBLE);
                    decreaseTemperature.setVisibility(View.VISIBLE);
                    setButton.setVisibility(View.VISIBLE);
                }

                turnOffButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                currentTempContainer.setVisibility(View.GONE);
            }
        });

        fadeInAnimator.setTarget(editTempContainer);

        slideLeftAnimator.setTarget(decreaseTemperature);
        slideRightAnimator.setTarget(increaseTemperature);

        // The clone runs 1.5 times longer; for example, a 200 ms slide becomes 300 ms, so the Off
        // button arrives after the Set button.
        ObjectAnimator slideUpAnimator1 = slideUpAnimator.clone();
        slideUpAnimator1.setDuration((long) (slideUpAnimator.getDuration() * 1.5));
        slideUpAnimator.setTarget(setButton);

        slideUpAnimator1.setTarget(turnOffButton);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(fadeOutAnimator, fadeInAnimator, slideLeftAnimator, slideRightAnimator, slideUpAnimator,
                slideUpAnimator1);
        set.start();
    }

    /**
     * The reverse of animateToEditMode: it fades the status text back in, slides the controls back
     * to the center, and hides the Set and Off buttons.
     */
    private void animateToStatusMode() {
        fadeInAnimator.removeAllListeners();
        fadeOutAnimator.removeAllListeners();

        // The status panel is made visible before the fade-in starts, and the edit panel is hidden
        // only when the fade ends.
        currentTempContainer.setVisibility(View.VISIBLE);
        fadeOutAnimator.setTarget(editTempContainer);
        fadeInAnimator.setTarget(currentTempContainer);
        fadeInAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setButton.setVisibility(View.GONE);
                turnOffButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                editTempContainer.setVisibility(View.GONE);
            }
        });

        slideLeftBackAnimator.setTarget(decreaseTemperature);
        slideRightBackAnimator.setTarget(increaseTemperature);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(fadeInAnimator, fadeOutAnimator, slideLeftBackAnimator, slideRightBackAnimator);
        set.start();
    }

    private String getUnitSymbol() {
        // Only "01" selects Celsius; any other value, null included, shows Fahrenheit.
        return "01".equals(unitConfig.value) ? " °C" : " °F";
    }

    /**
     * Keeps only the digits of the shown text; for example, "24 °C" gives 24. A text with no
     * digits makes the parse throw, and 0 is returned.
     */
    private int readEditTemperature() {
        String valueString = editTemperature.getText().toString().replaceAll("[^0-9]", "");
        int edittedTemp = 0;
        try {
            edittedTemp = Integer.valueOf(valueString);
        } catch (Exception e) {
        }
        return edittedTemp;
    }

    /**
     * Rebuilds the edit value. With the flag true, the raw appliance value goes through
     * convertToCelsius with the unit setting; with it false, the number is shown as given.
     */
    private void showTemperature(int temperature, boolean isFahrenheit) {
        temperatureText.clearSpans();
        temperatureText.clear();

        int displayValue = temperature;
        if (isFahrenheit) {
            displayValue = TemperatureUtils.convertToCelsius(unitConfig.value, temperature);
        }

        SpannableString tempString = new SpannableString(String.valueOf(displayValue));
        tempString.setSpan(new StyleSpan(Typeface.BOLD), 0, tempString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        temperatureText.append(tempString);

        SpannableString unitSpanString = new SpannableString(getUnitSymbol());
        unitSpanString.setSpan(new SuperscriptSpan(), 0, unitSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unitSpanString.setSpan(new StyleSpan(Typeface.BOLD), 0, unitSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        unitSpanString.setSpan(new RelativeSizeSpan(0.25f), 0, unitSpanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        temperatureText.append(unitSpanString);

        // The trailing newline and space at a fifth size contain no digits, so readEditTemperature
        // skips them.
        SpannableString edittingText = new SpannableString("\n ");
        edittingText.setSpan(new RelativeSizeSpan(0.2f), 0, "\n ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        temperatureText.append(edittingText);

        temperatureText.setSpan(new TemperatureClickSpan(temperatureText.toString()), 0, temperatureText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        editTemperature.setText(temperatureText);
        // LinkMovementMethod lets a tap on the edit value reach the span, which closes the edit
        // panel.
        editTemperature.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
