/*
 * Bundles the merged output file with its bounds, row count and collected warnings. These are all
 * set once in the constructor.
 */
package com.lanverio.driver.websocket.model.batch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 合并成功后的结果包。
 */
public class BatchMergeResult {

    private final File mergedFile;
    private final BatchBounds bounds;
    private final int rows;
    private final List<BatchGcodeIssue> warnings;

    public BatchMergeResult(File mergedFile, BatchBounds bounds, int rows, List<BatchGcodeIssue> warnings) {
        this.mergedFile = mergedFile;
        this.bounds = bounds;
        this.rows = rows;
        // Copies the warnings list, so a null list throws and later changes to the caller's list
        // do not reach this result. getWarnings still returns this copy, which callers can modify.
        this.warnings = new ArrayList<>(warnings);
    }

    public File getMergedFile() {
        return mergedFile;
    }

    public BatchBounds getBounds() {
        return bounds;
    }

    public int getRows() {
        return rows;
    }

    public List<BatchGcodeIssue> getWarnings() {
        return warnings;
    }
}
