/*
 * Collects a home Wi-Fi network that the user enters by hand, as a name, a security type and a
 * password, and hands them to the commissioning host when Next is pressed. A security type can be
 * chosen from a spinner backed by a string array or from a list of fixed WifiNetworkInfo entries;
 * both paths set the same securityMode string and password flag. Three public flags, updated by
 * the text watchers and the two selection listeners, are combined in updateNextButton. Next is
 * enabled only when a name is present, a security type is chosen and the password rule holds.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ge.commonframework.dataModel.WifiNetworkInfo;
import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.commissioning.adapter.WifiNetworkAdapter;
import com.ge.haierapp.viewUtility.FontStyler;
import com.ge.haierapp.viewUtility.MessageDialog;

import java.util.ArrayList;

public class OtherNetworkFragment extends TrackedFragment {

	private CommissioningView host;
	private Button nextButton;
	private Spinner securitySpinner;

	/**
	 * These flags are recomputed by their listeners and read only in updateNextButton, which each
	 * listener calls after changing one.
	 */
	public boolean hasNetworkName = false;
	public boolean hasSecurityChosen = false;
	public boolean passwordValid = false;

	private EditText networkNameInput;
	private EditText passwordInput;
	private ArrayList<WifiNetworkInfo> networkList = new ArrayList<>();
	private ArrayAdapter<WifiNetworkInfo> networkAdapter;

	/**
	 * Entries for the seven fixed rows of the security list; each ssid is set to a display label
	 * and each securityMode to the value later sent to the host.
	 */
	private WifiNetworkInfo openNetwork = new WifiNetworkInfo();
	private WifiNetworkInfo wepNetwork = new WifiNetworkInfo();
	private WifiNetworkInfo wpaAesNetwork = new WifiNetworkInfo();
	private WifiNetworkInfo wpaTkipNetwork = new WifiNetworkInfo();
	private WifiNetworkInfo wpa2AesNetwork = new WifiNetworkInfo();
	private WifiNetworkInfo wpa2TkipNetwork = new WifiNetworkInfo();
	private WifiNetworkInfo wpa2MixedNetwork = new WifiNetworkInfo();

	/**
	 * Holds the mode string last picked through either selector. It starts empty, so
	 * hasSecurityChosen stays false until a real pick is made.
	 */
	private String securityMode = "";

	/**
	 * Builds the dropdown row for a spinner position. The hint row at 0 and the row at
	 * selectedPosition become zero-height disabled TextViews, so they do not show in the open
	 * list. Other rows reuse the view from the default adapter, styled with the app font.
	 */
	private View createSpinnerItemView(int position, View convertView,
									   ViewGroup parent, Context context, View v, int selectedPosition) {
		TextView tv;
		if (position == 0) {
			tv = new TextView(context);
			tv.setHeight(0);
			tv.setEnabled(false);
		} else if (position == selectedPosition) {
			tv = new TextView(context);
			tv.setHeight(0);
			tv.setEnabled(false);
		} else {
			tv = (TextView) v;
		}
		parent.setVerticalScrollBarEnabled(false);
		FontStyler.applyFont(getContext(), tv);
		return tv;
	}

	/**
	 * Builds the closed-spinner view: position 0 shows the given hint in grey with a leading
	 * space, and any other position reuses the default view. Both get the app font at text size
	 * 18.
	 */
	private View createSpinnerHintView(int position, View convertView,
									   ViewGroup parent, Context context, View v, String hint) {
		TextView tv;
		if (position == 0) {
			tv = new TextView(context);
			tv.setText(" " + hint);
			tv.setTextColor(getResources().getColor(R.color.grey));
		} else {
			tv = (TextView) v;
		}
		FontStyler.applyFont(getContext(), tv);
		tv.setTextSize(18);
		return tv;
	}

	/**
	 * Fills the list in fixed order, indices 0 to 6, from no security to WPA2 mixed. These entries
	 * carry the same mode strings that the spinner maps at positions 1 to 7.
	 */
	private void populateNetworkList() {
		openNetwork.setSsid(getString(R.string.wac_schedule_status_none));
		openNetwork.setSecurityMode("Disabled");
		networkList.add(0, openNetwork);

		wepNetwork.setSsid("WEP");
		wepNetwork.setSecurityMode("WEP");
		networkList.add(1, wepNetwork);

		wpaAesNetwork.setSsid("WPA(AES)");
		wpaAesNetwork.setSecurityMode("WPA_AES_PSK");
		networkList.add(2, wpaAesNetwork);

		wpaTkipNetwork.setSsid("WPA(TKIP)");
		wpaTkipNetwork.setSecurityMode("WPA_TKIP_PSK");
		networkList.add(3, wpaTkipNetwork);

		wpa2AesNetwork.setSsid("WPA2(AES)");
		wpa2AesNetwork.setSecurityMode("WPA2_AES_PSK");
		networkList.add(4, wpa2AesNetwork);

		wpa2TkipNetwork.setSsid("WPA2(TKIP)");
		wpa2TkipNetwork.setSecurityMode("WPA2_TKIP_PSK");
		networkList.add(5, wpa2TkipNetwork);

		wpa2MixedNetwork.setSsid("WPA2(Mixed)");
		wpa2MixedNetwork.setSecurityMode("WPA2_MIXED_PSK");
		networkList.add(6, wpa2MixedNetwork);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Get the view from activity_commissioning_other_network.xml
		View root = inflater.inflate(R.layout.activity_commissioning_other_network, container, false);

		String mTitle = getResources().getString(R.string.commissioning_captouch_step3_title);

		// Arguments, when given, are expected to carry a PARAMETER_TITLE string; an empty one
		// keeps the default step title.
		if(getArguments() != null) {
			Bundle args = getArguments();
			String title = args.getString("PARAMETER_TITLE");
			if(title.isEmpty() == false){
				mTitle = title;
			}
		}

		TextView title = (TextView) root.findViewById(R.id.commissioning_text_title);
		title.setText(mTitle);

		networkNameInput = (EditText) root.findViewById(R.id.commissioning_other_network_name);
		networkNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text counts as a name, so whitespace-only input also passes.
				if (TextUtils.isEmpty(s.toString()) == false) {
					hasNetworkName = true;
				} else {
					hasNetworkName = false;
				}
				updateNextButton();
			}
		});

		KeyboardDismissListener keyboardEventListener = new KeyboardDismissListener();
		networkNameInput.setOnFocusChangeListener(keyboardEventListener);

		final ListView networkListView = (ListView) root.findViewById(R.id.commissioning_security_list);
		securitySpinner = (Spinner) root.findViewById(R.id.commissioning_other_network_security);
		final String[] dataset = getResources().getStringArray(R.array.network_security);
		ArrayAdapter<String> securityAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, dataset) {
			// Passed to createSpinnerItemView to pick which row to hide; nothing here changes it,
			// so it stays 0, the hint row.
			private int selectedPosition = 0;

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				return createSpinnerItemView(position, convertView, parent,
						getContext(), super.getDropDownView(position, null, parent),
						selectedPosition);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return createSpinnerHintView(position, convertView, parent,
						getContext(), super.getView(position, convertView, parent),
						"Select security type");
			}

		};

		// Runs before the list adapter is made, so the adapter starts with all seven entries.
		populateNetworkList();
		securityAdapter.setDropDownViewResource(R.layout.adapter_security_type_list_view);
		securitySpinner.setAdapter(securityAdapter);
		securitySpinner.setOnItemSelectedListener(securitySelectionListener);
		// Position 0 is the hint, so the spinner starts by showing the hint with no mode mapped.
		securitySpinner.setSelection(0);

		networkAdapter = new WifiNetworkAdapter(getActivity(), networkList);
		networkListView.setAdapter(networkAdapter);
		networkListView.setOnItemClickListener(new NetworkItemClickListener());

		passwordInput = (EditText) root.findViewById(R.id.commissioning_other_password);
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence s, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String password = s.toString();
				// The rule is more than 4 characters, so "abcd" fails and "abcde" passes. With
				// mode Disabled any password passes, even an empty one.
				passwordValid = password.length() > 4 || securityMode.equals("Disabled");
				updateNextButton();
			}
		});

		nextButton = (Button) root.findViewById(R.id.commissioning_button_next);
		nextButton.setText(R.string.commissioning5of5_Button);
		// Starts disabled; only updateNextButton turns it on.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = networkNameInput.getText().toString();
				String pwdText = passwordInput.getText().toString();

				pwdText = pwdText == null ? "" : pwdText;

				// The host receives the name, passphrase and mode before it is told to move on, so
				// the next step can read them.
				host.setHomeSsid(name);
				host.setHomePassphrase(pwdText);
				host.setHomeSecurityMode(securityMode);
				host.showNextStep();
			}
		});
		return root;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			host = (CommissioningView) getActivity();
		} catch (ClassCastException e) {
			// activity is not a commissioning host
		}
	}

	public void updateNextButton() {
		boolean enabled = false;
		// All three conditions must hold. For example, a name and WPA2 mode with a four-character
		// password keeps Next disabled.
		if (hasNetworkName == true && hasSecurityChosen == true && passwordValid == true) {
			enabled = true;
		}
		nextButton.setEnabled(enabled);
	}

	public class NetworkItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int location, long l) {
			// Clears every entry's selected mark, so only the tapped entry stays marked after the
			// adapter refresh.
			for (int index = 0; index < networkAdapter.getCount(); index++) {
				WifiNetworkInfo wni = networkAdapter.getItem(index);
				wni.setSelected(false);
			}
			WifiNetworkInfo network = networkAdapter.getItem(location);
			network.setSelected(true);
			networkAdapter.notifyDataSetChanged();
			hasSecurityChosen = true;
			securityMode = networkAdapter.getItem(location).getSecurityMode();
			// Disabled and WEP both show the same open-network dialog here, while the spinner path
			// uses a different message for Disabled.
			if (securityMode.equals("Disabled") ||
					securityMode.equals("WEP")) {
				MessageDialog securityDialog = new MessageDialog(getContext(),
						R.string.popup_OpenNetwork,
						R.string.popup_OpenNetwork_contents,
						R.string.popup_button_OK,
						null);
				securityDialog.show();
				// An open network needs no password. WEP clears the flag, so a password must be
				// typed after this pick. Other modes check the password already typed.
				if (securityMode.equals("Disabled")) {
					passwordValid = true;
				} else {
					passwordValid = false;
				}
			} else {
				passwordValid = passwordInput.getText().length() > 4;
			}
			updateNextButton();
		}
	}

	private AdapterView.OnItemSelectedListener securitySelectionListener = new AdapterView.OnItemSelectedListener() {
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Position 0 is the hint row: no mode is mapped and hasSecurityChosen is left as it is,
		// but the password check below still runs with the current mode.
		if (pos != 0) {
			securitySpinner.requestFocus();
			hasSecurityChosen = true;
			int color = getResources().getColor(R.color.commissioning_content_text_color);
			// The first child is the closed spinner's own view; recoloring it replaces the grey
			// used for the hint.
			TextView tv = (TextView) parent.getChildAt(0);
			tv.setTextColor(color);

			// Positions 1 to 7 map to the same mode strings as list entries 0 to 6; for example,
			// position 5 gives WPA2_AES_PSK.
			switch (pos) {
				case 1:
					securityMode = "Disabled";
					break;
				case 2:
					securityMode = "WEP";
					break;
				case 3:
					securityMode = "WPA_AES_PSK";
					break;
				case 4:
					securityMode = "WPA_TKIP_PSK";
					break;
				case 5:
					securityMode = "WPA2_AES_PSK";
					break;
				case 6:
					securityMode = "WPA2_TKIP_PSK";
					break;
				case 7:
					securityMode = "WPA2_MIXED_PSK";
					break;
				default:
					break;
			}
		}
		if (securityMode != null) {
			if (securityMode.equals("Disabled") ||
					securityMode.equals("WEP")) {
				int message;
				// The spinner shows a non-secure warning for Disabled and the open-network text
				// for WEP, both under the open-network title.
				if (securityMode.equals("Disabled")) {
					message = R.string.popup_NonSecureNetwork_contents;
				} else {
					message = R.string.popup_OpenNetwork_contents;
				}
				MessageDialog securityDialog = new MessageDialog(getContext(),
						R.string.popup_OpenNetwork,
						message,
						R.string.popup_button_OK,
						null);
				securityDialog.show();
			}
			// "Disabled" always passes the password rule. Other modes check the password already
			// typed.
			passwordValid = securityMode.equals("Disabled") || passwordInput.getText().length() > 4;
			updateNextButton();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

		}
	};

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no activity reference while detached.
		host = null;
	}

	private class KeyboardDismissListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only the name field uses this listener, so any other id falls through without
			// action.
			switch (v.getId()) {
				case R.id.commissioning_other_network_name:
					if (hasFocus == false) {
						// hide the keyboard once the name field loses focus
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						// Uses the field's window token, so the keyboard hides whenever focus
						// moves off the name field.
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					break;
				default:
					break;
			}
		}
	}
}
