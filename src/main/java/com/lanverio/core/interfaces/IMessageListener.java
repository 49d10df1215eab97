/*
 * Receives backend messages as text tagged with a MessageType.
 */
package com.lanverio.core.interfaces;

import com.lanverio.core.enums.MessageType;

public interface IMessageListener {
    void onMessage(MessageType messageType, String message);
}
