package com.lanverio.driver.websocket.service.engine;

/**
 * Terminal result for one worker job, with the elapsed time reported by the worker.
 */
public class ToolpathResult {
    private final String jobId;
    /**
     * Set to -1 when the worker's done message carries no elapsed value.
     */
    private final double elapsedSeconds;

    public ToolpathResult(String jobId, double elapsedSeconds) {
        this.jobId = jobId;
        this.elapsedSeconds = elapsedSeconds;
    }

    public String getJobId() {
        return jobId;
    }

    public double getElapsedSeconds() {
        return elapsedSeconds;
    }
}
