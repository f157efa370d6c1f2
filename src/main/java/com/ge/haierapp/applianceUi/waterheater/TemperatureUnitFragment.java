/*
 * Shows and changes the water heater's temperature unit, stored in property 0x0007 of the
 * appliance in the intent's "SelectedJid" extra. The label shows °F for "00" and °C for any other
 * non-empty value. Tapping the row opens a single-choice dialog that publishes the choice. While
 * the fragment is resumed, an XMPP listener rereads the property on cache or publish messages.
 */
package com.ge.haierapp.applianceUi.waterheater;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.viewUtility.ListChoiceDialog;

public class TemperatureUnitFragment extends TrackedFragment {

	private String applianceJid = "";

	private TextView temperatureUnitText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							Bundle savedInstanceState) {

		getActivity().setTitle(R.string.nav_menu_item_product_settings);
		
       	View v = inflater.inflate(R.layout.fragment_airconditioner_product_settings, container, false);
       
       	Typeface robotoMediumTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-Medium.ttf");
       	
       	applianceJid = getActivity().getIntent().getStringExtra("SelectedJid");
       	
       	RelativeLayout layoutTemperature= (RelativeLayout)v.findViewById(R.id.layoutTemperature);
       	temperatureUnitText=(TextView)v.findViewById(R.id.temperatureUnit);
       	
       	layoutTemperature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTemperatureUnitDialog();
			}
		});
		
		return v;
	}

	/**
	 * The label is refreshed before the listener is added. The listener is removed again in onPause(),
	 * so updates reach this fragment only between onResume() and onPause().
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshTemperatureUnit();
		XmppManager.getInstance().addListener(xmppListener);
	}

	@Override
	public void onPause(){
		super.onPause();
		XmppManager.getInstance().removeListener(xmppListener);
	}	
	
	private void showTemperatureUnitDialog(){
		
		int temperatureFlag=0;
		String temperatureStr=ApplianceManager.getInstance().getPropertyFor(applianceJid, "0x0007");
		
		// "00" preselects item 0 (°F); any other value, including "", preselects item 1.
		if(temperatureStr.equals("00")){
			temperatureFlag=0;
		} else {
			temperatureFlag=1;
		}
		
		ListChoiceDialog dialog = new ListChoiceDialog(getActivity(), R.string.popup_temperature_unit,  R.array.array_temperature_unit, temperatureFlag, 
				R.string.popup_button_OK, new MaterialDialog.ListCallbackSingleChoice(){
					@Override
					public boolean onSelection(MaterialDialog dialog, View itemView, int position,
									CharSequence text) {
						// Item 0 writes "00" and item 1 writes "01". The label is set at once
						// rather than waiting for the publish to come back through the listener.
						if(position==0){
							ApplianceManager.getInstance().setPropertyAndPublish(applianceJid, "0x0007", "00");
							temperatureUnitText.setText(" °F");
						} else {
							ApplianceManager.getInstance().setPropertyAndPublish(applianceJid, "0x0007", "01");
							temperatureUnitText.setText(" °C");
						}
						return true;
					}
				}
				);
		
		dialog.show();
		
	}
	
	private void refreshTemperatureUnit(){
		String temperature=ApplianceManager.getInstance().getPropertyFor(applianceJid, "0x0007");
		
		// An empty property leaves the label as it is.
		if(temperature.equals("")){
		} else {
			if(temperature.equals("00")){
				temperatureUnitText.setText(" °F");
			} else {
				temperatureUnitText.setText(" °C");
			}
		}
	}
	
	private XmppListener xmppListener = new XmppListener(){
		@Override
		public void onReceivedData(XmppDataResponse response){
			// Refreshes on any URI containing "cache" or any method equal to "publish" ignoring
			// case; all other messages are ignored.
			if (response.getUri().contains("cache") || response.getMethod().toLowerCase().equals("publish")) {
				refreshTemperatureUnit();
			}
		}
	};
}
