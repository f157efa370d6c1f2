/*
 * Runs the split air conditioner screen for one appliance, picked by the "SelectedJid" and
 * "SelectedPresence" intent extras. It swaps content fragments by menu position and reacts to XMPP
 * presence, errors and data, and to network changes, by showing or dismissing a reconnecting
 * dialog, a connectivity dialog and the online or offline fragment. Schedules live on a REST
 * server, and every HTTP call gets an auth token and retries once with a refreshed token on a 401.
 * The last fetched list is kept in scheduleList and read by the naming, pairing and sync helpers.
 * Listeners and the subscriptions list are tied to onResume and onPause, so events are only
 * handled while the activity is in the foreground.
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceData;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.connection.ConnectionListener;
import com.ge.commonframework.connection.ConnectionManager;
import com.ge.commonframework.connection.NetworkState;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.ApplianceItem;
import com.ge.commonframework.https.jsonstructure.ApplianceList;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleListData;
import com.ge.commonframework.https.jsonstructure.schedule.SchedulePostBodyData;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.update.UpdateManager;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppError;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.applianceUi.ZoneManager;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerProductInfoFragment;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerScheduleFragment;
import com.ge.haierapp.applianceUi.airConditioner.ScheduleControlListener;
import com.ge.haierapp.applianceUi.navigation.NavigationMenu.MenuOption;
import com.ge.haierapp.schedule.ScheduleItemPair;
import com.ge.haierapp.viewUtility.CallCenterHelper;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * Implements ScheduleControlListener so the schedule fragments can ask this activity to fetch,
 * create, delete and bulk-update schedules. The activity owns the network calls and the cached
 * scheduleList.
 */
