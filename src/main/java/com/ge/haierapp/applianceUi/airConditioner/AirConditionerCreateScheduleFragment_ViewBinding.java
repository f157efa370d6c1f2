/*
 * Looks up the views of an inflated air-conditioner schedule-creation layout and stores them in
 * fields of an AirConditionerCreateScheduleFragment, and sends taps and check changes to that
 * fragment's handler methods. The constructor does every lookup and attaches every listener at
 * once. It also keeps its own references to each view that has a listener, so that unbind can
 * detach those listeners later. The fragment's fields are only valid after the constructor
 * returns. unbind must be called exactly once when the views go away; a second call throws.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ge.haierapp.R;
import com.ge.haierapp.viewUtility.StyledNumberPicker;

public class AirConditionerCreateScheduleFragment_ViewBinding implements Unbinder {
    /**
     * The fragment that receives the bound fields and callbacks. unbind sets it to null, and that
     * null is how a repeated unbind is detected.
     */
    private AirConditionerCreateScheduleFragment target;

    /**
     * Views that carry a listener are kept here, apart from the fragment's fields, so unbind can
     * still reach them to remove the listener after it has nulled those fields.
     */
    private View cancelButtonView;
    private View saveButtonView;
    private View mondayView;
    private View tuesdayView;
    private View wednesdayView;
    private View thursdayView;
    private View fridayView;
    private View saturdayView;
    private View sundayView;
    /**
     * The two time containers have no field on the fragment, so these references are the only way
     * unbind can reach them to detach their click listeners.
     */
    private View turnOnContainerView;
    private View turnOffContainerView;

    /**
     * The source is the root of the inflated layout. Every id used below must exist in it with a
     * compatible type; otherwise the ButterKnife lookup throws, and its message includes the
     * description string, such as "field 'saveButton'".
     */
    public AirConditionerCreateScheduleFragment_ViewBinding(final AirConditionerCreateScheduleFragment target,
                                                            View source) {
        this.target = target;

        // Scratch variable reused for each view that needs both a field and a listener.
        View view;
        // findRequiredViewAsType does the lookup and the cast in one call. It is used for views
        // that only need a field and no listener.
        target.guideHeaderView = Utils.findRequiredViewAsType(source, R.id.schedule_create_guide_header, "field 'guideHeaderView'",
                TextView.class);
            target.tempDecrementButton = Utils.findRequiredViewAsType(source, R.id.temperature_decrement_button, "field 'tempDecrementButton'",
                ImageButton.class);
            target.tempIncrementButton = Utils.findRequiredViewAsType(source, R.id.temperature_increment_button, "field 'tempIncrementButton'",
                ImageButton.class);
            target.targetTempStatusView = Utils.findRequiredViewAsType(source, R.id.target_temperature, "field 'targetTempStatusView'",
                TextView.class);
            target.turnOnCheckBox = Utils.findRequiredViewAsType(source, R.id.turnOnCheckbox, "field 'turnOnCheckBox'", CheckBox.class);
            target.turnOffCheckBox = Utils.findRequiredViewAsType(source, R.id.turnOffCheckbox, "field 'turnOffCheckBox'", CheckBox.class);
            target.tempEditHeader = Utils.findRequiredViewAsType(source, R.id.temp_edit_control_header, "field 'tempEditHeader'", TextView.class);
        // Lookup and cast are split here because the uncast view is needed again for the listener.
        // The description names both the field and the method, so a missing id reports both uses.
        view = Utils.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'onCancelButtonClicked'");
        target.cancelButton = Utils.castView(view, R.id.cancel_button, "field 'cancelButton'", Button.class);
        cancelButtonView = view;
        // A debouncing listener suppresses a rapid repeated tap, so a quick double tap does not
        // cancel twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onCancelButtonClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.save_button, "field 'saveButton' and method 'onSaveButtonClicked'");
        target.saveButton = Utils.castView(view, R.id.save_button, "field 'saveButton'", Button.class);
        saveButtonView = view;
        // The same debouncing applies to save, so a double tap does not run onSaveButtonClicked
        // twice in a row.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSaveButtonClicked();
            }
        });
            target.weekdaysHeader = Utils.findRequiredViewAsType(source, R.id.weekdaysHeader, "field 'weekdaysHeader'", ViewGroup.class);
        // All seven day checkboxes call the same handler with no arguments. The handler therefore
        // cannot tell which day changed or to what; it has to read the checked state of all seven
        // fields itself. These are check-change listeners, not debounced clicks. So they also fire
        // when code calls setChecked and the state actually changes, for example while the
        // fragment fills in an existing schedule.
        view = Utils.findRequiredView(source, R.id.monday, "field 'monday' and method 'onWeekDayCheckedChanged'");
        target.monday = Utils.castView(view, R.id.monday, "field 'monday'", CheckBox.class);
        mondayView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onWeekDayCheckedChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.tuesday, "field 'tuesday' and method 'onWeekDayCheckedChanged'");
        target.tuesday = Utils.castView(view, R.id.tuesday, "field 'tuesday'", CheckBox.class);
        tuesdayView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onWeekDayCheckedChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.wednesday, "field 'wednesday' and method 'onWeekDayCheckedChanged'");
        target.wednesday = Utils.castView(view, R.id.wednesday, "field 'wednesday'", CheckBox.class);
        wednesdayView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onWeekDayCheckedChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.thursday, "field 'thursday' and method 'onWeekDayCheckedChanged'");
        target.thursday = Utils.castView(view, R.id.thursday, "field 'thursday'", CheckBox.class);
        thursdayView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onWeekDayCheckedChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.friday, "field 'friday' and method 'onWeekDayCheckedChanged'");
        target.friday = Utils.castView(view, R.id.friday, "field 'friday'", CheckBox.class);
        fridayView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onWeekDayCheckedChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.saturday, "field 'saturday' and method 'onWeekDayCheckedChanged'");
        target.saturday = Utils.castView(view, R.id.saturday, "field 'saturday'", CheckBox.class);
        saturdayView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onWeekDayCheckedChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.sunday, "field 'sunday' and method 'onWeekDayCheckedChanged'");
        target.sunday = Utils.castView(view, R.id.sunday, "field 'sunday'", CheckBox.class);
        sundayView = view;
        ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                target.onWeekDayCheckedChanged();
            }
        });
            // The turn-on and turn-off time labels are plain fields. Taps on them reach the
            // fragment through the container listeners further down.
            target.selectedTurnOnTime = Utils.findRequiredViewAsType(source, R.id.selected_turn_on_time, "field 'selectedTurnOnTime'",
                TextView.class);
            target.selectedTurnOffTime = Utils.findRequiredViewAsType(source, R.id.selected_turn_off_time, "field 'selectedTurnOffTime'",
                TextView.class);
            // Both pickers are the app's StyledNumberPicker type. The cast fails at bind time if
            // the layout declares a different class for these ids.
            target.modeSettingPicker = Utils.findRequiredViewAsType(source, R.id.mode_setting_picker, "field 'modeSettingPicker'",
                StyledNumberPicker.class);
            target.temperatureSettingPicker = Utils.findRequiredViewAsType(source, R.id.temperature_setting_picker, "field 'temperatureSettingPicker'",
                StyledNumberPicker.class);
            target.textTemperatureUnit = Utils.findRequiredViewAsType(source, R.id.text_temperature_unit, "field 'textTemperatureUnit'",
                TextView.class);
        // This container has only a method binding and no field, so the view is looked up without
        // a cast.
        view = Utils.findRequiredView(source, R.id.turn_on_container, "method 'onScheduleTimeClicked'");
        turnOnContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onScheduleTimeClicked();
            }
        });
        // Both containers call onScheduleTimeClicked with no argument. As with the weekdays, the
        // handler receives no information about which container was tapped.
        view = Utils.findRequiredView(source, R.id.turn_off_container, "method 'onScheduleTimeClicked'");
        turnOffContainerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onScheduleTimeClicked();
            }
        });
        // Groups seven views so the fragment can treat the bottom temperature area as one unit.
        // Five of them are the same View objects already bound to tempEditHeader,
        // tempDecrementButton, tempIncrementButton, targetTempStatusView and textTemperatureUnit,
        // so anything done through the list also affects those fields. The labelTemperature and
        // labelMode views are reachable only through this list.
        target.scheduleBottomAreaViewList = Utils.listOf(new View[]{Utils.findRequiredView(source, R.id.temp_edit_control_header, "field 'scheduleBottomAreaViewList'"), Utils.findRequiredView(source, R.id.temperature_decrement_button, "field 'scheduleBottomAreaViewList'"), Utils.findRequiredView(source, R.id.temperature_increment_button, "field 'scheduleBottomAreaViewList'"), Utils.findRequiredView(source, R.id.target_temperature, "field 'scheduleBottomAreaViewList'"), Utils.findRequiredView(source, R.id.labelTemperature, "field 'scheduleBottomAreaViewList'"), Utils.findRequiredView(source, R.id.labelMode, "field 'scheduleBottomAreaViewList'"), Utils.findRequiredView(source, R.id.text_temperature_unit, "field 'scheduleBottomAreaViewList'")});
    }

        /**
         * Releases everything the constructor set up. It reads target into a local and clears the
         * field first, so any later call falls into the else branch.
         */
        @Override
        public void unbind() {
            AirConditionerCreateScheduleFragment localTarget = this.target;
            if(localTarget != null) {
                this.target = null;
                // Nulling the fragment's view fields lets the view hierarchy be garbage-collected
                // even if the fragment itself stays alive. After this, any handler that touches
                // these fields would see null.
                localTarget.guideHeaderView = null;
                localTarget.tempDecrementButton = null;
                localTarget.tempIncrementButton = null;
                localTarget.targetTempStatusView = null;
                localTarget.turnOnCheckBox = null;
                localTarget.turnOffCheckBox = null;
                localTarget.tempEditHeader = null;
                localTarget.cancelButton = null;
                localTarget.saveButton = null;
                localTarget.weekdaysHeader = null;
                localTarget.monday = null;
                localTarget.tuesday = null;
                localTarget.wednesday = null;
                localTarget.thursday = null;
                localTarget.friday = null;
                localTarget.saturday = null;
                localTarget.sunday = null;
                localTarget.selectedTurnOnTime = null;
                localTarget.selectedTurnOffTime = null;
                localTarget.modeSettingPicker = null;
                localTarget.temperatureSettingPicker = null;
                localTarget.textTemperatureUnit = null;
                localTarget.scheduleBottomAreaViewList = null;
                // Each listener is an anonymous class that holds a reference to the fragment, so
                // detaching it stops late events from reaching an unbound fragment. The day views
                // are stored as plain View and are cast back to CompoundButton to clear their
                // check-change listeners.
                this.cancelButtonView.setOnClickListener(null);
                this.cancelButtonView = null;
                this.saveButtonView.setOnClickListener(null);
                this.saveButtonView = null;
                ((CompoundButton) this.mondayView).setOnCheckedChangeListener(null);
                this.mondayView = null;
                ((CompoundButton) this.tuesdayView).setOnCheckedChangeListener(null);
                this.tuesdayView = null;
                ((CompoundButton) this.wednesdayView).setOnCheckedChangeListener(null);
                this.wednesdayView = null;
                ((CompoundButton) this.thursdayView).setOnCheckedChangeListener(null);
                this.thursdayView = null;
                ((CompoundButton) this.fridayView).setOnCheckedChangeListener(null);
                this.fridayView = null;
                ((CompoundButton) this.saturdayView).setOnCheckedChangeListener(null);
                this.saturdayView = null;
                ((CompoundButton) this.sundayView).setOnCheckedChangeListener(null);
                this.sundayView = null;
                // The containers are detached last. They have no fragment field, so these stored
                // references are the only way to reach them.
                this.turnOnContainerView.setOnClickListener(null);
                this.turnOnContainerView = null;
                this.turnOffContainerView.setOnClickListener(null);
                this.turnOffContainerView = null;
            } else {
                // A second unbind, or an unbind after target was cleared, ends up here instead of
                // silently doing nothing.
                throw new IllegalStateException("Bindings already cleared.");
            }
        }
}
