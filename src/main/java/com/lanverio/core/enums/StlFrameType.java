/*
 * Names the two ways an STL relief is framed, each with its toolpath engine token.
 */
package com.lanverio.core.enums;

/**
 * How an STL relief is framed on the board. Jackson and valueOf read the constant name;
 * getValue() is the toolpath engine's --frame-type token.
 */
public enum StlFrameType {
    /** Cut the piece out of the board. */
    CUTOUT("cutout"),
    /** Cut the piece out, leaving holding tabs. */
    CUTOUT_WITH_TABS("cutout_with_tabs");

    private final String value;

    StlFrameType(String value) {
        this.value = value;
    }

    /**
     * Not marked as the JSON value, so JSON uses the constant name.
     */
    public String getValue() {
        return value;
    }
}
