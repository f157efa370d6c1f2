/*
 * Shows an editor for one schedule entry taken from the launching intent and hands the edited
 * entry back as the activity result. onCreate finds the views and attaches listeners, then
 * populateFields fills them from the ScheduleInfo. populateFields also builds the temperature
 * labels that the picker dialog and the status label read, so it must run after every view is
 * found and before either dialog opens. The calendar field holds the chosen time, and the
 * temperature index holds the chosen temperature. Save writes these back into the ScheduleInfo and
 * returns RESULT_OK, Delete returns the same entry with mode 2, and the close menu item returns
 * RESULT_CANCELED.
 */
package com.ge.haierapp.trashcan;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.R;
import com.ge.haierapp.schedule.ScheduleInfo;
import com.ge.haierapp.viewUtility.MessageDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AirConditionerAddSchedulePopup extends AppCompatActivity {
    private ScheduleInfo scheduleInfo = null;
    /**
     * Read from the intent and sent back unchanged on save; only 1 shows the Delete button, and
     * Delete sends 2 instead.
     */
    private int editMode = 0; // 1 = edit, 0 = add
    private EditText descriptionEdit;
    private TextView tempStatusView;
    private TextView timeStatusView;
    private NumberPicker tempPicker;
    private CheckBox monCheckBox, tueCheckBox, wedCheckBox, thuCheckBox, friCheckBox, satCheckBox, sunCheckBox;

    private Button saveButton;
    private Button deleteButton;

    private View tempLayout;

    /**
     * Labels for the temperature picker, built by populateFields; null until then, so
     * showTemperaturePicker and refreshTemperatureLabel depend on it having run.
     */
    private String[] temperatureValues = null;
    /**
     * Position in temperatureValues of the selected temperature; the same label is what save
     * parses back into a number.
     */
    private int temperatureIndex = 0;

    // Time setup
    private Calendar calendar = Calendar.getInstance();
    /**
     * 12-hour pattern for the time label, e.g. hour 19 and minute 5 show as "7:05 PM".
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm aa", Locale.US);

    /**
     * Only updates the calendar and the label; the schedule itself is changed when Save reads the
     * calendar.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            // update text field
            timeStatusView.setText(timeFormat.format(calendar.getTime()));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_airconditioner_add_schedule_popup);
        setTheme(R.style.wacTheme);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Requires the intent to carry extras holding a "ScheduleInfo" parcelable; every later
        // step reads fields of this object.
        scheduleInfo = (ScheduleInfo) getIntent().getExtras().getParcelable("ScheduleInfo");
        // mode is either add or edit
        editMode = getIntent().getIntExtra("scheduleEdit", 0);

        saveButton = (Button) findViewById(R.id.button_save);
        // Disabled until a day is checked; populateFields and the checkbox listeners keep it in
        // step with isAnyDaySelected.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save is normally disabled with no day checked, but the check is repeated here
                // and shows a message instead of returning.
                if (isAnyDaySelected()) {
                    String selectedJid = getIntent().getStringExtra("SelectedJid");
                    scheduleInfo.description = descriptionEdit.getText().toString();
                    // The appliance's unit code is read on each use; the code "01" is the one
                    // treated as Celsius throughout this class.
                    String tempUnit = ApplianceManager.getInstance().getPropertyFor(selectedJid, "0x0007");
                    int temperature = Integer.parseInt(temperatureValues[temperatureIndex]);
                    // a value displayed in Celsius is converted before it is stored
                    if (tempUnit.equals("01"))
                        temperature = TemperatureUtils.convertToFahrenheit(tempUnit, temperature);
                    // Stored as four lowercase hex digits, e.g. 72 becomes "0048"; populateFields
                    // parses it back with radix 16.
                    scheduleInfo.temperature = String.format("%04x", temperature);
                    // 24-hour, zero-padded "HH:mm", e.g. 7:05 PM becomes "19:05"; populateFields
                    // and showTimePicker split this on ":".
                    scheduleInfo.time = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

                    scheduleInfo.monday = monCheckBox.isChecked();
                    scheduleInfo.tuesday = tueCheckBox.isChecked();
                    scheduleInfo.wednesday = wedCheckBox.isChecked();
                    scheduleInfo.thursday = thuCheckBox.isChecked();
                    scheduleInfo.friday = friCheckBox.isChecked();
                    scheduleInfo.saturday = satCheckBox.isChecked();
                    scheduleInfo.sunday = sunCheckBox.isChecked();
                    // Reuses the launching intent, so extras such as SelectedJid go back to the
                    // caller along with the updated entry.
                    Intent i = getIntent();
                    i.putExtra("ScheduleInfo", scheduleInfo);
                    i.putExtra("scheduleEdit", editMode);
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    MessageDialog errorMessageDialog = new MessageDialog(AirConditionerAddSchedulePopup.this,
                            null,
                            getString(R.string.popup_add_schedule_select_one_day_of_week_message),
                            getString(R.string.popup_button_OK),
                            new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {

                                }
                            });
                    errorMessageDialog.show();
                }
            }
        });
        deleteButton = (Button) findViewById(R.id.button_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = getIntent();
                i.putExtra("ScheduleInfo", scheduleInfo);
                // Mode 2 tells the caller to remove this entry, as opposed to 0 for add and 1 for
                // edit.
                i.putExtra("scheduleEdit", 2);
                setResult(RESULT_OK, i);
                finish();
            }
        });
        descriptionEdit = (EditText) findViewById(R.id.edit_description);
        // Temperature setup
        tempLayout = findViewById(R.id.layoutTemp);
        tempLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTemperaturePicker();
            }
        });
        tempStatusView = (TextView) findViewById(R.id.statusTemp);
        // Time setup
        findViewById(R.id.layoutTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
        timeStatusView = (TextView) findViewById(R.id.statusTime);
        // days of the week
        monCheckBox = (CheckBox) findViewById(R.id.checkMon);
        tueCheckBox = (CheckBox) findViewById(R.id.checkTue);
        wedCheckBox = (CheckBox) findViewById(R.id.checkWed);
        thuCheckBox = (CheckBox) findViewById(R.id.checkThu);
        friCheckBox = (CheckBox) findViewById(R.id.checkFri);
        satCheckBox = (CheckBox) findViewById(R.id.checkSat);
        sunCheckBox = (CheckBox) findViewById(R.id.checkSun);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/AvenirNext-Regular.ttf");
        monCheckBox.setTypeface(typeface);
        tueCheckBox.setTypeface(typeface);
        wedCheckBox.setTypeface(typeface);
        thuCheckBox.setTypeface(typeface);
        friCheckBox.setTypeface(typeface);
        satCheckBox.setTypeface(typeface);
        sunCheckBox.setTypeface(typeface);
        // Each day box reruns updateSaveButton, so Save follows whether any day is checked; the
        // setChecked calls in populateFields fire these too.
        monCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveButton();
            }
        });
        tueCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveButton();
            }
        });
        wedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveButton();
            }
        });
        thuCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveButton();
            }
        });
        friCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveButton();
            }
        });
        satCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveButton();
            }
        });
        sunCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSaveButton();
            }
        });
        // Runs last because it writes to every view found above.
        populateFields();
    }

    private boolean isAnyDaySelected() {
        return monCheckBox.isChecked() ||
                tueCheckBox.isChecked() ||
                wedCheckBox.isChecked() ||
                thuCheckBox.isChecked() ||
                friCheckBox.isChecked() ||
                satCheckBox.isChecked() ||
                sunCheckBox.isChecked();
    }

    // temp setup
    private void showTemperaturePicker() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.popup_title_set_temperature)
                .customView(R.layout.dialog_set_temp, true)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        temperatureIndex = tempPicker.getValue();
                        refreshTemperatureLabel();
                    }
                })
                .build();
        tempPicker = (NumberPicker) dialog.getCustomView().findViewById(R.id.pickerTemp);
        // Blocks focus on the picker's inner text field, so the value can only be changed with the
        // wheel.
        tempPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Indexes 0 to length - 1 line up with temperatureValues, so the picker value is stored
        // directly as temperatureIndex.
        tempPicker.setMaxValue(temperatureValues.length - 1);
        tempPicker.setMinValue(0);
        tempPicker.setValue(temperatureIndex);
        tempPicker.setDisplayedValues(temperatureValues);
        tempPicker.setWrapSelectorWheel(false);
        TextView unitLabel = (TextView) dialog.getCustomView().findViewById(R.id.tempUnit);
        String selectedJid = getIntent().getStringExtra("SelectedJid");
        String tempUnit = ApplianceManager.getInstance().getPropertyFor(selectedJid, "0x0007");
        // Shows the same unit rule as refreshTemperatureLabel: code "01" is °C, anything else °F.
        if (tempUnit.equals("01"))
            unitLabel.setText(" °C");
        else
            unitLabel.setText(" °F");
        dialog.show();
    }

    // Time dialog
    private void showTimePicker() {
        // Starts the dialog from the stored "HH:mm" string, e.g. "19:05" gives hour 19 and minute
        // 5; the false argument selects a 12-hour dialog.
        int hour = Integer.parseInt(scheduleInfo.time.split(":")[0]);
        int minute = Integer.parseInt(scheduleInfo.time.split(":")[1]);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.wacDialogTheme,
                timeSetListener, hour, minute, false);
        timePickerDialog.show();
    }

    private void updateSaveButton() {
        saveButton.setEnabled(isAnyDaySelected());
    }

    private void populateFields() {
        String selectedJid = getIntent().getStringExtra("SelectedJid");
        descriptionEdit.setText(scheduleInfo.description);
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        String tempUnit = ApplianceManager.getInstance().getPropertyFor(selectedJid, "0x0007");
        // Parses the stored hex string, e.g. "0048" gives 72.
        int temperature = Integer.parseInt(scheduleInfo.temperature, 16);
        // The calendar keeps today's date; only hour and minute are later formatted or saved.
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(scheduleInfo.time.split(":")[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(scheduleInfo.time.split(":")[1]));
        // days of the week
        monCheckBox.setChecked(scheduleInfo.monday);
        tueCheckBox.setChecked(scheduleInfo.tuesday);
        wedCheckBox.setChecked(scheduleInfo.wednesday);
        thuCheckBox.setChecked(scheduleInfo.thursday);
        friCheckBox.setChecked(scheduleInfo.friday);
        satCheckBox.setChecked(scheduleInfo.saturday);
        sunCheckBox.setChecked(scheduleInfo.sunday);
        ArrayList<String> tempValues = new ArrayList<>();
        // The bounds 64 and 86 pass through convertToCelsius with the unit code, and the list
        // holds every whole number between the results inclusive.
        int tempMin = TemperatureUtils.convertToCelsius(tempUnit, 64);
        int tempMax = TemperatureUtils.convertToCelsius(tempUnit, 86);
        // convert to the displayed unit
        int tempFromResponse = TemperatureUtils.convertToCelsius(tempUnit, temperature);
        int count = 0;
        temperatureIndex = 0;
        // If no label equals the stored value, temperatureIndex stays 0 and the lowest temperature
        // is shown.
        for (int t = tempMin; t <= tempMax; t++) {
            tempValues.add("" + t);
            if (t == tempFromResponse)
                temperatureIndex = count;
            count++;
        }

        temperatureValues = tempValues.toArray(new String[tempValues.size()]);
        refreshTemperatureLabel();
        // time label
        timeStatusView.setText(timeFormat.format(calendar.getTime()));
        // Set explicitly as well, since the listeners only fire when a checkbox actually changes
        // state.
        saveButton.setEnabled(isAnyDaySelected());

        if (editMode == 1) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the label from the selected entry plus a unit sign, e.g. "72 °F".
     */
    private void refreshTemperatureLabel() {
        String selectedJid = getIntent().getStringExtra("SelectedJid");
        String tempUnit = ApplianceManager.getInstance().getPropertyFor(selectedJid, "0x0007");
        String tempSign = temperatureValues[temperatureIndex];
        if (tempUnit.equals("01")) {
            tempSign += " °C";
        } else {
            tempSign += " °F";
        }

        tempStatusView.setText(tempSign);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_kitchen_popup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the close item ends the activity; without data the caller keeps the schedule as it
        // was.
        if (item.getItemId() == R.id.close) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
