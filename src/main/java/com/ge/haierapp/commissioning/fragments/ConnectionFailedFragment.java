/*
 * Builds the split-AC connection-failed screen: guide text whose '!' characters become small
 * circle icons, a region-specific support contact block with tappable phone numbers and web links,
 * and a Retry button. The country code saved in local data picks which contact strings are
 * appended. Retry calls showNextStep on the host activity, which onAttach casts to
 * CommissioningView and onDetach clears.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

public class ConnectionFailedFragment extends TrackedFragment {


	private CommissioningView host;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// Get the view from fragment_commissioning_split_connection_failed.xml
		View root = inflater.inflate(R.layout.fragment_commissioning_split_connection_failed, container, false);

		String temp = getString(R.string.commissioning_comfort_split_fail_body);
		SpannableString spanString = new SpannableString(temp);
		Drawable d = getResources().getDrawable(R.drawable.ic_dark_blue_circle_24dp);
		int width = getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_small_width);
		int height = getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_small_height);
		// Bounds must be set before the drawable goes into an ImageSpan, or it has no size to
		// draw; the same drawable instance backs every icon.
		d.setBounds(0, 0, width, height);
		// Each '!' in the text is covered by one icon span one character long, and indexOf returns
		// -1 after the last one, which ends the loop. For example, "Press ! then !" gets icons at
		// index 6 and 13.
		int startIndex = temp.indexOf('!');
		while (startIndex >= 0) {
			spanString.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), startIndex, startIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			startIndex = temp.indexOf("!", startIndex + 1);
		}

		TextView bodyTitle = (TextView) root.findViewById(R.id.commissioning_cap_touch_connection_failed_detail_comment);
		bodyTitle.setText(spanString);

		// The stored country decides the contact text; an empty value or the literal string "null"
		// is handled like US.
		String country = DataManager.LoadDataFromLocal(getContext(), "user_country_information");
		TextView fixConnectionError = (TextView) root.findViewById(R.id.commissioning_cap_touch_connection_failed_contact_information);
		StringBuilder builder = new StringBuilder(getString(R.string.commissioning_comfort_split_fail_body_contact_context) + " "
				+ getString(R.string.settings_help_prefix));
		if(country.equalsIgnoreCase("US") || country.equalsIgnoreCase("") || country.equalsIgnoreCase("null")){
			builder.append(getString(R.string.phone_number) + "\n");
			builder.append(getString(R.string.operation_hour_weekday) + "\n");
			builder.append(getString(R.string.operation_hour_weekend) + "\n");
			builder.append(getString(R.string.blank));
		} else {
			// Canada gets the same phone and hours lines as the US branch. Any other country gets
			// the EU phone number and only weekday hours, followed by an extra blank line.
			if("CA".equalsIgnoreCase(country)) {
				builder.append(getString(R.string.phone_number) + "\n");
				builder.append(getString(R.string.operation_hour_weekday) + "\n");
				builder.append(getString(R.string.operation_hour_weekend) + "\n");
				builder.append(getString(R.string.blank));
			} else {
				builder.append(getString(R.string.phone_number_eu) + "\n");
				builder.append(getString(R.string.operation_hour_weekday_eu) + "\n" + "\n");
				builder.append(getString(R.string.blank));
			}
		}
		fixConnectionError.setText(builder.toString());
		// Links are added after the final text is set, because Linkify scans the text currently in
		// the view.
		Linkify.addLinks((TextView) root.findViewById(R.id.commissioning_cap_touch_connection_failed_contact_information),
				Linkify.PHONE_NUMBERS | Linkify.WEB_URLS);
		((TextView) root.findViewById(R.id.commissioning_cap_touch_connection_failed_contact_information))
				.setLinkTextColor(Color.parseColor("#2f6699"));

		Button nextButton = (Button) root.findViewById(R.id.commissioning_captouch_connection_failed_detail_button);
		nextButton.setText(R.string.popup_button_Retry);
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
			host = (CommissioningView) getActivity();
		} catch (ClassCastException ex) {
			// activity is not a commissioning host
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}
}
