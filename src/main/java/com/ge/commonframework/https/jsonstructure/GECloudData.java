/*
 * Key and value of one entry's data; the constructor sets both, and being public they can still be
 * changed.
 */
package com.ge.commonframework.https.jsonstructure;

/**
 * One key and value of a cloud database list entry.
 */
public class GECloudData {

    public String key;
    public String value;

    public GECloudData(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
