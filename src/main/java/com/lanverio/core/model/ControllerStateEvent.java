/*
 * Carries one ControllerState to CNC event listeners. The state is fixed at construction and read
 * through getState.
 */
package com.lanverio.core.model;

import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.interfaces.CNCEvent;

/**
 * Dispatched when the machine state changes.
 */
public class ControllerStateEvent implements CNCEvent {
    private final ControllerState state;

    public ControllerStateEvent(ControllerState state) {
        this.state = state;
    }

    public ControllerState getState() {
        return state;
    }
}
