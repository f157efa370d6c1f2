/*
 * Runs process-wide setup once when the app starts. onCreate records the instance returned by
 * getInstance and sends an analytics screen view, named after the activity class, on every
 * activity resume. It picks an environment code from a fixed flavor string and pushes it, with
 * client credentials and redirect schemes, into EndpointConfig, then sets up the feedback SDK.
 * Next it restores the saved account ID if none is already in memory, attaches the appliance
 * manager with its filters, requests a push token and registers foreground tracking.
 */
package com.ge.haierapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ge.commonframework.EndpointConfig;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.base.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.iid.FirebaseInstanceId;
import com.jalsanex.nebulacxsdk.Nebula;

public class HaierAppApplication extends Application {

    public boolean initialized = false;
    private static HaierAppApplication instance;
    private static Context appContext;
    public static HaierAppApplication getInstance() {
        return instance;
    }

    public void refreshPushToken(){
        // The returned token is ignored; the call only asks Firebase for a token, and a refreshed
        // one is saved by FCMInstanceIdService.
        FirebaseInstanceId.getInstance().getToken();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Set early so that static getInstance returns this object to later callers, such as
        // SplashActivity initializing ConnectionManager.
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resumed activity sets the tracker's screen name to its simple class name
                // before the hit is sent, so hits are attributed per screen.
                if(activity != null){
                    AnalyticsTracker.getInstance().getTracker().setScreenName(activity.getClass().getSimpleName());
                    AnalyticsTracker.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });
        // The flavor string is fixed to "market", so only the market branch runs and the code is
        // 6. The other branches map field to 1, prod to 2 and anything else to 0.
        String environment = "market";
        int environmentCode;
        if("field".equals(environment)) {
            //testing flavor
            io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
            com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).setDryRun(true);
            environmentCode = 1;
        }else if("prod".equals(environment)){
            //production flavor
            com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).setDryRun(true);
            environmentCode = 2;
        }else if("market".equals(environment)){
            //market flavor
            environmentCode = 6;
        }else{
            //any other flavor
            environmentCode = 0;
        }
        EndpointConfig.setEnvironmentFlags(environmentCode);
        EndpointConfig.setClientIds("PROD_CLIENT_ID_PLACEHOLDER", "DEV_CLIENT_ID_PLACEHOLDER");
        EndpointConfig.setApiKeys("PROD_API_KEY_PLACEHOLDER",
                      "DEV_API_KEY_PLACEHOLDER");
        EndpointConfig.setClientSecrets("PROD_CLIENT_SECRET_PLACEHOLDER", "DEV_CLIENT_SECRET_PLACEHOLDER");
        EndpointConfig.setRedirectUris("applianceapp", "applianceapp");
        Nebula.setUp(this, 0, "FEEDBACK_TOKEN_PLACEHOLDER", "feedback-subdomain-placeholder");
        // Skipped when an account ID is already set. A stored value equal to "BadPaddingException"
        // leaves the ID empty and raises SplashActivity.badPaddingError, which routes the splash
        // to the error screen.
        if(EndpointConfig.accountId.isEmpty()){
            String accountID =  DataManager.LoadDataFromLocal(getBaseContext(), "mdt");
            // Cleared first so that a flag left over from an earlier load does not survive a
            // successful one.
            SplashActivity.badPaddingError = false;
            if(accountID.equals("BadPaddingException")){
                EndpointConfig.accountId = "";
                SplashActivity.badPaddingError = true;
            }else{
                EndpointConfig.accountId = accountID;
            }
        }

        ApplianceManager.getInstance().attachContext(getBaseContext());
        ApplianceManager.getInstance().addFilters(new String[]{"0a","0e"});

        //update the push token
        refreshPushToken();
        //user foregrounding and backgrounding
        AppForegroundTracker.getInstance(); //Make sure the singleton gets created
        AppForegroundTracker.register(this);
    }


}
