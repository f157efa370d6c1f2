/*
 * Shown when the selected appliance is offline. It renders the possible-reasons text with every
 * '!' replaced by a bullet icon and offers a Remove button behind a confirm dialog. Removal gets
 * an auth token and deletes the appliance by the part of the jid before the first '_'. On a 401 it
 * retries once with a refreshed token. On success the appliance is dropped from ApplianceManager
 * and the app restarts at the dashboard in a fresh task. onDetach releases the delegate and
 * cancels a pending removal.
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Button;
import android.widget.TextView;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.HttpManager;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.airConditioner.UserInterfaceDelegate;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.MultiButtonDialog;
import com.ge.haierapp.viewUtility.CallCenterHelper;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;

/**
 * Fragment shows up when the airconditioner is not available on the network
 */

public class SplitAirConditionerOfflineFragment extends TrackedFragment {
    /**
     * Kept so dismissRemoveDialog can close it; null when no dialog is open.
     */
    private MultiButtonDialog removeDialog;
    private UserInterfaceDelegate delegate;
    /**
     * Holds the running removal so onDetach can cancel it.
     */
    private Subscription removeSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set the header title
        getActivity().setTitle(R.string.dashboard_status_string_offline);

        View view = inflater.inflate(R.layout.fragment_split_airconditioner_offline, container, false);

        // setup the bullet icon in the possible reasons
        String bodyString = getString(R.string.commissioning_comfort_split_offline_body);
        SpannableString body = new SpannableString(bodyString);

        Drawable bullet = getResources().getDrawable(R.drawable.ic_blue_circle_24dp);
        bullet.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_small_width),
                getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_small_height));

        // Every '!' becomes a bullet, not just the first, because each search starts after the
        // last match. For example, "!a!b" gets bullets at 0 and 2.
        int index = bodyString.indexOf('!');
        while (index >= 0) {
            body.setSpan(new ImageSpan(bullet, DynamicDrawableSpan.ALIGN_BASELINE), index, index + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            index = bodyString.indexOf("!", index + 1);
        }

        TextView reason = (TextView)view.findViewById(R.id.offline_screen_possible_reason_details);
        reason.setText(body);

        Button remove_appliance = (Button) view.findViewById(R.id.btnRemoveAppliance);
        remove_appliance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on each click and replaces the reference to any earlier
                // one.
                removeDialog = new MultiButtonDialog(getActivity(), R.string.popup_remove_appliance,
                        R.string.popup_remove_contents_appliance, R.string.popup_remove_yes,
                        R.string.popup_remove_no, new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                        onRemoveConfirmed();
                    }
                });
                removeDialog.show();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UserInterfaceDelegate) {
            delegate = (UserInterfaceDelegate) context;
        } else {
            throw new IllegalStateException("Activity must implement UserInterfaceDelegate !");
        }
    }

    /**
     * The confirm dialog is closed before the progress dialog appears.
     */
    public void onRemoveConfirmed() {
        dismissRemoveDialog();
        removeAppliance();
    }
    public void dismissRemoveDialog() {
        if (removeDialog != null) {
            removeDialog.dismiss();
            removeDialog = null;
        }
    }

    /**
     * remove appliance event handler
     */
    private void removeAppliance() {
        // The progress dialog is captured by the callbacks and dismissed both on completion and on
        // error.
        final ProgressDialog removeProgressDialog = new ProgressDialog(getActivity());
        removeProgressDialog.setMessage(getString(R.string.dialog_progress_remove_body_message));
        removeProgressDialog.show();
        String jid = getActivity().getIntent().getStringExtra("SelectedJid");
        // Everything before the first '_' is sent as the MAC address; a jid without '_' is sent
        // whole.
        final String mac_address = jid.split("_")[0];
        removeSubscription = ApplianceService.getAuthToken()
            .flatMap(new Func1<String, Observable<Void>>() {
                @Override
                public Observable<Void> call(String s) {
                    return HttpManager.getInstance().deleteAppliance(s, mac_address);
                }
            })
            .onErrorResumeNext(new Func1<Throwable, Observable<? extends Void>>() {
                @Override
                public Observable<? extends Void> call(Throwable throwable) {
                    // on 401, refresh the auth token and retry the removal
                    if (HttpManager.getInstance().getStatusCode(throwable) == 401) {
                        // Only one retry is made: if the retried delete fails, that error goes on
                        // to onError.
                        return ApplianceService.refreshToken()
                                .flatMap(new Func1<String, Observable<Void>>() {
                                    @Override
                                    public Observable<Void> call(String authToken) {
                                        return HttpManager.getInstance().deleteAppliance(authToken, mac_address);
                                    }
                                });
                    }
                    // Need to make sure we propagate other errors.
                    return Observable.error(throwable);
                }
            })
            .subscribeOn(rx.schedulers.Schedulers.io())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<Void>() {
                // Success is signalled only through onCompleted; the delete emits Void, so nothing
                // is done per item.
                @Override
                public void onNext(Void var) {
                }

                @Override
                public void onCompleted() {
                    removeProgressDialog.dismiss();
                    // remove the appliance from the list
                    String jid = SplitAirConditionerOfflineFragment.this.getActivity().getIntent().getStringExtra("SelectedJid");
                    ApplianceManager.getInstance().removeAppliance(jid);
                    // navigate back to dashboard
                    Intent i = new Intent(SplitAirConditionerOfflineFragment.this.getActivity(), DashboardActivity.class);
                    // NEW_TASK together with CLEAR_TASK ends the current task, so Back does not
                    // return to this appliance.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    SplitAirConditionerOfflineFragment.this.startActivity(i);
                }

                @Override
                public void onError(Throwable e) {
                    removeProgressDialog.dismiss();
                    // Status 1000 opens the certificate screen, and a 401 after the retry opens
                    // the welcome screen. Any other error shows the call center alert, and only
                    // while a delegate is attached.
                    if (HttpManager.getInstance().getStatusCode(e) == 1000) {
                        Intent i = new Intent(SplitAirConditionerOfflineFragment.this.getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                        SplitAirConditionerOfflineFragment.this.startActivity(i);
                    }
                    else if(HttpManager.getInstance().getStatusCode(e) == 401) {
                        Intent intent = new Intent(SplitAirConditionerOfflineFragment.this.getActivity().getApplicationContext(), WelcomeActivity.class);
                        SplitAirConditionerOfflineFragment.this.startActivity(intent);
                    }
                    else if (delegate != null){
                        delegate.showAlertDialog(String.format(SplitAirConditionerOfflineFragment.this.getString(R.string.popup_setting_wrong),
                                CallCenterHelper.getCustomerCallCenterNumber(SplitAirConditionerOfflineFragment.this.getContext())), null, null);
                    }
                }
            });
    }


    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
        // Unsubscribing stops the callbacks from running against a detached fragment.
        if (removeSubscription != null) {
            removeSubscription.unsubscribe();
            removeSubscription = null;
        }
    }
}
