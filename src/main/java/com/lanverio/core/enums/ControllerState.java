/*
 * Names machine states and maps the text of a status frame's state field to them, ignoring case.
 */
package com.lanverio.core.enums;

/**
 * The machine state as GRBL reports it in a status frame, plus the link states. toString() stays
 * the constant name, because clients receive it.
 */
public enum ControllerState {
    IDLE("Idle"),
    RUN("Run"),
    JOG("Jog"),
    HOME("Home"),
    HOLD("Hold"),
    ALARM("Alarm"),
    DOOR("Door"),
    CHECK("Check"),
    SLEEP("Sleep"),
    CONNECTED("Connected"),
    DISCONNECTED("Disconnected");

    private final String value;

    ControllerState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Maps the state field of a status frame ("Idle", "Hold:0", "Door:1") to a state, or null.
     */
    public static ControllerState fromGrbl(String text) {
        if (text == null) {
            return null;
        }
        // Drops the sub-state after a colon: "Hold:0" becomes "Hold" and maps to HOLD, and
        // "door:1" maps to DOOR because the match ignores case. Text that matches no value gives
        // null.
        String name = text.contains(":") ? text.substring(0, text.indexOf(':')) : text;
        for (ControllerState state : values()) {
            if (state.value.equalsIgnoreCase(name)) {
                return state;
            }
        }
        return null;
    }
}
