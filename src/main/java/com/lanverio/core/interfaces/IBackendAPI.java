/*
 * Declares the backend that a caller drives from start to finish. connect opens a serial link,
 * setGcodeFile loads a file, and send streams it. pauseResume, cancel and requestCheckpointStop
 * steer the stream, and the row counters and durations report progress. Listeners added here
 * receive CNC events, messages and controller callbacks. getController exposes the IController
 * underneath. Besides file streaming it offers single commands, batches of GCodeInstruction
 * objects, raw bytes and machine actions such as homing, unlock, hold, zeroing and manual moves.
 */
package com.lanverio.core.interfaces;

import com.lanverio.core.enums.ControlState;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;
import com.lanverio.core.resume.CheckpointSaveProgress;
import com.lanverio.core.resume.CheckpointSaveResult;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * The machine backend: the serial link, the loaded G-code file, streaming, and the listeners that
 * receive what the machine reports.
 */
public interface IBackendAPI {
    boolean connect(String port) throws Exception;

    void disconnect() throws Exception;

    boolean isConnected();

    /**
     * The controller of the open link, or null before connect.
     */
    IController getController();

    void addCNCEventListener(ICNCEventListener listener);

    void addMessageListener(IMessageListener listener);

    void addControllerListener(IControllerListener listener);

    void removeControllerListener(IControllerListener listener);

    ControlState getControlState() throws Exception;

    boolean isIdle() throws Exception;

    boolean isPaused() throws Exception;

    boolean isSendingFile() throws Exception;

    boolean isStreaming();

    Position getMachinePosition() throws Exception;

    Position getWorkPosition() throws Exception;

    long fileSize();

    String filename() throws Exception;

    long getRowsInFile();

    long getNumRows();

    long getNumCompletedRows();

    long getNumRemainingRows();

    long getSendDuration();

    long getSendRemainingDuration();

    double progress() throws Exception;

    void setGcodeFile(File file) throws Exception;

    void clearGcodeFile() throws Exception;

    void send() throws Exception;

    /**
     * Streams the loaded file after skipping the first {@code skipLines} prepared rows.
     */
    void send(int skipLines) throws Exception;

    void pauseResume() throws Exception;

    void cancel() throws Exception;

    /**
     * The outcome arrives through the returned future and progress through the consumer, so the
     * caller reads the result from the future, not from this call returning.
     */
    CompletableFuture<CheckpointSaveResult> requestCheckpointStop(Consumer<CheckpointSaveProgress> progressListener)
            throws Exception;

    void setSessionMetadata(Map<String, String> metadata) throws Exception;

    /**
     * Sends one line. A lone real-time character (?, ! or ~) is written at once and not tracked.
     */
    void sendGcodeCommand(String command) throws Exception;

    /**
     * Takes plain strings and declares no checked exception, unlike sendGcodeCommand and
     * executeOnBatch.
     */
    void sendInstructions(List<String> commands);

    /**
     * Queues the instructions in order; listeners receive these same objects.
     */
    void executeOnBatch(List<GCodeInstruction> instructions) throws InterruptedException;

    void sendByteImmediately(byte b) throws Exception;

    /**
     * Returns the instruction that carries the homing command, so the caller can follow its
     * result.
     */
    GCodeInstruction performHomingCycle() throws Exception;

    void performUnLock() throws Exception;

    void performHold() throws Exception;

    void performResume();

    void resetZero() throws Exception;

    void resetZeroForZ() throws InterruptedException;

    void adjustManualLocation(double dx, double dy, double dz, double feedRate, UnitUtils.Units units) throws Exception;

    void adjustedTool(double depth, double feedRate, double thickness) throws Exception;
}
