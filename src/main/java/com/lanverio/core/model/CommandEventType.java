/*
 * Lists the three outcomes that a CommandEvent can report for an instruction.
 */
package com.lanverio.core.model;

public enum CommandEventType {
    COMMAND_SENT, COMMAND_SKIPPED, COMMAND_COMPLETE
}
