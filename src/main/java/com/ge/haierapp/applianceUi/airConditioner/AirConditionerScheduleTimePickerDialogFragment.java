/*
 * Dialog for picking optional turn-on and turn-off times for an air conditioner schedule,
 * returning them to the fragment that opened it. newInstance packs the enabled flags and any
 * "HH:mm" times into arguments, onCreate copies them into fields, and onCreateDialog binds the
 * views, configures the pickers from those fields and attaches listeners. Save runs saveSchedule,
 * which rejects an off time that is not after the on time; otherwise it sends the checked times to
 * the target's ScheduleTimeCallback and dismisses. Minutes are limited to quarter hours when the
 * platform's inner minute NumberPicker can be found.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ge.haierapp.R;

import java.text.DecimalFormat;

public class AirConditionerScheduleTimePickerDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Set by ButterKnife.bind in onCreateDialog and used in onDestroyView to clear the four bound
     * view fields.
     */
    private Unbinder unbinder;

    /**
     * Pads to two digits, so 5 becomes "05"; used both for the quarter-hour labels and for the
     * "HH:mm" strings returned on save.
     */
    private final static DecimalFormat twoDigitFormat = new DecimalFormat("00");

    /**
     * For a side whose checkbox is unchecked, the flag is false and its time is an empty string.
     */
    public interface ScheduleTimeCallback {
        void onScheduleSet(boolean onTimeEnabled, boolean offTimeEnabled, String onTime, String offTime);
    }

    @BindView(R.id.onTimePicker) TimePicker onTimePicker;
    @BindView(R.id.offTimePicker) TimePicker offTimePicker;
    @BindView(R.id.turnOnCheckbox) CheckBox onCheckBox;
    @BindView(R.id.turnOffCheckbox) CheckBox offCheckBox;
    /**
     * Initial states from the arguments; after setUpPickers, the checkboxes and the pickers'
     * enabled flags hold the live state.
     */
    private boolean onEnabled;
    private boolean offEnabled;
    /**
     * Inner minute spinners of the two TimePickers, or null when they cannot be found; a non-null
     * picker makes minutes quarter-hour indices 0..3 for both reading and writing.
     */
    private NumberPicker onMinutePicker;
    private NumberPicker offMinutePicker;
    /**
     * Existing times as "HH:mm", or empty when none was given; empty selects the default times in
     * setUpPickers.
     */
    private String onTime = "";
    private String offTime = "";

    /**
     * onTime and offTime must not be null, since isEmpty is called on them; an empty string leaves
     * its key out, so onCreate keeps the empty default.
     */
    public static AirConditionerScheduleTimePickerDialogFragment newInstance(boolean onEnabled, boolean offEnabled, String onTime, String offTime) {

        AirConditionerScheduleTimePickerDialogFragment fragment = new AirConditionerScheduleTimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("key_turn_on_picker_enabled", onEnabled);
        args.putBoolean("key_turn_off_picker_enabled", offEnabled);
        if (!onTime.isEmpty()) {
            args.putString("key_turn_on_current_time", onTime);
        }
        if (!offTime.isEmpty()) {
            args.putString("key_turn_off_current_time", offTime);
        }
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.fragment_airconditioner_schedule_time_picker_dialog, null);
        // Binding must come before setUpPickers and bindCheckListeners below, which use the bound
        // views.
        unbinder = ButterKnife.bind(this, dialogLayout);

        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.wacDialogTheme)
                .setView(dialogLayout)
                .setPositiveButton(R.string.text_save, null) //setting null listener to prevent automatic dismissal of dialog in case of invalid time. Overridden listener is set in onShow method
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .create();

        // getButton returns the Save button only once the dialog is shown; saveSchedule dismisses
        // only when the times are valid, so an invalid choice keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)dialogInterface;
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveSchedule();
                    }
                });
            }
        });

        // setUpPickers calls setChecked before the checkbox listeners exist, so it sets the
        // pickers' enabled state directly.
        setUpPickers();
        bindCheckListeners();

        return dialog;

    }

    /**
     * Keeps each picker's enabled flag equal to its checkbox; isOffBeforeOn reads those flags, so
     * unchecking either side skips the order check.
     */
    private void bindCheckListeners() {

        onCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onTimePicker.setEnabled(isChecked);
            }
        });

        offCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                offTimePicker.setEnabled(isChecked);
            }
        });

    }

    private void setUpPickers() {

        onTimePicker.setEnabled(onEnabled);
        offTimePicker.setEnabled(offEnabled);
        onCheckBox.setChecked(onEnabled);
        offCheckBox.setChecked(offEnabled);

        // Four labels: 0*15 to 3*15 give "00", "15", "30", "45"; picker value 0..3 indexes them.
        String[] minutes = new String[4];

        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = twoDigitFormat.format(i * 15);
        }

        // Looks up the platform's "minute" id inside the TimePicker; if it is missing or not a
        // NumberPicker, that picker keeps its normal 0..59 minutes and its field stays null.
        View minute = onTimePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if(minute != null && minute instanceof NumberPicker){
            onMinutePicker = (NumberPicker)minute;
            onMinutePicker.setMinValue(0);
            onMinutePicker.setMaxValue(minutes.length - 1);
            onMinutePicker.setDisplayedValues(minutes);
        }

        minute = offTimePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if(minute != null && minute instanceof NumberPicker){
            offMinutePicker = (NumberPicker)minute;
            offMinutePicker.setMinValue(0);
            offMinutePicker.setMaxValue(minutes.length - 1);
            offMinutePicker.setDisplayedValues(minutes);
        }

        // Without a saved time, the on picker defaults to 08:00; the off picker below defaults to
        // 20:00.
        if (onTime.isEmpty()) {
            onTimePicker.setCurrentHour(8);
            onTimePicker.setCurrentMinute(0);
        } else {
            // Expects "H:mm" with a colon; a value without one, or with non-numeric parts, throws
            // from the index or parseInt.
            String[] onTimeArray = onTime.split(":");
            int hours = Integer.parseInt(onTimeArray[0]);
            int minutes_ = Integer.parseInt(onTimeArray[1]);
            onTimePicker.setCurrentHour(hours);
            // With a quarter-hour picker, turns a stored minute into a picker index: 45 / 15 = 3.
            // Off-grid minutes round down, so 20 gives 1, shown as "15".
            if (onMinutePicker != null) {
                minutes_ /= 15;
            }
            onTimePicker.setCurrentMinute(minutes_);
        }

        if (offTime.isEmpty()) {
            offTimePicker.setCurrentHour(20);
            offTimePicker.setCurrentMinute(0);
        } else {
            String[] offTimeArray = offTime.split(":");
            int hours = Integer.parseInt(offTimeArray[0]);
            int minutes_ = Integer.parseInt(offTimeArray[1]);
            offTimePicker.setCurrentHour(hours);
            // Same quarter-hour conversion as for the on time: a stored 30 becomes index 2.
            if (offMinutePicker != null) {
                minutes_ /= 15;
            }
            offTimePicker.setCurrentMinute(minutes_);
        }

    }

    /**
     * True only when both sides are enabled and the on time is at or after the off time, compared
     * by hour and then minute. On 20:00 with off 08:00 gives 20 > 8, true; on 08:15 with off 08:15
     * gives 15 >= 15, so equal times are rejected too.
     */
    private boolean isOffBeforeOn() {

        return (onTimePicker.isEnabled() && offTimePicker.isEnabled()
                && (onTimePicker.getCurrentHour() > offTimePicker.getCurrentHour()
                || (onTimePicker.getCurrentHour() == offTimePicker.getCurrentHour() && getOnMinute() >= getOffMinute())));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Reads the arguments written by newInstance, so getArguments must not be null; missing
        // time keys leave the empty defaults.
        onEnabled = getArguments().getBoolean("key_turn_on_picker_enabled");
        offEnabled = getArguments().getBoolean("key_turn_off_picker_enabled");
        if (getArguments().containsKey("key_turn_on_current_time")) {
            onTime = getArguments().getString("key_turn_on_current_time");
        }
        if (getArguments().containsKey("key_turn_off_current_time")) {
            offTime = getArguments().getString("key_turn_off_current_time");
        }

    }

    public void saveSchedule() {

        // When the times are in the wrong order, the toast is shown and the dialog stays open.
        if (isOffBeforeOn()) {

            Toast.makeText(getContext(), getString(R.string.air_conditioner_schedule_create_schedule_not_possible_due_to_schedule_time_text),
                    Toast.LENGTH_LONG)
                    .show();

        } else {

            // The result is delivered only when getTargetFragment() is an
            // AirConditionerCreateScheduleFragment and isAdded() is true. That object is cast to
            // ScheduleTimeCallback.
            if (getTargetFragment() != null && getTargetFragment() instanceof AirConditionerCreateScheduleFragment && getTargetFragment().isAdded()) {
                ScheduleTimeCallback activityCallback = (ScheduleTimeCallback)getTargetFragment();
                // Example: hour 7 with quarter index 3 gives "07:" + "45" = "07:45"; an unchecked
                // box gives "".
                String scheduledOnTime = (onCheckBox.isChecked())
                        ? twoDigitFormat.format(onTimePicker.getCurrentHour()) + ":" + twoDigitFormat.format(getOnMinute())
                        : "";

                String scheduledOffTime = (offCheckBox.isChecked())
                        ? twoDigitFormat.format(offTimePicker.getCurrentHour()) + ":" + twoDigitFormat.format(getOffMinute())
                        : "";

                activityCallback.onScheduleSet(onCheckBox.isChecked(),
                        offCheckBox.isChecked(),
                        scheduledOnTime,
                        scheduledOffTime);

            }

            // Dismisses whether or not a matching target fragment received the result.
            dismiss();

        }

    }

    /**
     * Returns real minutes: quarter index times 15 (index 2 gives 30), or the TimePicker's own
     * minute when there is no quarter picker.
     */
    public int getOnMinute() {
        return (onMinutePicker != null) ? onMinutePicker.getValue() * 15 : onTimePicker.getCurrentMinute();
    }

    public int getOffMinute() {
        return (offMinutePicker != null) ? offMinutePicker.getValue() * 15 : offTimePicker.getCurrentMinute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind throws if the bindings were already cleared, so it must run once per bind.
        unbinder.unbind();
    }

}
