/*
 * Event recorded when a form closes: the form id plus session metadata.
 */
package com.jalsanex.event.model;

public class FormClosedEvent extends AbstractEvent {

	private int formId;
	
	public FormClosedEvent(int formId) {
		super(EventSource.Sdk);
		this.formId = formId;
		setIncludeMetadata(true);
	}

	@Override
	String getEventName() {
		return "neb_mbSDK_android_form_closed";
	}
	
	@Override
	void fillAttributes() {
		this.event.putAttribute("nebula_form_id", formId);
	}

}
