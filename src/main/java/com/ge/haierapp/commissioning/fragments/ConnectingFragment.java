/*
 * Shows a three-step connection checklist in which each step's spinner is replaced by a result
 * icon as the host reports progress codes through updateProgress. createView caches the spinner
 * and icon views, and picks step two's wording from the appliance saved by
 * CommissioningSelectApplianceActivity. resume replays the host's current progress, so a screen
 * coming back from the background can jump straight to the result. The resumed flag is false only
 * between resume and pause, and it controls whether a final code moves the host on. detach stops
 * the host's connectivity and chat-server listeners before releasing it.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.AnalyticsTracker;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.commissioning.CommissioningView;

public class ConnectingFragment extends TrackedFragment {
    private CommissioningView commissioningView;

    /**
     * These view references are filled in createView, and updateProgress assumes createView has
     * already run.
     */
    private TextView stepTwoContent = null;
    private ProgressBar progressStep1 = null;
    private ProgressBar progressStep2 = null;
    private ProgressBar progressStep3 = null;
    private ImageView imgStep1 = null;
    private ImageView imgStep2 = null;
    private ImageView imgStep3 = null;
    /**
     * Starts true, is set false in resume and back to true in pause, so updateProgress navigates
     * only while the fragment is between those two calls.
     */
    private boolean resumed = true;

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = layoutInflater.inflate(R.layout.fragment_captouch_commissioning_connecting, viewGroup, false);

        TextView connectingContents = (TextView) rootView.findViewById(R.id.connecting_content);
        connectingContents.setText(R.string.ConnectingContentsForAC);

        progressStep1 = (ProgressBar) rootView.findViewById(R.id.progress_step1);
        progressStep2 = (ProgressBar) rootView.findViewById(R.id.progress_step2);
        progressStep3 = (ProgressBar) rootView.findViewById(R.id.progress_step3);

        imgStep1 = (ImageView) rootView.findViewById(R.id.img_step1);
        imgStep2 = (ImageView) rootView.findViewById(R.id.img_step2);
        imgStep3 = (ImageView) rootView.findViewById(R.id.img_step3);

        stepTwoContent = (TextView)rootView.findViewById(R.id.img_step2_contents);

        // Both air-conditioner types share one step-two message and GeoSpring has its own; any
        // other appliance keeps the layout's default text.
        switch (CommissioningSelectApplianceActivity.loadSelectedAppliance(getHostActivity())) {
            case ComfortSplitAC:
            case ComfortWAC:
                stepTwoContent.setText(R.string.CommissioningCE10_Step2_WAC);
                break;
            case GeoSpring:
                stepTwoContent.setText(R.string.CommissioningCE10_Step2_GeoSpring);
                break;
            default:
                break;
        }

        return rootView;
    }

    @Override
    public void attach(Context context) {
        super.attach(context);
        try {
            commissioningView = (CommissioningView) getHostActivity();
        } catch (ClassCastException castException) {

        }
    }

    @Override
    public void detach() {
        // Both stop calls go through commissioningView, so they must run before the field is
        // cleared.
        commissioningView.stopWatchingConnectivity();
        commissioningView.stopListeningToChatServer();
        commissioningView = null;
        super.detach();
    }

    /**
     * Each code sets visibility cumulatively, so code 9 also finishes step one and the checklist
     * stays consistent even if 8 never arrived. Codes outside 8 to 12 are ignored.
     */
    public void updateProgress(final int listenerID) {
        switch (listenerID) {
            case 8:
                progressStep1.setVisibility(View.GONE);
                imgStep1.setVisibility(View.VISIBLE);
                progressStep2.setVisibility(View.VISIBLE);
                break;
            case 9:
                progressStep1.setVisibility(View.GONE);
                imgStep1.setVisibility(View.VISIBLE);
                progressStep2.setVisibility(View.GONE);
                imgStep2.setVisibility(View.VISIBLE);
                progressStep3.setVisibility(View.VISIBLE);
                break;
            case 10:
                progressStep3.setVisibility(View.GONE);
                imgStep3.setVisibility(View.VISIBLE);

                // While paused the icon still updates but navigation waits; resume then reads 10
                // from getConnectionProgress and calls showNextStep itself.
                if (!resumed) {
                    commissioningView.showConnected(3000);
                }
                break;
            case 11:
                progressStep3.setVisibility(View.GONE);
                imgStep3.setImageResource(R.drawable.img_check_error);
                imgStep3.setVisibility(View.VISIBLE);

                if (!resumed) {
                    commissioningView.showConnectionFailed(3000);
                }
                // Failure codes flush the pending analytics event whether or not the screen
                // navigates.
                AnalyticsTracker.getInstance().flushPendingEvent();
                break;
            case 12:
                // Step one is marked as failed only if its spinner is still showing; if an earlier
                // code already completed it, its icon is left alone.
                if(progressStep1.getVisibility() == View.VISIBLE){
                    progressStep1.setVisibility(View.GONE);
                    imgStep1.setImageResource(R.drawable.img_check_error);
                    imgStep1.setVisibility(View.VISIBLE);
                }

                progressStep2.setVisibility(View.GONE);
                imgStep2.setImageResource(R.drawable.img_check_error);
                imgStep2.setVisibility(View.VISIBLE);

                if (!resumed) {
                    commissioningView.showConnectionFailed(3000);
                }
                AnalyticsTracker.getInstance().flushPendingEvent();
                break;
            default:
                break;
        }
    }

    @Override
    public void resume() {
        super.resume();
        resumed = false;
        // Uses the same codes as updateProgress: 10 advances at once, while 11 or 12 shows the
        // failure screen with 0 instead of the 3000 used for live updates. Code 2 sends the home
        // network and then waits for the appliance to come online. Any other value does nothing,
        // leaving live updates to drive the screen.
        switch (commissioningView.getConnectionProgress()) {
            case 10:
                commissioningView.showNextStep();
                break;
            case 11:
            case 12:
                commissioningView.showConnectionFailed(0);
                AnalyticsTracker.getInstance().flushPendingEvent();
                break;
            case 2:
                commissioningView.sendHomeNetwork();
                commissioningView.awaitApplianceOnline();
                break;
        }
    }

    @Override
    public void pause() {
        // From here on updateProgress only changes the icons, until resume clears the flag again.
        resumed = true;
        super.pause();
    }
}
