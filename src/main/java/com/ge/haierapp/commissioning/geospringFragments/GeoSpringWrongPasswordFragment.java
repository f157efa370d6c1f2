/*
 * Builds the wrong-password screen on the shared commissioning layout. Its views and resources are
 * bound through Butterknife when the view is created and unbound when the view is destroyed. The
 * body text shows the help icon in place of an '@' placeholder, with a clickable span over it that
 * opens a MessageDialog. The Retry button reaches retry() through the @OnClick binding, and
 * retry() uses the listener set in onAttach.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindBitmap;
import butterknife.BindDrawable;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.viewUtility.MessageDialog;

/**
 * Wrong-password screen. The help icon in the body opens a dialog with the call-center number, and
 * Retry calls showNextStep() on the host.
 */
public class GeoSpringWrongPasswordFragment extends TrackedFragment {

    /**
     * Host activity as the commissioning callback; set in onAttach and null after onDetach.
     */
    private CommissioningView listener;

    @BindView(R.id.commissioning_text_title)
    TextView titleView;

    @BindView(R.id.commissioning_text_content)
    TextView contentView;

    @BindView(R.id.commissioning_circle_image)
    ImageView commissioningImageView;

    @BindView(R.id.commissioning_button_next)
    Button retryButton;

    /**
     * Bitmap and Drawable fields are filled by the binding at the same time as the views.
     */
    @BindBitmap(R.drawable.img_commissioning_images_c3)
    Bitmap commissioningImage;

    @BindDrawable(R.drawable.img_commissioning_images_help48)
    Drawable helpIcon;


    /**
     * Returned by ButterKnife.bind and kept so onDestroyView can release the view references.
     */
    private Unbinder unbinder = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_commissioning, container, false);
        // Binding must come first; until this call, every bound field below is still null.
        unbinder = ButterKnife.bind(this, view);

        titleView.setText(R.string.commissioning_captouch_wrong_password_title);
        commissioningImageView.setImageBitmap(commissioningImage);

        // LinkMovementMethod lets the clickable span receive taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        String fullMessage = getResources().getString(R.string.commissioning_connect_plus_wrong_password_content);
        final SpannableString spannable_message = new SpannableString(fullMessage);
        helpIcon.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));

        // The '@' placeholder in the text is replaced by the clickable help icon
        int position = fullMessage.indexOf('@');
        // The string must contain '@'. The icon, bottom-aligned on its line, replaces just that
        // one character.
        spannable_message.setSpan(new ImageSpan(helpIcon, ImageSpan.ALIGN_BOTTOM), position, position+1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        spannable_message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The dialog text is built on each tap, with the call-center number string filling
                // the placeholder in the popup content.
                String fullMessage = String.format(getString(R.string.commissioning_captouch_wrong_password_popup_content),
                        getString(R.string.customer_call_center_number_US));
                new MessageDialog(getActivity(),
                        getString(R.string.commissioning_captouch_wrong_password_popup_title),
                        fullMessage,
                        getString(R.string.popup_button_OK),
                        null).show();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

        },position, position+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentView.setText(spannable_message);

        // The layout's next button is relabeled Retry; its click reaches retry() through the
        // binding.
        retryButton.setText(R.string.popup_button_Retry);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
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

    @Override
    public void onDestroyView() {
        // Destroy the Butterknife objects cleanly
        super.onDestroyView();
        if(unbinder != null) {
            // Clears the view fields and the button's click listener so the fragment no longer
            // references the destroyed view.
            unbinder.unbind();
        }
    }

    @OnClick(R.id.commissioning_button_next)
    void retry() {
        // Moves the host on to its next step; this screen keeps no state of its own to reset.
        listener.showNextStep();
    }
}
