/*
 * Grades machine output from raw traffic through information to alarms and errors.
 */
package com.lanverio.core.enums;

/**
 * Kinds of machine output passed to message listeners. VERBOSE is the raw traffic.
 */
public enum MessageType {
    VERBOSE,
    INFO,
    ALARM,
    ERROR
}
