/*
 * Shows one on/off switch per appliance notification and saves each toggle as a user preference
 * over HTTP. Creating the view reads the appliance jid from the activity intent and starts a
 * chain: fetch the notification list, then the preference list, then copy saved values onto the
 * notification defaults, then build one switch row per notification. Every request first gets an
 * auth token, refreshes it and retries once on a 401, runs on the io scheduler and delivers
 * results on the main thread. The two loading subscriptions are held in a composite that onPause
 * clears, and onResume restarts loading if it was still running when paused.
 */
package com.ge.haierapp.applianceUi.waterheater;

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

public class WaterHeaterNotificationFragment extends TrackedFragment {
    private NotificationDataList notificationList;
    private PreferenceList preferenceList;
    private String TAG = WaterHeaterNotificationFragment.class.getSimpleName();
    private LinearLayout notificationContainer;
    /**
     * Full jid from the intent's SelectedJid extra, set in onCreateView. The server address and
     * "/wildcat" are stripped only from local copies, never from this field.
     */
    private String selectedJid = "";
    /**
     * Holds the notification and preference loading subscriptions so onPause can unsubscribe them.
     * clear() leaves the composite usable for a later load.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    private ProgressBar progressBar;
    /**
     * True when the fragment was paused while the progress bar was still showing, meaning loading
     * was cut off before the switches were built.
     */
    private boolean reloadOnResume = false;

