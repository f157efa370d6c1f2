/*
 * Keeps one analytics tracker behind a synchronized singleton and builds it lazily. Screen views
 * are sent at once. Every commissioning call ends in trackConnectionStep, which builds an event
 * but stores it in pendingEvent instead of sending it. So only the last step recorded before
 * flushPendingEvent reaches the tracker. The pending event is shared by all callers, so the
 * methods that touch it take the instance lock.
 */
package com.ge.haierapp.base;

import com.ge.commonframework.https.HttpsResponse;
import com.ge.commonframework.xmpp.XmppError;
import com.ge.haierapp.HaierAppApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * Sends the app's analytics hits through one Google Analytics tracker: screen views, and the
 * reason a commissioning attempt failed. The commissioning calls only keep their event as the
 * pending one, each newer event replacing the older; flushPendingEvent sends it once the attempt
 * has failed.
 */
public class AnalyticsTracker {
    /**
     * Placeholder, like the client ids and keys that HaierAppApplication sets.
     */
    private static final String TRACKING_ID = "ANALYTICS_TRACKING_ID_PLACEHOLDER";
    /**
     * The value the callers pass for an event without a value.
     */
    private static final long NO_VALUE = Integer.MIN_VALUE;

    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from
     * creating two instances.
     */
    private static AnalyticsTracker instance;

    private Tracker tracker;
    /**
     * Hit map of the latest recorded step; null when nothing is waiting, including right after a
     * flush.
     */
    private Map<String, String> pendingEvent;

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Built on first use from the application context, so HaierAppApplication must exist.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(HaierAppApplication.getInstance()).newTracker(TRACKING_ID);
        }
        return tracker;
    }

    public synchronized void trackScreenView(String screenName) {
        getTracker().setScreenName(screenName);
        // The screen name is set on the tracker itself, so it also stays attached to later hits
        // from this tracker.
        getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Keeps an event with category step and action result as the pending one. value is left out
     * when it is Integer.MIN_VALUE; the label joins detail and applianceType with "_", leaving out
     * null and empty parts.
     */
    public synchronized void trackConnectionStep(String step, String result, long value, String detail, String applianceType) {
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder(step, result);
        // For example, detail "mac" with applianceType "404" gives the label "mac_404"; if both
        // are null the label is "" and no label is set.
        String label = joinLabel(detail, applianceType);
        if (!label.isEmpty()) {
            event.setLabel(label);
        }
        // An error code is passed through as the value, so it appears in the hit; NO_VALUE drops
        // the field altogether.
        if (value != NO_VALUE) {
            event.setValue(value);
        }
        // Overwrites any unsent event, so after several failed steps only the latest one is
        // reported.
        pendingEvent = event.build();
    }

    /**
     * A null error stands for a connection that timed out.
     */
    public void trackXmppError(XmppError error) {
        if (error == null) {
            trackConnectionStep("Connecting_Xmpp", "Timeout", NO_VALUE, null, null);
        } else {
            trackConnectionStep("Connecting_Xmpp", "Error", error.getCode(), null, null);
        }
    }

    /**
     * A failed request to the appliance's Wi-Fi module.
     */
    public void trackResponse(HttpsResponse response) {
        // The request type becomes the first part of the label and the status code the second, as
        // joined by joinLabel.
        trackConnectionStep("Connecting_Module", "ResponseError", NO_VALUE, response.getRequestType(), response.getStatusCode());
    }

    /**
     * The roster check that timed out: whether the module was in the roster and whether it was
     * available.
     */
    public void trackRosterCheck(boolean moduleFound, boolean moduleAvailable) {
        String result;
        // Checked first, so a module that is missing from the roster counts as not found whatever
        // moduleAvailable says.
        if (!moduleFound) {
            result = "Module_NotFound";
        } else if (moduleAvailable) {
            result = "Module_Available";
        } else {
            result = "Module_Unavailable";
        }
        trackConnectionStep("Connecting_Roster", result, NO_VALUE, null, null);
    }

    /**
     * Sends the pending event, if there is one, and clears it.
     */
    public synchronized void flushPendingEvent() {
        if (pendingEvent != null) {
            getTracker().send(pendingEvent);
            // Cleared after sending, so a second flush sends nothing until another step is
            // recorded.
            pendingEvent = null;
        }
    }

    /**
     * Skips null and empty parts and puts "_" only between kept parts: ("", "a", null, "b") gives
     * "a_b".
     */
    private static String joinLabel(String... parts) {
        StringBuilder label = new StringBuilder();
        for (String part : parts) {
            if (part != null && !part.isEmpty()) {
                if (label.length() > 0) {
                    label.append('_');
                }
                label.append(part);
            }
        }
        return label.toString();
    }
}
