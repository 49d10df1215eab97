/*
 * Runs one long-lived `serve` child process and talks to it in newline-delimited JSON, one object
 * per line on its stdin and stdout. `startBlocking` launches the process and starts two daemon
 * reader threads, then waits until a `ready` line with compatible capabilities completes
 * `readyFuture`. `execute` lets one job run at a time: it registers a `PendingJob` under a random
 * id, writes a `job` line and waits on that job's future. The stdout thread completes the future
 * on `done` or `error`, and worker exit or `stop` fails every pending future. `startBlocking` must
 * run once before `execute`, since `ensureReady` can restart the worker only from the remembered
 * path.
 */
package com.lanverio.driver.websocket.service.engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns one {@code toolpath-engine serve} process for the Driver process lifetime.
 */
public class ToolpathEngineWorkerManager {
    private static final Logger logger = LoggerFactory.getLogger(ToolpathEngineWorkerManager.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Bounds the wait for `ready`; when it expires the process is killed and startup throws
     * `IOException`.
     */
    private static final long STARTUP_TIMEOUT_SECONDS = 180;
    /**
     * The `ready` message's `protocol` must equal this exactly; a missing field reads as -1 and is
     * rejected.
     */
    private static final int REQUIRED_WORKER_PROTOCOL = 1;
    /**
     * Each required set only has to be a subset of the matching capability array in `ready`; extra
     * values the worker reports are accepted.
     */
    private static final Set<String> REQUIRED_POCKET_DUAL_TOOLS = Set.of(
            "flat+flat", "flat+v_bit", "flat+ball_nose");
    private static final Set<String> REQUIRED_POCKET_STRATEGIES = Set.of(
            "offset_spiral", "parallel_lines");
    private static final Set<String> REQUIRED_ONPATH_SINGLE_TOOLS = Set.of("flat", "v_bit");

    /**
     * `volatile` is needed for the double-checked locking in `getInstance`, so no thread sees a
     * half-built instance.
     */
    private static volatile ToolpathEngineWorkerManager instance;
    private static final Object instanceLock = new Object();

    /**
     * `startBlocking` moves `STARTING` to `READY` or `FAILED`, `handleWorkerExit` moves `READY` or
     * `STARTING` to `FAILED`, and `stop` sets `STOPPED`.
     */
    private enum WorkerState {
        STOPPED, STARTING, READY, FAILED
    }

    /**
     * `lifecycleLock` serializes start and stop, `writeLock` keeps each JSON line whole when
     * `stop` writes during a job, and `jobLock` admits one job at a time, which `forwardRawLine`
     * relies on.
     */
    private final Object lifecycleLock = new Object();
    private final Object writeLock = new Object();
    private final Object jobLock = new Object();
    /**
     * Concurrent because the stdout thread reads entries while job threads add and remove them.
     */
    private final Map<String, PendingJob> pendingJobs = new ConcurrentHashMap<>();

    private volatile WorkerState state = WorkerState.STOPPED;
    /**
     * Kept so that `ensureReady` can relaunch the same executable after the worker fails.
     */
    private volatile Path executablePath;
    private volatile Process process;
    private volatile BufferedWriter processWriter;
    /**
     * Replaced on every start, and read by the stdout thread, which completes it.
     */
    private volatile CompletableFuture<Void> readyFuture;

    public static ToolpathEngineWorkerManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ToolpathEngineWorkerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the worker and blocks until it emits {@code ready}.
     * A started worker is reused for every subsequent request.
     */
    public void startBlocking(Path executablePath) throws IOException {
        synchronized (lifecycleLock) {
            this.executablePath = executablePath;
            // The path is stored before this check, so a later restart uses the newest path even
            // when the running process is reused.
            if (state == WorkerState.READY && process != null && process.isAlive()) {
                return;
            }

            // Clearing `process` first means the old process's exit handler sees a different
            // `process` and does not fail this new startup.
            stopProcessOnly();
            long start = System.currentTimeMillis();
            logger.info("Starting toolpath-engine worker: {} serve", executablePath);
            state = WorkerState.STARTING;
            // Created before the process starts so that an early `ready` line is not lost.
            readyFuture = new CompletableFuture<>();

            ProcessBuilder pb = new ProcessBuilder(executablePath.toAbsolutePath().toString(), "serve");
            // Stderr stays separate so diagnostics never mix into the JSON on stdout, and it gets
            // its own reader so a full pipe cannot stall the worker.
            pb.redirectErrorStream(false);
            Map<String, String> env = pb.environment();
            // Asks the worker to write UTF-8, which matches the UTF-8 readers and writer used
            // here.
            env.put("PYTHONIOENCODING", "utf-8");
            env.put("LANG", "zh_CN.UTF-8");

            process = pb.start();
            processWriter = new BufferedWriter(
                    new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));

            Thread stdoutThread = new Thread(() -> readStdout(process), "toolpath-engine-stdout");
            stdoutThread.setDaemon(true);
            stdoutThread.start();

            Thread stderrThread = new Thread(() -> readStderr(process), "toolpath-engine-stderr");
            stderrThread.setDaemon(true);
            stderrThread.start();

            try {
                // This wait holds `lifecycleLock`, so `stop` blocks until startup ends. The future
                // fails on an incompatible `ready`, on an `error` line that belongs to no job, or
                // on process exit.
                readyFuture.get(STARTUP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                state = WorkerState.READY;
                logger.info("Toolpath engine worker ready in {} ms", System.currentTimeMillis() - start);
            } catch (TimeoutException e) {
                state = WorkerState.FAILED;
                stopProcessOnly();
                throw new IOException("Timed out waiting for toolpath-engine worker ready", e);
            } catch (Exception e) {
                state = WorkerState.FAILED;
                stopProcessOnly();
                throw new IOException("Failed to start toolpath-engine worker", e);
            }
        }
    }

    /**
     * Runs one toolpath command over the worker channel and waits for its terminal result.
     */
    public ToolpathResult execute(List<String> argv, ToolpathProgressListener listener)
            throws IOException, InterruptedException {
        // The lock is held through the whole wait, so concurrent callers queue and run their jobs
        // one after another.
        synchronized (jobLock) {
            ensureReady();
            String jobId = UUID.randomUUID().toString();
            PendingJob pending = new PendingJob(jobId, listener);
            // Registered before the job is written so a fast reply from the worker finds its
            // entry.
            pendingJobs.put(jobId, pending);

            ObjectNode message = objectMapper.createObjectNode();
            message.put("type", "job");
            message.put("id", jobId);
            ArrayNode args = message.putArray("argv");
            for (String arg : argv) {
                args.add(arg);
            }

            logger.info("Submitting toolpath worker job {}: {}", jobId, String.join(" ", argv));
            try {
                writeMessage(message);
                // There is no timeout here: `join` returns on `done` and fails on an `error` line,
                // worker exit or `stop`. Failures arrive wrapped in `CompletionException`.
                return pending.future.join();
            } catch (RuntimeException e) {
                // For example, an `error` line completes the future with `IOException("CODE:
                // message")`; `join` wraps it, and this unwraps it so it is rethrown unchanged.
                Throwable cause = e.getCause();
                if (cause instanceof IOException ioException) {
                    throw ioException;
                }
                if (cause instanceof InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    throw interruptedException;
                }
                throw e;
            } finally {
                // Removed whatever the outcome, so later lines carrying this id are only logged.
                pendingJobs.remove(jobId);
            }
        }
    }

    /**
     * Only takes `lifecycleLock`, not `jobLock`, so it can run during a job and release that job's
     * waiting caller with an `IOException`.
     */
    public void stop() {
        synchronized (lifecycleLock) {
            try {
                if (processWriter != null && process != null && process.isAlive()) {
                    ObjectNode message = objectMapper.createObjectNode();
                    message.put("type", "shutdown");
                    writeMessage(message);
                }
            } catch (Exception e) {
                logger.warn("Failed to send shutdown to toolpath worker: {}", e.getMessage());
            } finally {
                // Runs even when the shutdown write fails. Because `process` is nulled,
                // `handleWorkerExit` ignores this exit, so pending jobs are failed here instead.
                stopProcessOnly();
                state = WorkerState.STOPPED;
                IOException error = new IOException("Toolpath engine worker was stopped");
                pendingJobs.values().forEach(job -> job.future.completeExceptionally(error));
            }
        }
    }

    /**
     * Unsynchronized fast check on volatile fields; `startBlocking` repeats the check under
     * `lifecycleLock` before it restarts anything.
     */
    private void ensureReady() throws IOException {
        if (state == WorkerState.READY && process != null && process.isAlive()) {
            return;
        }
        Path exe = executablePath;
        if (exe == null) {
            throw new IOException("Toolpath engine worker has not been started");
        }
        logger.warn("Toolpath engine worker is not ready; restarting before job");
        startBlocking(exe);
    }

    private void writeMessage(ObjectNode message) throws IOException {
        synchronized (writeLock) {
            if (processWriter == null) {
                throw new IOException("Toolpath worker stdin is not available");
            }
            // One object per line, flushed at once so the worker sees it without waiting on the
            // buffer.
            processWriter.write(objectMapper.writeValueAsString(message));
            processWriter.newLine();
            processWriter.flush();
        }
    }

    /**
     * Loops until stdout reaches end of stream, then always reports the exit through
     * `handleWorkerExit`.
     */
    private void readStdout(Process processRef) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(processRef.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                handleWorkerLine(line);
            }
        } catch (IOException e) {
            logger.warn("Toolpath worker stdout reader stopped: {}", e.getMessage());
        } finally {
            handleWorkerExit(processRef);
        }
    }

    private void readStderr(Process processRef) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(processRef.getErrorStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.warn("[ToolpathWorker:stderr] {}", line);
            }
        } catch (IOException e) {
            logger.debug("Toolpath worker stderr reader stopped: {}", e.getMessage());
        }
    }

    private void handleWorkerLine(String line) {
        JsonNode node;
        try {
            node = objectMapper.readTree(line);
        } catch (Exception e) {
            // Lines that are not JSON, such as plain prints, go to the running job instead of
            // being dropped.
            forwardRawLine(line);
            return;
        }

        String type = node.path("type").asText();
        if ("ready".equals(type)) {
            // A local copy, because a restart can replace `readyFuture` while this line is
            // handled.
            CompletableFuture<Void> future = readyFuture;
            try {
                requireSvgCapabilities(node);
                if (future != null) {
                    future.complete(null);
                }
                logger.info("Toolpath worker reported ready with compatible SVG capabilities: {}", line);
            } catch (IOException e) {
                if (future != null) {
                    future.completeExceptionally(e);
                }
                logger.error("Toolpath worker reported incompatible capabilities: {}", e.getMessage());
            }
            return;
        }

        // `asText(null)` yields null when `id` is absent, so no lookup happens and the message
        // counts as belonging to no job.
        String jobId = node.path("id").asText(null);
        PendingJob pending = jobId != null ? pendingJobs.get(jobId) : null;
        switch (type) {
            case "started" -> logger.debug("Toolpath worker job started: {}", jobId);
            case "log" -> {
                String logLine = node.path("line").asText();
                if (pending != null) {
                    pending.onLine(logLine);
                } else {
                    logger.info("[ToolpathWorker] {}", logLine);
                }
            }
            case "done" -> {
                // A missing `elapsed` becomes -1 in the result.
                double elapsed = node.path("elapsed").asDouble(-1);
                if (pending != null) {
                    pending.future.complete(new ToolpathResult(jobId, elapsed));
                }
                logger.info("Toolpath worker job completed: {}, elapsed={}s", jobId, elapsed);
            }
            case "error" -> {
                String message = node.path("message").asText("Unknown toolpath worker error");
                String code = node.path("code").asText("PYTHON_ERROR");
                String traceback = node.path("traceback").asText("");
                // For example, code `BAD_INPUT`, message `no paths` and a blank traceback give
                // `BAD_INPUT: no paths`; a non-blank traceback goes on a new line.
                IOException error = new IOException(code + ": " + message
                        + (traceback.isBlank() ? "" : System.lineSeparator() + traceback));
                if (pending != null) {
                    pending.future.completeExceptionally(error);
                } else {
                    // An `error` that matches no job fails startup if startup is still waiting;
                    // otherwise it is only logged.
                    CompletableFuture<Void> future = readyFuture;
                    if (future != null && !future.isDone()) {
                        future.completeExceptionally(error);
                    }
                    logger.error("Toolpath worker error: {}", message);
                }
            }
            case "shutdown" -> logger.info("Toolpath worker acknowledged shutdown");
            default -> logger.debug("Toolpath worker message: {}", line);
        }
    }

    private void forwardRawLine(String line) {
        // Since `execute` runs one job at a time, a size of 1 ties the line to that job; with no
        // job the line is logged.
        if (pendingJobs.size() == 1) {
            PendingJob pending = pendingJobs.values().iterator().next();
            pending.onLine(line);
        } else {
            logger.info("[ToolpathWorker:raw] {}", line);
        }
    }

    /**
     * Static and package-visible, so a `ready` message can be validated without a process.
     */
    static void requireSvgCapabilities(JsonNode readyMessage) throws IOException {
        int protocol = readyMessage.path("protocol").asInt(-1);
        if (protocol != REQUIRED_WORKER_PROTOCOL) {
            throw new IOException("Embedded toolpath engine is incompatible: worker protocol "
                    + protocol + " (required " + REQUIRED_WORKER_PROTOCOL + ")");
        }
        // `path()` returns a missing node instead of null, so absent keys reach `requireValues` as
        // non-arrays and are reported as missing.
        JsonNode svg = readyMessage.path("capabilities").path("svg");
        requireValues(svg.path("pocket_dual_tools"), REQUIRED_POCKET_DUAL_TOOLS,
                "SVG pocket dual-tool combinations");
        requireValues(svg.path("pocket_strategies"), REQUIRED_POCKET_STRATEGIES,
                "SVG pocket strategies");
        requireValues(svg.path("onpath_single_tools"), REQUIRED_ONPATH_SINGLE_TOOLS,
                "SVG on-path single-tool types");
    }

    /**
     * Example: `pocket_strategies` of `["offset_spiral", 3]` gives available {offset_spiral},
     * because the non-text entry is skipped, and the exception lists the missing [parallel_lines].
     */
    private static void requireValues(JsonNode valuesNode, Set<String> required, String capabilityName)
            throws IOException {
        if (!valuesNode.isArray()) {
            throw new IOException("Embedded toolpath engine is incompatible: missing " + capabilityName);
        }
        Set<String> available = new HashSet<>();
        valuesNode.forEach(value -> {
            if (value.isTextual()) {
                available.add(value.asText());
            }
        });
        Set<String> missing = new HashSet<>(required);
        missing.removeAll(available);
        if (!missing.isEmpty()) {
            throw new IOException("Embedded toolpath engine is incompatible: missing "
                    + capabilityName + " " + missing);
        }
    }

    private void handleWorkerExit(Process processRef) {
        // Exits of processes that are no longer current, whether replaced or stopped, are ignored
        // here.
        if (process != processRef) {
            return;
        }
        int exitCode = -1;
        try {
            exitCode = processRef.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // `STOPPED` and `FAILED` mean this class ended the process itself, so only exits in the
        // other states count as unexpected.
        if (state == WorkerState.READY || state == WorkerState.STARTING) {
            logger.warn("Toolpath engine worker exited unexpectedly with code {}", exitCode);
            state = WorkerState.FAILED;
            IOException error = new IOException("Toolpath engine worker exited with code " + exitCode);
            CompletableFuture<Void> future = readyFuture;
            if (future != null && !future.isDone()) {
                future.completeExceptionally(error);
            }
            // Pending jobs fail so that `execute` throws `IOException` instead of waiting forever.
            pendingJobs.values().forEach(job -> job.future.completeExceptionally(error));
        }
    }

    /**
     * The fields are cleared before the kill, so `writeMessage` fails fast and the exit handler
     * skips this process. The process gets a normal destroy, then 5 seconds, then a forced kill.
     */
    private void stopProcessOnly() {
        Process current = process;
        process = null;
        processWriter = null;
        if (current == null || !current.isAlive()) {
            return;
        }
        current.destroy();
        try {
            if (!current.waitFor(5, TimeUnit.SECONDS)) {
                current.destroyForcibly();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            current.destroyForcibly();
        }
    }

    private static class PendingJob {
        private final String jobId;
        private final ToolpathProgressListener listener;
        private final CompletableFuture<ToolpathResult> future = new CompletableFuture<>();

        private PendingJob(String jobId, ToolpathProgressListener listener) {
            this.jobId = jobId;
            this.listener = listener;
        }

        /**
         * Listener exceptions are caught and logged so that a failing listener cannot end the
         * stdout reader thread.
         */
        private void onLine(String line) {
            try {
                if (listener != null) {
                    listener.onLine(line);
                }
            } catch (Exception e) {
                logger.warn("Toolpath job {} listener failed: {}", jobId, e.getMessage());
            }
        }
    }
}
