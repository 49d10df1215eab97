/*
 * Builds numbered GCodeInstruction objects. createCommand(String) stamps the current counter and
 * then advances it. For example, new GcodeCommandCreator(5) numbers its first two commands 5 and
 * 6, after which nextCommandNum returns 7 without using it, and resetNum starts again from 0.
 */
package com.lanverio.core.model;

import com.lanverio.core.interfaces.ICommandCreator;

public class GcodeCommandCreator implements ICommandCreator {
    protected int numCommands;

    public GcodeCommandCreator() {
        numCommands = 0;
    }

    public GcodeCommandCreator(int num) {
        numCommands = num;
    }

    public void resetNum() {
        numCommands = 0;
    }

    public int nextCommandNum() {
        return numCommands;
    }

    @Override
    public GCodeInstruction createCommand(String commandString) {
        return new GCodeInstruction(commandString, numCommands++);
    }

    @Override
    public GCodeInstruction createCommand(String command, String originalCommand, String comment, int lineNumber) {
        return null;
    }
}
