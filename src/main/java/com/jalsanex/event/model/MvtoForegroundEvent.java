/*
 * Event recorded on a move to foreground, with form and invite open flags, session metadata and
 * invitation attributes.
 */
package com.jalsanex.event.model;

public class MvtoForegroundEvent extends AbstractEvent {

	private boolean formOpen;
	private boolean inviteOpen;
	
	public MvtoForegroundEvent(boolean formOpen, boolean inviteOpen) {
		super(EventSource.Sdk);
		this.formOpen = formOpen;
		this.inviteOpen = inviteOpen;
		setIncludeMetadata(true);
		// The invitation child is added only if setInvitationInfoBuilder was called first.
		setIncludeInvitation(true);
	}

	@Override
	String getEventName() {
		return "neb_mbSDK_android_mvto_FG";
	}

	@Override
	void fillAttributes() {
		event.putAttribute("nebula_form_is_open", this.formOpen);
		event.putAttribute("nebula_invite_is_open", this.inviteOpen);
	}

}
