/*
 * Shows an air conditioner's product details and runs the software-update, nickname and removal
 * flows for the appliance whose jid arrives as the activity's "SelectedJid" extra. onCreateView
 * binds the views, registers updateListener with UpdateManager and fills the fields through
 * refreshProductInfo. From then on the listener turns each update event into a key for
 * showUpdateDialog, which keeps at most one instance of each offer or result dialog in its field.
 * A nickname edit is written locally first, pushed to the server and rolled back on failure;
 * removal deletes the appliance on the server before dropping it locally and restarting at the
 * dashboard. Both network calls fetch an auth token, retry once with a refreshed token on a 401,
 * and deliver results on the main thread.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.commonframework.update.UpdateManager;
import com.ge.commonframework.update.UpdateStateListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.applianceUi.navigation.NavigationMenu;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.CallCenterHelper;
import com.ge.haierapp.viewUtility.CheckboxDialog;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.ge.haierapp.viewUtility.MultiButtonDialog;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observable;
import rx.functions.Func1;
import rx.Subscriber;

/**
 * The host activity must implement UserInterfaceDelegate, which onAttach checks, and must be a
 * BaseApplianceActivity, because changeNickname casts it to one.
 */
public class AirConditionerProductInfoFragment extends TrackedFragment {

    /**
     * These text views are looked up in onCreateView, so refreshProductInfo and the nickname
     * handlers can only run after that lookup.
     */
    private TextView nickNameView = null;
    private TextView modelNumberView = null;
    private TextView serialNumberView = null;
    private TextView softwareVersionView = null;
    private TextView wifiModuleVersionView = null;
    private TextView applianceTypeView;
    /**
     * availableDialog is shared by the "start" and "startApp" cases of showUpdateDialog, so only
     * one of those two offers can be open at a time; a null field lets the next offer be created.
     */
    private Dialog availableDialog = null;
    /**
     * Holds the failure or done dialog. showUpdateDialog creates one only while this is null, so a
     * second error or done event that arrives before the user presses OK shows nothing new.
     */
    private MessageDialog resultDialog = null;
    private MessageDialog mandatoryDialog = null;
    private MessageDialog noUpdateDialog = null;
    /**
     * showUpdateDialog sets a new instance here on each "acmDoing" or "appDoing" event;
     * dismissProgressDialog closes whichever instance is stored last.
     */
    private ContextBoundDialog progressDialog = null;
    private MultiButtonDialog removeApplianceDialog;
    private CheckboxDialog nicknameDialog = null;
    private MessageDialog applyOnlyDialog = null;
    /**
     * This is the name to restore if the server rejects a rename; an empty value means no rollback
     * point is held. The edit dialog sets it only while it is empty, so several quick edits keep
     * the oldest name, and it is cleared when the server call emits.
     */
    private String previousNickname = "";
    private String pendingNickname = "";
    /**
     * Set from the "SelectedJid" extra in onCreateView; sendNicknameToServer derives the
     * server-side id from it, and its error handler uses it to roll back the display name.
     */
    private String applianceJid = "";
    private UserInterfaceDelegate uiDelegate;

    /**
     * ButterKnife binds this row in onCreateView. refreshProductInfo hides it when no value from
     * getSerialNumberFor is stored.
     */
    @BindView(R.id.modelNumberArea)
    LinearLayout modelNumberArea;
    /**
     * This is the body text of the "writingError" dialog. onCreateView chooses it from the stored
     * country, and it stays empty until then.
     */
    private String writingFailMessage = "";

