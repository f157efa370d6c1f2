/*
 * Shows a fixed setup screen for comfort appliances: a title, an illustration and guide text on
 * the shared commissioning layout, with a Next button that hands control back to the hosting
 * activity. The host reference comes from casting the activity in onAttach and is cleared in
 * onDetach, so the click handler reaches the host only while the fragment is attached.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

public class ComfortSetupFragment extends TrackedFragment {

	private CommissioningView host;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Get the view from activity_commissioning.xml
		View root = inflater.inflate(R.layout.activity_commissioning, container, false);
		TextView title = (TextView) root.findViewById(R.id.commissioning_text_title);
		title.setText(R.string.commissioning_comfort_setup_appliance_title);

		ImageView image = (ImageView) root.findViewById(R.id.commissioning_circle_image);
		// Decoded synchronously from resources each time the view is created.
		image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_comfort_setup));

		TextView content = (TextView) root.findViewById(R.id.commissioning_text_content);
		LinearLayout welcome = (LinearLayout) root.findViewById(R.id.commission_welcome);
		Button nextButton = (Button) root.findViewById(R.id.commissioning_button_next);

		content.setText(getResources().getString(R.string.commissioning_comfort_setup_appliance_content));
		// The text is set as a resolved String, then aligned to the start edge like the other
		// guide screens.
		content.setGravity(Gravity.START);

		nextButton.setText(R.string.next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				host.showNextStep();
			}
		});
		return root;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// If the activity does not implement CommissioningView, the exception is swallowed and
			// host stays null.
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
