/*
 * Builds the troubleshooting screen. It inflates the layout, adds the call center number to the
 * assistance text, and swaps placeholder letters in two LED descriptions for inline icons. It also
 * wires two collapsible sections and three buttons. The header listeners read the toggle and
 * content fields that the setup code assigns, and the setup code collapses both sections after the
 * listeners are attached. Every reinstall button goes through startReinstall, which opens the
 * reinstall activity with the SelectedJid extra the host activity was started with.
 */
package com.ge.haierapp.applianceUi.waterheater;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ReInstallConnectPlus;
import com.ge.haierapp.viewUtility.CallCenterHelper;

public class TroubleshootingFragment extends Fragment {

    /**
     * View references are looked up once in onCreateView. The header click listeners read the
     * toggle and content fields later, so those fields must be assigned before any header can be
     * tapped.
     */
    private TextView ledFlashingText;
    private TextView ledSolidText;
    private TextView moreAssistanceText;
    private ImageView ledOffToggle;
    private View ledOffContent;
    private ImageView ledFlashingToggle;
    private View ledFlashingContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the host activity title every time this view is created.
        getActivity().setTitle(R.string.nav_menu_item_troubleshooting);

        View view =  inflater.inflate(R.layout.fragment_waterheater_troubleshooting, container, false);

        ledFlashingText = (TextView) view.findViewById(R.id.image_led_flashing_text);
        ledSolidText = (TextView) view.findViewById(R.id.image_led_solid_text);
        moreAssistanceText = (TextView) view.findViewById(R.id.troubleshootingMoreAssistance);
        // The call center number goes directly after the resource text with no separator, so any
        // spacing must come from the string resource.
        moreAssistanceText.setText(getString(R.string.troubleshooting_more_assistance_without_callnumber) + CallCenterHelper.getCustomerCallCenterNumber(getContext()));

        TextView purchaseConnectPlusLink = (TextView) view.findViewById(R.id.purchase_new_connect_plus);
        // LinkMovementMethod makes link spans in this text respond to taps; without it the links
        // show but do nothing.
        purchaseConnectPlusLink.setMovementMethod(LinkMovementMethod.getInstance());

        // The letters 'A' and 'B' in the LED texts are placeholders for the wifi and blink icons
        String ledFlashingOriginalText = ledFlashingText.getText().toString();
        // Only the first 'A' is replaced, because indexOf returns the first match, and a text with
        // no 'A' is left as is. For example, an 'A' at index 6 gets an ImageSpan over [6, 7), so
        // that letter is drawn as the icon.
        SpannableString ledFlashingSpannableString = new SpannableString(ledFlashingOriginalText);

