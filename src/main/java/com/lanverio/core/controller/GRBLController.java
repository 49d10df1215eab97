/*
 * Drives a GRBL machine through a JSerialConnection: the connection's reader thread hands each
 * line to handleLine, which routes status reports, replies, alarms, probe results and the startup
 * banner to their handlers. A reply completes activeCommand, updates the stream counters and then
 * calls pump, which writes the next queued command or stream row, so sending is driven by replies
 * rather than by a timer. The queue, stream rows and counters are shared by the reader thread, the
 * status poller and API callers. Stream rows must be set with setStreamCommands or queueStream
 * before beginStreaming, and openPort must succeed before anything is written.
 */
package com.lanverio.core.controller;

import com.lanverio.core.connection.JSerialConnection;
import com.lanverio.core.enums.Alarm;
import com.lanverio.core.enums.ControlState;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.gcode.GcodeStreamReader;
import com.lanverio.core.interfaces.ICommandCreator;
import com.lanverio.core.interfaces.IController;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.GrblCommandCreator;
import com.lanverio.core.model.Position;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * GRBL 1.1 over a serial link. One command is in flight at a time and is completed by the next
 * {@code ok} or {@code error:N}. Queued commands go before stream rows. Real-time bytes are
 * written at once and never wait for an answer. A status report is polled while connected.
 * <p>
 * Listener callbacks run on the receiving thread, except the end of a stream, which is reported
 * on a thread of its own because its listeners may wait for further machine replies.
 */
public class GRBLController implements IController {
    private static final Logger logger = LoggerFactory.getLogger(GRBLController.class);
    private static final long STATUS_POLL_MS = 200;
    private static final long PROBE_TIMEOUT_MS = 30000;
    private static final byte SOFT_RESET = 0x18;

    private final JSerialConnection connection;
    private final List<IControllerListener> listeners = new CopyOnWriteArrayList<>();
    private final ICommandCreator commandCreator = new GrblCommandCreator();
    /**
     * A single thread keeps stream-end events in the order they were raised and off the reader
     * thread.
     */
    private final ExecutorService streamEndEvents = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GRBL-Stream-End");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledExecutorService statusPoller;

    // Guarded by this.
    private final Deque<GCodeInstruction> commandQueue = new ArrayDeque<>();
    private GCodeInstruction activeCommand;
    /**
     * Count of upcoming ok or error replies that belong to commands dropped by cancelCommands;
     * they are swallowed instead of completing the next command.
     */
    private int repliesToDrop;
    /**
     * True when activeCommand is a stream row, so its reply counts toward rowsCompleted; a queued
     * command's reply never does.
     */
    private boolean activeIsRow;
    private List<GCodeInstruction> streamRows = List.of();
    /**
     * Index into streamRows of the next row to send.
     */
    private int nextRow;
    /**
     * Rows this stream sends: streamRows.size() minus the rows skipped.
     */
    private int rowsInSend;
    private int rowsSent;
    private int rowsCompleted;
    /**
     * Line number of the last row that completed without a fatal error; it starts at the skip
     * count.
     */
    private int lastCompletedLine;
    private boolean streaming;
    private boolean paused;
    /**
     * Stops pump from sending further rows without ending the stream; queued commands still go.
     */
    private boolean checkpointStop;
    /**
     * Set by cancelSend after a feed hold; handleStatus sends the reset once the hold shows
     * complete.
     */
    private boolean resetWhenHeld;
    private int reportsSinceHold;
    /**
     * Resets this controller wrote whose banner has not arrived yet.
     */
    private int resetsSent;
    private long streamStart;
    private long streamEnd;

    private volatile String filename;
    private volatile ControlState controlState = ControlState.COMM_DISCONNECTED;
    private volatile ControllerStatus status;
    /**
     * The last work coordinate offset reported, handed to each parse.
     */
    private volatile Position lastWco;
    /**
     * False from a soft reset or disconnect until the next banner.
     */
    private volatile boolean ready;

    private final Object probeLock = new Object();
    /**
     * Guarded by probeLock, not by this.
     */
    private String probeResponse;

    public GRBLController(JSerialConnection connection) {
        this.connection = connection;
    }

