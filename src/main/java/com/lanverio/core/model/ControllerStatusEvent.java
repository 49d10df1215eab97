/*
 * Reports a controller state change and carries both the new and the previous status, so a
 * listener can react to the transition and not only to the new state.
 */
package com.lanverio.core.model;

import com.lanverio.core.interfaces.CNCEvent;

public class ControllerStatusEvent implements CNCEvent {
    private final ControllerStatus status;
    private final ControllerStatus previousStatus;

    public ControllerStatusEvent(final ControllerStatus status, final ControllerStatus previousStatus) {
        this.status = status;
        this.previousStatus = previousStatus;
    }

    public ControllerStatus getStatus() {
        return status;
    }

    public ControllerStatus getPreviousStatus() {
        return previousStatus;
    }
}
