/*
 * Immutable value that XmppManager builds from one JSON message of an appliance. It holds the
 * sender's bare jid, the message's method and uri, the ERD key taken from the uri or from a
 * one-entry body, the body written back out as text, and the status. Listeners get it through
 * onReceivedData after ApplianceManager has stored its values.
 */
package com.ge.commonframework.xmpp;

/**
 * A message of an appliance. The format is a JSON body, for example a cache reply
 * {"method":"GET","uri":"/UUID/cache","status":200,"body":{"0x7a0f":"01",...}} or a published
 * value {"method":"publish","uri":"/UUID/erd/0x7a0f","body":{"0x7a0f":"00"}}.
 */
public class XmppDataResponse {
    private final String jid;
    private final String method;
    private final String uri;
    private final String erdKey;
    private final String data;
    private final int statusCode;

    /**
     * Nothing is checked or replaced here; XmppManager passes "" for a missing method, uri, key or
     * body and 200 for a missing status.
     */
    public XmppDataResponse(String jid, String method, String uri, String erdKey, String data, int statusCode) {
        this.jid = jid;
        this.method = method;
        this.uri = uri;
        this.erdKey = erdKey;
        this.data = data;
        this.statusCode = statusCode;
    }

    /** Bare jid of the appliance that sent the message. */
    public String getJid() {
        return jid;
    }

    /** "GET" for a cache reply, "publish" for a value the appliance pushes, else the request's method. */
    public String getMethod() {
        return method;
    }

    /** For example "/UUID/cache" or "/UUID/erd/0x7a0f". */
    public String getUri() {
        return uri;
    }

    /** The ERD of an "/erd/" uri, else the only key of the body, else "". */
    public String getErdKey() {
        return erdKey;
    }

    /** The body as JSON text ({"0x....":"hex",...}), "" when there is none. */
    public String getData() {
        return data;
    }

    /** The appliance's status; 200 when the message carries none. */
    public int getStatusCode() {
        return statusCode;
    }
}
