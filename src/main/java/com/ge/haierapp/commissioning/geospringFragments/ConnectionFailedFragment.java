/*
 * Shows the connection-failed screen with two help texts, one for a flashing light and one for a
 * solid light. Each text ends in an arrow icon that jumps to another commissioning step. Each
 * message string holds an '@' placeholder that is replaced by an icon span, with a clickable span
 * stacked over the same character. Tapping the icon calls showStep on the host activity, which
 * onAttach obtains as a CommissioningView and onDetach clears. The upper overlay image is animated
 * with the flashing_led animation.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

public class ConnectionFailedFragment extends TrackedFragment {
    private CommissioningView listener;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_commissioning_oopsfailed, container, false);
        ImageView upperImage = (ImageView)view.findViewById(R.id.commissioning_upper_image_back);
        upperImage.setImageResource(R.drawable.img_commissioning_images_c14_1_acm_solid);
        ImageView lowerImage = (ImageView)view.findViewById(R.id.commissioning_lower_image_back);
        // The lower image and the flashing overlay use the same drawable; only the overlay is
        // animated.
        lowerImage.setImageResource(R.drawable.img_commissioning_geospring_s3of5);
        ImageView upperImageFlashing = (ImageView)view.findViewById(R.id.commissioning_upper_image_flashing);
        upperImageFlashing.setImageResource(R.drawable.img_commissioning_geospring_s3of5);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.flashing_led);
        // Looks the overlay up again by ID; it is the same view as upperImageFlashing.
        view.findViewById(R.id.commissioning_upper_image_flashing).startAnimation(animation);

        TextView fContent = (TextView) view.findViewById(R.id.commissioning_connection_failed_flashing_content);
        String fullMessage = getResources().getString(R.string.commissioning_comfort_connection_failed_content_flash);
        final SpannableString spannable_message = new SpannableString(fullMessage);
        Drawable helpBtn = getResources().getDrawable(R.drawable.ic_go_to_black);
        // Bounds must be set before an ImageSpan can draw the icon; width and height come from
        // dimension resources.
        helpBtn.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_height));
        // The '@' placeholder in the text is replaced by the clickable arrow icon
        int positon = fullMessage.indexOf('@');
        // The string must contain '@'. The icon replaces exactly that one character; for example,
        // with '@' at index 4 the span covers 4 to 5.
        spannable_message.setSpan(new ImageSpan(helpBtn, ImageSpan.ALIGN_BASELINE), positon, positon+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The clickable span covers the same single character, so the icon itself is the tap
        // target.
        spannable_message.setSpan(new ClickableSpan()
        {
            public void onClick(View widget)
            {

               // Jumps to step 15 of the host's flow, passing true as the second argument.
               listener.showStep(15 , true);

            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the superclass link styling but drops the underline, so no line is drawn
                // under the icon.
                ds.setUnderlineText(false);
            }

        },positon, positon + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        fContent.setText(spannable_message);
        // LinkMovementMethod routes taps to the ClickableSpan; without it, onClick would not fire.
        fContent.setMovementMethod(LinkMovementMethod.getInstance());

        TextView sContent = (TextView) view.findViewById(R.id.commissioning_connection_failed_solid_content);
        String fullMessage2 = getResources().getString(R.string.commissioning_comfort_connection_failed_content_solid);
        final SpannableString spannable_message2 = new SpannableString(fullMessage2);
        // The solid-light text gets its own drawable instance, so each span keeps its own bounds.
        Drawable helpBtn2 = getResources().getDrawable(R.drawable.ic_go_to_black);
        helpBtn2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_height));
        int positon2 = fullMessage2.indexOf('@');
        spannable_message2.setSpan(new ImageSpan(helpBtn2, ImageSpan.ALIGN_BASELINE), positon2, positon2 + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable_message2.setSpan(new ClickableSpan()
        {
            public void onClick(View widget)
            {
                // Solid-light help goes to step 16 instead of step 15.
                listener.showStep(16, true);

            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

        },positon2, positon2+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sContent.setText(spannable_message2);
        sContent.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement CommissioningView, the cast fails and listener stays
            // null.
            listener = (CommissioningView) getActivity();
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment keeps no reference to the detached activity.
        listener = null;
    }
}
