/*
 * Hosts the screens for one air-conditioner appliance, chosen by the jid and presence passed in
 * the starting intent, and keeps them in step with the appliance's XMPP presence and with cloud
 * connectivity. The XMPP listener switches between the saved page and the troubleshooting page as
 * roster presence changes, and the connection listener swaps the reconnecting and connectivity
 * dialogs. Every server call is an Rx chain that gets an auth token, refreshes the token and
 * retries once on a 401, runs on the io scheduler and delivers on the main thread. Each fetched
 * schedule list replaces the shared scheduleData field, which the naming, pairing and posting
 * methods then read. Listeners are added in onResume and removed in onPause.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;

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
import com.ge.haierapp.applianceUi.NotificationHistoryFragment;
import com.ge.haierapp.applianceUi.ZoneManager;
import com.ge.haierapp.applianceUi.navigation.NavigationMenu;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.schedule.ScheduleItemPair;
import com.ge.haierapp.viewUtility.CallCenterHelper;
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

/**
 * Provides a GUI for the common capabilities supported by the AC with Wifi device <br>
 */
public class AirConditionerMainActivity extends BaseApplianceActivity
        implements ScheduleControlListener {
    /**
     * Latest schedule list fetched from the server, null until a fetch by refreshSchedules,
     * createSchedules, setAllActive or setAllTimezone succeeds. Each of those replaces it whole.
     * nextScheduleName, saveSchedulePair, saveScheduleChanges and deleteOldSchedules read it, so
     * their results depend on the most recent fetch.
     */
    private ScheduleListData scheduleData;

    /**
     * Listens for XMPP connectivity updates
     */
    private XmppListener xmppListener = new XmppListener() {

        // Errors for this appliance's jid close the reconnecting dialog. A NO_CACHE code also
        // shows the no-cache dialog, unless the main fragment reports an update in progress.
        // AUTHENTICATION_FAILED is acted on only when it comes for some other jid: the activity
        // finishes and opens WelcomeActivity. For this appliance's own jid, that code goes through
        // the first branch only.
        @Override
        public void onError(final XmppError xmppError) {
            if (xmppError.getJid().equalsIgnoreCase(applianceJid)) {
                hideReconnecting();
                if (xmppError.getCode() == XmppError.NO_CACHE) {
                    if (!AirConditionerMainFragment.updateInProgress) {
                        showNoCacheDialog();
                    }
                }
            } else if (xmppError.getCode() == XmppError.AUTHENTICATION_FAILED) {
                finish();
                Intent intent = new Intent(AirConditionerMainActivity.this,
                        WelcomeActivity.class);
                startActivity(intent);
            }
        }

        // Data whose URI contains "cache", or whose method is "publish" in any letter case, closes
        // the reconnecting dialog. The jid of the response is not checked, so data for any
        // appliance has this effect.
        @Override
        public void onReceivedData(final XmppDataResponse xmppDataResponse) {
            if (xmppDataResponse.getUri().contains("cache")
                    || xmppDataResponse.getMethod().toLowerCase().equals("publish")) {
                hideReconnecting();
            }
        }

        @Override
        public void onRosterUpdated(ArrayList<XmppRosterResponse> xmppRosterResponse) {
            // Any roster update, for any jid, ends the pending-reconnect state set in onCreate, so
            // a later onResume no longer opens the reconnecting dialog.
            if (reconnectPending) {
                reconnectPending = false;
            }

            /** Iterate the roster updates */
            for (XmppRosterResponse rosterEntry : xmppRosterResponse) {
                final String jidPresence = rosterEntry.getPresence();

                /** Skip entries for other appliances or with an unchanged presence */
                boolean applianceFound = rosterEntry.getJid().equals(applianceJid);
                // presence starts as the SelectedPresence extra and is emptied in onPause. After a
                // resume, the first entry for this appliance therefore differs and is handled,
                // unless its own presence is also empty. Repeats of the saved presence are
                // ignored. Example: saved "available" with entry "available" is skipped; entry
                // "unavailable" is handled.
                if (!applianceFound || presence.equals(jidPresence)) {
                    continue;
                }

                /** Update the saved presence of the appliance */
                presence = jidPresence;

                /** Reload the current page when the appliance becomes available */
                if (jidPresence.equals("available")) {
                    // Page 6 is left in place on both branches, and so is any page while the main
                    // fragment reports an update in progress. The saved page is redrawn only when
                    // the back stack is empty, so an options page pushed on top is not replaced.
                    if (!AirConditionerMainFragment.updateInProgress && currentPage != 6) {
                        final FragmentManager fm = getSupportFragmentManager();
                        if (fm != null && fm.getBackStackEntryCount() == 0){
                            showPage(currentPage);
                        }
                    }
                    // The cache request is sent on every change to available, even when the page
                    // reload above was skipped. The cache reply then closes the reconnecting
                    // dialog through onReceivedData.
                    XmppManager.getInstance().requestCache(applianceJid);
                } else {  /** Show the troubleshooting screen when the appliance isn't available */
                    if (!AirConditionerMainFragment.updateInProgress && currentPage != 6) {
                        hideReconnecting();
                        // showPage(7) leaves currentPage unchanged. When the appliance later
                        // reports available, the branch above therefore restores the page that was
                        // shown before the outage.
                        showPage(7);
                    }
                }
                // Called once for each changed roster entry of this appliance, after presence and
                // the page have been updated.
                redrawNavigation();
            }
        }
    };

    /**
     * Listens for cloud connectivity changes and shows the matching dialog
     */
    private ConnectionListener connectionListener2 = new ConnectionListener() {
        // onNetworkDisconnected sets connectionLost to false. The reconnecting dialog therefore
        // opens on the first connect event after a disconnect, and later connect events find the
        // flag true and skip it. Example: disconnect sets false; connect shows the dialog and sets
        // true; a second connect shows nothing.
        @Override
        public void onNetworkConnected(final NetworkState networkInfo) {
            /** The connectivity dialog should be closed here, and the reconnecting dialog needs to be opened */
            if (connectivityDialog.isShowing()) {
                connectivityDialog.dismiss();
            }
            if (!reconnectingDialog.isShowing() && !connectionLost) {
                reconnectingDialog.show();
            }
            connectionLost = true;
        }

        // Going offline replaces the reconnecting dialog with the connectivity dialog, closes the
        // main fragment's update pop-ups and drops the XMPP connection. It also clears
        // connectionLost, so the next onNetworkConnected shows the reconnecting dialog again.
        @Override
        public void onNetworkDisconnected(final NetworkState networkInfo) {
            /** The reconnecting dialog needs to be closed, and connectivity dialog needs to be opened */
            if (reconnectingDialog.isShowing()) {
                reconnectingDialog.dismiss();
            }
            final Fragment fah = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(fah instanceof AirConditionerMainFragment) {
                ((AirConditionerMainFragment) fah).dismissUpdatePopups();
            }
            if (!connectivityDialog.isShowing()) {
                    connectivityDialog.show();
            }
            XmppManager.getInstance().disconnect();
            connectionLost = false;
        }
    };

    /**
     * Hides the reconnecting dialog if it is shown
     */
    private void hideReconnecting() {
        // Nothing happens when the dialog is null or already hidden. maybeShowSubmenu runs only
        // after a visible dialog has been dismissed.
        if (reconnectingDialog != null && reconnectingDialog.isShowing()) {
                reconnectingDialog.dismiss();
                maybeShowSubmenu();
        }
    }

    /**
     * Loads the available appliances for the user
     */
    private void loadAppliances() {
        // Fetches the appliance list with the stored token. The subscription is kept in
        // subscriptions, so the clear in onPause reaches it.
        Subscription subscrip = ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ApplianceList>>() {
                               @Override
                               public Observable<ApplianceList> call(String authToken) {
                                   return HttpManager.getInstance().getApplianceList(authToken);
                               }
                           }
                )
                .onErrorResumeNext(new Func1<Throwable, Observable<ApplianceList>>() {
                    @Override
                    public Observable<ApplianceList> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);

                        // Only HTTP 401 (Unauthorized) leads to a token refresh, and the refreshed
                        // token is used for exactly one more request. Any other error, or a
                        // failure on that retry, goes straight to onError.
                        if (statusCode == 401) {
                            return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<ApplianceList>>() {
                                @Override
                                public Observable<ApplianceList> call(String authToken) {
                                    return HttpManager.getInstance().getApplianceList(authToken);
                                }
                            });
                        }

                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApplianceList>() {
                    @Override
                    public void onCompleted() {
                        /** Do nothing*/
                    }

                    @Override
                    public void onError(Throwable error) {
                        int statusCode = HttpManager.getInstance().getStatusCode(error);

                        // Status 1000 opens InvalidCertificateActivity. A 401 arriving here means
                        // the refresh path also failed, and it opens WelcomeActivity. Every other
                        // status is ignored.
                        if (statusCode == 1000) {
                            // If the server certinfo check fails, then this will cause the InvalidCertificateActivity to be presented
                            Intent invalidCert = new Intent(getApplicationContext(), InvalidCertificateActivity.class);
                            startActivity(invalidCert);
                        } else if (statusCode == 401) {
                            Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onNext(ApplianceList items) {
                        /** Create the list of appliances */
                        appliances = new ArrayList<>();
                        if (cachedAppliances != null) {
                            cachedAppliances = null;
                        }
                        for (ApplianceItem item : items.getItems()) {
                            ApplianceData appliance = ApplianceManager.getInstance().createApplianceData(item);
                            appliances.add(appliance);
                        }
                        int count = appliances.size();

                        // The manager is restored from this list only when it holds no appliances;
                        // an already populated manager is left untouched.
                        if (ApplianceManager.getInstance().getApplianceCount() == 0) {
                            ApplianceManager.getInstance().restoreMatchingAppliances(appliances);
                        }
                    }
                });

        subscriptions.add(subscrip);
    }

    /**
     * Removes fragments related to options pages from the fragment manager
     */
    private void clearBackStack() {
        /** Remove all fragments related to options pages and settings */
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues the pop, so getBackStackEntryCount stays the same while the
        // loop runs and one pop is queued per entry. Example: 3 entries queue 3 pops, which leave
        // the stack empty once they run.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Unregisters the receiver for notification messages
     */
    private void unregisterNotificationReceiver() {
        // The field is set to null after unregistering, so onBackPressed and onDestroy can both
        // call this without unregistering twice.
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    /**
     * Registers the receiver for notification messages
     */
    private void registerNotificationReceiver() {
        // The receiver is not unregistered in onPause. This null check keeps each onResume from
        // registering a second one.
        if (notificationReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction( "NotificationData" );
            notificationReceiver =  new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast with the NotificationData action shows its Message extra
                    // through showErrorPopup, which drops the message if a pop-up is already open.
                    if (intent.getAction().equals( "NotificationData" ) ) {
                        final String message = intent.getStringExtra( "Message" );
                        showNotificationMessage(message);
                    }
                }
            };
            registerReceiver(notificationReceiver, filter);
        }
    }


    /**
     * Invokes a schedule update in the server<br>
     *     1. Deletes the schedules named with the "WAC-Schedule-" prefix<br>
     *     2. Copies the days of each ON schedule to its OFF schedule
     */
    private void syncSchedules() {
        // delete any existing schedules
        deleteOldSchedules();

        // Both steps only start asynchronous requests. The deletions and posts are issued in this
        // order but may finish in any order.
        saveScheduleChanges();
    }

    /**
     * Deletes all schedules of the appliance in the server<br>
     * whose names start with "WAC-Schedule-"
     */
    private void deleteOldSchedules() {
        /** Stop if there aren't any local schedules */
        if ( scheduleData == null )
            return;

        /** Delete all schedules in the server that match the prefix */
        for (ScheduleItemData item : scheduleData.items) {
            // Only the old "WAC-Schedule-" prefix matches. Names made by nextScheduleName begin
            // with "WAC2-Schedule-", so they are never deleted here. Each match gets its own
            // delete request.
            if (item.name.startsWith("WAC-Schedule-")) {
                // Slot -1 tells deleteSchedule to leave the schedule fragment alone, since these
                // entries have no menu position.
                deleteSchedule(item.name,-1,true);
            }
        }
    }

    /**
     * Adds a new schedule to the server
     * @param body Schedule to add
     */
    private void postSchedule(final SchedulePostBodyData body) {
        // Posts one schedule for the appliance id made from the first 12 characters of
        // applianceJid, upper-cased. A jid shorter than 12 characters makes substring throw.
        // Example: a jid starting "a1b2c3d4e5f6" yields "A1B2C3D4E5F6". This subscription is not
        // stored in subscriptions, so the clear in onPause does not reach it.
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String authToken) {
                        String appId = applianceJid.substring(0, 12).toUpperCase();
                        return HttpManager.getInstance().postSchedules(authToken, appId, body);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);

                        // A 401 gets one token refresh and one retry of the same post. If the
                        // retry also fails, or the first error is anything other than a 401, the
                        // error reaches onError, which tells the user.
                        if (statusCode == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<Void>>() {
                                        @Override
                                        public Observable<Void> call(String authToken) {
                                            String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().postSchedules(authToken, applianceId, body);
                                        }
                                    });
                        }

                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                        /** Do nothing*/
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Every failure shows the same setting-failed pop-up, filled with the
                        // customer call-center number, whatever the status. A success shows
                        // nothing.
                        showErrorPopup(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(AirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(Void touple) {
                    }
                });
    }
    /**
     * Removes a schedule from the server and from the UI
     * @param schedId  name of the schedule to delete
     * @param slot      position (if applicable) in the schedule list menu
     * @param changeOn  is this part of a schedule change?
     */
    private void deleteSchedule(final String schedId, final int slot, final boolean changeOn) {
        // Uses the same appliance id, 401 refresh-and-retry and threading as postSchedule, calling
        // deleteSchedule on HttpManager for the named schedule. This subscription is also not
        // stored.
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(String authToken) {
                        String applianceId = applianceJid.substring(0, 12).toUpperCase();
                        return HttpManager.getInstance().deleteSchedule(authToken, applianceId, schedId);
                    }
                })
                .onErrorResumeNext(new Func1<Throwable, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);

                        if (statusCode == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<Void>>() {
                                        @Override
                                        public Observable<Void> call(String authToken) {
                                            String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().deleteSchedule(authToken, applianceId, schedId);
                                        }
                                    });
                        }

                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        showErrorPopup(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(AirConditionerMainActivity.this)));
                    }

                    // Only a successful delete changes the UI. With a non-negative slot,
                    // clearScheduleSlot is called on the schedule fragment, with changeOn passed
                    // through. If another page is showing, nothing local changes.
                    @Override
                    public void onNext(Void touple) {
                        /** Check that this update isn't part of a schedule change */
                        if(slot >= 0) {
                            /** Remove the schedule from the current fragment */
                            Fragment fragment = getSupportFragmentManager()
                                    .findFragmentById(R.id.content_frame);
                            if (fragment instanceof AirConditionerScheduleFragment) {
                                ((AirConditionerScheduleFragment) fragment).clearScheduleSlot(slot, changeOn);
                            }
                        }
                    }
                });
    }

    /**
     * Finds the highest number in the third dash-separated part of any schedule name, ON or OFF,
     * old prefix or new, and returns the next number with the WAC2 prefix. Example:
     * WAC2-Schedule-2-ON, WAC2-Schedule-2-OFF and WAC2-Schedule-5-ON give a maximum of 5, so true
     * returns WAC2-Schedule-6-ON and false returns WAC2-Schedule-6-OFF.
     */
    private String nextScheduleName(boolean active) {
        /** If there aren't any current schedules then use '0' as the last active name */
        int lastId = 0;
        // A null or empty list numbers from 1, giving WAC2-Schedule-1-ON or WAC2-Schedule-1-OFF.
        if (scheduleData == null || scheduleData.items == null || scheduleData.items.size() <= 0) {
            lastId = 0;
        } else {
            /** Find the highest poditive schedule slot that the user sees in the UI */
            int maxId = 0;
            for (ScheduleItemData item : scheduleData.items) {
                String[] scheduleDetail = item.name.split("-");
                // split("-") turns WAC2-Schedule-6-ON into [WAC2, Schedule, 6, ON], so index 2
                // holds the number. Every name must have a numeric third part, or Integer.valueOf
                // throws.
                int id = Integer.valueOf(scheduleDetail[2]);
                if(maxId < id) {
                    maxId = id;
                }
            }
            lastId = maxId;
        }

        /** Create the ON/OFF name associated with the schedule */
        int newID = lastId + 1;
        return active ? "WAC2-Schedule-" + newID + "-ON" : "WAC2-Schedule-" + newID + "-OFF";
    }

    /**
     * Returns which menu items are available (open) and visible for the appliance
     * @return settings for the navigation menu items (appearance and availability)
     */
    public static List<NavigationMenu.MenuOption> isSubmenuOpen() {
        // Builds a new list on each call: ids 0, 1, 8, 3, 4 and 6 in that order with true, then 7
        // last with false. These ids match the page numbers showPage switches on, where 7 is the
        // troubleshooting page.
        List<NavigationMenu.MenuOption> options = new ArrayList<>();
        options.add(new NavigationMenu.MenuOption(0, true));
        options.add(new NavigationMenu.MenuOption( 1, true));
        options.add(new NavigationMenu.MenuOption( 8, true));
        options.add(new NavigationMenu.MenuOption( 3, true));
        options.add(new NavigationMenu.MenuOption( 4, true));
        options.add(new NavigationMenu.MenuOption( 6, true));
        options.add(new NavigationMenu.MenuOption( 7, false));
        return options;
    }

    /**
     * Indicates if there are schedules for the appliance
     * @return indicator that there are or are not schedules available for the appliance
     */
    @Override
    public boolean hasSchedules() {
        // Null-safe through hasScheduleData. A fetched list with no items counts as having no
        // schedules.
        return hasScheduleData() && scheduleData.items.size() > 0;
    }

    /**
     * Indicates if there is an active schedule associated with the appliance
     * @return associated active schedule exists
     */
    @Override
    public boolean hasActiveSchedule() {
        // Returns true at the first item flagged active. Null data, or a list with no active item,
        // gives false.
        if (scheduleData != null) {
            for (ScheduleItemData item : scheduleData.items) {
                if (item.active) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Calls for updates to specific entries in the schedule list
     * @param deleteSlot index of the schedule entry in the schedule list menu
     * @param onName     ON schedule nam
     * @param offName    OFF schedule name
     */
    @Override
    public void deleteSchedulePair(int deleteSlot, String onName, String offName) {
        /** Only schedules with a given name are deleted */
        if( !onName.isEmpty() ) {
            // Each delete that succeeds calls clearScheduleSlot for the same slot, with changeOn
            // true for the ON half and false for the OFF half. An empty name skips its half, so a
            // one-sided pair deletes only one schedule.
            deleteSchedule(onName, deleteSlot, true);
        }
        if( !offName.isEmpty() ) {
            deleteSchedule(offName, deleteSlot, false);
        }
    }

    /**
     * Adds new schedule entries to the schedule list menu
     * @param onSchedule  New schedule with ON mode
     * @param offSchedule New schedule with OFF mode
     */
    @Override
    public void createSchedules(final ScheduleItemData onSchedule, final ScheduleItemData offSchedule) {
        // Fetches the current list first, so the new names are numbered from what the server holds
        // now, then posts the ON and OFF schedules. Both calls to nextScheduleName read the same
        // fresh list. The two halves therefore get the same number and pair up later in
        // saveScheduleChanges by their shared prefix.
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                               @Override
                               public Observable<ScheduleListData> call(String authToken) {
                                   String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                   return HttpManager.getInstance().getSchedules(authToken, applianceId);
                               }
                           }
                )
                .onErrorResumeNext(new Func1<Throwable, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);

                        if (statusCode == 401) {
                            return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<ScheduleListData>>() {
                                @Override
                                public Observable<ScheduleListData> call(String authToken) {
                                    String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                    return HttpManager.getInstance().getSchedules(authToken, applianceId);
                                }
                            });
                        }

                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleListData>() {
                    @Override
                    public void onCompleted() {
                        /** Do nothing*/
                    }

                    @Override
                    public void onError(Throwable error) {
                        showErrorPopup(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(AirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(ScheduleListData items) {
                        /** Pull the success report */
                        scheduleData = items;
                        // userId and applianceId for the post bodies come from the fetched list,
                        // not from applianceJid.
                        String userId = scheduleData.userId;
                        String applianceId = scheduleData.applianceId;

                        /** Process the schedules that have data */
                        if (onSchedule != null) {
                            onSchedule.name = nextScheduleName(true);
                            SchedulePostBodyData data = new SchedulePostBodyData(userId, applianceId, onSchedule);
                            postSchedule(data);
                        }
                        if (offSchedule != null) {
                            offSchedule.name = nextScheduleName(false);
                            SchedulePostBodyData data = new SchedulePostBodyData(userId, applianceId, offSchedule);
                            postSchedule(data);
                        }
                    }
                });
    }

    /**
     * Displays a pop-up notification including a message from the notification event
     * @param message
     */
    public void showNotificationMessage(String message) {
        // Notification messages reuse the error pop-up, so they follow its rule of one dialog at a
        // time.
        showErrorPopup(message);
    }

    /**
     * Modifies the schedule pair (like an ON/OFF team) to be in a new state
     * @param onSchedule  New ON schedule
     * @param offSchedule New OFF schedule
     */
    @Override
    public void saveSchedulePair(final ScheduleItemData onSchedule, final ScheduleItemData offSchedule) {
        // Reads the cached scheduleData without fetching, so a schedule fetch must already have
        // succeeded. The items keep their existing names, and each non-null half is posted in its
        // own request.
        String userId = scheduleData.userId;
        String applianceId = scheduleData.applianceId;
        /** Process the schedules that have data */
        if (onSchedule != null) {
            SchedulePostBodyData data = new SchedulePostBodyData(userId, applianceId, onSchedule);
            postSchedule(data);
        }
        if (offSchedule != null) {
            SchedulePostBodyData data = new SchedulePostBodyData(userId, applianceId, offSchedule);
            postSchedule(data);
        }
    }

    /**
     * Displays an error message to the user with message and an OK button
     * @param msg
     */
    public void showErrorPopup(String msg) {
        // Only one message dialog exists at a time. While one is open, later messages are dropped,
        // not queued. dismissMessage clears the field so the next call can create a new dialog.
        if (messageDialog == null) {
            messageDialog = new MessageDialog(this,
                    getString(R.string.app_name),
                    msg,
                    getString(R.string.popup_button_OK),
                    new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog){
                            dismissMessage();
                        }
                    });
            /** Show the pop-up that was created  */
            messageDialog.show();
        }
    }

    /**
     * Activates or deactivates existing schedules
     * @param isEnabled indicates if schedules should be enabled or disabled
     */
    @Override
    public void setAllActive(final boolean isEnabled) {
        // Refetches the list, sets active to isEnabled on each item that differs, and posts only
        // those items. Example: items active true, false, true with isEnabled false change the
        // first and third, so two posts are sent. An empty list, or one already in the requested
        // state, sends nothing.
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                             @Override
                             public Observable<ScheduleListData> call(String authToken) {
                                 String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                 return HttpManager.getInstance().getSchedules(authToken, applianceId);
                             }
                         }
                )
                .onErrorResumeNext(new Func1<Throwable, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);
                        if (statusCode == 401) {
                            return ApplianceService.refreshToken()
                                    .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                                        @Override
                                        public Observable<ScheduleListData> call(String authToken) {
                                            String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                            return HttpManager.getInstance().getSchedules(authToken, applianceId);
                                        }
                                    });
                        }

                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleListData>() {
                    @Override
                    public void onCompleted() {
                        /** Do nothing*/
                    }

                    @Override
                    public void onError(Throwable error) {
                        showErrorPopup(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(AirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(ScheduleListData items) {
                        /** Pull the success report */
                        scheduleData = items;


                        List<SchedulePostBodyData> changeSchedules = new ArrayList<>();
                        for (ScheduleItemData item : scheduleData.items) {
                            if(isEnabled != item.active) {
                                // The flag is written into the item held by scheduleData before
                                // posting, so the cache shows the new state even if the post later
                                // fails.
                                item.active = isEnabled;
                                SchedulePostBodyData data = new SchedulePostBodyData(scheduleData.userId, scheduleData.applianceId, item);
                                changeSchedules.add(data);
                            }
                        }
                        for (SchedulePostBodyData schedule : changeSchedules) {
                            postSchedule(schedule);
                        }
                    }
                });
    }

    /**
     * Modifies the schedules to the new timezone
     * @param timezone new timezone for the schedules
     */
    @Override
    public void setAllTimezone(final String timezone) {
        // Follows the same refetch-and-post-differences flow as setAllActive, but compares
        // timezones ignoring letter case. Example: items with zones "A", "a" and "B" and a new
        // zone "A" post only the "B" item, and that item's zone becomes "A".
        ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                             @Override
                             public Observable<ScheduleListData> call(String authToken) {
                                 String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                 return HttpManager.getInstance().getSchedules(authToken, applianceId);
                             }
                         }
                )
                .onErrorResumeNext(new Func1<Throwable, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);

                        if (statusCode == 401) {
                            return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<ScheduleListData>>() {
                                @Override
                                public Observable<ScheduleListData> call(String authToken) {
                                    String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                    return HttpManager.getInstance().getSchedules(authToken, applianceId);
                                }
                            });
                        }

                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleListData>() {
                    @Override
                    public void onCompleted() {
                        /** Do nothing*/
                    }

                    @Override
                    public void onError(Throwable error) {
                        showErrorPopup(String.format(getString(R.string.popup_setting_wrong), CallCenterHelper.getCustomerCallCenterNumber(AirConditionerMainActivity.this)));
                    }

                    @Override
                    public void onNext(ScheduleListData items) {
                        /** Pull the success report */
                        scheduleData = items;


                        List<SchedulePostBodyData> changeSchedules = new ArrayList<>();
                        for (ScheduleItemData item : scheduleData.items) {
                            if(!item.timezone.equalsIgnoreCase(timezone)) {
                                item.timezone = timezone;
                                SchedulePostBodyData data = new SchedulePostBodyData(scheduleData.userId, scheduleData.applianceId, item);
                                changeSchedules.add(data);
                            }
                        }
                        for (SchedulePostBodyData schedule : changeSchedules) {
                            postSchedule(schedule);
                        }
                    }
                });
    }

    /**
     * Load a new options page when they're selected in the sub menu options<br>
     *     Calls the function for selecting the appropriate options page
     * @param page index of a selected menu item
     */
    public void showPage( final int page) {
        /** Set action bar color */
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread runs the colour change at once when called on the main thread, and
                // posts it otherwise.
                setActionBarColor(R.color.colorWACPrimary);
            }
        });

        // Page values with no case, such as 2 or 5, leave the fragment and currentPage as they
        // were; only the colour change above takes effect. currentPage is set before each commit,
        // so the roster listener sees the new page.
        switch(page) {
            case 0: /** Control */
                currentPage = 0;
                // Only the control page is added with a tag, the draw_submenu_1 string, which lets
                // it be found with findFragmentByTag. The other pages are added untagged.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame,
                                new AirConditionerMainFragment(),
                                getString(R.string.draw_submenu_1))
                        .commit();
                break;
            case 1: /** Notifications */
                currentPage = 1;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new NotificationFragment())
                        .commit();
                break;
            case 3: /** Settings */
                currentPage = 3;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new ProductSettingsFragment())
                        .commit();
                break;
            case 4: /** Air Filter */
                currentPage = 4;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new AirConditionerFilterFragment())
                        .commit();
                break;
            case 6: /** Product Info */
                currentPage = 6;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new AirConditionerProductInfoFragment())
                        .commit();
                break;
            case 7: /** Troubleshooting */
                // With a null name and flag 1 (POP_BACK_STACK_INCLUSIVE), the whole back stack is
                // popped before the troubleshooting page replaces the content. currentPage is not
                // updated in this case.
                getSupportFragmentManager().popBackStack(null,1);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new TroubleshootingFragment())
                        .commit();
                break;
            case 8: /** Notification History */
                currentPage = 8;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, new NotificationHistoryFragment())
                        .commit();
                break;
        }
    }

    @Override
    public void onAppBackground() {
        super.onAppBackground();
        // When the app goes to the background, cached properties for this appliance are cleared.
        // This is skipped when applianceJid is empty or when UpdateManager reports an update
        // running.
        if (!applianceJid.isEmpty()
            && !UpdateManager.getInstance().isUpdating()) {
            ApplianceManager.getInstance().clearPropertiesFor(applianceJid);
        }
    }

    @Override
    public void onBackPressed() {
        // With any back-stack entry, back only pops that entry. From the base page it unregisters
        // the notification receiver and navigates up to the parent activity through NavUtils.
        FragmentManager fm = getSupportFragmentManager();
        /** Pop the back stack if it has entries, otherwise leave the activity */
        if(fm.getBackStackEntryCount() >= 1) {
            fm.popBackStack();
        } else {
            unregisterNotificationReceiver();
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated. Restored back-stack pages are
        // dropped, and a missing XMPP connection sets reconnectPending, so onResume shows the
        // reconnecting dialog until a roster update arrives.
        if (savedInstanceState != null) {
            clearBackStack();

            if (!XmppManager.getInstance().isConnected()) {
                reconnectPending = true;
            }
        }

        /** Create callback objects */
        setIntCallback(new IntCallback() {
            @Override
            public void onSelected(int id){
                // Menu selections arrive here as page ids and go straight to showPage.
                showPage(id);
            }
        });

        // The local named jid holds the SelectedPresence extra, not a jid, and the same value
        // seeds presence for the roster listener. The intent must carry this extra, because
        // jid.equals is called on it below.
        String jid = presence = getIntent().getStringExtra("SelectedPresence");
        applianceJid = getIntent().getStringExtra("SelectedJid");

        /** Show the proper fragment for this appliance */
        if(jid.equals("available")) {
            // An "available" presence opens the control page; any other value opens the
            // troubleshooting page. currentPage is not set here.
            getSupportFragmentManager()
                .beginTransaction().replace(R.id.content_frame, new AirConditionerMainFragment())
                    .commit();
        } else {
            getSupportFragmentManager()
                .beginTransaction().replace(R.id.content_frame, new TroubleshootingFragment())
                    .commit();
        }

        /**
         * Create both reconnecting and connectivity dialogs
         * so they will be available when connections are lost
         */
        reconnectingDialog = new ContextBoundDialog(this,
                getString(R.string.popup_reconnecting),
                getString(R.string.popup_reconnecting_contents));
        // Both dialogs are built here, before onResume registers the listeners that show and
        // dismiss them and before onResume reads connectivityDialog.isShowing. The OK handler of
        // the connectivity dialog does nothing beyond the default button handling.
        connectivityDialog = new MessageDialog(this,
                R.string.popup_connectivity,
                R.string.popup_connectivity_contents,
                R.string.popup_connectivity_OK,
                new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog){
                    }
                });

        /** Load the available appliances for the user */
        loadAppliances();
    }

    @Override
    protected void onDestroy() {
        // The receiver and message dialog are released before super.onDestroy. The null check in
        // unregisterNotificationReceiver covers the case where onBackPressed has already
        // unregistered.
        unregisterNotificationReceiver();
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pausing stops updates. Both listeners are removed, and presence is emptied so the first
        // roster entry after onResume counts as a change. The subscriptions kept by loadAppliances
        // and refreshSchedules are cleared; posts and deletes are not in that list.
        super.onPause();

        /** Pause listening for appliance connectivity updates*/
        presence = "";
        XmppManager.getInstance().removeListener(xmppListener);

        /** Stop listening for cloud availability */
        ConnectionManager.getInstance().removeListener(connectionListener2);

        /** Release the pending request subscriptions */
        subscriptions.clear();
    }

    @Override
    protected void onResume() {
        // Each registration here is undone in onPause, except the notification receiver, which
        // stays registered until back navigation from the base page or onDestroy.
        super.onResume();

        /** Listen for notification messages */
        registerNotificationReceiver();

        /** Listen for appliance connectivity updates */
        XmppManager.getInstance().addListener(xmppListener);

        /** Listen for cloud availability */
        ConnectionManager.getInstance().addListener(connectionListener2);

        /**
         * Show the reconnecting dialog when the activity was restored
         * without an XMPP connection and the connectivity dialog isn't shown
         */
        if (reconnectPending
                && !connectivityDialog.isShowing()) {
            // When the activity was restored without XMPP, the main fragment's update pop-ups are
            // closed first so the reconnecting dialog is the only one shown. The dialog is skipped
            // while the connectivity dialog is up.
            Fragment fah = getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            if (fah instanceof AirConditionerMainFragment) {
                ((AirConditionerMainFragment) fah).dismissUpdatePopups();
            }
            reconnectingDialog.show();
        }
    }

    public void dismissMessage() {
        if (messageDialog != null) {
            // cancelAll removes every status-bar notification this app has shown, not only the one
            // behind this message, when the user acknowledges the pop-up.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    public boolean isDialogShowing() {
        // True while either connection dialog is visible. The null checks let it be called before
        // onCreate builds the dialogs.
        return (reconnectingDialog != null && reconnectingDialog.isShowing())
                || (connectivityDialog != null && connectivityDialog.isShowing());
    }

    @Override
    public void refreshSchedules() {
        // Fetches the schedule list with the one-time 401 refresh and retry and keeps the
        // subscription for onPause; a failure shows nothing. On success it stores the list,
        // selects the zone, refreshes whichever schedule view is showing, then runs syncSchedules.
        Subscription subscription = ApplianceService.getAuthToken()
                .flatMap(new Func1<String, Observable<ScheduleListData>>() {
                             @Override
                             public Observable<ScheduleListData> call(String authToken) {
                                 String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                 return HttpManager.getInstance().getSchedules(authToken, applianceId);
                             }
                         }
                )
                .onErrorResumeNext(new Func1<Throwable, Observable<ScheduleListData>>() {
                    @Override
                    public Observable<ScheduleListData> call(Throwable throwable) {
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);

                        if (statusCode == 401) {
                            return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<ScheduleListData>>() {
                                @Override
                                public Observable<ScheduleListData> call(String authToken) {
                                    String applianceId = applianceJid.substring(0, 12).toUpperCase();
                                    return HttpManager.getInstance().getSchedules(authToken, applianceId);
                                }
                            });
                        }

                        return Observable.error(throwable);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ScheduleListData>() {
                    @Override
                    public void onCompleted() {
                        /** Do nothing*/
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onNext(ScheduleListData items) {
                        /** Pull the success report */
                        scheduleData = items;


                        if (scheduleData.items.isEmpty()) {
                            ZoneManager.getInstance().selectLocalZone();
                        } else {
                            // Only the first entry's timezone is read. setAllTimezone writes one zone
                            // to every entry, and an empty list falls back to the local zone.
                            ZoneManager.getInstance().selectById(scheduleData.items.get(0).timezone);
                        }

                        // Only the main fragment's schedule switch or the schedule fragment's list
                        // is refreshed. Other pages do not get the new data.
                        final Fragment fah = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                        if (fah instanceof AirConditionerMainFragment) {
                            ((AirConditionerMainFragment) fah).updateScheduleSwitch();
                        } else if (fah instanceof AirConditionerScheduleFragment) {
                            ((AirConditionerScheduleFragment) fah).showScheduleList(scheduleData);
                        }
                        // syncSchedules runs after every successful refresh. Each reload therefore
                        // also deletes old-prefix schedules and copies ON days onto the OFF
                        // halves.
                        syncSchedules();
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Copies the days of each ON schedule to its OFF schedule and posts the changed OFF schedules
     */
    public void saveScheduleChanges() {
        // Groups items into ON/OFF pairs keyed by the name without its -ON or -OFF suffix. For
        // each complete pair, it copies every weekday flag from ON to OFF where they differ, then
        // posts only the OFF schedules that changed. A null scheduleData does nothing.
        if (scheduleData != null) {
            // find existing on/off pairs
            HashMap<String, ScheduleItemPair> onOffPairs = new HashMap<String, ScheduleItemPair>();
            List<ScheduleItemData> updatedOffSchedules = new ArrayList<>();

            for (ScheduleItemData item : scheduleData.items) {
                String scheduleName;
                // A name that does not end in -ON is cut at its last -OFF. A name with neither
                // makes lastIndexOf return -1 and substring throw. Example: WAC2-Schedule-3-ON and
                // WAC2-Schedule-3-OFF both give the key WAC2-Schedule-3.
                if (item.name.endsWith("-ON")) {
                    scheduleName = item.name.substring(0, item.name.lastIndexOf("-ON"));
                } else {
                    scheduleName = item.name.substring(0, item.name.lastIndexOf("-OFF"));
                }

                ScheduleItemPair onOffPair;

                // Both items of a key share one ScheduleItemPair, created the first time the key
                // is seen and filled by setSchedule for each item.
                if (onOffPairs.containsKey(scheduleName)) {
                    onOffPair = onOffPairs.get(scheduleName);
                    onOffPair.setSchedule(item);
                } else {
                    onOffPair = new ScheduleItemPair();
                    onOffPair.setSchedule(item);
                    onOffPairs.put(scheduleName, onOffPair);
                }
            }

            for (ScheduleItemPair pair : onOffPairs.values()) {
                boolean changed = false;
                // Pairs missing either half are skipped. Only the seven weekday flags are copied;
                // the other fields of the OFF schedule are left as they are. Example: ON has
                // Monday true and OFF has Monday false, all else equal, so OFF Monday becomes
                // true, changed is true and one post is sent.
                if (pair.onSchedule != null
                        && pair.offSchedule != null) {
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

                if (changed) {
                    updatedOffSchedules.add(pair.offSchedule);
                }
            }

            // Posts start only after every pair has been checked, and each changed OFF schedule is
            // sent as its own request.
            for (ScheduleItemData offSchedule : updatedOffSchedules) {
                SchedulePostBodyData data = new SchedulePostBodyData(scheduleData.userId, scheduleData.applianceId, offSchedule);
                postSchedule(data);
            }
        }
    }

    @Override
    public boolean hasScheduleData() {
        // True once any schedule fetch has succeeded. It does not check whether the list has
        // items.
        return scheduleData != null;
    }
}
