/*
 * Carries one FileState value as a CNCEvent. The value is final and set when the event is built.
 */
package com.lanverio.core.model;

import com.lanverio.core.enums.FileState;
import com.lanverio.core.interfaces.CNCEvent;

public class FileStateEvent implements CNCEvent {
    private final FileState fileState;

    public FileStateEvent(FileState state) {
        this.fileState = state;
    }

    public FileState getFileState() {
        return fileState;
    }
}
