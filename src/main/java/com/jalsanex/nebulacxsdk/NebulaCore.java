/*
 * Drives the SDK start and form display. init registers the shared services in ServiceLocator,
 * once each, and then calls initServer, which fetches the config on a background thread. That
 * moves NebulaState from NOT_INIT to INITIALIZING, then to INIT on success or back to NOT_INIT on
 * failure. showForm calls init, logs a show event and runs checkAndShow directly. While the
 * request is under way it parks the show in pendingShows instead, and the worker drains that list
 * onto the main thread under the same lock. The services, NebulaState, SdkState and pendingShows
 * are static and shared across calls and threads.
 */
package com.jalsanex.nebulacxsdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jalsanex.core.AppConfig;
import com.jalsanex.event.model.EventProcessor;
import com.jalsanex.event.model.ShowFormEvent;

import java.util.ArrayList;
import java.util.List;

class NebulaCore {

    /**
     * Created on the first init call with the tag "Nebula" and kept for the life of the process.
     */
    private static LogWriter logWriter = null;

    /**
     * Shows asked for while the config request runs; they go on when it ends.
     */
    private static final List<Runnable> pendingShows = new ArrayList<>();

    /**
     * Looks up the shared event logger and registers a new one for this context when none is
     * registered.
     */
    static EventLoggerService getEventLogger(Context context) {
        EventLoggerService eventLoggerService = (EventLoggerService) ServiceLocator.getService("EventLoggerService");

        if (eventLoggerService == null) {
            ServiceLocator.registerService("EventLoggerService", new EventLoggerService(context));
        }

        return eventLoggerService;
    }

    /**
     * showForm calls this on every display, so each step is guarded and later calls reuse what the
     * first call created. initServer comes last because it reads DeviceDataService and the stored
     * property settings.
     */
    static void init(Activity activity) {

        if (logWriter == null) {
            logWriter = new AndroidLogWriter("Nebula");
        }

        // A null activity throws RuntimeException here, before any service is touched.
        if (activity == null) {
            throw new RuntimeException("Application Context is NULL");
        }

        //Put activity context to context manager
        if (ContextManager.getInstance().getCurrentActivity() == null) {
            // The activity is stored only when ContextManager holds none, so later calls do not
            // replace it here.
            ContextManager.getInstance().init(activity);
        }

        // Services are built with the application context rather than the activity.
        final Context context = activity.getApplicationContext();

        initDefaults(context);

        // Each service is registered only when its key is absent, so repeated init calls keep the
        // first instance.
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

        // The lifecycle observer is stored under the BackgroundTrackerService key, with both the
        // foreground and the background tracker as its listeners.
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

        // Needs the device data and the event logger registered above.
        initServer(context);
    }

