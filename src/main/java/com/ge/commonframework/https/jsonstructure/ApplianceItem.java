/*
 * Holder of one appliance entry; the fields are public and can be set directly, and the getters
 * only return them.
 */
package com.ge.commonframework.https.jsonstructure;

/**
 * One entry of GET /v1/appliance: the appliance id, the local part of its jid, its nickname and
 * its type name (for example "Air Conditioner").
 */
public class ApplianceItem {

    public String applianceId;
    public String jid;
    public String nickname;
    public String type;

    public String getApplianceId() {
        return applianceId;
    }

    public String getJid() {
        return jid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getType() {
        return type;
    }
}
