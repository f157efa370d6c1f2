/*
 * Lets the user pick an air conditioner mode and fan speed on two pickers and send both to the
 * appliance. onCreateView reads the current mode and fan-speed attributes for the selected
 * appliance, and initPickers loads them into the pickers. Each mode change rebuilds the fan list,
 * which loses its first entry in fan-only mode. The Set button posts the mode, then the fan speed
 * after a short delay, and closes the screen.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.cluster.FanModeSetting;
import com.ge.haierapp.attribute.cluster.FanSpeedSetting;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.viewUtility.StyledNumberPicker;

import java.util.ArrayList;
import java.util.Collections;

public class ModeFanSettingFragment extends TrackedFragment {

	@SuppressWarnings("unused")
	private static final String TAG = ModeFanSettingFragment.class.getSimpleName();

	/**
	 * Scratch list that refreshFanOptions reuses to build the trimmed fan labels; it is cleared on
	 * each use.
	 */
	private final ArrayList<String> fanOptions = new ArrayList<>();
	private static final String[] EMPTY_STRING_ARRAY = new String[0];
	private StyledNumberPicker modePicker, fanPicker;
	FanModeSetting modeErd;
	FanSpeedSetting fanErd;
	private Button setButton ;

	/**
	 * Needs modeErd, fanErd and both pickers, so it can only run after onCreateView has looked
	 * them up. The full fan list must be on the picker before refreshFanOptions runs, because that
	 * method trims whatever the fan picker currently shows.
	 */
	private void initPickers() {
		String[] modes = modeErd.getModes();
		modePicker.setRange(0, modeErd.getModes().length - 1);
		modePicker.setWrapSelectorWheel(false);
		modePicker.setDisplayedValues(modes);
		modePicker.setValue(modeErd.selectedIndex());

		String[] fanSpeed = fanErd.getSpeeds();
		fanPicker.setRange(0, fanSpeed.length - 1);
		fanPicker.setWrapSelectorWheel(false);
		fanPicker.setDisplayedValues(fanSpeed);
		fanPicker.setValue(fanErd.selectedIndex());

		refreshFanOptions();
	}

	/**
	 * Returns true only when the chosen mode is fan-only and the list was trimmed. The range
	 * starts at 1 so picker values keep their original indexes. With four speeds, the three
	 * remaining labels cover values 1 to 3, and value 1 still shows the entry that was at index 1.
	 */
	private boolean refreshFanOptions() {
		boolean retValue = false;
		int selectedMode = modePicker.getValue();
		String modeValue = modeErd.getModes()[selectedMode];
		if (modeValue.equals(modeErd.fanOnlyLabel)) {
			String[] fanSpeedValues = fanPicker.getDisplayedValues();

			// fan-only mode: drop the first fan speed option
			fanOptions.clear();
			Collections.addAll(fanOptions, fanSpeedValues);
			fanOptions.remove(0);
			String[] fanOption = fanOptions.toArray(EMPTY_STRING_ARRAY);

			// The labels are cleared before the range changes, so the old array is never paired
			// with the new range.
			fanPicker.setDisplayedValues(null);
			fanPicker.setRange(1, fanOption.length);
			fanPicker.setDisplayedValues(fanOption);
			retValue = true;
		}
		return retValue;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(String.format("%s & %s", getString(R.string.wac_mode_status), getString(R.string.wac_fan_status)));
		View view = inflater.inflate(R.layout.fragment_airconditioner_mode_fan_setting, container, false);
		modePicker =  (StyledNumberPicker) view.findViewById(R.id.mode_setting_picker);
		fanPicker = (StyledNumberPicker) view.findViewById(R.id.fan_setting_picker);
		setButton =(Button) view.findViewById(R.id.setButton);
		String jid= getActivity().getIntent().getStringExtra("SelectedJid");
		modeErd = (FanModeSetting) AttributeValue.parseAttribute(jid, "0x7a01");
		fanErd = (FanSpeedSetting) AttributeValue.parseAttribute(jid, "0x7a00");

		initPickers();
		modePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Restore the full fan speed list unless fan-only mode trimmed it
				if (!refreshFanOptions()){
					String[] fanSpeedValues = fanErd.getSpeeds();
					fanPicker.setDisplayedValues(null);
					fanPicker.setRange(0, fanSpeedValues.length - 1);
					fanPicker.setDisplayedValues(fanSpeedValues);
				}

				// The new mode's byte value is passed to the fan attribute, which gives the fan
				// speed shown for that mode.
				String newValue = modeErd.parseByteValue(modeErd.getModes()[newVal]);
				int selectedFanValue = fanErd.parseByteValue(newValue);
				fanPicker.setValue(selectedFanValue);
			}
		});

		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String jid = getActivity().getIntent().getStringExtra("SelectedJid");
				// Nothing is sent while offline, but the screen still closes below.
				if( XmppManager.getInstance().isConnected()){
					XmppManager.getInstance().sendData("POST", "UUID/erd/0x7a01", "0x7a01", modeErd.getCode(modePicker.getValue()), jid);
					// The fan speed is posted 250 ms after the mode through the button's handler,
					// and it reuses the jid captured above.
					setButton.getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							XmppManager.getInstance().sendData("POST", "UUID/erd/0x7a00", "0x7a00", fanErd.getSpeedCode(fanPicker.getValue()), jid);
						}
					}, 250L);
				}
				getFragmentManager().popBackStack();
			}
		});

		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
		BaseApplianceActivity ctx = (BaseApplianceActivity) getActivity();
		android.support.v7.app.ActionBarDrawerToggle drawerToggle = ctx.getDrawerToggle();
		// Swaps the drawer icon for a back chevron while this screen is shown.
		drawerToggle.setDrawerIndicatorEnabled(false);
		ctx.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		drawerToggle.setHomeAsUpIndicator(R.drawable.ic_action_chevron_left);
	}
}
