/*
 * Declares the controller that IBackendAPI.getController hands out. It turns text into
 * GCodeInstruction objects, sends single commands, and runs a stream of prepared rows taken from a
 * list or a GcodeStreamReader. beginStreaming or beginStreamingFromLine starts the stream, and
 * pause, resume, cancel and a checkpoint stop steer it. rowsInSend, rowsSent, rowsCompleted and
 * rowsRemaining report how far it has got. Replies go out through IControllerListener callbacks,
 * and getControllerStatus and getControlState give the status.
 */
package com.lanverio.core.interfaces;

import com.lanverio.core.enums.ControlState;
import com.lanverio.core.gcode.GcodeStreamReader;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;

import java.util.List;
import java.util.Optional;

/**
 * A machine controller: sends commands one at a time per acknowledgement, streams prepared rows,
 * and reports status to its listeners.
 */
public interface IController {
    void addListener(IControllerListener listener);

    void removeListener(IControllerListener listener);

    GCodeInstruction createCommand(String command) throws Exception;

    void sendCommandImmediately(GCodeInstruction command) throws Exception;

    ICommandCreator getCommandCreator() throws Exception;

    /**
     * This is one of the two ways to supply stream rows: a prepared list here, or a
     * GcodeStreamReader through queueStream.
     */
    void setStreamCommands(List<GCodeInstruction> commands) throws Exception;

    void queueStream(GcodeStreamReader stream) throws Exception;

    void beginStreaming() throws Exception;

    /**
     * Starts streaming after skipping the first {@code skipLines} prepared rows.
     */
    void beginStreamingFromLine(int skipLines) throws Exception;

    void setFilename(String filename) throws Exception;

    void pauseStreaming() throws Exception;

    void resumeStreaming() throws Exception;

    void cancelSend() throws Exception;

    /**
     * Drops queued and in-flight commands.
     */
    void cancelCommands();

    /**
     * Stops feeding rows; listeners get checkpointDrained() once every sent row is acknowledged.
     */
    void requestCheckpointStop();

    void requestStatusReport() throws Exception;

    ControlState getControlState();

    ControllerStatus getControllerStatus();

    int getLastCompletedOriginalLineNumber();

    /**
     * These row counters are int, while IBackendAPI reports row counts as long.
     */
    int rowsInSend();

    int rowsSent();

    int rowsCompleted();

    int rowsRemaining();

    long getSendDuration();

    boolean isStreaming();

    boolean isPaused();

    boolean isReady();

    Optional<GCodeInstruction> getActiveCommand() throws Exception;

    void issueSoftReset() throws Exception;
}
