/*
 * Holds the outcome of analysing one G-code file: a bounds object, warning and error lists, and a
 * count of executable rows. Callers fill the lists and bounds in place through their getters.
 */
package com.lanverio.driver.websocket.model.batch;

import java.util.ArrayList;
import java.util.List;

/**
 * G-code 分析结果。
 */
public class BatchGcodeAnalysis {

    private final BatchBounds bounds = new BatchBounds();
    private final List<BatchGcodeIssue> warnings = new ArrayList<>();
    private final List<BatchGcodeIssue> errors = new ArrayList<>();
    private int executableRows;

    public BatchBounds getBounds() {
        return bounds;
    }

    public List<BatchGcodeIssue> getWarnings() {
        return warnings;
    }

    public List<BatchGcodeIssue> getErrors() {
        return errors;
    }

    public int getExecutableRows() {
        return executableRows;
    }

    /**
     * The only way to raise the count, one row per call, starting from zero.
     */
    public void incrementExecutableRows() {
        this.executableRows++;
    }
}
