/*
 * Names the three jog axes and binds them from JSON text, ignoring case and surrounding blanks.
 */
package com.lanverio.core.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Locale;

/**
 * The jog axis. The sign of a jog lives in StepSize, not here. The lower-cased name() is the MQTT
 * "axis" value.
 */
public enum Direction {
    X,
    Y,
    Z;

    /**
     * Case-insensitive, so "x" and "X" both bind. An unknown value gives null, which the jog
     * handler reports as "Invalid direction".
     */
    @JsonCreator
    public static Direction fromValue(String text) {
        if (text == null) {
            return null;
        }
        // Example: " y " becomes Y; Locale.ROOT keeps the upper-casing independent of the default
        // locale.
        String key = text.trim().toUpperCase(Locale.ROOT);
        for (Direction direction : values()) {
            if (direction.name().equals(key)) {
                return direction;
            }
        }
        return null;
    }
}
