/*
 * Checks whether the signed-in user has accepted the connected-appliance terms, and asks for
 * acceptance when they have not. checkPrivacyPolicy fetches the user's localized information and
 * writes the result into the app-wide HaierAppApplication initialized flag. If the terms are not
 * accepted, it shows the privacy dialog, whose accept button posts the acceptance through
 * acceptPrivacyPolicy. A failed post shows the connectivity dialog instead. The outcome reaches
 * the caller through onRefreshChanged, and only when the passed context implements
 * BooleanListener. All requests share one CompositeSubscription, and the two dialogs are cached in
 * fields until dismissDialogs drops them.
 */
package com.ge.haierapp.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.PrivacyPolicyPostData;
import com.ge.commonframework.https.jsonstructure.UserLocalizedInformation;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.R;
import com.ge.haierapp.callbacks.BooleanListener;
import com.ge.haierapp.viewUtility.MessageDialog;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class PrivacyPolicyController {

    /**
     * Built lazily by getConnectivityDialog and then reused. The context captured on the first
     * build stays in the button callback, even when later calls pass another context.
     */
    private MessageDialog connectivityDialog;
    /**
     * Built lazily by getPrivacyDialog. Its context and userId are fixed at the first build and
     * kept until dismissDialogs sets this back to null.
     */
    private MessageDialog privacyDialog;

    /**
     * Holds every in-flight request of this controller. Clearing it unsubscribes them all, so a
     * response that arrives after a clear is not delivered.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    /**
     * Returns a span that opens the url through a browsable ACTION_VIEW intent started from the
     * given context. It is drawn blue and underlined.
     */
    private ClickableSpan createLinkSpan(final Uri url, final Context context) {
        return new ClickableSpan(){
@Override
public void onClick(View widget) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(url);
        context.startActivity(i);
        }
@Override
public void updateDrawState(TextPaint ds) {
        // The super call keeps the default link styling; the color and underline set after it
        // override that styling.
        super.updateDrawState(ds);
        ds.setColor(ContextCompat.getColor(context, R.color.blue));
        ds.setUnderlineText(true);
}
        };
    }

    /**
     * Builds the popup text with the privacy link and the license link attached as clickable
     * spans. Each link string must occur inside the popup text. Otherwise indexOf returns -1, and
     * setSpan rejects the negative start.
     */
    private SpannableString buildPrivacyText(Context context) {
        String rawText = context.getString(R.string.popup_privacypolicy_context);
        SpannableString linkedText = new SpannableString(rawText);

        ClickableSpan privacyLinkSpan = createLinkSpan(Uri.parse("http://www.vendor.example/privacy/privacy_policy_connected.htm"), context);
        ClickableSpan eulaLinkSpan = createLinkSpan(Uri.parse("http://www.vendor.example/connected-appliances/end-user-license-agreement.htm"), context);

        // Only the first occurrence is linked. For example, if the link phrase has length 14 and
        // starts at index 10, the span covers 10 up to 24 exclusive.
        int privacyStartIndex = rawText.indexOf(context.getString(R.string.popup_privacypolicy_context_link1));
        int privacyEndIndex = privacyStartIndex + context.getString(R.string.popup_privacypolicy_context_link1).length();

        int eulaStartIndex = rawText.indexOf(context.getString(R.string.popup_privacypolicy_context_link2));
        int eulaEndIndex = eulaStartIndex + context.getString(R.string.popup_privacypolicy_context_link2).length();

        linkedText.setSpan(privacyLinkSpan, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        linkedText.setSpan(eulaLinkSpan, eulaStartIndex, eulaEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return  linkedText;
    }

    /**
     * Gets a token, then requests the localized user information with it. On an HTTP 401, it
     * refreshes the token and tries once more; any other error is passed through. The network work
     * runs on the io scheduler, results arrive on the main thread, and single() turns an empty or
     * multi-item result into an error.
     */
    private Observable<UserLocalizedInformation> fetchLocalizedInfo() {
        return
        TokenProvider.getValidToken()
        .flatMap(new Func1<String, Observable<UserLocalizedInformation>>() {
            @Override
            public Observable<UserLocalizedInformation> call(final String token) {
                return HttpManager.getInstance().getUserLocalizedInfo(token);
            }
        })
        .onErrorResumeNext(new Func1<Throwable, Observable<UserLocalizedInformation>>() {
            @Override
            public Observable<UserLocalizedInformation> call(Throwable e) {
                // Retry once with a fresh token when the stored one was rejected
                if (HttpManager.getInstance().getStatusCode(e) == 401) {
                    // The retry has no error handler of its own, so a second failure goes straight
                    // to the subscriber's onError.
                    return TokenProvider.refreshToken().flatMap(new Func1<String, Observable<UserLocalizedInformation>>() {
                        @Override
                        public Observable<UserLocalizedInformation> call(String refreshedToken) {
                            return HttpManager.getInstance().getUserLocalizedInfo(refreshedToken);
                        }
                    });
                }
                return Observable.error(e);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .single();
    }

    /**
     * Posts acceptance of the connected terms for userId. Unlike fetchLocalizedInfo, this has no
     * 401 retry, so any failure, including a rejected token, shows the connectivity dialog.
     */
    private void acceptPrivacyPolicy(final Context context, final String userId) {
        final PrivacyPolicyPostData postData = new PrivacyPolicyPostData();
        postData.userId = userId;
        postData.termsConnectedAccepted = true;

        subscriptions.add(
                TokenProvider.getValidToken().flatMap(new Func1<String, Observable<Object>>() {
                    @Override
                    public Observable<Object> call(String token) {
                        return HttpManager.getInstance().postPrivacyPolicy(token, postData);
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                getConnectivityDialog(context).show();
                            }

                            @Override
                            public void onNext(Object postResponse) {
                                // The response arrives as a Gson generic map. Initialized becomes
                                // true only when its "status" value equals "success". For any
                                // other status, the flag is false and the listener is not called,
                                // so the privacy dialog is left to its own dismissal.
                                HaierAppApplication.getInstance().initialized =
                                        ((com.google.gson.internal.LinkedTreeMap)postResponse).get("status").equals("success");
                                if (HaierAppApplication.getInstance().initialized && context instanceof BooleanListener) {
                                    // Clearing unsubscribes every pending request of this
                                    // controller, including this one, before control passes to the
                                    // listener.
                                    subscriptions.clear();
                                    ((BooleanListener)context).onRefreshChanged(HaierAppApplication.getInstance().initialized);
                                }
                            }
                        })
        );
    }

    /**
     * The OK button reports whatever the initialized flag currently holds, which is false after a
     * failed post or a non-success response.
     */
    public MessageDialog getConnectivityDialog(final Context context) {
        if (connectivityDialog == null) {
            connectivityDialog = new MessageDialog(
                    context,
                    R.string.popup_connectivity,
                    R.string.popup_connectivity_contents_splash,
                    R.string.popup_button_OK,
                    new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            if (context instanceof BooleanListener) {
                                subscriptions.clear();
                                ((BooleanListener)context).onRefreshChanged(HaierAppApplication.getInstance().initialized);
                            }
                        }
                    }
            );
        }
        return connectivityDialog;
    }

    /**
     * The accept button's only action is starting the acceptance post; the dialog's closing is
     * handled by MessageDialog.
     */
    public MessageDialog getPrivacyDialog(final Context context, final String userId) {
        if (privacyDialog == null) {
            privacyDialog = new MessageDialog(
                    context,
                    context.getString(R.string.popup_privacy_policy_title),
                    buildPrivacyText(context),
                    context.getString(R.string.popup_button_accept),
                    new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            acceptPrivacyPolicy(context, userId);
                        }
                    }
            );
        }

        return privacyDialog;
    }

    /**
     * Clears the pending requests first, so no callback can reopen a dialog afterwards. A dialog
     * is only nulled when it is showing, so one that was built but is hidden is reused later with
     * its original context and userId.
     */
    public void dismissDialogs() {
        this.subscriptions.clear();

        if (connectivityDialog != null && connectivityDialog.isShowing()) {
            connectivityDialog.dismiss();
            connectivityDialog = null;
        }

        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
            privacyDialog = null;
        }
    }

    /**
     * Entry point of the check. When storeCountry is set, the user's country is also saved locally
     * under "user_country_information".
     */
    public void checkPrivacyPolicy(final Context context, final boolean storeCountry) {
        subscriptions.add(
            fetchLocalizedInfo().subscribe(new Subscriber<UserLocalizedInformation>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed lookup counts as not accepted. The listener is told false, and
                        // no dialog is shown.
                        HaierAppApplication.getInstance().initialized = false;
                        if (context instanceof BooleanListener) {
                            subscriptions.clear();
                            ((BooleanListener)context).onRefreshChanged(false);
                        }
                    }

                    @Override
                    public void onNext(UserLocalizedInformation userLocalizedInformation) {
                        // The server sends acceptance as a string. Only exactly "true" counts as
                        // accepted; "false", "True" or any other value leaves the flag false.
                        HaierAppApplication.getInstance().initialized = userLocalizedInformation.termsConnectedAccepted.equals("true");

                        if (storeCountry && userLocalizedInformation != null) {
                            DataManager.StoreDataToLocal(context, "user_country_information", userLocalizedInformation.country);
                        }

                        // When the terms are not accepted, the listener is not called here. It
                        // hears back later, from the acceptance post or from the connectivity
                        // dialog's OK button.
                        if (!HaierAppApplication.getInstance().initialized) {
                            getPrivacyDialog(context, userLocalizedInformation.userId).show();
                        } else if (context instanceof BooleanListener) {
                            subscriptions.clear();
                            ((BooleanListener)context).onRefreshChanged(HaierAppApplication.getInstance().initialized);
                        }
                    }
                }
            )
        );
    }

}
