/*
 * Shows a fixed GeoSpring commissioning step with a title, image, main text and a colored
 * secondary line. The Next button hands control back to the host by calling showNextStep. The host
 * activity is cast to CommissioningView in onAttach and released in onDetach.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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

public class GeoSpringStep2Fragment extends TrackedFragment {
    private CommissioningView callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_commissioning, container, false);

        ((TextView) v.findViewById(R.id.commissioning_text_title)).setText(getResources().getString(R.string.commissioning_geospring_step2_title));
        ((ImageView) v.findViewById(R.id.commissioning_circle_image))
                .setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_commissioning_geospring_s2of5));
        TextView description = (TextView) v.findViewById(R.id.commissioning_text_content);
        TextView description_sub = (TextView) v.findViewById(R.id.commissioning_text_content_sub);
        // The secondary text view is switched to visible here. This step fills it and tints it
        // with the GeoSpring dark primary color.
        description_sub.setVisibility(View.VISIBLE);
        description_sub.setTextColor(getResources().getColor(R.color.colorGeoSpringPrimaryDark));
        description_sub.setText(R.string.commissioning_geospring_step2_content_sub);
        LinearLayout welcomeLayout = (LinearLayout) v.findViewById(R.id.commission_welcome);
        Button nextButton = (Button) v.findViewById(R.id.commissioning_button_next);
        // The main body is set after the secondary line; the two text views are independent, so
        // their order does not matter.
        description.setText(getResources().getString(R.string.commissioning_geospring_step2_content));
        nextButton.setText(R.string.next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on callback having been set in onAttach before the user can tap.
                callback.showNextStep();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host is not a CommissioningView, the exception is swallowed and callback
            // keeps its previous value.
            callback = (CommissioningView)getActivity();
        } catch (ClassCastException e) {
            // host activity does not implement CommissioningView
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached activity is not referenced.
        callback = null;
    }
}