    public boolean openPort(String port) {
        // The reader thread calls handleLine for each line and handleLinkLost when the port fails.
        if (!connection.openPort(port, this::handleLine, this::handleLinkLost)) {
            return false;
        }
        // A new poller is made for each open because disconnected shuts the old one down, and a
        // shut-down executor cannot be restarted.
        statusPoller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "GRBL-Status-Poll");
            thread.setDaemon(true);
            return thread;
        });
        // A '?' is written every 200 ms, starting 200 ms after opening; the replies come back as
        // status lines.
        statusPoller.scheduleAtFixedRate(this::pollStatus, STATUS_POLL_MS, STATUS_POLL_MS, TimeUnit.MILLISECONDS);
        setControlState(ControlState.COMM_IDLE);
        return true;
    }

    public void closePort() {
        // Closing first sets the connection's closing flag, so the reader's failing read is not
        // also reported as a lost link.
        connection.closePort();
        disconnected();
    }

    private void handleLinkLost() {
        logger.warn("GRBL link lost");
        disconnected();
    }

    private void disconnected() {
        if (statusPoller != null) {
            statusPoller.shutdownNow();
        }
        synchronized (this) {
            streaming = false;
            paused = false;
            commandQueue.clear();
            activeCommand = null;
            repliesToDrop = 0;
        }
        ready = false;
        // Avoids a repeated state event when the controller is already disconnected.
        if (controlState != ControlState.COMM_DISCONNECTED) {
            setControlState(ControlState.COMM_DISCONNECTED);
        }
    }

    private void pollStatus() {
        // A write can race with closing and throw IllegalStateException; it is only logged because
        // a scheduled task that throws is not run again.
        try {
            if (connection.isOpen()) {
                connection.write(new byte[]{'?'});
            }
        } catch (RuntimeException e) {
            logger.debug("Status poll failed: {}", e.getMessage());
        }
    }

    // ---------------------------------------------------------------- receiving

    void handleLine(String raw) {
        String line = raw.trim();
        if (line.isEmpty()) {
            return;
        }
        // Every non-empty line reaches rawResponse, including lines that match none of the
        // branches below and get no other handling.
        fire(listener -> listener.rawResponse(line));
        if (line.startsWith("<")) {
            handleStatus(line);
        } else if (line.equals("ok")) {
            handleReply(true, line);
        } else if (line.startsWith("error:")) {
            handleReply(false, line);
        } else if (line.startsWith("ALARM:")) {
            handleAlarm(line);
        } else if (line.startsWith("[PRB:")) {
            synchronized (probeLock) {
                // Stored, and any thread in waitForProbeResponse is woken to pick it up.
                probeResponse = line;
                probeLock.notifyAll();
            }
        } else if (line.startsWith("Grbl")) {
            handleBanner(line);
        }
    }

    private void handleStatus(String line) {
        ControllerStatus parsed = ControllerStatus.parse(line, lastWco);
        // A report that parse rejects is dropped without any listener event.
        if (parsed == null) {
            return;
        }
        if (parsed.getWorkCoordinateOffset() != null) {
            lastWco = parsed.getWorkCoordinateOffset();
        }
        status = parsed;
        ControlState changed = null;
        synchronized (this) {
            // The first report may predate the hold, so the reset waits for a later one.
            if (resetWhenHeld && ++reportsSinceHold >= 2
                    && (line.startsWith("<Hold:0") || parsed.getState() == ControllerState.IDLE)) {
                // Example: cancelSend sets reportsSinceHold to 0; the next report makes it 1 and
                // is skipped, the second makes it 2 and resets if it shows Hold:0 or Idle;
                // otherwise each later report is checked in turn.
                resetWhenHeld = false;
                writeReset();
            }
            // An alarm in a status report only moves COMM_IDLE to ALARM, so during a stream the
            // state is left to handleAlarm; any non-alarm report brings ALARM back to COMM_IDLE.
            if (parsed.getState() == ControllerState.ALARM && controlState == ControlState.COMM_IDLE) {
                changed = ControlState.ALARM;
            } else if (parsed.getState() != ControllerState.ALARM && controlState == ControlState.ALARM) {
                changed = ControlState.COMM_IDLE;
            }
        }
        // The change is decided under the lock, but listeners run after it is released.
        fire(listener -> listener.statusStringListener(parsed, line));
        if (changed != null) {
            setControlState(changed);
        }
    }

    private void handleReply(boolean ok, String response) {
        GCodeInstruction command;
        boolean streamDone = false;
        boolean streamFailed = false;
        boolean drained = false;
        synchronized (this) {
            if (repliesToDrop > 0) {
                // A reply owed to a dropped command is consumed here, and pump is not called for
                // it.
                repliesToDrop--;
                return;
            }
            command = activeCommand;
            if (command == null) {
                logger.debug("Reply without a command in flight: {}", response);
                return;
            }
            activeCommand = null;
            command.setResponse(response);
            command.setOk(ok);
            // Only a row sent during the current stream touches the stream counters.
            if (activeIsRow && streaming) {
                rowsCompleted++;
                // A non-fatal error still advances lastCompletedLine and can end the stream
                // normally; any other error fails it. Example: with rowsInSend 7, the seventh
                // completed row sets streamDone.
                if (ok || command.isNonFatalCommandError()) {
                    lastCompletedLine = command.getLineNumber();
                    streamDone = rowsCompleted >= rowsInSend;
                } else {
                    streamFailed = true;
                }
                if (streamDone || streamFailed) {
                    endStream();
                }
                // With a checkpoint stop pending, each completed row reports the buffer drained,
                // because pump sends no further rows.
                drained = checkpointStop && !streamFailed;
            }
        }
        if (ok) {
            fire(listener -> listener.commandComplete(command));
        } else {
            fire(listener -> listener.commandError(command, response));
        }
        if (streamDone || streamFailed) {
            setControlState(ControlState.COMM_IDLE);
        }
        if (streamDone) {
            // Stream-end events go to their own thread; see fireStreamEnd.
            fireStreamEnd(listener -> listener.fileStreamComplete(filename, true));
        } else if (streamFailed) {
            fireStreamEnd(listener -> listener.fileStreamError(filename, response + "~" + command.getCommandString()));
        }
        if (drained) {
            fire(IControllerListener::checkpointDrained);
        }
        // Sends whatever is next, now that nothing is in flight.
        pump();
    }

    private void handleAlarm(String line) {
        boolean wasStreaming;
        synchronized (this) {
            wasStreaming = streaming;
            if (wasStreaming) {
                // An alarm ends the stream but leaves activeCommand and the queue as they are.
                endStream();
            }
        }
        int code;
        try {
            // Example: "ALARM:2" gives 2 and so SOFT_LIMIT; "ALARM:x" fails to parse, gives 0 and
            // so UNKNOWN.
            code = Integer.parseInt(line.substring("ALARM:".length()).trim());
        } catch (NumberFormatException e) {
            code = 0;
        }
        Alarm alarm = Alarm.fromCode(code);
        fire(listener -> listener.receivedAlarm(alarm));
        setControlState(ControlState.ALARM);
        if (wasStreaming) {
            fireStreamEnd(listener -> listener.fileStreamError(filename, line + "~Alarm while streaming"));
        }
    }

    /**
     * The banner follows a reset: whatever GRBL had queued is gone. Commands were already dropped
     * when this controller sent the reset; those sent since then are kept.
     */
    private void handleBanner(String line) {
        boolean wasStreaming;
        synchronized (this) {
            // Example: issueSoftReset makes resetsSent 1; its banner brings it back to 0 and
            // leaves commands queued since then alone. A banner arriving with resetsSent at 0
            // clears everything.
            if (resetsSent > 0) {
                resetsSent--;
            } else {
                commandQueue.clear();
                activeCommand = null;
                repliesToDrop = 0;
            }
            resetWhenHeld = false;
            wasStreaming = streaming;
            if (wasStreaming) {
                endStream();
            }
        }
        // ready becomes true only here.
        ready = true;
        logger.info("Controller ready: {}", line);
        if (wasStreaming) {
            setControlState(ControlState.COMM_IDLE);
            fireStreamEnd(listener -> listener.fileStreamError(filename, "Reset~Controller reset while streaming"));
        }
    }

    // Caller holds the lock.
    private void endStream() {
        // Leaves streamRows, nextRow and the counters as they are, so the progress getters keep
        // reporting the last stream.
        streaming = false;
        paused = false;
        streamEnd = System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- sending

    /**
     * Sends the next queued command, or the next stream row, when nothing is in flight.
     */
    private void pump() {
        synchronized (this) {
            // One command is in flight at a time; with the link closed nothing is sent and the
            // queue stays intact.
            if (activeCommand != null || !connection.isOpen()) {
                return;
            }
            GCodeInstruction next = commandQueue.pollFirst();
            boolean row = false;
            // Queued commands always go first; a row is taken only when the queue is empty and the
            // stream is running, not paused, has no checkpoint stop and has rows left.
            if (next == null && streaming && !paused && !checkpointStop && nextRow < streamRows.size()) {
                next = streamRows.get(nextRow++);
                rowsSent++;
                row = true;
            }
            if (next == null) {
                return;
            }
            activeCommand = next;
            activeIsRow = row;
            next.setSentTimestamp(System.currentTimeMillis());
            GCodeInstruction sent = next;
            // commandSent fires before the write, still under the lock.
            fire(listener -> listener.commandSent(sent));
            // GRBL needs a newline to end each command.
            connection.write(next.getCommandString() + "\n");
        }
    }

    public void queueCommands(Collection<GCodeInstruction> commands) {
        synchronized (this) {
            // Appended after anything already waiting.
            commandQueue.addAll(commands);
        }
        pump();
    }

    public void sendRealtime(byte value) {
        connection.write(new byte[]{value});
    }

    @Override
    public void addListener(IControllerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IControllerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public GCodeInstruction createCommand(String command) {
        return commandCreator.createCommand(command);
    }

    @Override
    public void sendCommandImmediately(GCodeInstruction command) {
        synchronized (this) {
            // Goes to the head of the queue, ahead of stream rows, but still waits for the command
            // in flight.
            commandQueue.addFirst(command);
        }
        pump();
    }

    @Override
    public ICommandCreator getCommandCreator() {
        return commandCreator;
    }

    @Override
    public synchronized void setStreamCommands(List<GCodeInstruction> commands) {
        // Copied, so later changes to the caller's list are not seen; List.copyOf also throws on a
        // null element. A null list means no rows.
        streamRows = commands == null ? List.of() : List.copyOf(commands);
    }

    @Override
    public synchronized void queueStream(GcodeStreamReader stream) {
        // The reader's list is used as given, without a copy.
        streamRows = stream == null ? List.of() : stream.getRows();
    }

    @Override
    public void beginStreaming() {
        beginStreamingFromLine(0);
    }

    @Override
    public void beginStreamingFromLine(int skipLines) {
        synchronized (this) {
            // Also rejects an empty row list. Example: with 10 rows and skipLines 3, sending
            // starts at index 3, rowsInSend is 7 and lastCompletedLine starts at 3, which is the
            // last skipped row's number when rows are numbered from 1 as GcodeStreamReader numbers
            // them.
            if (skipLines < 0 || skipLines >= streamRows.size()) {
                throw new IllegalStateException("No rows to stream after line " + skipLines);
            }
            nextRow = skipLines;
            rowsInSend = streamRows.size() - skipLines;
            rowsSent = 0;
            rowsCompleted = 0;
            lastCompletedLine = skipLines;
            streaming = true;
            paused = false;
            checkpointStop = false;
            streamStart = System.currentTimeMillis();
            streamEnd = 0;
        }
        setControlState(ControlState.COMM_SENDING);
        // Sends the first row if nothing is in flight.
        pump();
    }

    @Override
    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public void pauseStreaming() {
        synchronized (this) {
            if (!streaming) {
                return;
            }
            // paused stops pump from sending more rows; '!' is GRBL's feed hold, which stops the
            // motion already buffered.
            paused = true;
        }
        sendRealtime((byte) '!');
        setControlState(ControlState.COMM_SENDING_PAUSED);
    }

    @Override
    public void resumeStreaming() {
        synchronized (this) {
            if (!streaming) {
                return;
            }
            paused = false;
        }
        // '~' resumes from the hold, and pump then sends the rows held back while paused.
        sendRealtime((byte) '~');
        setControlState(ControlState.COMM_SENDING);
        pump();
    }

    /**
     * Stops the stream. The machine is held first and reset once the hold is complete (or it turns
     * out to be idle), which empties GRBL's buffer without an alarm.
     */
    @Override
    public void cancelSend() {
        // Read before taking the lock; status is written by the reader thread without it.
        ControllerStatus current = status;
        ControllerState state = current == null ? null : current.getState();
        synchronized (this) {
            boolean wasStreaming = streaming;
            boolean wasPaused = paused;
            // endStream runs even when no stream was active, so streamEnd is updated either way.
            endStream();
            streamRows = List.of();
            commandQueue.clear();
            // A Hold:0 report is trusted only while paused: right after a resume it is stale.
            if (wasPaused && current != null && current.toString().startsWith("<Hold:0")) {
                writeReset();
            } else if (wasStreaming || state == ControllerState.RUN || state == ControllerState.JOG
                    || state == ControllerState.HOLD) {
                // Otherwise the machine is held now, and handleStatus sends the reset once the
                // hold shows complete; when there is no stream and the machine is not running,
                // jogging or holding, nothing is written.
                connection.write(new byte[]{'!'});
                resetWhenHeld = true;
                reportsSinceHold = 0;
            }
        }
        setControlState(ControlState.COMM_IDLE);
        fire(IControllerListener::streamCanceled);
    }

    @Override
    public void cancelCommands() {
        synchronized (this) {
            commandQueue.clear();
            if (activeCommand != null) {
                // The in-flight command will still get a reply; counting it lets handleReply drop
                // that reply instead of pairing it with the next command.
                repliesToDrop++;
            }
            activeCommand = null;
            endStream();
            checkpointStop = false;
            streamRows = List.of();
        }
        setControlState(ControlState.COMM_IDLE);
    }

    @Override
    public void requestCheckpointStop() {
        boolean drained;
        synchronized (this) {
            checkpointStop = true;
            // Drained at once when no row is in flight; otherwise handleReply fires
            // checkpointDrained when the current row completes. The flag stays set until a new
            // stream or cancelCommands clears it.
            drained = activeCommand == null || !activeIsRow;
        }
        if (drained) {
            fire(IControllerListener::checkpointDrained);
        }
    }

    @Override
    public void requestStatusReport() {
        sendRealtime((byte) '?');
    }

    @Override
    public ControlState getControlState() {
        return controlState;
    }

    @Override
    public ControllerStatus getControllerStatus() {
        return status;
    }

    @Override
    public synchronized int getLastCompletedOriginalLineNumber() {
        return lastCompletedLine;
    }

    @Override
    public synchronized int rowsInSend() {
        return rowsInSend;
    }

    @Override
    public synchronized int rowsSent() {
        return rowsSent;
    }

    @Override
    public synchronized int rowsCompleted() {
        return rowsCompleted;
    }

    @Override
    public synchronized int rowsRemaining() {
        return rowsInSend - rowsCompleted;
    }

    @Override
    public synchronized long getSendDuration() {
        // Example: a stream started at 1000 and ended at 4000 gives 3000; while it is still
        // running, the end is the current time. Before any stream it is 0.
        if (streamStart == 0) {
            return 0;
        }
        return (streamEnd > 0 ? streamEnd : System.currentTimeMillis()) - streamStart;
    }

    @Override
    public synchronized boolean isStreaming() {
        return streaming;
    }

    @Override
    public synchronized boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public synchronized Optional<GCodeInstruction> getActiveCommand() {
        return Optional.ofNullable(activeCommand);
    }

    @Override
    public void issueSoftReset() {
        // ready stays false until the reset's banner arrives.
        ready = false;
        synchronized (this) {
            writeReset();
        }
    }

    // Caller holds the lock. GRBL drops what it had in flight, so the controller does too.
    private void writeReset() {
        commandQueue.clear();
        activeCommand = null;
        repliesToDrop = 0;
        // Counted so that handleBanner treats this banner as expected and keeps commands queued
        // since.
        resetsSent++;
        connection.write(new byte[]{SOFT_RESET});
    }

    // ---------------------------------------------------------------- probing

    public void clearProbeResponse() {
        synchronized (probeLock) {
            probeResponse = null;
        }
    }

    /**
     * The last {@code [PRB:...]} line since clearProbeResponse(), waiting for it when none has
     * arrived yet; null on timeout.
     */
    public String waitForProbeResponse() throws InterruptedException {
        // One deadline covers the whole wait, so a wakeup that finds no response only waits for
        // the time left.
        long deadline = System.currentTimeMillis() + PROBE_TIMEOUT_MS;
        synchronized (probeLock) {
            // Returns at once if a response arrived after the last clear.
            while (probeResponse == null) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    return null;
                }
                probeLock.wait(remaining);
            }
            return probeResponse.trim();
        }
    }

    // ---------------------------------------------------------------- listeners

    private void setControlState(ControlState state) {
        controlState = state;
        fire(listener -> listener.controlStateChange(state));
    }

    private void fire(Consumer<IControllerListener> event) {
        // The copy-on-write list iterates a snapshot, so listeners may add or remove themselves
        // during an event; a failing listener is logged and the rest still run.
        for (IControllerListener listener : listeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                logger.error("Controller listener failed", e);
            }
        }
    }

    private void fireStreamEnd(Consumer<IControllerListener> event) {
        // Listeners run on the single stream-end thread, in the order these events were raised.
        streamEndEvents.execute(() -> fire(event));
    }
}
