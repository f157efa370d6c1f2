/*
 * Shows a welcome animation and a Next button that is enabled on resume only when the host already
 * has a provisioning token. Attaching resets the host's connection progress. Resuming either
 * enables Next or disables it and starts connectivity watching, and pausing stops watching and
 * token fetching. The public setNextEnabled, showPopup and dismissPopup let outside code change
 * the button and the error popup.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.viewUtility.FrameAnimWelcome;
import com.ge.haierapp.viewUtility.MessageDialog;

public class WelcomeFragment extends TrackedFragment {
	
	private CommissioningView host;
	private MessageDialog popup;
	private Button nextButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent;
		TextView text;
		FrameAnimWelcome welcomeAnimation;
		
		parent = inflater.inflate(R.layout.activity_commissioning_welcome2, container, false);
		welcomeAnimation = (FrameAnimWelcome)parent.findViewById(R.id.commission_welcome_page_anim);
		text = (TextView)parent.findViewById(R.id.commission_welcome_contents);
		nextButton = (Button)parent.findViewById(R.id.commission_welcome_button);
		
		text.setText(R.string.commissioning_captouch_welcome_content);
		
		setNextEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				host.showNextStep();
			}
		});
		
		popup = new MessageDialog(getContext(),
				R.string.popup_modelNumberOops, 
				R.string.popup_welcome_oops_contents, 
				R.string.popup_button_OK, 
				null);
		welcomeAnimation.showRings();
		
		return parent;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			host = (CommissioningView)getActivity();
			// Runs on each attach, so every new attach starts with reset progress.
			host.resetConnectionProgress();
		} catch (ClassCastException e) {
		
		}
	}
	
	/**
	 * Uses nextButton, so it only works after onCreateView has run.
	 */
	public void setNextEnabled(boolean enabled) {
		nextButton.setEnabled(enabled);
	}
	
	public void showPopup() {
		// Skips showing when the dialog is already visible, so repeated calls do not stack it.
		if (!popup.isShowing()) {
			popup.show();
		}
	}
	
	public void dismissPopup() {
		if (popup != null) {
			popup.dismiss();
			// The field is nulled after dismissing, so later dismissPopup calls do nothing.
			popup = null;
		}
	}
	
	@Override
	public void onDestroyView() {
		host = null;
		super.onDestroyView();
	}
	
	@Override
	public void onStop() {
		dismissPopup();
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With no token yet, Next stays off and the host is asked to watch connectivity; otherwise
		// Next is enabled at once.
		if (host.getProvisioningToken().isEmpty()) {
			setNextEnabled(false);
			host.watchConnectivity();
		} else {
			setNextEnabled(true);
		}
	}
	
	@Override
	public void onPause() {
	    // Stops watching and token fetching on every pause, whichever branch onResume took.
	    host.stopWatchingConnectivity();
	    host.stopFetchingProvisioningToken();
	    super.onPause();
	}
	
}
