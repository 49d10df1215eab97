/*
 * Keeps at most one relay lease per device alive while that device streams, combining relay calls
 * with a stream-start callback. The leases map is the shared state: an entry means this service
 * holds that lease. Whoever removes an entry with remove(key, value) is responsible for releasing
 * it. start, stop and lease upkeep all run under the device's lock. A single daemon thread renews
 * leases that are past half their ttl, and takes a new lease when the relay reports the old one
 * expired. After a reconnect it renews every lease and re-sends the start request.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Timelapse of a device's camera: the driver holds one relay lease per device and asks the device
 * (MQTT {@code stream_start}) to stream to the relay. There is no stream stop command; stopping
 * releases the lease.
 *
 * <p>start/stop/status run on the handler's worker threads; calls for one device are serialised.
 * Failures are exceptions whose message is an upper-case code. Leases are renewed by the service's
 * own thread at half their ttl, and on every MQTT (re)connect ({@link #renewLeases()}), which also
 * re-sends {@code stream_start} since the device may have lost it.
 */
@Slf4j
public class TimelapseService {

    private static final String NOT_AUTHORIZED = "MQTT_DEVICE_NOT_AUTHORIZED";
    private static final String CODE_PATTERN = "[A-Z][A-Z0-9_]{0,80}";
    /**
     * Used when the relay's answer has no positive ttlSec.
     */
    private static final long DEFAULT_TTL_SEC = 60;
    /**
     * Shutdown releases use a 2 s call limit instead of the usual 10 s.
     */
    private static final long CLOSE_CALL_TIMEOUT_MS = 2_000;

