/*
 * Builds the failure-detail screen for the flashing case: a title, a home Wi-Fi error image, and a
 * help message that ends with the customer call center number. Phone numbers and web addresses in
 * the message become tappable links. The retry button asks the host activity for the next step,
 * using the CommissioningView captured in attach and cleared in detach.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.viewUtility.CallCenterHelper;

public class ConnectionFailedFlashFragment extends TrackedFragment {
    private CommissioningView commissioningView;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // This layout is shared with the solid-failure screen; only the title, image, message and
        // button label differ.
        int id = R.layout.fragment_commissioning_connection_failed_detail;
        View rootView = layoutInflater.inflate(id, viewGroup, false);

        int titleId = R.id.commissioning_cap_touch_connection_failed_detail_title;
        TextView detailTitleView = (TextView) rootView.findViewById(titleId);
        int titleTextId = R.string.commissioning_comfort_connection_failed_detail_flash_title;
        detailTitleView.setText(titleTextId);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.commissioning_captouch_connection_failed_detail_image);
        Bitmap imageBitmap = BitmapFactory.decodeResource(getHostResources(), R.drawable.img_commissioning_images_home_wifi_error);

        imageView.setImageBitmap(imageBitmap);

        // The number from CallCenterHelper is appended directly after the resource text, so any
        // space or punctuation between them must come from the string resource.
        String strPhone = getStringResource(R.string.commissioning_captouch_connection_failed_detail_flash_comment_without_callnumber) + CallCenterHelper.getCustomerCallCenterNumber(getHostContext());
        TextView detailCommentView = (TextView) rootView.findViewById(R.id.commissioning_cap_touch_connection_failed_detail_comment);
        detailCommentView.setText(strPhone);

        // Linkify scans the text that is already set, so it has to run after setText; setting new
        // text later would drop the links.
        Linkify.addLinks((TextView) rootView.findViewById(R.id.commissioning_cap_touch_connection_failed_detail_comment), Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        ((TextView) rootView.findViewById(R.id.commissioning_cap_touch_connection_failed_detail_comment)).setLinkTextColor(Color.parseColor("#2f6699"));

        int retryButtonId = R.id.commissioning_captouch_connection_failed_detail_button;
        Button bt = ((Button) rootView.findViewById(retryButtonId));
        // Although the label reads retry, the tap only calls showNextStep, and the host decides
        // which screen that shows.
        bt.setText(R.string.popup_button_Retry);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commissioningView.showNextStep();
            }
        });

        return rootView;
    }

    @Override
    public void attach(Context activity) {
        super.attach(activity);
        try {
            // If the host is not a CommissioningView, the cast exception is caught and the field
            // stays null.
            commissioningView = (CommissioningView) getHostActivity();
        } catch (ClassCastException castException) {
            //activity must implement listener
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Released after super.detach, so the fragment keeps no reference to the host once it is
        // detached.
        commissioningView = null;
    }
}
