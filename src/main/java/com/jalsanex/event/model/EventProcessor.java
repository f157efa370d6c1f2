/*
 * Turns an AbstractEvent into its finished Event by running the attribute steps in order.
 */
package com.jalsanex.event.model;

public class EventProcessor {

	public static Event process(AbstractEvent abstractEvent) {

		abstractEvent.addCommonAttributes();
		// Runs after the common attributes, so a subclass key equal to user_id or event_name would
		// replace it.
		abstractEvent.fillAttributes();
		abstractEvent.addMetadataAttributes();
		abstractEvent.addInvitationAttributes();
		
		return abstractEvent.getEvent();
	}
	
}
