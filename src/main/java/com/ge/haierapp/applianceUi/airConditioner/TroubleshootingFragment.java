/*
 * Builds a troubleshooting screen for the selected appliance. onCreateView turns the first 'A' and
 * the first 'B' in each LED description into a Wi-Fi icon and a blink icon. It adds the call
 * center number to the assistance text and wires two accordion headers that show or hide their
 * content and swap the chevron. Three links all open ReInstallConnectPlus, passing on the
 * "SelectedJid" extra the host activity was started with. onResume asks XmppManager for the
 * appliance's cache, but only while XMPP is connected.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ReInstallConnectPlus;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.viewUtility.CallCenterHelper;

public class TroubleshootingFragment extends TrackedFragment {
    private TextView solidLedText;
    private TextView flashingLedText;
    private TextView assistanceText;

    /**
     * Each toggle image follows the visibility of the content view under the same header:
     * expand-more while collapsed, expand-less while open.
     */
    private ImageView offLedToggle;
    private View offLedContent;
    private ImageView flashingLedToggle;
    private View flashingLedContent;

    /**
     * Passes on the same "SelectedJid" extra the hosting activity received; if that extra is
     * absent, null is passed on.
     */
    private void openReinstallScreen(){
        String jid = getActivity().getIntent().getStringExtra("SelectedJid");
        Intent intent = new Intent(getActivity(), ReInstallConnectPlus.class);
        intent.putExtra("SelectedJid", jid);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.nav_menu_item_troubleshooting);

        View view = inflater.inflate(R.layout.fragment_airconditioner_troubleshooting, container, false);

        flashingLedText = (TextView)view.findViewById(R.id.image_led_flashing_text);
        solidLedText = (TextView)view.findViewById(R.id.image_led_solid_text);
        assistanceText = (TextView)view.findViewById(R.id.troubleshootingMoreAssistance);


        // The number is appended straight after the string resource; no separator is added here.
        assistanceText.setText(getString(R.string.troubleshooting_more_assistance_without_callnumber) + CallCenterHelper.getCustomerCallCenterNumber(getContext()));

        // Replace the 'A' and 'B' markers in the LED descriptions with the Wi-Fi and blink icons.
        String flashingLedString = flashingLedText.getText().toString();
        SpannableString imgFlashingText = new SpannableString(flashingLedString);

        Drawable wifiIcon = getResources().getDrawable(R.drawable.img_commissioning_wifi_icon);
        // Both icons are sized as squares, using the width dimension for both width and height.
        wifiIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));
        // Only the first 'A' is matched, so any later 'A' in the text stays a letter. A missing
        // marker leaves the text unchanged.
        int index = flashingLedString.indexOf('A');
        if (index > -1) {
            imgFlashingText.setSpan(new ImageSpan(wifiIcon, DynamicDrawableSpan.ALIGN_BASELINE), index, index + 1, Spannable
                    .SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // Copying the SpannableString keeps the Wi-Fi span, so imgFlashingText1 ends up carrying
        // both icons. The 'B' index is looked up in the plain string, which has the same character
        // positions. For example, in "Press A then B" the 'A' at 6 and the 'B' at 13 each become a
        // one-character icon span.
        SpannableString imgFlashingText1 = new SpannableString(imgFlashingText);
        Drawable touchIconFlash = getResources().getDrawable(R.drawable.img_commissioning_blink_icon);
        touchIconFlash.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));
        index = flashingLedString.indexOf('B');
        if (index >= 0) {
            imgFlashingText1.setSpan(new ImageSpan(touchIconFlash, DynamicDrawableSpan.ALIGN_BASELINE), index, index + 1, Spannable
                    .SPAN_INCLUSIVE_EXCLUSIVE);
        }
        flashingLedText.setText(imgFlashingText1);

        // The solid LED text goes through the same two steps as the flashing text, each with its
        // own Drawable instances.
        String solidLedString = solidLedText.getText().toString();
        SpannableString imgSolidText = new SpannableString(solidLedString);

        wifiIcon = getResources().getDrawable(R.drawable.img_commissioning_wifi_icon);
        wifiIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));
        index = solidLedString.indexOf('A');
        if (index >= 0) {
            imgSolidText.setSpan(new ImageSpan(wifiIcon, DynamicDrawableSpan.ALIGN_BASELINE), index, index + 1, Spannable
                    .SPAN_INCLUSIVE_EXCLUSIVE);
        }

        SpannableString imgSolidText1 = new SpannableString(imgSolidText);
        touchIconFlash = getResources().getDrawable(R.drawable.img_commissioning_blink_icon);
        touchIconFlash.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));
        index = solidLedString.indexOf('B');
        if (index >= 0) {
            imgSolidText1.setSpan(new ImageSpan(touchIconFlash, DynamicDrawableSpan.ALIGN_BASELINE), index, index + 1, Spannable
                    .SPAN_INCLUSIVE_EXCLUSIVE);
        }
        solidLedText.setText(imgSolidText1);


        flashingLedContent = view.findViewById(R.id.troubleshooting_led_flashing_content);
        offLedContent = view.findViewById(R.id.troubleshooting_led_off_content);
        flashingLedToggle = (ImageView) view.findViewById(R.id.image_led_flashing_toggle);
        offLedToggle = (ImageView) view.findViewById(R.id.image_led_off_toggle);

        View flashingLedHeader = view.findViewById(R.id.header_led_flashing);
        flashingLedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is the only state kept. A click hides the content when it is VISIBLE
                // and shows it otherwise, so an INVISIBLE view counts as collapsed.
                if (flashingLedContent.getVisibility() == View.VISIBLE) {
                    flashingLedContent.setVisibility(View.GONE);
                    flashingLedToggle.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
                else {
                    flashingLedContent.setVisibility(View.VISIBLE);
                    flashingLedToggle.setImageResource(R.drawable.ic_expand_less_black_48dp);
                }
            }
        });

        View offLedHeader = view.findViewById(R.id.header_led_off);
        offLedHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offLedContent.getVisibility() == View.VISIBLE) {
                    offLedContent.setVisibility(View.GONE);
                    offLedToggle.setImageResource(R.drawable.ic_expand_more_black_48dp);
                }
                else {
                    offLedContent.setVisibility(View.VISIBLE);
                    offLedToggle.setImageResource(R.drawable.ic_expand_less_black_48dp);
                }
            }
        });

        // Initial collapsed state of the accordion
        offLedContent.setVisibility(View.GONE);
        // Both sections start collapsed each time the view is created; expanded state is not kept
        // across view recreation.
        offLedToggle.setImageResource(R.drawable.ic_expand_more_black_48dp);

        flashingLedContent.setVisibility(View.GONE);
        flashingLedToggle.setImageResource(R.drawable.ic_expand_more_black_48dp);

        // All three links lead to the same reinstall screen for the same jid.
        View removeFlashCatLink = view.findViewById(R.id.button_remove_flash_cat);
        removeFlashCatLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReinstallScreen();
            }
        });

        View removeSolidCatLink = view.findViewById(R.id.button_remove_solid_cat);
        removeSolidCatLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReinstallScreen();
            }
        });

        View removeSolidCatLink1 = view.findViewById(R.id.button_remove_solid_cat1);
        removeSolidCatLink1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReinstallScreen();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cache request for the selected appliance is only sent while XMPP is connected.
        // Otherwise onResume() does nothing beyond super.onResume().
        if (XmppManager.getInstance().isConnected()) {
            XmppManager.getInstance().requestCache(getActivity().getIntent().getStringExtra("SelectedJid"));
        }
    }
}
