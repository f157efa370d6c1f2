/*
 * Outcome hooks a Sender calls when a send finishes, with the events that succeeded.
 */
package com.jalsanex.core.sender;

import com.jalsanex.event.model.Event;

import java.util.List;

public interface SendCallback {
    void onSuccess(List<Event> events);

    void onFailure();
}
