/*
 * Blocks the caller until the controller reports the same Idle position in three consecutive fresh
 * status frames, then returns a work position taken from a later Idle frame. A temporary listener
 * pushes bracketed status frames into a bounded queue and records the first disconnect, stream
 * error or ALARM response as a terminal failure, adding a wakeup marker so the waiting thread
 * notices it promptly. The wait loop requests a status report every 100 ms and polls the queue
 * until the next query, the silence limit or, once Idle is confirmed, the work-position limit.
 * Motion states reset the Idle count with no limit on total time, while failure and unexpected
 * states throw. A diagnostics helper logs sampled decisions and a periodic summary on its own
 * daemon thread, and it is closed and the listener removed in a finally block.
 */
package com.lanverio.core.resume;

import com.lanverio.core.enums.ControlState;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.interfaces.IController;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.model.ControllerStatus;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event-driven waiter that confirms controller motion has drained and returns the current WPos.
 */
public final class MotionDrainWaiter {

    private static final Logger logger = LoggerFactory.getLogger(MotionDrainWaiter.class);
    /**
     * Longest gap allowed without a fresh status frame before the wait fails; it is not a limit on
     * total drain time.
     */
    private static final long DEFAULT_COMMUNICATION_TIMEOUT_MS = 10_000L;
    private static final long STATUS_POLL_INTERVAL_MS = 100L;
    /**
     * Time allowed, after stable Idle is confirmed, to see an Idle frame that carries WPos or both
     * MPos and WCO.
     */
    private static final long WORK_POSITION_TIMEOUT_MS = 60_000L;
    /**
     * Paces the warning logged while a motion state shows no position change; the warning does not
     * end the wait.
     */
    private static final long STALL_WARNING_INTERVAL_MS = 30_000L;
    /**
     * Idle frames in a row whose positions agree within POSITION_TOLERANCE_MM on every axis before
     * Idle counts as stable.
     */
    private static final int REQUIRED_STABLE_IDLE_SAMPLES = 3;
    private static final double POSITION_TOLERANCE_MM = 0.01d;
    /**
     * When the queue is full, offerLatest drops the oldest sample so the newest one is kept.
     */
    private static final int STATUS_QUEUE_CAPACITY = 64;

    /**
     * These states reset the stability count but keep the wait going.
     */
    private static final Set<ControllerState> MOTION_STATES = EnumSet.of(
        ControllerState.RUN,
        ControllerState.JOG,
        ControllerState.HOME
    );
    /**
     * These states end the wait at once, whether seen in the cached status before the wait or in a
     * fresh frame.
     */
    private static final Set<ControllerState> FAILURE_STATES = EnumSet.of(
        ControllerState.ALARM,
        ControllerState.HOLD,
        ControllerState.DOOR,
        ControllerState.CHECK,
        ControllerState.SLEEP,
        ControllerState.DISCONNECTED
    );

    /**
     * Accepts an optional sign, digits with an optional fraction or a bare fraction, and an
     * optional exponent, e.g. "-12.5", ".5", "3." or "1e3".
     */
    private static final String NUMBER = "[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][-+]?\\d+)?";
    /**
     * Each pattern captures the three axis values that follow its field name.
     */
    private static final Pattern WPOS_PATTERN = coordinatePattern("WPos");
    private static final Pattern MPOS_PATTERN = coordinatePattern("MPos");
    private static final Pattern WCO_PATTERN = coordinatePattern("WCO");

    private MotionDrainWaiter() {}

    /**
     * Waits without a total limit for stable Idle using the default communication and work position timeouts.
     */
    public static double[] waitForStableIdle(IController controller) throws Exception {
        return waitForStableIdle(controller, DEFAULT_COMMUNICATION_TIMEOUT_MS);
    }

    /**
     * Waits for stable Idle, failing if no fresh status arrives within the given communication timeout.
     */
    public static double[] waitForStableIdle(IController controller, long communicationTimeoutMs) throws Exception {
        return waitForStableIdle(controller, communicationTimeoutMs, WORK_POSITION_TIMEOUT_MS);
    }

