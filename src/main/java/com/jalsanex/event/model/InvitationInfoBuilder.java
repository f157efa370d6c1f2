/*
 * Template for the invitation child object. A subclass supplies the raw values, and build() copies
 * them into a new InvitationAttributes each time it is called.
 */
package com.jalsanex.event.model;

public abstract class InvitationInfoBuilder {

	public JsonConvertible build() {
		InvitationAttributes invitationAttributes = new InvitationAttributes();
		// Concatenating with "" turns a null Integer or Long into the text "null", so the output
		// carries the string "null", not JSON null.
		invitationAttributes.setPercentage(""+getPercentage());
		invitationAttributes.setNumOfSessions(""+getNumOfSessions());
		invitationAttributes.setLastDeclineTimestamp(""+getLastDeclineTimestamp());
		invitationAttributes.setLastSubmitTimestamp(""+getLastSubmitTimestamp());
		invitationAttributes.setTimeInForeground(""+getTimeInForeground());
		// Passed unconverted, so a null here does become JSON null.
		invitationAttributes.setCustomParamRuleEval(getCustomParamRuleEval());
		return invitationAttributes;
	}

	protected abstract Integer getPercentage();

	protected abstract Integer getNumOfSessions();

	protected abstract Long getLastDeclineTimestamp();

	protected abstract Long getLastSubmitTimestamp();

	protected abstract Long getTimeInForeground();

	protected abstract String getCustomParamRuleEval();
	
}
