/*
 * Reacts to app foreground and background transitions by storing the transition time in SdkState
 * and logging a matching foreground or background event. Each event carries the current
 * form-showing and activity-open flags and a SessionInfoProvider. The two handlers follow the same
 * steps and differ only in the timestamp setter and the event class.
 */
package com.jalsanex.nebulacxsdk;

import com.jalsanex.event.model.AbstractEvent;
import com.jalsanex.event.model.EventProcessor;
import com.jalsanex.event.model.MvtoBackgroundEvent;
import com.jalsanex.event.model.MvtoForegroundEvent;

class BackgroundTimeTracker implements AppLifecycleObserver.ForegroundListener {

    @Override
    public void onBecameForeground() {
        final long time = System.currentTimeMillis();
        Logger.log("BackgroundTimeTracker | onBecameForeground | Time: " + time, Severity.DEBUG);
        SdkState.setForegroundTime(time);
        // The logger is looked up by its registered name on each call, and the result is cast to
        // EventLoggerService.
        EventLoggerService eventLogger = (EventLoggerService) ServiceLocator.getService("EventLoggerService");
        AbstractEvent event = new MvtoForegroundEvent(SdkState.isFormShowing(), SdkState.isActivityOpen());
        event.setInvitationInfoBuilder(new SessionInfoProvider());
        // The event goes through EventProcessor.process before it is handed to the logger.
        eventLogger.logEvent(EventProcessor.process(event));
    }

    @Override
    public void onBecameBackground() {
        final long time = System.currentTimeMillis();
        Logger.log("BackgroundTimeTracker | onBecameBackground | Time: " + time, Severity.DEBUG);
        SdkState.setBackgroundTime(time);
        EventLoggerService eventLogger = (EventLoggerService) ServiceLocator.getService("EventLoggerService");
        AbstractEvent event = new MvtoBackgroundEvent(SdkState.isFormShowing(), SdkState.isActivityOpen());
        event.setInvitationInfoBuilder(new SessionInfoProvider());
        eventLogger.logEvent(EventProcessor.process(event));
    }
}
