/*
 * Lets the user pick a mode and a fan speed for the selected appliance. onCreateView parses three
 * attributes for the jid into FanModeSetting, FanSpeedSetting and ModeList, then setupPickers
 * fills the two pickers from them. Changing the mode rebuilds the fan speed list, shows or hides
 * the fan picker and the info button, and moves the fan picker to the speed paired with that mode.
 * Set posts the mode and, when the fan picker is shown, the speed over XMPP, then pops the back
 * stack. The host must implement UserInterfaceDelegate, which is checked in onAttach.
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.applianceUi.airConditioner.UserInterfaceDelegate;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.cluster.FanModeSetting;
import com.ge.haierapp.attribute.cluster.FanSpeedSetting;
import com.ge.haierapp.attribute.extended.ModeList;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.viewUtility.StyledNumberPicker;

import java.util.ArrayList;
import java.util.Collections;

/**
 * UI to set the mode of product
 */

public class ModeFanSettingFragment extends TrackedFragment {

    private static final String TAG = ModeFanSettingFragment.class.getSimpleName();
    /**
     * Typed empty array passed to toArray, so a new String array of the right size is allocated.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    /* attributes to be set in this fragment */
    FanSpeedSetting fanSpeedSetting;
    /**
     * The three attribute objects are parsed in onCreateView and are null before it runs; every
     * picker helper reads them.
     */
    FanModeSetting fanModeSetting;
    ModeList modeList;

    private StyledNumberPicker modePicker, fanPicker;
    private Button setButton;
    private UserInterfaceDelegate delegate;
    /**
     * Scratch list reused by updateFanValues to build the reduced speed list.
     */
    private final ArrayList<String> fanValues = new ArrayList<>();
    private View notAppliedLabel;
    private View modeInfoButton;

    /**
     * Returns "" for every mode other than auto and dry. The info button is visible only for those
     * two modes, so the dialog normally gets text.
     */
    private String getModeInfoMessage() {
        String message = "", mode = modeList.getMode(modePicker.getValue());
        if (mode.equals(modeList.autoLabel)) {
            message = getString(R.string.room_air_conditioner_smart_mode_info_popup_message);
        } else if (mode.equals(modeList.dryLabel)) {
            message = getString(R.string.room_air_conditioner_dry_mode_info_popup_message);
        }
        return message;
    }

    /**
     * Removes the first fan speed from the fan picker when the selected mode is Fan Only.
     *
     * @return true if the fan picker values were changed
     */
    private boolean updateFanValues() {
        int index = modePicker.getValue();
        String mode = modeList.getMode(index);

        // In "Fan Only" mode the first fan speed entry is not offered
        if (mode.equals(modeList.fanOnlyLabel)) {
            // Works from what the fan picker currently shows, so the full speed list must be
            // loaded first; setupPickers and onValueChange both load it. For example, shown
            // [L,M,H,T] becomes [M,H,T] with range 1..3, so each remaining speed keeps its old
            // picker value (M is still 1).
            String[] values = fanPicker.getDisplayedValues();

            fanValues.clear();
            Collections.addAll(fanValues, values);
            fanValues.remove(0);

            values = fanValues.toArray(EMPTY_STRINGS);

            // Displayed values are cleared before the range changes, so the old array is never
            // paired with the new range.
            fanPicker.setDisplayedValues(null);
            fanPicker.setRange(1, values.length);
            fanPicker.setDisplayedValues(values);

            return true;
        }
        return false;
    }

