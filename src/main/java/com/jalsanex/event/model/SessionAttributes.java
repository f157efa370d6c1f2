/*
 * JSON child describing the session, app and device. SessionInfoBuilder fills it, and Event
 * re-parses the string that toJson returns so it nests as an object.
 */
package com.jalsanex.event.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionAttributes implements JsonConvertible {

	/**
	 * All values are Strings; the builder converts the one numeric input, the property id, to
	 * text.
	 */
	private String sessionId;
	private String propertyId;
	private String osName;
	private String sdkVersion;
	private String osVersion;
	private String appVersion;

	private String appId;
	private String deviceId;
	private String deviceModel;
	
	@Override
	public String toJson() throws JSONException {
		JSONObject jo = new JSONObject();
		// Each null becomes JSON null, so all nine keys are always present.
		jo.put("nebula_session_id", (sessionId == null ? JSONObject.NULL : sessionId));
		jo.put("nebula_property_id", (propertyId == null ? JSONObject.NULL : propertyId));
		jo.put("nebula_OS_name", (osName == null ? JSONObject.NULL : osName));
		jo.put("nebula_sdk_version", (sdkVersion == null ? JSONObject.NULL : sdkVersion));
		jo.put("nebula_os_version", (osVersion == null ? JSONObject.NULL : osVersion));
		jo.put("nebula_app_version", (appVersion == null ? JSONObject.NULL : appVersion));

		jo.put("nebula_app_id", (appId == null ? JSONObject.NULL : appId));
		jo.put("nebula_device_id", (deviceId == null ? JSONObject.NULL : deviceId));
		jo.put("nebula_device_model", (deviceModel == null ? JSONObject.NULL : deviceModel));

		return jo.toString();
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setPropertyId(String propertyId) {
		this.propertyId = propertyId;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	
}
