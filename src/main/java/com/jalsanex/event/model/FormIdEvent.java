/*
 * Event that also keeps a form id for getFormId. The id is not added to attributes, so toJson
 * omits it.
 */
package com.jalsanex.event.model;

public class FormIdEvent extends Event {

	private int formId;
	
	public FormIdEvent(int formId, EventSource type) {
		super(type);
		this.formId = formId;
	}
	
	public int getFormId() {
		return formId;
	}

}
