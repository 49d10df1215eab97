/*
 * Receives what an IController reports, registered through IController.addListener or
 * IBackendAPI.addControllerListener. A file stream ends in fileStreamComplete or fileStreamError.
 * Per-command progress arrives through commandSent, commandComplete, commandError and
 * commandSkipped. Status frames come both parsed and raw.
 */
package com.lanverio.core.interfaces;

import com.lanverio.core.enums.Alarm;
import com.lanverio.core.enums.ControlState;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;

/**
 * Callbacks from the controller. The first four are abstract; the rest default to no-ops because
 * temporary listeners need only some of them.
 */
public interface IControllerListener {
    void controlStateChange(ControlState state);

    void fileStreamComplete(String filename, boolean success);

    /**
     * @param message the error reply, as "error text~detail"
     */
    void fileStreamError(String filename, Object message);

    /**
     * @param statusString the unmodified {@code <...>} frame
     */
    void statusStringListener(ControllerStatus status, String statusString);

    default void commandSkipped(GCodeInstruction command) {
    }

    default void commandSent(GCodeInstruction command) {
    }

    default void commandComplete(GCodeInstruction command) {
    }

    /**
     * This is a per-command failure, unlike fileStreamError, which names the file being streamed.
     */
    default void commandError(GCodeInstruction command, String message) {
    }

    default void commandComment(String comment) {
    }

    default void streamCanceled() {
    }

    default void statusStringForWS(String response) {
    }

    default void receivedAlarm(Alarm alarm) {
    }

    /**
     * Every line the machine sends, before it is interpreted.
     */
    default void rawResponse(String response) {
    }

    /**
     * After requestCheckpointStop: no more rows are fed and every sent row is acknowledged.
     */
    default void checkpointDrained() {
    }
}
