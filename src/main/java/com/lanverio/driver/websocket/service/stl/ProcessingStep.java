package com.lanverio.driver.websocket.service.stl;

/**
 * Interface representing a single step in the STL processing pipeline.
 *
 * Each step has a clear responsibility and can fail with an exception.
 */
public interface ProcessingStep {
    /**
     * Executes this processing step.
     *
     * @param context Shared context containing all processing state
     * @throws Exception if this step fails for any reason
     */
    void execute(STLProcessingContext context) throws Exception;
}
