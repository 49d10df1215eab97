package com.lanverio.driver.websocket.service.engine;

/**
 * Receives progress and diagnostic lines emitted by one toolpath worker job.
 */
@FunctionalInterface
public interface ToolpathProgressListener {
    /**
     * Called on the worker stdout reader thread, sometimes with raw non-JSON output.
     */
    void onLine(String line);
}
