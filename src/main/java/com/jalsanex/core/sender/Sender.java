/*
 * Delivery contract: send a list of events and report the outcome through the callback.
 */
package com.jalsanex.core.sender;

import com.jalsanex.event.model.Event;

import java.util.List;

public interface Sender {
    void send(List<Event> data, SendCallback callback);
}
