/*
 * Event recorded when a form is shown, with the form id, screen orientation and session metadata.
 */
package com.jalsanex.event.model;

public class ShowFormEvent extends AbstractEvent {

	private int formId;
	private String orientation;
	
	public ShowFormEvent(int formId, String orientation) {
		super(EventSource.Sdk);
		this.formId = formId;
		this.orientation = orientation;
		setIncludeMetadata(true);
	}
	
	@Override
	String getEventName() {
		return "neb_mbSDK_android_showForm";
	}

	@Override
	void fillAttributes() {
		event.putAttribute("nebula_form_id", this.formId);
		// No null substitution here, so a null orientation leaves this key out of the JSON.
		event.putAttribute("nebula_screen_orientaion", this.orientation);
	}

}
