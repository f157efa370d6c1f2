/*
 * Tracks whether the whole app has moved to the background or foreground by watching activity
 * pause and resume events from the Application it registers with. A pause schedules a delayed task
 * on the main looper, and a resume before that task runs cancels it, so moving between the app's
 * own activities does not count as leaving the app. The state flips to background only when the
 * delayed task actually runs, and registered listeners are notified then; the next resume flips it
 * back and notifies them of the foreground. The lifecycle callbacks and the handler both run on
 * the main thread, so the two state fields are touched from one thread.
 */
package com.jalsanex.nebulacxsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

class AppLifecycleObserver implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts false, so the first resume after registration sends no foreground notification; only
     * a resume that follows a completed background transition does.
     */
    private boolean inBackground = false;
    /**
     * Non-null only while a background transition is scheduled but has not run yet; the runnable
     * clears it itself when it fires.
     */
    private Runnable pendingBackgroundTask;
    private final List<ForegroundListener> foregroundListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    interface ForegroundListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    AppLifecycleObserver(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    private void notifyForeground() {
        // Each listener's exception is caught and logged, so one failing listener does not stop
        // the rest from being notified.
        for (ForegroundListener listener : foregroundListeners) {
            try {
                listener.onBecameForeground();
            } catch (Exception e) {
                Logger.log("BackgroundService | notifyOnBecameForeground | Listener threw exception! Error: " + e, Severity.DEBUG);
                e.printStackTrace();
            }
        }
    }

    private void notifyBackground() {
        for (ForegroundListener listener : foregroundListeners) {
            try {
                listener.onBecameBackground();
            } catch (Exception e) {
                Logger.log("BackgroundService | notifyOnBecameBackground | Listener threw exception! Error: " + e, Severity.DEBUG);
                e.printStackTrace();
            }
        }
    }

    void addListener(ForegroundListener listener) {
        foregroundListeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Cancels a pending background transition: a pause at 0 ms followed by the next activity
        // resuming at 200 ms removes the task, so no background event fires.
        if (pendingBackgroundTask != null) {
            handler.removeCallbacks(pendingBackgroundTask);
            pendingBackgroundTask = null;
        }
        if (inBackground) {
            inBackground = false;
            notifyForeground();
            Logger.log("BackgroundService | onActivityResumed | Application went to foreground", Severity.DEBUG);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {


        // Skips scheduling when already in the background or when a task is pending, so several
        // pauses in a row never stack up tasks.
        if (!inBackground && (pendingBackgroundTask == null)) {
            pendingBackgroundTask = new Runnable() {
                public void run() {
                    inBackground = true;
                    pendingBackgroundTask = null;
                    notifyBackground();
                    Logger.log("BackgroundService | onActivityPaused | Application went to background", Severity.DEBUG);
                }
            };
            // The 500 ms grace period is the window in which a resume still counts as staying in
            // the foreground.
            handler.postDelayed(pendingBackgroundTask, 500L);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
