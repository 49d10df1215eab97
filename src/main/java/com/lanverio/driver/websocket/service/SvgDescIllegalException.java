/*
 * Checked IOException subtype that carries only a caller-supplied message.
 */
package com.lanverio.driver.websocket.service;

import java.io.IOException;

public class SvgDescIllegalException extends IOException {
    public SvgDescIllegalException(String message) {
        super(message);
    }
}