    /**
     * With a property id, token and subdomain stored, requests the config from the feedback
     * server on a background thread: the state is INITIALIZING until the reply, then INIT with the
     * config and its event logger settings taken, or NOT_INIT again when the request fails, so that
     * a later start asks again. Without them, or once asked, it does nothing.
     */
    static void initServer(Context context) {
        // Only NOT_INIT passes, which covers the first start and a start after a failed request.
        // INITIALIZING, INIT and any later state return here.
        if (NebulaState.getState() != NebulaState.State.NOT_INIT) {
            return;
        }
        final int propertyId = PreferenceReader.getPropertyId(context);
        final String token = PreferenceReader.getToken(context);
        final String subdomain = PreferenceReader.getSubdomain(context);
        // A property id of -1, or an empty or null token or subdomain, counts as not stored, and
        // the state stays NOT_INIT.
        if (propertyId == -1 || TextUtils.isEmpty(token) || TextUtils.isEmpty(subdomain)) {
            Logger.log("Nebula | initServer | No property id, token or subdomain stored", Severity.DEBUG);
            return;
        }
        // The state is set before the thread starts, so a showForm that follows this init sees
        // INITIALIZING and queues its show.
        NebulaState.setState(NebulaState.State.INITIALIZING);
        // Read on the calling thread, where init has registered the service, before the worker
        // uses it.
        final DeviceDataService deviceData = (DeviceDataService) ServiceLocator.getService("DeviceDataService");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Defaults to NOT_INIT, so any exception below leaves the state there and a later
                // initServer can try again.
                NebulaState.State result = NebulaState.State.NOT_INIT;
                try {
                    NebulaServer server = NebulaServer.getInstance();
                    server.init(subdomain, token, propertyId, null);
                    // The reply config becomes the process-wide config in SdkState, and its event
                    // logger settings go to AppConfig before the state turns INIT.
                    FormSettings config = server.getConfig(token, deviceData.toJsonObject());
                    SdkState.setConfig(config);
                    AppConfig.getInstance().setConfig(config.getEventLoggerConfig());
                    result = NebulaState.State.INIT;
                } catch (Exception ex) {
                    Logger.log("Nebula | initServer | Config request failed: " + ex, Severity.ERROR);
                } finally {
                    // The state change and the drain share the lock that showForm holds while it
                    // checks the state. A show therefore either joins the list before this drain
                    // or sees the final state and runs directly, and none is left behind.
                    synchronized (pendingShows) {
                        NebulaState.setState(result);
                        // Queued shows run on the main thread, in the order they were added, after
                        // the new state is set.
                        Handler handler = new Handler(Looper.getMainLooper());
                        for (Runnable show : pendingShows) {
                            handler.post(show);
                        }
                        pendingShows.clear();
                    }
                }
            }
        }).start();
    }

    /**
     * Each call runs init, logs a ShowFormEvent with the screen orientation, and then shows now or
     * after the config request. For example, the first call after setUp starts the request inside
     * init, sees INITIALIZING and queues its show.
     */
    static void showForm(final Activity activity, final int formId, final FormListener formListener) {
        Logger.log("Nebula | showForm", Severity.DEBUG);

        init(activity);

        EventLoggerService eventLoggerService = getEventLogger(activity);

        // Any orientation other than portrait, including undefined, is reported as "landscape".
        String orientation = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";

        eventLoggerService.logEvent(EventProcessor.process(new ShowFormEvent(formId, orientation)));

        Runnable show = new Runnable() {
            @Override
            public void run() {
                checkAndShow(formId, formListener);
            }
        };
        // While the config request that init started runs, the checks wait for its end.
        synchronized (pendingShows) {
            if (NebulaState.getState() == NebulaState.State.INITIALIZING) {
                pendingShows.add(show);
                return;
            }
        }
        // Outside INITIALIZING the check runs at once on the caller's thread.
        show.run();
    }

    /**
     * Checks the API level and then the state. Any NebulaException from those checks or from
     * FormShowManager.showForm is passed to onShowFailed with the form id and FormType.code.
     */
    private static void checkAndShow(int formId, FormListener formListener) {
        try {

            // Error 10022 is used when the device API level is below the supported minimum.
            if (isUnsupportedApi()) {
                throw new FormDisplayException(ErrorRegistry.getInstance().getError(10022));
            }

            // Runs once no config request is under way: from INIT onward it shows the form, and
            // NOT_INIT (no property stored, or the request failed) fails with error 10030.
            if (NebulaState.isInitialized()) {
                FormShowManager.showForm(formId, FormType.code, formListener);
            }
            else {
                throw new FormLoadError(ErrorRegistry.getInstance().getError(10030));
            }

        } catch (NebulaException ex) {
            FormShowManager.onShowFailed(formId, FormType.code, ex, formListener);
        }

    }

    /**
     * JELLY_BEAN is API level 16, so this returns true on API 15 and lower, after logging the
     * current and the minimum level.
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

    /**
     * Each value is filled only while it is still 0, so repeated init calls keep the first values.
     * The session start comes from the DeclinePeriod cooling start, the session end from the
     * SubmitPeriod cooling start, and the active form id from the stored appSessionCount, default
     * 1.
     */
    static void initDefaults(Context context) {
        if (SdkState.getSessionStartTime() == 0) {
            SdkState.setSessionStartTime(CoolingPeriod.getCoolingPeriodStart(TriggerType.DeclinePeriod, context));
        }

        if (SdkState.getSessionEndTime() == 0) {
            SdkState.setSessionEndTime(CoolingPeriod.getCoolingPeriodStart(TriggerType.SubmitPeriod, context));
        }

        if (SdkState.getActiveFormId() == 0) {
            SdkState.setActiveFormId(PrefsStorage.getInt(context, "nebulacxsdk.key.appSessionCount", 1));
        }
    }

}
