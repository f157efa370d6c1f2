/*
 * Shows the first, static water-heater commissioning step, with a title, an image and guide text.
 * The Next button calls showNextStep on the host activity, which is stored in onAttach and cleared
 * in onDetach.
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
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

public class WaterHeaterStep1Fragment extends TrackedFragment {
    private CommissioningView callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Uses the plain commissioning layout; only the title, image, body text and Next label are
        // filled here.
        View v = inflater.inflate(R.layout.activity_commissioning, container, false);

        ((TextView) v.findViewById(R.id.commissioning_text_title)).setText(R.string.commissioning1of5a_Title);
        ((ImageView) v.findViewById(R.id.commissioning_circle_image))
                .setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_commissioning_images_c3));
        ((TextView) v.findViewById(R.id.commissioning_text_content)).setText(R.string.water_heater_step1_guide1_body_message);
        Button nextButton = (Button) v.findViewById(R.id.commissioning_button_next);

        nextButton.setText(R.string.next);

        // on-click listener
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving on is left to the host's step sequence.
                callback.showNextStep();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement CommissioningView, the exception is swallowed and
            // callback keeps its prior value.
            callback = (CommissioningView)getActivity();
        } catch (ClassCastException e) {
            // host activity does not implement CommissioningView
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the detached activity.
        callback = null;
    }
}
