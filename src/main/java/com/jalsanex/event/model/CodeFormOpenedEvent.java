/*
 * Event recorded when a code form opens, carrying the form id and transition type plus session
 * metadata.
 */
package com.jalsanex.event.model;

import org.json.JSONObject;

public class CodeFormOpenedEvent extends AbstractEvent {

	private int formId;
	private String inTransitionType;
	
	public CodeFormOpenedEvent(int formId, String inTransitionType) {
		super(EventSource.Sdk);
		this.formId = formId;
		this.inTransitionType = inTransitionType;
		setIncludeMetadata(true);
	}
	
	@Override
	String getEventName() {
		return "neb_mbSDK_android_code_form_opened";
	}

	@Override
	void fillAttributes() {
		event.putAttribute("nebula_form_id", formId);
		// A null transition becomes JSONObject.NULL, so the key appears as JSON null instead of
		// being dropped by JSONObject.put.
		event.putAttribute("nebula_inTransitionType", (this.inTransitionType == null ? JSONObject.NULL : this.inTransitionType));
	}

}
