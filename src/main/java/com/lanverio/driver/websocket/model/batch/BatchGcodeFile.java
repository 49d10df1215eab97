/*
 * Records one uploaded G-code file in a batch together with a snapshot of its analysis. The
 * constructor copies the analysis results once, so later changes to the analysis lists do not
 * reach this object.
 */
package com.lanverio.driver.websocket.model.batch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 批处理 G-code 文件。
 */
public class BatchGcodeFile {

    private String fileId;
    private String fileName;
    private File file;
    private BatchBounds boundsLocal;
    private int rows;
    private List<BatchGcodeIssue> warnings = new ArrayList<>();
    private List<BatchGcodeIssue> errors = new ArrayList<>();

    /**
     * The analysis must not be null. Warnings and errors are copied into new lists, but
     * boundsLocal is the same BatchBounds instance the analysis holds, so changes to that object
     * show through here.
     */
    public BatchGcodeFile(String fileId, String fileName, File file, BatchGcodeAnalysis analysis) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.file = file;
        this.boundsLocal = analysis.getBounds();
        this.rows = analysis.getExecutableRows();
        this.warnings = new ArrayList<>(analysis.getWarnings());
        this.errors = new ArrayList<>(analysis.getErrors());
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFile() {
        return file;
    }

    public BatchBounds getBoundsLocal() {
        return boundsLocal;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Returns the internal list itself, so callers can add to or remove from this file's warnings
     * directly.
     */
    public List<BatchGcodeIssue> getWarnings() {
        return warnings;
    }

    public List<BatchGcodeIssue> getErrors() {
        return errors;
    }
}
