/*
 * Names the actions a client may request and binds them from JSON text without failing on unknown
 * values.
 */
package com.lanverio.core.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

/**
 * The client action that a bound request model carries in its "action" field.
 */
public enum Action {
    JOG;

    /**
     * Case-insensitive, so "jog" and "JOG" both bind. The router has already dispatched on the
     * action, so an unknown or blank value gives null instead of failing the whole message.
     */
    @JsonCreator
    public static Action fromValue(String text) {
        if (text == null) {
            return null;
        }
        // Example: " jog " trims and upper-cases to JOG; Locale.ROOT keeps the upper-casing the
        // same whatever the default locale is.
        String key = text.trim().toUpperCase(Locale.ROOT);
        for (Action action : values()) {
            if (action.name().equals(key)) {
                return action;
            }
        }
        return null;
    }
}
