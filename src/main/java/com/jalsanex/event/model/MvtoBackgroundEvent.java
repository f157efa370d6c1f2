/*
 * Event recorded on a move to background, with form and invite open flags, session metadata and
 * invitation attributes.
 */
package com.jalsanex.event.model;

public class MvtoBackgroundEvent extends AbstractEvent {

	private boolean formOpen;
	private boolean inviteOpen;
	
	public MvtoBackgroundEvent(boolean formOpen, boolean inviteOpen) {
		super(EventSource.Sdk);
		this.formOpen = formOpen;
		this.inviteOpen = inviteOpen;
		setIncludeMetadata(true);
		// Turns on invitation attributes as well, which appear only if a builder was set on this
		// instance.
		setIncludeInvitation(true);
	}
	
	@Override
	String getEventName() {
		return "neb_mbSDK_android_mvto_BG";
	}
	
	@Override
	void fillAttributes() {
		event.putAttribute("nebula_form_is_open", this.formOpen);
		event.putAttribute("nebula_invite_is_open", this.inviteOpen);
	}

}
