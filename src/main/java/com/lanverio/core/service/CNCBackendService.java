/*
 * Implements the machine-facing backend API on top of three collaborators: the connection service
 * for the current controller, the file service for the loaded G-code, and a StreamingService it
 * creates to send that file. Typed commands are turned into instructions by the live controller
 * and queued, while the real-time characters go out at once as single bytes. For each connection,
 * a ControllerRelay passes the controller's callbacks on to the registered listeners and sorts raw
 * responses into typed messages. It also raises a state event when the reported machine state
 * changes, and on link loss it clears the connection and stream state first.
 */
package com.lanverio.core.service;

import com.lanverio.core.controller.GRBLController;
import com.lanverio.core.enums.Alarm;
import com.lanverio.core.enums.ControlState;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.enums.MessageType;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.interfaces.ICNCEventListener;
import com.lanverio.core.interfaces.IController;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.interfaces.IMessageListener;
import com.lanverio.core.model.ControllerStateEvent;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;
import com.lanverio.core.resume.CheckpointSaveProgress;
import com.lanverio.core.resume.CheckpointSaveResult;
import com.lanverio.core.uitils.GcodeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The machine backend over the serial link. Listeners added here stay registered across
 * reconnects: each new controller reports to this service, which passes the events on, turns the
 * machine's output into messages and state events, and ends the stream bookkeeping.
 */
public class CNCBackendService implements IBackendAPI {
    private static final Logger logger = LoggerFactory.getLogger(CNCBackendService.class);

    private final CNCConnectionService connectionService;
    private final GCodeFileService fileService;
    private final CNCEventDispatcher eventDispatcher;
    private final StreamingService streamingService;
    /**
     * Copy-on-write lists give each delivery a snapshot, so listeners can be added or removed on
     * any thread, even from inside a callback, without disturbing a loop in progress.
     */
    private final List<IControllerListener> controllerListeners = new CopyOnWriteArrayList<>();
    private final List<IMessageListener> messageListeners = new CopyOnWriteArrayList<>();

    public CNCBackendService(CNCConnectionService connectionService, GCodeFileService fileService,
                             CNCEventDispatcher eventDispatcher) {
        this.connectionService = connectionService;
        this.fileService = fileService;
        this.eventDispatcher = eventDispatcher;
        // The streaming service is built here from the same collaborators, so every stream shares
        // this backend's file service and event dispatcher.
        this.streamingService = new StreamingService(connectionService, fileService, eventDispatcher);
    }

    // ---------------------------------------------------------------- link

    @Override
    public boolean connect(String port) {
        // A failed open returns false and attaches no relay. On success, a fresh relay is attached
        // to the new controller, and because the listener lists live in this service, clients
        // registered before a reconnect also hear from the new controller.
        GRBLController controller = connectionService.connect(port);
        if (controller == null) {
            return false;
        }
        controller.addListener(new ControllerRelay(controller));
        logger.info("Connected to {}", port);
        return true;
    }

    @Override
    public void disconnect() {
        connectionService.disconnect();
    }

    @Override
    public boolean isConnected() {
        return connectionService.isConnected();
    }

    @Override
    public IController getController() {
        return connectionService.getController();
    }

    private GRBLController controller() {
        // The controller is looked up anew on every command, so calls always go to the current
        // link and throw IllegalStateException after a disconnect or a lost link. The cast holds
        // because connect in the connection service only ever stores a GRBLController.
        GRBLController controller = (GRBLController) connectionService.getController();
        if (controller == null) {
            throw new IllegalStateException("Device not connected");
        }
        return controller;
    }

    // ---------------------------------------------------------------- listeners

    @Override
    public void addCNCEventListener(ICNCEventListener listener) {
        eventDispatcher.addListener(listener);
    }

    @Override
    public void addMessageListener(IMessageListener listener) {
        messageListeners.add(listener);
    }

    @Override
    public void addControllerListener(IControllerListener listener) {
        controllerListeners.add(listener);
    }

