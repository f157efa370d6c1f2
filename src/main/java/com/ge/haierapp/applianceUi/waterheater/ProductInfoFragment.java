/*
 * Shows a water heater's product details for the jid in the host intent's "SelectedJid" extra, and
 * lets the user rename it, check for and apply software updates, or remove it. The update flow
 * runs through UpdateManager: onCreateView registers updateListener, each listener callback turns
 * into a state string for showUpdateState, and the dialogs it opens call UpdateManager or
 * finishUpdate when confirmed. Renaming and removal both get an auth token and call HttpManager on
 * an IO thread. On HTTP 401 they retry once with a refreshed token, and they handle the result on
 * the main thread. The host activity must implement UserInterfaceDelegate, which shows alerts for
 * server errors other than 1000 and 401.
 */
package com.ge.haierapp.applianceUi.waterheater;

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
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.commonframework.update.UpdateManager;
import com.ge.commonframework.update.UpdateStateListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.applianceUi.airConditioner.UserInterfaceDelegate;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.applianceUi.navigation.NavigationMenu;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.CallCenterHelper;
import com.ge.haierapp.viewUtility.CheckboxDialog;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.ge.haierapp.viewUtility.MultiButtonDialog;

import java.net.HttpURLConnection;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ProductInfoFragment extends TrackedFragment {

    /**
     * Bound in onCreateView and filled by refreshInfo, so refreshInfo must not run before the
     * layout is inflated.
     */
    private TextView nickNameText = null;
    private TextView modelNumberText = null;
    private TextView serialNumberText = null;
    private TextView softwareVersionText = null;
    private TextView wifiModuleVersionText = null;

    /**
     * Holds either the ACM offer or the appliance offer. Because showUpdateState checks it for
     * null, a second offer is dropped while one is still open.
     */
    private Dialog updateDialog = null;
    /**
     * Holds the error dialogs and also the final "done" dialog, so at most one of them is open at
     * a time, and dismissErrorDialog closes whichever it is.
     */
    private MessageDialog errorDialog = null;
    private MessageDialog mandatoryDialog = null;
    private MessageDialog noUpdateDialog = null;
    /**
     * Assigned anew for each "acmDoing" or "appDoing" state; dismissBusyDialog closes the one held
     * at that moment.
     */
    private ContextBoundDialog busyDialog = null;
    private MultiButtonDialog removeDialog;

    private CheckboxDialog nicknameDialog = null;

    private MessageDialog applyOnlyDialog = null;

    private UserInterfaceDelegate uiDelegate;

    /**
     * The name to restore if the server rename fails. An empty value means no restore value is
     * pending: it is set on the first edit and cleared when the server call emits onNext.
     */
    private String originalNickname = "";
    /**
     * Last name passed to saveNickname.
     */
    private String nickname = "";

    /**
     * Read once in onCreateView and used by finishUpdate and updateNicknameOnServer; other methods
     * read the intent extra again instead.
     */
    private String applianceJid = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement UserInterfaceDelegate; any other context fails here at once.
        // uiDelegate is cleared again in onDetach(), so the network error paths check it for null
        // before use.
        if (context instanceof UserInterfaceDelegate) {
            uiDelegate = (UserInterfaceDelegate) context;
        } else {
            throw new IllegalStateException("Activity must implement UserInterfaceDelegate !");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        applianceJid = getActivity().getIntent().getStringExtra("SelectedJid");

        getActivity().setTitle(R.string.nav_menu_item_product_info);

        v = inflater.inflate(R.layout.fragment_waterheater_product_info, container, false);

        // Set before any check can start, so states produced after startUpdate reach
        // showUpdateState through this fragment's listener.
        UpdateManager.getInstance().setUpdateStateListener(updateListener);

        nickNameText = (TextView) v.findViewById(R.id.textNickName);
        modelNumberText = (TextView) v.findViewById(R.id.textModelNumber);
        serialNumberText = (TextView) v.findViewById(R.id.textSerialNumber);
        softwareVersionText = (TextView) v.findViewById(R.id.textSoftwareVersion);
        wifiModuleVersionText = (TextView) v.findViewById(R.id.textWiFiModuleVersion);

        // Needs the five text views bound just above.
        refreshInfo();

        ImageView editNicknameButton = (ImageView) v.findViewById(R.id.btnEditNickname);
        editNicknameButton.setClickable(true);
        editNicknameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is prefilled with the name now on screen; this local hides the
                // nickname field.
                String nickname = nickNameText.getText().toString();
                nicknameDialog = new CheckboxDialog(getActivity(), R.string.popup_edit_nickname, R.string.popup_edit_nickname_contents, 20, 0, R.string.popup_button_OK, R.string.popup_edit_nickname_input_hint_air_conditioner, nickname, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                        // if this is the first time the user modifies their nickname, save the original nickname
                        if (originalNickname == "") {
                            originalNickname = nickNameText.getText().toString();
                        }

                        saveNickname(String.valueOf(input));
                    }
                });
                nicknameDialog.show();
            }
        });

        ((Button) v.findViewById(R.id.btnSoftwareUpdate)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateManager.getInstance().enableManualCheck();
                startUpdate();
            }
        });

        ((Button) v.findViewById(R.id.btnRemoveAppliance)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button has a handler. confirmRemove closes this dialog before
                // removal starts.
                removeDialog = new MultiButtonDialog(getActivity(), R.string.popup_remove_appliance, R.string.popup_remove_contents_appliance, R.string.popup_remove_yes, R.string.popup_remove_no, new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        confirmRemove();
                    }
                });
                removeDialog.show();
            }
        });

        return v;
    }

    /**
     * Each flag clears one piece of update state: acmResult the ACM update state for this jid,
     * appResult the appliance update state, and updateResult calls postponeUpdate. Callers pass (true,
     * false, false) after an ACM error, (false, true, true) after an image or writing error, and
     * (true, true, false) when done. The roster refresh is skipped while XMPP is disconnected.
     */
    private void finishUpdate(boolean acmResult, boolean appResult, boolean updateResult) {
        // Clears UpdateManager's state first, whichever flags are passed.
        UpdateManager.getInstance().resetUpdateState();
        if (acmResult)
            ApplianceManager.getInstance().setAcmStatusFor(applianceJid, "");
        if (appResult)
            ApplianceManager.getInstance().setAppStatusFor(applianceJid, "");
        if (updateResult)
            UpdateManager.getInstance().postponeUpdate();
        if (XmppManager.getInstance().isConnected())
            XmppManager.getInstance().updateRoster();
        // Closes the error or done dialog whose OK button led here, and frees the field for the
        // next one.
        dismissErrorDialog();
    }

    /**
     * Each callback becomes one state string for showUpdateState. ACM and appliance completion
     * both map to "done", and none of these callbacks produces "mandatory".
     */
    private UpdateStateListener updateListener = new UpdateStateListener() {
        @Override
        public void onAcmUpdateAvailable() {
            showUpdateState("start");
        }

        @Override
        public void onApplyOnlyUpdateAvailable() {
            showUpdateState("startApplyOnly");
        }

        @Override
        public void onApplianceUpdateAvailable() {
            showUpdateState("startApp");
        }

        @Override
        public void onAcmUpdating() {
            showUpdateState("acmDoing");
        }

        @Override
        public void onApplianceUpdating() {
            showUpdateState("appDoing");
        }

        @Override
        public void onAcmUpdateDone() {
            showUpdateState("done");

            // refresh the info to get the new firmware version
            refreshInfo();
        }

        @Override
        public void onAcmUpdateError() {
            // Only the ACM error is gated on the app being in the foreground. When it is dropped,
            // no error dialog opens, so finishUpdate, which runs only from a dialog's OK button,
            // is not called for it.
            if (AppForegroundTracker.getInstance().isInForeground())
                showUpdateState("acmError");
        }

        @Override
        public void onApplianceUpdateDone() {
            // Done is shown first, then the version labels are reread for the new firmware values.
            showUpdateState("done");

            // refresh the info to get the new firmware version
            refreshInfo();
        }

        @Override
        public void onImageError() {
            showUpdateState("imageError");
        }

        @Override
        public void onWritingError() {
            showUpdateState("writingError");
        }

        @Override
        public void onNoUpdate() {
            showUpdateState("noUpdate");
        }
    };

    /**
     * Reads the jid from the intent again rather than from applianceJid. For each value, null and
     * "" both show a fallback text; otherwise the stored value is shown.
     */
    private void refreshInfo() {
        String itemSelectedJid = getActivity().getIntent().getStringExtra("SelectedJid");
        String nickname = ApplianceManager.getInstance().getDisplayName(itemSelectedJid);
        String tempString;

        // nickname
        if (nickname == null) {
            // A missing name is replaced by the default name, and the default is written back to
            // ApplianceManager so other screens see the same name.
            nickNameText.setText(R.string.water_heater_default_nickname);
            ApplianceManager.getInstance().setDisplayNameFor(itemSelectedJid, getString(R.string.water_heater_default_nickname));
        } else if (!nickname.equals("")) {
            nickNameText.setText(nickname);
        } else {
            // An empty name gets the same treatment as a null name.
            nickNameText.setText(R.string.water_heater_default_nickname);
            ApplianceManager.getInstance().setDisplayNameFor(itemSelectedJid, getString(R.string.water_heater_default_nickname));
        }

        // model
        tempString = ApplianceManager.getInstance().getSerialNumberFor(itemSelectedJid);
        if (tempString == null) {
            modelNumberText.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        } else if (!tempString.equals("")) {
            modelNumberText.setText(tempString);
        } else {
            modelNumberText.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }

        // serial
        tempString = ApplianceManager.getInstance().getSecretFor(itemSelectedJid);
        // Only the empty case is handled here, so getSecretFor must not return null for this
        // jid.
        if (tempString.isEmpty()) {
            serialNumberText.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        } else {
            serialNumberText.setText(tempString);
        }

        // software version
        String tempHex = ApplianceManager.getInstance().getPropertyFor(itemSelectedJid, "0x0103");
        // The hex property is converted to a dot-joined decimal list; null and "" both show the
        // undefined text.
        tempString = TemperatureUtils.hexToDecimalList(tempHex, ".");
        if (tempString == null) {
            softwareVersionText.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        } else if (!tempString.equals("")) {
            // Drops the final character of the converted string. For example, a one-character
            // result would leave an empty label.
            String tmp = tempString.substring(0, tempString.length() - 1);
            softwareVersionText.setText(tmp);
        } else {
            softwareVersionText.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }

        // wifi module version
        tempHex = ApplianceManager.getInstance().getPropertyFor(itemSelectedJid, "0x0100");
        // Same conversion and trimming as the software version, applied to property 0x0100.
        tempString = TemperatureUtils.hexToDecimalList(tempHex, ".");
        if (tempString == null) {
            wifiModuleVersionText.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        } else if (!tempString.equals("")) {
            String tmp = tempString.substring(0, tempString.length() - 1);
            wifiModuleVersionText.setText(tmp);
        } else {
            wifiModuleVersionText.setText(getString(R.string.fragment_dishwasher_product_info_undefined));
        }
    }

    private void startUpdate() {
        String itemSelectedJid = getActivity().getIntent().getStringExtra("SelectedJid");
        // The result arrives asynchronously as one of updateListener's callbacks, not as a return
        // value.
        UpdateManager.getInstance().checkForUpdate(itemSelectedJid);
    }

    /**
     * Clears the shared update state and closes the update, busy and error dialogs. removeDialog
     * and nicknameDialog are left as they are.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The update state is reset even if an update dialog was still waiting for an answer, so
        // returning to the screen needs a new check.
        UpdateManager.getInstance().resetUpdateState();
        dismissUpdateDialogs();
        dismissBusyDialog();
        dismissErrorDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Late network callbacks test for null, so after detach they skip the alert instead of
        // calling a host that is gone.
        uiDelegate = null;
    }

    public void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Removes the appliance on the server first and changes local state only on success. It then
     * opens the dashboard in a fresh task; on failure it routes by status code.
     */
    private void removeAppliance() {

        // Dismissed either in onError or two seconds after completion.
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.dialog_progress_remove_body_message));
        dialog.show();

        final String tmpApplianceJid = getActivity().getIntent().getStringExtra("SelectedJid");
        // The application context is kept so the delayed runnable can start the dashboard without
        // relying on this fragment's activity.
        final Context appContext = getActivity().getApplicationContext();
        final String[] segmentedApplianceJid = tmpApplianceJid.split("_");
        // The server id is the jid text before the first '_'. For example, "A_B" gives "A", and a
        // jid with no '_' is used whole.
        final String applianceId = segmentedApplianceJid[0];

        ApplianceService.getAuthToken().flatMap(new Func1<String, Observable<Void>>() {
            public Observable<Void> deleteWithToken(String token) {
                return HttpManager.getInstance().deleteAppliance(token, applianceId);
            }

            @Override
            public Observable<Void> call(String token) {
                return deleteWithToken(token);
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
            // Only a 401 triggers one retry with a refreshed token. Errors from the retry itself
            // go straight to the subscriber, so the retry never repeats.
            public Observable<Void> retryOnUnauthorized(Throwable e) {

                // try to refresh the authToken and execute the operation again if the previous failure was due to an expired authToken
                if (HttpManager.getInstance().getStatusCode(e) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<Void>>() {
                        public Observable<Void> deleteWithToken(String token) {
                            return HttpManager.getInstance().deleteAppliance(token, applianceId);
                        }

                        @Override
                        public Observable<Void> call(String newToken) {
                            return deleteWithToken(newToken);
                        }
                    });
                }

                // Every other failure, including token fetch errors that are not 401, reaches
                // onError unchanged.
                return Observable.error(e);
            }

            @Override
            public Observable<Void> call(Throwable throwable) {
                return retryOnUnauthorized(throwable);
            }
         }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        // Waits 2000 ms after server success before closing the progress dialog
                        // and navigating.
                        MainThreadHelper.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // The appliance is dropped locally only after the server delete
                                // has completed.
                                ApplianceManager.getInstance().removeAppliance(tmpApplianceJid);

                                Intent intent = new Intent(appContext, DashboardActivity.class);
                                // NEW_TASK is required when starting from an application context,
                                // and CLEAR_TASK removes the current task's activities, so Back
                                // cannot return to the removed appliance.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                appContext.startActivity(intent);
                            }
                        }, 2000L);
                    }

                    @Override
                    public void onError(Throwable error) {

                        dialog.dismiss();
                        int statusCode = HttpManager.getInstance().getStatusCode(error);

                        // A 401 reaching this point came from the refresh-and-retry path, since
                        // the first 401 is caught upstream; it sends the user to WelcomeActivity.
                        if (statusCode == 1000) {
                            Intent intent = new Intent(ProductInfoFragment.this.getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            ProductInfoFragment.this.startActivity(intent);
                        } else if (statusCode == 401) {
                            Intent intent = new Intent(ProductInfoFragment.this.getActivity().getApplicationContext(), WelcomeActivity.class);
                            ProductInfoFragment.this.startActivity(intent);
                        } else if (uiDelegate != null) {
                            uiDelegate.showAlertDialog(String.format(ProductInfoFragment.this.getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(ProductInfoFragment.this.getContext())), null, null);
                        }
                    }

                    @Override
                    public void onNext(Void response) {
                    }
                });
    }

    /**
     * Closes the confirmation dialog before the progress dialog opens.
     */
    public void confirmRemove() {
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
     * errorDialog is not closed here.
     */
    public void dismissUpdateDialogs() {
        // Each field is set to null after dismissing, so showUpdateState's null checks let the
        // next state open a fresh dialog.
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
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
     * Matches states without regard to case. "done" and any unrecognized string fall to the final
     * branch. The offer, no-update and error dialogs are created only when their field is null, so
     * repeated states do not stack; the busy dialogs have no such check.
     */
    public void showUpdateState(String state) {

        if (state.equalsIgnoreCase("start")) {
            if (updateDialog == null) {
                updateDialog = new MultiButtonDialog(getActivity(), R.string.popup_available, R.string.popup_available_contents,
                        R.string.popup_button_apply, R.string.popup_button_later,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The offer is closed before the update starts, so no stale offer
                                // stays on screen once updating states arrive.
                                dismissUpdateDialogs(); //First Button
                                UpdateManager.getInstance().startAcmUpdate();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dismissUpdateDialogs(); //Second Button
                                // Choosing Later postpones the update through UpdateManager and
                                // does not clear any status.
                                UpdateManager.getInstance().postponeUpdate();
                            }
                        });
                updateDialog.show();
            }
        } else if (state.equalsIgnoreCase("startApplyOnly")) {
            if (applyOnlyDialog == null) {
                // Has only an Apply button, so this offer cannot be postponed from here.
                applyOnlyDialog = new MessageDialog(getActivity(), R.string.popup_available, R.string.popup_available_contents,
                        R.string.popup_button_apply,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dismissUpdateDialogs(); //First Button
                                UpdateManager.getInstance().startAcmUpdate();
                            }
                        });
                applyOnlyDialog.show();
            }
        } else if (state.equalsIgnoreCase("mandatory")) {
            if (mandatoryDialog == null) {
                // With a null callback this dialog has no OK handler here. The field stays set
                // until dismissUpdateDialogs clears it, which blocks any further "mandatory"
                // dialog.
                mandatoryDialog = new MessageDialog(getActivity(), R.string.popup_available,
                        R.string.popup_available_contents, R.string.popup_button_apply, null);

                mandatoryDialog.show();
            }
        } else if (state.equalsIgnoreCase("startApp")) {
            if (updateDialog == null) {
                updateDialog = new MultiButtonDialog(getActivity(), R.string.popup_available, R.string.popup_available_appliance_contents,
                        R.string.popup_button_apply, R.string.popup_button_later,
                        new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dismissUpdateDialogs(); //First Button
                                UpdateManager.getInstance().startApplianceUpdate();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dismissUpdateDialogs(); //Second Button
                                UpdateManager.getInstance().postponeUpdate();
                            }
                        });
                updateDialog.show();
            }
        } else if (state.equalsIgnoreCase("acmError")) {
            if (errorDialog == null) {
                // The progress dialog is closed before the error appears, in each error branch.
                dismissBusyDialog();

                errorDialog = new MessageDialog(getActivity(), R.string.popup_fail, R.string.popup_acm_error_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // An ACM failure clears only the ACM status and does not postpone.
                        finishUpdate(true, false, false);
                    }
                });
                errorDialog.show();
            }
        } else if (state.equalsIgnoreCase("imageError")) {
            if (errorDialog == null) {
                dismissBusyDialog();
                errorDialog = new MessageDialog(getActivity(), R.string.popup_fail, R.string.popup_fail_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // An image failure clears the appliance status and postpones the update.
                        finishUpdate(false, true, true);
                    }
                });
                errorDialog.show();
            }
        } else if (state.equalsIgnoreCase("writingError")) {
            if (errorDialog == null) {
                dismissBusyDialog();
                errorDialog = new MessageDialog(getActivity(), R.string.popup_fail, R.string.popup_oven_writing_fail_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // A writing failure gets the same cleanup as an image failure.
                        finishUpdate(false, true, true);
                    }
                });
                errorDialog.show();
            }
        } else if (state.equalsIgnoreCase("acmDoing")) {
            // No null check here: a repeated updating state opens another busy dialog and drops
            // the reference to the earlier one.
            busyDialog = new ContextBoundDialog(getActivity(), getActivity().getString(R.string.popup_updating), getActivity().getString(R.string.popup_acm_updating_contents));
            busyDialog.show();
        } else if (state.equalsIgnoreCase("appDoing")) {
            busyDialog = new ContextBoundDialog(getActivity(), getActivity().getString(R.string.popup_updating), getActivity().getString(R.string.popup_app_updating_contents));
            busyDialog.show();
        } else if (state.equalsIgnoreCase("noUpdate")) {
            if (noUpdateDialog == null) {
                noUpdateDialog = new MessageDialog(getActivity(), R.string.popup_no_update, R.string.popup_no_update_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Clears its own field directly, since dismissUpdateDialogs is not called
                        // on this path.
                        noUpdateDialog.dismiss();
                        noUpdateDialog = null;
                    }
                });

                noUpdateDialog.show();
            }
        } else {
            // Shares errorDialog with the error branches, so if an error dialog is already open
            // the done dialog is not shown.
            if (errorDialog == null) {
                dismissBusyDialog();
                errorDialog = new MessageDialog(getActivity(), R.string.popup_done, R.string.popup_done_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Success clears both statuses without postponing.
                        finishUpdate(true, true, false);
                    }
                });
                errorDialog.show();
            }
        }
    }

    public void dismissBusyDialog() {
        if (busyDialog != null) {
            busyDialog.dismiss();
            busyDialog = null;
        }
    }

    /**
     * Local state, the on-screen text and the navigation menu are updated before the server call,
     * so the new name shows at once. If the server call fails, only ApplianceManager and
     * nickNameText are reverted. getActivity() must be a BaseApplianceActivity for the cast below.
     */
    private void saveNickname(String newNickname) {
        nickname = newNickname;
        final String itemSelectedJid = getActivity().getIntent().getStringExtra("SelectedJid");
        ApplianceManager.getInstance().setDisplayNameFor(itemSelectedJid, nickname);
        nickNameText.setText(nickname);
        NavigationMenu.getInstance().renameGroup(itemSelectedJid, nickname);
        ((BaseApplianceActivity) getActivity()).resetNavigation();
        // Passes the field just set, which equals newNickname.
        updateNicknameOnServer(nickname);
    }

    /**
     * Renames the appliance on the server using the same token, 401-retry and threading pattern as
     * removeAppliance. On failure it restores originalNickname locally before routing by status
     * code.
     */
    private void updateNicknameOnServer(final String newNickname) {
        // The server id is applianceJid with the XMPP server address and "/wildcat" removed. For
        // example, id + address + "/wildcat" gives id.
        final String applianceId = applianceJid.replace(XmppManager.getInstance().getXmppServerAddressWithPrefixAt(), "").replace("/wildcat", "");

        ApplianceService.getAuthToken().flatMap(new Func1<String, Observable<Void>>() {
            public Observable<Void> changeWithToken(String token) {
                return HttpManager.getInstance().changeNickname(token, applianceId, newNickname);
            }

            @Override
            public Observable<Void> call(String token) {
                return changeWithToken(token);
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
            public Observable<Void> retryOnUnauthorized(Throwable e) {

                // try to refresh the authToken and execute the operation again if the previous failure was due to an expired authToken
                if (HttpManager.getInstance().getStatusCode(e) == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<Void>>() {
                        public Observable<Void> changeWithToken(String token) {
                            return HttpManager.getInstance().changeNickname(token, applianceId, newNickname);
                        }

                        @Override
                        public Observable<Void> call(String newToken) {
                            return changeWithToken(newToken);
                        }
                    });
                }

                return Observable.error(e);
            }

            @Override
            public Observable<Void> call(Throwable throwable) {
                return retryOnUnauthorized(throwable);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {

                        int statusCode = HttpManager.getInstance().getStatusCode(error);
                        // Restoring happens before the status code routing, so the old name is
                        // back even when another activity opens.
                        nickNameText.setText(originalNickname);
                        ApplianceManager.getInstance().setDisplayNameFor(applianceJid, originalNickname);

                        if (statusCode == 1000) {
                            Intent intent = new Intent(ProductInfoFragment.this.getActivity(), InvalidCertificateActivity.class);
                            ProductInfoFragment.this.startActivity(intent);
                        } else if (statusCode == 401) {
                            Intent intent = new Intent(ProductInfoFragment.this.getActivity(), WelcomeActivity.class);
                            ProductInfoFragment.this.startActivity(intent);
                        } else if (uiDelegate != null) {
                            uiDelegate.showAlertDialog(String.format(ProductInfoFragment.this.getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(ProductInfoFragment.this.getContext())), null, null);
                        }
                    }

                    @Override
                    public void onNext(Void response) {
                        // Clearing it lets the next edit record the name then on screen as its
                        // restore value.
                        originalNickname = "";
                    }
                });
    }
}
