package com.ge.commonframework.update;

/**
 * Receives the events of {@link UpdateManager}, on the main thread. "ACM" is the appliance's Wi-Fi
 * module, "appliance" the appliance's own software. Each callback does nothing unless overridden.
 */
public abstract class UpdateStateListener {

    /** A Wi-Fi module update is offered; the user may apply it or postpone it. */
    public void onAcmUpdateAvailable() {
    }

    /** A Wi-Fi module update is offered that can only be applied, not postponed. */
    public void onApplyOnlyUpdateAvailable() {
    }

    /** An appliance software update is offered; the user may apply it or postpone it. */
    public void onApplianceUpdateAvailable() {
    }

    /** The Wi-Fi module update runs. */
    public void onAcmUpdating() {
    }

    /** The appliance software update runs. */
    public void onApplianceUpdating() {
    }

    /** The Wi-Fi module update has finished. */
    public void onAcmUpdateDone() {
    }

    /** The Wi-Fi module update has failed. */
    public void onAcmUpdateError() {
    }

    /** The appliance software update has finished. */
    public void onApplianceUpdateDone() {
    }

    /** The appliance software update has failed: the new software could not be fetched or checked. */
    public void onImageError() {
    }

    /** The appliance software update has failed while it was written to the appliance. */
    public void onWritingError() {
    }

    /** A check asked for by the user (see {@link UpdateManager#enableManualCheck()}) found no update. */
    public void onNoUpdate() {
    }
}
