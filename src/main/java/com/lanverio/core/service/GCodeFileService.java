/*
 * Keeps the loaded G-code file, the GcodeStreamReader prepared from it and the file's text line
 * count. The writing methods are synchronized and the fields volatile, so readers see the latest
 * values without locking. recreateStream rebuilds the reader with another command creator while
 * keeping the loaded file.
 */
package com.lanverio.core.service;

import com.lanverio.core.gcode.GcodeStreamReader;
import com.lanverio.core.interfaces.ICommandCreator;
import com.lanverio.core.model.GrblCommandCreator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The G-code file that the next stream sends, and its prepared rows.
 */
public class GCodeFileService {
    private volatile File gcodeFile;
    private volatile GcodeStreamReader stream;
    private volatile long lineCount;

    public synchronized void setGcodeFile(File file) throws IOException {
        // The reader is built and the lines counted before any field changes, so a file that fails
        // to read leaves the previous file and stream in place.
        GcodeStreamReader prepared = GcodeStreamReader.fromFile(file, new GrblCommandCreator());
        try (var lines = Files.lines(file.toPath())) {
            lineCount = lines.count();
        }
        gcodeFile = file;
        stream = prepared;
    }

    public synchronized void clearGcodeFile() {
        gcodeFile = null;
        stream = null;
        lineCount = 0;
    }

    /**
     * Rebuilds the rows with fresh instructions from the controller's creator. The skipped rows are
     * built too: the controller skips them, so row numbers stay those of the whole file.
     */
    public synchronized void recreateStream(ICommandCreator creator, int skipLines) throws IOException {
        if (gcodeFile == null) {
            // Fails when nothing is loaded, for example after clearGcodeFile.
            throw new IOException("No file loaded");
        }
        stream = GcodeStreamReader.fromFile(gcodeFile, creator);
    }

    public File getGcodeFile() {
        return gcodeFile;
    }

    public GcodeStreamReader getStream() {
        return stream;
    }

    public int getRowCount() {
        // The volatile field is read once, so a concurrent clear cannot make it null between the
        // check and the call.
        GcodeStreamReader current = stream;
        return current == null ? 0 : current.getNumRows();
    }

    /**
     * The number of text lines in the file, blank and comment lines included.
     */
    public long getLineCount() {
        return lineCount;
    }
}
