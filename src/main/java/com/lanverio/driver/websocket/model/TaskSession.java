/*
 * Tracks one file-processing task: its file, when it started and last changed, its row counts, its
 * progress, its pause state and its connection details. The constructor stamps both times with the
 * current instant and takes the filename from the file. updateProgress replaces the counts and the
 * progress together and refreshes lastUpdateTime. The single setters leave that timestamp
 * unchanged.
 */
package com.lanverio.driver.websocket.model;

import java.io.File;
import java.time.Instant;

public class TaskSession {
    private String taskId;
    private File currentFile;
    private Instant startTime;
    private Instant lastUpdateTime;
    private long totalRows;
    private long completedRows;
    private double progress;
    private boolean isPaused;
    private String filename;
    private String connectionInfo;
    /**
     * Boxed, so null means no connection type has been set.
     */
    private Integer connectionType;

    /**
     * A null file is accepted and gives a null filename. The task starts unpaused, with zero rows
     * and zero progress.
     */
    public TaskSession(String taskId, File currentFile) {
        this.taskId = taskId;
        this.currentFile = currentFile;
        this.startTime = Instant.now();
        // This is a second clock read, so it can be slightly later than startTime.
        this.lastUpdateTime = Instant.now();
        this.isPaused = false;
        this.filename = currentFile != null ? currentFile.getName() : null;
    }

    // Getters and Setters
    public String getTaskId() { return taskId; }
    public File getCurrentFile() { return currentFile; }
    public Instant getStartTime() { return startTime; }
    public Instant getLastUpdateTime() { return lastUpdateTime; }
    public long getTotalRows() { return totalRows; }
    public long getCompletedRows() { return completedRows; }
    public double getProgress() { return progress; }
    public boolean isPaused() { return isPaused; }
    public String getFilename() { return filename; }

    /**
     * Replacing the file does not change filename, so call setFilename as well if the name should
     * follow the new file.
     */
    public void setCurrentFile(File currentFile) { this.currentFile = currentFile; }
    public void setLastUpdateTime(Instant lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    /**
     * This takes an int while the field is a long, so counts above Integer.MAX_VALUE must go
     * through updateProgress.
     */
    public void setTotalRows(int totalRows) { this.totalRows = totalRows; }
    public void setCompletedRows(int completedRows) { this.completedRows = completedRows; }
    public void setProgress(double progress) { this.progress = progress; }
    public void setPaused(boolean paused) { isPaused = paused; }
    public void setFilename(String filename) { this.filename = filename; }

    /**
     * The caller supplies all three values, and nothing here checks them against each other. Only
     * this method moves lastUpdateTime forward apart from its explicit setter.
     */
    public void updateProgress(long completedRows, long totalRows, double progress) {
        this.completedRows = completedRows;
        this.totalRows = totalRows;
        this.progress = progress;
        this.lastUpdateTime = Instant.now();
    }

    public String getConnectionInfo() {
        return connectionInfo;
    }

    public void setConnectionInfo(String connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    public Integer getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(Integer connectionType) {
        this.connectionType = connectionType;
    }
}
