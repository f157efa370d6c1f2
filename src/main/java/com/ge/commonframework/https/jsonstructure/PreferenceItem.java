/*
 * A preference's name and value, with userId kept alongside; only name and value have getters.
 */
package com.ge.commonframework.https.jsonstructure;

/**
 * A user preference: body of POST /v1/preference/{name} and an entry of GET /v1/preference.
 */
public class PreferenceItem {

    public String userId;
    public String name;
    public String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
