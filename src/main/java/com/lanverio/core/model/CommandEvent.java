/*
 * Reports what happened to one G-code instruction by pairing a CommandEventType with the
 * instruction it concerns. Both values are final.
 */
package com.lanverio.core.model;

import com.lanverio.core.interfaces.CNCEvent;

public class CommandEvent implements CNCEvent {
    private final CommandEventType commandEventType;
    private final GCodeInstruction command;

    public CommandEvent(CommandEventType commandEventType, GCodeInstruction command) {
        this.commandEventType = commandEventType;
        this.command = command;
    }

    public CommandEventType getCommandEventType() {
        return commandEventType;
    }

    public GCodeInstruction getCommand() {
        return command;
    }
}
