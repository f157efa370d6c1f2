/*
 * Shows the first captouch commissioning instruction: a fixed title, an image and start-aligned
 * guide text, with Next handing control to the host's showNextStep. The host comes from casting
 * the activity to CommissioningView in onAttach and is released in onDetach, so the click handler
 * relies on an attached CommissioningView activity.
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
import com.ge.haierapp.commissioning.CommissioningView;

public class CaptouchStep1Fragment extends TrackedFragment {
    private CommissioningView listener;

    public CaptouchStep1Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_commissioning, container, false);
        ((TextView)(view.findViewById(R.id.commissioning_text_title))).setText(R.string.commissioning_captouch_step1_title);
        ((ImageView)(view.findViewById(R.id.commissioning_circle_image))).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_commissioning_cc3));
        TextView contentTV = (TextView)view.findViewById(R.id.commissioning_text_content);
        contentTV.setText(R.string.commissioning_captouch_step1_guide2_content);
        // START aligns the guide text to the leading edge: left in left-to-right layouts, right in
        // right-to-left ones.
        contentTV.setGravity(Gravity.START);

        Button nextButton = (Button)view.findViewById(R.id.commissioning_button_next);
        nextButton.setText(R.string.next);
        // Next does not advance this screen itself; it calls showNextStep on the host, which decides
        // what the flow shows next.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showNextStep();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the activity does not implement CommissioningView, the cast exception is
            // swallowed and listener stays null.
            listener = (CommissioningView) getActivity();
        } catch (ClassCastException e) {
            // The container activity does not implement the interface
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after it detaches.
        listener = null;
    }
}
