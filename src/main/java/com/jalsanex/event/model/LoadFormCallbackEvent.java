/*
 * Event recording a load-form callback: the method name, optional error, retry count and session
 * metadata.
 */
package com.jalsanex.event.model;

import org.json.JSONObject;

public class LoadFormCallbackEvent extends AbstractEvent {

	private String callbackMethod;
	private int errorCode;
	private String errorMessage;
	private int retryCounter;
	
	/**
	 * Success form: error code 0 and an empty message are the markers for "no error".
	 */
	public LoadFormCallbackEvent(String callbackMethod, int retryCounter) {
		this(callbackMethod, 0, "", retryCounter);
	}
	
	public LoadFormCallbackEvent(String callbackMethod, int errorCode, String errorMessage, int retryCounter) {
		super(EventSource.Sdk);
		this.callbackMethod = callbackMethod;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.retryCounter = retryCounter;
		setIncludeMetadata(true);
	}
	
	@Override
	String getEventName() {
		return "neb_mbSDK_android_loadForm_callback";
	}

	@Override
	void fillAttributes() {
		event.putAttribute("nebula_callback_method", this.callbackMethod);
		// A code of 0 is written as JSON null. For example, (m, 0, "", 2) yields code null,
		// message null and retry 2.
		event.putAttribute("nebula_callback_error_code", (this.errorCode == 0 ? JSONObject.NULL : this.errorCode));
		// Only an empty string maps to JSON null. A null message stays Java null, and
		// JSONObject.put then drops the key.
		event.putAttribute("nebula_callback_error_message", ("".equals(this.errorMessage) ? JSONObject.NULL : this.errorMessage));
		event.putAttribute("nebula_retry_counter", this.retryCounter);
	}

}
