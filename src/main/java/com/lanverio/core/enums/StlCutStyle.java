/*
 * Names the edge styles an STL relief can take and binds them from text; no style binds as null
 * rather than as a constant.
 */
package com.lanverio.core.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The edge style of an STL relief. getValue() is the toolpath engine's --cut-style token; with a
 * style set, the engine also gets the four paddings and the material size. No style (null) means
 * plain edge contouring.
 */
public enum StlCutStyle {
    /** A rectangle around the model, widened by the four paddings. */
    RECTANGLE("rectangle"),
    /** Follows the model's outline, offset by the paddings. */
    CONTOUR("contour");

    private final String value;

    StlCutStyle(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matches the token or the constant name, ignoring case. Null, blank and "none" give null (no
     * style); anything else throws IllegalArgumentException.
     */
    @JsonCreator
    public static StlCutStyle fromValue(String text) {
        // Example: " None " trims to "none" and gives null.
        if (text == null || text.isBlank() || "none".equalsIgnoreCase(text.trim())) {
            return null;
        }
        String key = text.trim();
        for (StlCutStyle style : values()) {
            // Both spellings match, ignoring case: "Contour", "contour" and "CONTOUR" all give
            // CONTOUR.
            if (style.value.equalsIgnoreCase(key) || style.name().equalsIgnoreCase(key)) {
                return style;
            }
        }
        // Unlike Action and Direction, an unknown style throws, so binding fails instead of
        // producing null.
        throw new IllegalArgumentException("Unknown STL cut style: " + text);
    }
}