    private void setupPickers() {
        // Mode labels are shown in ModeList order, so picker value i is the i-th mode and
        // getMode(i) maps it back.
        String[] modeKeys = new String[modeList.getModes().size()];
        modeList.getModes().toArray(modeKeys);

        /* setup mode picker */
        modePicker.setRange(0, modeList.getModes().size() - 1);
        modePicker.setWrapSelectorWheel(false);
        modePicker.setDisplayedValues(modeKeys);

        // if no selected mode is found, fall back to the first one
        int index = modeList.parseByteValue(fanModeSetting.selectedLabel);
        if (index == -1)
            index = 0;
        modePicker.setValue(index);

        String[] fanValue = fanSpeedSetting.getSpeeds();
        fanPicker.setRange(0, fanValue.length - 1);
        fanPicker.setWrapSelectorWheel(false);
        fanPicker.setDisplayedValues(fanValue);
        fanPicker.setValue(fanSpeedSetting.selectedIndex());

        // These run after both pickers are filled because they read the mode value and the fan
        // picker's full speed list.
        updateFanVisibility(index);
        updateInfoButtonVisibility(index);
        updateFanValues();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(String.format("%s & %s", getString(R.string.wac_mode_status), getString(R.string.wac_fan_status)));

        View v = inflater.inflate(R.layout.fragment_airconditioner_mode_fan_setting, container, false);
        modePicker = (StyledNumberPicker) v.findViewById(R.id.mode_setting_picker);
        fanPicker = (StyledNumberPicker) v.findViewById(R.id.fan_setting_picker);
        setButton = (Button) v.findViewById(R.id.setButton);
        notAppliedLabel = v.findViewById(R.id.not_applied_label);
        modeInfoButton = v.findViewById(R.id.mode_info_button);

        // get the json attributes for setting values
        String jid = getActivity().getIntent().getStringExtra("SelectedJid");
        // The casts fix which type each attribute code must parse to; any other type throws
        // ClassCastException here.
        fanModeSetting = (FanModeSetting) AttributeValue.parseAttribute(jid, "0x7a01");
        fanSpeedSetting = (FanSpeedSetting) AttributeValue.parseAttribute(jid, "0x7a00");
        modeList = (ModeList) AttributeValue.parseAttribute(jid, "0x7b00");

        // setup the two pickers for setting modes
        setupPickers();

        modePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // if fan only not set (user has not chosen mode fan only)
                if (!updateFanValues()) {
                    // Leaving Fan Only needs the full list back, since updateFanValues only ever
                    // removes an entry.
                    String[] values = fanSpeedSetting.getSpeeds();

                    fanPicker.setDisplayedValues(null);
                    fanPicker.setRange(0, values.length - 1);
                    fanPicker.setDisplayedValues(values);
                }

                updateFanVisibility(newVal);
                updateInfoButtonVisibility(newVal);

                // update the fan speed for selected mode
                String modeName = modeList.getMode(newVal);
                // The mode label is mapped to its code, and the fan speed index for that code
                // becomes the fan picker value.
                String code = modeList.parsePairValue(modeName);
                int fanValue = fanSpeedSetting.parseByteValue(code);
                fanPicker.setValue(fanValue);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String jid = getActivity().getIntent().getStringExtra("SelectedJid");

                // if connected to xmpp, send messages to update fan speed/mode
                if (XmppManager.getInstance().isConnected()) {
                    // The mode is posted first. When the fan picker is shown, the speed follows
                    // 250 ms later and reads the picker value at that moment.
                    XmppManager.getInstance().sendData("POST", "UUID/erd/0x7a01", "0x7a01", modeList.getValueCode(modePicker.getValue()), jid);
                    // If fan speed is selectable on the UI
                    if (fanPicker.getVisibility() == View.VISIBLE) {
                        // The fan speed is posted shortly after the mode
                        MainThreadHelper.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                XmppManager.getInstance().sendData("POST", "UUID/erd/0x7a00", "0x7a00", fanSpeedSetting.getSpeedCode(fanPicker.getValue()), jid);
                            }
                        }, 250L);
                    }
                }

                // The screen closes whether or not anything was sent; while XMPP is disconnected
                // the choice is not sent.
                getFragmentManager().popBackStack();
            }
        });

        modeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getModeInfoTitle();
                String message = getModeInfoMessage();
                // Show auto mode Information dialog
                delegate.showAlertDialog(message, title, null);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement UserInterfaceDelegate fails here on attach rather than
        // later, when the info button is clicked.
        if (context instanceof UserInterfaceDelegate) {
            delegate = (UserInterfaceDelegate) context;
        } else {
            throw new IllegalStateException("Activity must implement UserInterfaceDelegate !");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // delegate is null once onDetach() has run.
        delegate = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // configure the action bar navigation icon
        BaseApplianceActivity activity = (BaseApplianceActivity) getActivity();
        android.support.v7.app.ActionBarDrawerToggle drawerToggle = activity.getDrawerToggle();
        drawerToggle.setDrawerIndicatorEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_chevron_left);
    }

    private String getModeInfoTitle() {
        String title = "";
        String mode = modeList.getMode(modePicker.getValue());
        if (mode.equals(modeList.autoLabel)) {
            title = getString(R.string.room_air_conditioner_smart_mode_info_popup_title);
        } else if (mode.equals(modeList.dryLabel)) {
            title = getString(R.string.room_air_conditioner_dry_mode_info_popup_title);
        }
        return title;
    }

    /**
     * Dry and auto hide the fan picker and show the not-applied label instead; the Set click then
     * sends only the mode.
     */
    private void updateFanVisibility(int index) {
        String mode = modeList.getMode(index);
        if (mode.equals(modeList.dryLabel) || mode.equals(modeList.autoLabel)) {
            fanPicker.setVisibility(View.GONE);
            notAppliedLabel.setVisibility(View.VISIBLE);
        } else {
            fanPicker.setVisibility(View.VISIBLE);
            notAppliedLabel.setVisibility(View.GONE);
        }
    }

    /**
     * The info button appears for the same two modes that hide the fan picker.
     */
    private void updateInfoButtonVisibility(int index) {
        String mode = modeList.getMode(index);
        if (mode.equals(modeList.autoLabel) || mode.equals(modeList.dryLabel)) {
            modeInfoButton.setVisibility(View.VISIBLE);
        } else {
            modeInfoButton.setVisibility(View.GONE);
        }
    }
}
