package com.ge.haierapp.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.e;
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

import rx.f_2;
import rx.g_2;

/**
 * Settings hub screen. It links to account management, about, general settings and help, and
 * offers a confirmed sign-out that logs out on the server before any local state is cleared.
 */
public class SettingsMainFragment extends TrackedFragment {

    private RelativeLayout manageAccountLayout = null;
    private RelativeLayout aboutLayout = null;
    private RelativeLayout generalLayout = null;
    private RelativeLayout helpLayout = null;
    private RelativeLayout signOutLayout = null;
    private MultiButtonDialog signOutDialog = null;
    private ContextBoundDialog progressPopup = null;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((SettingsMainActivity) n()).g().a(false);
        ((SettingsMainActivity) n()).isAutoConnect();

        final View rootView = inflater.inflate(R.layout.fragment_settings_main, container, false);
        final TextView title = (TextView) n().findViewById(R.id.setting_title_bar);
        title.setText(R.string.settings_title_settings);

        this.manageAccountLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_manage_account);
        this.manageAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://"+ EndpointConfig.getLoginUrl();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                a(browserIntent);
            }
        });

        this.aboutLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_about);
        this.aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p().a().b(R.id.content_frame, new AboutFragment()).a((String) null).c();
            }
        });

        this.generalLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_general);
        this.generalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p().a().b(R.id.content_frame, new GeneralSettingsFragment()).a((String) null).c();
            }
        });

        this.helpLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_help);
        this.helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                p().a().b(R.id.content_frame, new SettingsHelpFeedBackFragment()).a((String) null).c();
            }
        });

        this.signOutLayout = (RelativeLayout) rootView.findViewById(R.id.main_settings_sign_out);
        this.signOutLayout.setClickable(true);
        this.signOutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in a field so that both the NO button and signOut can close
                // it through dismissSignOutDialog. The empty string passed next is an empty field
                // of the dialog.
                signOutDialog = new MultiButtonDialog(n(),
                        a(R.string.popup_sign_out_and_quit_body_message),
                        "",
                        a(R.string.popup_button_YES), a(R.string.popup_button_NO), new com.afollestad.materialdialogs.f.b_2() {

                    @Override
                    public void b(com.afollestad.materialdialogs.f dialog) {
                        signOut();
                    }

                    @Override
                    public void c(com.afollestad.materialdialogs.f dialog) {
                        dismissSignOutDialog();
                    }

                });
                signOutDialog.show();
            }
        });

        return rootView;
    }

    /**
     * Can be called more than once. Nulling the field turns every later call into a no-op.
     */
    private void dismissSignOutDialog() {
        if (signOutDialog != null) {
            signOutDialog.dismiss();
            signOutDialog = null;
        }
    }

    /**
     * Logs out with the current token. On a 401 the token is refreshed and the logout is retried
     * exactly once. Any other error, or a failure of the retry, reaches onError.
     */
    public void signOut() {

        // The progress popup is shown before the confirmation dialog is dismissed, so the screen
        // is never left without a dialog in between.
        progressPopup = new ContextBoundDialog(n(), a(R.string.settings_title_sign_out), "");
        progressPopup.show();

        dismissSignOutDialog();

        ApplianceService.getAuthToken().flatMap(new rx.c.f<String, f_2<Void>>() {
            @Override
            public f_2<Void> call(String token) {
                return HttpManager.getInstance().logout(token);
            }
        }).onErrorResumeNext(new rx.c.f<Throwable, f_2<Void>>() {
            @Override
            public f_2<Void> call(Throwable throwable) {
                // Only a 401 leads to a refresh. Errors from the retried logout are not caught
                // here again, so a second 401 goes straight to onError.
                if (HttpManager.getInstance().getStatusCode(throwable) == 401) {

                    return ApplianceService.refreshToken().flatMap(new rx.c.f<String, f_2<Void>>() {
                        @Override
                        public f_2<Void> call(String token) {
                            return HttpManager.getInstance().logout(token);
                        }
                    });

                } else {
                    return f_2.error(throwable);
                }
            }
        }).subscribeOn(rx.g.a_2.d()).observeOn(rx.a.b.a_2.a()).subscribe(new g_2<Void>() {
            @Override
            public void onCompleted() {
                // Completion only closes the popup. The local sign-out work is done in onNext.
                progressPopup.dismiss();
            }

            @Override
            public void onError(Throwable exception) {
                progressPopup.dismiss();
                int error = HttpManager.getInstance().getStatusCode(exception);

                // 400 and 401 here mean the retry also failed. The user is sent to the welcome
                // screen without clearing preferences or appliances. A 500 leaves the user on this
                // screen with no message.
                switch (error) {
                    case 400:
                    case 401:

                        deleteFirebaseInstanceId();

                        Intent intent1 = new Intent(n(), WelcomeActivity.class);
                        a(intent1);

                        break;
                    case 500:
                        break;
                    // certificate error
                    case 1000:
                        deleteFirebaseInstanceId();

                        Intent intent = new Intent(n(), InvalidCertificateActivity.class);
                        a(intent);
                        break;
                    default:
                        new MessageDialog(n(), R.string.popup_oops, R.string.popup_setting_server, R.string.popup_button_OK, null).show();
                        break;
                }
            }

            @Override
            public void onNext(Void aVoid) {
                // The XMPP disconnect runs on the AsyncTask worker thread. The three null
                // arguments are ignored by doInBackground.
                new DisconnectXmppTask().execute((Void)null,(Void)null,(Void)null);

                // Local state is cleared before the restart: the "save" preferences, the cached
                // appliances, the static refresh token and the zones.
                clearSavedPreferences();
                ApplianceManager.getInstance().clearAppliances();
                WelcomeActivity.refreshToken = null;

                // reset zone manager
                ZoneManager.getInstance().reset();

                Intent mStartActivity = new Intent(n(), WelcomeActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Back cannot
                // return to the signed-out settings screens.
                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                a(mStartActivity);
            }
        });

    }

    private void clearSavedPreferences() {
        final SharedPreferences settings = n().getSharedPreferences("save", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit() writes synchronously, so the cleared file is already on disk when the welcome
        // screen starts.
        editor.clear();
        editor.commit();
    }

    private void deleteFirebaseInstanceId(){
        try {
            // A failure to delete the instance id is swallowed, so navigation after an error still
            // goes ahead.
            FirebaseInstanceId.a().d();
        } catch (IOException e) {
            //IO Error
        }
    }

    /**
     * Only doInBackground does any work. The pre- and post-execute hooks are empty.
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

    @Override
    public void y() {
        super.y();

        ((e) n()).g().b(false);

        ((SettingsMainActivity) n()).g().a(false);

    }
}
