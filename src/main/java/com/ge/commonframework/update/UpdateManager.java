/*
 * Turns the appliance's two update-state ERDs and the stored per-appliance statuses into one event
 * at a time and passes it to the listener. checkForUpdate names the appliance, starts following
 * its XMPP messages and evaluates at once; each later message from that appliance evaluates again.
 * evaluate asks currentEvent which event holds now and reports it only when it differs from
 * lastEvent, unless a manual check was asked for. The start methods set the status to "updating"
 * before writing the ERD, and currentEvent turns that status into a result once the appliance's
 * state settles.
 */
package com.ge.commonframework.update;

import com.ge.commonframework.appliance.ApplianceData;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;

/**
 * Offers and runs the software updates of an appliance's Wi-Fi module ("ACM") and of the appliance
 * itself, and tells one {@link UpdateStateListener} (the screen shown) what happens.
 *
 * <p>The appliance reports each update's state in an ERD of its own, one byte, read from
 * ApplianceManager like every other value and kept current by the appliance's cache replies and
 * publishes:</p>
 * <ul>
 * <li>{@link #ACM_UPDATE_ERD} (Wi-Fi module) and {@link #APPLIANCE_UPDATE_ERD} (appliance software):
 * "00" nothing offered, "01" an update is offered, "02" (Wi-Fi module only) an update is offered
 * that cannot be postponed, "03" updating, "04" done, "05" failed (for the appliance: the new
 * software could not be fetched or checked), "06" (appliance only) failed while writing it.</li>
 * <li>The app starts an update by writing "03" to that ERD (ApplianceManager.setPropertyAndPublish,
 * so XmppManager.sendData POSTs "/UUID/erd/0x0101"). The appliance publishes "03" back, then, once
 * done, the new version (0x0100 Wi-Fi module, 0x0103 appliance) and "04", or "05"/"06".</li>
 * </ul>
 *
 * <p>An update the user started is remembered in ApplianceManager's ACM status and app status
 * ("updating", then "done", "error" or "writingError"), which are stored, so a result still reaches
 * the user after the app was closed. The screens clear a status once the user has read its result.
 * "Later" postpones the offers of that appliance for a day (ApplianceManager's snooze); a check the
 * user asks for shows them again.</p>
 *
 * <p>Each event is reported once; {@link #resetUpdateState()} forgets what was reported and stops
 * following the appliance until the next check. Everything runs on the main thread.</p>
 */
public class UpdateManager {

    /** State of the Wi-Fi module's update. */
    public static final String ACM_UPDATE_ERD = "0x0101";
    /** State of the appliance software's update. */
    public static final String APPLIANCE_UPDATE_ERD = "0x0104";

    /**
     * Only these states are named; "00", "05" and any other value fall through to the default
     * branches of currentEvent and resultOf.
     */
    private static final String STATE_AVAILABLE = "01";
    private static final String STATE_APPLY_ONLY = "02";
    private static final String STATE_UPDATING = "03";
    private static final String STATE_DONE = "04";
    private static final String STATE_WRITING_FAILED = "06";

    /**
     * Per-appliance statuses kept by ApplianceManager; only an update started here sets
     * "updating".
     */
    private static final String STATUS_UPDATING = "updating";
    private static final String STATUS_DONE = "done";
    private static final String STATUS_ERROR = "error";
    private static final String STATUS_WRITING_ERROR = "writingError";

    /** How long "Later" keeps an offer from being shown again. */
    private static final long POSTPONE_MS = 24L * 60 * 60 * 1000;

    /**
     * One event for each listener callback; NO_UPDATE goes to onNoUpdate.
     */
    private enum Event {
        ACM_AVAILABLE, APPLY_ONLY_AVAILABLE, APPLIANCE_AVAILABLE, ACM_UPDATING, APPLIANCE_UPDATING,
        ACM_DONE, ACM_ERROR, APPLIANCE_DONE, IMAGE_ERROR, WRITING_ERROR, NO_UPDATE
    }

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final UpdateManager singleInstance = new UpdateManager();

    private UpdateStateListener listener = null;
    /** The appliance of the last check. */
    private String jid = "";
    /**
     * null means nothing has been reported yet for this appliance, so the first event found is
     * reported.
     */
    private Event lastEvent = null;
    /**
     * Read and cleared by the very next evaluate, whichever call or message triggers it.
     */
    private boolean manualCheck = false;
    /**
     * Keeps the XMPP listener from being added twice.
     */
    private boolean watching = false;

    /** Follows the appliance's messages between a check and the next reset. */
    private final XmppListener xmppListener = new XmppListener() {
        @Override
        public void onReceivedData(XmppDataResponse response) {
            // Compares with the bare jid, so messages from "a@b" match a stored "a@b/res". Every
            // message from that appliance re-evaluates, and events that have not changed are not
            // reported again.
            if (!jid.isEmpty() && response.getJid().equalsIgnoreCase(bare(jid))) {
                evaluate();
            }
        }
    };