public class SplitAirConditionerMainActivity extends BaseApplianceActivity implements ScheduleControlListener {
    /**
     * Handles XMPP events for every jid. The code separates events for the shown appliance (jid)
     * from account-wide ones by comparing the jid an event carries.
     */
    private XmppListener xmppListener = new XmppListener() {
        @Override
        public void onError(XmppError error) {
            // An error for this appliance means the connection attempt is over, so the
            // reconnecting dialog is closed first. Only NO_CACHE then gets a dialog of its own.
            if (error.getJid().equalsIgnoreCase(jid)) {
                hideReconnecting();
                if (error.getCode() == XmppError.NO_CACHE) {
                    // While the main fragment's static isUpdating flag is set, the no-cache dialog
                    // is held back.
                    if (!SplitAirConditionerMainFragment.isUpdating) {
                        showNoCacheDialog();
                    }
                }
            } else {
                // Errors for other jids are ignored unless authentication failed. In that case the
                // activity finishes and sends the user to WelcomeActivity.
                if (error.getCode() == XmppError.AUTHENTICATION_FAILED) {
                    finish();
                    Intent intent = new Intent(SplitAirConditionerMainActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                }
            }
        }

        @Override
        public void onReceivedData(XmppDataResponse response) {
            // A reply whose URI contains "cache", or any "publish" message (method compared in
            // lower case), shows the link works again, so the reconnecting dialog is closed. This
            // is the reply that the requestCache call below produces.
            if (response.getUri().contains("cache") || response.getMethod().toLowerCase().equals("publish")) {
                hideReconnecting();
            }
        }

        @Override
        public void onRosterUpdated(ArrayList<XmppRosterResponse> rosterResponseList) {

            // A roster update means the XMPP session is up, so the pending-connect flag set in
            // onCreate is cleared. onResume then stops showing the reconnecting dialog for it.
            if (connectPending == true)
                connectPending = false;

            Intent before = getIntent();
            // Matches against the jid from the launch intent, not the jid field, though onCreate
            // sets both from the same extra.
            String applicationjid = before.getStringExtra("SelectedJid");

            for (XmppRosterResponse presence : rosterResponseList) {
                String type = presence.getPresence();
                // applianceType holds the last presence string seen, so only a change of presence
                // is acted on. onPause resets it to "", so the first roster after a resume is
                // always treated as a change. For example, "available" after "" reselects the
                // current menu item.
                if (presence.getJid().equals(applicationjid) && !type.equals(applianceType)) {
                    applianceType = type;

                    if (presence.getPresence().equals("available")) {
                        // The current menu fragment is reloaded only when no update is running,
                        // the product info page (6) is not shown and nothing is on the back stack.
                        // A screen the user pushed on top is therefore not replaced.
                        if (!SplitAirConditionerMainFragment.isUpdating && index != 6
                                && getSupportFragmentManager() != null
                                && getSupportFragmentManager().getBackStackEntryCount() == 0)
                            selectMenuItem(index);

                        // Asks the appliance for its cached data. The "cache" reply is what
                        // onReceivedData uses to close the reconnecting dialog.
                        XmppManager.getInstance().requestCache(applicationjid);
                    } else {
                        // Any presence other than "available" switches to the offline fragment
                        // (position 7), except during an update or on the product info page.
                        if (!SplitAirConditionerMainFragment.isUpdating && index != 6) {
                            hideReconnecting();
                            selectMenuItem(7);
                        }
                    }
                    // Redrawn for every matching presence change, online or offline.
                    redrawNavigation();
                }
            }
        }
    };

    /**
     * Mirrors network state into the two dialogs. initialized records whether a connect has
     * already been handled since the last disconnect.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onNetworkConnected(NetworkState networkState) {
            // The connectivity dialog is only needed while offline, so it closes as soon as the
            // network returns.
            if (infoDialog.isShowing()) {
                infoDialog.dismiss();
            }

            // The reconnecting dialog opens only on the first connect after a disconnect. Repeated
            // connect events while initialized is true do not reopen it.
            if (!progressDialog.isShowing() && !initialized) {
                progressDialog.show();
            }
            initialized = true;
        }

        @Override
        public void onNetworkDisconnected(NetworkState networkState) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Popups of the main fragment are closed before the connectivity dialog is shown, so
            // the connectivity dialog is the one left open.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof SplitAirConditionerMainFragment) {
                ((SplitAirConditionerMainFragment) fragment).dismissAvailablePopups();
            }
            if (!infoDialog.isShowing()) {
                infoDialog.show();
            }
            // The XMPP session is dropped and initialized cleared, so the next onNetworkConnected
            // shows the reconnecting dialog again.
            XmppManager.getInstance().disconnect();
            initialized = false;
        }
    };

    /**
     * Last schedule list received from the server. It stays null until createSchedules,
     * setAllActive, setAllTimezone or refreshSchedules gets a result, and each of those replaces
     * it wholesale.
     */
    private ScheduleListData scheduleList;

    /**
     * maybeShowSubmenu runs only when a showing dialog was actually dismissed, not on every call.
     */
    private void hideReconnecting() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            maybeShowSubmenu();
        }
    }

    /**
     * Loads the account's appliance list. It feeds ApplianceManager only when that manager holds
     * no appliances yet.
     */
    private void loadAppliances() {
        Subscription subscription = ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ApplianceList>>() {
                    @Override
                    public Observable<ApplianceList> call(String authToken) {
                        return HttpManager.getInstance().getApplianceList(authToken);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<ApplianceList>>() {
                    @Override
                    public Observable<ApplianceList> call(Throwable t) {
                        int code = HttpManager.getInstance().getStatusCode(t);
                        // On a 401 the token is refreshed and the request is sent once more. A
                        // failure of the retry, or any other status, reaches onError.
                        if (code == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<ApplianceList>>() {
                                        @Override
                                        public Observable<ApplianceList> call(String authToken) {
                                            return HttpManager.getInstance().getApplianceList(authToken);
                                        }
                                    });
                        } else {
                            return Observable.error(t);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApplianceList>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        int statusCode = HttpManager.getInstance().getStatusCode(error);
                        // Status 1000 opens InvalidCertificateActivity and a 401 that survived the
                        // refresh opens WelcomeActivity. Every other error is dropped with no
                        // message.
                        if (statusCode == 1000) {
                            Intent intent = new Intent(getApplicationContext(), InvalidCertificateActivity.class);
                            startActivity(intent);
                        } else if (statusCode == 401) {
                            Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onNext(ApplianceList result) {
                        // Each result rebuilds applianceList from scratch and clears names, so no
                        // entries from an earlier load remain.
                        applianceList = new ArrayList<>();
                        if (names != null) {
                            names = null;
                        }
                        for (ApplianceItem item : result.getItems()) {
                            ApplianceData data = ApplianceManager.getInstance().createApplianceData(item);
                            applianceList.add(data);
                        }
                        applianceList.size();
                        // restoreMatchingAppliances is called only when the manager is empty, so
                        // an already filled manager is not restored over.
                        if (ApplianceManager.getInstance().getApplianceCount() == 0) {
                            ApplianceManager.getInstance().restoreMatchingAppliances(applianceList);
                        }
                    }
                });
        // Kept in subscriptions so that onPause can unsubscribe it.
        subscriptions.add(subscription);
    }

    /**
     * popBackStack only queues a pop, so the entry count stays the same during the loop. One pop
     * is queued per entry, which empties the back stack restored with the saved state.
     */
    private void popAllBackStack() {
        FragmentManager manager = getSupportFragmentManager();

        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
    }

    /**
     * The null check makes this safe to call twice. onBackPressed and onDestroy both call it.
     */
    private void unregisterNotificationReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * onResume calls this on every resume, and the null check keeps a second receiver from being
     * registered. onPause does not unregister it.
     */
    private void registerNotificationReceiver() {
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("NotificationData");
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each "NotificationData" broadcast shows its "Message" extra through the
                    // single shared message dialog.
                    String actionName = intent.getAction();
                    if (actionName.equals("NotificationData")) {
                        String text = intent.getStringExtra("Message");
                        handleNotification(text);
                    }
                }
            };

            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Order matters: old-style schedules are deleted first, then weekdays are synced over whatever
     * scheduleList holds.
     */
    private void removeAndSyncSchedules() {
        removeWacSchedules();
        syncWeeklyDays();
    }

    /**
     * Only names starting "WAC-Schedule-" are deleted. Names made by nextScheduleName start
     * "WAC2-Schedule-" and do not match. Slot -1 means no fragment slot is cleared on success. The
     * deletes run asynchronously and scheduleList is not updated.
     */
    private void removeWacSchedules() {
        if (scheduleList != null) {
            for (ScheduleItemData item : scheduleList.items) {
                if (item.name.startsWith("WAC-Schedule-")) {
                    deleteScheduleByName(item.name, -1, true);
                }
            }
        }
    }

    /**
     * Maps the stored country: "US", "CA", empty or the text "null" give "00", and any other
     * region gives "01". Comparison ignores case.
     */
    private static String getDefaultTemperature(Context context) {
        String region = DataManager.LoadDataFromLocal(context, "user_country_information");
        if (region.equalsIgnoreCase("US") || region.equalsIgnoreCase("") || region.equalsIgnoreCase("null")) {
            return "00";
        }
        if (region.equalsIgnoreCase("CA")) {
            return "00";
        } else {
            return "01";
        }
    }

    /**
     * Reads appliance property 0x0007. An empty value or "ff" counts as unset and falls back to
     * the locally saved or default value.
     */
    public static String getStoredTemperature(Context context, String jid) {
        String previousTemperature = ApplianceManager.getInstance().getPropertyFor(jid, "0x0007");
        if (previousTemperature.isEmpty() || previousTemperature.equalsIgnoreCase("ff")) {
            return getLocalTemperatureOrDefault(context, jid);
        }

        return previousTemperature;
    }

    /**
     * When the appliance value is unset (empty or "ff"), the value is posted over XMPP if
     * connected and also saved under jid + "-splitACTemp". The local copy is written even when
     * offline. Otherwise the value goes through setPropertyAndPublish.
     */
    public static void setStoredTemperature(Context context, String jid, String temp) {
        String previousTemperature = ApplianceManager.getInstance().getPropertyFor(jid, "0x0007");
        if (previousTemperature.isEmpty() || previousTemperature.equalsIgnoreCase("ff")) {
            if (XmppManager.getInstance().isConnected()) {
                XmppManager.getInstance().sendData("POST", "/UUID/erd/0x0007", "0x0007", temp, jid);
            }
            DataManager.StoreDataToLocal(context, jid + "-splitACTemp", temp);
        } else {
            ApplianceManager.getInstance().setPropertyAndPublish(jid, "0x0007", temp);
        }
    }

    /**
     * Posts one schedule body. This call is not added to subscriptions, so onPause does not cancel
     * it. Its only visible result is the error message.
     */
    private void postSchedule(final SchedulePostBodyData body) {
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String authToken) {
                        // The appliance id is the first 12 characters of the jid, upper-cased:
                        // "abcdef123456xyz" gives "ABCDEF123456". A jid shorter than 12 characters
                        // throws here.
                        String applianceId = getIntent().getStringExtra("SelectedJid")
                                .substring(0, 12).toUpperCase();
                        return HttpManager.getInstance().postSchedules(authToken, applianceId, body);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Throwable t) {
                        int code = HttpManager.getInstance().getStatusCode(t);
                        if (code == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<Void>>() {
                                        @Override
                                        public Observable<Void> call(String authToken) {
                                            String applianceId = getIntent().getStringExtra("SelectedJid")
                                                    .substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().postSchedules(authToken, applianceId, body);
                                        }
                                    });
                        } else {
                            return Observable.error(t);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Any failure, including a failed token refresh, shows the same "setting
                        // wrong" message with the call-centre number filled in.
                        showMessage(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(SplitAirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(Void result) {
                    }
                });
    }

    /**
     * Deletes the schedule called name. On success, if slot is 0 or more and the schedule fragment
     * is shown, that slot is cleared with the flag b. deleteSchedulePair passes true for the ON
     * name and false for the OFF name.
     */
    private void deleteScheduleByName(final String name, final int slot, final boolean b) {
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String authToken) {
                        String applianceId = getIntent().getStringExtra("SelectedJid")
                                .substring(0, 12).toUpperCase();
                        return HttpManager.getInstance().deleteSchedule(authToken, applianceId, name);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Throwable t) {
                        int code = HttpManager.getInstance().getStatusCode(t);
                        if (code == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<Void>>() {
                                        @Override
                                        public Observable<Void> call(String authToken) {
                                            String applianceId = getIntent().getStringExtra("SelectedJid")
                                                    .substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().deleteSchedule(authToken, applianceId, name);
                                        }
                                    });
                        } else {
                            return Observable.error(t);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        showMessage(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(SplitAirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(Void result) {
                        if (slot >= 0) {
                            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                            if (fragment instanceof AirConditionerScheduleFragment) {
                                ((AirConditionerScheduleFragment) fragment).clearScheduleSlot(slot, b);
                            }
                        }
                    }
                });
    }

    /**
     * Falls back to the stored region default when nothing or "null" was saved. The default is
     * then saved, so later reads return it directly.
     */
    private static String getLocalTemperatureOrDefault(Context context, String jid) {
        String tempSaved = DataManager.LoadDataFromLocal(context, jid + "-splitACTemp");
        if (tempSaved.isEmpty() || tempSaved.equalsIgnoreCase("null")) {
            tempSaved = getDefaultTemperature(context);
            DataManager.StoreDataToLocal(context, jid + "-splitACTemp", tempSaved);
        }
        return tempSaved;
    }

    /**
     * Takes the highest number in the third dash-separated field of every cached name and adds
     * one. "WAC2-Schedule-3-ON" and "WAC2-Schedule-5-OFF" give max 5, so the result is
     * "WAC2-Schedule-6-ON". A null or empty list gives 1.
     */
    private String nextScheduleName(boolean on) {
        String ret = "WAC2-Schedule-";
        int max = 0;
        if (scheduleList != null && scheduleList.items != null && scheduleList.items.size() > 0) {
            for (ScheduleItemData item : scheduleList.items) {
                String[] strings = item.name.split("-");
                // A name with fewer than three parts, or a non-numeric third part, throws here.
                int number = Integer.valueOf(strings[2]);
                max = max < number ? number : max;
            }
        }
        max++;
        return on ? ret + max + "-ON" : ret + max + "-OFF";
    }

    /**
     * Positions 0, 3 and 6 match cases in selectMenuItem. Position 7, the offline page, is never
     * offered as a menu item.
     */
    public static List<MenuOption> getNavigationItems() {
        List<MenuOption> menuOptionList = new ArrayList<>();
        menuOptionList.add(new MenuOption(0, true));
        menuOptionList.add(new MenuOption(3, true));
        menuOptionList.add(new MenuOption(6, true));
        return menuOptionList;
    }

    /**
     * Reads only the cached list and never calls the server.
     */
    @Override
    public boolean hasSchedules() {
        // hasScheduleData is checked first so that a null list returns false instead of throwing.
        return hasScheduleData() && scheduleList.items.size() > 0;
    }

    /**
     * A null list counts as no active schedule. Returns on the first schedule marked active.
     */
    @Override
    public boolean hasActiveSchedule() {
        if (scheduleList != null) {
            for (ScheduleItemData schedule : scheduleList.items) {
                if (schedule.active) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty name means that side of the pair has no schedule and is skipped. The two deletes
     * run independently, and each may show its own error.
     */
    @Override
    public void deleteSchedulePair(int slot, String onSchedule, String offSchedule) {
        if (!onSchedule.isEmpty()) {
            deleteScheduleByName(onSchedule, slot, true);
        }
        if (!offSchedule.isEmpty()) {
            deleteScheduleByName(offSchedule, slot, false);
        }
    }

    /**
     * The current list is fetched first, so new names are numbered against the server's state.
     * Both names come from the same scheduleList, which the posts do not change, so the ON and OFF
     * items share a number. With max 5 they become "WAC2-Schedule-6-ON" and "WAC2-Schedule-6-OFF",
     * which syncWeeklyDays later pairs.
     */
    @Override
    public void createSchedules(final ScheduleItemData on, final ScheduleItemData off) {
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(String authToken) {
                        String applianceId = getIntent().getStringExtra("SelectedJid")
                                .substring(0, 12).toUpperCase();
                        return HttpManager.getInstance().getSchedules(authToken, applianceId);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(Throwable t) {
                        int code = HttpManager.getInstance().getStatusCode(t);
                        if (code == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                                        @Override
                                        public Observable<ScheduleListData> call(String authToken) {
                                            String applianceId = getIntent().getStringExtra("SelectedJid")
                                                    .substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().getSchedules(authToken, applianceId);
                                        }
                                    });
                        } else {
                            return Observable.error(t);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleListData>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        showMessage(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(SplitAirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(ScheduleListData result) {
                        // The fetched list replaces the cache before naming, because
                        // nextScheduleName reads scheduleList.
                        scheduleList = result;
                        String userId = scheduleList.userId;
                        String applianceId = scheduleList.applianceId;
                        if (on != null) {
                            on.name = nextScheduleName(true);
                            SchedulePostBodyData body = new SchedulePostBodyData(userId,
                                    applianceId, on);
                            postSchedule(body);
                        }
                        if (off != null) {
                            off.name = nextScheduleName(false);
                            SchedulePostBodyData body = new SchedulePostBodyData(userId,
                                    applianceId, off);
                            postSchedule(body);
                        }
                    }
                });

    }

    /**
     * Broadcast text is shown as-is. If a message dialog is already open, this text is dropped.
     */
    public void handleNotification(String text) {
        showMessage(text);
    }

    /**
     * Updates existing items without fetching first. It takes userId and applianceId from the
     * cached scheduleList, so a list must have been loaded before; with a null list this throws.
     * Null sides are skipped.
     */
    @Override
    public void saveSchedulePair(ScheduleItemData on, ScheduleItemData off) {
        String userId = scheduleList.userId;
        String applianceId = scheduleList.applianceId;
        if (on != null) {
            SchedulePostBodyData body = new SchedulePostBodyData(userId, applianceId, on);
            postSchedule(body);
        }
        if (off != null) {
            SchedulePostBodyData body = new SchedulePostBodyData(userId, applianceId, off);
            postSchedule(body);
        }
    }

    /**
     * Only one message dialog exists at a time. While sharedDialog is set, new texts are ignored,
     * and pressing OK clears it through dismissSharedDialog.
     */
    public void showMessage(String text) {
        if (sharedDialog == null) {
            sharedDialog = new MessageDialog(this, getString(R.string.app_name),
                    text, getString(R.string.popup_button_OK), new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    dismissSharedDialog();
                }
            });
            sharedDialog.show();
        }
    }

    /**
     * Fetches the list and posts only items whose active flag differs. If every item already
     * matches, nothing is sent.
     */
    @Override
    public void setAllActive(final boolean active) {
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(String authToken) {
                        String applianceId = getIntent().getStringExtra("SelectedJid")
                                .substring(0, 12).toUpperCase();
                        return HttpManager.getInstance().getSchedules(authToken, applianceId);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(Throwable t) {
                        int code = HttpManager.getInstance().getStatusCode(t);
                        if (code == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                                        @Override
                                        public Observable<ScheduleListData> call(String authToken) {
                                            String applianceId = getIntent().getStringExtra("SelectedJid")
                                                    .substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().getSchedules(authToken, applianceId);
                                        }
                                    });
                        } else {
                            return Observable.error(t);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleListData>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        showMessage(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(SplitAirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(ScheduleListData result) {
                        scheduleList = result;
                        ArrayList<SchedulePostBodyData> updateItems = new ArrayList<>();
                        // Items are changed in place inside the new cached list, so scheduleList
                        // matches what is posted even before the posts finish.
                        for (ScheduleItemData item : scheduleList.items) {
                            if (active != item.active) {
                                item.active = active;
                                updateItems.add(new SchedulePostBodyData(scheduleList.userId,
                                        scheduleList.applianceId, item));
                            }
                        }
                        for (SchedulePostBodyData body : updateItems) {
                            postSchedule(body);
                        }
                    }
                });
    }

    /**
     * Same fetch-then-post pattern as setAllActive. The timezone is compared without regard to
     * case, so "utc" against "UTC" sends nothing.
     */
    @Override
    public void setAllTimezone(final String timezone) {
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(String authToken) {
                        String applianceId = getIntent().getStringExtra("SelectedJid")
                                .substring(0, 12).toUpperCase();
                        return HttpManager.getInstance().getSchedules(authToken, applianceId);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(Throwable t) {
                        int code = HttpManager.getInstance().getStatusCode(t);
                        if (code == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                                        @Override
                                        public Observable<ScheduleListData> call(String authToken) {
                                            String applianceId = getIntent().getStringExtra("SelectedJid")
                                                    .substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().getSchedules(authToken, applianceId);
                                        }
                                    });
                        } else {
                            return Observable.error(t);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleListData>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        showMessage(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(SplitAirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(ScheduleListData result) {
                        scheduleList = result;
                        ArrayList<SchedulePostBodyData> updateItems = new ArrayList<>();
                        for (ScheduleItemData item : scheduleList.items) {
                            if (!item.timezone.equalsIgnoreCase(timezone)) {
                                item.timezone = timezone;
                                updateItems.add(new SchedulePostBodyData(scheduleList.userId,
                                        scheduleList.applianceId, item));
                            }
                        }
                        for (SchedulePostBodyData body : updateItems) {
                            postSchedule(body);
                        }
                    }
                });
    }

    /**
     * The action bar colour is posted to the UI thread and applied for every position, even those
     * with no case. Positions 0, 3 and 6 also record index, which the roster handler uses to
     * reselect the page.
     */
    public void selectMenuItem(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setActionBarColor(R.color.colorWACPrimary);
            }
        });
        switch (position) {
            case 0:
                index = 0;
                // Only the main fragment is added with a tag.
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new SplitAirConditionerMainFragment(), getString(R.string.draw_submenu_1))
                        .commit();
                break;
            case 3:
                index = 3;
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new SplitAirConditionerScheduleFragment())
                        .commit();
                break;
            case 6:
                index = 6;
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new AirConditionerProductInfoFragment())
                        .commit();
                break;
            case 7:
                // Position 7 clears the whole back stack and shows the offline fragment without
                // changing index. The previous page is therefore reselected when presence returns
                // to "available".
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content_frame, new SplitAirConditionerOfflineFragment())
                        .commit();
                break;
        }
    }

    /**
     * Cached appliance properties are dropped when the app goes to the background, unless a
     * firmware update is running. An empty jid skips this.
     */
    @Override
    public void onAppBackground() {
        super.onAppBackground();

        if (!jid.isEmpty()) {
            if (!UpdateManager.getInstance().isUpdating()) {
                ApplianceManager.getInstance().clearPropertiesFor(jid);
            }
        }
    }

    /**
     * Pops one fragment if any are stacked. Otherwise it removes the notification receiver and
     * navigates to the parent activity.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() >= 1) {
            fragmentManager.popBackStack();
        } else {
            unregisterNotificationReceiver();
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    /**
     * After a restore, the back stack is cleared and, if XMPP is down, connectPending makes
     * onResume show the reconnecting dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            popAllBackStack();

            if (!XmppManager.getInstance().isConnected()) {
                connectPending = true;
            }
        }

        setIntCallback(new IntCallback() {
            @Override
            public void onSelected(int position) {
                selectMenuItem(position);
            }
        });

        Intent i = getIntent();
        // Both extras must be present. A null presence throws on equals, and the jid is used as a
        // key throughout.
        applianceType = i.getStringExtra("SelectedPresence");
        jid = i.getStringExtra("SelectedJid");
        if (applianceType.equals("available")) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new SplitAirConditionerMainFragment())
                    .commit();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, new SplitAirConditionerOfflineFragment())
                    .commit();
        }

        // Both dialogs are built here and never recreated. The listeners and onResume assume they
        // are not null.
        progressDialog = new ContextBoundDialog(SplitAirConditionerMainActivity.this,
                getString(R.string.popup_reconnecting),
                getString(R.string.popup_reconnecting_contents));

        // The connectivity text uses the _eu string for any region other than US, CA, empty or
        // "null", matching the region rule in getDefaultTemperature.
        int id = R.string.popup_connectivity_contents;
        String region = DataManager.LoadDataFromLocal(this, "user_country_information");
        if (!region.equalsIgnoreCase("US") && !region.equalsIgnoreCase("")
                && !region.equalsIgnoreCase("null") && !region.equalsIgnoreCase("CA")) {
            id = R.string.popup_connectivity_contents_eu;
        }
        infoDialog = new MessageDialog(SplitAirConditionerMainActivity.this,
                R.string.popup_connectivity, id,
                R.string.popup_connectivity_OK, new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
            }
        });

        // The appliance list loads on every create, including re-creation after a restore.
        loadAppliances();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed and any open message dialog is closed, so neither outlives the
        // activity.
        unregisterNotificationReceiver();

        if (sharedDialog != null) {
            sharedDialog.dismiss();
            sharedDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing applianceType makes the next roster update count as a presence change.
        applianceType = "";
        XmppManager.getInstance().removeListener(xmppListener);
        ConnectionManager.getInstance().removeListener(connectionListener);
        // Unsubscribes the appliance and schedule refresh calls. The schedule posts, deletes and
        // bulk updates were never added, so they keep running.
        subscriptions.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerNotificationReceiver();
        XmppManager.getInstance().addListener(xmppListener);
        ConnectionManager.getInstance().addListener(connectionListener);

        // A pending reconnect shows the reconnecting dialog, unless the offline connectivity
        // dialog is already up. Main fragment popups are closed first.
        if (connectPending && !infoDialog.isShowing()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof SplitAirConditionerMainFragment) {
                ((SplitAirConditionerMainFragment) fragment).dismissAvailablePopups();
            }
            progressDialog.show();
        }
    }

    /**
     * Besides closing the message dialog, this cancels every notification the app has posted, not
     * just the one shown.
     */
    public void dismissSharedDialog() {
        if (sharedDialog != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            sharedDialog.dismiss();
            sharedDialog = null;
        }
    }

    /**
     * True while either the reconnecting or the connectivity dialog is open.
     */
    public boolean isDialogShowing() {
        return (progressDialog != null && progressDialog.isShowing() || (infoDialog != null && infoDialog.isShowing()));
    }

    /**
     * Reloads schedules, sets the zone, updates whichever schedule-aware fragment is shown, then
     * cleans up and syncs. Errors are ignored here, with no message.
     */
    @Override
    public void refreshSchedules() {
        Subscription subscription = ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(String authToken) {
                        String applianceId = getIntent().getStringExtra("SelectedJid")
                                .substring(0, 12).toUpperCase();
                        return HttpManager.getInstance().getSchedules(authToken, applianceId);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(Throwable t) {
                        int code = HttpManager.getInstance().getStatusCode(t);
                        if (code == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                                        @Override
                                        public Observable<ScheduleListData> call(String authToken) {
                                            String applianceId = getIntent().getStringExtra("SelectedJid")
                                                    .substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().getSchedules(authToken, applianceId);
                                        }
                                    });
                        } else {
                            return Observable.error(t);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleListData>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onNext(ScheduleListData result) {
                        scheduleList = result;

                        // With no schedules the local zone is chosen. Otherwise the zone of the
                        // first schedule is chosen, which assumes setAllTimezone kept all items in
                        // one zone.
                        if (scheduleList.items.isEmpty()) {
                            ZoneManager.getInstance().selectLocalZone();
                        } else {
                            ZoneManager.getInstance().selectById(scheduleList.items.get(0).timezone);
                        }

                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (fragment instanceof SplitAirConditionerMainFragment) {
                            ((SplitAirConditionerMainFragment) fragment).updateScheduleSwitch();
                        } else if (fragment instanceof AirConditionerScheduleFragment) {
                            ((AirConditionerScheduleFragment) fragment)
                                    .showScheduleList(scheduleList);
                        }

                        // Runs on every refresh, so leftover old-style schedules are deleted and
                        // weekday mismatches posted each time the list loads.
                        removeAndSyncSchedules();
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Groups the cached schedules into ON/OFF pairs keyed by name minus the suffix.
     * "WAC2-Schedule-6-ON" and "WAC2-Schedule-6-OFF" share the key "WAC2-Schedule-6".
     */
    public void syncWeeklyDays() {
        if (scheduleList != null) {
            HashMap<String, ScheduleItemPair> pairs = new HashMap<>();
            List<ScheduleItemData> finalList = new ArrayList<>();

            for (ScheduleItemData item : scheduleList.items) {
                String key;
                if (item.name.endsWith("-ON")) {
                    key = item.name.substring(0, item.name.lastIndexOf("-ON"));
                } else {
                    // A name ending in neither "-ON" nor "-OFF" gives lastIndexOf -1 here, and
                    // substring then throws.
                    key = item.name.substring(0, item.name.lastIndexOf("-OFF"));
                }
                if (pairs.containsKey(key)) {
                    pairs.get(key).setSchedule(item);
                } else {
                    ScheduleItemPair pair = new ScheduleItemPair();
                    pair.setSchedule(item);
                    pairs.put(key, pair);
                }
            }

            // copy the weekdays of each ON schedule onto its OFF schedule
            for (ScheduleItemPair pair : pairs.values()) {
                // A pair missing either side is left unchanged and never posted.
                boolean changed = false;
                if (pair.onSchedule != null && pair.offSchedule != null) {
                    if (pair.onSchedule.weeklyMonday != pair.offSchedule.weeklyMonday) {
                        pair.offSchedule.weeklyMonday = pair.onSchedule.weeklyMonday;
                        changed = true;
                    }
                    if (pair.onSchedule.weeklyTuesday != pair.offSchedule.weeklyTuesday) {
                        pair.offSchedule.weeklyTuesday = pair.onSchedule.weeklyTuesday;
                        changed = true;
                    }
                    if (pair.onSchedule.weeklyWednesday != pair.offSchedule.weeklyWednesday) {
                        pair.offSchedule.weeklyWednesday = pair.onSchedule.weeklyWednesday;
                        changed = true;
                    }
                    if (pair.onSchedule.weeklyThursday != pair.offSchedule.weeklyThursday) {
                        pair.offSchedule.weeklyThursday = pair.onSchedule.weeklyThursday;
                        changed = true;
                    }
                    if (pair.onSchedule.weeklyFriday != pair.offSchedule.weeklyFriday) {
                        pair.offSchedule.weeklyFriday = pair.onSchedule.weeklyFriday;
                        changed = true;
                    }
                    if (pair.onSchedule.weeklySaturday != pair.offSchedule.weeklySaturday) {
                        pair.offSchedule.weeklySaturday = pair.onSchedule.weeklySaturday;
                        changed = true;
                    }
                    if (pair.onSchedule.weeklySunday != pair.offSchedule.weeklySunday) {
                        pair.offSchedule.weeklySunday = pair.onSchedule.weeklySunday;
                        changed = true;
                    }
                }
                // Only OFF schedules that actually changed are collected, so a fully synced list
                // sends no requests.
                if (changed) {
                    finalList.add(pair.offSchedule);
                }
            }

            // Each changed OFF schedule is posted separately through postSchedule.
            for (ScheduleItemData item : finalList) {
                SchedulePostBodyData body = new SchedulePostBodyData(scheduleList.userId, scheduleList.applianceId, item);
                postSchedule(body);
            }
        }
    }

    /**
     * Read by hasSchedules before it touches the list's items.
     */
    @Override
    public boolean hasScheduleData() {
        return scheduleList != null;
    }
}
