/*
 * Stand-in for the Firebase Cloud Messaging client's message, which no registry here serves in a
 * version that works without AndroidX. Written from its caller (FCMMessagingService): the message's
 * data is every string value of the Bundle it is made from (a delivered intent's extras, or one a
 * test builds).
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> values = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // The real getData drops reserved keys such as from and google.* ones; this stub
                // keeps every string.
                if (value instanceof String) {
                    values.put(key, (String) value);
                }
            }
        }
        data = Collections.unmodifiableMap(values);
    }

    /** The message's key/value data; empty, never null, when it has none. */
    public Map<String, String> getData() {
        return data;
    }
}