    @Override
    public void removeControllerListener(IControllerListener listener) {
        controllerListeners.remove(listener);
    }

    // ---------------------------------------------------------------- state

    @Override
    public ControlState getControlState() {
        IController controller = getController();
        // With no controller the answer is COMM_DISCONNECTED, so callers never get null.
        return controller == null ? ControlState.COMM_DISCONNECTED : controller.getControlState();
    }

    @Override
    public boolean isIdle() {
        IController controller = getController();
        // Idle requires the link to be idle and, once a status report has arrived, the machine to
        // report IDLE; before any report, the link state alone decides.
        if (controller == null || controller.getControlState() != ControlState.COMM_IDLE) {
            return false;
        }
        ControllerStatus status = controller.getControllerStatus();
        return status == null || status.getState() == ControllerState.IDLE;
    }

    @Override
    public boolean isPaused() {
        return streamingService.isPaused();
    }

    @Override
    public boolean isSendingFile() {
        // Sending a file and streaming are the same condition here; both ask the streaming
        // service.
        return streamingService.isStreaming();
    }

    @Override
    public boolean isStreaming() {
        return streamingService.isStreaming();
    }

    @Override
    public Position getMachinePosition() {
        ControllerStatus status = currentStatus();
        return status == null ? null : status.getMachineCoord();
    }

    @Override
    public Position getWorkPosition() {
        ControllerStatus status = currentStatus();
        return status == null ? null : status.getWorkCoord();
    }

    private ControllerStatus currentStatus() {
        IController controller = getController();
        return controller == null ? null : controller.getControllerStatus();
    }

    // ---------------------------------------------------------------- file and progress

    @Override
    public long fileSize() {
        File file = fileService.getGcodeFile();
        // 0 here and null in filename mean that no file is loaded.
        return file == null ? 0 : file.length();
    }

    @Override
    public String filename() {
        File file = fileService.getGcodeFile();
        return file == null ? null : file.getName();
    }

    @Override
    public long getRowsInFile() {
        // This counts the text lines of the file, blank and comment lines included, so it can
        // differ from getNumRows, which the streaming service reports.
        return fileService.getLineCount();
    }

    @Override
    public long getNumRows() {
        return streamingService.getNumRows();
    }

    @Override
    public long getNumCompletedRows() {
        return streamingService.getNumCompletedRows();
    }

    @Override
    public long getNumRemainingRows() {
        return streamingService.getNumRemainingRows();
    }

    @Override
    public long getSendDuration() {
        return streamingService.getSendDuration();
    }

    /**
     * Estimated from the time the completed rows took.
     */
    @Override
    public long getSendRemainingDuration() {
        long completed = getNumCompletedRows();
        // With no completed rows there is no rate yet, so 0 is returned, which also avoids
        // dividing by zero.
        if (completed <= 0) {
            return 0;
        }
        // Multiplying before dividing keeps integer precision. For example, 600 elapsed with 300
        // rows remaining and 100 completed gives 600*300/100 = 1800, in the same unit as
        // getSendDuration.
        return getSendDuration() * getNumRemainingRows() / completed;
    }

    @Override
    public double progress() {
        return streamingService.getProgress();
    }

    @Override
    public void setGcodeFile(File file) throws Exception {
        fileService.setGcodeFile(file);
    }

    @Override
    public void clearGcodeFile() {
        fileService.clearGcodeFile();
    }

    // ---------------------------------------------------------------- streaming

    @Override
    public void send() {
        streamingService.send(0);
    }

    @Override
    public void send(int skipLines) {
        streamingService.send(skipLines);
    }

    @Override
    public void pauseResume() {
        streamingService.pauseResume();
    }

    @Override
    public void cancel() {
        streamingService.cancel();
    }

    @Override
    public CompletableFuture<CheckpointSaveResult> requestCheckpointStop(
            Consumer<CheckpointSaveProgress> progressListener) {
        return streamingService.requestCheckpointStop(progressListener);
    }

