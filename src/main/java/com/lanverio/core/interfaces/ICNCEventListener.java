/*
 * Receives each CNCEvent the backend dispatches, such as a ControllerStateEvent.
 */
package com.lanverio.core.interfaces;

public interface ICNCEventListener {
    void onCNCEvent(CNCEvent event);
}
