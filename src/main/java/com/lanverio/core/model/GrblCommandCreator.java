/*
 * Builds GCodeInstruction objects by handing the arguments straight to the matching constructor.
 * It keeps no counter or other state between calls.
 */
package com.lanverio.core.model;

import com.lanverio.core.interfaces.ICommandCreator;

public class GrblCommandCreator implements ICommandCreator {

    @Override
    public GCodeInstruction createCommand(String command) {
        return new GCodeInstruction(command);
    }

    @Override
    public GCodeInstruction createCommand(String command, String originalCommand, String comment, int lineNumber) {
        return new GCodeInstruction(command, originalCommand, comment, lineNumber);
    }
}
