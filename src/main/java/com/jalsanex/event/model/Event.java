/*
 * Holds one event's flat attributes and its named nested JsonConvertible children, and serializes
 * both into a single JSON object.
 */
package com.jalsanex.event.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements JsonConvertible {

	private EventSource type;
	/**
	 * HashMaps give no fixed key order in the output. Putting the same key again replaces the
	 * earlier value.
	 */
	private Map<String, Object> attributes;
	private Map<String, JsonConvertible> children;
	
	public Event(EventSource type) {
		this.type = type;
		this.attributes = new HashMap<String, Object>();
		this.children = new HashMap<String, JsonConvertible>();
	}
	
	@Override
	public String toJson() throws JSONException {
		JSONObject jo = new JSONObject();

		for (Map.Entry<String, Object> entry : this.attributes.entrySet()) {
			// org.json removes the key when the value is Java null, so null attributes vanish from
			// the output.
			jo.put(entry.getKey(), entry.getValue());
		}

		// Children are written after attributes, so a child whose key matches an attribute's key
		// wins.
		for (Map.Entry<String, JsonConvertible> entry : this.children.entrySet()) {
			// The child's JSON text is parsed back into a JSONObject so it nests as an object
			// rather than as a quoted string.
			jo.put(entry.getKey(), new JSONObject(entry.getValue().toJson()));
		}

		return jo.toString();
	}

	public void putChild(String key, JsonConvertible element) {
		this.children.put(key, element);
	}
	
	public void putAttribute(String key, Object value) {
		attributes.put(key, value);
	}
	
	public EventSource getType() {
		return this.type;
	}
	
	@Override
	public String toString() {
		String str;
		// Catches the serialization error so toString never throws.
		try {
			str = "Event - " + toJson();
		} catch (JSONException e) {
			str = "Event - error - " + e.getMessage();
		}
		return str;
	}
	
}
