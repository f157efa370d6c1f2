/*
 * Shows one of three split-AC setup screens on the shared commissioning layout, picked by a screen
 * order stored in the fragment arguments. newInstance writes that order, and onCreateView reads it
 * to choose the guide text and image. Next hands control back to the host activity, which onAttach
 * casts to CommissioningView and onDetach clears.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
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

public class SplitAcSetupFragment extends TrackedFragment {
	private CommissioningView host;

	/**
	 * newInstance constructor for creating fragment with arguments
	 */
	public static SplitAcSetupFragment newInstance(int screenOrder) {
		SplitAcSetupFragment fragment = new SplitAcSetupFragment();
		Bundle args = new Bundle();
		args.putInt("key_screen_order", screenOrder);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Retrieve screen order from arguments
		int screenOrder = getArguments().getInt("key_screen_order");
		String content = "";
		int drawableId = R.drawable.img_comfort_split_ac_setup;

		// Get the view from activity_commissioning.xml
		View root = inflater.inflate(R.layout.activity_commissioning, container, false);
		TextView title = (TextView) root.findViewById(R.id.commissioning_text_title);
		title.setText(R.string.commissioning_comfort_setup_appliance_title);

		TextView bodyComment = (TextView) root.findViewById(R.id.commissioning_text_content);
		LinearLayout welcome = (LinearLayout) root.findViewById(R.id.commission_welcome);
		Button nextButton = (Button) root.findViewById(R.id.commissioning_button_next);

		// Change content based on screen order
		switch (screenOrder) {
			case 0:
				content = getResources().getString(R.string.commissioning_comfort_split_ac_setup_appliance_content_first);
				break;
			case 1:
				content = getResources().getString(R.string.commissioning_comfort_split_ac_setup_appliance_content_second);
				drawableId = R.drawable.img_comfort_split_ac_setup_second;
				break;
			case 2:
				content = getResources().getString(R.string.commissioning_comfort_split_ac_setup_appliance_content_third);
				drawableId = R.drawable.img_comfort_split_ac_setup_third;
				break;
		}

		bodyComment.setText(content);
		ImageView icon = (ImageView) root.findViewById(R.id.commissioning_circle_image);
		// Glide loads the drawable by resource id into the icon, tied to this fragment's
		// lifecycle, instead of decoding it on the spot.
		com.bumptech.glide.Glide.with(this).load(Integer.valueOf(drawableId)).into(icon);
		bodyComment.setGravity(Gravity.START);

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
			// An activity that does not implement CommissioningView leaves host null.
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
