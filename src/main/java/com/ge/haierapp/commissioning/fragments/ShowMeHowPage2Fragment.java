/*
 * Renders the second help page of ShowMeHowFragment's pager by filling the shared page layout with
 * the step 2 image and text.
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

public class ShowMeHowPage2Fragment extends TrackedFragment {
    public ShowMeHowPage2Fragment() {
        // Required empty public constructor
    }

    /**
     * Uses the same layout ids as the other pages, so only the image and string resources set here
     * tell the pages apart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_showmehow_page, container, false);

        ((ImageView)(view.findViewById(R.id.show_me_how_circle_image))).setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_cx_ce5_3));
        ((TextView)(view.findViewById(R.id.show_me_how_text_content))).setText(R.string.commissioning_captouch_show_me_how_step2_content);

        return view;
    }
}
