/*
 * Builds GCodeInstruction objects from a bare command, or with original text, comment and row
 * number.
 */
package com.lanverio.core.interfaces;

import com.lanverio.core.model.GCodeInstruction;

public interface ICommandCreator {
    GCodeInstruction createCommand(String command);

    GCodeInstruction createCommand(String command, String originalCommand, String comment, int lineNumber);
}
