/*
 * Renders one fixed page: the shared show-me-how layout filled with the image and text for step 4.
 * It keeps no state and does not use the host activity, so it only needs its resources to exist.
 */
package com.ge.haierapp.commissioning.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;

public class ShowMeHowStep4Fragment extends TrackedFragment {
	//*************************************************************
	// METHODS, LifeCycle
	//*************************************************************
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup parent;
		ImageView image;
		TextView text;
		
		// Inflated without attaching; the container attaches the returned view.
		parent = (ViewGroup)inflater.inflate(R.layout.fragment_showmehow_page, container, false);

		image = (ImageView)parent.findViewById(R.id.show_me_how_circle_image);
		// The bitmap is decoded again on each view creation.
		image.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_cx_ce5_5));
		
		text = (TextView)parent.findViewById(R.id.show_me_how_text_content);
		text.setText(R.string.commissioning_captouch_show_me_how_step4_content);
		
		return parent;
	}

}