    /**
     * Non-public overload that also takes the work-position timeout; timeouts below 1 ms are
     * raised to 1 ms.
     */
    static double[] waitForStableIdle(IController controller, long communicationTimeoutMs,
                                       long workPositionTimeoutMs) throws Exception {
        if (controller == null) {
            throw new IllegalArgumentException("Controller is required");
        }
        // A zero or negative timeout becomes 1 ms, so the deadline arithmetic always has a
        // positive budget.
        long silenceLimitMs = Math.max(1L, communicationTimeoutMs);
        LinkedBlockingQueue<StatusSample> statusQueue =
                new LinkedBlockingQueue<StatusSample>(STATUS_QUEUE_CAPACITY);
        // Holds the first failure raised on a listener callback; the waiting thread rethrows it at
        // its next check.
        AtomicReference<RuntimeException> terminalFailure = new AtomicReference<RuntimeException>();
        DrainDiagnostics diagnostics = new DrainDiagnostics();
        // The callbacks only record data, enqueue samples and set the failure; every decision is
        // made on the waiting thread.
        IControllerListener listener = new IControllerListener() {
            @Override
            public void controlStateChange(ControlState state) {
                if (state == ControlState.COMM_DISCONNECTED) {
                    signalFailure(terminalFailure, statusQueue,
                            "Controller disconnected while draining motion");
                }
            }

            @Override
            public void fileStreamComplete(String filename, boolean success) {}

            @Override
            public void fileStreamError(String filename, Object message) {
                signalFailure(terminalFailure, statusQueue,
                        "Controller stream failed while draining motion: " + message);
            }

            @Override
            public void statusStringListener(ControllerStatus status, String statusString) {
                // Only text wrapped in angle brackets counts as a status frame; other callbacks
                // neither reset the silence timer nor reach the queue.
                if (!isRawStatusFrame(statusString)) {
                    return;
                }
                diagnostics.statusReceived(statusString);
                // false marks this as a real sample, as opposed to a wakeup marker.
                offerLatest(statusQueue, new StatusSample(status, statusString, false));
            }

            @Override
            public void rawResponse(String response) {
                // Raw frames are counted for the diagnostics only and never enter the queue.
                if (isRawStatusFrame(response)) {
                    diagnostics.rawReceived(response);
                }
                // A null response becomes an empty string so the check simply fails; the match
                // ignores case and surrounding spaces, so " alarm:1" also matches.
                String normalized = response == null ? "" : response.trim().toUpperCase(Locale.ROOT);
                if (normalized.startsWith("ALARM:")) {
                    signalFailure(terminalFailure, statusQueue,
                            "Controller entered ALARM while draining motion: " + response);
                }
            }
        };

        // The listener is added before the cached state is checked, so any event that arrives
        // after registration is captured.
        controller.addListener(listener);
        try {
            diagnostics.start();
            // A controller already in a failure state fails here, before any status query is sent.
            failIfCachedStateIsUnsafe(controller.getControllerStatus());
            return waitForFreshStableIdle(controller, statusQueue, terminalFailure,
                    silenceLimitMs, Math.max(1L, workPositionTimeoutMs), diagnostics);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw interrupted;
        } catch (Exception failure) {
            logger.warn("[RESUME][CORE][DRAIN_FAILED] waitId={} reason={}",
                    diagnostics.id, failure.toString());
            throw failure;
        } finally {
            diagnostics.close();
            controller.removeListener(listener);
        }
    }

