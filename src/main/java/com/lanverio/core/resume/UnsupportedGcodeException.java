/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.lanverio.core.resume;

/**
 * Thrown when a line uses a G-code that the resume model cannot replay.
 */
public class UnsupportedGcodeException extends RuntimeException {
    public UnsupportedGcodeException(String message) {
        super(message);
    }
}
