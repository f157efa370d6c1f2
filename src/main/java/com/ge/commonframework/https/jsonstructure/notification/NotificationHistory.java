/*
 * Wraps the message list; items stays null until filled, and each Message keeps its time as the
 * text it arrived as, without parsing it.
 */
package com.ge.commonframework.https.jsonstructure.notification;

import java.util.ArrayList;

/**
 * Answer of GET /v1/appliance/{applianceId}/message: the notifications the appliance has sent,
 * newest first, for example {"items":[{"message":"Clean the filter.","time":"2024-05-01T08:30:00Z"}]}.
 */
public class NotificationHistory {

    public ArrayList<Message> items;

    /** One notification: its text and when it was sent (ISO 8601, UTC). */
    public static class Message {
        public String message;
        public String time;
    }
}
