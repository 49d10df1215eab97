/*
 * Streams a loaded G-code file to the connected controller and performs a checkpoint stop that
 * saves where a job can later resume. send checks its inputs, rebuilds the file service's stream
 * from a skip index, queues it on the controller and announces the file state through the event
 * dispatcher. requestCheckpointStop registers a listener and asks the controller to drain. After
 * the drain, a daemon thread waits for idle, replays the file to the cut line, checks position
 * feedback, raises Z, stops spindle and coolant (M5/M9), then writes a CheckpointData. The pending
 * save future lives in checkpointStopFuture, guarded by the instance lock. A new stream, a cancel
 * or a disconnect fails it, and the volatile streaming flag decides whether a checkpoint may be
 * requested at all.
 */
package com.lanverio.core.service;

import com.lanverio.core.enums.ControlState;
import com.lanverio.core.enums.FileState;
import com.lanverio.core.exception.StreamingException;
import com.lanverio.core.gcode.GcodeStreamReader;
import com.lanverio.core.interfaces.IController;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.FileStateEvent;
import com.lanverio.core.model.Position;
import com.lanverio.core.resume.CheckpointData;
import com.lanverio.core.resume.CheckpointSavePhase;
import com.lanverio.core.resume.CheckpointSaveProgress;
import com.lanverio.core.resume.CheckpointSaveResult;
import com.lanverio.core.resume.CheckpointService;
import com.lanverio.core.resume.GcodeExecutionModel;
import com.lanverio.core.resume.HardwareCheckpointService;
import com.lanverio.core.resume.ModalState;
import com.lanverio.core.resume.MotionDrainWaiter;
import com.lanverio.core.resume.ResumeGcodeAnalyzer;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamingService {
    private static final Logger logger = LoggerFactory.getLogger(StreamingService.class);
    /**
     * Lowest work-coordinate Z in mm that runSafeShutdown lifts to. If the cut point is already
     * higher, its own Z becomes the target.
     */
    private static final double CHECKPOINT_SAFE_WORK_Z_MM = 3.8d;
    /**
     * One tolerance in mm serves both to skip an unneeded Z move and to accept the XY and Z
     * position after it.
     */
    private static final double SAFE_STOP_TOLERANCE_MM = 0.010d;

    private final CNCConnectionService connectionService;
    private final GCodeFileService fileService;
    private final CNCEventDispatcher eventDispatcher;
    /**
     * Read only when a checkpoint is requested and copied then, so later changes don't reach a
     * save already in progress. Keys read include safeMachineZ, checkpointFeedbackThresholdMm,
     * hardwareSaveCommand, hardwareCommandTimeoutMs and approachFeed.
     */
    private Map<String, String> sessionMetadata;
    /**
     * Non-null while a save is pending; read and written under this object's lock. The completion
     * callback clears it only if it still refers to its own future.
     */
    private CompletableFuture<CheckpointSaveResult> checkpointStopFuture;
    /**
     * Local flag that gates checkpoint requests. It is set by send and cleared by cancel,
     * completion, disconnect and checkpoint saves, and it is separate from isStreaming(), which
     * asks the controller.
     */
    private volatile boolean streaming = false;

    public StreamingService(CNCConnectionService connectionService,
                            GCodeFileService fileService,
                            CNCEventDispatcher eventDispatcher) {
        this.connectionService = connectionService;
        this.fileService = fileService;
        this.eventDispatcher = eventDispatcher;
    }

    /**
     * Store session metadata that is copied into saved checkpoints.
     */
    public void setSessionMetadata(Map<String, String> metadata) {
        // Keeps the caller's map reference; the defensive copy is taken later in
        // requestCheckpointStop.
        this.sessionMetadata = metadata;
    }

    public void send(int skipLines) {
        validateBeforeSend(skipLines);
        // Validation runs first, so a rejected send leaves a pending save untouched. Failing the
        // save here makes its saver skip cancelCommands, which would otherwise hit the stream
        // about to start.
        abortPendingCheckpoint("new stream started");

        IController controller = connectionService.getController();

        try {
            // Clear or preserve checkpoint file based on skipLines
            // - skipLines=0: Fresh start, clear stale checkpoint
            // - skipLines>0: Checkpoint resume, preserve checkpoint file for subsequent saves
            if (skipLines == 0) {
                // Only a fresh start clears the stored checkpoint; a resume keeps it.
                CheckpointService checkpointService = new CheckpointService();
                checkpointService.clearCheckpoint();
            }

            // REBUILD stream commands with new skipLines before sending
            fileService.recreateStream(controller.getCommandCreator(), skipLines);

            GcodeStreamReader stream = fileService.getStream();

            // Clear stale stream commands from previous runs before setting new stream
            controller.setStreamCommands(null);
            controller.queueStream(stream);

            // Use skipLines to tell controller which line index to start from
            if (skipLines > 0) {
                logger.info("Starting stream from line {}", skipLines + 1);
                controller.beginStreamingFromLine(skipLines);
            } else {
                logger.info("Starting stream from beginning");
                controller.beginStreaming();
            }

            // Set only after the controller accepted the start; if beginStreaming throws, the flag
            // keeps its earlier value.
            streaming = true;
            controller.setFilename(fileService.getGcodeFile().getName());
            eventDispatcher.dispatch(new FileStateEvent(FileState.FILE_STREAMING));

        } catch (Exception e) {
            logger.error("Failed to start streaming", e);
            throw new StreamingException("Failed to start streaming", e);
        }
    }

    /**
     * Toggles by the controller's reported state, not the local flag: sending pauses, paused
     * resumes, and any other state is a no-op while the controller still reports streaming.
     */
    public void pauseResume() {
        IController controller = connectionService.getController();
        ControlState currentState = controller.getControlState();

        logger.info("Pause/Resume requested, current state: {}", currentState);

        try {
            switch (currentState) {
                case COMM_SENDING:
                    controller.pauseStreaming();
                    eventDispatcher.dispatch(new FileStateEvent(FileState.FILE_STREAM_PAUSED));
                    logger.info("Streaming paused");
                    break;
                case COMM_SENDING_PAUSED:
                    controller.resumeStreaming();
                    eventDispatcher.dispatch(new FileStateEvent(FileState.FILE_STREAMING));
                    logger.info("Streaming resumed");
                    break;
                default:
                    if (!isStreaming()) {
                        // This exception is caught by the handler below and rethrown as the cause
                        // of a "Failed to pause/resume" StreamingException.
                        throw new StreamingException("Cannot pause while '" + currentState + "'");
                    }
                    break;
            }
        } catch (Exception e) {
            logger.error("Error in pauseResume", e);
            throw new StreamingException("Failed to pause/resume", e);
        }
    }

    /**
     * Tolerates a missing controller. The finally clears the flag and fails any pending save even
     * when cancelSend throws.
     */
    public void cancel() {
        try {
            IController controller = connectionService.getController();
            if (controller != null) {
                controller.cancelSend();
            }
            logger.info("Streaming cancelled");
        } catch (Exception e) {
            logger.error("Error cancelling stream", e);
            throw new StreamingException("Failed to cancel", e);
        } finally {
            streaming = false;
            abortPendingCheckpoint("stream cancelled");
        }
    }

    /**
     * Percent of rows completed, rounded to one decimal and clamped to 0..100. Example: 1 of 3
     * rows gives 33.333…, times 10 rounds to 333, giving 33.3.
     */
    public double getProgress() {
        IController controller = connectionService.getController();
        if (controller == null) return 0.0;

        long completed = controller.rowsCompleted();
        long total = controller.rowsInSend();
        // No rows yet returns 0 instead of dividing by zero.
        if (total <= 0) return 0.0;

        double progress = (double) completed / total * 100.0;
        progress = Math.round(progress * 10.0) / 10.0;
        return Math.max(0.0, Math.min(100.0, progress));
    }

    /**
     * Asks the controller, so it can differ from the streaming field used for checkpoint gating.
     */
    public boolean isStreaming() {
        IController controller = connectionService.getController();
        return controller != null && controller.isStreaming();
    }

    public boolean isPaused() {
        IController controller = connectionService.getController();
        return controller != null && controller.isPaused();
    }

    public long getNumRows() {
        IController controller = connectionService.getController();
        return controller == null ? 0 : controller.rowsInSend();
    }

    public long getNumCompletedRows() {
        IController controller = connectionService.getController();
        return controller == null ? 0 : controller.rowsCompleted();
    }

    public long getNumRemainingRows() {
        IController controller = connectionService.getController();
        return controller == null ? 0 : controller.rowsRemaining();
    }

    public long getSendDuration() {
        IController controller = connectionService.getController();
        return controller == null ? 0 : controller.getSendDuration();
    }

    /**
     * Clears the local flag before announcing completion.
     */
    public void markStreamComplete() {
        streaming = false;
        eventDispatcher.dispatch(new FileStateEvent(FileState.FILE_STREAM_COMPLETE));
    }

    /**
     * Unlike cancel, sends nothing to the controller; it only clears the flag and fails a pending
     * save.
     */
    void handleDisconnect() {
        streaming = false;
        abortPendingCheckpoint("controller disconnected");
    }

    /**
     * The field is read under the lock for a consistent snapshot. Completing the future then runs
     * its whenComplete cleanup, which removes the listener and clears the field.
     */
    private void abortPendingCheckpoint(String reason) {
        CompletableFuture<CheckpointSaveResult> pending;
        synchronized (this) {
            pending = checkpointStopFuture;
        }
        if (pending != null && !pending.isDone()) {
            logger.warn("[RESUME][CORE][SAVE_ABORTED] reason={}", reason);
            pending.completeExceptionally(new StreamingException("Checkpoint save aborted: " + reason));
        }
    }

    /**
     * Requires a connection and a loaded stream, and skipLines in [0, rowCount). With 100 rows, 99
     * is accepted and 100 rejected; with 0 rows every value fails.
     */
    private void validateBeforeSend(int skipLines) {
        if (!connectionService.isConnected()) {
            throw new StreamingException("Not connected");
        }
        if (fileService.getStream() == null) {
            throw new StreamingException("No file loaded");
        }
        if (skipLines < 0) {
            throw new StreamingException("Invalid skip lines: " + skipLines);
        }
        if (skipLines >= fileService.getRowCount()) {
            throw new StreamingException(
                    String.format("Skip lines (%d) cannot exceed total rows (%d)",
                            skipLines, fileService.getRowCount()));
        }
    }
    /**
     * Request a checkpoint stop and save without a progress listener.
     */
    public CompletableFuture<CheckpointSaveResult> requestCheckpointStop() {
        // Delegates with a listener that discards every progress update.
        return requestCheckpointStop(ignored -> {});
    }

    /**
     * Starts a safe checkpoint save. The progress listener receives lifecycle
     * phases only.
     */
    public synchronized CompletableFuture<CheckpointSaveResult> requestCheckpointStop(
            Consumer<CheckpointSaveProgress> progressListener) {
        // Synchronized so two concurrent requests cannot both create and store a future.
        IController controller = connectionService.getController();
        if (controller == null || !streaming) {
            return CompletableFuture.failedFuture(
                    new StreamingException("Cannot save checkpoint: no active stream"));
        }
        // A second request while one is pending gets the same future; its own progress listener is
        // never called.
        if (checkpointStopFuture != null && !checkpointStopFuture.isDone()) {
            return checkpointStopFuture;
        }

        CompletableFuture<CheckpointSaveResult> resultFuture = new CompletableFuture<>();
        checkpointStopFuture = resultFuture;
        // Marks that the drain was reached. After that, abortBeforeDrain does nothing and
        // checkpointDrained's body cannot run a second time.
        AtomicBoolean drainReached = new AtomicBoolean(false);

        // Snapshot of the metadata for this save; Map.copyOf throws NullPointerException if the
        // map holds a null key or value.
        final Map<String, String> capturedMetadata = sessionMetadata != null
                ? Map.copyOf(sessionMetadata) : Map.of();
        Consumer<CheckpointSaveProgress> progress = progressListener == null
                ? ignored -> {} : progressListener;
        long startedAt = System.currentTimeMillis();
        // Row count from the file service, used for progress reports; the saved checkpoint uses
        // the analyzed line count instead.
        int totalPreparedLines = fileService.getRowCount();
        emitCheckpointProgress(progress, CheckpointSavePhase.STOP_REQUESTED,
                controller, totalPreparedLines, startedAt, -1);
        logger.info("[RESUME][CORE][STOP_REQUEST] safeMachineZ={} hardwareLock=auto-detect streamCompleted={} file={}",
                capturedMetadata.getOrDefault("safeMachineZ", "0"),
                controller.rowsCompleted(),
                fileService.getGcodeFile() == null ? "-" : fileService.getGcodeFile().getAbsolutePath());

        IControllerListener checkpointListener = new IControllerListener() {
            @Override
            public void checkpointDrained() {
                // The compareAndSet lets only the first drain signal proceed, and only while the
                // future is unsettled.
                if (resultFuture.isDone() || !drainReached.compareAndSet(false, true)) {
                    return;
                }
                int rowsInSend = controller.rowsInSend();
                int rowsSent = controller.rowsSent();
                // Every row was already sent, so nothing remains to cut off. Example: rowsSent=500
                // of rowsInSend=500 returns notRequired; the stream is neither cancelled nor
                // unflagged and finishes on its own.
                if (rowsInSend > 0 && rowsSent >= rowsInSend) {
                    int completedLine = controller.getLastCompletedOriginalLineNumber();
                    logger.info("[RESUME][CORE][CHECKPOINT_NOT_REQUIRED] reason={} rowsSent={} rowsInSend={} completedLine={}; waiting for natural stream completion",
                            "all_commands_sent", rowsSent, rowsInSend, completedLine);
                    resultFuture.complete(CheckpointSaveResult.notRequired(completedLine, totalPreparedLines));
                    return;
                }
                logger.info("[RESUME][CORE][RX_DRAINED] no more G-code will be queued; waiting for stable Idle");
                emitCheckpointProgress(progress, CheckpointSavePhase.WAITING_IDLE,
                        controller, totalPreparedLines, startedAt, -1);

                // The idle waits and command acks below block for seconds, so they run on their
                // own thread rather than inside the controller's listener callback.
                Thread saverThread = new Thread(() -> {
                    CheckpointData savedCheckpoint = null;
                    Exception saveError = null;
                    double[] cutWpos = null;
                    boolean safeShutdownAttempted = false;
                    try {
                        // Stable idle position at the cut. It is held in the outer variable so the
                        // failure path can still lift Z from it.
                        cutWpos = MotionDrainWaiter.waitForStableIdle(controller);
                        int completedLine = controller.getLastCompletedOriginalLineNumber();
                        emitCheckpointProgress(progress, CheckpointSavePhase.CAPTURING_CHECKPOINT,
                                controller, totalPreparedLines, startedAt, completedLine);
                        logger.info("[RESUME][CORE][CUT_CAPTURED] completedLine={} cutWPos={}", completedLine, xyz(cutWpos));

                        File currentGcodeFile = fileService.getGcodeFile();
                        if (currentGcodeFile == null || !currentGcodeFile.exists()) {
                            throw new StreamingException("Cannot save checkpoint: G-code file is unavailable");
                        }

                        ResumeGcodeAnalyzer.Analysis analysis = ResumeGcodeAnalyzer.analyze(currentGcodeFile);
                        // Clamps the reported line to [0, line count], and resumeLine is the next
                        // line capped at count+1. Example: with 120 lines, 125 becomes completed
                        // 120 and resume 121; 40 gives resume 41.
                        completedLine = Math.max(0, Math.min(completedLine, analysis.lines().size()));
                        int resumeLine = Math.min(completedLine + 1, analysis.lines().size() + 1);
                        logger.info("[RESUME][CORE][FILE_VALIDATED] preparedLines={} completedLine={} resumeLine={} hash={}",
                                analysis.lines().size(), completedLine, resumeLine, shortHash(analysis.fileHash()));

                        // Replays commands through completedLine to get the expected modal state
                        // and tool endpoint at the cut.
                        GcodeExecutionModel.ExecutionResult execution =
                                GcodeExecutionModel.evaluateUpToLine(analysis.commands(), completedLine);
                        ModalState modal = execution.getModalState();
                        // Combines the modeled modal state with the controller's $G parser-state
                        // reply, waiting up to 10 s.
                        modal = ModalState.fromGrblParserState(
                                HardwareCheckpointService.query(controller, "$G", 10000L),
                                modal);
                        // $# parameter lines are stored verbatim in the checkpoint.
                        List<String> controllerParameters = HardwareCheckpointService.query(
                                controller, "$#", 10000L);
                        logger.info("[RESUME][CORE][MODAL_CAPTURED] units={} distance={} plane={} workCoord={} spindle={} speed={} coolant={} feed={} parameters={}",
                                modal.getUnits(), modal.getDistanceMode(), modal.getPlane(), modal.getWorkCoord(),
                                modal.getSpindle(), modal.getSpindleSpeed(), modal.getCoolant(), modal.getFeed(),
                                controllerParameters.size());

                        // Cloned so scaling leaves the model's array unchanged. G20 values are
                        // inches, so each is multiplied by 25.4: 1.0 becomes 25.4.
                        double[] theoreticalWpos = execution.getEndpoint().clone();
                        if ("G20".equals(modal.getUnits())) {
                            for (int index = 0; index < theoreticalWpos.length; index++) {
                                theoreticalWpos[index] *= 25.4d;
                            }
                        }
                        // Straight-line distance between the modeled and measured position. With
                        // the default 0.2 mm limit, an error of 0.35 throws, and the catch still
                        // lifts Z because cutWpos is set.
                        double feedbackErrorMm = distance(theoreticalWpos, cutWpos);
                        double maxFeedbackErrorMm = metadataDouble(
                                capturedMetadata, "checkpointFeedbackThresholdMm", 0.2d);
                        logger.info("[RESUME][CORE][FEEDBACK_GATE] theoreticalWPos={} controllerWPos={} errorMm={} limitMm={}",
                                xyz(theoreticalWpos), xyz(cutWpos), format(feedbackErrorMm), format(maxFeedbackErrorMm));
                        if (feedbackErrorMm > maxFeedbackErrorMm) {
                            throw new StreamingException(String.format(Locale.US,
                                    "Checkpoint feedback error %.3fmm exceeds %.3fmm",
                                    feedbackErrorMm, maxFeedbackErrorMm));
                        }

                        // Captured before the Z lift, so the stored machine position and offset
                        // describe the cut point.
                        ControllerStatus cutStatus = controller.getControllerStatus();
                        double safeMachineZ = metadataDouble(capturedMetadata, "safeMachineZ", 0.0d);

                        logger.info("[RESUME][CORE][RCP_PROBE_BEGIN] command={} expectedWPos={}",
                                capturedMetadata.getOrDefault("hardwareSaveCommand", "$RCP=SAVE"), xyz(cutWpos));
                        // Returns whether a hardware save is supported. The command defaults to
                        // $RCP=SAVE and the timeout to 10000 ms; the cast drops any fractional
                        // milliseconds.
                        boolean hardwareLockEnabled = HardwareCheckpointService.probeAndSave(controller, cutWpos,
                                capturedMetadata.getOrDefault("hardwareSaveCommand", "$RCP=SAVE"),
                                (long) metadataDouble(capturedMetadata, "hardwareCommandTimeoutMs",
                                        10000.0d));
                        logger.info("[RESUME][CORE][RCP_PROBE_RESULT] supported={}", hardwareLockEnabled);

                        logger.info("[RESUME][CORE][SAFE_SHUTDOWN_BEGIN] safeWorkZ={} cutWPos={}",
                                format(CHECKPOINT_SAFE_WORK_Z_MM), xyz(cutWpos));
                        emitCheckpointProgress(progress, CheckpointSavePhase.RAISING_SAFE_Z,
                                controller, totalPreparedLines, startedAt, completedLine);
                        // completedLine is reassigned earlier, so the lambda needs this unchanging
                        // copy.
                        int checkpointLine = completedLine;
                        // Set before the call, so a failure inside it leads the catch to stop
                        // outputs only rather than repeating the Z move.
                        safeShutdownAttempted = true;
                        double[] safeStopWpos = runSafeShutdown(controller, cutWpos,
                                () -> emitCheckpointProgress(progress, CheckpointSavePhase.STOPPING_OUTPUTS,
                                        controller, totalPreparedLines, startedAt, checkpointLine));
                        logger.info("[RESUME][CORE][SAFE_SHUTDOWN_OK] cutWPos={} safeStopWPos={}",
                                xyz(cutWpos), xyz(safeStopWpos));

                        CheckpointData checkpoint = new CheckpointData();
                        // Assigned at once but reported only when the save finishes with no error.
                        savedCheckpoint = checkpoint;
                        // ISO-8601 timestamp with fractional seconds dropped.
                        checkpoint.setCreatedAt(OffsetDateTime.now().withNano(0).toString());
                        checkpoint.setCompletedLine(completedLine);
                        checkpoint.setOriginalCompletedLine(completedLine);
                        checkpoint.setResumeLine(resumeLine);
                        checkpoint.setTotalPreparedLines(analysis.lines().size());
                        checkpoint.setFileHash(analysis.fileHash());
                        checkpoint.setFileSize(analysis.fileSize());
                        checkpoint.setCutWpos(cutWpos);
                        checkpoint.setSafeStopWpos(safeStopWpos);
                        checkpoint.setSafeMachineZ(safeMachineZ);
                        checkpoint.setApproachFeed(metadataDouble(capturedMetadata, "approachFeed", 300.0));
                        checkpoint.setModalBefore(modal);
                        checkpoint.setOriginalFileName(currentGcodeFile.getAbsolutePath());
                        checkpoint.setSessionMetadata(capturedMetadata);
                        // Always true here, since an error above the limit threw earlier.
                        checkpoint.setFeedbackGatePassed(true);
                        checkpoint.setFeedbackErrorMm(feedbackErrorMm);
                        checkpoint.setMaxFeedbackErrorMm(maxFeedbackErrorMm);
                        checkpoint.setHardwareCoordinateCheckEnabled(hardwareLockEnabled);
                        checkpoint.setControllerParameters(controllerParameters);
                        // Without a status, machine position and work offset stay unset.
                        if (cutStatus != null) {
                            checkpoint.setMpos(position(cutStatus.getMachineCoord()));
                            checkpoint.setWco(position(cutStatus.getWorkCoordinateOffset()));
                        }
                        emitCheckpointProgress(progress, CheckpointSavePhase.WRITING_CHECKPOINT,
                                controller, totalPreparedLines, startedAt, completedLine);
                        new CheckpointService().saveCheckpoint(checkpoint);
                        logger.info("[RESUME][CORE][CHECKPOINT_WRITTEN] completedLine={} resumeLine={} cutWPos={} safeStopWPos={} feedbackErrorMm={} hardwareLock={}",
                                completedLine, resumeLine, xyz(cutWpos), xyz(safeStopWpos),
                                format(feedbackErrorMm), hardwareLockEnabled);
                        emitCheckpointProgress(progress, CheckpointSavePhase.COMPLETED,
                                controller, totalPreparedLines, startedAt, completedLine);

                    } catch (Exception e) {
                        logger.error("[RESUME][CORE][SAVE_FAILED] attempting mandatory safe shutdown: {}",
                                e.getMessage(), e);
                        try {
                            // A save that failed before any shutdown attempt gets a full
                            // lift-and-stop when the cut position is known. If idle was never
                            // reached (cutWpos null) or the shutdown already ran, only M5/M9 is
                            // sent.
                            if (!safeShutdownAttempted && cutWpos != null) {
                                runSafeShutdown(controller, cutWpos, null);
                            } else {
                                stopOutputs(controller);
                            }
                        } catch (Exception shutdownError) {
                            logger.error("[RESUME][CORE][EMERGENCY_SHUTDOWN_FAILED] {}",
                                    shutdownError.getMessage(), shutdownError);
                            // The shutdown failure rides on the original error as a suppressed
                            // exception, so the caller sees both.
                            e.addSuppressed(shutdownError);
                        }
                        emitCheckpointProgress(progress, CheckpointSavePhase.FAILED,
                                controller, totalPreparedLines, startedAt, -1);
                        saveError = e;
                    } finally {
                        // This runs on success and on failure. The future is settled only after
                        // it, so by the time callers see the result, commands are cancelled and
                        // the flag is cleared. An aborted save leaves both alone, since a newer
                        // stream may own them.
                        if (!resultFuture.isDone()) {
                            controller.cancelCommands();
                            streaming = false;
                        }
                    }

                    // Settled only after the finally block, in line with the comment above.
                    if (saveError == null) {
                        resultFuture.complete(CheckpointSaveResult.saved(savedCheckpoint));
                    } else {
                        resultFuture.completeExceptionally(saveError);
                    }
                }, "Checkpoint-Saver-Thread");

                // Daemon, so a stuck save does not keep the JVM alive.
                saverThread.setDaemon(true);
                saverThread.start();
            }

            @Override
            public void fileStreamComplete(String filename, boolean isSuccess) {}

            @Override
            public void fileStreamError(String filename, Object errorValue) {
                // A stream error before the drain fails the save; after the drain it is ignored
                // here.
                abortBeforeDrain("stream error: " + errorValue);
            }

            @Override
            public void controlStateChange(ControlState newState) {
                if (newState == ControlState.COMM_DISCONNECTED) {
                    abortBeforeDrain("controller disconnected");
                }
            }

            @Override
            public void statusStringListener(com.lanverio.core.model.ControllerStatus status, String statusString) {}

            // Once drained, the saver thread owns the outcome. Before that, this cancels commands
            // and clears the flag, which abortPendingCheckpoint does not do.
            private void abortBeforeDrain(String reason) {
                if (drainReached.get() || resultFuture.isDone()) {
                    return;
                }
                logger.error("[RESUME][CORE][SAVE_ABORTED] reason={} before RX_DRAINED", reason);
                controller.cancelCommands();
                streaming = false;
                emitCheckpointProgress(progress, CheckpointSavePhase.FAILED,
                        controller, totalPreparedLines, startedAt, -1);
                resultFuture.completeExceptionally(new StreamingException(
                        "Checkpoint save aborted before drain: " + reason));
            }
        };

        // Registered before the listener is added, so every completion path detaches the listener.
        // The field is cleared only if it still holds this future, so a newer request is not
        // erased.
        resultFuture.whenComplete((ignored, error) -> {
            controller.removeListener(checkpointListener);
            synchronized (StreamingService.this) {
                if (checkpointStopFuture == resultFuture) {
                    checkpointStopFuture = null;
                }
            }
        });

        // Adding the listener before the request lets a drain signal raised during the request
        // still reach it.
        controller.addListener(checkpointListener);
        controller.requestCheckpointStop();
        // The request may already have settled the future, for example as notRequired, and then
        // the draining phase is not reported.
        if (!resultFuture.isDone()) {
            emitCheckpointProgress(progress, CheckpointSavePhase.DRAINING_COMMANDS,
                    controller, totalPreparedLines, startedAt, -1);
        }
        return resultFuture;
    }

    /**
     * Lifts Z over the cut point, confirms it, then always sends M5 and M9 even if the lift
     * failed. The first failure is thrown with later ones suppressed; on success it returns the
     * verified safe-stop position.
     */
    static double[] runSafeShutdown(IController controller, double[] cutWpos,
                                    Runnable beforeStoppingOutputs) throws Exception {
        Exception failure = null;
        double[] safeStopWpos = null;
        try {
            requireFiniteXyz(cutWpos, "cut WPos");
            // Example: cut Z -1.5 gives target 3.8 and a move; cut Z 10 gives target 10 and no
            // move.
            double targetWorkZ = Math.max(CHECKPOINT_SAFE_WORK_Z_MM, cutWpos[2]);
            // Metric and absolute mode are set first, so the Z value below is an absolute work
            // coordinate in mm.
            sendAndWaitForAck(controller, "G21", 10000L);
            sendAndWaitForAck(controller, "G90", 10000L);
            // The target is never below cut Z, so the move is skipped only when cut Z is at least
            // 3.790.
            if (cutWpos[2] < targetWorkZ - SAFE_STOP_TOLERANCE_MM) {
                sendAndWaitForAck(controller, String.format(Locale.US, "G0 Z%.3f", targetWorkZ),
                        20000L);
            } else {
                logger.info("[RESUME][CORE][SAFE_Z_MOVE_SKIPPED] currentWPosZ={} safeWorkZ={}",
                        format(cutWpos[2]), format(CHECKPOINT_SAFE_WORK_Z_MM));
            }
            // Waits for motion to settle again and uses that position as the safe-stop point.
            safeStopWpos = MotionDrainWaiter.waitForStableIdle(controller);
            validateSafeStop(cutWpos, safeStopWpos, targetWorkZ);
            logger.info("[RESUME][CORE][SAFE_Z_VERIFIED] targetWPosZ={} safeStopWPos={} xyToleranceMm={} zToleranceMm={}",
                    format(targetWorkZ), xyz(safeStopWpos), format(SAFE_STOP_TOLERANCE_MM),
                    format(SAFE_STOP_TOLERANCE_MM));
        } catch (Exception error) {
            failure = error;
            logger.error("[RESUME][CORE][SAFE_Z_FAILED] targetWorkZ={} reason={}",
                    format(CHECKPOINT_SAFE_WORK_Z_MM), error.getMessage(), error);
        }

        try {
            // The callback runs just before M5/M9. Its runtime errors are collected rather than
            // thrown, so outputs are still stopped.
            if (beforeStoppingOutputs != null) {
                beforeStoppingOutputs.run();
            }
        } catch (RuntimeException beforeStopError) {
            failure = appendFailure(failure, beforeStopError);
        }
        try {
            stopOutputs(controller);
        } catch (Exception outputError) {
            failure = appendFailure(failure, outputError);
        }

        if (failure != null) {
            throw failure;
        }
        return safeStopWpos;
    }

    /**
     * XY drift is measured in the plane against the cut point, and Z against the target. Example:
     * cut (10,20,-1), stop (10.004,20.003,3.805), target 3.8 gives XY 0.005 and Z 0.005, both
     * within 0.010.
     */
    private static void validateSafeStop(double[] cutWpos, double[] safeStopWpos, double targetWorkZ) {
        requireFiniteXyz(safeStopWpos, "safe-stop WPos");
        double xyError = Math.hypot(safeStopWpos[0] - cutWpos[0], safeStopWpos[1] - cutWpos[1]);
        double zError = Math.abs(safeStopWpos[2] - targetWorkZ);
        if (xyError > SAFE_STOP_TOLERANCE_MM) {
            throw new StreamingException(String.format(Locale.US,
                    "Safe Z move changed work-coordinate XY by %.3fmm; checkpoint rejected", xyError));
        }
        if (zError > SAFE_STOP_TOLERANCE_MM) {
            throw new StreamingException(String.format(Locale.US,
                    "Safe Z move stopped at WPos.Z %.3f instead of %.3f; checkpoint rejected",
                    safeStopWpos[2], targetWorkZ));
        }
    }

    /**
     * Rejects a null array, one with fewer than three entries, and NaN or infinite X, Y or Z.
     */
    private static void requireFiniteXyz(double[] value, String label) {
        if (value == null || value.length < 3
                || !Double.isFinite(value[0]) || !Double.isFinite(value[1])
                || !Double.isFinite(value[2])) {
            throw new StreamingException("Missing or invalid " + label);
        }
    }

    /**
     * Sends M5 (spindle stop) then M9 (coolant off), trying M9 even if M5 fails; the first failure
     * is thrown.
     */
    private static void stopOutputs(IController controller) throws Exception {
        Exception failure = null;
        try {
            sendAndWaitForAck(controller, "M5", 10000L);
        } catch (Exception error) {
            failure = error;
        }
        try {
            sendAndWaitForAck(controller, "M9", 10000L);
        } catch (Exception error) {
            failure = appendFailure(failure, error);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * A negative completedLine means it is not known yet, so the controller's last completed line
     * is used. Listener exceptions are logged and swallowed so a failing listener cannot stop the
     * save.
     */
    private void emitCheckpointProgress(Consumer<CheckpointSaveProgress> listener,
                                        CheckpointSavePhase phase,
                                        IController controller,
                                        int totalPreparedLines,
                                        long startedAt,
                                        int completedLine) {
        int safeCompletedLine = completedLine >= 0
                ? completedLine : Math.max(0, controller.getLastCompletedOriginalLineNumber());
        CheckpointSaveProgress progress = new CheckpointSaveProgress(
                phase, safeCompletedLine, Math.max(0, totalPreparedLines),
                Math.max(0L, System.currentTimeMillis() - startedAt));
        logger.info("[RESUME][CORE][SAVE_PROGRESS] phase={} completedLine={} totalPreparedLines={} elapsedMs={}",
                phase, progress.completedLine(), progress.totalPreparedLines(), progress.elapsedMs());
        try {
            listener.accept(progress);
        } catch (RuntimeException error) {
            logger.warn("[RESUME][CORE][SAVE_PROGRESS_LISTENER_FAILED] phase={} reason={}",
                    phase, error.getMessage());
        }
    }

    /**
     * The response is only logged; failure shows up as an exception from sendAndWait.
     */
    private static void sendAndWaitForAck(IController controller, String command, long timeoutMs) throws Exception {
        logger.info("[RESUME][CORE][SAFE_COMMAND_SEND] command={}", command);
        List<String> response = HardwareCheckpointService.sendAndWait(controller, command, timeoutMs);
        logger.info("[RESUME][CORE][SAFE_COMMAND_ACK] command={} response={}", command, response);
    }

    /**
     * Keeps the first exception as the primary one and attaches later ones to it.
     */
    private static Exception appendFailure(Exception current, Exception next) {
        if (current == null) return next;
        current.addSuppressed(next);
        return current;
    }

    private static double metadataDouble(Map<String, String> metadata, String key, double fallback) {
        try {
            // A missing key round-trips the fallback through its string form; text that cannot be
            // parsed, such as "abc", also returns the fallback.
            return Double.parseDouble(metadata.getOrDefault(key, Double.toString(fallback)));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static double[] position(Position position) {
        // Null-safe conversion to an {x, y, z} array.
        return position == null ? null : new double[]{position.getX(), position.getY(), position.getZ()};
    }

    /**
     * Euclidean distance over the first three components only.
     */
    private static double distance(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        double dz = a[2] - b[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static String xyz(double[] values) {
        // Prints "-" instead of failing on a null or short array.
        if (values == null || values.length < 3) return "-";
        return String.format(Locale.US, "[%.3f,%.3f,%.3f]", values[0], values[1], values[2]);
    }

    private static String format(double value) {
        return String.format(Locale.US, "%.3f", value);
    }

    private static String shortHash(String hash) {
        // At most the first 12 characters, enough for a log line.
        return hash == null ? "-" : hash.substring(0, Math.min(12, hash.length()));
    }

}
