/*
 * Shows the first commissioning step, with its body text and picture picked from the appliance
 * type saved by the select-appliance screen. It reuses the shared commissioning layout and hands
 * navigation to the hosting activity through CommissioningView, which onAttach casts and onDetach
 * clears. Pressing Next asks the host for the following step.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.utils.SessionCountdown;

public class ApplianceInfoFragment extends TrackedFragment {

	private CommissioningView host;
	private CommissioningSelectApplianceActivity.ApplianceType applianceType;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Get the view from activity_commissioning.xml
		View root = inflater.inflate(R.layout.activity_commissioning, container, false);

		TextView title = (TextView) root.findViewById(R.id.commissioning_text_title);
		title.setText(R.string.commissioning_comfort_step1_title);

		int bodyId = R.string.commissioning_comfort_step1_guide1_content;
		int drawId = R.drawable.img_comfort_step1;

		// Read here so the choice made on the previous screen is used; it is kept in a field
		// because the click handler checks it again.
		applianceType = CommissioningSelectApplianceActivity.loadSelectedAppliance(getActivity());

		// Only ComfortSplitAC swaps the text and image; every other type keeps the comfort
		// defaults set above.
		switch (applianceType) {
			case ComfortSplitAC:
				bodyId = R.string.commissioning_comfort_split_step1_guide1_content;
				drawId = R.drawable.img_comfort_split_appliance_info_label;
				break;

			default:
				// Defaults set above.
				break;
		}

		// Customize comment for appliance type
		TextView bodyComment = (TextView) root.findViewById(R.id.commissioning_text_content);
		bodyComment.setText(bodyId);

		ImageView illustration = (ImageView) root.findViewById(R.id.commissioning_circle_image);
		// Decodes the drawable synchronously into a full bitmap each time the view is created.
		illustration.setImageBitmap(BitmapFactory.decodeResource(getResources(), drawId));
		bodyComment.setGravity(Gravity.START);

		Button nextButton = (Button) root.findViewById(R.id.commissioning_button_next);
		nextButton.setText(R.string.next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				host.showNextStep();
				// The countdown starts only for ComfortSplitAC, after showNextStep has run, with
				// the arguments 10000 and 1000.
				if(applianceType == CommissioningSelectApplianceActivity.ApplianceType.ComfortSplitAC) {
					SessionCountdown.startCountdown(10000L, 1000L);
				}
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

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}
}
