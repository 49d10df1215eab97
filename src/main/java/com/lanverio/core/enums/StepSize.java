/*
 * Holds one jog distance bound from JSON and reduces any input that is not a finite number to NaN,
 * so a bad value is always NaN.
 */
package com.lanverio.core.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A signed jog distance in mm, bound from the client's "size". It is a value, not a fixed set of
 * steps, because the client sends any distance and the direction carries no sign. A value that is
 * not a finite number is kept as NaN, which the jog handler reports as "Invalid distance".
 */
public final class StepSize {
    private final double value;

    private StepSize(double value) {
        // Infinite values become NaN as well, so getValue is either finite or NaN; a parsed
        // "Infinity", for example, ends up as NaN.
        this.value = Double.isFinite(value) ? value : Double.NaN;
    }

    /**
     * Takes a JSON number or a numeric string ("-10"); anything else gives NaN. A JSON null never
     * reaches this method, so it binds as a null StepSize.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static StepSize fromJson(JsonNode node) {
        if (node != null && node.isNumber()) {
            return new StepSize(node.doubleValue());
        }
        // Example: " -10 " is trimmed and parsed to -10.0, while "ten" throws and gives NaN.
        if (node != null && node.isTextual()) {
            try {
                return new StepSize(Double.parseDouble(node.asText().trim()));
            } catch (NumberFormatException e) {
                return new StepSize(Double.NaN);
            }
        }
        // Booleans, objects and arrays also give NaN.
        return new StepSize(Double.NaN);
    }

    @JsonValue
    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // An invalid size prints as NaN.
        return String.valueOf(value);
    }
}
