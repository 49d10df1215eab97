/*
 * Names the stages of a file stream: streaming, paused and complete.
 */
package com.lanverio.core.enums;

public enum FileState {
    FILE_STREAMING,
    FILE_STREAM_PAUSED,
    FILE_STREAM_COMPLETE
}
