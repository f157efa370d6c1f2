/*
 * Wraps the preference entries; items stays null, not empty, until filled.
 */
package com.ge.commonframework.https.jsonstructure.schedule;

import com.ge.commonframework.https.jsonstructure.PreferenceItem;

import java.util.ArrayList;

/**
 * Answer of GET /v1/preference.
 */
public class PreferenceList {

    public ArrayList<PreferenceItem> items;
}
