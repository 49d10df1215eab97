/*
 * Names the sender's own connection and streaming states, separate from the machine's reported
 * state.
 */
package com.lanverio.core.enums;

/**
 * The sender's own state: idle, streaming a file, paused, disconnected, or halted by an alarm.
 */
public enum ControlState {
    COMM_IDLE,
    COMM_SENDING,
    COMM_SENDING_PAUSED,
    COMM_DISCONNECTED,
    ALARM
}
