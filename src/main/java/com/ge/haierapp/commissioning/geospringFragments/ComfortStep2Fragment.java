/*
 * Shows an information-only commissioning step. Its title and HTML body come from the
 * "PARAMETER_TITLE" and "PARAMETER_CONTENT" arguments, or from default string resources when they
 * are empty. Links in the body are tappable and the Next button is hidden. The host is kept as the
 * callback from onAttach until onDetach.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

public class ComfortStep2Fragment extends TrackedFragment {
    private CommissioningView callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_commissioning, container, false);
        // Both argument strings are dereferenced directly, so callers must supply both keys. An
        // empty value selects the default text.
        String customTitle = getArguments().getString("PARAMETER_TITLE");
        String customContent = getArguments().getString("PARAMETER_CONTENT");
        // For example, an argument bundle with PARAMETER_TITLE set to "" shows
        // commissioning_comfort_step2_title, while any non-empty title is shown as given.
        String title =  customTitle.isEmpty() ? getResources().getString(R.string.commissioning_comfort_step2_title) : customTitle;
        ((TextView) v.findViewById(R.id.commissioning_text_title)).setText(title);
        ((ImageView) v.findViewById(R.id.commissioning_circle_image))
                .setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_commissioning_images_c2));
        TextView description = (TextView) v.findViewById(R.id.commissioning_text_content);
        Button nextButton = (Button) v.findViewById(R.id.commissioning_button_next);
        customContent = customContent.isEmpty() ? getResources().getString(R.string.commissioning_comfort_step2_content) : customContent;
        // fromHtml turns markup such as anchor tags into spans, and LinkMovementMethod routes taps
        // to those link spans.
        description.setText(Html.fromHtml(customContent));
        description.setClickable(true);
        description.setMovementMethod(LinkMovementMethod.getInstance());
        // The step offers no Next button of its own.
        nextButton.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is caught and leaves callback unchanged.
            callback = (CommissioningView)getActivity();
        } catch (ClassCastException e) {
            // host activity does not implement CommissioningView
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }
}
