/*
 * Builds an error page with a title, an appliance-specific image, content text with a tappable
 * help icon, and a Retry button that calls the host's showNextStep. The help popup text is
 * formatted with a call center number chosen in onCreateView from the saved user country, so the
 * number stays fixed for the life of the view. The host is set in onAttach and cleared in
 * onDestroyView.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity.ApplianceType;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.viewUtility.MessageDialog;

public class WrongPasswordFragment extends TrackedFragment {
	private CommissioningView host;

	/**
	 * Set in onCreateView before the help span is built; the popup reads it at tap time.
	 */
	private String callCenterNumber = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent;
		ImageView image;
		TextView text;
		Button nextButton;
		int imageResource;

		parent = inflater.inflate(R.layout.activity_commissioning, container, false);
		
		text = (TextView)parent.findViewById(R.id.commissioning_text_title);
		text.setText(R.string.commissioning_captouch_wrong_password_title);
		
		ApplianceType appliance = CommissioningSelectApplianceActivity.loadSelectedAppliance(getActivity());
		// ComfortSplitAC gets its own label image; every other appliance type uses the default
		// step image.
		switch (appliance) {
		case ComfortSplitAC:
			imageResource = R.drawable.img_comfort_split_appliance_info_label;
			break;
		default:
			imageResource = R.drawable.img_comfort_step1;
			break;
		}

        String userCountry = DataManager.LoadDataFromLocal(this.getContext(), "user_country_information");

        // The match ignores case. "US", an empty value or the literal text "null" select the US
        // number, "CA" also selects the US string, and any other country, for example "DE",
        // selects the EU number.
        if (userCountry.equalsIgnoreCase("US") || userCountry.equalsIgnoreCase("") || userCountry.equalsIgnoreCase("null"))
        {
            callCenterNumber = getString(R.string.customer_call_center_number_US);
        }
        else if (userCountry.equalsIgnoreCase("CA"))
        {
            callCenterNumber = getString(R.string.customer_call_center_number_US);
        }
        else
        {
            callCenterNumber = getString(R.string.customer_call_center_number_EU);
        }

		image = (ImageView)parent.findViewById(R.id.commissioning_circle_image);
		image.setImageBitmap(BitmapFactory.decodeResource(getResources(), imageResource));

		text = (TextView)parent.findViewById(R.id.commissioning_text_content);
		// Needed so the ClickableSpan on the help icon receives taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		String sourceString = getResources().getString(R.string.commissioning_captouch_wrong_password_content);
		SpannableString spannable = new SpannableString(sourceString);
		Drawable helpIcon = getResources().getDrawable(R.drawable.img_commissioning_images_help48);
		helpIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width), getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));
		// The icon and its click target cover the first '@' in the content string, which must
		// contain one.
		int position = sourceString.indexOf('@');
		spannable.setSpan(new ImageSpan(helpIcon, ImageSpan.ALIGN_BASELINE), position, position+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {

				// The call center number is inserted into the popup format string on each tap.
				String  error_msg = String.format(getString(R.string.commissioning_captouch_wrong_password_popup_content),callCenterNumber);
				new MessageDialog(getActivity(),
						getString(R.string.commissioning_captouch_wrong_password_popup_title),
						error_msg,
						getString(R.string.popup_button_OK),
						null).show();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// Removes the underline that link styling would add.
				ds.setUnderlineText(false);
			}

		}, position, position+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		text.setText(spannable);
		text.setGravity(Gravity.START);

		nextButton = (Button)parent.findViewById(R.id.commissioning_button_next);
		nextButton.setText(R.string.popup_button_Retry);
		// Retry only calls showNextStep; which step that is rests with the host.
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				host.showNextStep();
			}
		});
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
		// Cleared so the fragment holds no activity reference after its view is gone.
		host = null;
	}
}
