/*
 * Collects the home network passphrase and hands it to the hosting CommissioningView before
 * advancing. The Next button starts disabled and is checked again by updateNextButton after each
 * text change. Tapping the password row or its label focuses the field and raises the soft
 * keyboard.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

public class HomeNetworkPasswordFragment extends TrackedFragment {
	private CommissioningView host;
	private EditText passwordInput;
	private Button nextButton;
	
	/**
	 * Requires at least 4 characters only when the host's security mode is "Disabled"; for any
	 * other mode the minimum is 0. With a minimum of 0 the first edit enables Next, and it stays
	 * enabled even if the field is cleared: typing "a" and then deleting it leaves length 0, which
	 * is not below 0. Does nothing while host is null.
	 */
	private void updateNextButton() {
		if (host != null) {
			int requiredLength = 0;
			if (host.getHomeSecurityMode().equals("Disabled")) {
				requiredLength = 4;
			}
			String input = "";
			if (passwordInput != null) {
				input = passwordInput.getText().toString();
			}
			if (input.length() < requiredLength) {
				nextButton.setEnabled(false);
			} else {
				nextButton.setEnabled(true);
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent;
		Bundle args;
		TextView text;
		String title;
		
		parent = inflater.inflate(R.layout.activity_commissioning_home_network_password, container, false);
		title = getResources().getString(R.string.commissioning_captouch_step3_title);
		args = getArguments();
		if (args != null) {
			String str = args.getString("PARAMETER_TITLE");
			if (!str.isEmpty()) {
				title = str;
			}
		}
		text = (TextView)parent.findViewById(R.id.commissioning_text_title);
		text.setText(title);
		
		text = (TextView)parent.findViewById(R.id.commissioning_text_content);
		text.setText(R.string.commissioning_captouch_step3_network_password_content);
		
		passwordInput = (EditText)parent.findViewById(R.id.commissioning_ap_password_input);
		
		nextButton = (Button)parent.findViewById(R.id.commissioning_button_next);
		nextButton.setText(R.string.commissioning5of5_Button);
		// Stays disabled until the first text change, since updateNextButton is only run from the
		// text watcher.
		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = passwordInput.getText().toString();
				if (text == null) {
					text = "";
				}
				// The passphrase is stored on the host before showNextStep, so it is already set
				// when the step changes.
				host.setHomePassphrase(text);
				host.showNextStep();
			}
		});
		
		passwordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				updateNextButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		});
		
		// Shared by the surrounding layout and the label, so a tap anywhere on the row focuses the
		// field and requests the keyboard.
		View.OnClickListener passwordFocusListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				passwordInput.requestFocus();
				android.support.v4.app.FragmentActivity a = getActivity();
				getContext();
				InputMethodManager imm = (InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
			}
		}; 
		
		LinearLayout passwordInputLayout = (LinearLayout)parent.findViewById(R.id.commissioning_ap_password_layout);
		passwordInputLayout.setOnClickListener(passwordFocusListener);
		TextView passwordText = (TextView)parent.findViewById(R.id.commissioning_text_ap_password);
		passwordText.setOnClickListener(passwordFocusListener);
		
		return parent;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			host = (CommissioningView)getActivity();
		} catch (ClassCastException e) {
		
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so updateNextButton stops acting once the view is gone.
		host = null;
	}
}
