/*
 * Lets the user choose a time zone from ZoneManager's list of names. The picker starts at the
 * currently selected index. Save stores the chosen index back in ZoneManager and returns
 * RESULT_OK, while the close menu item returns RESULT_CANCELED and leaves the selection unchanged.
 */
package com.ge.haierapp.trashcan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.NumberPicker;

import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ZoneManager;

public class AirConditionerTimezonePopup extends AppCompatActivity {
    private NumberPicker timezonePicker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_fridge_hot_water_timezone);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setTheme(R.style.wacTheme);

        final String zoneNames[] = ZoneManager.getInstance().getZoneNames();
        timezonePicker = (NumberPicker) findViewById(R.id.pickerTimezone);
        // Values 0 to length - 1 match positions in zoneNames, so the picker value is a direct
        // index into ZoneManager's list.
        timezonePicker.setMaxValue(zoneNames.length -1);
        timezonePicker.setMinValue(0);
        timezonePicker.setValue(ZoneManager.getInstance().getSelectedIndex());
        timezonePicker.setDisplayedValues(zoneNames);
        timezonePicker.setWrapSelectorWheel(false);

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // store changes
                ZoneManager.getInstance().setSelectedIndex(timezonePicker.getValue());
                Intent i = getIntent();
                // The result carries no new extras; the choice is held only in ZoneManager.
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_kitchen_popup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Closing cancels without touching ZoneManager; other items fall through to the default
        // handling.
        if (item.getItemId() == R.id.close) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
