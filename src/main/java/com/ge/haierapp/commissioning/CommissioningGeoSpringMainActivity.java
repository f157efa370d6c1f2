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
import com.ge.commonframework.https.jsonstructure.ModelInformation;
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
import com.ge.haierapp.commissioning.fragments.CaptouchStep1Fragment;
import com.ge.haierapp.commissioning.fragments.ConnectedFragment;
import com.ge.haierapp.commissioning.fragments.ConnectingFragment;
import com.ge.haierapp.commissioning.fragments.ConnectionFailedFlashFragment;
import com.ge.haierapp.commissioning.fragments.ConnectionFailedSolidFragment;
import com.ge.haierapp.commissioning.fragments.GeNetworkFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkListFragment;
import com.ge.haierapp.commissioning.fragments.HomeNetworkPasswordFragment;
import com.ge.haierapp.commissioning.fragments.OtherNetworkFragment;
import com.ge.haierapp.commissioning.fragments.ShowMeHowFragment;
import com.ge.haierapp.commissioning.fragments.WelcomeFragment;
import com.ge.haierapp.commissioning.geospringFragments.ComfortStep2Fragment;
import com.ge.haierapp.commissioning.geospringFragments.ConnectionFailedFragment;
import com.ge.haierapp.commissioning.geospringFragments.GeoSpringWrongPasswordFragment;
import com.ge.haierapp.commissioning.geospringFragments.GeoSpringStep2Fragment;
import com.ge.haierapp.commissioning.geospringFragments.LedFlashingFragment;
import com.ge.haierapp.commissioning.geospringFragments.ModelNumberFragment;
import com.ge.haierapp.utils.ApplianceService;
import com.ge.haierapp.viewUtility.ViewUtility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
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
import rx.schedulers.Schedulers;

public class CommissioningGeoSpringMainActivity extends FragmentActivity implements CommissioningView {

    private final int timeoutMillis = 60000;
    private final int oopsStep = -2;
    private final int dashboardStep = -1;
    private final String modulePrefix = "GE_MODULE_";
    private Fragment currentFragment;
    private Timer xmppTimer;

    private FragmentManager fragmentManager = getSupportFragmentManager();
    private int currentStep = 0;

    private ConnectivityObservable connectivityReceiver;
    private Subscription connectivitySubscription;

    private String aptToken = "";
    private Subscription tokenSubscription;
    private Boolean activityPaused = false;

    private String moduleSsid = "";
    private String apPassword = "";
    private String networkSsid = "";
    private String applianceJid = "";
    private String networkPassphrase = "";
    private String securityMode = "";

    private String dialogTitle = "";
    private String dialogContent = "";

    private boolean connectRequested = false;
    private int retryCount = 0;
    private int progressStep = 0;
    private SsidObservable ssidObserver;

    private Runnable wifiCheckTask;
    private Runnable timeoutTask;
    private Runnable delayedStepTask;

    // Threads
    private Thread macRequestThread;
    private Thread networksRequestThread;
    private Thread chooseNetworkThread;
    private Thread aptThread;

    // Listeners
    private XmppListener xmppListener;
    private HttpsListener httpsListener;

    // Received message: networkList
    public ArrayList<WifiNetworkInfo> networkList = null;

    private ConnectivityManager connectivityManager;

    boolean rosterHasModule;
    boolean moduleAvailable;


