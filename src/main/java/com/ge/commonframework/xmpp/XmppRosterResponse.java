/*
 * Immutable value that pairs a roster entry's jid with its presence text; both are set once in the
 * constructor and are only read afterwards.
 */
package com.ge.commonframework.xmpp;

/**
 * One roster entry: the bare jid of an appliance and its presence, "available" or "unavailable".
 */
public class XmppRosterResponse {
    private final String jid;
    private final String presence;

    public XmppRosterResponse(String jid, String presence) {
        this.jid = jid;
        this.presence = presence;
    }

    public String getJid() {
        return jid;
    }

    public String getPresence() {
        return presence;
    }
}
