/*
 * JSON child describing invitation state. InvitationInfoBuilder fills it with text values, and
 * Event re-parses the string that toJson returns so it nests as an object.
 */
package com.jalsanex.event.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationAttributes implements JsonConvertible {

	/**
	 * Every field is a String because the builder turns its numbers into text before setting them.
	 */
	private String percentage;
	private String numOfSessions;
	private String lastDeclineTimestamp;
	private String lastSubmitTimestamp;
	private String timeInForeground;
	private String customParamRuleEval;
	
	@Override
	public String toJson() throws JSONException {
		JSONObject jo = new JSONObject();

		// Each null becomes JSON null, so all six keys always appear in the output.
		jo.put("nebula_percentage", (percentage == null ? JSONObject.NULL : percentage));
		jo.put("nebula_num_of_sessions", (numOfSessions == null ? JSONObject.NULL : numOfSessions));
		jo.put("nebula_last_decline_timestamp", (lastDeclineTimestamp == null ? JSONObject.NULL : lastDeclineTimestamp));
		jo.put("nebula_last_submit_timestamp", (lastSubmitTimestamp == null ? JSONObject.NULL : lastSubmitTimestamp));
		jo.put("nebula_time_in_foreground", (timeInForeground == null ? JSONObject.NULL : timeInForeground));
		jo.put("nebula_custom_param_rule_eval", (customParamRuleEval == null ? JSONObject.NULL : customParamRuleEval));

		return jo.toString();
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public void setNumOfSessions(String numOfSessions) {
		this.numOfSessions = numOfSessions;
	}

	public void setLastDeclineTimestamp(String lastDeclineTimestamp) {
		this.lastDeclineTimestamp = lastDeclineTimestamp;
	}

	public void setLastSubmitTimestamp(String lastSubmitTimestamp) {
		this.lastSubmitTimestamp = lastSubmitTimestamp;
	}

	public void setTimeInForeground(String timeInForeground) {
		this.timeInForeground = timeInForeground;
	}

	public void setCustomParamRuleEval(String customParamRuleEval) {
		this.customParamRuleEval = customParamRuleEval;
	}
	
}
