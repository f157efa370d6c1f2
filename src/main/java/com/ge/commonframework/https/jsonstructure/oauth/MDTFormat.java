/*
 * One type serves both directions: the constructor fills the three request fields, and mdt stays
 * null until an answer sets it.
 */
package com.ge.commonframework.https.jsonstructure.oauth;

/**
 * Body and answer of POST /v1/mdt: the request names the kind, app key and OS; the answer
 * carries the mobile device token in mdt.
 */
public class MDTFormat {

    public String kind;
    public String app;
    public String os;
    public String mdt;

    public MDTFormat(String kind, String app, String os) {
        this.kind = kind;
        this.app = app;
        this.os = os;
    }
}
