/*
 * Shows a product settings screen with one row: the temperature unit for the selected appliance.
 * The unit code is read and stored per jid through SplitAirConditionerMainActivity. "00" is shown
 * as " °F" and any other non-empty code as " °C". Tapping the row opens a single-choice list;
 * choice 0 stores "00" and any other choice stores "01", and the label is updated at once.
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.viewUtility.ListChoiceDialog;
import com.ge.haierapp.viewUtility.MessageDialog;

public class SplitAirConditionerScheduleFragment extends TrackedFragment {

    private TextView temperatureUnitText;

    /**
     * Only checked as a sign that onCreateView has run; the unit itself is read through
     * SplitAirConditionerMainActivity.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Empty until onCreateView() reads the "SelectedJid" extra.
     */
    private String jid = "";
    private MessageDialog dialog  = null;

    private void showUnitPicker() {
        // Preselects choice 0 for "00" and choice 1 for any other stored code, matching how
        // onSelection maps choices back.
        int index = 0;
        String temperatureUnit = SplitAirConditionerMainActivity.getStoredTemperature(getContext(), jid);

        if (temperatureUnit.equals("00"))
            index = 0;
        else
            index = 1;

        new ListChoiceDialog(
            getActivity(),
            R.string.popup_temperature_unit,
            R.array.array_temperature_unit,
            index,
            R.string.popup_button_OK,
            new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    boolean apply = (which == 0)?true:false;
                    String temperatureMode = "01";
                    String temp = " °C";
                    if(apply) {
                        temperatureMode = "00";
                        temp = " °F";
                    }
                    ApplianceManager.getInstance().getPropertyFor(jid, "0x0007");
                    SplitAirConditionerMainActivity.setStoredTemperature(getContext(), jid, temperatureMode);
                    temperatureUnitText.setText(temp);
                    // Returning true accepts the selected item.
                    return true;
                }
            }
        ).show();
    }

    private void updateTemperatureUnitText() {
        String temperatureUnit = "";
        // sharedPreferences is only set in onCreateView(), so before that the unit stays empty.
        if(sharedPreferences != null) {
            temperatureUnit = SplitAirConditionerMainActivity.getStoredTemperature(getContext(), jid);
        }

        // An empty stored code leaves the label as laid out.
        if (temperatureUnit.equals("")) {
            //Do nothing
        } else if(temperatureUnit.equals("00"))
            temperatureUnitText.setText(" °F");
        else
            temperatureUnitText.setText(" °C");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.nav_menu_item_product_settings);
        View view = inflater.inflate(R.layout.fragment_airconditioner_product_settings, container, false);

        jid = getActivity().getIntent().getStringExtra("SelectedJid");
        RelativeLayout layoutTemperature = (RelativeLayout) view.findViewById(R.id.layoutTemperature);
        temperatureUnitText = (TextView) view.findViewById(R.id.temperatureUnit);
        layoutTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnitPicker();
            }
        });

        // Must run before updateTemperatureUnitText, which leaves the unit empty while
        // sharedPreferences is null.
        sharedPreferences = getActivity().getSharedPreferences("split_ac_temp_unit_shared_preference_name", 0);
        updateTemperatureUnitText();

        return view;
    }
}
