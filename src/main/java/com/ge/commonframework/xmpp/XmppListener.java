package com.ge.commonframework.xmpp;

import java.util.ArrayList;

/**
 * Receives what {@link XmppManager} hears on the live channel. Every callback runs on the main
 * thread, after XmppManager has stored the news in ApplianceManager. Each callback does nothing
 * unless overridden.
 */
public abstract class XmppListener {

    /** A connection failure (jid "") or a failed cache request of one appliance. */
    public void onError(XmppError error) {
    }

    /** A cache reply, a published value or another answer of an appliance. */
    public void onReceivedData(XmppDataResponse response) {
    }

    /** The whole roster: every appliance jid of the account with its presence. */
    public void onRosterUpdated(ArrayList<XmppRosterResponse> roster) {
    }
}
