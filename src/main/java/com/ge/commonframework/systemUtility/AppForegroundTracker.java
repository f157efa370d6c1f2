/*
 * Works out whether the app is in the foreground by watching activity lifecycle callbacks, and
 * tells registered AppStateListener objects about each change. register attaches the shared
 * singleton to the Application. Each pause schedules a background check 500 ms later on a Handler,
 * and a resume cancels it, so moving between activities does not look like leaving the app. The
 * last created or started activity is kept in a static field for getCurrentActivityName. Listeners
 * that are themselves Activities only hear about changes of an activity with the same simple class
 * name.
 */
package com.ge.commonframework.systemUtility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks
{
    /**
     * Set on every create and start and never reset to null in this class, so it names the most
     * recently created or started activity.
     */
    private static Activity currentActivity = null;

    //---------------------------------------------------------------------------------------------
    // App State Listener specification
    //---------------------------------------------------------------------------------------------

    public interface AppStateListener {
        void onAppForeground();
        void onAppBackground();
    }

    //---------------------------------------------------------------------------------------------
    // Static members and methods
    //---------------------------------------------------------------------------------------------

    private static AppForegroundTracker instance;

    /**
     * Lazily creates the instance shared with register, so listeners added here get events once
     * register has run.
     */
    public static AppForegroundTracker getInstance() {
        if (null == AppForegroundTracker.instance) {
            AppForegroundTracker.instance = new AppForegroundTracker();
        }
        return AppForegroundTracker.instance;
    }

    /**
     * Must be called with the Application before any change is reported; it creates the instance
     * first if getInstance has not.
     */
    public static void register(Application application)
    {
        if (null == instance) {
            instance = new AppForegroundTracker();
        }
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static String getCurrentActivityName() {
        // Returns an empty string until some activity has been created or started.
        return ((AppForegroundTracker.currentActivity != null) ? AppForegroundTracker.currentActivity.getClass().getSimpleName() : "");
    }

    //---------------------------------------------------------------------------------------------
    // Instance members and methods
    //---------------------------------------------------------------------------------------------

    private boolean inForeground = false;
    /**
     * paused starts true and inForeground false, so the first resume counts as coming from the
     * background and fires onAppForeground.
     */
    private boolean paused = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, and the
     * delayed background check runs there.
     */
    private Handler handler = new Handler();
    /**
     * At most one background check is pending at a time, kept so that a later pause or resume can
     * cancel it.
     */
    private Runnable pauseRunnable;
    private List<AppStateListener> listeners = new ArrayList<>();

    //---------------------------------------------------------------------------------------------
    // Listener registration protocol
    //---------------------------------------------------------------------------------------------

    public void addListener(AppStateListener listener) {
        // No duplicate check is made: a listener added twice is notified twice.
        listeners.add(listener);
    }

    //---------------------------------------------------------------------------------------------
    // Status checks
    //---------------------------------------------------------------------------------------------

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isInBackground() {
        return !inForeground;
    }

    //---------------------------------------------------------------------------------------------
    // Activity lifecycle implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        AppForegroundTracker.currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        // Only listeners that are Activities are dropped, and only when that same activity is
        // destroyed.
        if (activity instanceof AppStateListener) {
            listeners.remove(activity);
        }
    }

    @Override
    public void onActivityPaused(final Activity activity)
    {
        paused = true;
        if (pauseRunnable != null) {
            handler.removeCallbacks(pauseRunnable);
            pauseRunnable = null;
        }

        // Example: activity A pauses and activity B resumes 100 ms later; that resume clears
        // paused and removes this runnable, so no background event is sent.
        pauseRunnable = new Runnable() {
            @Override
            public void run() {
                // Fires only if no resume came in the 500 ms (paused is still true) and the app
                // was counted as in the foreground.
                if (inForeground && paused) {
                    // Activity is paused and has not been unpaused, so it has
                    // entered inBackground and we are not changing configs
                    if (!activity.isChangingConfigurations()) {

                        inForeground = false;

                        // Notify anyone who might want to know about the open state
                        for (AppStateListener listener: listeners)
                        {
                            // Filter notifications on activity when listener is also an activity we can match
                            if ((listener instanceof Activity) && !((Activity)listener).getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
                                continue;
                            }
                            listener.onAppBackground();
                        }
                    }
                }
            }
        };

        // We use Handler(delay) to postpone code execution by 500 milliseconds
        handler.postDelayed(pauseRunnable, 500);
    }


    @Override
    public void onActivityResumed(Activity activity)
    {
        paused = false;
        // Read before inForeground is set, so both the very first resume and a resume after a real
        // background change are detected.
        boolean wasInBackground = !inForeground;
        inForeground = true;

        // Cancels a pending background check from the previous pause, which is what keeps a switch
        // between activities silent.
        if (pauseRunnable != null) {
            handler.removeCallbacks(pauseRunnable);
            pauseRunnable = null;
        }

        if (wasInBackground && !activity.isChangingConfigurations()) {
            // We transition from inBackground to inForeground
            for (AppStateListener listener: listeners) {
                // Filter notifications on activity when listener is also an activity we can match
                if ((listener instanceof Activity) && !((Activity)listener).getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
                        continue;
                }
                listener.onAppForeground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        // Intentionally blank
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppForegroundTracker.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Intentionally blank

    }


}
