/*
 * Hosts the water heater screens for the appliance named by the SelectedJid extra, and swaps them
 * in the content frame through showFragment, which both the navigation callback and the roster
 * handler call. The presence passed by the launching intent picks the first screen. Later XMPP
 * roster updates switch between the last remembered screen (index) and troubleshooting as the
 * appliance becomes available or not. XMPP and network listeners are attached in onResume and
 * removed in onPause, and they drive a reconnecting progress dialog and a connectivity info
 * dialog. A background request rebuilds the appliance list on creation, and broadcast
 * notifications appear in a single shared message dialog.
 */
package com.ge.haierapp.applianceUi.waterheater;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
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
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppError;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerFragment;
import com.ge.haierapp.applianceUi.navigation.NavigationMenu;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.Subscriber;

public class WaterHeaterMainActivity extends BaseApplianceActivity {
    public boolean initialized2 = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyPrimaryColor();
        // On recreation from saved state, every back stack entry is popped so the screen starts
        // from the base fragment. If XMPP has dropped meanwhile, connectPending makes onResume
        // show the reconnecting dialog.
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // popBackStack is asynchronous, so the count stays fixed while the loop runs and each
            // call queues one pop; three entries queue three pops.
            for(int i=0;i < fragmentManager.getBackStackEntryCount();i++){
                fragmentManager.popBackStack();
            }
            if (!XmppManager.getInstance().isConnected()) {
                connectPending = true;
            }
        }
        // Navigation menu selections arrive as menu ids and are routed through showFragment.
        setIntCallback(new BaseApplianceActivity.IntCallback() {
            @Override
            public void onSelected(int result) {
                showFragment(result);
            }
        });

        applianceType = getIntent().getStringExtra("SelectedPresence");
        jid = getIntent().getStringExtra("SelectedJid");

        // The SelectedPresence extra is dereferenced without a check, so the intent must carry it.
        // "available" opens the controls and any other presence opens troubleshooting; the value
        // stays in applianceType so the roster handler can spot changes.
        if (applianceType.equals("available")) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new WaterHeaterControlFragment()).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TroubleshootingFragment()).commit();
        }

        // Both dialogs are built once per activity and must exist before the first onResume, which
        // reads infoDialog; the listeners below only show and dismiss them.
        progressDialog = new ContextBoundDialog(this, getString(R.string.popup_reconnecting), getString(R.string.popup_reconnecting_contents));
        infoDialog = new MessageDialog(this, R.string.popup_connectivity, R.string.popup_connectivity_contents, R.string.popup_connectivity_OK, new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(com.afollestad.materialdialogs.MaterialDialog fragment) {
            }
        });
        initialized2 = false;
        // Starts the appliance list request; its subscription is kept in subscriptions.
        loadAppliances();

    }

    private void applyPrimaryColor() {
        // setActionBarColor touches views, so it runs directly on the main thread and is otherwise
        // posted with runOnUiThread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            setActionBarColor(R.color.colorGeoSpringPrimary);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setActionBarColor(R.color.colorGeoSpringPrimary);
                }
            });

        }
    }

    private void registerNotificationReceiver() {
        // The receiver check keeps repeated onResume calls from registering more than one
        // receiver. It stays registered across pauses until onBackPressed or onDestroy unregisters
        // it.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("NotificationData");
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The Message extra is passed unchanged to showNotificationMessage, which
                    // drops it if a message dialog is already showing.
                    if (intent.getAction().equals("NotificationData")) {
                        String jsonString = intent.getStringExtra("Message");
                        showNotificationMessage(jsonString);
                    }
                }
            };
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if still registered, because onBackPressed may already have done so.
        unregisterNotificationReceiver();
        // A dialog left showing on a destroyed activity leaks its window, so it is dismissed here
        // and the field cleared.
        if (sharedDialog != null) {
            sharedDialog.dismiss();
            sharedDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing applianceType makes the next roster entry for this jid always count as a
        // change, because "available" or any other nonempty presence differs from "". After
        // resuming, the screen choice and cache request are therefore redone.
        applianceType = "";
        // While paused, XMPP and network events are not seen; onResume reattaches both listeners.
        XmppManager.getInstance().removeListener(xmppListener);

        ConnectionManager.getInstance().removeListener(connectionListener4);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerNotificationReceiver();
        XmppManager.getInstance().addListener(xmppListener);
        ConnectionManager.getInstance().addListener(connectionListener4);

        // connectPending is cleared by the first roster update. The reconnecting dialog is not
        // shown while the connectivity dialog is up, and control fragment popups are closed first
        // so they do not sit over it.
        if (connectPending && !infoDialog.isShowing()){
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment instanceof WaterHeaterControlFragment) {
                ((WaterHeaterControlFragment) fragment).dismissPopups();
            }
            progressDialog.show();
        }
    }

    /**
     * Handles XMPP events while resumed: errors and data for this jid close the reconnecting
     * dialog, and roster presence changes pick the screen.
     */
    private XmppListener xmppListener = new XmppListener() {
        @Override
        public void onError(XmppError xmppError) {
            // For this jid, a NO_CACHE error calls connectXmpp unless the control fragment's
            // static updating flag is set. AUTHENTICATION_FAILED is acted on only when it carries
            // a different jid; it finishes this activity and opens WelcomeActivity.
            if (xmppError.getJid().equalsIgnoreCase(jid)) {
                hideReconnectingDialog();
                if (xmppError.getCode() == XmppError.NO_CACHE) {
                    if (!WaterHeaterControlFragment.updating) {
                        connectXmpp();
                    }
                }
            }else if (xmppError.getCode()== XmppError.AUTHENTICATION_FAILED){
                finish();
                Intent mainActivityIntent = new Intent(WaterHeaterMainActivity.this, WelcomeActivity.class);
                startActivity(mainActivityIntent);

            }
        }

        @Override
        public void onReceivedData(XmppDataResponse xmppIQResponse) {
            // A response whose URI contains "cache", or whose method is publish in any letter
            // case, closes the reconnecting dialog.
            if (xmppIQResponse.getUri().contains("cache") || xmppIQResponse.getMethod().toLowerCase().equals("publish")) {
                hideReconnectingDialog();
            }
        }

        @Override
        public void onRosterUpdated(ArrayList<XmppRosterResponse> xmppRosterResponses) {
            // Any roster update ends the pending-reconnect state, even one with no entry for this
            // jid.
            if (connectPending) {
                connectPending = false;
            }
            for (XmppRosterResponse response : xmppRosterResponses) {
                String newType = response.getPresence();
                // Only entries for this jid with a presence different from the stored one are
                // handled. Repeating the same presence does nothing, so screens are not rebuilt on
                // every roster push.
                if (response.getJid().equals(jid) && !applianceType.equals(newType)) {
                    applianceType = newType;
                    if (newType.equals("available")) {
                        // The last screen is reopened only if no update is running, the product
                        // info screen (index 6) is not current, and
                        // getSupportFragmentManager().getBackStackEntryCount() is zero. The cache
                        // is requested in every case.
                        if (!WaterHeaterControlFragment.updating && index != 6 && getSupportFragmentManager() != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            showFragment(index);
                        }
                        XmppManager.getInstance().requestCache(jid);
                    } else {
                        // showFragment(7) leaves index unchanged, so once the appliance is
                        // available again the earlier screen is reopened.
                        if (!WaterHeaterControlFragment.updating && index != 6) {
                            hideReconnectingDialog();
                            showFragment(7);
                        }
                    }
                    // Navigation is redrawn after each handled presence change, even when no
                    // screen was swapped.
                    redrawNavigation();
                }
            }
        }
    };

    private void hideReconnectingDialog() {
        // maybeShowSubmenu runs only when a showing dialog was actually dismissed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            maybeShowSubmenu();
        }
    }

    private void loadAppliances() {
        // Fetches the appliance list with the current auth token on the io scheduler and delivers
        // results on the main thread.
        Subscription subscription = ApplianceService.getAuthToken().flatMap(new Func1<String, Observable<ApplianceList>>() {
            @Override
            public Observable<ApplianceList> call(String header) {
                return HttpManager.getInstance().getApplianceList(header);
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<ApplianceList>>() {
            @Override
            public Observable<ApplianceList> call(Throwable existingError) {
                // A 401 status means the token was rejected: the token is refreshed and the list
                // request is repeated once. Any other error passes to onError unchanged.
                if(HttpManager.getInstance().getStatusCode(existingError) == 401) {
                    return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<ApplianceList>>() {
                        @Override
                        public Observable<ApplianceList> call(String header) {
                            return HttpManager.getInstance().getApplianceList(header);
                        }
                    });
                }
                else {
                    return Observable.error(existingError);
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApplianceList>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Status 1000 opens InvalidCertificateActivity. A 401 here means the retry
                        // with a refreshed token also failed, and it opens WelcomeActivity. Other
                        // errors are ignored and applianceList keeps its previous content.
                        int statusCode = HttpManager.getInstance().getStatusCode(throwable);
                        if (statusCode == 1000) {
                            Intent invalidCertificateIntent = new Intent(getApplicationContext(), InvalidCertificateActivity.class);
                            startActivity(invalidCertificateIntent);
                        } else if(statusCode == 401) {
                            Intent newIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
                            startActivity(newIntent);
                        }
                    }

                    @Override
                    public void onNext(ApplianceList applianceList) {
                            // Each result replaces applianceList with a new list built from the
                            // response items through createApplianceData, and clears names.
                            WaterHeaterMainActivity.this.applianceList = new ArrayList<>();
                            if (names != null) {
                                names = null;
                            }
                            for (ApplianceItem item : applianceList.getItems()) {
                                ApplianceData appData = ApplianceManager.getInstance().createApplianceData(item);
                                WaterHeaterMainActivity.this.applianceList.add(appData);
                            }
                            WaterHeaterMainActivity.this.applianceList.size();
                            // ApplianceManager is restored from the fetched list only when it
                            // holds no appliances, so an existing in-memory set is left as is.
                            if (ApplianceManager.getInstance().getApplianceCount() == 0) {
                                ApplianceManager.getInstance().restoreMatchingAppliances(WaterHeaterMainActivity.this.applianceList);
                            }
                        }
                    });

        subscriptions.add(subscription);
    }

    /**
     * initialized is false after a disconnect, so only the first connect event afterwards shows
     * the reconnecting dialog; later connect events do not show it again.
     */
    private ConnectionListener connectionListener4 = new ConnectionListener() {
        @Override
        public void onNetworkConnected(NetworkState networkState) {
            if (infoDialog.isShowing()) {
                infoDialog.dismiss();
            }
            if (!progressDialog.isShowing() && !initialized) {
                progressDialog.show();
            }

            initialized = true;
        }

        @Override
        public void onNetworkDisconnected(NetworkState networkState) {
            // On network loss, the reconnecting dialog gives way to the connectivity dialog and
            // control popups are closed. XMPP is then disconnected and initialized is reset so the
            // next connect shows the reconnecting dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(fragment instanceof  WaterHeaterControlFragment) {
                ((WaterHeaterControlFragment)fragment).dismissPopups();
            }
            if (!infoDialog.isShowing()) {
                infoDialog.show();
            }
            XmppManager.getInstance().disconnect();
            initialized = false;

        }
    };

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // When fragmentManager.getBackStackEntryCount() is one or more, popBackStack() handles
        // back. Otherwise the notification receiver is unregistered before
        // NavUtils.navigateUpFromSameTask(this).
        if (fragmentManager.getBackStackEntryCount() >= 1) {
            fragmentManager.popBackStack();
        } else {
            unregisterNotificationReceiver();
            NavUtils.navigateUpFromSameTask(this);
        }
    }


    /**
     * Builds a new list of menu options on each call, in display order. Each id is one that
     * showFragment handles, and 7 is the only option created with false.
     */
    public static List<NavigationMenu.MenuOption> isSubmenuOpen() {
        List<NavigationMenu.MenuOption> list = new ArrayList<>();
        list.add(new NavigationMenu.MenuOption(0, true));
        list.add(new NavigationMenu.MenuOption(2, true));
        list.add(new NavigationMenu.MenuOption(8, true));
        list.add(new NavigationMenu.MenuOption(3, true));
        list.add(new NavigationMenu.MenuOption(6, true));
        list.add(new NavigationMenu.MenuOption(7, false));
        return list;
    }

    /**
     * Replaces the content frame with the screen for a menu id and stores the id in index for the
     * roster handler, except for troubleshooting (7). None of these transactions add to the back
     * stack, and ids without a case are ignored.
     */
    public void showFragment(int subId) {
        switch (subId) {
            case 0:
                index = 0;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new WaterHeaterControlFragment(), getString(R.string.draw_submenu_1)).commit();
                break;
            case 2:
                index = 2;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new WaterHeaterNotificationFragment()).commit();
                break;
            // Ids 1 and 8 show the same fragment and both store index 1.
            case 1:
            case 8:
                index = 1;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new SplitAirConditionerFragment()).commit();
                break;
            case 3:
                index = 3;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TemperatureUnitFragment()).commit();
                break;
            case 6:
                index = 6;
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new ProductInfoFragment()).commit();
                break;
            case 7:
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new TroubleshootingFragment()).commit();
                break;
        }
    }

    private void unregisterNotificationReceiver() {
        // The null check keeps a second call from passing an already unregistered receiver to
        // unregisterReceiver, which Android rejects with IllegalArgumentException.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void showNotificationMessage(String message) {
        showMessageDialog(message);
    }

    public void showMessageDialog(String message) {
        // Only one message dialog exists at a time; a message that arrives while one is showing is
        // dropped, not queued.
        if (sharedDialog == null) {
            sharedDialog = new MessageDialog(this, getString(R.string.app_name)
                    , message, getString(R.string.popup_button_OK)
                    , new com.afollestad.materialdialogs.MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
                    dismissMessageDialog();
                }
            });
            sharedDialog.show();
        }

    }

    public void dismissMessageDialog() {
        if (sharedDialog != null) {
            // Pressing OK cancels every notification this app posted, not only the one being
            // shown.
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            sharedDialog.dismiss();
            sharedDialog = null;
        }
    }

    public boolean isDialogShowing() {
        // Counts the reconnecting and connectivity dialogs only; the shared message dialog is not
        // included.
        return (progressDialog != null && progressDialog.isShowing()) || (infoDialog != null && infoDialog.isShowing());
    }
}