    public CommissioningGeoSpringMainActivity () {

        xmppListener = new XmppListener() {

            @Override
            public void onReceivedData(XmppDataResponse xmppResponse) {

                String from = xmppResponse.getJid();
                String uri = xmppResponse.getUri();

                try {

                    if (from != null && !applianceJid.equals("") && applianceJid.equals(from) && uri.contains("cache")) {
                        setProgressStep(10);
                        resetRetryCount();
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onRosterUpdated(ArrayList<XmppRosterResponse> roster) {

                if (progressStep == 7) {
                    setProgressStep(8);
                }

                String macAddress = DataManager.LoadDataFromLocal(getBaseContext(), "macid");

                rosterHasModule = false;
                moduleAvailable = false;

                for (XmppRosterResponse rosterResponse : roster) {
                    String jid = rosterResponse.getJid();
                    String presence = rosterResponse.getPresence();

                    if (jid.contains(macAddress.toLowerCase())) {

                        rosterHasModule = true;

                        if (presence.equals("available")) {

                            moduleAvailable = true;

                            XmppManager.getInstance().requestCache(jid);
                            setProgressStep(9);
                            applianceJid = jid;

                            if (xmppTimer != null) {
                                xmppTimer.cancel();
                                xmppTimer = null;
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(XmppError error) {

                if (error.getCode() == XmppError.NO_CACHE) {
                    AnalyticsTracker.getInstance().trackConnectionStep("Connecting_RequestCache", "ResponseError", error.getCode(), "", CommissioningSelectApplianceActivity.loadSelectedAppliance(getBaseContext()).toString());
                    if (retryCount > 5) {
                        resetRetryCount();
                        setProgressStep(11);
                    } else {
                        XmppManager.getInstance().requestCache(applianceJid);
                        retryCount += 1;
                    }
                } else if (error.getCode() == XmppError.WRONG_APPLIANCE) {
                    AnalyticsTracker.getInstance().trackConnectionStep("Connecting_ApplianceType", "Wrong_Appliance_" + CommissioningSelectApplianceActivity.loadSelectedAppliance(getBaseContext()).toString() + "_N/A", -2147483648L, null, null);
                    resetRetryCount();
                    setProgressStep(11);
                } else if (error.getCode() == XmppError.UNKNOWN_APPLIANCE) {
                    AnalyticsTracker.getInstance().trackConnectionStep("Connecting_ApplianceType", "Unknown_Appliance", -2147483648L, null, null);
                    if (retryCount > 2) {
                        resetRetryCount();
                        setProgressStep(11);
                    } else {
                        XmppManager.getInstance().requestCache(applianceJid);
                        retryCount += 1;
                    }
                } else if(getConnectionProgress() == 9){
                    AnalyticsTracker.getInstance().trackConnectionStep("Connecting_RequestCache", "ResponseError", error.getCode(), "", CommissioningSelectApplianceActivity.loadSelectedAppliance(getBaseContext()).toString());
                } else if(getConnectionProgress() == 7 && error.getCode() == XmppError.CONNECTION_FAILED){
                    AnalyticsTracker.getInstance().trackXmppError(error);
                }
            }

            private void resetRetryCount() {

                if (retryCount > 0) {
                    retryCount = 0;
                }
            }
        };

        httpsListener = new HttpsListener() {

            @Override
            public void onReceivedNetworkList(HttpsResponse httpsResponse) {

                try {
                    if (httpsResponse.getStatusCode().equals("200")) {

                        if (currentStep == 26) {
                            cancelTimeout();
                            stopNetworksThread();
                            String modifiedData = stripInvalidXmlChars(httpsResponse.getData());
                            parseNetworkList(modifiedData);

                            if (networkList.size() > 0) {
                                Thread.sleep(1000);
                                startMacRequest();
                            }

                        } else if (currentStep == 9) {
                            stopNetworksThread();
                            String modifiedData = stripInvalidXmlChars(httpsResponse.getData());
                            parseNetworkList(modifiedData);

                            for (WifiNetworkInfo networkInfo : networkList) {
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
                    onCommissioningFailed();
                }
            }

            @Override
            public void onReceivedMacAddress(HttpsResponse httpsResponse) {

                if (currentStep == 26) {

                    try {
                        if (httpsResponse.getStatusCode().equals("200")) {

                            cancelTimeout();
                            stopMacThread();

                            SAXParserFactory spf = SAXParserFactory.newInstance();
                            SAXParser sp = spf.newSAXParser();
                            SingleDataXmlParserHandler sdxph = new SingleDataXmlParserHandler();
                            sdxph.setTag("macid");
                            sp.parse(new InputSource(new StringReader(httpsResponse.getData())), sdxph);

                            String result = sdxph.getResult();
                            DataManager.StoreDataToLocal(getApplicationContext(), "macid", result);
                            setProgressStep(2);

                            if (activityPaused == false) {

                                if (currentFragment instanceof GeNetworkFragment) {
                                    ((GeNetworkFragment) currentFragment).dismissReconnecting();
                                }

                                showNextStep();
                            }
                        }
                    } catch (Exception e) {
                        onCommissioningFailed();
                    }
                }
            }

            @Override
            public void onSendApt(HttpsResponse httpsResponse) {

                if (currentStep == 12) {
                    closeHttpsCommunication();

                    try {

                        if (httpsResponse.getStatusCode().equals("200")) {

                            stopAptThread();
                            setProgressStep(6);
                            awaitApplianceOnline();
                        }
                    } catch (Exception e) {
                        onCommissioningFailed();
                    }
                }
            }

            @Override
            public void onSendNetworkInformation(HttpsResponse httpsResponse) {

                if (currentStep == 12) {
                    try {
                        if (httpsResponse.getStatusCode().equals("200")) {

                            stopChooseNetworkThread();
                            Thread.sleep(1000);
                            setProgressStep(4);
                            sendAptRequest();
                        }
                    } catch (Exception e) {
                        onCommissioningFailed();
                    }
                }
            }

            @Override
            public void onError(HttpsResponse httpsResponse) {

                if (currentStep == 26) {

                    httpsResponse.getStatusCode();
                    onCommissioningFailed();
                }

                AnalyticsTracker.getInstance().trackResponse(httpsResponse);
            }
        };
    }

    private void fetchProvisioningToken() {

        tokenSubscription = ApplianceService.getAuthToken().flatMap(new Func1<String, Observable<ApplianceProvisioningToken>>() {
            @Override
            public Observable<ApplianceProvisioningToken> call(String accessToken) {
                return HttpManager.getInstance().requestApplianceProvisioningToken(accessToken);
            }
        }).onErrorResumeNext(new Func1<Throwable, Observable<ApplianceProvisioningToken>>() {
            @Override
            public Observable<ApplianceProvisioningToken> call(Throwable error) {
                int statusCode = HttpManager.getInstance().getStatusCode(error);
                if (statusCode == 401) {

                    return ApplianceService.refreshToken().flatMap(new Func1<String, Observable<ApplianceProvisioningToken>>() {
                        @Override
                        public Observable<ApplianceProvisioningToken> call(String accessToken) {
                            return HttpManager.getInstance().requestApplianceProvisioningToken(accessToken);
                        }
                    });
                } else {
                    return Observable.error(error);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ApplianceProvisioningToken>() {

            @Override
            public void onCompleted() {
            }

            public void onError(Throwable error) {
                int statusCode = HttpManager.getInstance().getStatusCode(error);
                if (statusCode == 1000) {

                    Intent invalidCertIntent = new Intent(getApplicationContext(), InvalidCertificateActivity.class);
                    startActivity(invalidCertIntent);
                } else if (statusCode == 401) {

                    Intent welcomeIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
                    startActivity(welcomeIntent);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (currentFragment instanceof WelcomeFragment) {
                                ((WelcomeFragment) currentFragment).showPopup();
                            }
                        }
                    });
                }
            }


            public void onTokenReceived(ApplianceProvisioningToken applianceProvisioningToken) {

                DataManager.StoreDataToLocal(getApplicationContext(), "apt", applianceProvisioningToken.apt);
                aptToken = applianceProvisioningToken.apt;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (currentFragment instanceof WelcomeFragment) {
                            ((WelcomeFragment) currentFragment).setNextEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onNext(ApplianceProvisioningToken t) {
                onTokenReceived(t);
            }

        });
    }

    private void sendAptRequest() {
        setProgressStep(5);

        aptThread = new Thread(new SendAptTask());
        aptThread.start();
    }

    private void onCommissioningFailed() {

        stopMacThread();
        stopNetworksThread();
        stopAptThread();
        int destStep = 8;

        switch(currentStep) {
            case 12:
                destStep = 14;
                break;
            case 26:
                if (currentFragment instanceof GeNetworkFragment) {
                    ((GeNetworkFragment) currentFragment).dismissReconnecting();
                }
                break;
        }

        setProgressStep(0);

        if (currentStep != destStep) {
            showStep(destStep, true);
        }
    }

    private void scheduleWifiCheck() {

        if (wifiCheckTask == null) {
            wifiCheckTask = new Runnable() {
                @Override
                public void run() {
                    String ssid = getCurrentSsid();
                    handleDetectedSsid(ssid);
                    if (currentFragment instanceof GeNetworkFragment && !((GeNetworkFragment) currentFragment).isNextEnabled()) {
                        MainThreadHelper.postDelayed(wifiCheckTask, 7000);
                    }
                }
            };
        }

        MainThreadHelper.removeCallbacks(wifiCheckTask);
        MainThreadHelper.postDelayed(wifiCheckTask, 7000);
    }

    private void cancelWifiCheck() {
        MainThreadHelper.removeCallbacks(wifiCheckTask);
        wifiCheckTask = null;
    }

    private void bindToWifiNetwork() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager  = (ConnectivityManager) getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {

                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onAvailable(Network network) {

                            if(getCurrentSsid().contains(modulePrefix)){
                                // Send the process's requests over the module's Wi-Fi network
                                ConnectivityManager.setProcessDefaultNetwork(network);
                            }
                        }

                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onLost(Network network) {
                            if (this != null) {
                                ConnectivityManager.setProcessDefaultNetwork(null);

                                connectivityManager.unregisterNetworkCallback(this);
                            }
                        }
                    }
            );
        }
    }

    private String getCurrentSsid() {

        WifiManager wifiManager = (WifiManager) HaierAppApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();

        if (ssid == null) {
            ssid = "";
        }

        return ssid.replace("\"", "");
    }

    private void scheduleTimeout() {

        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {

                    // Show errors
                    if (currentFragment instanceof GeNetworkFragment) {
                        ((GeNetworkFragment) currentFragment).showWifiModuleError();
                        resetConnectionProgress();
                    }
                }
            };
        }

        MainThreadHelper.removeCallbacks(timeoutTask);
        MainThreadHelper.postDelayed(timeoutTask, timeoutMillis);
    }

    private void cancelTimeout() {
        MainThreadHelper.removeCallbacks(timeoutTask);
        timeoutTask = null;
    }

    private void subscribeConnectivity(Observer<Integer> subscriber) {

        if (connectivityReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            connectivityReceiver = new ConnectivityObservable(intentFilter);

            connectivitySubscription = Observable.create(connectivityReceiver)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }
    }

    private String stripInvalidXmlChars(String xmlString) {
        String validXMLChars = "[^"
                + "\\u0009\\u000A\\u000D"
                + " -\\uD7FF"
                + "\\uE000-\\uFFFD"
                + "\\x{10000}-\\x{10FFFF}"
                + "]+";
        Pattern pattern = Pattern.compile(validXMLChars);
        String rtnStr = pattern.matcher(xmlString).replaceAll("");

        return rtnStr;
    }

    private void parseNetworkList(String xmlData) {

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            NetworkListXmlParserHandler nlxph = new NetworkListXmlParserHandler();
            sp.parse(new InputSource(new StringReader(xmlData)), nlxph);

            networkList = nlxph.getResult();

            for (WifiNetworkInfo networkInfo : networkList) {
            }
        } catch (Exception e) {
        }
    }

    private void handleDetectedSsid(String ssid) {

        if (ssid.contains(modulePrefix)) {

            setModuleSsid(ssid);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (currentFragment instanceof GeNetworkFragment) {
                        ((GeNetworkFragment) currentFragment).setNextEnabled(true);
                        bindToWifiNetwork();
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

    private void stopAptThread() {

        if (aptThread != null) {
            aptThread.interrupt();
            aptThread = null;
        }
    }

    private void stopChooseNetworkThread() {

        if (chooseNetworkThread != null) {
            chooseNetworkThread.interrupt();
            chooseNetworkThread = null;
        }
    }

    private void stopNetworksThread() {

        if (networksRequestThread != null) {
            networksRequestThread.interrupt();
            networksRequestThread = null;
        }
    }

    private void stopMacThread() {

        if (macRequestThread != null) {
            macRequestThread.interrupt();
            macRequestThread = null;
        }
    }

    // Splits "]]>" so a value cannot close its CDATA section early
    private static String escapeCdata(String value) {
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }


    class RequestNetworksTask implements Runnable {


        @Override
        public void run() {

            Thread currentThread = Thread.currentThread();
            boolean fetchStatus = false;

            try {
                // Start timeout
                scheduleTimeout();


                int retryCount = 3;
                while (retryCount > 0 && currentThread == networksRequestThread) {

                    if (!fetchStatus) {
                        fetchStatus = HttpsAsyncSocket.getInstance().sendHttpsRequest("GET", "networks", apPassword, "");
                    }

                    if (fetchStatus) {
                        break;
                    }

                    retryCount -= 1;
                    Thread.sleep(1000);
                }

                if (fetchStatus == false && currentThread == networksRequestThread) {
                    onCommissioningFailed();
                }
            } catch (Exception e) {
            }
        }
    }


    class RequestMacTask implements Runnable {

        @Override
        public void run() {

            Thread currentThread = Thread.currentThread();
            boolean fetchStatus = false;

            try {

                scheduleTimeout();
                int retryCount = 3;
                while (retryCount > 0 && currentThread == macRequestThread) {

                    if (!fetchStatus) {
                        fetchStatus = HttpsAsyncSocket.getInstance().sendHttpsRequest("GET", "macid", apPassword, "");
                    }

                    if (fetchStatus) {
                        break;
                    }

                    retryCount -= 1;
                    Thread.sleep(1000);
                }

                if (fetchStatus == false && currentThread == macRequestThread) {
                    onCommissioningFailed();
                }
            } catch (Exception e) {
            }
        }
    }


    public class SsidObservable implements Observable.OnSubscribe {

        private IntentFilter filter;
        private BroadcastReceiver receiver;

        public SsidObservable(IntentFilter filter) {
            this.filter = filter;
        }

        public void unregister() {
            CommissioningGeoSpringMainActivity.this.unregisterReceiver(receiver);
        }

        public void register(final Subscriber<? super String> subscriber) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    final String connectionDescription = NetworkUtils.getConnectionDescription(context);
                    String ssid = "";
                    if ("Wifi enabled".equals(connectionDescription)) {

                        WifiManager wifiManager = (WifiManager) CommissioningGeoSpringMainActivity.this.getSystemService(Context.WIFI_SERVICE);
                        ssid = wifiManager.getConnectionInfo().getSSID();

                        if (ssid == null) {
                            ssid = "";
                        }

                        ssid = ssid.replace("\"", "");
                    }

                    String finalSsid = ssid;
                    subscriber.onNext(finalSsid);
                }
            };

            CommissioningGeoSpringMainActivity.this.registerReceiver(receiver, filter);
        }

        @Override
        public void call(Object t) {
            register((Subscriber) t);
        }
    }


    public class ConnectivityObservable implements Observable.OnSubscribe {

        private IntentFilter filter;
        private BroadcastReceiver receiver;

        public ConnectivityObservable(IntentFilter filter) {
            this.filter = filter;
        }

        public void unregister() {
            CommissioningGeoSpringMainActivity.this.unregisterReceiver(receiver);
        }

        public void register(final Subscriber<? super Integer> subscriber) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String connectionDescription = NetworkUtils.getConnectionDescription(context);
                    final int networkStatus = "Wifi enabled".equals(connectionDescription) ? 0 : "Mobile data enabled".equals(connectionDescription) ? 1 : 2;
                    subscriber.onNext(networkStatus);
                }
            };

            CommissioningGeoSpringMainActivity.this.registerReceiver(receiver, filter);
        }

        @Override
        public void call(Object t) {
            register((Subscriber) t);
        }
    }

    @Override
    public void showConnectionFailed(int delayMillis) {
        if(delayMillis == 0) {
            showStep(14, true);

        } else {
            showStepDelayed(14, true, delayMillis);
        }
    }

    @Override
    public void showStep(int step, boolean forward) {

        final Fragment newFragment = createStepFragment(step);// Create next fragment

        int in = forward ? R.anim.slide_in_left : R.anim.slide_in_right;
        int out = forward ? R.anim.slide_out_left : R.anim.slide_out_right;

        try {
            Bundle dialogBundle = new Bundle();
            dialogBundle.putString("PARAMETER_TITLE", dialogTitle);
            dialogBundle.putString("PARAMETER_CONTENT", dialogContent);
            newFragment.setArguments(dialogBundle);

            fragmentManager.beginTransaction().setCustomAnimations(in, out).replace(R.id.fragment_container, newFragment).commit();

            currentFragment = newFragment;

            currentStep = step;

            dialogTitle = "";
            dialogContent = "";

        } catch (Exception e) {
        }
    }

    public void showStepDelayed(final int step, final boolean enabled, int delayMillis) {

        MainThreadHelper.removeCallbacks(delayedStepTask);

        delayedStepTask = new Runnable() {
            @Override
            public void run() {
                showStep(step, enabled);
            }
        };

        MainThreadHelper.postDelayed(delayedStepTask, delayMillis);
    }

    @Override
    public void setApPassword(String password) {
        apPassword = password;
    }

    public void subscribeSsid(Observer<String> subscriber) {

        if (ssidObserver == null) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            ssidObserver = new SsidObservable(intentFilter);

            tokenSubscription = Observable.create(ssidObserver)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(subscriber);
        }
    }

    @Override
    public void showConnected(int delayMillis) {
        if (delayMillis == 0) {
            showStep(13, true);
        } else {
            showStepDelayed(13, true, delayMillis);
        }
    }

    @Override
    public void showPreviousStep() {

        int destStep = 26;

        switch (currentStep) {
            case 3:
                destStep = 20;
                break;
            case 5:
                destStep = currentStep - 2; // step 3
                break;
            case 7:
                break;
            case 9:
                setProgressStep(0);
                break;
            case 11:
                destStep = 9;
                break;
            case 15:
            case 16:
                destStep = 14;
                break;
            case 20:
                destStep = 1;
                break;
            case 21:
                destStep = 20;
                break;
            case 22:
            case 23:
                destStep = 21;
                break;
            case 24:
                destStep = 5;
                break;
            default:
                destStep = currentStep - 1;
                break;
        }

        showStep(destStep, false);
    }


    @Override
    public void setHomeSsid(String ssid) {
        networkSsid = ssid;
    }

    @Override
    public String getProvisioningToken() {
        return aptToken;
    }

    public void setProgressStep(int progress) {
        progressStep = progress;

        if (currentStep == 12) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (currentFragment instanceof ConnectingFragment) {
                        ((ConnectingFragment) currentFragment).updateProgress(progressStep);
                    }
                }
            });
        }
    }

    @Override
    public void setHomePassphrase(String networkPassword) {
        networkPassphrase = networkPassword;
    }

    public Fragment createStepFragment(int step) {
        Fragment newFragment = null;

        switch (step) {
            case 1:
                newFragment = new WelcomeFragment();
                break;
            case 3:
                newFragment = new com.ge.haierapp.commissioning.geospringFragments.WaterHeaterStep1Fragment();
                break;
            case 4:
                newFragment = new CaptouchStep1Fragment();
                break;
            case 5:
                newFragment = new GeoSpringStep2Fragment();
                break;
            case 7:
                newFragment = new ShowMeHowFragment();
                break;
            case 8:
                newFragment = new GeoSpringWrongPasswordFragment();
                break;
            case 9:
                newFragment = new HomeNetworkListFragment();
                dialogTitle = getString(R.string.commissioning5of5_Title);
                dialogContent = "";
                break;
            case 10:
                newFragment = new HomeNetworkPasswordFragment();
                dialogTitle = getString(R.string.commissioning5of5_Title);
                dialogContent = "";
                break;
            case 11:
                newFragment = new OtherNetworkFragment();
                dialogTitle = getString(R.string.commissioning5of5_Title);
                dialogContent = "";
                break;
            case 12:
                newFragment = new ConnectingFragment();
                break;
            case 13:
                newFragment = new ConnectedFragment();
                break;
            case 14:
                newFragment = new ConnectionFailedFragment();
                break;
            case 15:
                newFragment = new ConnectionFailedFlashFragment();
                break;
            case 16:
                newFragment = new ConnectionFailedSolidFragment();
                break;
            case 20:
                newFragment = new com.ge.haierapp.commissioning.geospringFragments.WelcomeFragment();
                break;
            case 21:
                newFragment = new ModelNumberFragment();
                break;
            case 22:
                newFragment = new ComfortStep2Fragment();
                dialogTitle = getString(R.string.commissioning_model_check_yes_title);
                dialogContent = getString(R.string.water_heater_buy_acm_great_body_message);
                break;
            case 23:
                newFragment = new ComfortStep2Fragment();
                dialogTitle = getString(R.string.popup_drawer_remote_enable_title);
                dialogContent = getString(R.string.water_heater_buy_acm_sorry_body_message);
                break;
            case 24:
                newFragment = new com.ge.haierapp.commissioning.geospringFragments.ApPasswordFragment();
                break;
            case 25:
                newFragment = new LedFlashingFragment();
                break;
            case 26:
                newFragment = new GeNetworkFragment();
                dialogTitle = getString(R.string.commissioning4of5_Title);
                dialogContent = "";
                break;
        }

        return newFragment;
    }


    @Override
    public void watchConnectivity() {
        subscribeConnectivity(new Observer<Integer>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Integer networkStatus) {

                if (networkStatus == 0 || networkStatus == 1) {
                    fetchProvisioningToken();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (currentFragment instanceof WelcomeFragment) {
                                ((WelcomeFragment) currentFragment).showPopup();
                            }
                        }
                    });
                }

                stopWatchingConnectivity();
            }
        });
    }

    @Override
    public void setHomeSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    @Override
    public void checkModelNumber(String modelNumber) {

        ApplianceService.fetchModelInformation(modelNumber, new Subscriber<ModelInformation>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(ModelInformation modelInfo) {

                if (modelInfo.valid) {
                    showStep(22, true);
                } else {
                    showStep(23, true);
                }
            }
        });
    }


    public void setModuleSsid(String ssid) {
        moduleSsid = ssid;
    }

    @Override
    public int getConnectionProgress() {
        return progressStep;
    }

    @Override
    public void showNextStep() {
        int destStep = 0;

        switch (currentStep) {
            case 1:
                destStep = 20;
                break;
            case 3:
                destStep = currentStep + 2; // step 5
                break;
            case 5:
                destStep = 24;
                break;
            case 8:
                destStep = 5;
                break;
            case 10:
                destStep = 12;
                break;
            case 13:
                destStep = dashboardStep;
                break;
            case 15:
                destStep = 1;
                break;
            case 16:
                destStep = oopsStep;
                break;
            case 20:
                destStep = 3;
                break;
            case 26:
                destStep = 9;
                break;
            default:
                ++destStep;
                destStep += currentStep;
                break;
        }

        if (destStep == dashboardStep) {
            Intent selectApplianceStartIntent = new Intent(this, DashboardActivity.class);
            selectApplianceStartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(selectApplianceStartIntent);

        } else if (destStep == oopsStep) {
            // Used when coming from the solid Wi-Fi light screen
            Intent selectApplianceStartIntent = new Intent(this, DashboardActivity.class);
            selectApplianceStartIntent.putExtra("fromCommissioningOops", true);
            selectApplianceStartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(selectApplianceStartIntent);
        } else {
            showStep(destStep, true);
        }
    }

    @Override
    public void sendHomeNetwork() {

        setProgressStep(3);

        chooseNetworkThread = new Thread(new SendNetworksTask());
        chooseNetworkThread.start();
    }


    @Override
    public void stopFetchingProvisioningToken() {

        if (tokenSubscription != null) {
            tokenSubscription.unsubscribe();
        }

        tokenSubscription = null;
    }


    class SendNetworksTask implements Runnable {


        @Override
        public void run() {

            try {
                Thread currentThread = Thread.currentThread();
                boolean fetchStatus = false;

                int retryCount = 3;
                while (retryCount > 0 && currentThread == chooseNetworkThread) {

                    if (!fetchStatus) {
                        String data = "" +
                                "<commissioningNetworksAvailableUriType>" +
                                "<networks>" +
                                "<ssid><![CDATA[" + escapeCdata(networkSsid) + "]]></ssid>" +
                                "<securityMode>" + securityMode + "</securityMode>" +
                                "<passphrase><![CDATA[" + escapeCdata(networkPassphrase) + "]]></passphrase>" +
                                "</networks>" +
                                "</commissioningNetworksAvailableUriType>";

                        fetchStatus = HttpsAsyncSocket.getInstance().sendHttpsRequest("POST", "chooseNetwork", apPassword, data);
                    }

                    if (fetchStatus) {
                        break;
                    }

                    retryCount -= 1;
                    Thread.sleep(1000);
                }

                if (fetchStatus == false && currentThread == chooseNetworkThread) {
                    onCommissioningFailed();
                }
            } catch (Exception e) {
            }
        }
    }


    class SendAptTask implements Runnable {


        @Override
        public void run() {

            try {
                Thread currentThread = Thread.currentThread();
                boolean sendAptStatus = false;

                int retryCount = 3;
                while (retryCount > 0 && currentThread == aptThread) {

                    if (!sendAptStatus) {
                        String data = "" +
                                "<aptUriType>" +
                                "<apt>" + DataManager.LoadDataFromLocal(getApplicationContext(), "apt") + "</apt>" +
                                "</aptUriType>";

                        sendAptStatus = HttpsAsyncSocket.getInstance().sendHttpsRequest("POST", "sendAPT", apPassword, data);
                    }

                    if (sendAptStatus) {
                        break;
                    }

                    retryCount -= 1;
                    Thread.sleep(1000);
                }

                if (sendAptStatus == false && currentThread == aptThread) {
                    onCommissioningFailed();
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void awaitApplianceOnline() {
        subscribeConnectivity(new Observer<Integer>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(Integer networkStatus) {

                if (!connectRequested) {
                    connectRequested = true;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                String xmppCredential = DataManager.LoadDataFromLocal(getBaseContext(), "xmppCredential");
                                JSONTokener jsonTokener = new JSONTokener(xmppCredential);
                                JSONObject xmppJson = (JSONObject) jsonTokener.nextValue();

                                String jid = xmppJson.getString("jid");
                                String jidPassword = xmppJson.getString("jidPassword");
                                String xmppAddress = xmppJson.getString("xmppAddress");
                                Integer xmppPort = Integer.parseInt(xmppJson.getString("xmppPort"));

                                addXmppListener();
                                XmppManager.getInstance().connect(jid, jidPassword, xmppAddress, xmppPort);
                                setProgressStep(7);
                                setProgressStep(8);

                                xmppTimer = new Timer();
                                xmppTimer.schedule(new TimerTask() {

                                    @Override
                                    public void run() {
                                        // Timeout for receiving roster
                                        if (progressStep == 8){
                                            AnalyticsTracker.getInstance().trackRosterCheck(rosterHasModule, moduleAvailable);
                                        }else if(progressStep == 7){
                                            AnalyticsTracker.getInstance().trackXmppError(null);
                                        }
                                        setProgressStep(12);
                                        XmppManager.getInstance().removeListener(xmppListener);
                                    }
                                }, 180000); // 3 minutes

                            } catch (Exception e) {
                            }
                        }
                    }, 80000); // 80 seconds
                }
            }
        });
    }

    @Override
    public void stopWatchingConnectivity() {
        connectivitySubscription.unsubscribe();

        if (connectivityReceiver != null) {
            connectivityReceiver.unregister();
            connectivityReceiver = null;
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

        subscribeSsid(new Subscriber<String>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(String ssid) {
                handleDetectedSsid(ssid);
            }

        });

        scheduleWifiCheck();
    }


    @Override
    public void stopWatchingWifi() {

        if (ssidObserver != null) {
            ssidObserver.unregister();
            ssidObserver = null;
        }

        stopFetchingProvisioningToken();
        cancelWifiCheck();
    }


    @Override
    public void showModuleNetworks() {

        ArrayList<WifiNetworkInfo> optionNetworkList = (ArrayList<WifiNetworkInfo>) networkList.clone();

        // Add Other item
        WifiNetworkInfo otherInfo = new WifiNetworkInfo(getString(R.string.commissioning_other_item_label), "Disabled");
        optionNetworkList.add(otherInfo);

        if (currentFragment instanceof HomeNetworkListFragment) {
            ((HomeNetworkListFragment) currentFragment).showNetworks(optionNetworkList);
        }
    }

    @Override
    public void onBackPressed() {

        switch (currentStep) {
            case 1:
                super.onBackPressed();
                break;
            case 7:
                if (currentFragment instanceof ShowMeHowFragment) {
                    ((ShowMeHowFragment) currentFragment).goBack();
                }
                break;
            case 8:
            case 12:
            case 13:
            case 14:
                // Do nothing for steps 8, 12, 13 and 14
                break;
            case 24:
                showPreviousStep();
                break;
            default:
                showPreviousStep();
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        ViewUtility.applyTo(this);
        setContentView(R.layout.activity_commissioning_fridge_captouch_main);
        addHttpsListener();

        showNextStep(); // Show the first step
    }


    @Override
    protected void onDestroy() {

        removeHttpsListener();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        activityPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
    }


    @Override
    public void requestModuleNetworksAgain() {
        networksRequestThread = new Thread(new RequestNetworksTask());
        networksRequestThread.start();
    }


    @Override
    public void resetConnectionProgress() {
        setProgressStep(0);
        connectRequested = false;
    }

    public void removeHttpsListener() {
        HttpsAsyncSocket.getInstance().removeListener();
    }

    public void addHttpsListener() {
        HttpsAsyncSocket.getInstance().addListener(httpsListener);
    }


    public void addXmppListener() {
        XmppManager.getInstance().addListener(xmppListener);
    }

    public void closeHttpsCommunication() {
        HttpsAsyncSocket.getInstance().closeCommunication();
    }


    public void startMacRequest() {
        macRequestThread = new Thread(new RequestMacTask());
        macRequestThread.start();
    }
}
