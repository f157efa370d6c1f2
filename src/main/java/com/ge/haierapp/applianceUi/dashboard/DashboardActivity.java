/*
 * Shows the user's appliances as a list of cards and keeps them current while the screen is in
 * front. onResume starts four feeds: an HTTP appliance-list load that is reconciled with
 * ApplianceManager, a one-second poll that redraws cards whenever needsRefresh is set, an XMPP
 * listener for presence, cache and publish events, and a network listener that drives the
 * connectivity and reconnect dialogs. onPause stops the poll, the XMPP listener and the Rx work.
 * Tapping an online card starts a selection: a cache request and a model-number check report into
 * stateFlags, and the appliance screen opens once both have succeeded. A 15-second timer shows an
 * error dialog if they don't finish.
 */
package com.ge.haierapp.applianceUi.dashboard;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceData;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.connection.ConnectionListener;
import com.ge.commonframework.connection.ConnectionManager;
import com.ge.commonframework.connection.NetworkState;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.jsonstructure.ApplianceItem;
import com.ge.commonframework.https.jsonstructure.ApplianceList;
import com.ge.commonframework.https.jsonstructure.ModelInformation;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppError;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.SplashActivity;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.account.PrivacyPolicyController;
import com.ge.haierapp.applianceUi.ApplianceActivity;
import com.ge.haierapp.applianceUi.ZoneManager;
import com.ge.haierapp.applianceUi.dashboard.model.DashboardItem;
import com.ge.haierapp.callbacks.BooleanListener;
import com.ge.haierapp.commissioning.CommissioningCheckModelNumberActivity;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.settings.SettingsMainActivity;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.json.JSONTokener;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * The activity acts as the adapter's card click listener, and its BooleanListener callback,
 * onRefreshChanged, re-arms scanReady.
 */
public class DashboardActivity extends ApplianceActivity implements BooleanListener, DashboardAdapter.OnCardClickListener {

    private static final Class activityClass = DashboardActivity.class;

    /**
     * At most one notification dialog exists at a time, and null means none is showing;
     * showMessageDialog ignores new messages until dismissNotificationDialog clears this field.
     */
    private MessageDialog notificationDialog = null;
    /**
     * The delay between poll ticks; pollRunnable reposts itself with this delay for as long as the
     * activity is resumed.
     */
    private final long pollIntervalMs = 1000L;

    private Toolbar toolbar;
    private DashboardAdapter applianceAdapter = null;
    /**
     * A dirty flag that many sources set (onCreate, list completion, roster, cache and publish
     * events, NO_CACHE errors). refreshCards reads it and clears it, so cards are rebound at most
     * once per tick and only when something changed.
     */
    private boolean needsRefresh = false;
    private Runnable pollRunnable;

    /**
     * ERD keys whose publish events make the cards stale; onCreate fills the set once, and
     * onReceivedData checks each publish against it.
     */
    private HashSet<String> erdKeys = new HashSet<>();
    /**
     * scanReady and pendingDisconnect together decide whether dismissReconnectDialog may call
     * startScan, so that each pause leads to at most one startScan call.
     */
    private boolean scanReady = true;

    /**
     * The string resource for the connectivity dialog body, chosen by stored country in onCreate.
     */
    private int connectivityMessageRes;
    private boolean pendingDisconnect;
    /**
     * Collects the jids that reconciliation removed, restored or renamed; it is set to null at the
     * start of each list response and created again on demand.
     */
    private ArrayList<String> missingJids;
    /**
     * Appliance data built from the latest list response, with the default appliance first when
     * SplashActivity has one.
     */
    private ArrayList<ApplianceData> applianceCards;
    /**
     * Set on each list response and read in onCompleted, so the completion handler reaches the
     * activity through a weak reference.
     */
    private WeakReference<DashboardActivity> activityRef;

    private PrivacyPolicyController locationHelper = new PrivacyPolicyController();

    /**
     * Hands off to the privacy-policy controller with false as its second argument;
     * dismissReconnectDialog is the only caller.
     */
    private void startScan() {
        locationHelper.checkPrivacyPolicy(this, false);
    }

    /**
     * Called from onPause. It closes the controller's dialogs and arms both flags, so the next
     * time a showing reconnect dialog is dismissed, startScan runs once.
     */
    private void stopScan() {
        locationHelper.dismissDialogs();
        scanReady = true;
        pendingDisconnect = true;
    }

    /**
     * Measures the full display in pixels. API 17 and later use getRealMetrics; API 14 to 16 call
     * the raw-size getters by reflection; older versions, or a failed reflection call, fall back
     * to the current window size.
     */
    private void readScreenSize() {

        int dpWidth = 0;
        int dpHeight = 0;
        Display display = getWindowManager().getDefaultDisplay();

        if ( Build.VERSION.SDK_INT >= 17 ){
            // 4.2 or higher, so use the DisplayMetrics approach
            DisplayMetrics outMetrics = new DisplayMetrics ();
            display.getRealMetrics( outMetrics );

            dpWidth = outMetrics.widthPixels;
            dpHeight = outMetrics.heightPixels;
        }
        else if ( Build.VERSION.SDK_INT >= 14 ){
            // 4.0 or higher, so use the undocumented methods to read the raw size
            try {
                // getMethod throws NoSuchMethodException when the device lacks these getters, and
                // the catch block below handles that.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                // invoke returns a boxed Integer, which is unboxed here.
                dpWidth = (Integer) mGetRawW.invoke(display);
                dpHeight = (Integer) mGetRawH.invoke(display);
            } catch ( Exception x ) {
                // In the worst case, it's the same as the previous Android versions; fall back to the current screen size.
                dpWidth = display.getWidth();
                dpHeight = display.getHeight();
            }

        } else {
            // older than 4.0, so there isn't an easy way to read the real screen size. Best guess is the current screen size.
            dpWidth = display.getWidth();
            dpHeight = display.getHeight();
        }
    }

