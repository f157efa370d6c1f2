/*
 * Immutable error value that XmppManager hands to XmppListener.onError. It pairs one of the codes
 * below with the jid it concerns and a short text.
 */
package com.ge.commonframework.xmpp;

/**
 * An error of the live channel. The jid is the appliance's bare jid for a failed cache request and
 * "" for an error of the connection itself.
 */
public class XmppError {
    /** The appliance did not answer a cache request, answered it with an error or is offline. */
    public static final int NO_CACHE = 0;
    /** The server's certificate failed the app's pinning. */
    public static final int INVALID_CERTIFICATE = 2;
    /** The appliance's type code (0x0008) is not one this app handles (ApplianceManager's filters). */
    public static final int WRONG_APPLIANCE = 3;
    /** The appliance's cache carries no type code (0x0008). */
    public static final int UNKNOWN_APPLIANCE = 4;
    /** The server could not be reached, or the connection was lost. */
    public static final int CONNECTION_FAILED = 6;
    /** The server refused the account's jid or password. */
    public static final int AUTHENTICATION_FAILED = 7;

    private final int code;
    private final String jid;
    private final String message;

    /**
     * A null jid or message becomes "", so listeners need no null check; the message is an
     * exception's text or a short reason such as "no answer".
     */
    public XmppError(int code, String jid, String message) {
        this.code = code;
        this.jid = jid == null ? "" : jid;
        this.message = message == null ? "" : message;
    }

    public int getCode() {
        return code;
    }

    public String getJid() {
        return jid;
    }

    public String getMessage() {
        return message;
    }
}
