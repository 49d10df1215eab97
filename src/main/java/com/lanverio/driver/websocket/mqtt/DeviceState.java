/*
 * Caches the latest JSON status of one device together with the Netty channels subscribed to it.
 * `updateStatus` rejects stale or repeated statuses by comparing `bootId`, `statusSeq` and `ts`
 * with the last accepted values. The online checks then judge the cached status by its age and its
 * `state` field. Only `updateStatus` is synchronized, so every field it writes is volatile and the
 * getters read the latest values without locking.
 */
package com.lanverio.driver.websocket.mqtt;

import com.fasterxml.jackson.databind.JsonNode;

import io.netty.channel.Channel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached MQTT transport state for one CNC device.
 */
public class DeviceState {
    private final String deviceId;
    /**
     * A concurrent key set lets channels be added and removed from different threads;
     * `getSubscribers` returns this live set, not a copy.
     */
    private final Set<Channel> subscribers = ConcurrentHashMap.newKeySet();
    private final long statusTimeoutMs;

    private volatile JsonNode lastStatus;
    private volatile long lastStatusAt;
    private volatile long lastSubscriberAt;
    private volatile String lastBootId = "";
    /**
     * The ordering fields use -1 to mean "not yet seen". `orderingInitialized` records whether any
     * status carrying ordering metadata has been accepted.
     */
    private volatile long lastStatusSequence = -1L;
    private volatile long lastDeviceTimestamp = -1L;
    private volatile boolean orderingInitialized;

    public DeviceState(String deviceId, long statusTimeoutMs) {
        this.deviceId = deviceId;
        this.statusTimeoutMs = statusTimeoutMs;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void addSubscriber(Channel channel) {
        subscribers.add(channel);
        lastSubscriberAt = System.currentTimeMillis();
    }

    public void removeSubscriber(Channel channel) {
        subscribers.remove(channel);
    }

    public boolean hasSubscriber(Channel channel) {
        return subscribers.contains(channel);
    }

    public Set<Channel> getSubscribers() {
        return subscribers;
    }

    /**
     * Returns true only when the status is cached. Example: with boot "b1" and sequence 7 stored,
     * a status (b1, seq 7) returns false, (b1, seq 8) is accepted, and (b2, seq 1) is also
     * accepted because a new boot resets the counters.
     */
    public synchronized boolean updateStatus(JsonNode status) {
        if (status == null || status.isNull()) {
            return false;
        }

        String incomingBootId = status.path("bootId").asText("").trim();
        long incomingSequence = nonNegativeLong(status, "statusSeq");
        long incomingTimestamp = nonNegativeLong(status, "ts");
        // A status with no ordering fields at all skips the checks and always replaces the cache.
        boolean hasOrderingMetadata =
                !incomingBootId.isEmpty() || incomingSequence >= 0L || incomingTimestamp >= 0L;

        if (hasOrderingMetadata) {
            // Requiring `orderingInitialized` means the first status that carries metadata is
            // never compared against the initial field values.
            boolean sameBoot = orderingInitialized && incomingBootId.equals(lastBootId);
            if (sameBoot) {
                // The sequence number takes precedence, and the device timestamp is compared only
                // when either side lacks a sequence.
                if (incomingSequence >= 0L && lastStatusSequence >= 0L) {
                    if (incomingSequence <= lastStatusSequence) {
                        return false;
                    }
                } else if (incomingTimestamp >= 0L && lastDeviceTimestamp >= 0L
                        && incomingTimestamp <= lastDeviceTimestamp) {
                    return false;
                }
            } else {
                // After a reboot the device's counters may start over, so the old values are
                // cleared so they cannot reject the new run.
                lastStatusSequence = -1L;
                lastDeviceTimestamp = -1L;
            }
            orderingInitialized = true;
            lastBootId = incomingBootId;
            if (incomingSequence >= 0L) {
                lastStatusSequence = incomingSequence;
            }
            if (incomingTimestamp >= 0L) {
                lastDeviceTimestamp = incomingTimestamp;
            }
        }

        // The deep copy keeps later changes to the caller's node out of the cache.
        lastStatus = status.deepCopy();
        lastStatusAt = System.currentTimeMillis();
        return true;
    }

    /**
     * Returns -1 for a field that is missing, not convertible to long, or negative, so -1 doubles
     * as "absent" in the ordering checks; for example, "ts": -5 gives -1.
     */
    private static long nonNegativeLong(JsonNode status, String field) {
        JsonNode value = status.get(field);
        if (value == null || !value.canConvertToLong()) {
            return -1L;
        }
        long parsed = value.asLong(-1L);
        return parsed >= 0L ? parsed : -1L;
    }

    public JsonNode getLastStatus() {
        return lastStatus;
    }

    public long getLastStatusAt() {
        return lastStatusAt;
    }

    public long getLastSubscriberAt() {
        return lastSubscriberAt;
    }

    public String getLastBootId() {
        return lastBootId;
    }

    public long getLastStatusSequence() {
        return lastStatusSequence;
    }

    public long getLastDeviceTimestamp() {
        return lastDeviceTimestamp;
    }

    /**
     * Whether the device's MQTT transport looks online, judged from its last status.
     * GRBL serial readiness is reported separately via {@link #getGrblOnline(long)}.
     */
    public boolean isTransportOnline(long now) {
        if (lastStatus == null) {
            return false;
        }
        // A timeout of zero or less turns off the staleness check. With a timeout of 5000, a
        // status received at time 1000 counts as offline at time 6001.
        if (statusTimeoutMs > 0 && now - lastStatusAt > statusTimeoutMs) {
            return false;
        }
        JsonNode state = lastStatus.get("state");
        // A missing or null state counts as online; only "disconnected", in any letter case, marks
        // the transport down.
        String stateText = state == null || state.isNull() ? "" : state.asText("").toLowerCase();
        return !"disconnected".equals(stateText);
    }

    /** Alias of {@link #isTransportOnline(long)}. */
    public boolean isOnline(long now) {
        return isTransportOnline(now);
    }

    /** GRBL serial readiness when transport is online; {@code null} when offline or the field is missing or not boolean. */
    public Boolean getGrblOnline(long now) {
        if (!isTransportOnline(now)) {
            return null;
        }
        // Reading `lastStatus` here relies on `isTransportOnline` having returned true, which
        // requires a cached status.
        JsonNode grblOnline = lastStatus.get("grbl_online");
        return grblOnline != null && grblOnline.isBoolean() ? grblOnline.asBoolean() : null;
    }

    /**
     * Uses the same caller-supplied clock value as `isOnline`, so both give consistent answers for
     * one `now`.
     */
    public boolean isOffline(long now) {
        return !isOnline(now);
    }
}
