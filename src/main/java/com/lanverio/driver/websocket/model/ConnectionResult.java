/*
 * Lombok generates the accessors and the no-arg constructor for this connect outcome: a success
 * flag, a message, connection details and whether a task is active.
 */
package com.lanverio.driver.websocket.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of a connection strategy's connect.
 */
@Data
@NoArgsConstructor
public class ConnectionResult {
    /**
     * Starts true: a strategy that finds the device already connected leaves it untouched.
     */
    private boolean success = true;
    private String message;
    private String connectionInfo;   // 串口名或 IP:端口
    private boolean hasActiveTask;
}
