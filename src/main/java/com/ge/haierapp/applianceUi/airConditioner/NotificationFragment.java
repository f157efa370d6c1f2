/*
 * Loads the notification options for the selected appliance, applies the user's saved on/off
 * preferences to them, and shows one switch per option; each toggle is saved back to the server.
 * loadNotifications fetches the option list, and its onNext stores the list and starts
 * loadPreferences. When that stream completes it calls applyPreferences and then
 * populateNotificationViews, so rows appear only after both requests succeed. Every request first
 * gets an auth token and, on a 401, refreshes the token and retries once. The two list fetches are
 * held in a composite subscription that onPause clears, and onResume restarts loading if no rows
 * were built.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.PreferenceItem;
import com.ge.commonframework.https.jsonstructure.notification.NotificationData;
import com.ge.commonframework.https.jsonstructure.notification.NotificationDataList;
import com.ge.commonframework.https.jsonstructure.schedule.PreferenceList;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.utils.ApplianceService;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

public class NotificationFragment extends TrackedFragment {
    private String TAG = NotificationFragment.class.getSimpleName();
    private LinearLayout notificationContainer;
    private ProgressBar progressBar;

    private NotificationDataList notificationList;
    private PreferenceList preferenceList;
    /**
     * Holds the list and preference fetches. Clearing it in onPause cancels them and leaves it
     * empty, which is how onResume can tell that nothing is pending.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    private String jid = "";
    /**
     * Set once the rows are built; onResume checks it so the lists are not loaded a second time.
     */
    private boolean rowsShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.nav_menu_item_notification);
        jid = getActivity().getIntent().getStringExtra("SelectedJid");
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        notificationContainer = (LinearLayout) view.findViewById(R.id.layoutGroup);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The bar stays visible until the rows are built or a request fails with a code other than
        // 1000 or 401.
        progressBar.setVisibility(View.VISIBLE);
        loadNotifications();

        return view;
    }

    /**
     * Called only from loadNotifications' onNext, so notificationList is already set when this
     * starts.
     */
    private void loadPreferences() {
        Subscription subscription = ApplianceService.getAuthToken()
                .flatMap(new rx.functions.Func1<String, Observable<? extends PreferenceList>>() {
                    @Override
                    public Observable<? extends PreferenceList> call(String s) {
                        return HttpManager.getInstance().getPreferenceList(s);
                    }
                })
                .onErrorResumeNext(new rx.functions.Func1<Throwable, Observable<? extends PreferenceList>>() {
                    @Override
                    public Observable<? extends PreferenceList> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);

                        // A 401 refreshes the token and retries the same request once; any other
                        // error goes to onError unchanged.
                        return statusCode == 401 ?
                                ApplianceService.refreshToken().flatMap(new rx.functions.Func1<String, Observable<? extends PreferenceList>>() {
                                    @Override
                                    public Observable<? extends PreferenceList> call(String s) {
                                        return HttpManager.getInstance().getPreferenceList(s);
                                    }
                                }) :
                                Observable.error(throwable);
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PreferenceList>() {
                    @Override
                    public void onCompleted() {
                        // Both lists are checked because the preference stream can complete
                        // without emitting; in that case no rows are built.
                        if (notificationList != null && preferenceList != null) {
                            applyPreferences();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        int code = HttpManager.getInstance().getStatusCode(error);
                        // Code 1000 opens InvalidCertificateActivity and 401 opens
                        // WelcomeActivity. Any other error code hides the progress bar.
                        if (code == 1000) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            startActivity(intent);

                        } else if (code == 401) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                            startActivity(intent);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNext(PreferenceList list) {
                        preferenceList = list;
                    }
                });

        subscriptions.add(subscription);
    }

    /**
     * Strips the server address and "/wildcat" from the jid, and matches what remains against each
     * preference name. Matching names are expected to have at least four dot-separated segments. A
     * name like "p.ID.notificationA.b" yields "notificationA.b", and every option whose name
     * contains that text takes its default from the preference value. Boolean.parseBoolean turns
     * anything other than "true", in any case, into false.
     */
    private void applyPreferences() {
        String jidString = getActivity().getIntent().getStringExtra("SelectedJid").replace(XmppManager.getInstance().getXmppServerAddressWithPrefixAt(), "");
        jidString = jidString.replace("/wildcat", "");

        for (PreferenceItem item : preferenceList.items) {
            String name = item.getName();
            if (name.contains(jidString)) {
                String[] parts = name.split("\\.");
                if (parts[2].contains("notification")) {
                    String preferenceName = parts[2] + "." + parts[3];
                    String preferenceValue = item.getValue();
                    for (NotificationData data : notificationList.items) {
                        if (data.getName().contains(preferenceName)) {
                            boolean defaultValue = Boolean.parseBoolean(preferenceValue);
                            data.setDefaultValue(defaultValue);
                        }
                    }
                }
            }
        }
        populateNotificationViews();

    }

    /**
     * Inflates one row per option. Each switch is tagged with its NotificationData so that
     * saveNotificationPreference can find it again with findViewWithTag.
     */
    private void populateNotificationViews() {
        progressBar.setVisibility(View.GONE);
        rowsShown = true;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        Typeface medium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-Medium.ttf");

        for (final NotificationData data : notificationList.items) {
            TextView notificationValue, notificationDescription;
            View view = inflater.inflate(R.layout.fragment_airconditioner_notification_low, null, false);
            notificationValue = (Switch) view.findViewById(R.id.notificationValue);

            notificationValue.setText(data.getDisplayName());

            boolean defaultValue = data.getDefaultValue();
            ((Switch)notificationValue).setChecked(defaultValue);
            notificationValue.setTypeface(medium);
            notificationValue.setTag(data);
            ((Switch)notificationValue).setOnCheckedChangeListener(createCheckedListener(data));
            notificationDescription = (TextView) view.findViewById(R.id.notificationDescription);
            notificationDescription.setText(data.getDescription());

            notificationContainer.addView(view);
        }
    }

    /**
     * Kept as a factory so the same kind of listener can be attached again after a failed save is
     * reverted.
     */
    CompoundButton.OnCheckedChangeListener createCheckedListener(final NotificationData data) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveNotificationPreference(data, b);
            }
        };
    }

    /**
     * Builds the request from the stored jid. After the same stripping as applyPreferences, a jid
     * part like "x_42" gives applianceId "42", and "{jid}" in the option name is replaced by the
     * stripped jid. This subscription is not added to subscriptions, so onPause does not cancel
     * it.
     */
    private void saveNotificationPreference(final NotificationData data, final boolean b) {
        String preferenceName = data.getName();
        String domain = XmppManager.getInstance().getXmppServerAddressWithPrefixAt();
        final String jidString = jid.replace(domain, "").replace("/wildcat", "");
        final String applianceId = jidString.split("_")[1];
        final String preferenceNameNotification = preferenceName.replace("{jid}", jidString);
        final String preferenceValue = String.valueOf(b);
        ApplianceService.getAuthToken()
                .flatMap(new rx.functions.Func1<String, Observable<? extends Void>>() {
                    @Override
                    public Observable<? extends Void> call(String s) {
                        return HttpManager.getInstance().postSingleUserPreference(s, applianceId, preferenceNameNotification, preferenceValue);
                    }
                })
                .onErrorResumeNext(new rx.functions.Func1<Throwable, Observable<? extends Void>>() {
                    @Override
                    public Observable<? extends Void> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);
                        return statusCode == 401 ?
                                ApplianceService.refreshToken().flatMap(new rx.functions.Func1<String, Observable<? extends Void>>() {
                                    @Override
                                    public Observable<? extends Void> call(String s) {
                                        return HttpManager.getInstance().postSingleUserPreference(s, applianceId, preferenceNameNotification, preferenceValue);

                                    }
                                }) :
                                Observable.error(throwable);
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {
                        int code = HttpManager.getInstance().getStatusCode(error);
                        if (code == 1000) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            startActivity(intent);

                        } else if (code == 401) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                            startActivity(intent);
                        } else {
                            // On other failures the switch is set back to its previous state. The
                            // listener is removed first so the revert does not post another save,
                            // and is restored afterwards.
                            Switch toggle = (Switch) notificationContainer.findViewWithTag(data);
                            if (toggle != null) {
                                toggle.setOnCheckedChangeListener(null);
                                toggle.setChecked(!b);
                                toggle.setOnCheckedChangeListener(createCheckedListener(data));
                            }
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    private void loadNotifications() {
        // Read once here so the first request and the retry after a 401 use the same type.
        final String type = getNotificationType();
        Subscription subscription = ApplianceService.getAuthToken()
                .flatMap(new rx.functions.Func1<String, Observable<? extends NotificationDataList>>() {
                    @Override
                    public Observable<? extends NotificationDataList> call(String s) {
                        return HttpManager.getInstance().getNotificationList(s, type);
                    }
                }).onErrorResumeNext(new rx.functions.Func1<Throwable, Observable<? extends NotificationDataList>>()

                {
                    @Override
                    public Observable<? extends NotificationDataList> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);
                        return statusCode == 401 ?
                                ApplianceService.refreshToken().flatMap(new rx.functions.Func1<String, Observable<? extends NotificationDataList>>() {
                                    @Override
                                    public Observable<? extends NotificationDataList> call(String s) {
                                        return HttpManager.getInstance().getNotificationList(s, type);

                                    }
                                }) :
                                Observable.error(throwable);
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NotificationDataList>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable error) {
                        int code = HttpManager.getInstance().getStatusCode(error);
                        if (code == 1000) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            startActivity(intent);

                        } else if (code == 401) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                            startActivity(intent);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onNext(NotificationDataList list) {
                        // Stored before loadPreferences starts, because applyPreferences reads it
                        // when the preferences arrive.
                        notificationList = list;
                        loadPreferences();
                    }
                });

        subscriptions.add(subscription);
    }

    /**
     * Subclasses can override this to load a different notification list; the value is passed to
     * getNotificationList as is.
     */
    protected String getNotificationType() {
        return "10";
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when no rows were built and nothing is in flight, for example after onPause
        // cancelled a fetch.
        if (!rowsShown && !subscriptions.hasSubscriptions()) {
            progressBar.setVisibility(View.VISIBLE);
            loadNotifications();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        subscriptions.clear();
    }
}
