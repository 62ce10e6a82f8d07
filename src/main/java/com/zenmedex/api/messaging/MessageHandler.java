/*
 * Callback handed each received protobuf message; it may refuse one by throwing CesiumException.
 */
package com.zenmedex.api.messaging;

import com.zenmedex.CesiumException;
import com.google.protobuf.Message;

public interface MessageHandler {
    void handleMessage(Message message) throws CesiumException;
}
