/*
 * Shows the step asking the user to check the appliance LED. In the message text, the first '@' is
 * drawn as a help icon that opens an explanatory dialog when tapped. A second image is laid over
 * the static circle image and runs the flashing_led animation to show the LED blinking. Next calls
 * the host's showNextStep, using the callback kept from onAttach until onDetach.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.graphics.BitmapFactory;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.viewUtility.MessageDialog;

public class LedFlashingFragment extends TrackedFragment {
    private CommissioningView callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_commissioning, container, false);

        ((TextView) v.findViewById(R.id.commissioning_text_title)).setText(R.string.commissioning3of5_Title);
        ((ImageView) v.findViewById(R.id.commissioning_circle_image))
                .setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.img_commissioning_images_c14_1_acm_solid));
        TextView description = (TextView) v.findViewById(R.id.commissioning_text_content);
        LinearLayout welcomeLayout = (LinearLayout) v.findViewById(R.id.commission_welcome);
        Button nextButton = (Button) v.findViewById(R.id.commissioning_button_next);
        String temp_description = getString(R.string.water_heater_check_led_body_message);
        SpannableString iconSpanned = new SpannableString(temp_description);
        Drawable helpIcon= getResources().getDrawable(R.drawable.ic_help);
        // An ImageSpan draws its drawable at the drawable's bounds, so the icon size comes from
        // the two dimension resources.
        helpIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_height));
        // the '@' placeholder in the message is replaced by the help icon
        int iconIndex = temp_description.indexOf('@');
        ImageSpan span = new ImageSpan(helpIcon, ImageSpan.ALIGN_BOTTOM);
        iconSpanned.setSpan(span, iconIndex, iconIndex + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // The clickable span covers the same range as the image, so tapping the icon opens the
        // dialog. updateDrawState turns off the underline a ClickableSpan draws by default.
        iconSpanned.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                MessageDialog messageDialog = new MessageDialog(getActivity(),R.string.popup_flashing_title,
                        R.string.popup_flashing_content, R.string.popup_button_OK,null);
                messageDialog.show();
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, iconIndex, iconIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        description.setText(iconSpanned);
        // Without LinkMovementMethod, the TextView does not pass touches to the ClickableSpan.
        description.setMovementMethod(LinkMovementMethod.getInstance());

        ViewGroup circleFrame = (ViewGroup) v.findViewById(R.id.commissioning_circle_frame);
        // The overlay copies the static image's layout params, so it sits in the same spot in the
        // frame. Only the overlay is animated; the image underneath stays still.
        ImageView animated_img = new ImageView(getContext());
        animated_img.setLayoutParams((FrameLayout.LayoutParams)
                ((ImageView) v.findViewById(R.id.commissioning_circle_image)).getLayoutParams());
        animated_img.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_commissioning_geospring_s3of5));
        circleFrame.addView(animated_img);
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.flashing_led);
        animated_img.startAnimation(animation);
        nextButton.setText(R.string.next);

        // on-click listener
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the callback stored in onAttach.
                callback.showNextStep();
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the cast fails, the exception is swallowed and callback is left as it was.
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
