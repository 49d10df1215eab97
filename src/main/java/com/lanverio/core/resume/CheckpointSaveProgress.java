package com.lanverio.core.resume;

/**
 * Progress snapshot for a checkpoint save: phase, line counts and elapsed milliseconds.
 */
public record CheckpointSaveProgress(CheckpointSavePhase phase, int completedLine,
                                     int totalPreparedLines, long elapsedMs) {
}
