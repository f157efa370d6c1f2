/*
 * Drives the browser sign-in. The button opens the URL built by getLoginPageUrl. The redirect that
 * comes back through onCreate or onNewIntent is checked by handleRedirect, which passes its code
 * to signIn. signIn runs the token, device token, API token and XMPP credential requests one after
 * another on io threads, stores the account only at the end, then restarts the task at
 * SplashActivity. A failure clears the EndpointConfig account fields and re-enables the button;
 * the public static refreshToken outlives this activity.
 */
package com.ge.haierapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.dataModel.XMPPCredential;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.PushTokenResponse;
import com.ge.commonframework.https.jsonstructure.oauth.MDTFormat;
import com.ge.commonframework.https.jsonstructure.oauth.Token;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.FontStyler;
import com.google.gson.Gson;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The sign-in screen. "Sign in" opens the accounts login page in the browser; after a good
 * password the page sends the browser to the redirect URI (<scheme>://oauth/redirect?code=...),
 * which brings this activity back with that URI. The code is traded for the tokens, the mobile
 * device token becomes the account ("mdt"), the XMPP credential is kept ("xmppCredential"), the
 * stored push token is registered, and the start goes on as for a signed-in user
 * (SplashActivity).
 */
public class WelcomeActivity extends Activity {

    /**
     * Refresh token of the last sign-in; sign-out sets it to null.
     */
    public static String refreshToken = null;

    private TextView messageView;
    private View progressView;
    private Button signInButton;
    /**
     * The running sign-in chain, kept so that a second redirect or onDestroy can cancel it before
     * its callbacks touch this activity's views.
     */
    private Subscription signInSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        messageView = (TextView) findViewById(R.id.welcomeMessage);
        progressView = findViewById(R.id.welcomeProgress);
        signInButton = (Button) findViewById(R.id.buttonSignIn);
        FontStyler.applyFont(this, getWindow().getDecorView().getRootView());
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLoginPage();
            }
        });
        // A cold start from the redirect URI arrives here rather than through onNewIntent, so the
        // launching intent is checked too; a normal launch has no data and is ignored.
        handleRedirect(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the redirect, so the setData(null) in
        // handleRedirect also clears the intent a recreated activity would see.
        setIntent(intent);
        handleRedirect(intent);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing keeps pending callbacks from starting SplashActivity or touching views
        // after the activity is gone.
        if (signInSubscription != null) {
            signInSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * The accounts host and auth path with client id and redirect URI. The setting
     * haierapp.accountsUrl, where given, names the accounts server in place of the host.
     */
    public static String getLoginPageUrl() {
        // Without the setting, the default is https plus the accounts host from EndpointConfig.
        String accountsUrl = System.getProperty("haierapp.accountsUrl", "https://" + EndpointConfig.getAccountsHost());
        // One trailing slash is cut from the setting so that it joins the auth path the same way
        // the default does.
        if (accountsUrl.endsWith("/")) {
            accountsUrl = accountsUrl.substring(0, accountsUrl.length() - 1);
        }
        // buildUpon encodes both query values, so the redirect URI, with its own scheme and path,
        // travels as a single parameter.
        return Uri.parse(accountsUrl + EndpointConfig.getAuthPath()).buildUpon()
                .appendQueryParameter("client_id", EndpointConfig.getClientId())
                .appendQueryParameter("redirect_uri", EndpointConfig.getRedirectUri())
                .build().toString();
    }

    private void openLoginPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getLoginPageUrl()));
        // BROWSABLE limits the match to activities that accept links from a browser; when none is
        // installed, the catch below shows a message instead of crashing.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            messageView.setText(R.string.welcome_no_browser);
        }
    }

    /**
     * Acts only on the redirect URI; its scheme is compared without case, since browsers write
     * schemes in lower case. An answer without a code (e.g. an error) leaves the user here.
     */
    private void handleRedirect(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        Uri redirect = Uri.parse(EndpointConfig.getRedirectUri());
        // The host is compared without case, like the scheme, but the path must match exactly, so
        // a path that differs only in letter case is ignored.
        if (data == null || redirect.getScheme() == null || !redirect.getScheme().equalsIgnoreCase(data.getScheme())
                || !redirect.getHost().equalsIgnoreCase(data.getHost()) || !redirect.getPath().equals(data.getPath())) {
            return;
        }
        // A code is good for one exchange only: a recreated activity must not trade it again.
        intent.setData(null);
        // getQueryParameter decodes the value; a missing parameter gives null and an empty one
        // gives "", and both are handled as a failure below.
        String code = data.getQueryParameter("code");
        if (code == null || code.isEmpty()) {
            showFailure();
            return;
        }
        signIn(code);
    }

    private void signIn(String code) {
        final Context context = getApplicationContext();
        messageView.setText(R.string.welcome_signing_in);
        progressView.setVisibility(View.VISIBLE);
        signInButton.setEnabled(false);
        // A new redirect during a running sign-in drops the older chain, so only the latest code's
        // result reaches the screen.
        if (signInSubscription != null) {
            signInSubscription.unsubscribe();
        }
        // Each step starts only when the previous request emits, and any error skips the remaining
        // steps and goes straight to onError.
        signInSubscription = HttpManager.getInstance().requestRefreshToken(code)
                .flatMap(new Func1<Token, Observable<Token>>() {
                    @Override
                    public Observable<Token> call(Token token) {
                        // The static field is set before the later steps run, so a failure further
                        // on still leaves this value set.
                        refreshToken = token.refresh_token;
                        return HttpManager.getInstance().requestAccessToken(refreshToken);
                    }
                })
                .flatMap(new Func1<Token, Observable<MDTFormat>>() {
                    @Override
                    public Observable<MDTFormat> call(Token token) {
                        return HttpManager.getInstance().requestMobileDeviceToken(token.access_token);
                    }
                })
                .flatMap(new Func1<MDTFormat, Observable<String>>() {
                    @Override
                    public Observable<String> call(MDTFormat mobileDeviceToken) {
                        // The API token is fetched for this account id (ApplianceService).
                        EndpointConfig.accountId = mobileDeviceToken.mdt;
                        // The token string this emits is not used by the next step; only its
                        // emission moves the chain forward.
                        return ApplianceService.refreshToken();
                    }
                })
                .flatMap(new Func1<String, Observable<XMPPCredential>>() {
                    @Override
                    public Observable<XMPPCredential> call(String authToken) {
                        return HttpManager.getInstance().getXmppCredential();
                    }
                })
                .flatMap(new Func1<XMPPCredential, Observable<XMPPCredential>>() {
                    @Override
                    public Observable<XMPPCredential> call(XMPPCredential credential) {
                        // Kept only once every answer is in, so a failed sign-in leaves no account.
                        DataManager.StoreDataToLocal(context, "mdt", EndpointConfig.accountId);
                        // The credential is stored as Gson JSON text.
                        DataManager.StoreDataToLocal(context, "xmppCredential", new Gson().toJson(credential));
                        // registerPushToken turns its errors into a null item, so this step cannot
                        // fail the sign-in; the mapped null reaches the empty onNext, and
                        // completion then triggers onCompleted.
                        return registerPushToken(context).map(new Func1<PushTokenResponse, XMPPCredential>() {
                            @Override
                            public XMPPCredential call(PushTokenResponse response) {
                                return null;
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<XMPPCredential>() {
                    @Override
                    public void onCompleted() {
                        // Runs on the main thread, because of observeOn, once every step has
                        // completed.
                        Intent intent = new Intent(WelcomeActivity.this, SplashActivity.class);
                        // SplashActivity goes on only as the root of its task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The account id set during the chain is cleared along with the token and
                        // region, so EndpointConfig is not left half signed in.
                        EndpointConfig.accountId = "";
                        EndpointConfig.accountToken = "";
                        EndpointConfig.accountRegion = "";
                        showFailure();
                        // The failure message stays behind the certificate screen, so going back
                        // shows the button enabled again.
                        if (HttpManager.getInstance().getStatusCode(e) == 1000) {
                            //invalid certificate
                            startActivity(new Intent(getApplicationContext(), InvalidCertificateActivity.class));
                        }
                    }

                    // Every item reaching here is null; only completion or an error matters.
                    @Override
                    public void onNext(XMPPCredential credential) {
                    }
                });
    }

    /**
     * Registers the push token kept by the push services, if there is one; a failure here does not
     * stop the sign-in.
     */
    private static Observable<PushTokenResponse> registerPushToken(Context context) {
        // An empty stored value means no token has been kept; the request is then skipped with a
        // single null item, so the caller's map still runs.
        String pushToken = DataManager.LoadDataFromLocal(context, "pushToken");
        // A stored value equal to "BadPaddingException" is treated the same as having no token.
        if (pushToken.isEmpty() || pushToken.equals("BadPaddingException")) {
            return Observable.just(null);
        }
        return HttpManager.getInstance().postPushToken(pushToken)
                .onErrorReturn(new Func1<Throwable, PushTokenResponse>() {
                    @Override
                    public PushTokenResponse call(Throwable throwable) {
                        return null;
                    }
                });
    }

    /**
     * Puts the screen back in its idle state so the user can open the login page again.
     */
    private void showFailure() {
        progressView.setVisibility(View.GONE);
        signInButton.setEnabled(true);
        messageView.setText(R.string.welcome_sign_in_failed);
    }
}