    static public UpdateManager getInstance() {
        return singleInstance;
    }

    private UpdateManager() {
    }

    /** The one listener; a new one replaces the previous. */
    public void setUpdateStateListener(UpdateStateListener updateStateListener) {
        listener = updateStateListener;
    }

    /**
     * Looks at the appliance's update state now and reports what changed since the last report,
     * then follows the appliance's messages.
     */
    public void checkForUpdate(String applianceJid) {
        // A null or empty jid keeps the last appliance and reports nothing.
        if (applianceJid == null || applianceJid.isEmpty()) {
            return;
        }
        // A different appliance forgets the last event, so its first event is reported even if it
        // equals the one last reported for the previous appliance.
        if (!applianceJid.equals(jid)) {
            jid = applianceJid;
            lastEvent = null;
        }
        // Following starts before the first evaluate, so a message that arrives right after is not
        // missed.
        watch();
        evaluate();
    }

    /**
     * Makes the next check one the user asked for: it reports its result even when unchanged,
     * reports "no update", and shows postponed offers again.
     */
    public void enableManualCheck() {
        // Only a flag; it applies to whatever evaluate runs next, even one caused by an incoming
        // message.
        manualCheck = true;
    }

    /** Starts the offered Wi-Fi module update of the appliance of the last check. */
    public void startAcmUpdate() {
        if (jid.isEmpty()) {
            return;
        }
        // The status is set before the ERD is written, so the evaluate below and later messages
        // treat the update as running until the appliance reports its end.
        ApplianceManager.getInstance().setAcmStatusFor(jid, STATUS_UPDATING);
        ApplianceManager.getInstance().setPropertyAndPublish(jid, ACM_UPDATE_ERD, STATE_UPDATING);
        watch();
        // Reports the changed event at once instead of waiting for the appliance's next message.
        evaluate();
    }

    /** Starts the offered appliance software update of the appliance of the last check. */
    public void startApplianceUpdate() {
        if (jid.isEmpty()) {
            return;
        }
        // Same order as startAcmUpdate: the status first, then the ERD, then evaluate.
        ApplianceManager.getInstance().setAppStatusFor(jid, STATUS_UPDATING);
        ApplianceManager.getInstance().setPropertyAndPublish(jid, APPLIANCE_UPDATE_ERD, STATE_UPDATING);
        watch();
        evaluate();
    }

    /** "Later": the offers of the appliance of the last check are not shown for a day. */
    public void postponeUpdate() {
        if (!jid.isEmpty()) {
            // The deadline is stored as epoch milliseconds in text; "Later" at 1,000 stores
            // "86401000". Nothing is reported here; the next evaluate finds the offer postponed.
            ApplianceManager.getInstance().setSnoozeFor(jid, String.valueOf(System.currentTimeMillis() + POSTPONE_MS));
        }
    }

    /** Forgets what was reported and stops following the appliance; the listener stays. */
    public void resetUpdateState() {
        // The snooze and the stored statuses are kept; only this manager's memory of what was
        // reported and its following of the appliance end.
        lastEvent = null;
        manualCheck = false;
        if (watching) {
            XmppManager.getInstance().removeListener(xmppListener);
            watching = false;
        }
    }

    /** Whether an update the user started on any appliance has not ended yet. */
    public boolean isUpdating() {
        for (ApplianceData appliance : ApplianceManager.getInstance().getAppliances()) {
            // With the constant first, a null status counts as not updating.
            if (STATUS_UPDATING.equals(appliance.getAcmStatus()) || STATUS_UPDATING.equals(appliance.getAppStatus())) {
                return true;
            }
        }
        return false;
    }

    private void watch() {
        if (!watching) {
            XmppManager.getInstance().addListener(xmppListener);
            watching = true;
        }
    }

    private void evaluate() {
        // The flag is read and cleared before anything else, so one manual check affects only one
        // evaluation.
        boolean manual = manualCheck;
        manualCheck = false;
        if (manual) {
            // Setting the snooze to "" makes isPostponed false, so postponed offers are shown
            // again.
            ApplianceManager.getInstance().setSnoozeFor(jid, "");
        }
        Event event = currentEvent();
        // For example, two messages that both show ACM "01" report onAcmUpdateAvailable once, and
        // a manual check reports it again.
        if (event == lastEvent && !manual) {
            return;
        }
        lastEvent = event;
        // NO_UPDATE still becomes lastEvent but is reported only to a manual check.
        if (event != Event.NO_UPDATE || manual) {
            report(event);
        }
    }