    /**
     * Posts one notification's new state for the selected appliance. The subscription is not added
     * to subscriptions, so pausing does not cancel a save that is in flight.
     */
    private void updatePreference(final NotificationData notificationData, final boolean switchState) {
        String notificationDisplayName = notificationData.getName();

        String jid = selectedJid;
        // Both removals reduce the jid to its bare id. For example, "x_y" followed by the server
        // address and "/wildcat" becomes "x_y".
        jid = jid.replace(XmppManager.getInstance().getXmppServerAddressWithPrefixAt(), "");
        jid = jid.replace("/wildcat", "");

        // The second underscore-separated part becomes the appliance type, so "x_y" gives "y". A
        // jid with no underscore makes split return one element, and index 1 then throws.
        final String applianceType = jid.split("_")[1];
        // The notification name may carry a {jid} placeholder, which is filled with the bare jid
        // to form the preference key. The value sent is "true" or "false".
        final String displayName = notificationDisplayName.replace("{jid}", jid);
        final String value = String.valueOf(switchState);

        // Uses the same token, 401-refresh and single-retry pattern as the loaders. A 401 on the
        // retried request reaches onError.
        ApplianceService.getAuthToken()
                .flatMap(new rx.functions.Func1() {
                    public Observable<Void> apply(String authToken) {
                        return HttpManager.getInstance().postSingleUserPreference(authToken, applianceType, displayName, value);
                    }

                    // Raw Func1 entry point; it casts the token and forwards it to the typed apply
                    // method above.
                    @Override
                    public Object call(Object o) {
                        return apply((String) o);
                    }
                })
                // On 401, refresh the token and retry the request once
                .onErrorResumeNext(new rx.functions.Func1() {
                    public Observable<Void> apply(Throwable throwable) {
                        int errorStatusCode = HttpManager.getInstance().getStatusCode(throwable);
                        if (errorStatusCode == 401) {
                            return ApplianceService.refreshToken().flatMap(new rx.functions.Func1() {
                                public Observable<Void> apply(String authToken) {
                                    return HttpManager.getInstance().postSingleUserPreference(authToken, applianceType, displayName, value);
                                }

                                @Override
                                public Object call(Object o) {
                                    return apply((String) o);
                                }
                            });
                        }

                        // Any other status, including 1000, passes the original error on
                        // unchanged.
                        return Observable.error(throwable);
                    }

                    @Override
                    public Object call(Object o) {
                        return apply((Throwable) o);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        int errorStatusCode = HttpManager.getInstance().getStatusCode(e);
                        Intent intent;

                        // Code 1000 opens the invalid-certificate screen, and a 401 that survived
                        // the refresh opens the welcome screen. In both cases the switch is left
                        // in its toggled state.
                        if (errorStatusCode == 1000) {
                            intent = new Intent(WaterHeaterNotificationFragment.this.getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            WaterHeaterNotificationFragment.this.startActivity(intent);
                        } else if (errorStatusCode == 401) {
                            intent = new Intent(WaterHeaterNotificationFragment.this.getActivity().getApplicationContext(), WelcomeActivity.class);
                            WaterHeaterNotificationFragment.this.startActivity(intent);
                        } else {
                            // Any other failure flips the switch back. The tag set in
                            // populateNotificationViews is this same NotificationData, so
                            // findViewWithTag finds its row. The listener is removed around
                            // setChecked so the revert does not post another update, and a fresh
                            // listener is attached afterwards.
                            Switch notificationSwitch = (Switch) notificationContainer.findViewWithTag(notificationData);
                            if (notificationSwitch != null) {
                                notificationSwitch.setOnCheckedChangeListener(null);
                                notificationSwitch.setChecked(!switchState);
                                notificationSwitch.setOnCheckedChangeListener(createCheckedListener(notificationData));
                            }
                        }
                    }

                    // A successful save needs no UI change, because the switch already shows the
                    // new state.
                    public void onSaved(Void aVoid) {
                    }

                    @Override
                    public void onNext(Object o) {
                        onSaved((Void) o);
                    }
                });

    }

    /**
     * Copies saved preference values onto the matching notification defaults, then builds the
     * views. Called only from loadPreferences, once both lists are set.
     */
    private void applySavedPreferences() {
        Intent intent = getActivity().getIntent();
        // This local shadows the field and re-reads the extra from the intent. As in
        // updatePreference, it strips the server address and "/wildcat" to get the bare jid.
        String selectedJid = intent.getStringExtra("SelectedJid");

        selectedJid = selectedJid.replace(XmppManager.getInstance().getXmppServerAddressWithPrefixAt(), "");
        selectedJid = selectedJid.replace("/wildcat", "");

        // Loop through each preference item
        for (PreferenceItem preferenceItem : preferenceList.items) {
            String name = preferenceItem.getName();
            // Only preferences whose name contains the bare jid belong to this appliance.
            if (name.contains(selectedJid)) {

                // Get the notification part of the preference item name
                String[] splitPrefName = name.split("\\.");

                // Names are dot-separated. The third part must contain "notification", and the
                // fourth part is appended to it, so "p.q.notification_a.low" yields
                // "notification_a.low". A matching name with only three parts throws on index 3,
                // and one with fewer than three throws on index 2.
                if (splitPrefName[2].contains("notification")) {

                    name = splitPrefName[2] + "." + splitPrefName[3];
                    String prefValue = preferenceItem.getValue();

                    // Find the notification item with the same name and replace value
                    for (NotificationData notificationData : notificationList.items) {
                        // Matching is by substring, so one preference can update several
                        // notifications, and a later preference overwrites an earlier one.
                        // parseBoolean turns anything but "true" (ignoring case) into false.
                        if (notificationData.getName().contains(name)) {
                            notificationData.setDefaultValue(Boolean.parseBoolean(prefValue));
                        }
                    }
                }
            }
        }

        // The switches are built from the defaults as just updated.
        populateNotificationViews();
    }

    /**
     * Hides the progress bar and adds one row per notification to notificationContainer without
     * clearing it first, so a second call on the same view would add duplicate rows.
     */
    private void populateNotificationViews() {
        progressBar.setVisibility(View.GONE);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The font asset is loaded once per call and shared by every switch.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AvenirNext-Medium.ttf");

        for (final NotificationData data : notificationList.items) {
            // Inflated with no parent; the row is added to the container at the end of the loop.
            View view = inflater.inflate(R.layout.fragment_waterheater_notification_low, null, false);

            Switch notificationSwitch = (Switch) view.findViewById(R.id.notificationValue);
            notificationSwitch.setText(data.getDisplayName());
            // The checked state is set before the listener is attached, so showing the saved value
            // does not trigger a save.
            notificationSwitch.setChecked(data.getDefaultValue());
            notificationSwitch.setTypeface(typeface);
            // The tag lets the error handler in updatePreference find this switch again by its
            // NotificationData.
            notificationSwitch.setTag(data);
            CompoundButton.OnCheckedChangeListener createSwitchCheckedListener = createCheckedListener(data);
            notificationSwitch.setOnCheckedChangeListener(createSwitchCheckedListener);

            TextView changeNotification = (TextView) view.findViewById(R.id.notificationDescription);
            changeNotification.setText(data.getDescription());

            notificationContainer.addView(view);
        }

    }

    /**
     * The notification list is fetched first, and preferences are requested only after it arrives.
     * If either request fails, the views are never built; errors other than 1000 and 401 hide the
     * progress bar.
     */
    private void loadNotifications() {

        // The same "0" argument is passed to getNotificationList on the first try and on the
        // retry. The subscription is kept so that onPause can cancel it.
        Subscription notificationsLoaded = ApplianceService.getAuthToken()
                .flatMap(new rx.functions.Func1() {
                    public Observable<NotificationDataList> apply(String authToken) {
                        return HttpManager.getInstance().getNotificationList(authToken, "0");
                    }

                    @Override
                    public Object call(Object o) {
                        return apply((String) o);
                    }
                })
                .onErrorResumeNext(new rx.functions.Func1() {
                    public Observable<NotificationDataList> apply(Throwable throwable) {
                        int errorStatusCode = HttpManager.getInstance().getStatusCode(throwable);
                        if (errorStatusCode == 401) {
                            return ApplianceService.refreshToken().flatMap(new rx.functions.Func1() {
                                public Observable<NotificationDataList> apply(String authToken) {
                                    return HttpManager.getInstance().getNotificationList(authToken, "0");
                                }

                                @Override
                                public Object call(Object o) {
                                    return apply((String) o);
                                }
                            });
                        }

                        return Observable.error(throwable);
                    }

                    @Override
                    public Object call(Object o) {
                        return apply((Throwable) o);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        int errorStatusCode = HttpManager.getInstance().getStatusCode(e);
                        Intent intent;

                        if (errorStatusCode == 1000) {
                            intent = new Intent(WaterHeaterNotificationFragment.this.getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            WaterHeaterNotificationFragment.this.startActivity(intent);
                        } else if (errorStatusCode == 401) {
                            intent = new Intent(WaterHeaterNotificationFragment.this.getActivity().getApplicationContext(), WelcomeActivity.class);
                            WaterHeaterNotificationFragment.this.startActivity(intent);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    // Stores the list and only then starts the preference request, so
                    // notificationList is already set when the preferences complete.
                    public void onListLoaded(NotificationDataList notifications) {
                        notificationList = notifications;
                        loadPreferences();
                    }

                    @Override
                    public void onNext(Object o) {
                        onListLoaded((NotificationDataList) o);
                    }
                });
        subscriptions.add(notificationsLoaded);

    }

    /**
     * Fetches the user's preferences. The result is stored in onNext and used only when the stream
     * completes.
     */
    private void loadPreferences() {
        Subscription preferencesLoaded = ApplianceService.getAuthToken()
                .flatMap(new rx.functions.Func1() {
                    public Observable<PreferenceList> apply(String authToken) {
                        return HttpManager.getInstance().getPreferenceList(authToken);
                    }

                    @Override
                    public Object call(Object o) {
                        return apply((String) o);
                    }
                })
                .onErrorResumeNext(new rx.functions.Func1() {
                    public Observable<PreferenceList> apply(Throwable throwable) {
                        int errorStatusCode = HttpManager.getInstance().getStatusCode(throwable);
                        if (errorStatusCode == 401) {
                            return ApplianceService.refreshToken().flatMap(new rx.functions.Func1() {
                                public Observable<PreferenceList> apply(String authToken) {
                                    return HttpManager.getInstance().getPreferenceList(authToken);
                                }

                                @Override
                                public Object call(Object o) {
                                    return apply((String) o);
                                }
                            });
                        }

                        return Observable.error(throwable);
                    }

                    @Override
                    public Object call(Object o) {
                        return apply((Throwable) o);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        // Views are built on completion rather than in onNext, and only when both
                        // lists are set. If the stream completes without emitting and no earlier
                        // list is held, nothing is built and the progress bar stays visible.
                        if (notificationList != null && preferenceList != null) {
                            applySavedPreferences();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        int errorStatusCode = HttpManager.getInstance().getStatusCode(e);
                        Intent intent;

                        // Handled as in loadNotifications: the certificate screen for 1000, the
                        // welcome screen for a 401 after the retry, and otherwise the progress bar
                        // is hidden with no rows shown.
                        if (errorStatusCode == 1000) {
                            intent = new Intent(WaterHeaterNotificationFragment.this.getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            WaterHeaterNotificationFragment.this.startActivity(intent);
                        } else if (errorStatusCode == 401) {
                            intent = new Intent(WaterHeaterNotificationFragment.this.getActivity().getApplicationContext(), WelcomeActivity.class);
                            WaterHeaterNotificationFragment.this.startActivity(intent);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    public void onPreferencesLoaded(PreferenceList preferences) {
                        preferenceList = preferences;
                    }

                    @Override
                    public void onNext(Object o) {
                        onPreferencesLoaded((PreferenceList) o);
                    }
                });
        subscriptions.add(preferencesLoaded);

    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The jid is read into the field here, before loading starts. The progress bar stays
        // visible until populateNotificationViews or a non-auth error hides it.
        getActivity().setTitle(R.string.nav_menu_item_notifications);
        Intent menuDialogIntent = getActivity().getIntent();
        selectedJid = menuDialogIntent.getStringExtra("SelectedJid");
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        notificationContainer = (LinearLayout) view.findViewById(R.id.layoutGroup);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // A fresh view always starts loading immediately, so any pending resume reload is dropped.
        reloadOnResume = false;
        loadNotifications();

        return view;
    }

    /**
     * Each switch gets its own listener bound to its NotificationData. The error path in
     * updatePreference also calls this to reattach a listener after reverting a switch.
     */
    CompoundButton.OnCheckedChangeListener createCheckedListener(final NotificationData notificationData) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchButton, boolean switchState) {
                WaterHeaterNotificationFragment.this.updatePreference(notificationData, switchState);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // The bar is hidden once the views are built or after a non-auth error, so a visible bar
        // means loading was still running; clearing the subscriptions then cancels it. Errors 1000
        // and 401 leave the bar visible too, so returning from the screens they open triggers a
        // reload.
        reloadOnResume = progressBar != null && progressBar.getVisibility() == View.VISIBLE;
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset before loading, so a later resume without a new pause does not load
        // again.
        if (reloadOnResume) {
            reloadOnResume = false;
            loadNotifications();
        }
    }
}
