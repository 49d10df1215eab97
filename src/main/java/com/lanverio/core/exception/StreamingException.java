/*
 * An unchecked exception for streaming failures, so callers need not declare it.
 */
package com.lanverio.core.exception;

public class StreamingException extends RuntimeException {
    public StreamingException(String message) {
        super(message);
    }

    public StreamingException(String message, Throwable cause) {
        super(message, cause);
    }
}
