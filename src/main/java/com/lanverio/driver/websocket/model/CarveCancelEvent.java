/*
 * Immutable record of one step in cancelling a carve, with every field marked for Jackson
 * serialization. The constructor fixes operation to carve.cancel and targetMachineState to IDLE.
 * All other fields come from the caller unchanged, so the serialized event always names the same
 * operation and target state.
 */
package com.lanverio.driver.websocket.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class CarveCancelEvent {
    /**
     * Both constants are copied into instance fields by the constructor, so they appear in the
     * serialized output like any other field.
     */
    private static final String OPERATION = "carve.cancel";
    private static final String TARGET_MACHINE_STATE = "IDLE";

    @JsonProperty
    private final String cancelId;
    @JsonProperty
    private final String phase;
    @JsonProperty
    private final String operation;
    @JsonProperty
    private final Integer connectionType;
    @JsonProperty
    private final String taskId;
    @JsonProperty
    private final String fileName;
    @JsonProperty
    private final String machineState;
    @JsonProperty
    private final String targetMachineState;
    /**
     * A primitive boolean, so it is always serialized as true or false, never null, unlike the
     * boxed connectionType.
     */
    @JsonProperty
    private final boolean terminal;
    @JsonProperty
    private final String reason;
    /**
     * The constructor stores the caller's map without copying it, so later changes the caller
     * makes to that map show up in this event.
     */
    @JsonProperty
    private final Map<String, Object> positionData;

    public CarveCancelEvent(String cancelId, String phase, Integer connectionType,
                            String taskId, String fileName, String machineState,
                            boolean terminal, String reason, Map<String, Object> positionData) {
        this.cancelId = cancelId;
        this.phase = phase;
        this.operation = OPERATION;
        this.connectionType = connectionType;
        this.taskId = taskId;
        this.fileName = fileName;
        this.machineState = machineState;
        this.targetMachineState = TARGET_MACHINE_STATE;
        this.terminal = terminal;
        this.reason = reason;
        this.positionData = positionData;
    }

    public String getCancelId() { return cancelId; }
    public String getPhase() { return phase; }
    public String getOperation() { return operation; }
    public Integer getConnectionType() { return connectionType; }
    public String getTaskId() { return taskId; }
    public String getFileName() { return fileName; }
    public String getMachineState() { return machineState; }
    public String getTargetMachineState() { return targetMachineState; }
    public boolean isTerminal() { return terminal; }
    public String getReason() { return reason; }
    public Map<String, Object> getPositionData() { return positionData; }
}
