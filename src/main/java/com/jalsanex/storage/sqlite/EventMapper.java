/*
 * Converts between Event objects and the JSON text kept in the event_data column. Reading builds a
 * FormIdEvent that carries the row id. It turns the two known nested objects into typed attribute
 * holders and every other top-level key into a plain attribute. Writing delegates to Event.toJson
 * and falls back to an empty JSON object on any failure.
 */
package com.jalsanex.storage.sqlite;

import com.jalsanex.event.log.EventLogger;
import com.jalsanex.event.model.Event;
import com.jalsanex.event.model.EventSource;
import com.jalsanex.event.model.FormIdEvent;
import com.jalsanex.event.model.InvitationAttributes;
import com.jalsanex.event.model.SessionAttributes;
import com.jalsanex.storage.Mapper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMapper implements Mapper<Event> {

    @Override
    public Event toObject(int id, String data) {

        // The row id is kept in the event so a later remove can delete the same row; the source is
        // fixed to Sdk for every event read back.
        Event event = new FormIdEvent(id, EventSource.Sdk);

        try {

            JSONObject json = new JSONObject(data);

            // Key order follows JSONObject's iteration, which is not guaranteed, so if parsing
            // fails midway the set of keys already copied can vary.
            for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {

                String key = iter.next();

                if (key.equals("metadata_attributes")) {

                    JSONObject metaAttrObj = json.getJSONObject("metadata_attributes");

                    SessionAttributes sa = new SessionAttributes();
                    // getString throws JSONException when a nested key is missing, which ends the
                    // whole loop; the event is still returned with whatever was copied before.
                    sa.setSessionId(metaAttrObj.getString("nebula_session_id"));
                    sa.setPropertyId(metaAttrObj.getString("nebula_property_id"));
                    sa.setOsName(metaAttrObj.getString("nebula_OS_name"));
                    sa.setSdkVersion(metaAttrObj.getString("nebula_sdk_version"));
                    sa.setOsVersion(metaAttrObj.getString("nebula_os_version"));
                    sa.setAppVersion(metaAttrObj.getString("nebula_app_version"));
                    sa.setAppId(metaAttrObj.getString("nebula_app_id"));
                    sa.setDeviceId(metaAttrObj.getString("nebula_device_id"));
                    sa.setDeviceModel(metaAttrObj.getString("nebula_device_model"));

                    event.putChild("metadata_attributes", sa);

                } else if (key.equals("invitation_attributes")) {

                    InvitationAttributes ia = new InvitationAttributes();

                    JSONObject childJson = json.getJSONObject("invitation_attributes");

                    ia.setPercentage(childJson.getString("nebula_percentage"));
                    ia.setNumOfSessions(childJson.getString("nebula_num_of_sessions"));
                    ia.setLastDeclineTimestamp(childJson.getString("nebula_last_decline_timestamp"));
                    ia.setLastSubmitTimestamp(childJson.getString("nebula_last_submit_timestamp"));
                    ia.setTimeInForeground(childJson.getString("nebula_time_in_foreground"));
                    ia.setCustomParamRuleEval(childJson.getString("nebula_custom_param_rule_eval"));

                    event.putChild("invitation_attributes", ia);

                } else {
                    // Values are stored as the raw parsed objects: a number stays a number, and a
                    // nested object other than the two above stays a JSONObject.
                    event.putAttribute(key, json.get(key));
                }
            }
        } catch (JSONException e) {
            EventLogger.debug("EventMapper | toObject | Error:  " + e.getMessage());
        }

        EventLogger.debug("EventMapper | toObject | " + event.toString());

        return event;
    }

    @Override
    public String fromObject(Event object) {
        String data;

        try {
            data = object.toJson();
        } catch (Exception e) {
            EventLogger.debug("EventMapper | fromObject | Error:  " +e.getMessage());
            data = "{}";
        }

        return data;
    }
}
