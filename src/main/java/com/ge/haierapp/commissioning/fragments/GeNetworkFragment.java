/*
 * Guides the user onto the appliance's network while driving the host through CommissioningView.
 * onResume reads the host's connection progress: 0 starts Wi-Fi watching for the module, and 2
 * closes the reconnecting dialog and advances. Next starts disabled until the host calls
 * setNextEnabled; pressing it shows a reconnecting dialog, stops Wi-Fi watching and requests the
 * module's networks. The host reports results through dismissReconnecting and showWifiModuleError,
 * and the error dialog shows a call-center number chosen from the stored country, with OK sending
 * the flow to step 5.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;

public class GeNetworkFragment extends TrackedFragment {
    private CommissioningView listener;
    private ContextBoundDialog progressDialog;
    private MessageDialog errorDialog;
    private Button nextButton;
    /**
     * Set in onCreateView from the stored country and formatted into the Wi-Fi module error
     * message.
     */
    private String callCenterNumber = "";

    public GeNetworkFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_commissioning_ge_network, container, false);

        String title = getResources().getString(R.string.commissioning_comfort_step2_title);
        String content = getResources().getString(R.string.commissioning_comfort_step2_content);
        Bundle args = getArguments();

        // Arguments can override the title and content; a missing, null or empty value keeps the
        // resource default.
        if (args != null) {
            String titleParam = args.getString("PARAMETER_TITLE");
            if (titleParam != null && !titleParam.isEmpty()) {
                title = titleParam;
            }

            String contentParam = args.getString("PARAMETER_CONTENT");
            if (contentParam != null && !contentParam.isEmpty()) {
                content = contentParam;
            }
        }

        ((TextView) view.findViewById(R.id.commissioning_text_title)).setText(title);
        ((ImageView) view.findViewById(R.id.commissioning_circle_image))
                .setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_comfort_step2));
        TextView contentTV = (TextView) view.findViewById(R.id.commission_ge_connect_content);
        // LinkMovementMethod makes links inside the content text clickable.
        contentTV.setMovementMethod(LinkMovementMethod.getInstance());
        contentTV.setText(content);
        contentTV.setGravity(Gravity.START);

        nextButton = (Button) view.findViewById(R.id.commissioning_button_next);
        nextButton.setText(R.string.next);
        // Stays disabled until the host calls setNextEnabled(true); showWifiModuleError disables
        // it again.
        nextButton.setEnabled(false);

        callCenterNumber = getString(R.string.customer_call_center_number_US);
        String myCountry = DataManager.LoadDataFromLocal(getContext(), "user_country_information");
        // Case-insensitive: "US", empty or the literal text "null" pick the US number, "CA" also
        // picks the US number, and any other value, such as "DE", picks the EU number.
        if(myCountry.equalsIgnoreCase("US") ||
                myCountry.equalsIgnoreCase("") ||
                    myCountry.equalsIgnoreCase("null") ){
            callCenterNumber = getString(R.string.customer_call_center_number_US);
        } else if (myCountry.equalsIgnoreCase("CA")) {
            callCenterNumber = getString(R.string.customer_call_center_number_US);
        } else {
            callCenterNumber = getString(R.string.customer_call_center_number_EU);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the host calls, so it covers the wait until
                // dismissReconnecting or showWifiModuleError closes it.
                showReconnecting();

                listener.stopWatchingWifi();
                listener.requestModuleNetworks();
            }
        });

        view.findViewById(R.id.text_show_me_how).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help step depends on the appliance: 9 for ComfortSplitAC and 7 for any other
                // type.
                int step = CommissioningSelectApplianceActivity.loadSelectedAppliance(getActivity()) == CommissioningSelectApplianceActivity.ApplianceType.ComfortSplitAC
                        ? 9
                        : 7;

                listener.showStep(step, true);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (CommissioningView) getActivity();
        } catch (ClassCastException e) {
            // The container activity does not implement the interface
        }
    }

    /**
     * Reads the live button state; this works only after onCreateView has assigned nextButton.
     */
    public boolean isNextEnabled() {
        return nextButton.isEnabled();
    }

    public void showReconnecting() {
        // Each call creates a new dialog, and the field then refers only to the newest one, which
        // is the one dismissReconnecting closes.
        progressDialog = new ContextBoundDialog(getActivity(), getString(R.string.popup_reconnecting), getString(R.string.popup_reconnecting_contents));
        progressDialog.show();
    }

    public void setNextEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void showWifiModuleError() {
        dismissReconnecting();
        // String.format inserts callCenterNumber into the format placeholder of the localized
        // message.
        String errorString = String.format(getString(R.string.popup_oops_wifi_module), callCenterNumber);

        nextButton.setEnabled(false);

        // Created on the first error and reused afterwards; the isShowing check keeps repeated
        // errors from showing it twice.
        if (errorDialog == null) {
            errorDialog = new MessageDialog(getActivity(), getString(R.string.blank), errorString,
                    getString(R.string.popup_button_OK),
                        new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                                // Pressing OK sends the flow back to step 5.
                                int step = 5;

                                listener.showStep(step, true);
                            }
                    }
            );
        }

        if (!errorDialog.isShowing()) {
            errorDialog.show();
        }
    }

    public void dismissReconnecting() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Nulled so that later calls do nothing until showReconnecting creates a new dialog.
        progressDialog = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // stopWatchingWifi runs on the host before the reference is dropped, so this order must stay.
        listener.stopWatchingWifi();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only progress values 0 and 2 act here: 0 starts Wi-Fi watching, and 2 closes the
        // reconnecting dialog and advances. Any other value leaves the screen as it is.
        switch (listener.getConnectionProgress()) {
            case 0:
                listener.watchWifiForModule();
                break;
            case 2:
                dismissReconnecting();
                listener.showNextStep();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
