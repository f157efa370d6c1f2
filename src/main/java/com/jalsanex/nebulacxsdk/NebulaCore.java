package com.jalsanex.nebulacxsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.jalsanex.event.model.EventProcessor;
import com.jalsanex.event.model.ShowFormEvent;

class NebulaCore {

    private static LogWriter logWriter = null;

    /**
     * Returns the service found before any registration here; showForm calls init first, so it is
     * already registered by then.
     */
    static EventLoggerService getEventLogger(Context context) {
        EventLoggerService eventLoggerService = (EventLoggerService) ServiceLocator.getService("EventLoggerService");

        if (eventLoggerService == null) {
            ServiceLocator.registerService("EventLoggerService", new EventLoggerService(context));
        }

        return eventLoggerService;
    }

    /**
     * Repeatable setup: each service is created only when its ServiceLocator slot is empty, so
     * later calls reuse the existing ones.
     */
    static void init(Activity activity) {

        if (logWriter == null) {
            logWriter = new AndroidLogWriter("Nebula");
        }

        // A null activity throws before any context or service is touched.
        if (activity == null) {
            throw new RuntimeException("Application Context is NULL");
        }

        //Put activity context to context manager
        if (ContextManager.getInstance().getCurrentActivity() == null) {
            ContextManager.getInstance().init(activity);
        }

        // Services get the application context, which outlives the calling activity.
        final Context context = activity.getApplicationContext();

        // Runs before the services are built; stored values are read only while the state still
        // holds 0.
        initDefaults(context);

        if (ServiceLocator.getService("IdGeneratorService") == null) {
            ServiceLocator.registerService("IdGeneratorService", new IdGenerator(context));
        }

        if (ServiceLocator.getService("DeviceDataService") == null) {
            ServiceLocator.registerService("DeviceDataService", new DeviceDataService(context));
        }

        //Create and add event logger to services
        if (ServiceLocator.getService("EventLoggerService") == null) {
            ServiceLocator.registerService("EventLoggerService", new EventLoggerService(context));
        }

        // The lifecycle observer and both trackers are created together once; the observer is what
        // gets registered.
        if (ServiceLocator.getService("BackgroundTrackerService") == null) {
            //Initialize App Lifecycle Observer
            AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver(activity.getApplication());

            //Initialize and add Tracker for Activity change
            ForegroundTimeTracker foregroundTimeTracker = new ForegroundTimeTracker();
            BackgroundTimeTracker backgroundTimeTracker = new BackgroundTimeTracker();

            //Add Observer to observer's list
            appLifecycleObserver.addListener(foregroundTimeTracker);
            appLifecycleObserver.addListener(backgroundTimeTracker);

            //Register background tracker
            ServiceLocator.registerService("BackgroundTrackerService", appLifecycleObserver);
        }

        if (ServiceLocator.getService("CallBackExecutorService") == null) {
            ServiceLocator.registerService("CallBackExecutorService", new MainThreadExecutor());
        }

    }

    static void showForm(final Activity activity, final int formId, final FormListener formListener) {
        Logger.log("Nebula | showForm", Severity.DEBUG);

        init(activity);

        EventLoggerService eventLoggerService = getEventLogger(activity);

        // Any orientation other than portrait, including undefined, is reported as landscape.
        String orientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";

        // Logged before the API and init checks, so the event is recorded even when showing fails.
        eventLoggerService.logEvent(EventProcessor.process(new ShowFormEvent(formId, orientation)));

        try {

            if (isUnsupportedApi()) {
                throw new FormDisplayException(ErrorRegistry.getInstance().getError(10022));
            }

            // Counts as initialized from INIT onward; NOT_INIT or INITIALIZING fail with error
            // 10030.
            if (NebulaState.isInitialized()) {
                FormShowManager.showForm(formId, FormType.code, formListener);
            }
            else {
                throw new FormLoadError(ErrorRegistry.getInstance().getError(10030));
            }

        } catch (NebulaException ex) {
            // Every failure, whether unsupported API, not initialized or a show error, goes to the
            // listener through onShowFailed.
            FormShowManager.onShowFailed(formId, FormType.code, ex, formListener);
        }

    }

    /**
     * True only below API 16 (JELLY_BEAN).
     */
    static boolean isUnsupportedApi() {
        boolean unsupportedApi = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Logger.log("Nebula | init | Current Android API lvl: " + Build.VERSION.SDK_INT, Severity.DEBUG);
            Logger.log("Nebula | init | NebulaSDK minimal target Android API lvl: " + Build.VERSION_CODES.JELLY_BEAN, Severity.DEBUG);
            Logger.log("Nebula | init | Your application use the Android API 15 or lower. NebulaCXSDK supports from 16 and higher", Severity.ERROR);
            unsupportedApi = true;
        }

        return unsupportedApi;
    }

    static void initDefaults(Context context) {
        // Zero means unset, so each value is loaded once and later calls keep it.
        if (SdkState.getSessionStartTime() == 0) {
            SdkState.setSessionStartTime(CoolingPeriod.getCoolingPeriodStart(TriggerType.DeclinePeriod, context));
        }

        if (SdkState.getSessionEndTime() == 0) {
            SdkState.setSessionEndTime(CoolingPeriod.getCoolingPeriodStart(TriggerType.SubmitPeriod, context));
        }

        // Seeded from the stored session count, defaulting to 1 when none is stored.
        if (SdkState.getActiveFormId() == 0) {
            SdkState.setActiveFormId(PrefsStorage.getInt2(context, "nebulacxsdk.key.appSessionCount", 1));
        }
    }

}
