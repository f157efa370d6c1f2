/*
 * Shows the general connection-failed screen with an animated LED image and two help lines, one
 * for a flashing light and one for a solid light. In each line the first '@' character is covered
 * by an arrow icon that is also a tap target. Tapping the icon asks the host to show step 15 for
 * the flashing line or step 16 for the solid line. Both lines are built the same way: an ImageSpan
 * draws the icon and a ClickableSpan over the same one-character range handles the tap, with
 * LinkMovementMethod passing touches to it.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

public class OopsFailedFragment extends TrackedFragment {
    private CommissioningView commissioningView;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_commissioning_oopsfailed, viewGroup, false);
        TextView contentTitle = (TextView) rootView.findViewById(R.id.commissioning_failed_content);
        contentTitle.setText(R.string.commissioning_comfort_connection_failed_content);

        Animation flashingLedAnimation = AnimationUtils.loadAnimation(getHostContext(), R.anim.flashing_led);
        // The animation is started once, when the view is created.
        rootView.findViewById(R.id.commissioning_upper_image_flashing).startAnimation(flashingLedAnimation);

        TextView contentHelpFlashing = (TextView) rootView.findViewById(R.id.commissioning_connection_failed_flashing_content);

        String strFlashing = getHostResources().getString(R.string.commissioning_comfort_connection_failed_content_flash);
        SpannableString spannableStrFlashing = new SpannableString(strFlashing);

        // An ImageSpan draws its drawable at the drawable's bounds, so setBounds gives the icon
        // its size from the two dimension resources.
        Drawable before = getHostResources().getDrawable(R.drawable.ic_go_to_black);
        before.setBounds(0, 0, getHostResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getHostResources().getDimensionPixelSize(R.dimen.spannable_img_btn_height));
        int start;
        int end;

        // The '@' in the text is replaced by a clickable arrow icon
        start = strFlashing.indexOf('@');
        // The range is one character wide; for "Tap @ here", start is 4 and end is 5, so only the
        // '@' is covered.
        end = start + 1;
        ImageSpan goToFlashingImgFlashing = new ImageSpan(before, ImageSpan.ALIGN_BASELINE);
        // The image is drawn in place of that character's glyph.
        spannableStrFlashing.setSpan(goToFlashingImgFlashing, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ClickableSpan goToFlashingFlashing = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The true flag is passed to the host unchanged.
                commissioningView.showStep(15, true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Removes the default link underline from the icon but keeps the link color that
                // super applies.
                ds.setUnderlineText(false);
            }

        };

        spannableStrFlashing.setSpan(goToFlashingFlashing, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentHelpFlashing.setText(spannableStrFlashing);
        // The TextView delivers taps to a ClickableSpan only when LinkMovementMethod is set.
        contentHelpFlashing.setMovementMethod(LinkMovementMethod.getInstance());

        TextView contentHelpSolid = (TextView) rootView.findViewById(R.id.commissioning_connection_failed_solid_content);

        String strSolid = getHostResources().getString(R.string.commissioning_comfort_connection_failed_content_solid);
        SpannableString spannableContentsSolid = new SpannableString(strSolid);

        // The second line gets its own Drawable instance, sized the same way as the first.
        Drawable after = getHostResources().getDrawable(R.drawable.ic_go_to_black);
        after.setBounds(0, 0, getHostResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getHostResources().getDimensionPixelSize(R.dimen.spannable_img_btn_height));
        // Only the first '@' is used; any later '@' stays as plain text.
        int startSolid = strSolid.indexOf('@');
        int endSolid = startSolid + 1;

        ImageSpan goToFlashingImgSolid = new ImageSpan(after, ImageSpan.ALIGN_BASELINE);
        spannableContentsSolid.setSpan(goToFlashingImgSolid, startSolid, endSolid, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        ClickableSpan goToFlashingSolid = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The solid-light line opens step 16, while the flashing line opens step 15.
                commissioningView.showStep(16, true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        spannableContentsSolid.setSpan(goToFlashingSolid, startSolid, endSolid, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentHelpSolid.setText(spannableContentsSolid);
        contentHelpSolid.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    @Override
    public void attach(Context activity) {
        super.attach(activity);
        try {
            // If the host does not implement CommissioningView, the cast fails and the field stays
            // null.
            commissioningView = (CommissioningView) getHostActivity();
        } catch (ClassCastException castException) {
            //Activity must implement listener
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Dropping the reference means neither click handler can reach the host after detach.
        commissioningView = null;
    }
}
