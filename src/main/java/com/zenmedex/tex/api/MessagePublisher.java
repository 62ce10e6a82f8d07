/*
 * Contract for sending a protobuf message under a given message type.
 */
package com.zenmedex.tex.api;

import com.zenmedex.api.messaging.MessageTypes;
import com.google.protobuf.Message;

public interface MessagePublisher {
    public void sendMessage(MessageTypes messageName, Message message);
}
