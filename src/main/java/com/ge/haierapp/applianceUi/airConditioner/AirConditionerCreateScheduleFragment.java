/*
 * Lets the user set a turn-on time, a turn-off time, weekdays, a mode and a target temperature for
 * one air conditioner, then saves them as a pair of ScheduleItemData objects through the host
 * activity's ScheduleControlListener. When the arguments carry a ScheduleItemPair the fragment
 * edits it; otherwise it creates new schedules. The two time labels hold a 12-hour display string
 * as text and the raw 24-hour time as their tag, and the "not assigned" text is what several
 * methods compare against to tell whether a time exists. The host must implement both delegate
 * interfaces, and onCreateView must load the unit setting in setupHeader before
 * populateFromSchedule reads it. After saving, a delayed task replaces the screen with the
 * schedule list; if the state is saved first, onResume finishes that return.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleErdItemData;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;
import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ZoneManager;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerMainActivity;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.cluster.FanModeSetting;
import com.ge.haierapp.attribute.extended.ModeList;
import com.ge.haierapp.attribute.text.StringSetting;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.schedule.ScheduleItemPair;
import com.ge.haierapp.utils.TemperatureFormatter;
import com.ge.haierapp.viewUtility.RepeatTouchListener;
import com.ge.haierapp.viewUtility.StyledNumberPicker;

import java.util.List;

/**
 * A fragment for creating or editing an air conditioner on/off schedule.
 */