    private final TimelapseRelayClient relay;
    private final Consumer<String> streamStarter;
    private final Map<String, Lease> leases = new ConcurrentHashMap<>();
    /**
     * One monitor per device id, created on first use and never removed; it serialises start, stop
     * and lease upkeep for that device.
     */
    private final Map<String, Object> deviceLocks = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Set while a reconnect renewal waits in the executor, so a burst of reconnects queues only
     * one run.
     */
    private final AtomicBoolean reconnectRenewalQueued = new AtomicBoolean();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "timelapse-lease");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param streamStarter sends {@code stream_start} to the device; throws IllegalStateException
     *                      (MQTT_DEVICE_NOT_AUTHORIZED, or any text when MQTT is down) on refusal
     */
    public TimelapseService(TimelapseRelayClient relay, Consumer<String> streamStarter) {
        this.relay = relay;
        this.streamStarter = streamStarter;
        // Runs a check every second. renewOne skips leases that are not yet due, so each lease is
        // actually renewed about every ttl/2. A fixed delay means a slow relay call pushes the
        // next check back instead of piling up runs. A RuntimeException escaping a run would
        // cancel all later runs, which renewHeld prevents.
        executor.scheduleWithFixedDelay(() -> renewHeld(false), 1, 1, TimeUnit.SECONDS);
    }

    /**
     * Takes (or renews the held) lease and asks the device to stream. If the device refuses, a
     * lease taken by this call is released again.
     *
     * @return the relay's lease ({@code leaseId, expiresAt, ttlSec, viewerUrl…}) plus {@code deviceId, active}
     */
    public ObjectNode start(String deviceId) throws Exception {
        ensureOpen(deviceId);
        synchronized (lockFor(deviceId)) {
            // A held lease is renewed and keeps its id. A new lease is acquired only when the
            // relay answers 404. Any other renew failure propagates and leaves the held lease in
            // place.
            Lease held = leases.get(deviceId);
            ObjectNode answer = held == null ? null : renewOrNull(held.leaseId());
            boolean fresh = answer == null;
            if (fresh) {
                answer = relay.acquire(deviceId);
            }
            // Lease.of throws when the answer has no leaseId, before anything is stored.
            Lease lease = Lease.of(answer);
            // Replaces any previous entry: a renewed lease keeps the same id, while an expired
            // lease is replaced by the new one.
            leases.put(deviceId, lease);
            if (closed.get()) {
                // close() may have drained the map before this put; whoever removes the lease releases it.
                if (leases.remove(deviceId, lease)) {
                    releaseQuietly(relay, deviceId, lease);
                }
                throw new IllegalStateException("TIMELAPSE_SERVICE_CLOSED");
            }
            try {
                streamStarter.accept(deviceId);
            } catch (RuntimeException e) {
                // A message that is not an upper-case code, including null, is reported as
                // MQTT_NOT_CONNECTED.
                String code = codeOf(e, "MQTT_NOT_CONNECTED");
                // A running timelapse keeps its lease through a passing MQTT outage, not a refusal.
                if ((fresh || NOT_AUTHORIZED.equals(code)) && leases.remove(deviceId, lease)) {
                    releaseQuietly(relay, deviceId, lease);
                }
                log.warn("Timelapse stream start for {} failed: {}", deviceId, e.getMessage());
                // The code becomes the exception message, and the original failure is kept as its
                // cause.
                throw new IllegalStateException(code, e);
            }
            log.info("Timelapse started for {} (lease {})", deviceId, lease.leaseId());
            // answer is the relay's own object, so these two fields are added to what the relay
            // returned.
            return answer.put("deviceId", deviceId).put("active", true);
        }
    }

    /**
     * Releases the device's lease; a non-empty {@code jobId} makes the relay finalise that job.
     *
     * @return the relay's answer ({@code leaseId, released, job?}) plus {@code deviceId, active:false}
     */
    public ObjectNode stop(String deviceId, String jobId) throws Exception {
        ensureOpen(deviceId);
        synchronized (lockFor(deviceId)) {
            Lease lease = leases.get(deviceId);
            if (lease == null) {
                throw new IllegalStateException("TIMELAPSE_NOT_ACTIVE");
            }
            ObjectNode answer;
            try {
                // A null job id is sent as empty, and release turns an empty id into no query
                // parameter.
                answer = relay.release(lease.leaseId(), jobId == null ? "" : jobId.trim());
            } catch (TimelapseRelayClient.RelayException e) {
                // An expired lease is gone at the relay too; other failures keep it so stop can be retried.
                if (e.status == 404) {
                    leases.remove(deviceId, lease);
                }
                throw e;
            }
            leases.remove(deviceId, lease);
            log.info("Timelapse stopped for {} (lease {}, job '{}')", deviceId, lease.leaseId(), jobId);
            return answer.put("deviceId", deviceId).put("active", false);
        }
    }

    /** The relay's view of the device's stream plus {@code deviceId, leaseHeld}. */
    public ObjectNode status(String deviceId) throws Exception {
        ensureOpen(deviceId);
        // Reads the relay without the device lock, so leaseHeld is a snapshot that may change
        // right after it is taken.
        ObjectNode answer = relay.deviceStatus(deviceId);
        Lease lease = leases.get(deviceId);
        answer.put("deviceId", deviceId).put("leaseHeld", lease != null);
        if (lease != null) {
            answer.put("leaseId", lease.leaseId());
        }
        return answer;
    }

    /**
     * Runs on the MQTT callback thread after each (re)connect, so it only queues the work: renew
     * every held lease and re-send {@code stream_start}. Reconnects while one run is queued share it.
     */
    public void renewLeases() {
        // Nothing is queued once the service is closed or when no lease is held.
        if (closed.get() || leases.isEmpty() || !reconnectRenewalQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.execute(() -> {
                // Cleared before the work starts, so a reconnect during this run queues a fresh
                // run instead of being lost.
                reconnectRenewalQueued.set(false);
                renewHeld(true);
            });
        } catch (RejectedExecutionException e) {
            // After close() the executor rejects new work; the flag is reset so it does not stay
            // set.
            reconnectRenewalQueued.set(false);
        }
    }

    /** Releases every held lease (short timeouts, best effort) and stops the lease thread. Idempotent. */
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Stops the timer and any queued reconnect run before releasing, so no new renewals get
        // scheduled.
        executor.shutdownNow();
        TimelapseRelayClient quick = relay.withCallTimeout(CLOSE_CALL_TIMEOUT_MS);
        for (Map.Entry<String, Lease> entry : leases.entrySet()) {
            // The conditional remove leaves any lease that start, stop or upkeep has already
            // removed or replaced to that code path.
            if (leases.remove(entry.getKey(), entry.getValue())) {
                releaseQuietly(quick, entry.getKey(), entry.getValue());
            }
        }
        log.info("Timelapse service closed");
    }

    /** On reconnect: every lease, then stream_start; otherwise only leases past half their ttl. */
    private void renewHeld(boolean reconnect) {
        // Iterates a live view of the keys, so devices added or removed meanwhile may or may not
        // be seen; each lease is read again under its lock.
        for (String deviceId : leases.keySet()) {
            if (closed.get()) {
                return;
            }
            synchronized (lockFor(deviceId)) {
                try {
                    renewOne(deviceId, reconnect);
                } catch (RuntimeException e) {
                    log.warn("Timelapse lease upkeep for {} failed", deviceId, e);
                }
            }
        }
    }

    private void renewOne(String deviceId, boolean reconnect) {
        Lease lease = leases.get(deviceId);
        // On a timer tick, a lease is renewed only after its renewAtMillis; a reconnect renews
        // every lease at once.
        if (lease == null || (!reconnect && System.currentTimeMillis() < lease.renewAtMillis())) {
            return;
        }
        try {
            ObjectNode answer = renewOrNull(lease.leaseId());
            // A 404 on renew means the relay dropped the lease, so a new lease is taken for the
            // same device.
            Lease renewed = Lease.of(answer != null ? answer : relay.acquire(deviceId));
            // replace succeeds only if the entry is still the lease read above; otherwise stop,
            // close or start has swapped or removed it.
            if (!leases.replace(deviceId, lease, renewed)) {
                // Stopped or closed meanwhile: a lease taken just now must not be left behind.
                if (!renewed.leaseId().equals(lease.leaseId())) {
                    releaseQuietly(relay, deviceId, renewed);
                }
                return;
            }
            if (answer == null) {
                log.info("Timelapse lease for {} had expired; took {}", deviceId, renewed.leaseId());
            }
            // The stream restart below, and any removal after a NOT_AUTHORIZED refusal, must
            // target the lease that is now in the map.
            lease = renewed;
        } catch (IOException e) {
            // The lease may still be valid at the relay; the next tick tries again.
            log.warn("Timelapse lease renewal for {} failed: {}", deviceId, e.getMessage());
        }
        // Timer ticks stop here; only reconnect runs re-send stream_start.
        if (!reconnect) {
            return;
        }
        try {
            streamStarter.accept(deviceId);
        } catch (RuntimeException e) {
            // Any other refusal, such as MQTT dropping again, is only logged; the lease stays held
            // and the next reconnect tries again.
            log.warn("Timelapse stream restart for {} failed: {}", deviceId, e.getMessage());
            // The allow-list is checked on every start: a device no longer allowed loses its lease.
            if (NOT_AUTHORIZED.equals(e.getMessage()) && leases.remove(deviceId, lease)) {
                releaseQuietly(relay, deviceId, lease);
            }
        }
    }

    /** The renewed lease, or null if the relay no longer knows it (expired). */
    private ObjectNode renewOrNull(String leaseId) throws IOException {
        try {
            return relay.renew(leaseId);
        } catch (TimelapseRelayClient.RelayException e) {
            if (e.status == 404) {
                return null;
            }
            throw e;
        }
    }

    private void releaseQuietly(TimelapseRelayClient client, String deviceId, Lease lease) {
        try {
            // An empty job id frees only the lease and finalises no job.
            client.release(lease.leaseId(), "");
        } catch (Exception e) {
            log.warn("Releasing timelapse lease {} of {} failed: {}", lease.leaseId(), deviceId, e.getMessage());
        }
    }

    private void ensureOpen(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) {
            throw new IllegalArgumentException("DEVICE_ID_REQUIRED");
        }
        if (closed.get()) {
            throw new IllegalStateException("TIMELAPSE_SERVICE_CLOSED");
        }
    }

    private Object lockFor(String deviceId) {
        // computeIfAbsent makes every thread get the same monitor object for one id.
        return deviceLocks.computeIfAbsent(deviceId, key -> new Object());
    }

    private static String codeOf(Exception e, String fallback) {
        String message = e.getMessage();
        // For example, "MQTT_DEVICE_NOT_AUTHORIZED" passes through unchanged, while "Connection
        // lost" or null gives the fallback.
        return message != null && message.matches(CODE_PATTERN) ? message : fallback;
    }

    /** A held lease; renewAtMillis is half its ttl from when the relay answered, on this clock. */
    private record Lease(String leaseId, long renewAtMillis) {
        static Lease of(ObjectNode answer) throws IOException {
            // A missing or null leaseId becomes an empty string and is rejected with status 200,
            // since the HTTP call itself succeeded.
            String leaseId = answer.path("leaseId").asText("");
            if (leaseId.isBlank()) {
                throw new TimelapseRelayClient.RelayException(200, "TIMELAPSE_RELAY_ERROR", null);
            }
            // A missing ttlSec gives 60, and a ttlSec of 0 or below also falls back to 60.
            long ttlSec = answer.path("ttlSec").asLong(DEFAULT_TTL_SEC);
            if (ttlSec <= 0) {
                ttlSec = DEFAULT_TTL_SEC;
            }
            // Half the ttl in milliseconds: a ttlSec of 60 gives now + 30 000, which leaves the
            // other half of the ttl for retries before the relay expires the lease.
            return new Lease(leaseId, System.currentTimeMillis() + ttlSec * 500);
        }
    }
}