        Drawable dashButtonWifi = getResources().getDrawable(R.drawable.img_commissioning_wifi_icon);
        // ImageSpan draws the drawable within its bounds, so width and height are both set to the
        // same dimension; a drawable with no bounds set would draw at zero size.
        dashButtonWifi.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width), getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));

        int ledFlashingWifiCharIndex = ledFlashingOriginalText.indexOf('A');
        if (ledFlashingWifiCharIndex > -1) {
            ledFlashingSpannableString.setSpan(new ImageSpan(dashButtonWifi, ImageSpan.ALIGN_BASELINE), ledFlashingWifiCharIndex, ledFlashingWifiCharIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Built from the wifi-spanned string so the wifi icon carries over. Spans do not change
        // the text, so indexes found in the original string still line up here.
        SpannableString ledFlashingSpannableStringProcessed = new SpannableString(ledFlashingSpannableString);
        Drawable dashButtonBlink = getResources().getDrawable(R.drawable.img_commissioning_blink_icon);
        dashButtonBlink.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width), getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));

        int ledFlashingBlinkCharIndex = ledFlashingOriginalText.indexOf('B');
        if (ledFlashingBlinkCharIndex >= 0) {
            ledFlashingSpannableStringProcessed.setSpan(new ImageSpan(dashButtonBlink, ImageSpan.ALIGN_BASELINE), ledFlashingBlinkCharIndex, ledFlashingBlinkCharIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        ledFlashingText.setText(ledFlashingSpannableStringProcessed);

        String ledSolidOriginalText = ledSolidText.getText().toString();
        SpannableString ledSolidSpannableString = new SpannableString(ledSolidOriginalText);
        // A fresh drawable is loaded and bounded for the solid text instead of reusing the one
        // already attached to the flashing text's span.
        dashButtonWifi = getResources().getDrawable(R.drawable.img_commissioning_wifi_icon);
        dashButtonWifi.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width), getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));

        int ledSolidWifiCharIndex = ledSolidOriginalText.indexOf('A');
        if (ledSolidWifiCharIndex >= 0) {
            ledSolidSpannableString.setSpan(new ImageSpan(dashButtonWifi, ImageSpan.ALIGN_BASELINE), ledSolidWifiCharIndex, ledSolidWifiCharIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        SpannableString ledSolidSpannableStringProcessed = new SpannableString(ledSolidSpannableString);
        dashButtonBlink = getResources().getDrawable(R.drawable.img_commissioning_blink_icon);
        dashButtonBlink.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width), getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));

        int ledSolidBlinkCharIndex = ledSolidOriginalText.indexOf('B');
        if (ledSolidBlinkCharIndex >= 0) {
            ledSolidSpannableStringProcessed.setSpan(new ImageSpan(dashButtonBlink, ImageSpan.ALIGN_BASELINE), ledSolidBlinkCharIndex, ledSolidBlinkCharIndex + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        ledSolidText.setText(ledSolidSpannableStringProcessed);

        ledFlashingContent = view.findViewById(R.id.troubleshooting_led_flashing_content);
        ledOffContent = view.findViewById(R.id.troubleshooting_led_off_content);
        ledFlashingToggle = (ImageView) view.findViewById(R.id.image_led_flashing_toggle);
        ledOffToggle = (ImageView) view.findViewById(R.id.image_led_off_toggle);
        view.findViewById(R.id.header_led_flashing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each header flips its section between VISIBLE and GONE and swaps the arrow to
                // match: expand-less while open, expand-more while collapsed.
                if (ledFlashingContent.getVisibility() == View.VISIBLE) {
                    ledFlashingContent.setVisibility(View.GONE);
                    ledFlashingToggle.setImageResource(R.drawable.ic_expand_more_black_48dp);
                } else {
                    ledFlashingContent.setVisibility(View.VISIBLE);
                    ledFlashingToggle.setImageResource(R.drawable.ic_expand_less_black_48dp);
                }
            }
        });
        view.findViewById(R.id.header_led_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ledOffContent.getVisibility() == View.VISIBLE) {
                    ledOffContent.setVisibility(View.GONE);
                    ledOffToggle.setImageResource(R.drawable.ic_expand_more_black_48dp);
                } else {
                    ledOffContent.setVisibility(View.VISIBLE);
                    ledOffToggle.setImageResource(R.drawable.ic_expand_less_black_48dp);
                }
            }
        });

        // Both sections start collapsed with the expand-more arrow, which matches the listener's
        // else branch, so the first tap opens them.
        ledOffContent.setVisibility(View.GONE);
        ledOffToggle.setImageResource(R.drawable.ic_expand_more_black_48dp);
        ledFlashingContent.setVisibility(View.GONE);
        ledFlashingToggle.setImageResource(R.drawable.ic_expand_more_black_48dp);


        // All three buttons lead to the same reinstall flow.
        view.findViewById(R.id.button_remove_flash_cat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReinstall();
            }
        });

        view.findViewById(R.id.btn_re_add_connect_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReinstall();
            }
        });

        view.findViewById(R.id.btn_remove_connect_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReinstall();
            }
        });

        return view;
    }

    private void startReinstall() {
        // If the host activity's intent has no SelectedJid extra, getStringExtra returns null and
        // null is passed on to the new activity.
        String jid = getActivity().getIntent().getStringExtra("SelectedJid");
        Intent i = new Intent(getActivity(), ReInstallConnectPlus.class);
        i.putExtra("SelectedJid", jid);
        startActivity(i);
    }
}
