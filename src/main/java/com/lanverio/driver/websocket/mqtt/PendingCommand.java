/*
 * Records one web request that is waiting for a device reply. It stores the request id, the
 * originating channel, the target device, the command text, the kind of response expected and the
 * creation time. `isExpired` measures age from that creation time against a caller-supplied
 * timeout and clock.
 */
package com.lanverio.driver.websocket.mqtt;

import io.netty.channel.Channel;

/**
 * Web command waiting for an MQTT device response.
 */
public class PendingCommand {
    public enum ResponseType {
        CONNECT,
        JOG,
        HOME,
        UNLOCK,
        SOFT_RESET,
        RESET_XY,
        RESET_Z,
        MANUAL_COMMAND
    }

    private final String reqId;
    private final Channel channel;
    private final String deviceId;
    private final String cmd;
    private final ResponseType responseType;
    private final long createdAt;

    public PendingCommand(String reqId, Channel channel, String deviceId, String cmd,
                          ResponseType responseType, long createdAt) {
        this.reqId = reqId;
        this.channel = channel;
        this.deviceId = deviceId;
        this.cmd = cmd;
        this.responseType = responseType;
        this.createdAt = createdAt;
    }

    public String getReqId() {
        return reqId;
    }

    public Channel getChannel() {
        return channel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCmd() {
        return cmd;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Expiry is strictly after the timeout. With timeoutMs 10000 and createdAt 0, now 10000 is not
     * expired and 10001 is, while a timeout of zero or less never expires.
     */
    public boolean isExpired(long timeoutMs, long now) {
        return timeoutMs > 0 && now - createdAt > timeoutMs;
    }
}
