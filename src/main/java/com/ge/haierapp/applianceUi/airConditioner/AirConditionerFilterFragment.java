/*
 * Shows an air conditioner's filter status as text and refreshes it when the XMPP connection
 * reports new data. onCreateView inflates the layout, keeps the status TextView and fills it once
 * through updateStatus. While the fragment is resumed, xmppListener is registered with the shared
 * XmppManager and calls updateStatus again for matching messages. updateStatus reads the selected
 * device id from the hosting activity's intent and parses attribute "0x7a04" for it.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.cluster.FilterStatusSetting;
import com.ge.haierapp.base.TrackedFragment;

public class AirConditionerFilterFragment extends TrackedFragment {

	private TextView statusText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getActivity().setTitle(getString(R.string.nav_menu_item_filter));

		View view = inflater.inflate(R.layout.fragment_airconditioner_filter, container, false);
		statusText = (TextView)view.findViewById(R.id.textStatus);

		updateStatus();

		return view;

	}
	/**
	 * Refreshes when the URI contains "cache" or the method equals "publish" in any letter case;
	 * every other response is ignored.
	 */
	private XmppListener xmppListener = new XmppListener() {
		@Override
		public void onReceivedData(XmppDataResponse xmppDataResponse) {

			if (xmppDataResponse.getUri().contains("cache")
					|| xmppDataResponse.getMethod().toLowerCase().equals("publish")) {

				updateStatus();

			}

		}
	};

	/**
	 * Writes to statusText, so it must run after onCreateView; the listener is registered only
	 * from onResume, which comes later.
	 */
	private void updateStatus() {


		String jid = getActivity().getIntent().getStringExtra("SelectedJid");
		FilterStatusSetting temperatureSetting = (FilterStatusSetting) AttributeValue.parseAttribute(jid, "0x7a04");

		statusText.setText(temperatureSetting.value);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Added here and removed in onPause(); the two calls must stay paired so the listener is not
		// left registered.
		XmppManager.getInstance().addListener(xmppListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		XmppManager.getInstance().removeListener(xmppListener);
	}

}