    /**
     * The OK buttons of the result dialogs call this to leave the update flow, and the flags pick
     * what to clear. applyImage empties the ACM status, applyAppliance empties the app status, and
     * applyAppliances postpones pending updates. For example, an image or writing error passes
     * (false, true, true), so the ACM status is kept and the update is postponed. The done dialog
     * passes (true, true, false), which clears both statuses without postponing.
     */
    private void applyUpdateState(boolean applyImage, boolean applyAppliance, boolean applyAppliances) {

        UpdateManager.getInstance().resetUpdateState();

        if (applyImage) {
            ApplianceManager.getInstance().setAcmStatusFor(applianceJid, "");
        }
        if (applyAppliance) {
            ApplianceManager.getInstance().setAppStatusFor(applianceJid, "");
        }
        if (applyAppliances) {
            UpdateManager.getInstance().postponeUpdate();
        }

        // The roster refresh is skipped when XMPP is disconnected, so this step makes no call on a
        // dead connection.
        if (XmppManager.getInstance().isConnected()) {
            XmppManager.getInstance().updateRoster();
        }

        // This closes the result dialog whose OK button led here and nulls the field, so a later
        // event can show a fresh result dialog.
        dismissResultDialog();
    }

    /**
     * Maps each UpdateManager event to a showUpdateDialog key, and the keys must match the strings
     * tested there. "done" has no branch of its own and reaches the final else, which shows the
     * completion dialog.
     */
    private UpdateStateListener updateListener = new UpdateStateListener() {
        @Override
        public void onAcmUpdateAvailable() {
            showUpdateDialog("start");
        }

        @Override
        public void onApplianceUpdateAvailable() {
            showUpdateDialog("startApp");
        }

        @Override
        public void onAcmUpdating() {
            showUpdateDialog("acmDoing");
        }

        @Override
        public void onApplianceUpdating() {
            showUpdateDialog("appDoing");
        }

        @Override
        public void onAcmUpdateDone() {
            showUpdateDialog("done");
            // After a finished update the version fields are read again, so the new software
            // version shows without reopening the screen.
            refreshProductInfo();
        }

        @Override
        public void onAcmUpdateError() {
            // ACM errors are shown only while the app is in the foreground. An error that arrives
            // in the background is dropped here, so no result dialog waits for the user.
            if (AppForegroundTracker.getInstance().isInForeground()) {
                showUpdateDialog("acmError");
            }
        }

        @Override
        public void onApplianceUpdateDone() {
            showUpdateDialog("done");
            refreshProductInfo();
        }

        @Override
        public void onImageError() {
            showUpdateDialog("imageError");
        }

        @Override
        public void onWritingError() {
            showUpdateDialog("writingError");
        }

        @Override
        public void onNoUpdate() {
            showUpdateDialog("noUpdate");
        }

        @Override
        public void onApplyOnlyUpdateAvailable() {
            showUpdateDialog("startApplyOnly");
        }
    };

