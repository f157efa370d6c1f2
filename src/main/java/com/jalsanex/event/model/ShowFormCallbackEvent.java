/*
 * Event recording a show-form callback: the method name, optional error and session metadata.
 */
package com.jalsanex.event.model;

import org.json.JSONObject;

public class ShowFormCallbackEvent extends AbstractEvent {

	private String callbackMethod;
	private int errorCode;
	private String errorMessage;
	
	/**
	 * Success form, using code 0 and an empty message as "no error" markers.
	 */
	public ShowFormCallbackEvent(String callbackMethod) {
		this(callbackMethod, 0, "");
	}
	
	public ShowFormCallbackEvent(String callbackMethod, int errorCode, String errorMessage) {
		super(EventSource.Sdk);
		this.callbackMethod = callbackMethod;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		setIncludeMetadata(true);
	}
	
	@Override
	String getEventName() {
		return "neb_mbSDK_android_showForm_callback";
	}

	@Override
	void fillAttributes() {
		event.putAttribute("nebula_callback_method", this.callbackMethod);
		// Zero maps to JSON null; any other code, negatives included, is written as given.
		event.putAttribute("nebula_callback_error_code", (this.errorCode == 0 ? JSONObject.NULL : this.errorCode));
		// An empty message becomes JSON null. A null message is stored as Java null and its key is
		// dropped at serialization.
		event.putAttribute("nebula_callback_error_message", ("".equals(this.errorMessage) ? JSONObject.NULL : this.errorMessage));
	}

}
