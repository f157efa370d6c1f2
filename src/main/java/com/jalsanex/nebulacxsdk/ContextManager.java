/*
 * Keeps a process-wide record of the application context, the activity currently resumed, and
 * whether the app has gone to the background. init, called with the first activity, stores both
 * and registers lifecycle callbacks. From then on the callbacks keep currentActivity and a
 * started-activity counter up to date. getCurrentActivity returns null between an activity's pause
 * and the next resume.
 */
package com.jalsanex.nebulacxsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

class ContextManager {
    private static ContextManager instance = null;
    private Activity currentActivity;
    private Context appContext;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean inBackground;
    private int activityStartCount;

    /**
     * Lazily creates the single instance; synchronized so two concurrent first calls cannot each
     * build one.
     */
    public static synchronized ContextManager getInstance() {
        if (instance == null) {
            instance = new ContextManager();
        }
        return instance;
    }

    public void init(Activity act) {
        // Re-initialisation is skipped only while an activity is recorded as current; after a
        // pause this field is null, so init can run again.
        if (currentActivity != null) {
            Logger.log("ContextManager | init | ContextManager already initialized", Severity.DEBUG);
            return;
        }
        currentActivity = act;
        setAppContext(act);
        // Unregistering before registering keeps the callbacks registered once, even when init
        // runs more than once.
        act.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        act.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public void setAppContext(Context context) {
        // Only the first context is kept and later calls are ignored. Storing
        // getApplicationContext means the kept context is the application-wide one, not the
        // activity passed in.
        if (appContext == null) {
            Logger.log("setting AppContext and UIHandler", Severity.DEBUG);
            appContext = context.getApplicationContext();
        }
    }

    public Activity getCurrentActivity() {
        if (currentActivity == null)
            Logger.log("ContextManager | getCurrentActivity | currentActivity == null", Severity.DEBUG);
        return currentActivity;
    }

    public Context getAppContext() {
        return appContext;
    }

    /* -------------------------------
        Lifecycle callbacks
    */
    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {

            activityStartCount++;
            // Any activity start returns the app to the foreground.
            if (inBackground) {
                inBackground = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            currentActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {

            // Example: the first activity is not counted, so the counter sits at 0 while it runs.
            // A second activity takes it to 1 and back to 0, and stopping the last one takes it to
            // -1, which marks the app as in the background.
            activityStartCount--;
            if (noActivityStarted()) {
                inBackground = true;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    };

    // the callbacks are registered after the initial activity was already started
    protected boolean noActivityStarted() {
        return activityStartCount == -1;
    }
}