    /**
     * Reads the appliance's stored values from ApplianceManager and writes them into the text
     * views, using the undefined string for any null or empty value. It reads the jid from the
     * intent again rather than from the field.
     */
    private void refreshProductInfo() {
        Intent intent = getActivity().getIntent();
        String applianceJid = intent.getStringExtra("SelectedJid");

        String applianceType = ApplianceManager.getInstance().getTypeCode(applianceJid);
        // The label defaults to the air conditioner text. Only type code "0e" switches it to the
        // split air conditioner text; an empty or other code keeps the default.
        String applianceTypeString = getString(R.string.air_conditioner_default_nick_name);
        if (!applianceType.equals("")) if (applianceType.equals("0e")) {
            applianceTypeString = getString(R.string.split_air_conditioner_default_nick_name);
        }
        applianceTypeView.setText(applianceTypeString);

        // A null or empty display name is replaced by the type label, both on screen and in
        // ApplianceManager, so later reads of the display name return that label.
        String nickName = ApplianceManager.getInstance().getDisplayName(applianceJid);
        if (nickName == null) {
            nickNameView.setText(applianceTypeString);
            ApplianceManager.getInstance().setDisplayNameFor(applianceJid, applianceTypeString);
        } else if (!nickName.equals("")) {
            nickNameView.setText(nickName);
        } else {
            nickNameView.setText(applianceTypeString);
            ApplianceManager.getInstance().setDisplayNameFor(applianceJid, applianceTypeString);
        }

        // The model number row is filled from getSerialNumberFor. With no value the whole row is
        // hidden, and its text is still set to the undefined string.
        String modelNumber = ApplianceManager.getInstance().getSerialNumberFor(applianceJid);
        if (modelNumber == null) {
            modelNumberArea.setVisibility(View.GONE);
            modelNumberView.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        } else if (!modelNumber.equals("")) {
            modelNumberArea.setVisibility(View.VISIBLE);
            modelNumberView.setText(modelNumber);
        } else {
            modelNumberArea.setVisibility(View.GONE);
            modelNumberView.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }

        // The serial number row is filled from getSecretFor and shows the undefined string when
        // the value is null or empty; this method does not hide this row.
        String serialNumber = ApplianceManager.getInstance().getSecretFor(applianceJid);
        if (serialNumber == null) {
            serialNumberView.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        } else if (!serialNumber.equals("")) {
            serialNumberView.setText(serialNumber);
        } else {
            serialNumberView.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }

        // hexToDecimalList turns property "0x0103" into decimal values joined with ".", and the
        // non-empty branch drops the last character. For example, a result of "1.2.3." is
        // displayed as "1.2.3".
        String softwareVersion = TemperatureUtils.hexToDecimalList(ApplianceManager.getInstance().getPropertyFor(applianceJid, "0x0103"), ".");
        if (softwareVersion == null){
            softwareVersionView.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }else if(!softwareVersion.equals("")){
            // drop the trailing separator
            String softVer = softwareVersion.substring(0,softwareVersion.length() - 1);
            softwareVersionView.setText(softVer);
        }else{
            softwareVersionView.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }

        // The same conversion and one-character trim as the software version, applied to property
        // "0x0100" for the WiFi module version.
        String WifiModuleVersion = TemperatureUtils.hexToDecimalList(ApplianceManager.getInstance().getPropertyFor(applianceJid,"0x0100"),".");
        if(WifiModuleVersion == null){
            wifiModuleVersionView.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }else if(!WifiModuleVersion.equals("")){
            String wifiver = WifiModuleVersion.substring(0,WifiModuleVersion.length() -1);
            wifiModuleVersionView.setText(wifiver);
        }else{
            wifiModuleVersionView.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }

    }

    /**
     * The update button calls enableManualCheck just before this request.
     */
    private void startSoftwareUpdate() {
        Intent intent = getActivity().getIntent();
        String applianceJid = intent.getStringExtra("SelectedJid");

        // Nothing is returned here. The screen reacts only to the events UpdateManager sends to
        // updateListener, which onCreateView registered.
        UpdateManager.getInstance().checkForUpdate(applianceJid);

    }

