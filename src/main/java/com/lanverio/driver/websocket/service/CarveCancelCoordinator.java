/*
 * Tracks at most one in-flight cancel of a carve job in an AtomicReference, so repeated cancel
 * requests share one cancelId and the device's later terminal state can be routed back to the
 * requesting channel. request classifies each call as accepted, a duplicate of the pending cancel,
 * or already completed when the reported machine state is IDLE. Only an accepted call stores a
 * pending entry and tells the caller to send the cancel command. completeIfTerminal is fed
 * controller statuses; on IDLE, ALARM or DISCONNECTED it removes the entry by compareAndSet and
 * returns the channel and event to notify, so each cancel completes at most once. clear and
 * failedEvent let callers drop an entry or build a failure event outside that path.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.driver.websocket.model.CarveCancelEvent;
import com.lanverio.driver.websocket.model.ClientSession;

import io.netty.channel.Channel;

import java.io.File;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 雕刻取消协调器。
 *
 * 负责把用户取消请求与设备后续终态（IDLE / ALARM / DISCONNECTED）关联起来，
 * 确保取消命令和前端通知都围绕同一个 cancelId 工作。
 */
public class CarveCancelCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(CarveCancelCoordinator.class);

    /**
     * "requested" events are non-terminal, while "completed" and "failed" events are built with
     * terminal set to true.
     */
    private static final String PHASE_REQUESTED = "requested";
    private static final String PHASE_COMPLETED = "completed";
    private static final String PHASE_FAILED = "failed";
    private static final String REASON_ALREADY_PENDING = "cancel_already_pending";
    private static final String REASON_ALREADY_IDLE = "already_idle";

    // 同一时间只允许有一条活动取消请求。
    private final AtomicReference<PendingCancel> pendingCancel = new AtomicReference<>();

    /**
     * A duplicate is detected before any new entry is built, and an IDLE machine is answered
     * without storing anything, so a later status update has nothing to complete.
     */
    public CancelRequest request(ClientSession session, File currentFile, String machineState) {
        PendingCancel existing = pendingCancel.get();
        if (existing != null) {
            logger.info("Carve cancel duplicate request: cancelId={}, taskId={}, machineState={}",
                    existing.getCancelId(), existing.getTaskId(), existing.getMachineState());
            return CancelRequest.duplicate(existing,
                    existing.toEvent(PHASE_REQUESTED, existing.getMachineState(), false, REASON_ALREADY_PENDING, null));
        }

        // A fresh UUID is drawn on every call, even when the entry is then discarded. The machine
        // state is normalized: null or blank becomes "UNKNOWN", and anything else is trimmed and
        // uppercased, so " idle " becomes "IDLE".
        PendingCancel pending = new PendingCancel(
                UUID.randomUUID().toString(),
                session.getChannel(),
                session.getUserId(),
                session.getTaskId(),
                currentFile == null ? null : currentFile.getName(),
                session.getConnectionType(),
                normalizeMachineState(machineState));

        if (isIdle(pending.getMachineState())) {
            logger.info("Carve cancel already completed: cancelId={}, taskId={}, machineState={}",
                    pending.getCancelId(), pending.getTaskId(), pending.getMachineState());
            return CancelRequest.alreadyCompleted(pending,
                    pending.toEvent(PHASE_COMPLETED, pending.getMachineState(), true, REASON_ALREADY_IDLE, null));
        }

        // Succeeds only if no other thread stored a cancel since the read at the top.
        if (pendingCancel.compareAndSet(null, pending)) {
            logger.info("Carve cancel requested: cancelId={}, taskId={}, fileName={}, connectionType={}, machineState={}",
                    pending.getCancelId(), pending.getTaskId(), pending.getFileName(), pending.getConnectionType(), pending.getMachineState());
            return CancelRequest.accepted(pending,
                    pending.toEvent(PHASE_REQUESTED, pending.getMachineState(), false, null, null));
        }

        // After a lost compareAndSet, the winner may already have been cleared, so one more
        // compareAndSet is tried from null. If that also loses and the slot is empty again, the
        // whole request restarts with a new cancelId; otherwise the winner is reported as a
        // duplicate.
        PendingCancel racedExisting = pendingCancel.get();
        if (racedExisting == null) {
            if (pendingCancel.compareAndSet(null, pending)) {
                logger.info("Carve cancel requested after race: cancelId={}, taskId={}, fileName={}, connectionType={}, machineState={}",
                        pending.getCancelId(), pending.getTaskId(), pending.getFileName(), pending.getConnectionType(), pending.getMachineState());
                return CancelRequest.accepted(pending,
                        pending.toEvent(PHASE_REQUESTED, pending.getMachineState(), false, null, null));
            }
            racedExisting = pendingCancel.get();
        }
        if (racedExisting == null) {
            return request(session, currentFile, machineState);
        }

        logger.info("Carve cancel duplicate request after race: cancelId={}, taskId={}, machineState={}",
                racedExisting.getCancelId(), racedExisting.getTaskId(), racedExisting.getMachineState());
        return CancelRequest.duplicate(racedExisting,
                racedExisting.toEvent(PHASE_REQUESTED, racedExisting.getMachineState(), false, REASON_ALREADY_PENDING, null));
    }

    /**
     * positionData is attached only to terminal events. Any other state returns empty and leaves
     * the pending cancel in place.
     */
    public Optional<CancelCompletion> completeIfTerminal(ControllerStatus status,
                                                         Map<String, Object> positionData) {
        PendingCancel pending = pendingCancel.get();
        if (pending == null || status == null || status.getState() == null) {
            return Optional.empty();
        }

        ControllerState state = status.getState();
        if (state == ControllerState.IDLE) {
            return complete(pending,
                    pending.toEvent(PHASE_COMPLETED, state.toString(), true, null, positionData));
        }
        // Becomes phase "failed" with reason text such as "Device entered ALARM while canceling".
        if (state == ControllerState.ALARM || state == ControllerState.DISCONNECTED) {
            return complete(pending,
                    pending.toEvent(PHASE_FAILED, state.toString(), true,
                            "Device entered " + state + " while canceling", positionData));
        }
        return Optional.empty();
    }

    /**
     * compareAndSet against this exact entry keeps a stale reference from clearing a newer cancel.
     */
    public void clear(PendingCancel pending) {
        if (pending == null) {
            return;
        }
        pendingCancel.compareAndSet(pending, null);
    }

    /**
     * With no pending context, the event carries null cancelId, connectionType, taskId and
     * fileName, but the machine state is still normalized.
     */
    public CarveCancelEvent failedEvent(PendingCancel pending, String machineState, String reason) {
        if (pending == null) {
            return new CarveCancelEvent(null, PHASE_FAILED, null, null, null,
                    normalizeMachineState(machineState), true, reason, null);
        }
        return pending.toEvent(PHASE_FAILED, normalizeMachineState(machineState), true, reason, null);
    }

    /**
     * When two status updates race, only the thread whose compareAndSet succeeds returns a
     * completion; the other gets empty.
     */
    private Optional<CancelCompletion> complete(PendingCancel pending, CarveCancelEvent event) {
        if (pendingCancel.compareAndSet(pending, null)) {
            logger.info("Carve cancel terminal event: cancelId={}, taskId={}, phase={}, machineState={}, reason={}",
                    pending.getCancelId(), pending.getTaskId(), event.getPhase(), event.getMachineState(), event.getReason());
            return Optional.of(new CancelCompletion(pending.getChannel(), event));
        }
        return Optional.empty();
    }

    private boolean isIdle(String machineState) {
        // Case-insensitive, although request already passes an uppercased state.
        return "IDLE".equalsIgnoreCase(machineState);
    }

    private String normalizeMachineState(String machineState) {
        return machineState == null || machineState.trim().isEmpty() ? "UNKNOWN" : machineState.trim().toUpperCase();
    }

    /**
     * 封装一次“取消请求处理结果”，用于明确当前请求是首次接受、重复提交还是已完成。
     */
    public static class CancelRequest {
        private final PendingCancel pending;
        private final CarveCancelEvent event;
        /**
         * True only for accepted requests, since duplicates and already-completed requests must
         * not send the device another cancel command.
         */
        private final boolean sendCancelCommand;

        private CancelRequest(PendingCancel pending, CarveCancelEvent event, boolean sendCancelCommand) {
            this.pending = pending;
            this.event = event;
            this.sendCancelCommand = sendCancelCommand;
        }

        public static CancelRequest accepted(PendingCancel pending, CarveCancelEvent event) {
            return new CancelRequest(pending, event, true);
        }

        public static CancelRequest duplicate(PendingCancel pending, CarveCancelEvent event) {
            return new CancelRequest(pending, event, false);
        }

        public static CancelRequest alreadyCompleted(PendingCancel pending, CarveCancelEvent event) {
            // Structurally the same as a duplicate; the two differ only in the event's phase,
            // terminal flag and reason.
            return new CancelRequest(pending, event, false);
        }

        public PendingCancel getPending() {
            return pending;
        }

        public CarveCancelEvent getEvent() {
            return event;
        }

        public boolean shouldSendCancelCommand() {
            return sendCancelCommand;
        }
    }

    /**
     * 承载取消链路进入终态后的回包目标与事件内容。
     */
    public static class CancelCompletion {
        /**
         * The channel captured when the cancel was requested, which may differ from the one
         * delivering the terminal status.
         */
        private final Channel channel;
        private final CarveCancelEvent event;

        public CancelCompletion(Channel channel, CarveCancelEvent event) {
            this.channel = channel;
            this.event = event;
        }

        public Channel getChannel() {
            return channel;
        }

        public CarveCancelEvent getEvent() {
            return event;
        }
    }

    /**
     * 保存一条活动中的取消上下文，供设备后续终态回切时定位原始任务与连接。
     */
    public static class PendingCancel {
        private final String cancelId;
        private final Channel channel;
        private final String userId;
        private final String taskId;
        private final String fileName;
        private final Integer connectionType;
        /**
         * The normalized state at request time; terminal events carry the new controller state
         * passed to toEvent instead.
         */
        private final String machineState;

        public PendingCancel(String cancelId,
                             Channel channel,
                             String userId,
                             String taskId,
                             String fileName,
                             Integer connectionType,
                             String machineState) {
            this.cancelId = cancelId;
            this.channel = channel;
            this.userId = userId;
            this.taskId = taskId;
            this.fileName = fileName;
            this.connectionType = connectionType;
            this.machineState = machineState;
        }

        public Channel getChannel() {
            return channel;
        }

        public String getMachineState() {
            return machineState;
        }

        public String getCancelId() {
            return cancelId;
        }

        public String getTaskId() {
            return taskId;
        }

        public String getFileName() {
            return fileName;
        }

        public Integer getConnectionType() {
            return connectionType;
        }

        /**
         * The machineState argument, not the stored field, goes into the event, so terminal events
         * report the state that ended the cancel.
         */
        public CarveCancelEvent toEvent(String phase,
                                        String machineState,
                                        boolean terminal,
                                        String reason,
                                        Map<String, Object> positionData) {
            return new CarveCancelEvent(
                    cancelId,
                    phase,
                    connectionType,
                    taskId,
                    fileName,
                    machineState,
                    terminal,
                    reason,
                    positionData);
        }
    }
}
