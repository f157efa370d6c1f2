/*
 * Fragment that fetches the selected appliance's notification history once, when its view is
 * created, and fills a linear container with one inflated row per message. loadHistory gets an API
 * token and requests the history; on a 401 it refreshes the token and repeats the request once,
 * with results delivered on the main thread. showHistory and addNote write into the container, and
 * localTime turns each UTC time into the phone's format. onDestroyView cancels the request so that
 * its callbacks do not reach a destroyed view.
 */
package com.ge.haierapp.applianceUi;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.notification.NotificationHistory;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.utils.ApplianceService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Lists the notifications the appliance named by the "SelectedJid" extra has sent, as the cloud
 * keeps them (GET /v1/appliance/{applianceId}/message), one row per message with its local time.
 */
public class NotificationHistoryFragment extends TrackedFragment {

    private LinearLayout historyContainer;
    private ProgressBar progressBar;
    /**
     * The running history request; onDestroyView cancels it.
     */
    private Subscription subscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.notification_history);
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        historyContainer = (LinearLayout) view.findViewById(R.id.layoutGroup);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The spinner shows until showHistory or onError hides it.
        progressBar.setVisibility(View.VISIBLE);
        loadHistory();
        return view;
    }

    /**
     * The appliance id is the jid's part before "_" (its MAC). A 401 refreshes the token and tries
     * once more.
     */
    private void loadHistory() {
        String jid = getActivity().getIntent().getStringExtra("SelectedJid");
        // Example: the jid "a1b2c3_x" gives "A1B2C3", and a jid without "_" is used whole, in
        // upper case. The extra must be present, since split is called on it.
        final String applianceId = jid.split("_")[0].toUpperCase();
        subscription = ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<NotificationHistory>>() {
                    @Override
                    public Observable<NotificationHistory> call(String token) {
                        return HttpManager.getInstance().getNotificationHistory(token, applianceId);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<NotificationHistory>>() {
                    @Override
                    public Observable<NotificationHistory> call(Throwable throwable) {
                        // Only the first 401 is retried: an error from the retried request goes
                        // straight to onError, where a second 401 opens the sign-in screen.
                        if (HttpManager.getInstance().getStatusCode(throwable) == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<NotificationHistory>>() {
                                        @Override
                                        public Observable<NotificationHistory> call(String token) {
                                            return HttpManager.getInstance().getNotificationHistory(token, applianceId);
                                        }
                                    });
                        }
                        // Any other error, including status 1000, passes on unchanged.
                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NotificationHistory>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        progressBar.setVisibility(View.GONE);
                        int code = HttpManager.getInstance().getStatusCode(error);
                        // 1000 opens the certificate screen, a 401 that remains after the retry
                        // opens the sign-in screen, and any other error adds a note to the list.
                        if (code == 1000) {
                            startActivity(new Intent(getActivity().getApplicationContext(), InvalidCertificateActivity.class));
                        } else if (code == 401) {
                            startActivity(new Intent(getActivity().getApplicationContext(), WelcomeActivity.class));
                        } else {
                            addNote(R.string.notification_history_error);
                        }
                    }

                    @Override
                    public void onNext(NotificationHistory history) {
                        showHistory(history);
                    }
                });
    }

    private void showHistory(NotificationHistory history) {
        progressBar.setVisibility(View.GONE);
        // Rows from an earlier call are removed first, so the list never shows duplicates.
        historyContainer.removeAllViews();
        // A null answer, missing items and an empty list all show the same single empty note.
        if (history == null || history.items == null || history.items.isEmpty()) {
            addNote(R.string.notification_history_empty);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (NotificationHistory.Message item : history.items) {
            // attachToRoot is false, so the row gets the container's layout params but is added
            // only by addView below.
            View row = inflater.inflate(R.layout.fragment_notification_history_item, historyContainer, false);
            ((TextView) row.findViewById(R.id.notificationHistoryMessage)).setText(item.message);
            ((TextView) row.findViewById(R.id.notificationHistoryTime)).setText(localTime(item.time));
            historyContainer.addView(row);
        }
    }

    private void addNote(int textId) {
        // A plain TextView in the default style, added after whatever the container already holds.
        TextView note = new TextView(getActivity());
        note.setText(textId);
        historyContainer.addView(note);
    }

    /** "2024-05-01T08:30:00Z" in the phone's time zone and format; any other text as it is. */
    static String localTime(String time) {
        // A missing time shows as blank rather than failing the row.
        if (time == null) {
            return "";
        }
        // A new parser is made on each call because SimpleDateFormat is not thread-safe. The 'Z'
        // is matched as a literal letter, so setting UTC is what makes the text read as UTC.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // Formatted in the default locale and time zone, with a medium date and a short time.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(iso.parse(time));
        } catch (ParseException e) {
            // Text that cannot be parsed is shown unchanged, so the row still appears.
            return time;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling drops pending callbacks, which would otherwise touch the destroyed views and
        // the activity.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
