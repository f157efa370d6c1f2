/*
 * Fills the shared commissioning layout with the "connected" title, image, body text and button
 * label, and passes a tap on the button to the host activity as a request for the next step.
 * attach captures the host as a CommissioningView and detach releases it, so the click handler
 * relies on attach having run first.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.Bitmap;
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

public class ConnectedFragment extends TrackedFragment {
    private CommissioningView commissioningView;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.activity_commissioning, viewGroup, false);
        ((TextView) rootView.findViewById(R.id.commissioning_text_title)).setText(R.string.commissioning_connected_Title);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.commissioning_circle_image);
        // The bitmap is decoded from the host's resources on every createView call and set
        // directly on the ImageView.
        Bitmap bitmap = BitmapFactory.decodeResource(getHostResources(), R.drawable.img_comfort_connected);
        imageView.setImageBitmap(bitmap);
        ((TextView) rootView.findViewById(R.id.commissioning_text_content)).setText(R.string.commissioning_connected_Content);
        Button button = (Button) rootView.findViewById(R.id.commissioning_button_next);
        button.setText(R.string.commissioning_connected_Button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host decides which step follows; this fragment only signals that the user
                // wants to move on.
                commissioningView.showNextStep();

            }
        });
        return rootView;
    }


    @Override
    public void attach(Context activity) {
        super.attach(activity);
        try {
            // If the host does not implement CommissioningView, the cast throws, the exception is
            // swallowed, and the field stays null.
            commissioningView = (CommissioningView) getHostActivity();
        } catch (ClassCastException castException) {

        }
    }

    @Override
    public void detach() {
        super.detach();
        // Clearing the reference means the fragment holds nothing from the host after it detaches.
        commissioningView = null;
    }
}
