/*
 * Runs the main settings screen. Its rows open the account page in a browser, push the About,
 * General and Help screens into content_frame on the back stack, or start sign-out after a yes/no
 * dialog. Sign-out shows a progress dialog, then logs out with the stored auth token, retrying
 * once with a refreshed token on a 401. On success it disconnects XMPP in the background, clears
 * local state and restarts at WelcomeActivity in a fresh task. On failure, the HTTP status code
 * picks between going to the welcome screen, going to the certificate screen, showing an error
 * message, or doing nothing.
 */
package com.ge.haierapp.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.ZoneManager;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.ge.haierapp.viewUtility.MultiButtonDialog;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

public class SettingsMainFragment extends TrackedFragment {

    private RelativeLayout manageAccountLayout = null;
    private RelativeLayout aboutLayout = null;
    private RelativeLayout generalLayout = null;
    private RelativeLayout helpLayout = null;
    private RelativeLayout signOutLayout = null;
    /**
     * Non-null only from the click on the sign-out row until dismissSignOutDialog runs, which
     * happens when the user chooses No or when signOut starts.
     */
    private MultiButtonDialog signOutDialog = null;
    /**
     * A new dialog is created on each signOut call, and the subscriber's onCompleted or onError
     * dismisses it.
     */
    private ContextBoundDialog progressPopup = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((SettingsMainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((SettingsMainActivity) getActivity()).isAutoConnect();

        final View rootView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        final TextView title = (TextView) getActivity().findViewById(R.id.setting_title_bar);
        title.setText(R.string.settings_title_settings);

        this.manageAccountLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_manage_account);
        this.manageAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the account row reads the accountsUrl property. Trailing slashes are
                // stripped from it before it replaces the https-prefixed accounts host. For
                // example, a login URL of H/login, where H is the accounts host, and a property
                // value of X// give X/login. If the login URL does not contain that prefix, it is
                // left unchanged.
                String url = "https://"+ EndpointConfig.getLoginUrl();
                // The setting haierapp.accountsUrl, where given, names the accounts server in place
                // of the host.
                String accountsUrl = System.getProperty("haierapp.accountsUrl");
                if (accountsUrl != null) {
                    url = url.replace("https://" + EndpointConfig.getAccountsHost(), accountsUrl.replaceAll("/+$", ""));
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });

        this.aboutLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_about);
        this.aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // replace swaps out this fragment's view, and addToBackStack lets Back return
                // here, which runs onResume again. The same holds for the General and Help rows.
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new AboutFragment()).addToBackStack(null).commit();
            }
        });

        this.generalLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_general);
        this.generalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new GeneralSettingsFragment()).addToBackStack(null).commit();
            }
        });

        this.helpLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_help);
        this.helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsHelpFeedBackFragment()).addToBackStack(null).commit();
            }
        });

        this.signOutLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_sign_out);
        this.signOutLayout.setClickable(true);
        this.signOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is rebuilt on every click. Yes runs signOut, which also closes this
                // dialog, and No only closes it.
                signOutDialog = new MultiButtonDialog(getActivity(),
                        getString(R.string.popup_sign_out_and_quit_body_message),
                        "",
                        getString(R.string.popup_button_YES), getString(R.string.popup_button_NO), new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                        signOut();
                    }

                    @Override
                    public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
                        dismissSignOutDialog();
                    }

                });
                signOutDialog.show();
            }
        });

        return rootView;
    }

    /**
     * Clearing the field makes a second call do nothing, so calling it both from No and from
     * signOut does not dismiss twice.
     */
    private void dismissSignOutDialog() {
        if (signOutDialog != null) {
            signOutDialog.dismiss();
            signOutDialog = null;
        }
    }

    public void signOut() {

        // The progress popup is shown before the confirmation dialog is closed, so the screen is
        // never left without a dialog during the switch.
        progressPopup = new ContextBoundDialog(getActivity(), getString(R.string.settings_title_sign_out), "");
        progressPopup.show();

        dismissSignOutDialog();

        ApplianceService.getAuthToken().flatMap(new rx.functions.Func1<String, Observable<Void>>() {
            @Override
            public Observable<Void> call(String token) {
                return HttpManager.getInstance().logout(token);
            }
        }).onErrorResumeNext(new rx.functions.Func1<Throwable, Observable<Void>>() {
            @Override
            public Observable<Void> call(Throwable throwable) {
                if (HttpManager.getInstance().getStatusCode(throwable) == 401) {

                    return ApplianceService.refreshToken().flatMap(new rx.functions.Func1<String, Observable<Void>>() {
                        @Override
                        public Observable<Void> call(String token) {
                            return HttpManager.getInstance().logout(token);
                        }
                    });

                } else {
                    return Observable.error(throwable);
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<Void>() {
            @Override
            public void onCompleted() {
                // Because the stream carries Void, the cleanup in onNext runs only if logout emits
                // an item. If logout only completes, this dismissal is all that happens.
                progressPopup.dismiss();
            }

            @Override
            public void onError(Throwable exception) {
                progressPopup.dismiss();
                int error = HttpManager.getInstance().getStatusCode(exception);

                // 400 and 401 drop the Firebase instance id and open WelcomeActivity, without
                // clearing the task as the success path does. 500 only closes the popup. Every
                // other code shows a server message dialog.
                switch (error) {
                    case 400:
                    case 401:

                        deleteFirebaseInstanceId();

                        Intent intent1 = new Intent(getActivity(), WelcomeActivity.class);
                        startActivity(intent1);

                        break;
                    case 500:
                        break;
                    // certificate error
                    case 1000:
                        deleteFirebaseInstanceId();

                        Intent intent = new Intent(getActivity(), InvalidCertificateActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        new MessageDialog(getActivity(), R.string.popup_oops, R.string.popup_setting_server, R.string.popup_button_OK, null).show();
                        break;
                }
            }

            @Override
            public void onNext(Void aVoid) {
                // The three null arguments are ignored by doInBackground. The task exists so that
                // the disconnect runs off the main thread.
                new DisconnectXmppTask().execute((Void)null,(Void)null,(Void)null);

                // Local state is cleared before WelcomeActivity starts, so the next screen sees no
                // saved preferences, appliances, static refresh token or zone data.
                clearSavedPreferences();
                ApplianceManager.getInstance().clearAppliances();
                WelcomeActivity.refreshToken = null;

                // reset zone manager
                ZoneManager.getInstance().reset();

                Intent mStartActivity = new Intent(getActivity(), WelcomeActivity.class);
                // CLEAR_TASK together with NEW_TASK finishes every activity in the current task,
                // so Back cannot return to the settings screens after sign-out.
                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mStartActivity);
            }
        });

    }

    /**
     * Wipes every key in the "save" preferences file, not only the sign-in values. commit writes
     * synchronously, and its boolean result is not checked.
     */
    private void clearSavedPreferences() {
        final SharedPreferences settings = getActivity().getSharedPreferences("save", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * An IOException from deleting the instance id is swallowed, so the error path still goes on
     * to start the next activity.
     */
    private void deleteFirebaseInstanceId(){
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            //IO Error
        }
    }

    /**
     * Only doInBackground does any work; the pre- and post-execute hooks are empty.
     */
    private class DisconnectXmppTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            XmppManager.getInstance().disconnect();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Runs again each time this fragment comes back from the back stack. It turns off the up arrow
     * that a child screen such as OpenSourceFragment turns on, and hides the action bar title
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        ((SettingsMainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

    }
}
