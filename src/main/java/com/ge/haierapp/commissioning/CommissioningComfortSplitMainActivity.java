package com.ge.haierapp.commissioning;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.ge.commonframework.dataModel.WifiNetworkInfo;
import com.ge.commonframework.https.HttpManager;
import com.ge.commonframework.https.HttpsAsyncSocket;
import com.ge.commonframework.https.HttpsListener;
import com.ge.commonframework.https.HttpsResponse;
import com.ge.commonframework.https.jsonstructure.ApplianceProvisioningToken;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.systemUtility.NetworkUtils;
import com.ge.commonframework.xmlParsers.NetworkListXmlParserHandler;
import com.ge.commonframework.xmlParsers.SingleDataXmlParserHandler;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppError;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.haierapp.HaierAppApplication;
import com.ge.haierapp.InvalidCertificateActivity;
import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.WelcomeActivity;
import com.ge.haierapp.applianceUi.dashboard.DashboardActivity;
import com.ge.haierapp.base.AnalyticsTracker;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.fragments.ApplianceInfoFragment;
import com.ge.haierapp.commissioning.fragments.CaptouchStep1Fragment;
import com.ge.haierapp.commissioning.fragments.ApPasswordFragment;
import com.ge.haierapp.commissioning.fragments.ConnectedFragment;
import com.ge.haierapp.commissioning.fragments.ConnectingFragment;
import com.ge.haierapp.commissioning.fragments.ConnectionFailedFragment;
import com.ge.haierapp.commissioning.fragments.GeNetworkFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkListFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkPasswordFragment;
import com.ge.haierapp.commissioning.fragments.OtherNetworkFragment;
import com.ge.haierapp.commissioning.fragments.ShowMeHowFragment;
import com.ge.haierapp.commissioning.fragments.SplitAcSetupFragment;
import com.ge.haierapp.commissioning.fragments.WelcomeFragment;
import com.ge.haierapp.commissioning.fragments.WrongPasswordFragment;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.ViewUtility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.InputSource;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class CommissioningComfortSplitMainActivity extends FragmentActivity implements CommissioningView {

    private final int stepOops = -2;
    private final int stepDashboard = -1;
    private final String moduleSsidPrefix = "GE_MODULE_";
    private Subscription provisioningSubscription;
    private Subscription connectivitySubscription;
    public ArrayList<WifiNetworkInfo> networkList = null;
    private FragmentManager fragmentManager = getSupportFragmentManager();
    private Fragment currentFragment;
    private int currentStep = 0;
    private String aptToken = "";
    private Boolean paused = false;
    private String moduleSsid = "";
    private String apPassword = "";
    private String selectedSsid = "";
    private Thread macThread;
    private Thread networksThread;
    private Thread chooseNetworkThread;
    private Thread sendAptThread;
    private String moduleJid = "";
    private String passphrase = "";
    private String securityMode = "";
    private Timer timer;
    private boolean xmppStarted = false;
    private int xmppRetryCount = 0;

    private int progressStep = 0;
    private Runnable wifiCheckTask;
    private ConnectivityMonitor connectivityMonitor;
    private SsidMonitor ssidMonitor;
    private ConnectivityManager connectivityManager;
    private XmppListener xmppListener = new XmppListener() {

        @Override
        public void onRosterUpdated(ArrayList<XmppRosterResponse> data) {
            // Update progress step if waiting for roster response
            if (progressStep == 7) {
                setProgressStep(8);
            }
            String macId = DataManager.LoadDataFromLocal(getBaseContext(), "macid");
            moduleFound = false;
            moduleAvailable = false;
            for (XmppRosterResponse presence : data) {
                String jid = presence.getJid();
                String state = presence.getPresence();
                if (jid.contains(macId.toLowerCase())) {
                    moduleFound = true;
                    if (state.equals("available")) {
                        moduleAvailable = true;

                        // Request appliance cache and stop the connection timer
                        XmppManager.getInstance().requestCache(jid);
                        setProgressStep(9);
                        moduleJid = jid;

                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedData(XmppDataResponse data) {
            // Update progress step if waiting on cache response
            String jidFrom = data.getJid();
            String uriResource = data.getUri();

            if (jidFrom != null && !moduleJid.equals("") && moduleJid.equals(jidFrom) && uriResource.contains("cache")) {
                setProgressStep(10);
                resetRetryCount();
            }
        }

        @Override
        public void onError(XmppError error) {
            if (error.getCode() == XmppError.NO_CACHE) {
                AnalyticsTracker.getInstance().trackConnectionStep("Connecting_RequestCache", "ResponseError", error.getCode(), "", CommissioningSelectApplianceActivity.loadSelectedAppliance(getBaseContext()).toString());
                if (xmppRetryCount > 5) {
                    resetProgressStep();
                } else {
                    XmppManager.getInstance().requestCache(moduleJid);
                    xmppRetryCount++;
                }

            } else if (error.getCode() == XmppError.WRONG_APPLIANCE) {
                AnalyticsTracker.getInstance().trackConnectionStep("Connecting_ApplianceType", "Wrong_Appliance_" + CommissioningSelectApplianceActivity.loadSelectedAppliance(getBaseContext()).toString() + "_" + "N/A", Integer.MIN_VALUE, null, null);
                resetProgressStep();

            } else if (error.getCode() == XmppError.UNKNOWN_APPLIANCE) {
                AnalyticsTracker.getInstance().trackConnectionStep("Connecting_ApplianceType", "Unknown_Appliance", Integer.MIN_VALUE, null, null);
                if (xmppRetryCount > 2) {
                    resetProgressStep();
                } else {
                    XmppManager.getInstance().requestCache(moduleJid);
                    xmppRetryCount++;
                }

            } else if (getConnectionProgress() == 9) {
                AnalyticsTracker.getInstance().trackConnectionStep("Connecting_RequestCache", "ResponseError", error.getCode(), "", CommissioningSelectApplianceActivity.loadSelectedAppliance(getBaseContext()).toString());
            } else if (getConnectionProgress() == 7 && error.getCode() == XmppError.CONNECTION_FAILED) {
                AnalyticsTracker.getInstance().trackXmppError(error);
            }
        }

        private void resetProgressStep() {
            xmppRetryCount = 0;
            setProgressStep(11);
        }

        private void resetRetryCount() {
            if (xmppRetryCount > 0) {
                xmppRetryCount = 0;
            }
        }
    };
    boolean moduleFound;
    boolean moduleAvailable;
    private HttpsListener httpsListener = new HttpsListener() {

        @Override
        public void onReceivedMacAddress(HttpsResponse response) {
            if (currentStep == 8) {
                try {
                    String status = response.getStatusCode();
                    if (status.equals("200")) {
                        String mac;
                        stopMacThread();

                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        SAXParser parser = factory.newSAXParser();
                        SingleDataXmlParserHandler handler = new SingleDataXmlParserHandler();
                        handler.setTag("macid");

                        InputSource is = new InputSource(new StringReader(response.getData()));
                        parser.parse(is, handler);

                        mac = handler.getResult();
                        DataManager.StoreDataToLocal(getApplicationContext(), "macid", mac);

                        // Advance to the next progress step
                        setProgressStep(2);

                        if (!paused) {
                            if (currentFragment instanceof GeNetworkFragment) {
                                ((GeNetworkFragment) currentFragment).dismissReconnecting();
                            }
                            showNextStep();
                        }
                    }
                } catch (Exception e) {
                    handleCommissioningFailure();
                }
            }
        }

        @Override
        public void onError(HttpsResponse response) {
            if (currentStep == 8) {
                String status = response.getStatusCode();
                handleCommissioningFailure();
            }
            AnalyticsTracker.getInstance().trackResponse(response);
        }

        @Override
        public void onReceivedNetworkList(HttpsResponse response) {
            try {
                String status = response.getStatusCode();
                if (status.equals("200")) {
                    if (currentStep == 8) {
                        stopNetworksThread();
                        String responseData = response.getData();
                        String networkListData = stripInvalidXmlChars(responseData);
                        parseNetworkList(networkListData);

                        for (WifiNetworkInfo network : networkList) {
                        }

                        if (networkList.size() > 0) {
                            Thread.sleep(1000);
                            startMacThread();
                        }
                    } else if (currentStep == 11) {
                        stopNetworksThread();
                        String responseData = response.getData();
                        String networkListData = stripInvalidXmlChars(responseData);
                        parseNetworkList(networkListData);

                        for (WifiNetworkInfo network : networkList) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showModuleNetworks();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                handleCommissioningFailure();
            }
        }

        @Override
        public void onSendNetworkInformation(HttpsResponse response) {
            if (currentStep == 14) {
                try {
                    String status = response.getStatusCode();
                    if (status.equals("200")) {
                        stopChooseNetworkThread();
                        Thread.sleep(1000);
                        setProgressStep(4);
                        startSendAptThread();
                    }
                } catch (Exception e) {
                    handleCommissioningFailure();
                }
            }
        }

        @Override
        public void onSendApt(HttpsResponse response) {
            if (currentStep == 14) {
                closeHttpsCommunication();
                try {
                    String status = response.getStatusCode();
                    if (status.equals("200")) {
                        stopSendAptThread();
                        setProgressStep(6);
                        awaitApplianceOnline();
                    }
                } catch (Exception e) {
                    handleCommissioningFailure();
                }
            }
        }
    };
    private Runnable stepDelayTask;

    private void handleCommissioningFailure() {
        int failStep = 10;
        stopMacThread();
        stopNetworksThread();
        stopSendAptThread();
        switch (currentStep) {
            case 8:
                if (currentFragment instanceof GeNetworkFragment) {
                    ((GeNetworkFragment) currentFragment).dismissReconnecting();
                }
                failStep = 10;
                break;
            case 14:
                failStep = 16;
                break;
        }
        setProgressStep(0);
        showStep(failStep, true);
    }

    private void stopSendAptThread() {
        if (sendAptThread != null) {
            sendAptThread.interrupt();
            sendAptThread = null;
        }
    }

    class ChooseNetworkTask implements Runnable {
        @Override
        public void run() {
            try {
                Thread thisThread = Thread.currentThread();
                boolean httpsSent = false;
                int retryCount = 3;
                while (retryCount > 0 && thisThread == chooseNetworkThread) {
                    if (!httpsSent) {
                        String data = "<commissioningNetworksAvailableUriType><networks><ssid><![CDATA[" + selectedSsid + "]]></ssid><securityMode>" + securityMode + "</securityMode><passphrase><![CDATA[" + passphrase + "]]></passphrase></networks></commissioningNetworksAvailableUriType>";
                        // Send choose network
                        httpsSent = HttpsAsyncSocket.getInstance().sendHttpsRequest("POST", "chooseNetwork", apPassword, data);
                    }
                    if (httpsSent) {
                        break;
                    } else {
                        retryCount--;
                        Thread.sleep(1000);
                    }
                }
                if (!httpsSent && thisThread == chooseNetworkThread) {
                    handleCommissioningFailure();
                }
            } catch (Exception e) {
            }
        }
    }

    class NetworksTask implements Runnable {
        @Override
        public void run() {
            Thread thisThread = Thread.currentThread();
            boolean httpsSent = false;
            try {
                int retryCount = 3;
                while (retryCount > 0 && thisThread == networksThread) {
                    if (!httpsSent) {
                        // Get list of networks from web service
                        httpsSent = HttpsAsyncSocket.getInstance().sendHttpsRequest("GET", "networks", apPassword, "");
                    }
                    if (httpsSent) {
                        break;
                    } else {
                        retryCount--;
                        Thread.sleep(1000);
                    }
                }
                if (!httpsSent && thisThread == networksThread) {
                    handleCommissioningFailure();
                }
            } catch (Exception e) {
            }
        }
    }

    class SendAptTask implements Runnable {
        @Override
        public void run() {
            try {
                Thread thisThread = Thread.currentThread();
                boolean httpsSent = false;
                int retryCount = 3;
                while (retryCount > 0 && thisThread == sendAptThread) {
                    if (!httpsSent) {
                        String data = "<aptUriType><apt>" + DataManager.LoadDataFromLocal(getApplicationContext(), "apt") + "</apt></aptUriType>";
                        // Send the provisioning token to the web service
                        httpsSent = HttpsAsyncSocket.getInstance().sendHttpsRequest("POST", "sendAPT", apPassword, data);
                    }
                    if (httpsSent) {
                        break;
                    } else {
                        retryCount--;
                        Thread.sleep(1000);
                    }
                }
                if (!httpsSent && thisThread == sendAptThread) {
                    handleCommissioningFailure();
                }
            } catch (Exception e) {
            }
        }
    }

    class MacIdTask implements Runnable {

        @Override
        public void run() {
            Thread thisThread = Thread.currentThread();
            boolean httpsSent = false;
            try {
                int retryCount = 3;
                while (retryCount > 0 && thisThread == macThread) {
                    if (!httpsSent) {
                        httpsSent = HttpsAsyncSocket.getInstance().sendHttpsRequest("GET", "macid", apPassword, "");
                    }
                    if (httpsSent) {
                        break;
                    } else {
                        retryCount--;
                        Thread.sleep(1000);
                    }
                }
                if (!httpsSent && thisThread == macThread) {
                    handleCommissioningFailure();
                }
            } catch (Exception e) {
            }
        }
    }

    private void scheduleWifiCheck() {

        if (wifiCheckTask == null) {
            wifiCheckTask = new Runnable() {
                @Override
                public void run() {
                    String ssid = getCurrentSsid();
                    handleSsidChange(ssid);
                    if (currentFragment instanceof GeNetworkFragment) {
                        if (!((GeNetworkFragment) currentFragment).isNextEnabled()) {
                            MainThreadHelper.postDelayed(wifiCheckTask, 7000);
                        }
                    }
                }
            };
        }
        // Re-check the SSID every 7 seconds until the module network is found
        MainThreadHelper.removeCallbacks(wifiCheckTask);
        MainThreadHelper.postDelayed(wifiCheckTask, 7000);
    }

    private void cancelWifiCheck() {
        MainThreadHelper.removeCallbacks(wifiCheckTask);
        wifiCheckTask = null;
    }

    private void bindToModuleNetwork() {
        if (Build.VERSION.SDK_INT >= 21) {
                connectivityManager = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {

                    @TargetApi(21)
                    @Override
                    public void onAvailable(Network network) {
                        String currentSsid = getCurrentSsid();
                        if (currentSsid.contains(moduleSsidPrefix)) {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    }

                    @TargetApi(21)
                    @Override
                    public void onLost(Network network) {
                        if (this != null) {
                            ConnectivityManager.setProcessDefaultNetwork(null);
                            connectivityManager.unregisterNetworkCallback(this);
                        }
                    }
                });
        }
    }

    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) HaierAppApplication.getInstance().getSystemService(WIFI_SERVICE);
        String currentSSID = wifiManager.getConnectionInfo().getSSID();
        if (currentSSID == null) {
            currentSSID = "";
        }
        currentSSID = currentSSID.replace("\"", "");
        return currentSSID;
    }

    private void requestProvisioningToken() {
        provisioningSubscription =
            ApplianceService.getAuthToken()
            .flatMap(new Func1<String, Observable<ApplianceProvisioningToken>>() {
             @Override
             public Observable<ApplianceProvisioningToken> call(String authToken) {
                 return HttpManager.getInstance().requestApplianceProvisioningToken(authToken);
             }
            })
            .onErrorResumeNext(new Func1<Throwable, Observable<ApplianceProvisioningToken>>() {
                 @Override
                 public Observable<ApplianceProvisioningToken> call(Throwable throwable) {
                     int statusCode = HttpManager.getInstance().getStatusCode(throwable);
                     if (statusCode == 401) {
                         return ApplianceService.refreshToken().flatMap(
                             new Func1<String, Observable<ApplianceProvisioningToken>>() {
                                 @Override
                                 public Observable<ApplianceProvisioningToken> call(String authToken) {
                                     return HttpManager.getInstance().requestApplianceProvisioningToken(authToken);
                                 }
                             });
                     }
                     return Observable.error(throwable);
                 }
             })
             .subscribeOn(rx.schedulers.Schedulers.io())
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe(new Observer<ApplianceProvisioningToken>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            int actual = HttpManager.getInstance().getStatusCode(e);
                            if (actual == 1000) {
                                Intent intent = new Intent(getApplicationContext(), InvalidCertificateActivity.class);
                                startActivity(intent);
                            } else if (actual == 401) {
                                Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                                startActivity(intent);
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentFragment instanceof WelcomeFragment) {
                                            ((WelcomeFragment)currentFragment).showPopup();
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onNext(ApplianceProvisioningToken provisioningToken) {
                            DataManager.StoreDataToLocal(getApplicationContext(), "apt", provisioningToken.apt);
                            aptToken = provisioningToken.apt;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentFragment instanceof WelcomeFragment) {
                                        ((WelcomeFragment)currentFragment).setNextEnabled(true);
                                    }
                                }
                            });
                        }
                    });
    }

    private void registerConnectivityReceiver(Observer<Integer> observer) {
        if (connectivityMonitor == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            connectivityMonitor = new ConnectivityMonitor(intentFilter);

            connectivitySubscription = Observable.create(connectivityMonitor)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    // Removes characters that are not valid in XML so the SAX parser can read the response
    private String stripInvalidXmlChars(String inputData) {
        final String xml10pattern = "[^\\u0009\\u000A\\u000D -\\uD7FF\\uE000-\\uFFFD\\u10000-\\u10FFF]+";

        final String pattern = xml10pattern;
        final Pattern XML_PATTERN = Pattern.compile(pattern);
        Matcher matcher = XML_PATTERN.matcher(inputData);
        String outputData = matcher.replaceAll("");

        return outputData;
    }

    private void parseNetworkList(String xmlString) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            NetworkListXmlParserHandler handler = new NetworkListXmlParserHandler();

            InputSource is = new InputSource(new StringReader(xmlString));

            parser.parse(is, handler);

            networkList = handler.getResult();

            for (WifiNetworkInfo network : networkList) {
            }
        } catch (Exception e) {
        }
    }

    private void handleSsidChange(final String ssid) {
        if (ssid.contains(moduleSsidPrefix)) {
            setModuleSsid(ssid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment instanceof GeNetworkFragment) {
                        ((GeNetworkFragment) currentFragment).setNextEnabled(true);

                        bindToModuleNetwork();
                    }
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment instanceof GeNetworkFragment) {
                        ((GeNetworkFragment) currentFragment).setNextEnabled(false);
                        scheduleWifiCheck();
                    }
                }
            });
        }
    }

    private void stopChooseNetworkThread() {
        if (chooseNetworkThread != null) {
            chooseNetworkThread.interrupt();
            chooseNetworkThread = null;
        }
    }

    private void stopMacThread() {
        if (macThread != null) {
            macThread.interrupt();
            macThread = null;
        }
    }

    private void stopNetworksThread() {
        if (networksThread != null) {
            networksThread.interrupt();
            networksThread = null;
        }
    }

    private void startSendAptThread() {
        setProgressStep(5);
        sendAptThread = new Thread(new SendAptTask());
        sendAptThread.start();
    }

    @Override
    public void showConnectionFailed(int delayMillis) {
        if (delayMillis == 0) {
            showStep(16, true);
        } else {
            showStepAfterDelay(16, true, delayMillis);
        }
    }

    @Override
    public void showStep(int stepId, boolean forward) {
        Fragment fragment = createStep(stepId);
        int enter = -1;
        int exit = -1;
        if (forward) {
            enter = R.anim.slide_in_left;
            exit = R.anim.slide_out_left;
        } else {
            enter = R.anim.slide_in_right;
            exit = R.anim.slide_out_right;
        }
        try {
            fragmentManager.beginTransaction()
                .setCustomAnimations(enter, exit)
                .replace(R.id.fragment_container, fragment)
                .commit();
            currentFragment = fragment;
            currentStep = stepId;
        } catch (Exception e) {
        }
    }

    public void showStepAfterDelay(final int step, final boolean enabled, final int delayInMilliseconds) {
        // Cancel existing execution if it exists
        MainThreadHelper.removeCallbacks(stepDelayTask);

        stepDelayTask = new Runnable() {
            @Override
            public void run() {
                CommissioningComfortSplitMainActivity.this.showStep(step, enabled);
            }
        };

        MainThreadHelper.postDelayed(stepDelayTask, delayInMilliseconds);
    }

    @Override
    public void setApPassword(String password) {
        apPassword = password;
    }

    public void registerSsidReceiver(Observer<String> observer) {
        if (ssidMonitor == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            ssidMonitor = new SsidMonitor(intentFilter);

            provisioningSubscription = Observable.create(ssidMonitor)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    public class ConnectivityMonitor implements Observable.OnSubscribe<Integer> {

        private BroadcastReceiver receiver;
        private IntentFilter filter;

        public ConnectivityMonitor(IntentFilter filter) {
            this.filter = filter;
        }

        public void unregisterReceiver() {
            CommissioningComfortSplitMainActivity.this.unregisterReceiver(receiver);
        }

        @Override
        public void call(final Subscriber<? super Integer> subscriber) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int status = 2;
                    String connectivity = NetworkUtils.getConnectionDescription(context);
                    if ("Wifi enabled".equals(connectivity)) {
                        status = 0;
                    } else if ("Mobile data enabled".equals(connectivity)) {
                        status = 1;
                    } else {
                        status = 2;
                    }
                    subscriber.onNext(status);

                }
            };
            CommissioningComfortSplitMainActivity.this.registerReceiver(receiver, filter);
        }
    }

    public class SsidMonitor implements Observable.OnSubscribe<String> {
        private BroadcastReceiver receiver;
        private IntentFilter filter;

        public SsidMonitor(IntentFilter filter) {
            this.filter = filter;
        }

        public void unregisterReceiver() {
            CommissioningComfortSplitMainActivity.this.unregisterReceiver(receiver);
        }

        @Override
        public void call(final Subscriber<? super String> subscriber) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String ssid = "";
                    String connectivity = NetworkUtils.getConnectionDescription(context);
                    if ("Wifi enabled".equals(connectivity)) {
                        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                        ssid = wifiManager.getConnectionInfo().getSSID();
                        if (ssid == null) {
                            ssid = "";
                        }
                        ssid = ssid.replace("\"", "");
                    }
                    subscriber.onNext(ssid);
                }
            };
            CommissioningComfortSplitMainActivity.this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void showConnected(int delayMillis) {
        if (delayMillis == 0) {
            showStep(15, true);
        } else {
            showStepAfterDelay(15, true, delayMillis);
        }
    }

    @Override
    public void showPreviousStep() {
        int goBackToStep = currentStep - 1;
        switch (currentStep) {
            case 7:
                goBackToStep = 5;
                break;
            case 9:
                goBackToStep = 8;
                break;
            case 11:
                setProgressStep(0);
                goBackToStep = 8;
                break;
            case 13:
                goBackToStep = 11;
                break;
        }
        showStep(goBackToStep,false);
    }

    @Override
    public void setHomeSsid(String data) {
        selectedSsid = data;
    }

    public Fragment createStep(int stepId) {
        TrackedFragment fragment = null;
        switch (stepId) {
            case 1:
                fragment = new WelcomeFragment();
                break;
            case 2:
                fragment = SplitAcSetupFragment.newInstance(0);
                break;
            case 3:
                fragment = SplitAcSetupFragment.newInstance(1);
                break;
            case 4:
                fragment = SplitAcSetupFragment.newInstance(2);
                break;
            case 5:
                fragment = new ApplianceInfoFragment();
                break;
            case 6:
                fragment = new CaptouchStep1Fragment();
                break;
            case 7:
                fragment = new ApPasswordFragment();
                break;
            case 8:
                fragment = new GeNetworkFragment();
                break;
            case 9:
                fragment = new ShowMeHowFragment();
                break;
            case 10:
                fragment = new WrongPasswordFragment();
                break;
            case 11:
                fragment = new HomeNetworkListFragment();
                break;
            case 12:
                fragment = new HomeNetworkPasswordFragment();
                break;
            case 13:
                fragment = new OtherNetworkFragment();
                break;
            case 14:
                fragment = new ConnectingFragment();
                break;
            case 15:
                fragment = new ConnectedFragment();
                break;
            case 16:
                fragment = new ConnectionFailedFragment();
                break;
        }
        return fragment;
    }

    @Override
    public String getProvisioningToken() {
        return aptToken;
    }

    @Override
    public void setHomePassphrase(String data) {
        passphrase = data;
    }

    @Override
    public void watchConnectivity() {
        registerConnectivityReceiver(
                new Observer<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        if (integer == 0 || integer == 1) {
                            requestProvisioningToken();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentFragment instanceof WelcomeFragment) {
                                        ((WelcomeFragment)currentFragment).showPopup();
                                    }
                                }
                            });
                        }
                        stopWatchingConnectivity();
                    }
                }
        );
    }

    public void setProgressStep(int stepId) {
        progressStep = stepId;
        if (currentStep == 14) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentFragment instanceof ConnectingFragment) {
                        ((ConnectingFragment)currentFragment).updateProgress(progressStep);
                    }
                }
            });
        }
    }

    @Override
    public void setHomeSecurityMode(String data) {
        securityMode = data;
    }

    public void setModuleSsid(String ssid) {
        moduleSsid = ssid;
    }

    @Override
    public int getConnectionProgress() {
        return progressStep;
    }

    @Override
    public void checkModelNumber(String modelNumber) {

    }

    @Override
    public void showNextStep() {
        int backToStep = -10;

        switch (currentStep) {
            case 1:
                backToStep = currentStep + 1;
                break;
            case 2:
                backToStep = currentStep + 1;
                break;
            case 3:
                backToStep = currentStep + 1;
                break;
            case 4:
                backToStep = currentStep + 1;
                break;
            case 5:
                backToStep = currentStep + 2;
                break;
            case 6:
                backToStep = currentStep + 1;
                break;
            case 7:
                backToStep = currentStep + 1;
                break;
            case 8:
                backToStep = 11;
                break;
            case 9:
                backToStep = currentStep + 1;
                break;
            case 10:
                backToStep = 7;
                break;
            case 11:
                backToStep = currentStep + 1;
                break;
            case 12:
                backToStep = 14;
                break;
            case 13:
                backToStep = currentStep + 1;
                break;
            case 14:
                backToStep = currentStep + 1;
                break;
            case 15:
                backToStep = stepDashboard;
                break;
            case 16:
                backToStep = stepOops;
                break;
            default:
                backToStep = currentStep + 1;
                break;
        }

        if (backToStep == stepDashboard) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else if (backToStep == stepOops) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.putExtra("fromCommissioningOops", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            showStep(backToStep,true);
        }
    }

    @Override
    public void sendHomeNetwork() {
        setProgressStep(3);
        chooseNetworkThread = new Thread(new ChooseNetworkTask());
        chooseNetworkThread.start();
    }

    @Override
    public void stopFetchingProvisioningToken() {
        if (provisioningSubscription != null) {
            provisioningSubscription.unsubscribe();
        }
        provisioningSubscription = null;
    }

    @Override
    public void awaitApplianceOnline() {
        // Now connected to internet. Try connecting to Appliance Server
        registerConnectivityReceiver(
                new Observer<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        // Start XMPP connection
                        if (!xmppStarted) {
                            xmppStarted = true;
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String credential = DataManager.LoadDataFromLocal(getBaseContext(), "xmppCredential");
                                        JSONObject jsonResponse = (JSONObject) new JSONTokener(credential).nextValue();
                                        String jid = jsonResponse.getString("jid");
                                        String password = jsonResponse.getString("jidPassword");
                                        String xmppAddress = jsonResponse.getString("xmppAddress");
                                        Integer xmppPort = Integer.parseInt(jsonResponse.getString("xmppPort"));

                                        addXmppListener();

                                        XmppManager.getInstance().connect(jid, password, xmppAddress, xmppPort);
                                        setProgressStep(7);

                                        // Stop waiting for the appliance after the timeout
                                        timer = new Timer();
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                int currentStep = progressStep;

                                                if (currentStep == 8) {
                                                    AnalyticsTracker.getInstance().trackRosterCheck(moduleFound, moduleAvailable);

                                                } else if (currentStep == 7) {
                                                    AnalyticsTracker.getInstance().trackXmppError(null);
                                                }
                                                setProgressStep(12);
                                                XmppManager.getInstance().removeListener(xmppListener);
                                            }
                                        }, 180000); // 3 minutes

                                    } catch (Exception e) {

                                    }
                                }
                            }, 80000); // 1 minute, 20 seconds
                        }
                    }
                }
        );
    }

    @Override
    public void stopWatchingConnectivity() {
        connectivitySubscription.unsubscribe();
        if (connectivityMonitor != null) {
            connectivityMonitor.unregisterReceiver();
            connectivityMonitor = null;
        }
    }

    @Override
    public void stopListeningToChatServer() {
        XmppManager.getInstance().removeListener(xmppListener);
    }

    @Override
    public String getHomeSecurityMode() {
        return securityMode;
    }

    @Override
    public void requestModuleNetworks() {
        setProgressStep(1);
        requestModuleNetworksAgain();
    }

    @Override
    public void watchWifiForModule() {
        registerSsidReceiver(
                new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onNext(String ssid) {
                        handleSsidChange(ssid);
                    }
                }
        );
        scheduleWifiCheck();
    }

    @Override
    public void stopWatchingWifi() {
        if (ssidMonitor != null) {
            ssidMonitor.unregisterReceiver();
            ssidMonitor = null;
        }
        stopFetchingProvisioningToken();
        cancelWifiCheck();
    }

    @Override
    public void showModuleNetworks() {
        if (networkList != null ) {
            ArrayList<WifiNetworkInfo> networkListCopy = (ArrayList<WifiNetworkInfo>)networkList.clone();
            networkListCopy.add(new WifiNetworkInfo("Other", "Disabled"));

            if (currentFragment instanceof HomeNetworkListFragment) {
                ((HomeNetworkListFragment)currentFragment).showNetworks(networkListCopy);
            }
        }
    }

    @Override
    public void requestModuleNetworksAgain() {
        // Start networks thread
        networksThread = new Thread(new NetworksTask());
        networksThread.start();
    }

    @Override
    public void resetConnectionProgress() {
        setProgressStep(0);
        xmppStarted = false;
    }

    @Override
    public void onBackPressed() {
        switch (currentStep) {
            case 1:
                super.onBackPressed();
                break;
            case 8:
                showPreviousStep();
                break;
            case 9:
                if (currentFragment instanceof ShowMeHowFragment) {
                    ((ShowMeHowFragment)currentFragment).goBack();
                }
                break;
            case 10:
            case 14:
            case 15:
            case 16:
                break;
            default:
                showPreviousStep();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        ViewUtility.applyTo(this);
        setContentView(R.layout.activity_commissioning_fridge_captouch_main);
        addHttpsListener();
        showNextStep();
    }

    @Override
    protected void onDestroy() {
        removeHttpsListener();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    public void addXmppListener() {
        XmppManager.getInstance().addListener(xmppListener);
    }

    public void addHttpsListener() {
        HttpsAsyncSocket.getInstance().addListener(httpsListener);
    }

    public void removeHttpsListener() {
        HttpsAsyncSocket.getInstance().removeListener();
    }

    public void closeHttpsCommunication() {
        HttpsAsyncSocket.getInstance().closeCommunication();
    }

    public void startMacThread() {
        macThread = new Thread(new MacIdTask());
        macThread.start();
    }

}