    @Override
    public void setSessionMetadata(Map<String, String> metadata) {
        streamingService.setSessionMetadata(metadata);
    }

    // ---------------------------------------------------------------- commands

    @Override
    public void sendGcodeCommand(String command) {
        // The command must not be null. Trimming lets " ? " count as a real-time character.
        String text = command.trim();
        // GRBL takes these three characters (cycle start, feed hold and status query) as single
        // bytes that act at once, instead of waiting behind queued lines.
        if (text.equals("~") || text.equals("!") || text.equals("?")) {
            controller().sendRealtime((byte) text.charAt(0));
            return;
        }
        queue(controller().createCommand(text));
    }

    @Override
    public void sendInstructions(List<String> commands) {
        GRBLController controller = controller();
        // The controller is fetched once, so every string is converted by the same controller's
        // creator and the whole list is queued in one call.
        controller.queueCommands(commands.stream().map(controller::createCommand).toList());
    }

    @Override
    public void executeOnBatch(List<GCodeInstruction> instructions) {
        controller().queueCommands(instructions);
    }

    /**
     * Returns the queued instruction so that callers such as performHomingCycle can hand it back
     * to their own caller.
     */
    private GCodeInstruction queue(GCodeInstruction instruction) {
        controller().queueCommands(List.of(instruction));
        return instruction;
    }

    @Override
    public void sendByteImmediately(byte b) {
        controller().sendRealtime(b);
    }

    @Override
    public GCodeInstruction performHomingCycle() {
        return queue(controller().createCommand("$H"));
    }

    @Override
    public void performUnLock() {
        queue(controller().createCommand("$X"));
    }

    @Override
    public void performHold() {
        // Feed hold and cycle start go out as real-time bytes, so they act even while queued lines
        // are still waiting.
        controller().sendRealtime((byte) '!');
    }

    @Override
    public void performResume() {
        controller().sendRealtime((byte) '~');
    }

    @Override
    public void resetZero() {
        // G92 makes the current position work X0 Y0 without moving, and Z is left as it is;
        // resetZeroForZ does the same for Z alone.
        queue(controller().createCommand("G92 X0 Y0"));
    }

    @Override
    public void resetZeroForZ() {
        queue(controller().createCommand("G92 Z0"));
    }

    @Override
    public void adjustManualLocation(double dx, double dy, double dz, double feedRate, UnitUtils.Units units) {
        // $J= sends the move as a GRBL jog in G91 relative mode, so dx, dy and dz are offsets from
        // the current position.
        queue(controller().createCommand("$J=" + GcodeUtils.generateMoveCommand("G91", feedRate, dx, dy, dz, units)));
    }

    /**
     * Z touch-off: a fast probe, a 2 mm back-off and a slow probe, then the plate thickness becomes
     * the work Z and the tool lifts 10 mm.
     */
    @Override
    public void adjustedTool(double depth, double feedRate, double thickness) {
        // Math.abs makes the fast probe go down whatever the sign of depth. The slow feed is a
        // tenth of the fast one but never below 10, so 200 gives 20 and 50 gives 10. G92 runs
        // under G90, the lift runs under G91, and the list ends in G90 so that later commands are
        // absolute.
        sendInstructions(List.of(
                "G21",
                "G91",
                String.format(Locale.US, "G38.2 Z-%.3f F%.1f", Math.abs(depth), feedRate),
                "G0 Z2",
                String.format(Locale.US, "G38.2 Z-5 F%.1f", Math.max(10.0, feedRate / 10.0)),
                "G90",
                String.format(Locale.US, "G92 Z%.3f", thickness),
                "G91",
                "G0 Z10",
                "G90"));
    }

    // ---------------------------------------------------------------- controller events

    private void message(MessageType type, String text) {
        // Each listener is called in its own try, so a listener that throws is logged and the
        // others still get the message.
        for (IMessageListener listener : messageListeners) {
            try {
                listener.onMessage(type, text);
            } catch (RuntimeException e) {
                logger.error("Message listener failed", e);
            }
        }
    }