    /**
     * Both coarse and fine location must already be granted to go straight to commissioning.
     * Otherwise the rationale dialog appears, and its OK button asks for both;
     * onRequestPermissionsResult handles the answer.
     */
    private void checkLocationPermission() {

        // Check permissions
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager
                .PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager
                .PERMISSION_GRANTED) {
            openCommissioning();
        } else {

            // Dialog for request permission rationale
            MaterialDialog dialog = buildPermissionRationaleDialog();
            dialog.show();

        }
    }

    private MaterialDialog buildPermissionRationaleDialog() {

        return new MessageDialog(DashboardActivity.this,
                R.string.request_permission_title,
                R.string.permission_location_reason,
                R.string.popup_button_OK,
                new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The request code must match PERMISSION_REQUEST_CODE, because
                        // onRequestPermissionsResult ignores any other code.
                        ActivityCompat.requestPermissions(DashboardActivity.this,
                                new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                                        "android.permission.ACCESS_FINE_LOCATION"},
                                PERMISSION_REQUEST_CODE);
                    }
                });
    }

    private MaterialDialog buildPermissionDeniedDialog() {

        // The callback is null, so OK only closes the dialog and commissioning stays closed.
        return new MessageDialog(DashboardActivity.this, R.string.request_permission_title,
                R.string.permission_location_denied, R.string.popup_button_OK, null);
    }

    /**
     * Before leaving for commissioning, it drops the notification receiver, the XMPP listener and
     * the connection listener. onResume registers all three again when the user returns.
     */
    private void openCommissioning() {

        unregisterNotificationReceiver();
        XmppManager.getInstance().removeListener(xmppListener);
        Intent i2 = new Intent(DashboardActivity.this, CommissioningSelectApplianceActivity.class);
        startActivity(i2);
        ConnectionManager.getInstance().removeListener(connectionListener3);

    }

    /**
     * Compares by the set of appliance ids. A different count means changed; with equal counts,
     * any new id not already in the adapter means changed. Order and text are ignored: adapter
     * [A,B] against list [B,A] is unchanged, while against [A,C] it is changed, because C is
     * missing.
     */
    private boolean isCardListChanged(ArrayList<DashboardItem> list) {

        boolean changed = false;

        if (applianceAdapter.getItemCount() == list.size()) {
            HashSet<String> jids = new HashSet();

            for (int i = 0; i < applianceAdapter.getItemCount(); i++) {
                jids.add(applianceAdapter.getItem(i).applianceId);
            }

            for (DashboardItem item : list) {
                if (!jids.contains(item.applianceId)) {
                    changed = true;
                    break;
                }
            }

        } else {
            changed = true;
        }

        return changed;
    }

    private void showNotification(String message) {
        showMessageDialog(message);
    }

    /**
     * For each roster entry it finds the card with the same jid. When the presence differs, it
     * stores the new status and marks the cards dirty; a change to "available" also asks for that
     * appliance's cache. A null list does nothing, and card status must be non-null for the
     * comparison.
     */
    private void updatePresence(ArrayList<XmppRosterResponse> responseList) {

        int count = applianceAdapter.getItemCount();

        if (responseList != null) {
            for (XmppRosterResponse response : responseList) {

                String jid = response.getJid();

                for (int i = 0; i < count; i++) {

                    DashboardItem item = applianceAdapter.getItem(i);

                    if (item.applianceId.equals(jid)) {

                        if (!item.status.equals(response.getPresence())) {

                            item.status = response.getPresence();

                            if (response.getPresence().equals("available")) {
                                // The cache reply comes back through xmppListener.onReceivedData,
                                // which updates cacheReceived and triggers a card-list rebuild.
                                XmppManager.getInstance().requestCache(jid);
                            }

                            // The break ends the search over cards only after an update; when the
                            // presence is unchanged, the remaining cards are still compared
                            // against this jid.
                            needsRefresh = true;
                            break;
                        }
                    }


                }
            }
        }
    }

    /**
     * Replaces the model result in bits 0 and 1 and leaves the destination bits alone. For
     * example, stateFlags 0x4 with setModelState(1) gives 0x5, and navigateByState then opens the
     * appliance screen. A value above 3 would spill into the destination bits.
     */
    private void setModelState(int modelState) {

        // The model state lives in the two low bits
        stateFlags &= ~0x3;
        stateFlags |= modelState;
        navigateByState();
    }

    /**
     * Runs when the list response and ApplianceManager disagree in count. The default appliance
     * may already be in cards, but the jid-keyed map merges duplicates. Example: manager {A,B} and
     * response {B,C}: A is removed, C is restored, and missingJids becomes [A,C].
     */
    private void mergeCachedAppliances(ArrayList<ApplianceData> cards) {

        // Check for missing appliances in either direction
        HashMap<String, ApplianceData> cachedAppliances = new HashMap<>();
        ApplianceData mockAp = SplashActivity.getDefaultAppliance();

        if (mockAp != null) {
            cards.add(mockAp);
        }

        // Post the cached list to a hash map
        for (ApplianceData appliance : cards) {
            cachedAppliances.put(appliance.getJid(), appliance);
        }

        // Iterate through the current list to see if any have dropped off
        ApplianceManager serviceManager = ApplianceManager.getInstance();
        // Removal goes through this iterator, so the loop stays valid while entries are dropped
        // from the list that getAppliances returned.
        Iterator<ApplianceData> aplistIterator = serviceManager.getAppliances().iterator();

        while (aplistIterator.hasNext()) {
            String jid = aplistIterator.next().getJid();

            // A jid found on both sides is taken out of the map, so afterward the map holds only
            // appliances that appear in the response alone.
            if (null != cachedAppliances.get(jid)) {
                // remove this item
                cachedAppliances.remove(jid);
            } else {
                aplistIterator.remove();
                if (missingJids == null) {
                    missingJids = new ArrayList<>();
                }
                missingJids.add(jid);
            }
        }

        // Any cached items added to the appliance list?
        if (cachedAppliances.size() > 0) {
            Iterator<Map.Entry<String, ApplianceData>> iterator = cachedAppliances.entrySet().iterator();
            while (iterator.hasNext()) {
                ApplianceData appliance = iterator.next().getValue();
                // Each appliance present in the response but absent from the manager is given back
                // to the manager, and its jid is recorded.
                serviceManager.restoreAppliance(appliance);
                if (missingJids == null) {
                    missingJids = new ArrayList<>();
                }
                missingJids.add(appliance.getJid());
                iterator.remove();
            }
        }

        if (serviceManager.getAppliances().size() > 0) {

            for (ApplianceData appliance : serviceManager.getAppliances()) {
            }
        }
    }

    /**
     * Replaces bits 2 and 3 with destState and leaves the model result alone; the cache reply for
     * the selected jid calls it with 4. For example, stateFlags 0x1 becomes 0x5.
     */
    private void setDestinationState(int destState) {

        // The destination state lives in bits 2 and 3
        stateFlags &= ~0xc;
        stateFlags |= destState;
        navigateByState();
    }

    /**
     * Runs when the counts match and copies each response display name onto the manager entry with
     * the same jid, recording every jid it rewrites. A manager jid absent from the response looks
     * up null, so its name is set to null and the jid is recorded.
     */
    private void updateApplianceInfo(ArrayList<ApplianceData> cards) {

        HashMap<String, String> apiResponses = new HashMap<>();

        for (ApplianceData appliance : cards) {
            apiResponses.put(appliance.getJid(), appliance.getDisplayName());
        }

        ArrayList<ApplianceData> list = ApplianceManager.getInstance().getAppliances();

        if (missingJids == null) {
            missingJids = new ArrayList<>();
        }

        for (ApplianceData appliance : list) {
            String jid = appliance.getJid();
            String cachedDisplayName = appliance.getDisplayName();
            String apiDisplayName = apiResponses.get(jid);

            if (cachedDisplayName == null || !cachedDisplayName.equals(apiDisplayName)) {
                appliance.setDisplayName(apiDisplayName);
                missingJids.add(jid);
                continue;
            }

            // Reached only when both names are equal, so an empty cached name means the response
            // name is empty too; that pair is still rewritten and recorded.
            if (cachedDisplayName.isEmpty() && apiDisplayName.isEmpty()) {
                // To be safe, look for empty strings too
                appliance.setDisplayName(apiDisplayName);
                missingJids.add(jid);
            }
        }
    }

    /**
     * Does nothing when no reconnect dialog is up. Otherwise it closes the dialog, and if stopScan
     * armed pendingDisconnect while scanReady is still true, it clears both and starts a scan
     * once. A later scan needs onRefreshChanged or stopScan to set scanReady again.
     */
    private void dismissReconnectDialog() {

        // Let's see if the reconnect dialog is up
        if (reconnectDialog != null) {

            reconnectDialog.dismiss();
            reconnectDialog = null;

            if (pendingDisconnect) {
                if (scanReady) {
                    pendingDisconnect = false;
                    scanReady = false;
                    startScan();
                }
            }
        }
    }

    /**
     * Bits 0 and 1 hold the model result: 0 pending, 1 accepted, 2 rejected.
     */
    private int getModelState() {
        return (stateFlags & 0x3);
    }

    /**
     * Bits 2 and 3 hold the destination state, where 4 means the selected appliance's cache has
     * arrived; for example, stateFlags 0x5 gives 4 here and 1 from getModelState.
     */
    private int getDestinationState() {
        return (stateFlags & 0xc);
    }

    /**
     * Called after every change to stateFlags. A rejected model wins whatever the destination bits
     * hold. An accepted model opens the destination only once the cache has also arrived, and
     * every other combination waits. launchIntent must still hold the intent built in onCardClick.
     */
    private void navigateByState() {

        int dest = getDestinationState();
        int modelState = getModelState();

        if (modelState == 2) {

            // The model number was not accepted, so ask for it again
            cancelTimeout();

            // Clearing selectedJid stops a late cache reply from setting the destination bits for
            // a selection that has already ended.
            selectedJid = "";

            launchIntent.setClass(this, CommissioningCheckModelNumberActivity.class);
            startActivity(launchIntent);
            // A null launchIntent marks the selection as finished; onCardClick builds a new one
            // for the next tap.
            launchIntent = null;
        } else if (dest == 4 && modelState == 1) {

            // Model accepted and cache received, so open the appliance screen
            try {
                // onCardClick stored the destination class name in this extra. If Class.forName
                // fails, the exception is caught, nothing opens, and the selection still ends.
                String classPath = launchIntent.getStringExtra("DestinationActivity");
                Class dest_class = Class.forName(classPath);

                launchIntent.setClass(this, dest_class);
                startActivity(launchIntent);
            } catch (Exception e) {
            }
            launchIntent = null;

            cancelTimeout();
        }
    }

    /**
     * Stops the 15-second selection timer and removes the loading dialog. Both steps check for
     * null, so repeated calls do nothing more.
     */
    private void cancelTimeout() {

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        dismissLoadingDialog();
    }

    /**
     * Consumes needsRefresh. For each card it reloads the display name and model from
     * ApplianceManager, passes cacheReceived, and notifies the adapter once. If the adapter is
     * null, the flag stays set for a later tick.
     */
    private void refreshCards() {

        if (needsRefresh) {
            if (applianceAdapter != null) {
                int count = applianceAdapter.getItemCount();

                for (int i = 0; i < count; i++) {
                    DashboardItem item = applianceAdapter.getItem(i);

                    String displayName = ApplianceManager.getInstance().getDisplayName(item.applianceId);
                    String model = ApplianceManager.getInstance().getModel(item.applianceId);
                    item.updateStatus(cacheReceived, displayName, model);
                }

                applianceAdapter.notifyDataSetChanged();

                needsRefresh = false;
            }
        }
    }

    /**
     * Shown while a selection waits for its cache and model check; cancelTimeout dismisses it.
     */
    private ContextBoundDialog loadingDialog = null;
    /**
     * Shown while a connection is pending. Any XMPP event, list completion or network loss
     * dismisses it through dismissReconnectDialog.
     */
    private ContextBoundDialog reconnectDialog = null;
    private MessageDialog connectivityDialog = null;
    private MessageDialog oopsDialog = null;
    /**
     * Taken from the launching intent. onResume uses it to connect XMPP with stored credentials,
     * and the first roster update clears it.
     */
    private boolean fromCommissioning = false;
    /**
     * Becomes true with the first cache reply and is handed to every card in refreshCards.
     */
    private boolean cacheReceived = false;
    /**
     * The jid whose cache reply completes the current selection; an empty string means no
     * selection is waiting.
     */
    private String selectedJid = "";

    /**
     * Tracks the last network state seen by connectionListener3, so a reconnect shows the
     * reconnect dialog only after a disconnect.
     */
    private boolean connected = true;

    private int pendingState = -1;
    private final int stateCheckModel = 0x1;
    private final int stateSelectAppliance = 0x2;
    /**
     * The body of the selection-timeout dialog, chosen by stored country in onCreate.
     */
    private String oopsMessage = "";
    private boolean fromCommissioningOops = false;

    /**
     * Starts a selection for the jid in launchIntent, so onCardClick must have built that intent
     * first. It resets stateFlags to 0, shows the loading dialog, arms a 15-second timeout, asks
     * for the appliance's cache, and then either checks the model number or marks it accepted.
     * navigateByState finishes the selection when both results are in.
     */
    private void beginApplianceSelection() {

        String jid = launchIntent.getStringExtra("SelectedJid");

        selectedJid = jid;
        stateFlags = 0;

        if (loadingDialog == null) {
            loadingDialog = new ContextBoundDialog(DashboardActivity.this, getString(R.string.popup_reconnecting), getString(R.string.popup_reconnecting_contents));
            loadingDialog.show();
        }

        // Initialize a timer for 15 seconds in case we never get a cache update
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancels the pending model lookup and any list load; clear leaves the
                        // CompositeSubscription usable for later subscriptions.
                        subscriptions.clear();
                        cancelTimeout();
                        // A null check keeps a second timeout from stacking another error dialog
                        // while one is already showing.
                        if (oopsDialog == null) {
                            oopsDialog = new MessageDialog(DashboardActivity.this, DashboardActivity.this.getResources().getString(R.string.popup_oops),
                                    oopsMessage, DashboardActivity.this.getResources().getString(R.string.popup_button_OK), new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {

                                    dismissOopsDialog();
                                }
                            });

                            oopsDialog.show();
                        }
                    }
                });
            }
        }, 15000);

        // The reply arrives in onReceivedData. A cache URI whose jid matches selectedJid sets
        // destination state 4.
        XmppManager.getInstance().requestCache(jid);

        // Only do the model check when the type code is not 0e
        if (!"0e".equalsIgnoreCase(ApplianceManager.getInstance().getTypeCode(jid))) {
            loadModelInformation();
        } else {
            // Type code 0e needs no model check, so only the cache reply is still awaited.
            setModelState(1);
        }
    }

    /**
     * Builds one card per ApplianceManager entry, in index order. DashboardItem.create can return
     * null, and those entries are left out, so there may be fewer cards than appliances.
     */
    private ArrayList<DashboardItem> buildApplianceList() {

        ArrayList<DashboardItem> cards = new ArrayList<>();

        ApplianceManager dataManager = ApplianceManager.getInstance();
        int count = dataManager.getApplianceCount();

        for (int i = 0; i < count; i++) {

            String displayName = dataManager.getDisplayNameAt(i);
            String modelNum = dataManager.getModelAt(i);
            String typeCode = dataManager.getTypeCodeAt(i);

            DashboardItem item = DashboardItem.create(typeCode, dataManager.getJidAt(i), displayName, modelNum);

            if (item != null) {
                cards.add(item);
            }
        }

        return cards;
    }

    /**
     * Reads a stored JSON object with jid, jidPassword, xmppAddress and xmppPort, where the port
     * is a string to be parsed. A missing value, malformed JSON, a non-object value or a
     * non-numeric port throws, the catch block absorbs it, and no connection is attempted.
     */
    private void connectXmppDirectly() {

        try {
            String xmppCredential = DataManager.LoadDataFromLocal(getBaseContext(), "xmppCredential");

            JSONTokener tokener = new JSONTokener(xmppCredential);
            JSONObject jsonObject = (JSONObject) tokener.nextValue();

            String jid = jsonObject.getString("jid");
            String jidPassword = jsonObject.getString("jidPassword");
            String xmppAddress = jsonObject.getString("xmppAddress");
            String xmppPort = jsonObject.getString("xmppPort");
            Integer port = Integer.parseInt(xmppPort);

            XmppManager.getInstance().connect(jid, jidPassword, xmppAddress, port);
        } catch (Exception e) {

        }
    }

    /**
     * The null check makes repeat calls do nothing, so onResume can call it on every resume.
     * Messages arrive under the "NotificationData" action, and a message equal to the last one
     * shown is dropped.
     */
    private void registerNotificationReceiver() {

        if (notificationReceiver == null) {
            // Register & start a broadcast receiver to receive notification messages
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("NotificationData");

            notificationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().equals("NotificationData")) {

                        String message = intent.getStringExtra("Message");

                        // lastMessage returns to "" when the dialog is dismissed or a card is
                        // tapped, so the same text can then be shown again.
                        if (!lastMessage.equals(message)) {
                            lastMessage = message;
                            showNotification(lastMessage);
                        }
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= 33) {
                // Only accept broadcasts sent from within this application
                registerReceiver(notificationReceiver, iFilter, RECEIVER_FLAG_NOT_EXPORTED);
            } else {
                registerReceiver(notificationReceiver, iFilter);
            }
        }
    }

    // Value of Context.RECEIVER_NOT_EXPORTED
    private static final int RECEIVER_FLAG_NOT_EXPORTED = 0x4;

    /**
     * A null value means unregistered; the register and unregister methods both check it, which
     * keeps their calls paired.
     */
    private BroadcastReceiver notificationReceiver = null;

    /**
     * Along with closing the dialog, it cancels every notification this app has posted and resets
     * lastMessage, so a repeated message can appear again.
     */
    private void dismissNotificationDialog() {

        if (notificationDialog != null) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();

            notificationDialog.dismiss();
            lastMessage = "";
            notificationDialog = null;
        }
    }

    private void dismissOopsDialog() {

        if (oopsDialog != null) {
            oopsDialog.dismiss();
            oopsDialog = null;
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered, so
     * the null check and reset prevent a double unregister from onDestroy or openCommissioning.
     */
    private void unregisterNotificationReceiver() {

        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            notificationReceiver = null;
        }
    }

    /**
     * Fetches the appliance list with the current auth token. On a 401 it refreshes the token and
     * fetches once more; any other error, or an error from the retry, goes to onError. The work
     * runs on the io scheduler, and results are delivered on the main thread. Storing the
     * subscription lets onPause and the selection timeout cancel it.
     */
    private void loadApplianceList() {
        Subscription applianceSubscription = ApplianceService.getAuthToken()
                        .flatMap(new Func1<String, Observable<ApplianceList>>() {
                            @Override
                            public Observable<ApplianceList> call(String authToken) {
                                return HttpManager.getInstance().getApplianceList(authToken);
                            }
                        })
                        .onErrorResumeNext(new Func1<Throwable, Observable<ApplianceList>>() {
                            @Override
                            public Observable<ApplianceList> call(Throwable throwable) {
                                // onErrorResumeNext swaps in the retry stream, and errors from
                                // that stream go straight to the subscriber, so there is at most
                                // one retry.
                                if (HttpManager.getInstance().getStatusCode(throwable) == 401) { // token expired, refresh the token and use it again
                                    return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<ApplianceList>>() {
                                        @Override
                                        public Observable<ApplianceList> call(String authToken) {
                                            return HttpManager.getInstance().getApplianceList(authToken);
                                        }
                                    });
                                } else {// if other error, let it exit
                                    return Observable.error(throwable);
                                }
                            }
                        })
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<ApplianceList>() {
                            @Override
                            public void onNext(ApplianceList applianceList) {

                                activityRef = new WeakReference<>(DashboardActivity.this);

                                applianceCards = new ArrayList<>();

                                ApplianceData mockAp = SplashActivity.getDefaultAppliance();

                                // Use the default appliance
                                if (mockAp != null) {
                                    applianceCards.add(mockAp);
                                }

                                // Reset the missing jids list
                                if (missingJids != null) {
                                    missingJids = null;
                                }

                                // createApplianceData converts each response item, and the results
                                // follow the default appliance in applianceCards.
                                for (ApplianceItem appliance : applianceList.getItems()) {
                                    ApplianceData applianceData = ApplianceManager.getInstance().createApplianceData(appliance);
                                    applianceCards.add(applianceData);
                                }

                                // Do we have the same number of appliances as returned from the API call?
                                int localSize = applianceCards.size();
                                int serviceCount = ApplianceManager.getInstance().getApplianceCount();

                                for (ApplianceData appData : ApplianceManager.getInstance().getAppliances()) {
                                }

                                // With equal counts, only display names are reconciled; with
                                // different counts, appliances are added and removed. For example,
                                // three manager entries against three built entries takes the
                                // update branch, while three against four takes the merge branch.
                                if (localSize == serviceCount) {
                                    updateApplianceInfo(applianceCards);
                                } else {
                                    mergeCachedAppliances(applianceCards);
                                }
                            }

                            @Override
                            public void onCompleted() {

                                for (String jid : missingJids) {
                                }

                                // Going through the weak reference lets this long-lived subscriber
                                // reach the activity only while it still exists.
                                DashboardActivity dashboardActivity = activityRef.get();

                                if (dashboardActivity != null) {

                                    dashboardActivity.needsRefresh = true;

                                    if (dashboardActivity.applianceAdapter != null) {

                                        // Rebuild the cards with our appliance model info
                                        dashboardActivity.applianceAdapter.setItems(dashboardActivity.buildApplianceList());
                                    }

                                    dashboardActivity.refreshCards();
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Download failed
                                int code = HttpManager.getInstance().getStatusCode(e);
                                // Status code 1000 opens the invalid-certificate screen, and a 401
                                // that survived the token refresh returns to the welcome screen;
                                // any other code shows nothing.
                                switch (code) {
                                    case 1000:
                                        final Intent intent = new Intent(getApplicationContext(), InvalidCertificateActivity.class);
                                        startActivity(intent);
                                        break;
                                    case 401:
                                        final Intent intent2 = new Intent(getApplicationContext(), WelcomeActivity.class);
                                        startActivity(intent2);
                                        break;
                                }
                            }
                        });

        subscriptions.add(applianceSubscription);
    }

    /**
     * Validates the SelectedModelNumber extra, which onCardClick filled from the card's serial
     * number. A valid result saves the model for the jid and sets the model state to 1; an invalid
     * result sets it to 2. Completion and error both dismiss any reconnect dialog.
     */
    private void loadModelInformation() {

        final String modelNumber = launchIntent.getStringExtra("SelectedModelNumber");
        final String jid = launchIntent.getStringExtra("SelectedJid");

        Subscription modelInfoSubscription = ApplianceService.fetchModelInformation(modelNumber, new Subscriber<ModelInformation>() {
            @Override
            public void onCompleted() {
                dismissReconnectDialog();
            }

            @Override
            public void onError(Throwable e) {
                // Download failed
                int code = HttpManager.getInstance().getStatusCode(e);
                switch (code) {
                    case 1000:
                        final Intent intent = new Intent(DashboardActivity.this, InvalidCertificateActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target
                        // screen forward and closes the activities above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        // Clearing launchIntent and the timer ends the selection. For any other
                        // error code, the timer keeps running and later shows the timeout dialog.
                        DashboardActivity.this.launchIntent = null;
                        DashboardActivity.this.cancelTimeout();
                        break;
                    case 401:
                        final Intent intent2 = new Intent(DashboardActivity.this, WelcomeActivity.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent2);
                        DashboardActivity.this.launchIntent = null;
                        DashboardActivity.this.cancelTimeout();
                        break;
                }

                dismissReconnectDialog();
            }

            @Override
            public void onNext(ModelInformation modelInformation) {
                if (modelInformation.valid) { // valid model number

                    ApplianceService.saveApplianceModel(jid, modelNumber);

                    setModelState(1);

                } else {
                    setModelState(2);
                }
            }
        });

        subscriptions.add(modelInfoSubscription);

    }

    /**
     * Stops notification broadcasts, then builds launchIntent from the card. An unavailable card
     * opens its screen directly. An empty serial number goes to model-number entry. Otherwise the
     * appliance's stored properties are cleared and the cache and model checks begin.
     */
    @Override
    public void onCardClick(View view, int pos) {

        lastMessage = "";
        unregisterNotificationReceiver();
        DashboardItem item = applianceAdapter.getItem(pos);
        String serialNumber = "";

        if ("0e".equalsIgnoreCase(ApplianceManager.getInstance().getTypeCode(item.applianceId))) {
            // This literal is never empty, so type-0e cards take the selection path, and
            // beginApplianceSelection skips their model lookup.
            serialNumber = "FAKEMODEL";
        } else {
            serialNumber = ApplianceManager.getInstance().getSerialNumberFor(item.applianceId);
        }

        launchIntent = new Intent();

        launchIntent.putExtra("SelectedJid", item.applianceId);
        launchIntent.putExtra("SelectedPresence", item.status);
        launchIntent.putExtra("SelectedTheme", item.themeRes);
        launchIntent.putExtra("SelectedColor", item.colorRes);
        launchIntent.putExtra("SelectedModelNumber", serialNumber);
        launchIntent.putExtra("SourceActivity", "DashboardActivity");
        launchIntent.putExtra("DestinationActivity", applianceAdapter.getItem(pos).activityClass.getName());
        // Only the exact status "unavailable" skips the selection; any other value, including
        // "available", needs a cache reply first.
        if (item.status.equals("unavailable")) {

            launchIntent.setClass(DashboardActivity.this, applianceAdapter.getItem(pos).activityClass);
            startActivity(launchIntent);
            launchIntent = null;

        } else {

            if (serialNumber.equals("")) {

                launchIntent.setClass(this, CommissioningCheckModelNumberActivity.class);
                startActivity(launchIntent);
                launchIntent = null;
            } else {

                ApplianceManager.getInstance().clearPropertiesFor(item.applianceId);
                beginApplianceSelection();
            }
        }
    }

    /**
     * notificationDialog belongs to this instance. While one dialog is
     * showing, further messages are not displayed.
     */
    public void showMessageDialog(String message) {

        if (notificationDialog == null) {
            notificationDialog = new MessageDialog(DashboardActivity.this, getString(R.string.app_name),
                    message, getString(R.string.popup_button_OK), new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    // Dismissing through OK also resets lastMessage and clears system
                    // notifications.
                    dismissNotificationDialog();
                }
            });

            notificationDialog.showDirectly();
        }
    }

    /**
     * Sets scanReady regardless of isShowing, which lets dismissReconnectDialog call startScan
     * again.
     */
    @Override
    public void onRefreshChanged(boolean isShowing) {
        scanReady = true;
    }

    /**
     * Sends the user to the home screen instead of finishing, so the dashboard stays in its task.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        readScreenSize();

        if (savedInstanceState != null) {

            // A recreated activity whose XMPP link is down marks the connection as pending, so
            // onResume shows the reconnect dialog until a roster update arrives.
            if (!XmppManager.getInstance().isConnected()) {
                // Enter connection pending state
                connectPending = true;
            }
        }

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            String notificationMessage = bundle.getString("notificationMessage");

            // A notification message at launch restarts the app through the splash screen in a
            // fresh task. finish only schedules the close, so the setup below still runs for this
            // instance.
            if (null != notificationMessage) {
                Intent newIntent = new Intent(this, SplashActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                newIntent.putExtra("notificationMessage", notificationMessage);
                startActivity(newIntent);
                finish();
            }
        }

        setContentView(R.layout.activity_dashboard);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle("");
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.dashboard_title_text);
        // Dev signifier
        if (!EndpointConfig.isProduction()) {
            toolbar.setLogo(R.drawable.ic_field_badge);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorHaierTopLevel)));

        RecyclerView rView = (RecyclerView) findViewById(R.id.listCardAppliance);
        applianceAdapter = new DashboardAdapter(this);
        applianceAdapter.setOnCardClickListener(this);
        // With no item animator, notifyDataSetChanged rebinds the cards without change animations.
        rView.setItemAnimator(null);
        rView.setAdapter(applianceAdapter);
        rView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.addCardAppliance).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // From API 27 on, commissioning opens only after both location permissions are
                // granted; earlier versions open it directly.
                if (Build.VERSION.SDK_INT >= 27) { // Check permissions
                    checkLocationPermission();
                } else {
                    openCommissioning();
                }
            }
        });

        // Makes the first poll tick fill card text from ApplianceManager.
        needsRefresh = true;

        // The runnable reposts itself through the pollRunnable field.
        // MainThreadHelper.removeAllCallbacks in onPause breaks the chain, and onResume starts it
        // again.
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                refreshCards();
                MainThreadHelper.postDelayed(pollRunnable, pollIntervalMs);
            }
        };

        // Posted one second after a cache reply. It replaces the adapter's items only when
        // isCardListChanged reports a different set of appliance ids.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if (applianceAdapter != null) {

                    ArrayList<DashboardItem> list = buildApplianceList();

                    if (isCardListChanged(list)) {
                        applianceAdapter.setItems(list);
                    }
                }
            }
        };

        // These extras are read only here; onNewIntent does not read them again.
        fromCommissioning = getIntent().getBooleanExtra("fromCommissioning", false);
        fromCommissioningOops = getIntent().getBooleanExtra("fromCommissioningOops", false);

        String message = getIntent().getStringExtra("notification");

        if (message != null) {
            // Show the notification anyway
            showMessageDialog(message);
        }

        if (erdKeys.isEmpty()) {
            erdKeys.add("0x0007");
            erdKeys.add("0x7a00");
            erdKeys.add("0x7a01");
            erdKeys.add("0x7a02");
            erdKeys.add("0x7a0f");
            erdKeys.add("0xd006");
            erdKeys.add("0x4024");
            erdKeys.add("0x4020");
        }

        // Asks ZoneManager to refresh while the dashboard is being created.
        ZoneManager.getInstance().refresh();

        String user_country_info = DataManager.LoadDataFromLocal(DashboardActivity.this, "user_country_information");

        // The literal "null" and the empty string are handled like US; US and CA get the same
        // texts, and every other country gets the EU variants.
        if (user_country_info.equalsIgnoreCase("US") || user_country_info.equalsIgnoreCase("") || user_country_info.equalsIgnoreCase("null")) {
            oopsMessage = getString(R.string.popup_error_no_cache);
            connectivityMessageRes = R.string.popup_connectivity_contents;
        } else if (user_country_info.equalsIgnoreCase("CA")) {
            oopsMessage = getString(R.string.popup_error_no_cache);
            connectivityMessageRes = R.string.popup_connectivity_contents;
        } else {
            oopsMessage = getString(R.string.popup_error_no_cache_EU);
            connectivityMessageRes = R.string.popup_connectivity_contents_eu;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // When the activity is destroyed, we can be sure that we don't need to listen for any messages.
        super.onDestroy();
        // Nulling the adapter makes later refreshCards, refreshRunnable or list completions skip
        // their card work.
        applianceAdapter = null;
        ConnectionManager.getInstance().removeListener(connectionListener3);
        xmppListener = null;
        pollRunnable = null;
        unregisterNotificationReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // setIntent makes getIntent return this intent from now on.
        setIntent(intent);

        if (intent.getExtras() != null) {

            String notificationMessage = intent.getExtras().getString("notificationMessage");

            // An activity that is already running shows the message in a dialog; onCreate instead
            // routes it through the splash screen.
            if ((null != notificationMessage) && !notificationMessage.isEmpty()) {
                showMessageDialog(notificationMessage);
            }
        }

        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent settings = new Intent(this, SettingsMainActivity.class);
            startActivity(settings);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        // Removing all main-thread callbacks stops pollRunnable and any pending refreshRunnable
        // before the listener and Rx work are cancelled.
        MainThreadHelper.removeAllCallbacks();
        XmppManager.getInstance().removeListener(xmppListener);
        dismissOopsDialog();
        cancelTimeout();
        subscriptions.clear();
        stopScan();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array, such as when the request is interrupted, opens neither
                // commissioning nor the denied dialog.
                if (grantResults.length > 0) {

                    // Check permissions to see if they were granted
                    boolean granted = true;

                    for (int i = 0; i < permissions.length; i++) {
                        if (permissions[i].equals("android.permission.ACCESS_COARSE_LOCATION") || (permissions[i].equals("android.permission.ACCESS_FINE_LOCATION"))) {
                            granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                        }
                    }

                    if (granted) {
                        openCommissioning();
                    } else {
                        MaterialDialog dialog = buildPermissionDeniedDialog();
                        dialog.show();
                    }
                }
                break;
            default:
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume reloads the appliance list and restarts polling and XMPP events that onPause
        // stopped.
        loadApplianceList();
        MainThreadHelper.postDelayed(pollRunnable, pollIntervalMs);
        XmppManager.getInstance().addListener(xmppListener);

        // A pending connection or a return from commissioning shows the reconnect dialog, unless
        // the connectivity dialog is showing or a reconnect dialog is already up.
        // fromCommissioningOops is used once and then cleared.
        boolean noConnection = connectPending || fromCommissioning || fromCommissioningOops;

        if (noConnection) {
            fromCommissioningOops = false;
            if ((connectivityDialog == null || !connectivityDialog.isShowing()) && reconnectDialog == null) {
                reconnectDialog = new ContextBoundDialog(DashboardActivity.this, getString(R.string.popup_reconnecting), getString(R.string.popup_reconnecting_contents));
                reconnectDialog.show();
            }
        }

        // fromCommissioning stays true until the first roster update, so every resume before that
        // connects again with the stored credentials.
        if (fromCommissioning) {

            // connect xmpp

            connectXmppDirectly();

        } else {

            // When the connection is already up, a cache request to all appliances refreshes their
            // data without waiting for a roster update.
            if (XmppManager.getInstance().isConnected()) {
                XmppManager.getInstance().requestCacheToAll();
            }
        }

        ConnectionManager.getInstance().addListener(connectionListener3);
        registerNotificationReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void setTitle(CharSequence title) {
        // Routes titles to the custom toolbar's TextView, so it works only after onCreate has set
        // the toolbar.
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(title);
    }

    /**
     * The last notification text shown; an empty string means none, and the receiver compares
     * incoming messages against it.
     */
    private String lastMessage = "";

    /**
     * Holds the Rx subscriptions for the list load and model lookup; onPause and the selection
     * timeout clear it.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    /**
     * Dialog work is posted to the UI thread. On reconnect it closes the connectivity dialog and
     * shows the reconnect dialog if connected is still false when the posted code runs; on
     * disconnect it closes the reconnect dialog, shows the connectivity dialog and drops the XMPP
     * link.
     */
    final ConnectionListener connectionListener3 = new ConnectionListener() {

        @Override
        public void onNetworkConnected(NetworkState networkState) {

            DashboardActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connectivityDialog != null && connectivityDialog.isShowing()) {
                        connectivityDialog.dismiss();
                    }

                    if (reconnectDialog == null && !connected) {
                        reconnectDialog = new ContextBoundDialog(DashboardActivity.this, getString(R.string.popup_reconnecting), getString(R.string.popup_reconnecting_contents));
                        reconnectDialog.show(); //after  disconnetion, it will enter this logic.
                    }
                }
            });

            connected = true;

        }

        @Override
        public void onNetworkDisconnected(NetworkState networkState) {

            DashboardActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    DashboardActivity.this.dismissReconnectDialog();

                    if (connectivityDialog == null
                            || !connectivityDialog.isShowing()) {

                        connectivityDialog = new MessageDialog(DashboardActivity.this, R.string.popup_connectivity, connectivityMessageRes, R.string.popup_connectivity_OK, new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                            }
                        });
                        connectivityDialog.show();
                    }
                }
            });

            XmppManager.getInstance().disconnect();

            connected = false;
        }
    };
    /**
     * Bits 0 and 1 hold the model result, and bits 2 and 3 hold the destination state;
     * beginApplianceSelection resets the value to 0 for each selection.
     */
    private int stateFlags;

    /**
     * Ties the location permission request to its handling in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 2000;

    private Runnable refreshRunnable;
    private final int stateDone = 0x4;
    private final int stateDestination = 0x8;
    /**
     * Non-null only while a selection timeout is armed; cancelTimeout cancels it and sets it back
     * to null.
     */
    private Timer timeoutTimer;
    /**
     * Built by onCardClick and used by the selection flow; navigation or the error paths set it
     * back to null.
     */
    private Intent launchIntent;


    /**
     * An invalid-certificate error opens that screen, and a NO_CACHE error redraws the cards on
     * the UI thread. Every error also dismisses the reconnect dialog.
     */
    private XmppListener xmppListener = new XmppListener() {

        @Override
        public void onError(XmppError error) {

            if (error.getCode() == XmppError.INVALID_CERTIFICATE) {
                Intent intent = new Intent(DashboardActivity.this, InvalidCertificateActivity.class);
                startActivity(intent);
            } else if (error.getCode() == XmppError.NO_CACHE) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        needsRefresh = true;
                        refreshCards();
                    }
                });
            }

            dismissReconnectDialog();
        }

        @Override
        public void onReceivedData(XmppDataResponse responseData) {
            // Cache replies are checked first, so they never reach the publish branch; each one
            // marks the cards dirty and schedules a card-list rebuild.
            if (responseData.getUri().contains("cache")) {
                cacheReceived = true;
                needsRefresh = true;

                MainThreadHelper.removeCallbacks(refreshRunnable);
                // Removing the callback before posting again delays the rebuild: replies at 0, 0.5
                // and 0.8 seconds give one rebuild at 1.8 seconds.
                MainThreadHelper.postDelayed(refreshRunnable, 1000);

                // When the cache of the selected appliance arrives, mark the destination as reached
                if (selectedJid.equals(responseData.getJid())) {
                    selectedJid = "";
                    setDestinationState(4);
                }
            } else if (responseData.getMethod().toLowerCase().equals("publish")) {

                // Check to see if the keys exist, and if they do, just refresh the dashboard
                if (erdKeys.contains(responseData.getErdKey())) {
                    needsRefresh = true;
                }
            }

            dismissReconnectDialog();
        }

        @Override
        public void onRosterUpdated(final ArrayList<XmppRosterResponse> rosterResponses) {

            // A roster update means the connection is up, so the pending flag that triggers the
            // reconnect dialog in onResume is cleared.
            if (connectPending) {
                connectPending = false;
            }

            XmppManager.getInstance().requestCacheToAll();

            // Presence changes and the redraw run on the UI thread, because the adapter's items
            // are changed there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePresence(rosterResponses);
                    refreshCards();
                }
            });

            if (fromCommissioning) {

                if (XmppManager.getInstance().isConnected()) {
                    XmppManager.getInstance().requestCacheToAll();
                }

                // Clearing the flag stops later resumes from reconnecting with stored credentials.
                fromCommissioning = false;
            }

            dismissReconnectDialog();
        }
    };
}