    /**
     * Loop state: collectingPositionAt of 0 means stable Idle is not confirmed yet, and
     * elapsedMillis treats a zero start as infinitely old.
     */
    private static double[] waitForFreshStableIdle(IController controller,
                                                   LinkedBlockingQueue<StatusSample> statusQueue,
                                                   AtomicReference<RuntimeException> terminalFailure,
                                                   long communicationTimeoutMs,
                                                   long workPositionTimeoutMs,
                                                   DrainDiagnostics diagnostics) throws Exception {
        int stableIdleSamples = 0;
        double[] lastIdlePosition = null;
        String lastIdleBasis = null;
        long collectingPositionAt = 0L;
        // Set to now so the first pass sends a status query immediately.
        long nextQueryAt = System.nanoTime();
        double[] lastMotionPosition = null;
        long lastFreshStatusAt = System.nanoTime();
        long lastMotionProgressAt = lastFreshStatusAt;
        long lastStallWarningAt = lastFreshStatusAt;
        // Starts at 0, so elapsedMillis returns Long.MAX_VALUE and the first query failure is
        // always logged.
        long lastQueryWarningAt = 0L;
        logger.info("MotionDrainWaiter starting: no total drain timeout; communicationTimeoutMs={}, "
                        + "stableIdleSamples={}, toleranceMm={}",
                communicationTimeoutMs, REQUIRED_STABLE_IDLE_SAMPLES, POSITION_TOLERANCE_MM);

        while (true) {
            // A failure signalled since the last pass is thrown before another query is sent.
            throwTerminalFailure(terminalFailure);
            if (System.nanoTime() >= nextQueryAt) {
                try {
                    diagnostics.queryStarted();
                    // Query errors are swallowed here; only the silence timeout below ends the
                    // wait when no status comes back.
                    controller.requestStatusReport();
                } catch (Exception queryError) {
                    long now = System.nanoTime();
                    // Query-failure warnings are limited to one per second.
                    if (elapsedMillis(lastQueryWarningAt, now) >= 1_000L) {
                        logger.warn("Failed to request a fresh controller status while draining: {}",
                                queryError.getMessage());
                        lastQueryWarningAt = now;
                    }
                } finally {
                    diagnostics.queryFinished();
                    // Scheduled in finally, so failing requests are still paced at one per 100 ms.
                    nextQueryAt = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                            STATUS_POLL_INTERVAL_MS);
                }
            }

            long beforePoll = System.nanoTime();
            // Once stable Idle is confirmed, the work-position deadline is checked before each
            // poll.
            if (collectingPositionAt != 0L
                    && elapsedMillis(collectingPositionAt, beforePoll) >= workPositionTimeoutMs) {
                throw new TimeoutException("Stable Idle confirmed but no complete work position within "
                        + workPositionTimeoutMs + "ms; expected WPos or MPos+WCO in one fresh Idle frame");
            }
            // Waits until the next query or the end of the silence budget, whichever comes first.
            // Example: with a 10000 ms limit, a last fresh frame 9950 ms ago and the next query 80
            // ms away, the wait is 50 ms.
            long waitNanos = Math.min(
                    nextQueryAt - beforePoll,
                    TimeUnit.MILLISECONDS.toNanos(communicationTimeoutMs)
                            - (beforePoll - lastFreshStatusAt));
            // While collecting a work position, the remaining part of that budget also bounds the
            // wait.
            if (collectingPositionAt != 0L) {
                waitNanos = Math.min(
                        waitNanos,
                        TimeUnit.MILLISECONDS.toNanos(workPositionTimeoutMs)
                                - (beforePoll - collectingPositionAt));
            }
            // The floor of 1 ns keeps the timeout positive when a deadline has already passed, so
            // the checks after the poll run right away.
            StatusSample sample = statusQueue.poll(Math.max(1L, waitNanos), TimeUnit.NANOSECONDS);
            // Wakeup markers from signalFailure cause the pending failure to be thrown here.
            throwTerminalFailure(terminalFailure);
            // An empty poll or a wakeup marker does not refresh lastFreshStatusAt, so the silence
            // budget keeps running.
            if (sample == null || sample.wakeupOnly()) {
                if (elapsedMillis(lastFreshStatusAt, System.nanoTime()) >= communicationTimeoutMs) {
                    throw new TimeoutException("No fresh controller status for "
                            + communicationTimeoutMs + "ms while draining motion");
                }
                continue;
            }

            long now = System.nanoTime();
            // Any real frame refreshes the silence timer, even one that is later rejected for
            // missing data.
            lastFreshStatusAt = now;
            ControllerStatus status = sample.status();
            ControllerState state = status == null ? null : status.getState();
            // A frame without a parsed state discards all Idle progress, including a work-position
            // collection already under way.
            if (state == null) {
                diagnostics.decision("MISSING_PARSED_STATE", null, stableIdleSamples, 0, null,
                        lastIdlePosition, sample.raw());
                stableIdleSamples = 0;
                lastIdlePosition = null;
                lastIdleBasis = null;
                collectingPositionAt = 0L;
                continue;
            }
            // Failure states throw even if Idle was already stable.
            if (FAILURE_STATES.contains(state)) {
                throw new IllegalStateException("Controller entered unsafe state while draining motion: "
                        + state + " | " + sample.raw());
            }
            // Motion clears the Idle progress; progress is tracked from WPos, or MPos when WPos is
            // absent.
            if (MOTION_STATES.contains(state)) {
                diagnostics.decision("MOTION_NOT_IDLE", state, stableIdleSamples, 0, rawPosition(sample.raw()),
                        lastIdlePosition, sample.raw());
                stableIdleSamples = 0;
                lastIdlePosition = null;
                lastIdleBasis = null;
                collectingPositionAt = 0L;
                double[] motionPosition = rawPosition(sample.raw());
                // Counts as progress only when some axis moved more than 0.01 mm from the last
                // recorded motion position.
                if (motionPosition != null && (lastMotionPosition == null
                        || !withinTolerance(motionPosition, lastMotionPosition, POSITION_TOLERANCE_MM))) {
                    lastMotionPosition = motionPosition;
                    lastMotionProgressAt = now;
                }
                // Both clocks must pass 30 s; lastStallWarningAt starts at loop entry, so the
                // first warning comes no earlier than 30 s in.
                if (elapsedMillis(lastMotionProgressAt, now) >= STALL_WARNING_INTERVAL_MS
                        && elapsedMillis(lastStallWarningAt, now) >= STALL_WARNING_INTERVAL_MS) {
                    logger.warn("Controller remains in {} without observed position progress; "
                                    + "continuing to wait because drain duration is unbounded. raw={}",
                            state, sample.raw());
                    lastStallWarningAt = now;
                }
                continue;
            }
            // Any other state outside the Idle, motion and failure sets is rejected.
            if (state != ControllerState.IDLE) {
                throw new IllegalStateException("Unexpected controller state while draining motion: "
                        + state + " | " + sample.raw());
            }

            // Stability is judged on MPos first, with WPos as fallback; idleBasis records which
            // one was used.
            double[] idlePosition = parseCoordinate(sample.raw(), MPOS_PATTERN);
            String idleBasis = "MPos";
            if (idlePosition == null) {
                idlePosition = parseCoordinate(sample.raw(), WPOS_PATTERN);
                idleBasis = "WPos";
            }
            // An Idle frame with neither position resets the count.
            if (idlePosition == null) {
                diagnostics.decision("IDLE_MISSING_POSITION", state, stableIdleSamples, 0, null,
                        lastIdlePosition, sample.raw());
                stableIdleSamples = 0;
                lastIdlePosition = null;
                lastIdleBasis = null;
                collectingPositionAt = 0L;
                continue;
            }
            int previousSamples = stableIdleSamples;
            // Switching between MPos and WPos restarts the count, because positions from different
            // bases are not compared.
            boolean basisChanged = lastIdleBasis != null && !lastIdleBasis.equals(idleBasis);
            boolean positionChanged = lastIdlePosition != null
                    && !withinTolerance(idlePosition, lastIdlePosition, POSITION_TOLERANCE_MM);
            // Example: Idle X values 10.000, 10.004, 10.008 are each within 0.01 of the one
            // before, giving counts 1, 2, 3; a following 10.030 sets the count back to 1 and
            // cancels any collection.
            if (lastIdlePosition == null || basisChanged || positionChanged) {
                stableIdleSamples = 1;
                collectingPositionAt = 0L;
            } else {
                // Capped at 3, so further stable frames keep the count at the threshold.
                stableIdleSamples = Math.min(REQUIRED_STABLE_IDLE_SAMPLES, stableIdleSamples + 1);
            }
            // A basis change takes precedence over a position change, then collecting over plain
            // counting.
            diagnostics.decision(
                    basisChanged ? "IDLE_COORDINATE_SYSTEM_CHANGED"
                            : positionChanged ? "IDLE_POSITION_CHANGED"
                            : collectingPositionAt != 0L ? "COLLECTING_WORK_POSITION" : "IDLE_COUNTING",
                    state, previousSamples, stableIdleSamples, idlePosition,
                    lastIdlePosition, sample.raw());
            lastIdlePosition = idlePosition;
            lastIdleBasis = idleBasis;
            // The frame that first reaches 3 only starts collection; the returned position always
            // comes from a later stable Idle frame.
            if (stableIdleSamples >= REQUIRED_STABLE_IDLE_SAMPLES) {
                if (collectingPositionAt == 0L) {
                    collectingPositionAt = now;
                    logger.info("[RESUME][CORE][DRAIN_IDLE_CONFIRMED] waitId={} basis={} position={} "
                                    + "samples={}; collecting complete work position, timeoutMs={}",
                            diagnostics.id, idleBasis, Arrays.toString(idlePosition), stableIdleSamples,
                            workPositionTimeoutMs);
                    continue;
                }
                // Prefers WPos and otherwise derives it from MPos and WCO in the same frame; if
                // neither is present, the loop keeps waiting until the work-position deadline.
                double[] currentWpos = rawWorkPosition(sample.raw());
                if (currentWpos != null && allFinite(currentWpos)) {
                    logger.info("[RESUME][CORE][DRAIN_WPOS_CAPTURED] waitId={} WPos={} raw={}",
                            diagnostics.id, Arrays.toString(currentWpos), sample.raw());
                    return currentWpos;
                }
            }
        }
    }

    /**
     * A null status or null state passes, leaving the decision to the fresh frames.
     */
    private static void failIfCachedStateIsUnsafe(ControllerStatus status) {
        if (status != null && status.getState() != null && FAILURE_STATES.contains(status.getState())) {
            throw new IllegalStateException("Controller is already in unsafe state before motion drain wait: "
                    + status.getState());
        }
    }

    private static void throwTerminalFailure(AtomicReference<RuntimeException> terminalFailure) {
        RuntimeException failure = terminalFailure.get();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * compareAndSet keeps only the first failure; the wakeup marker makes the blocked poll return
     * without waiting out its timeout.
     */
    private static void signalFailure(AtomicReference<RuntimeException> terminalFailure,
                                      LinkedBlockingQueue<StatusSample> statusQueue,
                                      String message) {
        terminalFailure.compareAndSet(null, new IllegalStateException(message));
        offerLatest(statusQueue, StatusSample.wakeup());
    }

    /**
     * When the queue is full, the head (oldest) sample is removed to make room for the new one.
     */
    private static void offerLatest(LinkedBlockingQueue<StatusSample> statusQueue, StatusSample sample) {
        if (statusQueue.offer(sample)) {
            return;
        }
        statusQueue.poll();
        statusQueue.offer(sample);
    }

    /**
     * Matches frames such as "<Idle|MPos:1,2,3>" after trimming.
     */
    private static boolean isRawStatusFrame(String raw) {
        if (raw == null) {
            return false;
        }
        String trimmed = raw.trim();
        return trimmed.startsWith("<") && trimmed.endsWith(">");
    }

    /**
     * Example: MPos:10,5,0 with WCO:2,1,0 gives the work position 8,4,0.
     */
    private static double[] rawWorkPosition(String raw) {
        double[] wpos = parseCoordinate(raw, WPOS_PATTERN);
        if (wpos != null) {
            return wpos;
        }
        double[] mpos = parseCoordinate(raw, MPOS_PATTERN);
        double[] wco = parseCoordinate(raw, WCO_PATTERN);
        if (mpos != null && wco != null) {
            return new double[] {mpos[0] - wco[0], mpos[1] - wco[1], mpos[2] - wco[2]};
        }
        return null;
    }

    /**
     * Used only to track motion progress and for diagnostics; WPos is tried before MPos.
     */
    private static double[] rawPosition(String raw) {
        double[] wpos = parseCoordinate(raw, WPOS_PATTERN);
        return wpos != null ? wpos : parseCoordinate(raw, MPOS_PATTERN);
    }

    /**
     * Reads only the first match; a value that fails to parse or is not finite yields null.
     */
    private static double[] parseCoordinate(String raw, Pattern pattern) {
        if (raw == null) {
            return null;
        }
        Matcher matcher = pattern.matcher(raw);
        if (!matcher.find()) {
            return null;
        }
        try {
            double[] value = new double[] {
                Double.parseDouble(matcher.group(1)),
                Double.parseDouble(matcher.group(2)),
                Double.parseDouble(matcher.group(3))
            };
            return allFinite(value) ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The field name must start the text or follow '<', '|' or ',';
     * "<Idle|WPos:1.000,2.000,3.000>" yields groups 1.000, 2.000 and 3.000.
     */
    private static Pattern coordinatePattern(String field) {
        return Pattern.compile("(?:^|[<|,])" + Pattern.quote(field) + ":("
                + NUMBER + "),(" + NUMBER + "),(" + NUMBER + ")");
    }

    private static boolean allFinite(double[] value) {
        return Double.isFinite(value[0]) && Double.isFinite(value[1]) && Double.isFinite(value[2]);
    }

    /**
     * Every axis must be within the tolerance, inclusive, for the positions to count as equal.
     */
    private static boolean withinTolerance(double[] current, double[] previous, double tolerance) {
        return Math.abs(current[0] - previous[0]) <= tolerance
                && Math.abs(current[1] - previous[1]) <= tolerance
                && Math.abs(current[2] - previous[2]) <= tolerance;
    }

    /**
     * A start of 0 or less means never set and returns Long.MAX_VALUE, so unset timestamps always
     * look overdue; negative spans are clamped to 0.
     */
    private static long elapsedMillis(long fromNanos, long toNanos) {
        if (fromNanos <= 0L) {
            return Long.MAX_VALUE;
        }
        return TimeUnit.NANOSECONDS.toMillis(Math.max(0L, toNanos - fromNanos));
    }

    /**
     * Fields read by the reporter thread are volatile or atomic; the id from a static counter
     * tells concurrent waits apart in the logs.
     */
    private static final class DrainDiagnostics implements AutoCloseable {
        private static final AtomicLong NEXT_ID = new AtomicLong();

        private final long id = NEXT_ID.incrementAndGet();
        private final long startedAt = System.nanoTime();
        private final AtomicLong rawCount = new AtomicLong();
        private final AtomicLong statusCount = new AtomicLong();
        /**
         * A daemon thread, so a leftover reporter cannot keep the JVM running.
         */
        private final ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "motion-drain-diagnostics-" + id);
            thread.setDaemon(true);
            return thread;
        });
        private volatile long lastRawAt;
        private volatile long lastStatusAt;
        private volatile String lastRaw = "none";
        private volatile String lastStatus = "none";
        private volatile long queryStartedAt;
        private volatile long queryCount;
        private volatile long lastQueryDurationMs;
        private volatile String reason = "WAITING_FIRST_STATUS";
        private volatile int stableSamples;
        private volatile long processedCount;
        /**
         * These fields are touched only from the waiting thread, so they are not volatile.
         */
        private long lastQueryLogAt;
        private long lastDecisionLogAt;
        private boolean logQuery;

        void start() {
            // Logs a summary every 5 s, starting after a 5 s delay.
            reporter.scheduleWithFixedDelay(this::summary, 5L, 5L, TimeUnit.SECONDS);
        }

        void rawReceived(String raw) {
            lastRaw = raw;
            lastRawAt = System.nanoTime();
            rawCount.incrementAndGet();
        }

        void statusReceived(String raw) {
            lastStatus = raw;
            lastStatusAt = System.nanoTime();
            statusCount.incrementAndGet();
        }

        void queryStarted() {
            queryCount += 1L;
            queryStartedAt = System.nanoTime();
            // The first three queries are logged, then at most one begin line per 5 s; logQuery
            // also gates the matching end line.
            logQuery = queryCount <= 3L || elapsedMillis(lastQueryLogAt, queryStartedAt) >= 5_000L;
            if (logQuery) {
                lastQueryLogAt = queryStartedAt;
                logger.info("[RESUME][CORE][DRAIN_QUERY_BEGIN] waitId={} query={}", id, queryCount);
            }
        }

        void queryFinished() {
            lastQueryDurationMs = elapsedMillis(queryStartedAt, System.nanoTime());
            queryStartedAt = 0L;
            // An end line is also written for any query that took 1 s or longer, even when its
            // begin line was skipped.
            if (logQuery || lastQueryDurationMs >= 1_000L) {
                logger.info("[RESUME][CORE][DRAIN_QUERY_END] waitId={} query={} durationMs={}",
                        id, queryCount, lastQueryDurationMs);
            }
        }

        void decision(String decision, ControllerState state, int before, int after,
                      double[] position, double[] previousPosition, String raw) {
            reason = decision;
            stableSamples = after;
            processedCount += 1L;
            long now = System.nanoTime();
            // The first 12 decisions are always logged, as is the step into confirmed stability;
            // any other decision is logged at most once per 5 s.
            if (processedCount > 12L && !(before < REQUIRED_STABLE_IDLE_SAMPLES
                    && after >= REQUIRED_STABLE_IDLE_SAMPLES)
                    && elapsedMillis(lastDecisionLogAt, now) < 5_000L) {
                return;
            }
            lastDecisionLogAt = now;
            logger.info("[RESUME][CORE][DRAIN_SAMPLE] waitId={} sample={} state={} reason={} stable={}->{}"
                            + " required={} position={} previous={} toleranceMm={}"
                            + " validWPos={} validMPos={} validWCO={} raw={}",
                    id, processedCount, state, decision, before, after,
                    REQUIRED_STABLE_IDLE_SAMPLES, Arrays.toString(position),
                    Arrays.toString(previousPosition), POSITION_TOLERANCE_MM,
                    parseCoordinate(raw, WPOS_PATTERN) != null,
                    parseCoordinate(raw, MPOS_PATTERN) != null,
                    parseCoordinate(raw, WCO_PATTERN) != null,
                    raw);
        }

        private void summary() {
            long now = System.nanoTime();
            // queryStartedAt is read once so the in-flight flag and its age agree; ages of -1 mean
            // no frame has arrived yet.
            long inFlightAt = queryStartedAt;
            logger.info("[RESUME][CORE][DRAIN_DIAG] waitId={} elapsedMs={} queries={} "
                            + "queryInFlight={} queryInFlightMs={} lastQueryMs={} rawFrames={} rawAgeMs={} "
                            + "statusCallbacks={} statusAgeMs={} processed={} reason={} stable={}/{} "
                            + "lastRaw={} lastStatus={}",
                    id, elapsedMillis(startedAt, now), queryCount, inFlightAt != 0L,
                    inFlightAt == 0L ? 0L : elapsedMillis(inFlightAt, now), lastQueryDurationMs,
                    rawCount.get(), lastRawAt == 0L ? -1L : elapsedMillis(lastRawAt, now),
                    statusCount.get(), lastStatusAt == 0L ? -1L : elapsedMillis(lastStatusAt, now),
                    processedCount, reason, stableSamples, REQUIRED_STABLE_IDLE_SAMPLES,
                    lastRaw, lastStatus);
        }

        @Override
        public void close() {
            reporter.shutdownNow();
            summary();
        }
    }

    /**
     * A wakeupOnly sample carries no status and only makes the blocked poll return so the terminal
     * failure can be checked.
     */
    private record StatusSample(ControllerStatus status, String raw, boolean wakeupOnly) {

        private static StatusSample wakeup() {
            return new StatusSample(null, "", true);
        }
    }
}
