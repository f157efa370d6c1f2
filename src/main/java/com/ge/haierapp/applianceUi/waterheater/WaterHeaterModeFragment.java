/*
 * Lets the user pick an operating mode for the water heater named by the SelectedJid extra and,
 * for modes that run until a set date, choose that date. onCreateView parses the appliance's
 * attributes, fills the picker from the mode list and selects the current mode. Each picker change
 * refreshes the energy description, the end-date row and the confirm button. A picked date is
 * stored as a count of hours in one of two duration fields, where Long.MAX_VALUE means no date.
 * Confirm publishes the mode and, where it applies, a duration, then pops the back stack.
 */
package com.ge.haierapp.applianceUi.waterheater;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.value.HeaterFlag;
import com.ge.haierapp.attribute.value.HeaterModeList;
import com.ge.haierapp.attribute.value.HeaterModeSetting;
import com.ge.haierapp.attribute.value.HeaterSetting;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.viewUtility.DatePickerFragment;
import com.ge.haierapp.viewUtility.StyledNumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class WaterHeaterModeFragment extends TrackedFragment {
    private static final String TAG = WaterHeaterModeFragment.class.getSimpleName();

    private StyledNumberPicker modePicker;

    private ImageView energyIcon;
    private TextView energyPrimaryText;
    private TextView energySecondaryText;
    private View endDateContainer;
    private TextView endDateView;
    private Button confirmButton;

    private HeaterModeSetting settings;
    private HeaterModeList modeList;

    /**
     * Hours until the chosen end date; Long.MAX_VALUE means no date picked yet. daysModeDuration
     * also holds hours, not days.
     */
    private Long daysModeDuration = Long.MAX_VALUE;
    private Long hoursModeDuration = Long.MAX_VALUE;
    private HeaterFlag timedModeOption;
    private HeaterSetting daysModeOption;
    private HeaterSetting hoursModeOption;
    private String jid = "";

    /**
     * Returns the value of attribute 0x4049 for the vacation label, 0x404a for the electric label,
     * and 0 for other modes. The result is passed as the first argument of
     * DatePickerFragment.newInstance.
     */
    private int getSelectedModeValue() {
        int modeValue = 0;
        String mode = getSelectedModeName();
        if(mode.equalsIgnoreCase(settings.vacationLabel)) {
            modeValue = hoursModeOption.value;
        }
        else if(mode.equalsIgnoreCase(settings.electricLabel)) {
            modeValue = daysModeOption.value;
        }
        return modeValue;
    }

    private String getSelectedModeName() {
        // The picker value is an index into the mode list, matching the range and labels set by
        // populateModePicker.
        int index = modePicker.getValue();
        return modeList.getModes().get(index);
    }

    private String getTemperatureUnitLabel() {
        String temperatureUnitId = ApplianceManager.getInstance().getPropertyFor(jid, "0x0007");
        // A temperature unit property of "00" selects the Fahrenheit string, and any other value
        // selects the Celsius string.
        return temperatureUnitId.equalsIgnoreCase("00") ? getString(R.string.hybrid_recommended_fahrenheit_temperature) : getString(R.string.hybrid_recommended_celsius_temperature);
    }

    private void populateModePicker() {
        ArrayList<String> availableModes = modeList.getModes();
        // The range is set before the labels so the labels array matches it; three modes give a
        // range of 0 to 2 and three labels.
        modePicker.setRange(0, availableModes.size() - 1);
        modePicker.setWrapSelectorWheel(false);
        String[] displayedValues = new String[availableModes.size()];
        modePicker.setDisplayedValues(availableModes.toArray(displayedValues));
        // Selects the appliance's current mode by its position in the list.
        modePicker.setValue(availableModes.indexOf(settings.getMode()));
    }

    private void updateEndDateVisibility(String mode) {
        // The vacation label always shows the end-date row, while the electric label shows it only
        // when the timed flag is enabled. A stored duration is shown as now plus that many hours,
        // so 72 gives the date three days ahead; without one, a placeholder text is shown.
        if(mode.equalsIgnoreCase(settings.vacationLabel)) {
            endDateContainer.setVisibility(View.VISIBLE);
            if(hoursModeDuration != Long.MAX_VALUE) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR_OF_DAY, hoursModeDuration.intValue());
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                endDateView.setText(sdf.format(cal.getTime()));
            } else {
                endDateView.setText(R.string.wh_mode_end_date_contents);
            }
        }
        else if(mode.equalsIgnoreCase(settings.electricLabel) && timedModeOption.enabled) {
            endDateContainer.setVisibility(View.VISIBLE);
            if(daysModeDuration != Long.MAX_VALUE) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR_OF_DAY, daysModeDuration.intValue());
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                endDateView.setText(sdf.format(cal.getTime()));
            } else {
                endDateView.setText(R.string.wh_mode_end_date_contents);
            }

        } else {
            endDateContainer.setVisibility(View.GONE);
        }
        // Called last so the button state follows every mode change.
        updateConfirmButton(mode);
    }

    private void showEndDatePicker() {
        FragmentManager fm = getFragmentManager();
        // The tag lookup keeps repeated taps from stacking a second date picker.
        if(fm == null || fm.findFragmentByTag("tag_date_picker_dialog") == null) {
            DatePickerFragment dialog = DatePickerFragment.newInstance(getSelectedModeValue(), R.style.waterHeaterDialogTheme);
            dialog.setListener(new DatePickerFragment.DateSelectListener() {
                @Override
                public void onDateSelected(int year, int month, int day) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    // Today is captured before cal.set, which changes only year, month and day, so
                    // both dates keep the current time of day. Rounding absorbs daylight saving
                    // shifts: a date three days ahead gives 259200000 ms, then 3 days, then 72
                    // hours.
                    Date todayDate = cal.getTime();
                    cal.set(year, month, day);
                    Date selectedDate = cal.getTime();
                    endDateView.setText(sdf.format(cal.getTime()));
                    long diffInMillisec = selectedDate.getTime() - todayDate.getTime();
                    long days = Math.round((double) diffInMillisec / TimeUnit.DAYS.toMillis(1));
                    long hours = days * 24;

                    String mode = getSelectedModeName();

                    // The hours go to the field of the mode selected when the date was picked; for
                    // any other mode they are discarded.
                    if(mode.equalsIgnoreCase(settings.vacationLabel)) {
                        hoursModeDuration = hours;
                    }
                    else if(mode.equalsIgnoreCase(settings.electricLabel)) {
                        daysModeDuration = hours;
                    }

                    updateConfirmButton(mode);
                }
            });
            dialog.show(fm, "tag_date_picker_dialog");
        }
    }

    private void updateEnergyInfo(String mode) {
        // parseHexWordValue gives two string resource ids for the mode: index 0 is used as the
        // primary text and index 1 as the secondary text.
        int[] descriptionIds = settings.parseHexWordValue(mode);

        // Vacation mode shows only the secondary text, with no icon and no primary line.
        if(mode.equalsIgnoreCase(settings.vacationLabel)) {
            energyIcon.setVisibility(View.GONE);
            energyPrimaryText.setVisibility(View.GONE);
            energySecondaryText.setText(descriptionIds[1]);
        } else {
            energyIcon.setVisibility(View.VISIBLE);
            energyPrimaryText.setVisibility(View.VISIBLE);

            int iconId = settings.parsePairValue(mode);
            energyIcon.setImageResource(iconId);
            energyPrimaryText.setText(descriptionIds[0]);

            // Hybrid Mode
            if(mode.equalsIgnoreCase(settings.hybridLabel)) {
                // The hybrid secondary text is a format string filled with the unit label, not a
                // fixed resource.
                String temperatureUnitLabel = getTemperatureUnitLabel();
                String secondaryText = String.format(getString(R.string.wh_hybrid_secondary_contents), temperatureUnitLabel);
                energySecondaryText.setText(secondaryText);
            }
            // All other modes
            else {
                energySecondaryText.setText(descriptionIds[1]);
            }
        }
    }

    private void updateConfirmButton(String mode) {
        // Only the vacation label needs a date, and the button stays disabled until one is picked.
        // The electric label may be confirmed without a date, and confirm then sends FFFF as its
        // duration.
        if(mode.equalsIgnoreCase(settings.vacationLabel)) {
            if (hoursModeDuration == Long.MAX_VALUE) {
                confirmButton.setEnabled(false);
            } else {
                confirmButton.setEnabled(true);
            }
        } else{
           confirmButton.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.wac_mode_status);
        View rootView = inflater.inflate(R.layout.fragment_waterheater_mode_setting, container, false);

        modePicker = (StyledNumberPicker)rootView.findViewById(R.id.mode_setting_picker);

        energyIcon = (ImageView)rootView.findViewById(R.id.wh_energy_efficiency_indicator);
        energyPrimaryText = (TextView)rootView.findViewById(R.id.wh_energy_efficiency_primary_description);
        energySecondaryText = (TextView)rootView.findViewById(R.id.wh_energy_efficiency_secondary_description);
        endDateContainer = rootView.findViewById(R.id.wh_end_date_chooser_container);
        endDateView = (TextView)rootView.findViewById(R.id.calendar_opener);
        confirmButton = (Button)rootView.findViewById(R.id.setButton);

        // jid comes from the hosting activity's intent and must be set before the attributes below
        // are parsed for it.
        jid = getActivity().getIntent().getStringExtra("SelectedJid");

        // All five attributes are parsed before populateModePicker and the update calls, because
        // those calls read them.
        settings = (HeaterModeSetting) AttributeValue.parseAttribute(jid, "0x4020");
        modeList = (HeaterModeList) AttributeValue.parseAttribute(jid, "0x4040");
        timedModeOption = (HeaterFlag) AttributeValue.parseAttribute(jid, "0x404b");
        daysModeOption = (HeaterSetting) AttributeValue.parseAttribute(jid, "0x404a");
        hoursModeOption = (HeaterSetting) AttributeValue.parseAttribute(jid, "0x4049");

        populateModePicker();
        updateEnergyInfo(settings.getMode());
        updateEndDateVisibility(settings.getMode());

        modePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
               String mode = modeList.getModes().get(newValue);
               updateEnergyInfo(mode);
               updateEndDateVisibility(mode);
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mode = getSelectedModeName();
                // The mode's byte value is sent on attribute 0x4020 as a two-character hex string.
                String modeHexValue = TemperatureUtils.padLeft(Integer.toHexString(settings.parseByteValue(mode)), 2, null);

                // Publish mode
                ApplianceManager.getInstance().setPropertyAndPublish(jid, "0x4020", modeHexValue);

                String durationHexValue = "";
                // Durations are sent on 0x4028 as four-character hex hour counts; for 72 hours,
                // toHexString gives "48", padded to four characters. The electric mode with the
                // timed flag but no date sends FFFF. In all other cases the string stays empty and
                // no duration is published.
                if(mode.equalsIgnoreCase(settings.vacationLabel) && hoursModeDuration != Long.MAX_VALUE) {
                    durationHexValue = TemperatureUtils.padLeft(Integer.toHexString(hoursModeDuration.intValue()), 4, null);
                }
                else if(mode.equalsIgnoreCase(settings.electricLabel) && timedModeOption.enabled) {
                    if(daysModeDuration != Long.MAX_VALUE) {
                        durationHexValue = TemperatureUtils.padLeft(Integer.toHexString(daysModeDuration.intValue()), 4, null);
                    } else {
                        durationHexValue = "FFFF";
                    }
                }

                // Publish mode duration
                if(!"".equalsIgnoreCase(durationHexValue)) {
                    ApplianceManager.getInstance().setPropertyAndPublish(jid, "0x4028", durationHexValue);
                }
                // Returns to the previous screen once both publishes have been requested.
                getFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the drawer indicator with a back chevron and enables home-as-up while this
        // screen is shown.
        BaseApplianceActivity currentActivity = (BaseApplianceActivity)getActivity();
        ActionBarDrawerToggle actionBarToggle = currentActivity.getDrawerToggle();
        actionBarToggle.setDrawerIndicatorEnabled(false);
        currentActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        actionBarToggle.setHomeAsUpIndicator(R.drawable.ic_action_chevron_left);
    }
}
