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

import rx.f_2;
import rx.g_2;
import rx.m;

/**
 * Fetches the notification list, then the user's preferences. It merges the preference values into
 * each notification's default and shows one switch per notification. Each toggle posts a single
 * preference.
 */
public class NotificationFragment extends TrackedFragment {
    private String TAG = NotificationFragment.class.getSimpleName();
    private LinearLayout notificationContainer;
    private ProgressBar progressBar;

    private NotificationDataList notificationList;
    private PreferenceList preferenceList;
    private rx.j.b_2 subscriptions = new rx.j.b_2();

    private String jid = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.nav_menu_item_notification);
        jid = getActivity().getIntent().getStringExtra("SelectedJid");
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        notificationContainer = (LinearLayout) view.findViewById(R.id.layoutGroup);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // Only notifications are requested here. Preferences are requested from the notification
        // onNext, so both lists exist before they are merged.
        loadNotifications();

        return view;
    }

    /**
     * Gets an auth token and fetches preferences. A 401 triggers one token refresh and one retry.
     * Any other error, or a failed retry, reaches onError.
     */
    private void loadPreferences() {
        m subscription = ApplianceService.getAuthToken()
                .flatMap(new rx.c.f<String, f_2<? extends PreferenceList>>() {
                    @Override
                    public f_2<? extends PreferenceList> call(String s) {
                        return HttpManager.getInstance().getPreferenceList(s);
                    }
                })
                .onErrorResumeNext(new rx.c.f<Throwable, f_2<? extends PreferenceList>>() {
                    @Override
                    public f_2<? extends PreferenceList> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);

                        return statusCode == 401 ?
                                ApplianceService.refreshToken().flatMap(new rx.c.f<String, f_2<? extends PreferenceList>>() {
                                    @Override
                                    public f_2<? extends PreferenceList> call(String s) {
                                        return HttpManager.getInstance().getPreferenceList(s);
                                    }
                                }) :
                                f_2.error(throwable);
                    }
                }).subscribeOn(rx.g.a_2.d())
                .observeOn(rx.a.b.a_2.a())
                .subscribe(new g_2<PreferenceList>() {
                    @Override
                    public void onCompleted() {
                        // Views are built only here, once both lists are set. If the preference
                        // fetch errors, no notification rows are added.
                        if (notificationList != null && preferenceList != null) {
                            applyPreferences();
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        int code = HttpManager.getInstance().getStatusCode(error);
                        // Code 1000 opens InvalidCertificateActivity and 401 opens
                        // WelcomeActivity. Any other error code is ignored.
                        if (code == 1000) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), InvalidCertificateActivity.class);
                            startActivity(intent);

                        } else if (code == 401) {
                            Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onNext(PreferenceList list) {
                        preferenceList = list;
                    }
                });

        subscriptions.a(subscription);
    }

    private void applyPreferences() {
        // Strips the server address and the "/wildcat" resource, leaving the bare appliance id
        // that preference names contain.
        String jidString = getActivity().getIntent().getStringExtra("SelectedJid").replace(XmppManager.getInstance().getXmppServerAddressWithPrefixAt(), "");
        jidString = jidString.replace("/wildcat", "");

        for (PreferenceItem item : preferenceList.items) {
            String name = item.getName();
            if (name.contains(jidString)) {
                // Matching names need at least four dot-separated parts. For example,
                // "p0.p1.notifyX.p3" yields the key "notifyX.p3".
                String[] parts = name.split("\\.");
                if (parts[2].contains("notification")) {
                    String preferenceName = parts[2] + "." + parts[3];
                    String preferenceValue = item.getValue();
                    for (NotificationData data : notificationList.items) {
                        // This is a substring match, so every notification whose name contains the
                        // key gets the value. parseBoolean treats anything but "true", in any
                        // case, as false.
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

    private void populateNotificationViews() {
        progressBar.setVisibility(View.GONE);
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
            ((Switch)notificationValue).setOnCheckedChangeListener(createCheckedListener(data));
            notificationDescription = (TextView) view.findViewById(R.id.notificationDescription);
            notificationDescription.setText(data.getDescription());

            notificationContainer.addView(view);
        }
    }

    CompoundButton.OnCheckedChangeListener createCheckedListener(final NotificationData data) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveNotificationPreference(data, b);
            }
        };
    }

    /**
     * "{jid}" in the notification name is replaced with the bare jid. applianceId is the second
     * "_" segment, so "a_b_c" gives "b". A jid without "_" throws ArrayIndexOutOfBoundsException.
     */
    private void saveNotificationPreference(NotificationData data, boolean b) {
        String preferenceName = data.getName();
        String domain = XmppManager.getInstance().getXmppServerAddressWithPrefixAt();
        final String jidString = jid.replace(domain, "").replace("/wildcat", "");
        final String applianceId = jidString.split("_")[1];
        final String preferenceNameNotification = preferenceName.replace("{jid}", jidString);
        final String preferenceValue = String.valueOf(b);
        ApplianceService.getAuthToken()
                .flatMap(new rx.c.f<String, f_2<? extends Void>>() {
                    @Override
                    public f_2<? extends Void> call(String s) {
                        return HttpManager.getInstance().postSingleUserPreference(s, applianceId, preferenceNameNotification, preferenceValue);
                    }
                })
                .onErrorResumeNext(new rx.c.f<Throwable, f_2<? extends Void>>() {
                    @Override
                    public f_2<? extends Void> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);
                        return statusCode == 401 ?
                                ApplianceService.refreshToken().flatMap(new rx.c.f<String, f_2<? extends Void>>() {
                                    @Override
                                    public f_2<? extends Void> call(String s) {
                                        return HttpManager.getInstance().postSingleUserPreference(s, applianceId, preferenceNameNotification, preferenceValue);

                                    }
                                }) :
                                f_2.error(throwable);
                    }
                }).subscribeOn(rx.g.a_2.d())
                .observeOn(rx.a.b.a_2.a())
                .subscribe(new g_2<Void>() {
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
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    private void loadNotifications() {
        // The list type comes from getNotificationType(), so a subclass can load a different list
        // through the same flow.
        final String type = getNotificationType();
        m subscription = ApplianceService.getAuthToken()
                .flatMap(new rx.c.f<String, f_2<? extends NotificationDataList>>() {
                    @Override
                    public f_2<? extends NotificationDataList> call(String s) {
                        return HttpManager.getInstance().getNotificationList(s, type);
                    }
                }).onErrorResumeNext(new rx.c.f<Throwable, f_2<? extends NotificationDataList>>()

                {
                    @Override
                    public f_2<? extends NotificationDataList> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);
                        return statusCode == 401 ?
                                ApplianceService.refreshToken().flatMap(new rx.c.f<String, f_2<? extends NotificationDataList>>() {
                                    @Override
                                    public f_2<? extends NotificationDataList> call(String s) {
                                        return HttpManager.getInstance().getNotificationList(s, type);

                                    }
                                }) :
                                f_2.error(throwable);
                    }
                }).subscribeOn(rx.g.a_2.d())
                .observeOn(rx.a.b.a_2.a())
                .subscribe(new g_2<NotificationDataList>() {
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
                        }
                    }

                    @Override
                    public void onNext(NotificationDataList list) {
                        notificationList = list;
                        loadPreferences();
                    }
                });

        subscriptions.a(subscription);
    }

    /**
     * Subclasses override this to request another notification type.
     */
    protected String getNotificationType() {
        return "10";
    }


    @Override
    public void z() {
        super.z();
        subscriptions.a();
    }
}
