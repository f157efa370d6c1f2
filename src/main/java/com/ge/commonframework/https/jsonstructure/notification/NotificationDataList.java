/*
 * Wraps the list; items is null until filled, not an empty list.
 */
package com.ge.commonframework.https.jsonstructure.notification;

import java.util.ArrayList;

/**
 * Answer of GET /v1/notification/{productline}.
 */
public class NotificationDataList {

    public ArrayList<NotificationData> items;
}
