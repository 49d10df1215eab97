/*
 * Immutable outcome of a checkpoint save request, built only through the two factories. SAVED
 * carries the written checkpoint and a null reason. NOT_REQUIRED carries a null checkpoint and the
 * all-commands-sent reason. Both record the completed and total prepared line counts.
 */
package com.lanverio.core.resume;

import java.util.Objects;

public final class CheckpointSaveResult {
    public static final String REASON_ALL_COMMANDS_SENT = "all_commands_sent";

    public enum Outcome {
        SAVED,
        NOT_REQUIRED
    }

    private final Outcome outcome;
    private final CheckpointData checkpoint;
    private final String reason;
    private final int completedLine;
    private final int totalPreparedLines;

    /**
     * Only outcome is null-checked here; the factories decide which of checkpoint and reason are
     * null.
     */
    private CheckpointSaveResult(Outcome outcome, CheckpointData checkpoint, String reason,
                                 int completedLine, int totalPreparedLines) {
        this.outcome = Objects.requireNonNull(outcome, "outcome");
        this.checkpoint = checkpoint;
        this.reason = reason;
        this.completedLine = completedLine;
        this.totalPreparedLines = totalPreparedLines;
    }

    public static CheckpointSaveResult saved(CheckpointData checkpoint) {
        CheckpointData value = Objects.requireNonNull(checkpoint, "checkpoint");
        // Line counts are copied from the checkpoint when the result is created, so later setter
        // calls on it do not change this result.
        return new CheckpointSaveResult(Outcome.SAVED, value, null,
                value.getCompletedLine(), value.getTotalPreparedLines());
    }

    /**
     * Used when nothing is left to resume. Callers should test isNotRequired before calling
     * getCheckpoint, which returns null for this outcome.
     */
    public static CheckpointSaveResult notRequired(int completedLine, int totalPreparedLines) {
        return new CheckpointSaveResult(Outcome.NOT_REQUIRED, null,
                REASON_ALL_COMMANDS_SENT, completedLine, totalPreparedLines);
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public boolean isSaved() {
        return outcome == Outcome.SAVED;
    }

    public boolean isNotRequired() {
        return outcome == Outcome.NOT_REQUIRED;
    }

    public CheckpointData getCheckpoint() {
        return checkpoint;
    }

    public String getReason() {
        return reason;
    }

    public int getCompletedLine() {
        return completedLine;
    }

    public int getTotalPreparedLines() {
        return totalPreparedLines;
    }
}
