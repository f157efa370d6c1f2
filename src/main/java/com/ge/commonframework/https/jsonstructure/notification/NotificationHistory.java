package com.ge.commonframework.https.jsonstructure.notification;

/**
 * A body of the cloud API that no screen of this app reads or fills.
 */
public class NotificationHistory {
}