    /**
     * Shows a progress dialog and deletes the appliance on the server; two seconds after success
     * it removes the appliance locally and restarts at the dashboard. The id sent is the jid text
     * before its first underscore, so "abc_1@host" sends "abc", and a jid without an underscore is
     * sent whole.
     */
    private void deleteAppliance() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_progress_remove_body_message));
        progressDialog.show();

        // The application context is captured now because the delayed success runnable uses it to
        // start the dashboard, and it does not go through the fragment's activity.
        final Context appContext = getActivity().getApplicationContext();
        Intent intent = getActivity().getIntent();
        final String applianceJid = intent.getStringExtra("SelectedJid");
        final String applianceId = applianceJid.split("_")[0];

        // The delete runs inside flatMap, so the request is made only once a token has been
        // emitted.
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String token) {
                        return HttpManager.getInstance().deleteAppliance(token, applianceId);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Throwable throwable) {
                        // retry once with a refreshed token when unauthorized
                        if (HttpManager.getInstance().getStatusCode(throwable) == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<Void>>() {
                                        @Override
                                        public Observable<Void> call(String token) {
                                            return HttpManager.getInstance().deleteAppliance(token, applianceId);
                                        }
                                    });
                        }
                        // Any other failure passes to onError unchanged, and so does a failure of
                        // the retried request.
                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        // The 2000 ms delay keeps the progress dialog up before the local removal
                        // and the jump to the dashboard.
                        MainThreadHelper.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                ApplianceManager.getInstance().removeAppliance(applianceJid);

                                Intent dashboard = new Intent(appContext, DashboardActivity.class);
                                // CLEAR_TASK combined with NEW_TASK empties the back stack, so
                                // Back from the dashboard cannot return to the removed appliance's
                                // screens. NEW_TASK is also required to start an activity from an
                                // application context.
                                dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(dashboard);
                            }
                        }, 2000L);

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        // Status 1000 opens InvalidCertificateActivity and 401 opens
                        // WelcomeActivity; a 401 that reaches this point came through the
                        // refresh-and-retry path. Any other status shows the call-center popup
                        // through uiDelegate.
                        int status = HttpManager.getInstance().getStatusCode(e);
                        if (status == 1000) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            startActivity(intent);
                        }else if(status == 401) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                            startActivity(intent);
                        }else if (uiDelegate != null) {

                            // The popup text is popup_setting_wrong with the customer call-center
                            // number formatted into it.
                            uiDelegate.showAlertDialog(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(getContext())), null, null);
                        }
                    }

                    // Success is handled in onCompleted; no value from the delete is used.
                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * Applies the new name locally before the server confirms it. It updates ApplianceManager, the
     * text view and the navigation menu group, rebuilds the navigation, and then starts
     * sendNicknameToServer, whose error handler puts previousNickname back in the view and in
     * ApplianceManager.
     */
    private void changeNickname(String nickName) {
        pendingNickname = nickName;
        String selectedJid = getActivity().getIntent().getStringExtra("SelectedJid");
        ApplianceManager.getInstance().setDisplayNameFor(selectedJid, pendingNickname);
        nickNameView.setText(pendingNickname);

        NavigationMenu.getInstance().renameGroup(selectedJid, pendingNickname);
        ((BaseApplianceActivity) getActivity()).resetNavigation();
        sendNicknameToServer(pendingNickname);
    }

    /**
     * Sends newName for this appliance using the same token fetch, single retry on a 401 and
     * main-thread delivery as deleteAppliance.
     */
    private void sendNicknameToServer(String newNickname) {
        final String newName = newNickname;
        String xmppHost = XmppManager.getInstance().getXmppServerAddressWithPrefixAt();
        // The id sent to the server is applianceJid with every occurrence of the address from
        // getXmppServerAddressWithPrefixAt and of "/wildcat" removed.
        final String jid = applianceJid.replace(xmppHost, "").replace("/wildcat", "");

        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String token) {
                        return HttpManager.getInstance().changeNickname(token, jid, newName);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Throwable throwable) {
                        if (HttpManager.getInstance().getStatusCode(throwable) == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<Void>>() {
                                        @Override
                                        public Observable<Void> call(String token) {
                                            return HttpManager.getInstance().changeNickname(token, jid, newName);
                                        }
                                    });
                        }
                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        int status = HttpManager.getInstance().getStatusCode(e);

                        // Rollback the changes
                        nickNameView.setText(previousNickname);
                        ApplianceManager.getInstance().setDisplayNameFor(applianceJid, previousNickname);

                        // Routing matches deleteAppliance: 1000 opens the certificate screen and
                        // 401 opens the welcome screen. Any other status shows the popup only
                        // while uiDelegate is set.
                        if (status == 1000) {
                            Intent intent = new Intent(getActivity(), InvalidCertificateActivity.class);
                            startActivity(intent);
                        }else if(status == 401){
                            Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                            startActivity(intent);
                        }else if (uiDelegate != null) {
                            uiDelegate.showAlertDialog(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(getContext())), null, null);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        // A successful emission drops the rollback point, so the next edit records
                        // the name shown at that time.
                        previousNickname = "";
                    }
                });
    }

    /**
     * Sets the title and binds the views, registers updateListener and fills the fields, then
     * wires the nickname, update and remove buttons. At the end it picks writingFailMessage from
     * the stored country.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.nav_menu_item_product_info);
        applianceJid = getActivity().getIntent().getStringExtra("SelectedJid");
        View view = inflater.inflate(R.layout.fragment_airconditioner_product_info, container, false);
        // Binding must come before refreshProductInfo, which uses the bound modelNumberArea.
        ButterKnife.bind(this, view);
        // Registering this listener is what routes UpdateManager's events into this screen's
        // showUpdateDialog.
        UpdateManager.getInstance().setUpdateStateListener(updateListener);
        applianceTypeView = (TextView) view.findViewById(R.id.textAirConditioner);
        nickNameView = (TextView) view.findViewById(R.id.textNickName);
        modelNumberView = (TextView) view.findViewById(R.id.textModelNumber);
        serialNumberView = (TextView) view.findViewById(R.id.textSerialNumber);
        softwareVersionView = (TextView) view.findViewById(R.id.textSoftwareVersion);
        wifiModuleVersionView = (TextView) view.findViewById(R.id.textWiFiModuleVersion);
        refreshProductInfo();
        ImageView editNickName = (ImageView) view.findViewById(R.id.btnEditNickname);
        editNickName.setClickable(true);
        editNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit dialog opens prefilled with the name currently displayed.
                String nickname = nickNameView.getText().toString();
                nicknameDialog = new CheckboxDialog(getActivity(),
                        R.string.popup_edit_nickname,
                        R.string.popup_edit_nickname_contents,
                        20,
                        0,
                        R.string.popup_button_OK,
                        R.string.popup_edit_nickname_input_hint_air_conditioner,
                        nickname,
                        false,
                        new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                // remember the name to restore if the server rejects the change
                                if (previousNickname == "")
                                    previousNickname = nickNameView.getText().toString();
                                changeNickname(String.valueOf(input));
                            }
                        });

                nicknameDialog.show();
            }
        });
        Button updateSwButton = (Button) view.findViewById(R.id.btnSoftwareUpdate);
        updateSwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateManager.getInstance().enableManualCheck();
                startSoftwareUpdate();
            }
        });

        Button removeApplianceButton = (Button) view.findViewById(R.id.btnRemoveAppliance);
        removeApplianceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remove button only opens a confirmation. Removal starts from onPositive
                // through confirmRemoveAppliance, which closes this dialog first.
                removeApplianceDialog = new MultiButtonDialog(getActivity(),
                        R.string.popup_remove_appliance,
                        R.string.popup_remove_contents_appliance,
                        R.string.popup_remove_yes,
                        R.string.popup_remove_no,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                confirmRemoveAppliance();
                            }
                        });
                removeApplianceDialog.show();
            }
        });

        // The stored country picks the writing-failure text. "CA", "US", an empty value and the
        // literal "null" get popup_oven_writing_fail_contents, and any other country gets the _EU
        // variant. The checks ignore case, so "DE" gets the EU text and "ca" gets the default.
        String countryStr =  DataManager.LoadDataFromLocal(getContext(),"user_country_information");

        if (!(countryStr.equalsIgnoreCase("US"))
                && !(countryStr.equalsIgnoreCase(""))
                && !(countryStr.equalsIgnoreCase("null"))) {

                if(countryStr.equalsIgnoreCase("CA")){
                    writingFailMessage = getString(R.string.popup_oven_writing_fail_contents);
                }else{
                    writingFailMessage = getString(R.string.popup_oven_writing_fail_contents_EU);
                }
        }else{
            writingFailMessage = getString(R.string.popup_oven_writing_fail_contents);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume closes the offer, progress and result dialogs and resets UpdateManager's
        // state, so no dialog from before the pause is left on screen.
        dismissAllDialogs();
        dismissProgressDialog();
        dismissResultDialog();
        UpdateManager.getInstance().resetUpdateState();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops following the appliance's update state, whose events would otherwise still reach
        // this screen's dialogs once another page has replaced it.
        UpdateManager.getInstance().resetUpdateState();
    }

    /**
     * Fails fast with IllegalStateException when the host is not a UserInterfaceDelegate. onDetach
     * clears the reference again, which is why the error popups check it for null.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof UserInterfaceDelegate) {
            uiDelegate = (UserInterfaceDelegate) context;
        } else {
            throw new IllegalStateException("Activity must implement UserInterfaceDelegate !");
        }
    }

    /**
     * applyUpdateState also calls this. Nulling the field lets showUpdateDialog create the next
     * result dialog.
     */
    public void dismissResultDialog() {
        if (resultDialog != null) {
            resultDialog.dismiss();
            resultDialog = null;
        }
    }

    /**
     * The confirmation is closed before deleteAppliance puts up its progress dialog.
     */
    public void confirmRemoveAppliance() {
        dismissRemoveDialog();
        deleteAppliance();
    }

    public void dismissRemoveDialog() {
        if (removeApplianceDialog != null) {
            removeApplianceDialog.dismiss();
            removeApplianceDialog = null;
        }
    }

    /**
     * Closes the offer, mandatory, no-update and apply-only dialogs, but not resultDialog or
     * progressDialog, which have their own dismiss methods. Each field is nulled so that the next
     * event can create its dialog again.
     */
    public void dismissAllDialogs() {
        if (availableDialog != null) {
            availableDialog.dismiss();
            availableDialog = null;
        }
        if (mandatoryDialog != null) {
            mandatoryDialog.dismiss();
            mandatoryDialog = null;
        }
        if (noUpdateDialog != null) {
            noUpdateDialog.dismiss();
            noUpdateDialog = null;
        }
        if (applyOnlyDialog != null) {
            applyOnlyDialog.dismiss();
            applyOnlyDialog = null;
        }
    }

    /**
     * Shows the dialog for one update-state key, compared ignoring case. Offer and result dialogs
     * are created only while their field is null, so repeated events do not stack copies, while
     * progress dialogs are created anew on each event. "start" and "startApp" offer an ACM or
     * appliance update with a Later button, "startApplyOnly" offers only Apply, the three error
     * keys show failures, "noUpdate" reports that none exists, and any other key shows the done
     * dialog.
     */
    public void showUpdateDialog(String arg) {
        if (arg.equalsIgnoreCase("start")) {
            if(availableDialog == null) {
                availableDialog = new MultiButtonDialog(getActivity(),
                        R.string.popup_available,
                        R.string.popup_available_contents,
                        R.string.popup_button_apply,
                        R.string.popup_button_later,
                        new MaterialDialog.ButtonCallback() {
                            // onPositive applies the ACM update and onNegative postpones it. Both
                            // first close availableDialog, mandatoryDialog and noUpdateDialog.
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dismissAllDialogs();
                                UpdateManager.getInstance().startAcmUpdate();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dismissAllDialogs();
                                UpdateManager.getInstance().postponeUpdate();
                            }
                        });
                availableDialog.show();
            }
        } else if (arg.equalsIgnoreCase("startApplyOnly")) {
            // Unlike "start", this offer has a single Apply button, and pressing it starts the ACM
            // update.
            if(applyOnlyDialog == null) {
                applyOnlyDialog = new MessageDialog(getActivity(),
                        R.string.popup_available,
                        R.string.popup_available_contents,
                        R.string.popup_button_apply,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dismissAllDialogs();
                                UpdateManager.getInstance().startAcmUpdate();
                            }
                        });
                applyOnlyDialog.show();
            }
        } else if (arg.equalsIgnoreCase("mandatory")) {
            if(mandatoryDialog == null) {
                mandatoryDialog = new MessageDialog(getActivity(),
                        R.string.popup_available,
                        R.string.popup_available_contents,
                        R.string.popup_button_apply,
                        null);
                mandatoryDialog.show();
            }
        } else if (arg.equalsIgnoreCase("startApp")) {
            if(availableDialog == null) {
                availableDialog = new MultiButtonDialog(getActivity(),
                        R.string.popup_available,
                        R.string.popup_available_appliance_contents,
                        R.string.popup_button_apply,
                        R.string.popup_button_later,

                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dismissAllDialogs();
                                UpdateManager.getInstance().startApplianceUpdate();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dismissAllDialogs();
                                UpdateManager.getInstance().postponeUpdate();
                            }
                        });
                availableDialog.show();
            }
        } else if (arg.equalsIgnoreCase("acmError")) {
            // Each error branch first closes the progress dialog of the running update. Its OK
            // handler here clears only the ACM status.
            if(resultDialog == null) {
                dismissProgressDialog();

                resultDialog = new MessageDialog(getActivity(),
                        R.string.popup_fail,
                        R.string.popup_acm_error_contents,
                        R.string.popup_button_OK,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                applyUpdateState(true, false, false);
                            }
                        });
                resultDialog.show();
            }
        } else if (arg.equalsIgnoreCase("imageError")) {
            // Image and writing errors share the same OK handling: the app status is cleared and
            // the update is postponed.
            if(resultDialog == null) {
                dismissProgressDialog();

                resultDialog = new MessageDialog(getActivity(),
                        R.string.popup_fail,
                        R.string.popup_fail_contents,
                        R.string.popup_button_OK,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                applyUpdateState(false, true, true);
                            }
                        });
                resultDialog.show();
            }
        } else if (arg.equalsIgnoreCase("writingError")) {

            if(resultDialog == null) {
                dismissProgressDialog();

                // This dialog takes strings rather than resource ids, because writingFailMessage
                // is already resolved by country.
                resultDialog = new MessageDialog(getActivity(),
                        getString(R.string.popup_fail),
                        writingFailMessage,
                        getString(R.string.popup_button_OK),
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                applyUpdateState(false, true, true);
                            }
                        });
                resultDialog.show();
            }
        } else if (arg.equalsIgnoreCase("acmDoing")) {

            // The updating dialog has no button. It is closed by dismissProgressDialog, which the
            // error branches, the done branch and onResume call.
            progressDialog = new ContextBoundDialog(getActivity(),
                    getActivity().getString(R.string.popup_updating),
                    getActivity().getString(R.string.popup_acm_updating_contents));
            progressDialog.show();
        } else if (arg.equalsIgnoreCase("appDoing")) {

            progressDialog = new ContextBoundDialog(getActivity(),
                    getActivity().getString(R.string.popup_updating),
                    getActivity().getString(R.string.popup_app_updating_contents));
            progressDialog.show();
        } else if (arg.equalsIgnoreCase("noUpdate")) {
            if(noUpdateDialog == null) {
                noUpdateDialog = new MessageDialog(getActivity(),
                        R.string.popup_no_update,
                        R.string.popup_no_update_contents,
                        R.string.popup_button_OK,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The OK handler closes and nulls the field itself, so the next
                                // manual check can show this dialog again.
                                noUpdateDialog.dismiss();
                                noUpdateDialog = null;
                            }
                        });
                noUpdateDialog.show();
            }

        } else{
            // This final branch handles "done" and any key not matched above. Its OK button clears
            // both statuses without postponing.
            if(resultDialog == null) {
                dismissProgressDialog();
                resultDialog = new MessageDialog(getActivity(),
                    R.string.popup_done,
                    R.string.popup_done_contents,
                    R.string.popup_button_OK,
                    new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            applyUpdateState(true, true, false);
                        }
                    });
                resultDialog.show();
            }
        }

    }

    /**
     * Called before each result dialog and on resume; it does nothing when no progress dialog is
     * stored.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing uiDelegate makes the network error handlers skip the popup once the activity is
        // gone.
        uiDelegate = null;
    }

}
