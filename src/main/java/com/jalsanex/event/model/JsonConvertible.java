/*
 * Declares toJson, whose JSONException every caller must catch or pass on.
 */
package com.jalsanex.event.model;

import org.json.JSONException;

/**
 * An object that writes itself as the text of one JSON object.
 */
public interface JsonConvertible {

	String toJson() throws JSONException;

}