public class AirConditionerCreateScheduleFragment extends TrackedFragment implements
        AirConditionerScheduleTimePickerDialogFragment.ScheduleTimeCallback {


    /**
     * Stores the pair under "key_schedule_data" only when it is non-null, so onCreate sees no
     * parcelable and the fragment runs in create mode for a null argument; the Bundle itself is
     * always set.
     */
    static public AirConditionerCreateScheduleFragment newInstance(ScheduleItemPair scheduleData) {
        AirConditionerCreateScheduleFragment fragment = new AirConditionerCreateScheduleFragment();

        Bundle args = new Bundle();
        if (scheduleData != null) {
            args.putParcelable("key_schedule_data", scheduleData);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.schedule_create_guide_header)
    TextView guideHeaderView;

    /**
     * Enabled and disabled together by updateBottomAreaState, following only the turn-on checkbox,
     * because only the ON schedule carries mode and temperature.
     */
    @BindViews({R.id.temp_edit_control_header, R.id.temperature_decrement_button, R.id.temperature_increment_button, R.id.target_temperature, R.id.labelTemperature, R.id.labelMode, R.id.text_temperature_unit})
    List<View> scheduleBottomAreaViewList;

    @BindView(R.id.cancel_button)
    Button cancelButton;

    @BindView(R.id.save_button)
    Button saveButton;

    @BindView(R.id.turnOnCheckbox)
    CheckBox turnOnCheckBox;

    @BindView(R.id.turnOffCheckbox)
    CheckBox turnOffCheckBox;

    /**
     * The text shows the 12-hour label, while the tag keeps the 24-hour time later copied into
     * weeklyTime; the tag is null whenever no time is assigned.
     */
    @BindView(R.id.selected_turn_on_time)
    TextView selectedTurnOnTime;

    @BindView(R.id.selected_turn_off_time)
    TextView selectedTurnOffTime;

    @BindView(R.id.mode_setting_picker)
    StyledNumberPicker modeSettingPicker;

    /**
     * Its value is the target temperature in the unit given by schedule.value; fillTurnOnData
     * converts it to Fahrenheit before storing.
     */
    @BindView(R.id.temperature_setting_picker)
    StyledNumberPicker temperatureSettingPicker;

    @BindView(R.id.text_temperature_unit)
    TextView textTemperatureUnit;

    @BindView(R.id.temp_edit_control_header)
    TextView tempEditHeader;

    @BindView(R.id.temperature_decrement_button)
    ImageButton tempDecrementButton;

    @BindView(R.id.temperature_increment_button)
    ImageButton tempIncrementButton;

    /**
     * The increment and decrement listeners parse their current value from this text and write the
     * new value back, keeping it in step with the temperature picker.
     */
    @BindView(R.id.target_temperature)
    TextView targetTempStatusView;

    @BindView(R.id.sunday)
    CheckBox sunday;
    @BindView(R.id.monday)
    CheckBox monday;
    @BindView(R.id.tuesday)
    CheckBox tuesday;
    @BindView(R.id.wednesday)
    CheckBox wednesday;
    @BindView(R.id.thursday)
    CheckBox thursday;
    @BindView(R.id.friday)
    CheckBox friday;
    @BindView(R.id.saturday)
    CheckBox saturday;
    /**
     * anyDayChecked casts every child of this group to CheckBox, so the layout must hold only the
     * day checkboxes here.
     */
    @BindView(R.id.weekdaysHeader)
    ViewGroup weekdaysHeader;

    private Unbinder unbinder;
    private ScheduleControlListener scheduleDelegate;
    private UserInterfaceDelegate uiDelegate;
    /**
     * Non-null from a save until returnToScheduleList runs; onResume uses it to finish a return
     * whose delayed post was cancelled in onSaveInstanceState.
     */
    private Runnable pendingReturnTask;
    /**
     * Null in create mode; in edit mode its onSchedule and offSchedule objects are modified in
     * place and passed back to the delegate on save.
     */
    private ScheduleItemPair scheduleData;
    String selectedJid = "";
    /**
     * Unit setting loaded in setupHeader; a value of "01" selects the Celsius ranges and any other
     * value the Fahrenheit ranges.
     */
    private StringSetting schedule;
    /**
     * Base name of the edited schedule with its "-ON" or "-OFF" suffix removed, used to name a
     * half newly added while editing; for example "Night-ON" gives "Night", so an added off
     * schedule is named "Night-OFF".
     */
    private String scheduleNamePrefix = "";

    @OnClick(R.id.cancel_button)
    public void onCancelButtonClicked() {
         // Leaves without calling the delegate, so nothing entered here is saved.
         getFragmentManager().popBackStack();
    }

    @OnClick(R.id.save_button)
    public void onSaveButtonClicked() {

        // A half left null here reaches the delegate as null, meaning no schedule of that kind is
        // saved.
        ScheduleItemData on = null;
        ScheduleItemData off = null;
        // Names of existing schedules to remove; they stay empty unless a previously saved half
        // was unchecked in edit mode.
        String onScheduleUuid = "";
        String offScheduleUuid = "";

        if (scheduleData != null) {


            // Checked with an existing ON schedule reuses that object; checked without one builds
            // a new item named prefix plus "-ON"; unchecked with an existing one records its name
            // for deletion.
            if (turnOnCheckBox.isChecked()) {
                // UPDATE to on schedule
                if (scheduleData.onSchedule != null) {
                    on = scheduleData.onSchedule;
                    // Required because the fill methods append ERD entries; without clearing, a
                    // second save would add duplicate entries to the reused item.
                    on.erds.clear();
                } else {
                    on = new ScheduleItemData();
                    on.name = scheduleNamePrefix + "-ON";
                    on.active = true;
                }
                fillTurnOnData(on);
            } else if (scheduleData.onSchedule != null) {
                // Delete the ON schedule if from the create screen there's no TURN ON enabled
                onScheduleUuid = scheduleData.onSchedule.name;
                on = null;

            }

            if (turnOffCheckBox.isChecked()) {
                // UPDATE to off schedule
                if (scheduleData.offSchedule != null) {
                    off = scheduleData.offSchedule;
                    off.erds.clear();
                } else {
                    off = new ScheduleItemData();
                    off.name = scheduleNamePrefix + "-OFF";
                    off.active = true;
                }
                fillTurnOffData(off);
            } else if (scheduleData.offSchedule != null) {
                // Delete the OFF schedule if from the create screen there's no TURN OFF enabled
                offScheduleUuid = scheduleData.offSchedule.name;
                off = null;
            }
            // The delegate saves the current halves first and is then asked to delete any half the
            // user unchecked.
            scheduleDelegate.saveSchedulePair(on, off);
            // Runs after saveSchedulePair on every edit, even when both names are empty.
            scheduleDelegate.deleteSchedulePair(-1, onScheduleUuid, offScheduleUuid);
            Toast.makeText(getContext(), getString(R.string.toast_edit_schedule_message), Toast.LENGTH_SHORT).show();


        } else {
            // CREATE schedule
            if (turnOnCheckBox.isChecked()) {
                on = new ScheduleItemData();
                on.active = true;
                fillTurnOnData( on );
            }

            if (turnOffCheckBox.isChecked()) {
                off = new ScheduleItemData();
                off.active = true;
                fillTurnOffData( off );
            }

            scheduleDelegate.createSchedules(on, off);
            Toast.makeText(getContext(), getString(R.string.toast_create_schedule_message), Toast.LENGTH_SHORT).show();

        }
        // Add the pending task to return to the schedule list
        pendingReturnTask = new Runnable() {
            @Override
            public void run() {
                returnToScheduleList();
            }
        };
        // The return runs 2000 ms later on the main thread through MainThreadHelper;
        // onSaveInstanceState may cancel the post, and onResume then completes the return.
        MainThreadHelper.postDelayed(pendingReturnTask, 2000);

    }

    /**
     * Reads the appliance id from the activity intent rather than the selectedJid field and
     * reports true when its type code is "0e", ignoring case; callers use it to lower the cooling
     * maximum by one degree.
     */
    private boolean isDualZone() {
        Intent intent = getActivity().getIntent();
        String jid = intent.getStringExtra("SelectedJid");
        return ApplianceManager.getInstance().getTypeCode(jid).equalsIgnoreCase("0e");
    }

    @OnClick({R.id.turn_on_container, R.id.turn_off_container})
    public void onScheduleTimeClicked() {
        // Show the time picker dialog unless it is already shown
        boolean turnOn = turnOnCheckBox.isChecked();
        boolean turnOff = turnOffCheckBox.isChecked();

        // Each half passes its stored 24-hour tag only while its checkbox is checked, otherwise an
        // empty string, so the dialog opens blank for unchecked halves.
        AirConditionerScheduleTimePickerDialogFragment dialogFragment = AirConditionerScheduleTimePickerDialogFragment.newInstance(turnOn, turnOff, turnOn && selectedTurnOnTime.getTag() != null ? (String) selectedTurnOnTime.getTag() : "", turnOff && selectedTurnOffTime.getTag() != null ? (String) selectedTurnOffTime.getTag() : "");
        // The dialog is built every time but shown only when none with this tag exists, so
        // repeated taps do not stack a second picker.
        if (getFragmentManager().findFragmentByTag("tag_time_picker_dialog") == null) {
            // Records this fragment as the dialog's target with request code 1, alongside the
            // ScheduleTimeCallback this class implements.
            dialogFragment.setTargetFragment(this, 1);
            dialogFragment.show(getFragmentManager(), "tag_time_picker_dialog");
        }
    }

    @Override
    public void onScheduleSet(boolean turnOnChecked, boolean turnOffChecked, String pickedTimeOn, String pickedTimeOff) {
        // Changing the checkboxes runs the listeners from setupListeners before the labels below
        // are updated; updateBottomAreaState at the end recomputes everything from the final
        // state.
        turnOnCheckBox.setChecked(turnOnChecked);
        turnOffCheckBox.setChecked(turnOffChecked);

        // An empty picked time clears the half: the label shows the not-assigned text, the tag
        // becomes null and the label is disabled, which updateSaveButtonState and the checkbox
        // listeners then detect.
        if (!pickedTimeOn.isEmpty()) {
            selectedTurnOnTime.setText(convertTo12Hour(pickedTimeOn));
            selectedTurnOnTime.setTag(pickedTimeOn);
            selectedTurnOnTime.setEnabled(true);
        } else {
            selectedTurnOnTime.setText(R.string.fragment_air_conditioner_schedule_not_assigned);
            selectedTurnOnTime.setTag(null);
            selectedTurnOnTime.setEnabled(false);
        }

        if (!pickedTimeOff.isEmpty()) {
            selectedTurnOffTime.setText(convertTo12Hour(pickedTimeOff));
            selectedTurnOffTime.setTag(pickedTimeOff);
            selectedTurnOffTime.setEnabled(true);
        } else {
            selectedTurnOffTime.setText(R.string.fragment_air_conditioner_schedule_not_assigned);
            selectedTurnOffTime.setTag(null);
            selectedTurnOffTime.setEnabled(false);
        }

        updateBottomAreaState();
    }

    /**
     * Converts "H:mm" to a 12-hour label by shifting only the hour and copying the minutes as they
     * are: "14:30" gives "2:30 PM", "12:05" gives "12:05 PM", "00:15" gives "12:15 AM" and "09:00"
     * gives "9:00 AM" because parseInt drops the leading zero. A non-numeric hour makes parseInt
     * throw NumberFormatException.
     */
    private String convertTo12Hour(String time) {

        String time12 = "";
        int hour = Integer.parseInt(time.split(":")[0]);
        if (hour > 12) {
            hour = hour - 12;
            time12 = hour + ":" + time.split(":")[1] + " PM";
        } else if (hour == 12) {
            time12 = hour + ":" + time.split(":")[1] + " PM";
        } else if (hour == 0) {
            time12 = "12:" + time.split(":")[1] + " AM";
        } else {
            time12 = hour + ":" + time.split(":")[1] + " AM";
        }

        return time12;
    }

    /**
     * Only the turn-on state drives the bottom area because the off schedule stores no mode or
     * temperature; the save button state is always recomputed afterwards.
     */
    private void updateBottomAreaState() {
        if (turnOnCheckBox.isChecked()) {
            ButterKnife.apply(scheduleBottomAreaViewList, enabledSetter, true);
        } else {
            ButterKnife.apply(scheduleBottomAreaViewList, enabledSetter, false);
        }
        updateSaveButtonState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views are bound before setupHeader uses them, selectedJid is read
        // before setupModePicker needs it, and setupHeader loads the unit setting that
        // populateFromSchedule's temperature restore depends on.
        getActivity().setTitle(R.string.wac_schedule_item_header);
        View view = inflater.inflate(R.layout.fragment_airconditioner_schedule_create, container, false);
        unbinder = ButterKnife.bind(this, view);

        final Intent intent = getActivity().getIntent();
        selectedJid = intent.getStringExtra("SelectedJid");
        setupHeader();
        setupListeners();

        if (scheduleData != null) {
            populateFromSchedule();
        }
        return view;
    }

    /**
     * Listeners are already attached when this runs, so the setChecked calls in restoreTimes
     * trigger them; restoring times before mode and temperature lets those listeners see assigned
     * times.
     */
    private void populateFromSchedule() {

        if (scheduleData != null) {
            restoreWeekdays(scheduleData);
            restoreTimes(scheduleData);
            restoreTemperature(scheduleData);
            selectModeFromSchedule(scheduleData);

            if( scheduleData.onSchedule != null ){
                String name = scheduleData.onSchedule.name;
                // The stored name must contain "-ON"; otherwise lastIndexOf returns -1 and
                // substring throws StringIndexOutOfBoundsException.
                scheduleNamePrefix = name.substring(0,name.lastIndexOf("-ON"));
            } else if( scheduleData.offSchedule != null ) {
                String name = scheduleData.offSchedule.name;
                scheduleNamePrefix = name.substring(0,name.lastIndexOf("-OFF"));
            }
        }
    }

    private void restoreTimes(ScheduleItemPair scheduleData) {
        ScheduleItemData onItem = scheduleData.onSchedule;
        ScheduleItemData offItem = scheduleData.offSchedule;

        if( onItem != null) {
            // Text and tag are set before the checkbox so its listener finds an assigned time and
            // takes the branch that enables the label instead of opening the time picker.
            selectedTurnOnTime.setText(convertTo12Hour(onItem.weeklyTime));
            selectedTurnOnTime.setTag(onItem.weeklyTime);
            turnOnCheckBox.setChecked(true);

        }
        if( offItem != null) {
            selectedTurnOffTime.setText(convertTo12Hour(offItem.weeklyTime));
            selectedTurnOffTime.setTag(offItem.weeklyTime);
            turnOffCheckBox.setChecked(true);
        }
    }

    /**
     * Reads the hex string that fillTurnOnData wrote under 0x7003 and parses it as base 16, for
     * example "004e" gives 78. If the entry is missing, the empty string makes parseInt throw, the
     * label falls back to the formatted value of 86 and the picker keeps its minimum. Only the ON
     * schedule is examined.
     */
    private void restoreTemperature(ScheduleItemPair scheduleData) {
        ScheduleItemData onItem = scheduleData.onSchedule;

        if( onItem != null) {
            String tempHex = "";
            for (ScheduleErdItemData erd : onItem.erds) {
                if("0x7003".equalsIgnoreCase(erd.erd)){
                    tempHex = erd.value;
                    break;
                }
            }
            // Default used when parsing fails, so the picker is never set outside its current
            // range.
            int temperatureStep = temperatureSettingPicker.getMinValue();
            String targetTemp = "";
            try {
                int temp = Integer.parseInt(tempHex, 16);
                targetTemp = TemperatureUtils.formatTemperature( schedule.value, temp );
                temperatureStep = TemperatureUtils.convertToCelsius( schedule.value, temp );

            } catch (NumberFormatException ignored) {
                targetTemp = TemperatureUtils.formatTemperature( schedule.value, 86 );
            }
            temperatureSettingPicker.setValue(temperatureStep);
            targetTempStatusView.setText( targetTemp );

        }

    }

    private void restoreWeekdays(ScheduleItemPair scheduleData) {
        ScheduleItemData onItem = scheduleData.onSchedule;
        ScheduleItemData offItem = scheduleData.offSchedule;

        // Days come from the ON item when present, otherwise from the OFF item; fillTurnOnData and
        // fillTurnOffData copy the same checkboxes, so both items agree when saved from this
        // screen.
        if (onItem != null) {
            monday.setChecked(onItem.weeklyMonday);
            tuesday.setChecked(onItem.weeklyTuesday);
            wednesday.setChecked(onItem.weeklyWednesday);
            thursday.setChecked(onItem.weeklyThursday);
            friday.setChecked(onItem.weeklyFriday);
            saturday.setChecked(onItem.weeklySaturday);
            sunday.setChecked(onItem.weeklySunday);

        } else if( offItem != null ) {
            monday.setChecked(offItem.weeklyMonday);
            tuesday.setChecked(offItem.weeklyTuesday);
            wednesday.setChecked(offItem.weeklyWednesday);
            thursday.setChecked(offItem.weeklyThursday);
            friday.setChecked(offItem.weeklyFriday);
            saturday.setChecked(offItem.weeklySaturday);
            sunday.setChecked(offItem.weeklySunday);

        }
    }


    /**
     * Update data to determine whether we enable the "Save" button or not.
     */
    @OnCheckedChanged(value = {R.id.sunday,R.id.monday,R.id.tuesday,R.id.wednesday,R.id.thursday,R.id.friday,R.id.saturday})
    public void onWeekDayCheckedChanged(){
        updateSaveButtonState();
    }

    /**
     * Shared with ButterKnife.apply to set the enabled state on every view in a list; the index
     * argument is not used.
     */
    private static final ButterKnife.Setter<View, Boolean> enabledSetter =
            new ButterKnife.Setter<View, Boolean>() {
                @Override
                public void set(View view, Boolean value, int index) {
                    view.setEnabled(value);
                }
            };


    /**
     * The temperature buttons start disabled and are enabled through scheduleBottomAreaViewList
     * once a turn-on time is checked.
     */
    private void setupHeader() {

        tempDecrementButton.setEnabled(false);
        tempIncrementButton.setEnabled(false);

        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.air_conditioner_schedule_create_header));
        SpannableString ss1 = new SpannableString(getString(R.string.air_conditioner_schedule_create_header_learn_more));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getActivity(), AirConditionerScheduleTutorialActivity.class);
                startActivity(intent);
            }
        };
        // The clickable span starts at index 2 of the learn-more text, so its first two characters
        // are not part of the link.
        ss1.setSpan(clickableSpan, 2, ss1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(ss1);
        guideHeaderView.setText(builder);
        // LinkMovementMethod is what lets the ClickableSpan receive taps; without it the tutorial
        // link would not respond.
        guideHeaderView.setMovementMethod(LinkMovementMethod.getInstance());


        schedule = loadSchedule();
        // The default target is 78 passed through convertToCelsius with the unit setting, so it
        // matches the unit the picker works in.
        int targetTemp = TemperatureUtils.convertToCelsius(schedule.value, 78);
        StringBuilder stringBuilder = new StringBuilder(String.valueOf(targetTemp))
                .append(TemperatureFormatter.getUnitSuffix( schedule));
        targetTempStatusView.setText(stringBuilder.toString());

        temperatureSettingPicker.setEnabled(false);
        setupModePicker();

        // The range is set for cooling before setValue so the default lands inside it; cooling is
        // the mode assumed when the screen opens.
        updateTemperatureRange(schedule.value, true);
        temperatureSettingPicker.setValue(targetTemp);
        textTemperatureUnit.setText(TemperatureFormatter.getUnitSuffix( schedule));
    }

    /**
     * Cooling is always offered; a heat entry is added only for type code "0e" when the parsed
     * mode list reports heat or dry support. With one entry the picker range is 0 to 0, with two
     * it is 0 to 1. The values come in ArrayMap's internal key order, not insertion order.
     */
    private void setupModePicker() {

        ArrayMap<String, String> displayValues = new ArrayMap<>();

        ApplianceManager manager = ApplianceManager.getInstance();
        String typeCode = manager.getTypeCode(selectedJid);
        if( typeCode.equalsIgnoreCase("0e")) {
            ModeList list = (ModeList) AttributeValue.parseAttribute(selectedJid,"0x7b00");
            if(list.hasHeat || list.hasDry) {
                displayValues.put("03", getString(R.string.air_conditioner_fan_mode_heat));
            }
        }
        displayValues.put("00",getString(R.string.air_conditioner_fan_mode_cool));

        modeSettingPicker.setMinValue(0);
        int maxValue = displayValues.size();
        modeSettingPicker.setMaxValue(maxValue - 1);

        modeSettingPicker.setWrapSelectorWheel(false);
        modeSettingPicker.setDisplayedValues(displayValues.values().toArray(new String[displayValues.values().size()]));
        // Kept disabled until updateSaveButtonState finds a valid turn-on time and at least one
        // day.
        modeSettingPicker.setEnabled(false);
        modeSettingPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The selected label decides the range: the cooling label selects the cooling
                // maximum and any other label does not.
                String mode = picker.getDisplayedValues()[newVal];

                boolean isCool = mode.equalsIgnoreCase(getString(R.string.air_conditioner_fan_mode_cool));

                updateTemperatureRange(schedule.value, isCool);
            }
        });
    }

    /**
     * Reads attribute 0x0007 as the unit setting, but for type code "0e" replaces it with the
     * temperature string stored by SplitAirConditionerMainActivity.
     */
    protected StringSetting loadSchedule() {
        final Intent intent = getActivity().getIntent();
        final String jid = intent.getStringExtra("SelectedJid");

        StringSetting schedule = (StringSetting) AttributeValue.parseAttribute(jid, "0x0007");

        ApplianceManager manager = ApplianceManager.getInstance();
        String typeCode = manager.getTypeCode(jid);
        if( "0e".equalsIgnoreCase(typeCode)) {

            String scheduleStr = SplitAirConditionerMainActivity.getStoredTemperature(getContext(),jid);
            schedule = new StringSetting(scheduleStr);
        }
        return schedule;
    }

    /**
     * Celsius allows 18 to 30 and Fahrenheit 64 to 86; in cooling mode on a dual-zone appliance
     * the maximum drops to 29 or 85. Wrapping is turned off on both pickers so values stop at the
     * ends.
     */
    private void updateTemperatureRange(String tempUnit, boolean coolMode) {
        int maxValue;
        int minValue;

        if (tempUnit.equals("01")) {
            // Celsius
            maxValue = coolMode && isDualZone() ? 29 : 30;
            minValue = 18;
        } else {
            // Fahrenheit
            maxValue = coolMode && isDualZone() ? 85 : 86;
            minValue = 64;
        }
        temperatureSettingPicker.setRange(minValue, maxValue);
        temperatureSettingPicker.setWrapSelectorWheel(false);
        modeSettingPicker.setWrapSelectorWheel(false);

    }

    /**
     * Checking a box whose label still shows the not-assigned text opens the time picker instead
     * of enabling the half; the final state then arrives through onScheduleSet.
     */
    private void setupListeners() {
        turnOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && selectedTurnOnTime.getText().toString().equals(getResources().getString(R.string.fragment_air_conditioner_schedule_not_assigned))) {
                    // no time assigned yet, ask for one
                    onScheduleTimeClicked();
                } else {
                    selectedTurnOnTime.setEnabled(isChecked);
                    updateBottomAreaState();
                }
            }
        });
        turnOffCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && selectedTurnOffTime.getText().toString().equals(getResources().getString(R.string.fragment_air_conditioner_schedule_not_assigned))) {
                    // no time assigned yet, ask for one
                    onScheduleTimeClicked();
                } else {
                    selectedTurnOffTime.setEnabled(isChecked);
                    updateBottomAreaState();
                }

            }
        });
        tempDecrementButton.setOnTouchListener(new RepeatTouchListener(500, 100) {
            @Override
            public void onRepeat(View view) {
                // Each repeat reads the number from the displayed text, subtracts one and clamps
                // to 18 in Celsius or 64 otherwise; in Celsius, "18" stays 18.
                int current = TemperatureFormatter.parseDisplayedValue(targetTempStatusView, schedule);
                int min = "01".equals(schedule.value) ? 18 : 64;
                current = Math.max(current - 1, min); // -1 degree
                StringBuilder stringBuilder = new StringBuilder(String.valueOf(current))
                        .append(TemperatureFormatter.getUnitSuffix( schedule));
                targetTempStatusView.setText(stringBuilder);
                temperatureSettingPicker.setValue(current);
            }
        });

        tempIncrementButton.setOnTouchListener(new RepeatTouchListener(500, 100) {
            @Override
            public void onRepeat(View view) {
                int current = TemperatureFormatter.parseDisplayedValue(targetTempStatusView, schedule);
                int max;
                // The maximum is 29 or 85 whenever the appliance is dual-zone and 30 or 86
                // otherwise; this does not check which mode is selected.
                if (isDualZone()) {
                    max = "01".equals(schedule.value) ? 29 : 85;
                } else {
                    max = "01".equals(schedule.value) ? 30 : 86;
                }
                current = Math.min(current + 1, max); // +1 degree
                StringBuilder stringBuilder = new StringBuilder(String.valueOf(current))
                        .append(TemperatureFormatter.getUnitSuffix( schedule));
                targetTempStatusView.setText(stringBuilder);
                temperatureSettingPicker.setValue(current);
            }
        });

    }

    /**
     * Stops at the first checked day and returns false when the group has no children.
     */
    private boolean anyDayChecked(){
        boolean anyDayChecked = false;
        for (int i = 0; i < weekdaysHeader.getChildCount(); i++) {
            anyDayChecked = ((CheckBox)weekdaysHeader.getChildAt(i)).isChecked();
            if(anyDayChecked)
                break;
        }
        return anyDayChecked;
    }

    /**
     * Save is enabled only when at least one checked half shows an assigned time and at least one
     * day is checked; mode and temperature pickers follow the ON half alone. Example: only OFF
     * checked at 22:00 with Monday ticked enables Save but keeps both pickers disabled.
     */
    private void updateSaveButtonState() {

        boolean offTimeModified = turnOffCheckBox.isChecked() && !(selectedTurnOffTime.getText().toString().equals(getResources().getString(R.string.fragment_air_conditioner_schedule_not_assigned)));
        boolean onTimeModified = turnOnCheckBox.isChecked() && !(selectedTurnOnTime.getText().toString().equals(getResources().getString(R.string.fragment_air_conditioner_schedule_not_assigned)));
        boolean saveButtonEnabled = offTimeModified || onTimeModified;
        if(saveButtonEnabled && anyDayChecked()) {
            saveButton.setEnabled(true);
            if (onTimeModified) {
                modeSettingPicker.setEnabled(true);
                temperatureSettingPicker.setEnabled(true);
            } else {
                modeSettingPicker.setEnabled(false);
                temperatureSettingPicker.setEnabled(false);
            }
        } else {
            saveButton.setEnabled(false);
            modeSettingPicker.setEnabled(false);
            temperatureSettingPicker.setEnabled(false);
        }
    }


    /**
     * Throws IllegalStateException unless the host implements both interfaces; both delegate
     * fields then refer to the same host object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ScheduleControlListener)) {
            throw new IllegalStateException("Activity must implement ScheduleDelegate !");
        }
        scheduleDelegate = (ScheduleControlListener) context;

        if (!(context instanceof UserInterfaceDelegate)) {
            throw new IllegalStateException("Activity must implement UserInterfaceDelegate !");
        }
        uiDelegate = (UserInterfaceDelegate) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is non-null because newInstance always sets a Bundle; a present parcelable
        // switches the fragment to edit mode.
        if (getArguments().getParcelable("key_schedule_data") != null) {
            scheduleData = getArguments().getParcelable("key_schedule_data");
        } else {
            scheduleData = null;
        }
    }
    /**
     * Maps the displayed mode label to a code through ModeList.valueCodes for type "0e", otherwise
     * through FanModeSetting.fanModeCodes, and appends three ERD entries: 0x7a0f "01", 0x7a01 with
     * that code, and 0x7003 with the temperature.
     */
    private void fillTurnOnData(ScheduleItemData on) {
        //mode
        String fanModeString = modeSettingPicker.getDisplayedValues()[modeSettingPicker.getValue()];
        String fanMode;

        ApplianceManager manager = ApplianceManager.getInstance();
        String typeCode = manager.getTypeCode(selectedJid);
        if( typeCode.equalsIgnoreCase("0e")) {
            ModeList list = (ModeList) AttributeValue.parseAttribute(selectedJid, "0x7b00");
            fanMode = ModeList.valueCodes.get(fanModeString);
        } else {
            FanModeSetting setting = (FanModeSetting) AttributeValue.parseAttribute(selectedJid, "0x7a01");
            fanMode = FanModeSetting.fanModeCodes.get(fanModeString);
        }
        on.erds.add(new ScheduleErdItemData("0x7a0f", "01"));
        on.erds.add(new ScheduleErdItemData("0x7a01", fanMode));

        //temperature
        int temperature = TemperatureUtils.convertToFahrenheit(schedule.value,temperatureSettingPicker.getValue());
        String temperatureStr = TemperatureUtils.padLeft(Integer.toHexString(temperature), 4, null);

        on.erds.add(new ScheduleErdItemData("0x7003", temperatureStr));

        // weeklyTime takes the 24-hour tag, not the 12-hour label text.
        on.timezone = ZoneManager.getInstance().getSelectedZone().timezoneName;
        on.weeklyTime = (String) selectedTurnOnTime.getTag();
        on.weeklyMonday = monday.isChecked();
        on.weeklyTuesday = tuesday.isChecked();
        on.weeklyWednesday = wednesday.isChecked();
        on.weeklyThursday = thursday.isChecked();
        on.weeklyFriday = friday.isChecked();
        on.weeklySaturday = saturday.isChecked();
        on.weeklySunday = sunday.isChecked();

    }

    /**
     * The OFF item carries only 0x7a0f "00" plus the same timezone, time-tag and day flags as the
     * ON item.
     */
    private void fillTurnOffData(ScheduleItemData off) {
        off.erds.add( new ScheduleErdItemData("0x7a0f", "00") );
        off.timezone = ZoneManager.getInstance().getSelectedZone().timezoneName;
        off.weeklyTime = (String) selectedTurnOffTime.getTag();
        off.weeklyMonday = monday.isChecked();
        off.weeklyTuesday = tuesday.isChecked();
        off.weeklyWednesday = wednesday.isChecked();
        off.weeklyThursday = thursday.isChecked();
        off.weeklyFriday = friday.isChecked();
        off.weeklySaturday = saturday.isChecked();
        off.weeklySunday = sunday.isChecked();
    }

    /**
     * Uses the ON item when present, otherwise the OFF item, and treats the 0x7a01 value as a
     * decimal picker index, so "00" selects index 0. When no such entry exists, the picker keeps
     * its current value.
     */
    private void selectModeFromSchedule(ScheduleItemPair scheduleData) {

        ScheduleItemData on = scheduleData.onSchedule != null? scheduleData.onSchedule : scheduleData.offSchedule;
        for (ScheduleErdItemData erd : on.erds) {
            if("0x7a01".equalsIgnoreCase(erd.erd)){
                modeSettingPicker.setValue(Integer.parseInt(erd.value));
                break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no references to the host activity after detaching.
        scheduleDelegate = null;
        uiDelegate = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cancels the delayed return because fragment transactions committed after state is saved
        // throw IllegalStateException; the task reference stays set so onResume can finish the
        // return.
        if( pendingReturnTask != null) {
            MainThreadHelper.removeCallbacks(pendingReturnTask);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the host UI first; a pending task means a save finished but the return was
        // cancelled, so it runs at once.
        uiDelegate.refreshUserInterface();
        if( pendingReturnTask != null) {
            returnToScheduleList();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife view bindings made in onCreateView.
        unbinder.unbind();
    }

    private void returnToScheduleList() {
        try {
            // Flag 1 is POP_BACK_STACK_INCLUSIVE, so with a null name every back-stack entry is
            // popped before a new schedule list fragment replaces content_frame and is added to
            // the back stack.
            getFragmentManager().popBackStack(null, 1);
            getFragmentManager().beginTransaction().replace(R.id.content_frame, AirConditionerScheduleFragment.newInstance(true)).addToBackStack(null).commit();
        } catch (Exception e) {

        }
        // Cleared even when the transaction throws, so onResume() does not repeat the return. Exceptions
        // above are swallowed.
        pendingReturnTask = null;
    }
}
