package com.lanverio.core.resume;

/**
 * Steps reported while a checkpoint save runs, ending in COMPLETED or FAILED.
 */
public enum CheckpointSavePhase {
    STOP_REQUESTED,
    DRAINING_COMMANDS,
    WAITING_IDLE,
    CAPTURING_CHECKPOINT,
    RAISING_SAFE_Z,
    STOPPING_OUTPUTS,
    WRITING_CHECKPOINT,
    COMPLETED,
    FAILED
}
