/*
 * Base for analytics events. A subclass wraps an Event, supplies its name and adds its own
 * attributes, while this class adds the user id, name and timestamp, plus optional session and
 * invitation child objects. EventProcessor calls these steps in a fixed order. The user id
 * provider and the session builder are static and shared by every event; the invitation builder is
 * set per instance.
 */
package com.jalsanex.event.model;

public abstract class AbstractEvent {

	/**
	 * Static, so setting a provider or builder affects every event processed afterwards, including
	 * ones already constructed.
	 */
	private static UserIdProvider userIdProvider;
	private static SessionInfoBuilder sessionInfoBuilder;
	
	private InvitationInfoBuilder invitationInfoBuilder;
	/**
	 * Both flags default to false; subclasses turn them on in their constructors.
	 */
	private boolean includeMetadata = false;
	private boolean includeInvitation = false;
	
	protected Event event;

	AbstractEvent(EventSource eventSource) {
		this.event = new Event(eventSource);
	}
	
	public static void setSessionInfoBuilder(SessionInfoBuilder sessionInfoBuilder) {
		AbstractEvent.sessionInfoBuilder = sessionInfoBuilder;
	}

	public static void setUserIdProvider(UserIdProvider userIdProvider) {
		AbstractEvent.userIdProvider = userIdProvider;
	}

	abstract String getEventName();

	public void setInvitationInfoBuilder(
			InvitationInfoBuilder invitationInfoBuilder) {
		this.invitationInfoBuilder = invitationInfoBuilder;
	}
	
	protected void setIncludeMetadata(boolean includeMetadata) {
		this.includeMetadata = includeMetadata;
	}

	abstract void fillAttributes();
	
	protected void setIncludeInvitation(boolean includeInvitation) {
		this.includeInvitation = includeInvitation;
	}
	
	Event getEvent() {
		return this.event;
	}
	
	/**
	 * Skips the child silently when the flag is off or no builder is set. Otherwise build() runs
	 * each time, so session values are read fresh for every event.
	 */
	void addMetadataAttributes() {
		if (this.includeMetadata) {
			if (sessionInfoBuilder != null) {
				this.event.putChild("metadata_attributes", sessionInfoBuilder.build());
			}
		}
	}
	
	/**
	 * Needs both includeInvitation and a per-instance builder; without either, no
	 * invitation_attributes key is added.
	 */
	void addInvitationAttributes() {
		if (this.includeInvitation) {
			if (invitationInfoBuilder != null) {
				this.event.putChild("invitation_attributes", invitationInfoBuilder.build());
			}
		}
	}
	
	void addCommonAttributes() {
		// Without a provider, the literal "unknown_user_id" is stored, so the key is always
		// present.
		if (userIdProvider != null) {
			event.putAttribute("user_id", userIdProvider.getUserId());
		} else {
			event.putAttribute("user_id", "unknown_user_id");
		}

		this.event.putAttribute("event_name", getEventName());
		// Milliseconds at processing time, not at construction.
		this.event.putAttribute("event_timestamp_epoch", System.currentTimeMillis());
	}
	
}
