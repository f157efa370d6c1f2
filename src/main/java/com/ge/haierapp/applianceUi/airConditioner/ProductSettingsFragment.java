/*
 * Shows the temperature unit of the selected appliance and lets the user switch it between
 * Fahrenheit and Celsius. The unit comes from the appliance property "0x0007" in ApplianceManager.
 * It is refreshed on resume and on incoming XMPP cache or publish messages. It is changed through
 * a list dialog that is offered only while the appliance reports that it is on; otherwise an info
 * dialog is shown.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.cluster.OnOffState;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.viewUtility.ListChoiceDialog;
import com.ge.haierapp.viewUtility.MessageDialog;

public class ProductSettingsFragment extends TrackedFragment {
	private OnOffState appliance;
	private TextView temperatureUnitText;

	private String jid = "";
	private MessageDialog unitDialog = null;

	/**
	 * "00" shows °F and any other non-empty value shows °C; an empty value leaves the text
	 * unchanged.
	 */
	private void updateTemperatureUnitText(){
		String temperatureUnit = ApplianceManager.getInstance().getPropertyFor(jid, "0x0007");
		if(!temperatureUnit.equals("")) {
			if(temperatureUnit.equals("00")){
				temperatureUnitText.setText(" °F");
			}else{
				temperatureUnitText.setText(" °C");
			}
		}
	}

	private XmppListener xmppListener = new XmppListener() {
		@Override
		public void onReceivedData(XmppDataResponse dataResponse) {
			// Only messages whose URI contains "cache", or whose method is publish in any case,
			// trigger a refresh.
			if(dataResponse.getUri().contains("cache")||dataResponse.getMethod().toLowerCase().equals("publish")) {
				updateTemperatureUnitText();
			}
		}
	};

	private void showUnitInfoDialog(){

		// The null check stops a second tap from opening another dialog; OK clears the field so a
		// later tap can show it again.
		if(unitDialog== null) {
			unitDialog = new MessageDialog(getActivity(), "", getString(R.string.air_conditioner_temp_unit_change_info_message), getString(R.string.air_conditioner_filter_notification_status_ok), new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(com.afollestad.materialdialogs.MaterialDialog materialDialog) {
					unitDialog.dismiss();
					unitDialog = null;
				}
			});
			unitDialog.show();
		}
	}

	private void showUnitPicker(){
		// Preselects row 0 for "00" and row 1 otherwise, which matches the codes written below.
		int selectedPosition = ApplianceManager.getInstance().getPropertyFor(jid, "0x0007").equals("00") ? 0 : 1;
		new ListChoiceDialog(getActivity(), R.string.popup_temperature_unit, R.array.array_temperature_unit, selectedPosition, R.string.popup_button_OK, new com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice() {
			@Override
			public boolean onSelection(com.afollestad.materialdialogs.MaterialDialog materialDialog, View view, int selectedPosition, CharSequence charSequence) {
				if(selectedPosition == 0) {
					ApplianceManager.getInstance().setPropertyAndPublish(jid, "0x0007", "00");
					// The label is updated right away instead of waiting for the published change
					// to come back.
					temperatureUnitText.setText(" °F");
				} else {
					ApplianceManager.getInstance().setPropertyAndPublish(jid, "0x0007", "01");
					temperatureUnitText.setText(" °C");
				}
				return true;
			}
		}).show();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.nav_menu_item_product_settings);
		View view = inflater.inflate(R.layout.fragment_airconditioner_product_settings, container, false);
		Typeface demiBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-Medium.ttf");
		jid = getActivity().getIntent().getStringExtra("SelectedJid");
		RelativeLayout temperatureUnit = (RelativeLayout) view.findViewById(R.id.layoutTemperature);
		temperatureUnitText = (TextView) view.findViewById(R.id.temperatureUnit);

		temperatureUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The on/off attribute is read at tap time, so the choice reflects the latest
				// state.
				appliance = (OnOffState) AttributeValue.parseAttribute(jid, "0x7a0f");
				if(!appliance.isOn()){
						showUnitInfoDialog();
				} else {
					showUnitPicker();
				}
			}
		});
		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
		updateTemperatureUnitText();
		// Registered here and removed in onPause(), so the listener is only active between the two.
		XmppManager.getInstance().addListener(xmppListener);
	}

	@Override
	public void onPause(){
		super.onPause();
		XmppManager.getInstance().removeListener(xmppListener);
	}

}