    private Event currentEvent() {
        ApplianceManager manager = ApplianceManager.getInstance();
        // Both values reach resultOf, which calls isEmpty, so a null state there would throw.
        String acmState = manager.getPropertyFor(jid, ACM_UPDATE_ERD);
        String appState = manager.getPropertyFor(jid, APPLIANCE_UPDATE_ERD);

        // An update that was started ends when the appliance says so
        String acmStatus = manager.getAcmStatusFor(jid);
        // Only a status of "updating" is translated from the appliance's state. Once the result is
        // no longer "updating" it is stored, so a later state such as "00" cannot change it.
        if (STATUS_UPDATING.equals(acmStatus)) {
            acmStatus = resultOf(acmState, false);
            if (!STATUS_UPDATING.equals(acmStatus)) {
                manager.setAcmStatusFor(jid, acmStatus);
            }
        }
        String appStatus = manager.getAppStatusFor(jid);
        if (STATUS_UPDATING.equals(appStatus)) {
            appStatus = resultOf(appState, true);
            if (!STATUS_UPDATING.equals(appStatus)) {
                manager.setAppStatusFor(jid, appStatus);
            }
        }

        // The ACM status wins over the appliance status, and both win over offers; for example, an
        // ACM "done" hides an appliance update that is running at the same time.
        if (STATUS_UPDATING.equals(acmStatus)) {
            return Event.ACM_UPDATING;
        } else if (STATUS_DONE.equals(acmStatus)) {
            return Event.ACM_DONE;
        } else if (STATUS_ERROR.equals(acmStatus)) {
            return Event.ACM_ERROR;
        }
        if (STATUS_UPDATING.equals(appStatus)) {
            return Event.APPLIANCE_UPDATING;
        } else if (STATUS_DONE.equals(appStatus)) {
            return Event.APPLIANCE_DONE;
        } else if (STATUS_ERROR.equals(appStatus)) {
            return Event.IMAGE_ERROR;
        } else if (STATUS_WRITING_ERROR.equals(appStatus)) {
            return Event.WRITING_ERROR;
        }

        // Checked before the snooze, so "Later" never hides an update that cannot be postponed.
        if (STATE_APPLY_ONLY.equals(acmState)) {
            return Event.APPLY_ONLY_AVAILABLE;
        }
        if (!isPostponed()) {
            if (STATE_AVAILABLE.equals(acmState)) {
                return Event.ACM_AVAILABLE;
            } else if (STATE_AVAILABLE.equals(appState)) {
                return Event.APPLIANCE_AVAILABLE;
            }
        }
        return Event.NO_UPDATE;
    }

    /** Status of a started update from the appliance's state; no value yet counts as running. */
    private static String resultOf(String state, boolean appliance) {
        // For example, "" or "03" gives "updating", "04" gives "done", "06" gives "writingError"
        // for the appliance but "error" for the Wi-Fi module, and "05" gives "error".
        if (state.isEmpty() || STATE_UPDATING.equals(state)) {
            return STATUS_UPDATING;
        } else if (STATE_DONE.equals(state)) {
            return STATUS_DONE;
        } else if (appliance && STATE_WRITING_FAILED.equals(state)) {
            return STATUS_WRITING_ERROR;
        }
        return STATUS_ERROR;
    }

    private boolean isPostponed() {
        try {
            // For example, a snooze of "86401000" read at 50,000 ms is postponed; read at
            // 86,401,000 it is not, because the comparison is strict.
            return System.currentTimeMillis() < Long.parseLong(ApplianceManager.getInstance().getSnoozeFor(jid));
        } catch (NumberFormatException e) {
            return false; // "" or not a time: nothing postponed
        }
    }

    private void report(Event event) {
        // Read once, so the callback goes to one listener even if the listener is replaced
        // meanwhile.
        UpdateStateListener target = listener;
        if (target == null) {
            return;
        }
        switch (event) {
            case ACM_AVAILABLE:
                target.onAcmUpdateAvailable();
                break;
            case APPLY_ONLY_AVAILABLE:
                target.onApplyOnlyUpdateAvailable();
                break;
            case APPLIANCE_AVAILABLE:
                target.onApplianceUpdateAvailable();
                break;
            case ACM_UPDATING:
                target.onAcmUpdating();
                break;
            case APPLIANCE_UPDATING:
                target.onApplianceUpdating();
                break;
            case ACM_DONE:
                target.onAcmUpdateDone();
                break;
            case ACM_ERROR:
                target.onAcmUpdateError();
                break;
            case APPLIANCE_DONE:
                target.onApplianceUpdateDone();
                break;
            case IMAGE_ERROR:
                target.onImageError();
                break;
            case WRITING_ERROR:
                target.onWritingError();
                break;
            // Only NO_UPDATE reaches this branch.
            default:
                target.onNoUpdate();
                break;
        }
    }

    private static String bare(String jid) {
        // "a@b/res" gives "a@b"; a jid without "/" comes back unchanged.
        int slash = jid.indexOf('/');
        return slash >= 0 ? jid.substring(0, slash) : jid;
    }
}
