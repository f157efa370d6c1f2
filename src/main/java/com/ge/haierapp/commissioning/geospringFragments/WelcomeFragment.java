/*
 * Fills the shared commissioning layout with a title, an image and an HTML body, then routes two
 * taps to the host. Tapping the body jumps to step 21, and Next moves to the following step.
 * listener comes from onAttach and is cleared in onDetach, so both taps rely on the fragment being
 * attached.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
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

/**
 * Asks whether the connect-plus module is present. Tapping the body enables step 21, and Next
 * calls showNextStep() on the host.
 */
public class WelcomeFragment extends TrackedFragment {

    private CommissioningView listener;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_commissioning, container, false);

        TextView title = (TextView) view.findViewById(R.id.commissioning_text_title);
        title.setText(R.string.water_heater_have_connect_plus_title);

        ImageView imageView = (ImageView) view.findViewById(R.id.commissioning_circle_image);
        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_commissioning_images_c2));

        TextView content = (TextView) view.findViewById(R.id.commissioning_text_content);
        LinearLayout welcome_layout = (LinearLayout) view.findViewById(R.id.commission_welcome);

        final Button nextButton = (Button) view.findViewById(R.id.commissioning_button_next);
        // Html.fromHtml turns the string's markup into styled text. The whole TextView is the tap
        // target rather than a link span, so no movement method is set.
        content.setText(Html.fromHtml(getString(R.string.water_heater_have_acm_body_message)));
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps straight to step 21 rather than the next step, passing true as the second
                // argument.
                listener.showStep(21, true);
            }
        });


        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances to whichever step the host treats as next.
                listener.showNextStep();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the cast fails, listener stays null until the fragment is attached again.
            listener = (CommissioningView) getActivity();
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }
}
