/*
 * Template for the session child object. A subclass supplies the raw values, and build() copies
 * them into a new SessionAttributes on every call, so each event sees current values.
 */
package com.jalsanex.event.model;

public abstract class SessionInfoBuilder {

	public JsonConvertible build() {
		SessionAttributes sessionAttributes = new SessionAttributes();
		sessionAttributes.setSessionId(getSessionId());
		// Only the property id goes through ""+, so a null id becomes the text "null". The other
		// values pass as-is and a null becomes JSON null.
		sessionAttributes.setPropertyId(""+getPropertyId());
		sessionAttributes.setOsName(getOsName());
		sessionAttributes.setSdkVersion(getSdkVersion());
		sessionAttributes.setOsVersion(getOsVersion());
		sessionAttributes.setAppVersion(getAppVersion());
		sessionAttributes.setAppId(getAppId());
		sessionAttributes.setDeviceId(getDeviceId());
		sessionAttributes.setDeviceModel(getDeviceModel());
		return sessionAttributes;
	}

	/**
	 * Called once per build(), that is, once per event that includes metadata.
	 */
	protected abstract String getSessionId();

	protected abstract Integer getPropertyId();

	protected abstract String getOsName();

	protected abstract String getSdkVersion();

	protected abstract String getOsVersion();

	protected abstract String getAppVersion();

	protected abstract String getAppId();

	protected abstract String getDeviceId();

	protected abstract String getDeviceModel();
	
}
