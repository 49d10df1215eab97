/*
 * Carries one device status report, with its position map and optional event details, for JSON
 * output. Each constructor fills a different subset of fields and leaves the rest null.
 */
package com.lanverio.driver.websocket.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public class StatusItem {
    /**
     * The annotation lets Jackson read and write this private field without a getter. deviceId,
     * status and positionData have no getters of their own.
     */
    @JsonProperty
    private String deviceId;
    @JsonProperty
    private String status;
    @JsonProperty
    private Map<String, Object> positionData;;
    @JsonProperty
    private String eventType;
    @JsonProperty
    private String triggerPin;

    /**
     * This form leaves deviceId, eventType and triggerPin null.
     */
    public StatusItem(String status, Map<String, Object> positionData) {
        this.status = status;
        this.positionData = positionData;
    }
    /**
     * This form names the device but leaves eventType and triggerPin null.
     */
    public StatusItem(String deviceId, String status, Map<String, Object> positionData) {
        this.deviceId = deviceId;
        this.status = status;
        this.positionData = positionData;
    }
    /**
     * This event form sets the event type and trigger pin but leaves deviceId null.
     */
    public StatusItem(String status, Map<String, Object> positionData, String eventType, String triggerPin) {
        this.status = status;
        this.positionData = positionData;
        this.eventType = eventType;
        this.triggerPin = triggerPin;
    }

    public String getEventType() {
        return eventType;
    }
    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
    public String getTriggerPin() {
        return triggerPin;
    }
    public void setTriggerPin(String triggerPin) {
        this.triggerPin = triggerPin;
    }
}
