package com.lanverio.driver.websocket.service.stl;

/**
 * Exception representing a failure in a specific processing step.
 *
 * Captures the step name and index for better error reporting.
 */
public class ProcessingStepException extends Exception {

    private final String stepName;
    private final int stepIndex;

    /**
     * cause may be null, as MergeGcodesStep passes. stepIndex is the pipeline step number, e.g. 11
     * for the merge.
     */
    public ProcessingStepException(String message, Throwable cause, String stepName, int stepIndex) {
        super(message, cause);
        this.stepName = stepName;
        this.stepIndex = stepIndex;
    }

    public String getStepName() {
        return stepName;
    }

    public int getStepIndex() {
        return stepIndex;
    }
}
