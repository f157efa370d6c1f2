/*
 * Tags an Event's origin; every event subclass shown passes Sdk.
 */
package com.jalsanex.event.model;

public enum EventSource {
	Sdk,
	FormFeedBack
}
