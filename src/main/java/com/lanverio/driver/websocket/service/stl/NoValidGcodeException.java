package com.lanverio.driver.websocket.service.stl;

/**
 * Exception thrown when no valid G-code is generated from an STL file.
 * This typically occurs when:
 * - The STL model is too small (no cross-sections)
 * - The model has no cuttable geometry
 * - The SVG contains no valid paths for tool cutting
 */
public class NoValidGcodeException extends Exception {

    private final Reason reason;

    /**
     * Each reason carries a fixed message, which becomes the exception message.
     */
    public enum Reason {
        NO_VALID_SLICES("No valid slices found - STL model may be too small or have no cuttable geometry"),
        NO_VALID_PATHS("No valid G-code generated - SVG may not contain any cuttable paths"),
        EMPTY_GCODE("Generated G-code is empty or contains only header information");

        private final String message;

        Reason(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public NoValidGcodeException(Reason reason) {
        super(reason.getMessage());
        this.reason = reason;
    }

    public NoValidGcodeException(Reason reason, String additionalInfo) {
        // A null additionalInfo gives the bare reason message. Otherwise the info follows a colon,
        // e.g. EMPTY_GCODE with "x" gives "...header information: x".
        super(reason.getMessage() + (additionalInfo != null ? ": " + additionalInfo : ""));
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