    private void relay(Consumer<IControllerListener> event) {
        // Same isolation as in message: a failing controller listener is logged, and the exception
        // reaches neither the other listeners nor the controller's callback.
        for (IControllerListener listener : controllerListeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                logger.error("Controller listener failed", e);
            }
        }
    }

    /**
     * Passes one controller's events to the listeners of this service.
     */
    private class ControllerRelay implements IControllerListener {
        private final IController controller;
        /**
         * The last machine state seen in a status report. It is null at first, so the first report
         * always raises a state event.
         */
        private ControllerState lastState;

        ControllerRelay(IController controller) {
            this.controller = controller;
        }

        @Override
        public void controlStateChange(ControlState state) {
            // On link loss, the connection is cleared (only if it still holds this controller),
            // the stream bookkeeping is ended and this relay detaches itself. All of this happens
            // before the listeners are told, so a listener that queries the backend sees the link
            // already gone.
            if (state == ControlState.COMM_DISCONNECTED) {
                connectionService.linkLost(controller);
                streamingService.handleDisconnect();
                controller.removeListener(this);
            }
            relay(listener -> listener.controlStateChange(state));
        }

        @Override
        public void fileStreamComplete(String filename, boolean success) {
            // The stream bookkeeping is closed before the listeners are told, so their queries see
            // the updated state.
            streamingService.markStreamComplete();
            relay(listener -> listener.fileStreamComplete(filename, success));
        }

        /**
         * Reported under the file's full path, which names it unambiguously; the listeners accept
         * the path as well as the bare name.
         */
        @Override
        public void fileStreamError(String filename, Object message) {
            File file = fileService.getGcodeFile();
            // The full path is used only when the reported name matches the loaded file; any other
            // name is passed on unchanged.
            String name = file != null && file.getName().equals(filename) ? file.getAbsolutePath() : filename;
            relay(listener -> listener.fileStreamError(name, message));
        }

        @Override
        public void statusStringListener(ControllerStatus status, String statusString) {
            // Every status report is relayed, but a ControllerStateEvent goes out only when the
            // state differs from the last one, so reports of Idle, Idle, Run raise events for Idle
            // and Run only.
            relay(listener -> listener.statusStringListener(status, statusString));
            if (status.getState() != lastState) {
                lastState = status.getState();
                eventDispatcher.dispatch(new ControllerStateEvent(lastState));
            }
        }

        @Override
        public void commandSkipped(GCodeInstruction command) {
            relay(listener -> listener.commandSkipped(command));
        }

        @Override
        public void commandSent(GCodeInstruction command) {
            relay(listener -> listener.commandSent(command));
        }

        @Override
        public void commandComplete(GCodeInstruction command) {
            relay(listener -> listener.commandComplete(command));
        }

        @Override
        public void commandError(GCodeInstruction command, String message) {
            relay(listener -> listener.commandError(command, message));
        }

        @Override
        public void streamCanceled() {
            relay(IControllerListener::streamCanceled);
        }

        @Override
        public void receivedAlarm(Alarm alarm) {
            relay(listener -> listener.receivedAlarm(alarm));
        }

        @Override
        public void rawResponse(String line) {
            relay(listener -> listener.rawResponse(line));
            // The raw line reaches the controller listeners first. Prefixes are then checked in
            // order: status reports starting with < and plain ok acknowledgements become no
            // message, and every other line is sent as VERBOSE.
            if (line.startsWith("ALARM:")) {
                message(MessageType.ALARM, line);
            } else if (line.startsWith("[MSG:")) {
                message(MessageType.INFO, line);
            } else if (line.startsWith("error:")) {
                message(MessageType.ERROR, line);
            } else if (!line.startsWith("<") && !line.equals("ok")) {
                message(MessageType.VERBOSE, line);
            }
        }

        @Override
        public void checkpointDrained() {
            relay(IControllerListener::checkpointDrained);
        }
    }
}
