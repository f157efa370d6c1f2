/*
 * Two public fields with matching getters; with no constructor, both stay null until set.
 */
package com.ge.commonframework.https.jsonstructure.nest;

/**
 * Body of POST /v1/appliance/{applianceId}/db/public/nest/{name}.
 */
public class NestPostData {

    public String applianceId;
    public String name;

    public String getApplianceId() {
        return applianceId;
    }

    public String getName() {
        return name;
    }
}
