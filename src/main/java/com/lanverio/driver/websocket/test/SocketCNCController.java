/*
 * Drives a GRBL machine over TCP. connect opens the socket, starts a reader thread that passes
 * every line to handleLine, and schedules a '?' poll. sendCommand and startExecution feed a
 * command queue and a loaded row list. pump sends one line at a time, and handleReply clears it
 * and pumps the next. Fields under "Guarded by this" are shared by caller threads, the reader and
 * the poller, so they change only under the object's monitor. Events and writes happen after the
 * monitor is released, and writeLock alone orders bytes on the socket. loadGCode must come before
 * startExecution, which also needs a live connection.
 */
package com.lanverio.driver.websocket.test;

import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.enums.MessageType;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.Position;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * GRBL 1.1 over a TCP socket, raw lines ending in '\n'; the TCP twin of
 * {@link com.lanverio.core.controller.GRBLController}. One command is in flight at a time and is
 * completed by the next {@code ok} or {@code error:N}. Manual commands go before loaded rows.
 * Real-time bytes ({@code ?}, {@code !}, {@code ~}, 0x18) are written at once and never wait for
 * an answer. A status report is polled while connected.
 * <p>
 * A row answered with {@code error:N}, an {@code ALARM:}, a controller reset and a lost link all
 * end the stream unsuccessfully; {@link #stopExecution()} ends it without a completion event.
 * Listener callbacks run on the receiving thread, except the end of a stream, which is reported on
 * a thread of its own because its listeners may wait for further machine replies.
 */
public class SocketCNCController implements CNCController {
    private static final Logger logger = LoggerFactory.getLogger(SocketCNCController.class);
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * Both the first delay and the period of the status poll, in milliseconds.
     */
    private static final long STATUS_POLL_MS = 200;
    private static final byte SOFT_RESET = 0x18;

    private final List<CNCEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A single daemon thread, so stream-end reports leave the reader thread, arrive in the order
     * they were raised, and never keep the JVM alive.
     */
    private final ExecutorService streamEndEvents = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Socket-CNC-Stream-End");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A lock separate from this: a slow socket write holds only writeLock, so the reader and
     * callers can still take the monitor. Separate writes still never interleave their bytes.
     */
    private final Object writeLock = new Object();

    // Guarded by this.
    private Socket socket;
    private OutputStream output;
    private ScheduledExecutorService statusPoller;
    private final Deque<String> commandQueue = new ArrayDeque<>();
    private String activeCommand;
    /**
     * −1 marks the command in flight as a plain command, not a loaded row, so its reply never
     * counts toward stream progress.
     */
    private int activeRow = -1;
    private List<String> rows = List.of();
    /**
     * nextRow is the index of the next row to send, rowsSent counts rows written, and
     * rowsCompleted counts rows answered. With one command in flight, rowsSent − rowsCompleted is
     * at most 1 during a stream.
     */
    private int nextRow;
    private int rowsSent;
    private int rowsCompleted;
    private boolean running;
    private boolean paused;
    /**
     * resetWhenHeld is set by stopExecution while the machine moves. reportsSinceHold counts
     * status frames after that, so handleStatus can wait for a fresh Hold:0.
     */
    private boolean resetWhenHeld;
    private int reportsSinceHold;
    /**
     * Reset to false on each connect, so the first Grbl banner of a link is taken as the greeting
     * rather than a reset.
     */
    private boolean greeted;
    /**
     * Epoch milliseconds; 0 means not stamped yet.
     */
    private long streamStart;
    private long streamEnd;

    private volatile String filename;
    private volatile ControllerStatus status;
    /**
     * Status frames without WCO are parsed with the last offset seen, so both machine and work
     * positions can still be derived.
     */
    private volatile Position lastWco;

    private volatile Consumer<String> responseCallback;
    private volatile Consumer<Integer> lineExecutedCallback;
    private volatile Runnable executionCompletedCallback;
    private volatile Consumer<String> errorCallback;

    public SocketCNCController() {
    }

    // ---------------------------------------------------------------- connection

    /**
     * Opens the link; any previous one is closed first. True once the TCP connection is up.
     */
    @Override
    public boolean connect(String host, int port) {
        // Closing the previous link first makes its reader's later linkLost call find socket !=
        // link and return quietly.
        disconnect();
        Socket link = new Socket();
        InputStream in;
        OutputStream out;
        try {
            link.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            // Small command lines and one-byte real-time commands go out without waiting to be
            // coalesced (Nagle off).
            link.setTcpNoDelay(true);
            link.setKeepAlive(true);
            in = link.getInputStream();
            out = link.getOutputStream();
        } catch (IOException | RuntimeException e) {
            logger.warn("Could not connect to {}:{}: {}", host, port, e.getMessage());
            closeQuietly(link);
            return false;
        }
        ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Socket-CNC-Status-Poll");
            thread.setDaemon(true);
            return thread;
        });
        // The new link's state is published under the lock before the poll is scheduled. The first
        // '?' therefore finds output set, and a half-built link is never seen.
        synchronized (this) {
            socket = link;
            output = out;
            statusPoller = poller;
            commandQueue.clear();
            activeCommand = null;
            activeRow = -1;
            resetWhenHeld = false;
            greeted = false;
            status = null;
            lastWco = null;
            poller.scheduleAtFixedRate(this::queryMachineState, STATUS_POLL_MS, STATUS_POLL_MS, TimeUnit.MILLISECONDS);
        }
        // The reader is bound to this socket and stream. When it ends, linkLost compares that
        // socket with the current one.
        Thread reader = new Thread(() -> readLoop(link, in), "Socket-CNC-Reader");
        reader.setDaemon(true);
        reader.start();
        logger.info("Connected to {}:{}", host, port);
        return true;
    }

    /**
     * Closes the link. A stream still running is reported as failed; onConnectionLost is not
     * fired, since nothing was lost.
     */
    @Override
    public void disconnect() {
        Socket link;
        boolean wasRunning;
        synchronized (this) {
            link = socket;
            if (link == null) {
                return;
            }
            // State is cleared under the lock, but closing and the stream-end event happen after
            // it is released, so listeners can call back in without blocking on the monitor.
            wasRunning = tearDown();
        }
        closeQuietly(link);
        logger.info("Disconnected");
        if (wasRunning) {
            // The text before '~' is the cause and the part after it the detail, the same shape as
            // "error:N~command" for failed rows.
            fireStreamEnd(false, "Disconnected~Link closed while streaming");
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    private void readLoop(Socket link, InputStream in) {
        String reason = "Connection closed by the machine";
        // readLine blocks until a full line, EOF, or an exception caused by a local close. In the
        // last two cases the loop ends and linkLost decides whether anything was really lost.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // One bad line is logged and skipped; it does not end the reader.
                try {
                    handleLine(line);
                } catch (RuntimeException e) {
                    logger.error("Failed to handle machine line: {}", line, e);
                }
            }
        } catch (IOException e) {
            reason = "Connection lost: " + e.getMessage();
        }
        linkLost(link, reason);
    }

    /**
     * Reports a link that broke by itself. Ignored when disconnect() or a newer connect() already
     * let go of it.
     */
    private void linkLost(Socket link, String reason) {
        boolean wasRunning;
        synchronized (this) {
            // Only the current link may tear down state. After a disconnect or reconnect, socket
            // differs from link and the event is dropped.
            if (link == null || socket != link) {
                return;
            }
            wasRunning = tearDown();
        }
        closeQuietly(link);
        logger.warn("Socket CNC link lost: {}", reason);
        // Order of reports: onConnectionLost to listeners, then the error callback, then the
        // stream failure on the stream-end thread.
        fire(listener -> listener.onConnectionLost(reason));
        notifyError(reason);
        if (wasRunning) {
            fireStreamEnd(false, "Disconnected~" + reason);
        }
    }

    // Caller holds the lock. Returns whether a stream was running.
    private boolean tearDown() {
        if (statusPoller != null) {
            // shutdownNow stops further '?' writes on a link that no longer exists.
            statusPoller.shutdownNow();
            statusPoller = null;
        }
        socket = null;
        output = null;
        commandQueue.clear();
        activeCommand = null;
        resetWhenHeld = false;
        boolean wasRunning = running;
        // The stream is ended without its own event. The caller decides whether and how to report
        // it from the returned flag.
        endStream();
        return wasRunning;
    }

    // ---------------------------------------------------------------- receiving

    void handleLine(String raw) {
        // trim also strips a trailing '\r' when the machine ends lines with CRLF.
        String line = raw.trim();
        if (line.isEmpty()) {
            return;
        }
        // Status frames go only to handleStatus and state listeners, never to onResponse or the
        // response callback.
        if (line.startsWith("<")) {
            handleStatus(line);
            return;
        }
        // Classification is only for onResponse. "ok" and banners are reported as VERBOSE.
        MessageType type;
        if (line.startsWith("ALARM:")) {
            type = MessageType.ALARM;
        } else if (line.startsWith("[MSG:")) {
            type = MessageType.INFO;
        } else if (line.startsWith("error:")) {
            type = MessageType.ERROR;
        } else {
            type = MessageType.VERBOSE;
        }
        fire(listener -> listener.onResponse(type, line));
        invoke(responseCallback, line);

        // Only an exact "ok" completes the command in flight; other text does not.
        if (line.equals("ok")) {
            handleReply(true, line);
        } else if (line.startsWith("error:")) {
            handleReply(false, line);
        } else if (line.startsWith("ALARM:")) {
            handleAlarm(line);
        } else if (line.startsWith("Grbl")) {
            handleBanner(line);
        } else if (line.startsWith("$") && line.contains("=")) {
            fire(listener -> listener.onMachineConfigResponse(line));
        }
    }

    private void handleStatus(String line) {
        ControllerStatus parsed = ControllerStatus.parse(line, lastWco);
        // Frames ControllerStatus.parse cannot read are dropped without updating status or firing
        // events.
        if (parsed == null) {
            return;
        }
        if (parsed.getWorkCoordinateOffset() != null) {
            lastWco = parsed.getWorkCoordinateOffset();
        }
        status = parsed;
        boolean reset = false;
        synchronized (this) {
            // The first report may predate the hold, so the reset waits for a later one.
            if (resetWhenHeld && ++reportsSinceHold >= 2) {
                // Hold:0 is GRBL's completed feed hold, so the reset no longer interrupts motion
                // and raises no alarm.
                if (line.startsWith("<Hold:0")) {
                    resetWhenHeld = false;
                    reset = true;
                } else if (parsed.getState() == ControllerState.IDLE) {
                    resetWhenHeld = false;
                }
            }
        }
        if (reset) {
            // softReset takes the monitor itself and writes to the socket, so it runs after the
            // synchronized block.
            softReset();
        }
        fire(listener -> listener.onMachineStateChanged(parsed, line));
    }

    private void handleReply(boolean ok, String response) {
        String command;
        int row;
        boolean streamDone = false;
        boolean streamFailed = false;
        synchronized (this) {
            command = activeCommand;
            row = activeRow;
            // A reply with nothing in flight is only logged; no counter or event changes.
            if (command == null) {
                logger.debug("Reply without a command in flight: {}", response);
                return;
            }
            activeCommand = null;
            activeRow = -1;
            // Only a row of the stream still running counts. A row orphaned by endStream has
            // activeRow −1 and its reply counts as a plain command.
            if (row >= 0 && running) {
                rowsCompleted++;
                // Every error reply to a row fails the whole stream; no row is treated as
                // tolerable.
                if (!ok) {
                    streamFailed = true;
                } else {
                    // Example: 3 rows loaded; the third ok makes rowsCompleted 3 ≥ 3, so the
                    // stream is done.
                    streamDone = rowsCompleted >= rows.size();
                }
                if (streamDone || streamFailed) {
                    endStream();
                }
            }
        }
        if (ok) {
            fire(listener -> listener.onCommandComplete(command, response));
            if (row >= 0) {
                // The index passed to the callback is the 0-based position of the row in the list
                // given to loadGCode.
                invoke(lineExecutedCallback, row);
            }
        } else {
            fire(listener -> listener.onCommandError(command, response));
            notifyError(response + " (" + command + ")");
        }
        if (streamDone) {
            fireStreamEnd(true, null);
        } else if (streamFailed) {
            // The failure text has the form "error:N~command"; the command is the row GRBL
            // rejected.
            fireStreamEnd(false, response + "~" + command);
        }
        // The next command is pumped even after a failure: queued manual commands still go out,
        // while rows stop because running is now false.
        pump();
    }

    private void handleAlarm(String line) {
        boolean wasRunning;
        synchronized (this) {
            // Unlike a reset, an alarm keeps the command queue and the command in flight; only the
            // stream ends.
            wasRunning = running;
            endStream();
        }
        notifyError(line);
        if (wasRunning) {
            fireStreamEnd(false, line + "~Alarm while streaming");
        }
    }

    /**
     * The first banner of a connection is the greeting. Any later one follows a reset: whatever
     * GRBL had queued is gone.
     */
    private void handleBanner(String line) {
        boolean wasRunning;
        synchronized (this) {
            if (!greeted) {
                greeted = true;
                logger.info("Controller greeting: {}", line);
                return;
            }
            // A later banner means the controller restarted. Everything queued or awaiting a reply
            // is dropped and any stream is failed.
            wasRunning = clearAfterReset();
        }
        logger.info("Controller ready: {}", line);
        if (wasRunning) {
            fireStreamEnd(false, "Reset~Controller reset while streaming");
        }
    }

    // Caller holds the lock. Returns whether a stream was running.
    private boolean clearAfterReset() {
        // Set here too, so a reset seen before any greeting does not make the next banner count as
        // the greeting.
        greeted = true;
        commandQueue.clear();
        activeCommand = null;
        resetWhenHeld = false;
        boolean wasRunning = running;
        endStream();
        return wasRunning;
    }

    // Caller holds the lock. The row in flight, if any, becomes a plain command, so its late reply
    // is not counted in a later stream.
    private void endStream() {
        if (running) {
            // Stamped only when a stream actually ran, which freezes getSendDuration at the
            // stream's length.
            streamEnd = System.currentTimeMillis();
        }
        running = false;
        paused = false;
        // activeCommand itself is kept, so pump still waits for its reply before sending anything
        // else.
        activeRow = -1;
    }

    // ---------------------------------------------------------------- sending

    /**
     * Sends the next queued command, or the next loaded row, when nothing is in flight.
     */
    private void pump() {
        String line;
        int row = -1;
        synchronized (this) {
            // At most one command is in flight; null output means no connection.
            if (activeCommand != null || output == null) {
                return;
            }
            // Manual commands always go first. A row is taken only when the queue is empty and a
            // stream runs unpaused with rows left.
            line = commandQueue.pollFirst();
            if (line == null && running && !paused && nextRow < rows.size()) {
                // Example: 3 rows and nextRow 2 send row 2 and set nextRow to 3. After that no row
                // is left.
                row = nextRow++;
                line = rows.get(row);
                rowsSent++;
            }
            if (line == null) {
                return;
            }
            // The command is recorded before the bytes leave, so a reply that comes back at once
            // still finds it in flight.
            activeCommand = line;
            activeRow = row;
        }
        String sent = line;
        fire(listener -> listener.onCommandSent(sent));
        // The line is written outside the monitor. The trailing '\n' is what GRBL waits for before
        // executing it.
        write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private void write(byte[] data) {
        Socket link;
        OutputStream out;
        synchronized (this) {
            // The link is captured with the stream, so a failed write reports exactly that link.
            // If a reconnect replaced it, linkLost ignores the report.
            link = socket;
            out = output;
        }
        if (out == null) {
            logger.debug("Not connected; dropped {} byte(s)", data.length);
            return;
        }
        try {
            synchronized (writeLock) {
                out.write(data);
                out.flush();
            }
        } catch (IOException e) {
            // A failed write is handled like a broken read: full teardown and connection-lost
            // events.
            linkLost(link, "Write failed: " + e.getMessage());
        }
    }

    private void sendRealtime(byte value) {
        write(new byte[]{value});
    }

    /**
     * Queues one line (or each line of a multi-line text). A lone {@code ?}, {@code !} or
     * {@code ~} is written at once as a real-time byte.
     */
    @Override
    public void sendCommand(String command) {
        if (command == null || command.isBlank()) {
            return;
        }
        String text = command.trim();
        // A lone '?', '!' or '~' bypasses the queue and the connection check; write drops it with
        // a debug log when there is no link.
        if (text.length() == 1 && isRealtime((byte) text.charAt(0))) {
            sendCommand((byte) text.charAt(0));
            return;
        }
        if (!isConnected()) {
            logger.warn("Not connected; command dropped: {}", text);
            notifyError("Not connected: " + text);
            return;
        }
        synchronized (this) {
            // Line ends may be \n, \r\n or \r. Example: "G0 X1\r\n\r\nG0 X2" queues two trimmed
            // commands, and the blank middle line is skipped.
            for (String line : text.split("\\r?\\n|\\r")) {
                if (!line.isBlank()) {
                    commandQueue.addLast(line.trim());
                }
            }
        }
        // Queuing alone sends nothing; pump starts sending if nothing is already in flight.
        pump();
    }

    /**
     * Writes a real-time byte at once. A soft reset (0x18) also drops whatever was queued or in
     * flight and ends a running stream.
     */
    @Override
    public void sendCommand(byte command) {
        // The reset byte goes through softReset, so the local queue and stream are cleared along
        // with the machine's buffer.
        if (command == SOFT_RESET) {
            softReset();
        } else {
            sendRealtime(command);
        }
    }

    private static boolean isRealtime(byte value) {
        return value == '?' || value == '!' || value == '~' || value == SOFT_RESET;
    }

    private void softReset() {
        boolean wasRunning;
        synchronized (this) {
            // Local state is cleared before the byte is sent, so no pending command can be pumped
            // into the reset.
            wasRunning = clearAfterReset();
        }
        sendRealtime(SOFT_RESET);
        if (wasRunning) {
            fireStreamEnd(false, "Reset~Controller reset while streaming");
        }
    }

    // ---------------------------------------------------------------- streaming

    /**
     * Replaces the loaded rows; row i keeps index i for the line-executed callback. Refused while
     * a stream runs.
     */
    @Override
    public void loadGCode(List<String> lines) {
        // A null row becomes "" and keeps its index; it is still sent as an empty line and counted
        // like any other row.
        List<String> loaded = new ArrayList<>();
        if (lines != null) {
            for (String line : lines) {
                loaded.add(line == null ? "" : line.trim());
            }
        }
        synchronized (this) {
            if (running) {
                logger.warn("A stream is running; {} loaded line(s) ignored", loaded.size());
                return;
            }
            // An immutable copy, so later changes to the caller's list do not affect the stream.
            rows = List.copyOf(loaded);
            // Counters and timestamps are cleared, so progress reads 0 until the stream starts.
            nextRow = 0;
            rowsSent = 0;
            rowsCompleted = 0;
            streamStart = 0;
            streamEnd = 0;
        }
    }

    @Override
    public void startExecution() {
        String refused = null;
        synchronized (this) {
            if (running) {
                refused = "A stream is already running";
            } else if (output == null) {
                refused = "Not connected";
            } else if (rows.isEmpty()) {
                refused = "No G-code loaded";
            } else {
                // Counters are reset again here, so the same loaded rows can be streamed again
                // after a stream ends.
                nextRow = 0;
                rowsSent = 0;
                rowsCompleted = 0;
                running = true;
                paused = false;
                streamStart = System.currentTimeMillis();
                streamEnd = 0;
            }
        }
        if (refused != null) {
            logger.warn("Cannot start streaming: {}", refused);
            notifyError(refused);
            return;
        }
        logger.info("Streaming {} row(s) of {}", getNumRows(), filename);
        // Starts the flow. If a manual command is queued or in flight, the first row waits for it,
        // and every later row follows a reply.
        pump();
    }

    /**
     * Feed hold ({@code !}); a running stream also stops feeding rows.
     */
    @Override
    public void pauseExecution() {
        synchronized (this) {
            if (running) {
                // The paused flag is set only during a stream, but '!' is sent in any case.
                paused = true;
            }
        }
        sendRealtime((byte) '!');
    }

    /**
     * Cycle start ({@code ~}); a paused stream feeds rows again.
     */
    @Override
    public void resumeExecution() {
        synchronized (this) {
            // Clearing paused lets pump feed rows again; outside a stream it has no effect.
            paused = false;
        }
        sendRealtime((byte) '~');
        pump();
    }

    /**
     * Stops the stream. A moving machine is held first and reset once the hold is complete, which
     * empties GRBL's buffer without an alarm.
     */
    @Override
    public void stopExecution() {
        // Status is read once before taking the lock, so the decision below works on a single
        // frame.
        ControllerStatus current = status;
        ControllerState state = current == null ? null : current.getState();
        boolean resetNow = false;
        boolean hold = false;
        synchronized (this) {
            boolean wasPaused = paused;
            // Ending the stream here fires no completion event, and the row in flight becomes a
            // plain command.
            endStream();
            commandQueue.clear();
            // A Hold:0 report is trusted only while paused: right after a resume it is stale.
            if (wasPaused && current != null && current.toString().startsWith("<Hold:0")) {
                resetNow = true;
            } else if (state == ControllerState.RUN || state == ControllerState.JOG || state == ControllerState.HOLD) {
                hold = true;
                resetWhenHeld = true;
                reportsSinceHold = 0;
            }
        }
        if (resetNow) {
            softReset();
        } else if (hold) {
            sendRealtime((byte) '!');
        }
        logger.info("Streaming stopped");
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isPaused() {
        return paused;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    // ---------------------------------------------------------------- progress

    @Override
    public synchronized long getNumRows() {
        return rows.size();
    }

    @Override
    public synchronized long getNumSentRows() {
        return rowsSent;
    }

    @Override
    public synchronized long getNumRemainingRows() {
        // The row in flight still counts as remaining until its reply arrives.
        return rows.size() - rowsCompleted;
    }

    @Override
    public synchronized long getNumCompletedRows() {
        return rowsCompleted;
    }

    /**
     * Completed rows in percent, rounded to one decimal.
     */
    @Override
    public synchronized double progress() {
        if (rows.isEmpty()) {
            return 0.0;
        }
        // Example: 1 of 3 rows gives round(333.33) = 333, and 333 / 10.0 = 33.3.
        double progress = Math.round(rowsCompleted * 1000.0 / rows.size()) / 10.0;
        return Math.max(0.0, Math.min(100.0, progress));
    }

    @Override
    public synchronized long getSendDuration() {
        if (streamStart == 0) {
            return 0;
        }
        // Example: started at 1000 and ended at 6000 gives 5000 ms. While the stream runs, the end
        // is the current time.
        return (streamEnd > 0 ? streamEnd : System.currentTimeMillis()) - streamStart;
    }

    /**
     * The time spent so far per completed row times the rows left; 0 before the first row.
     */
    @Override
    public synchronized long getSendRemainingDuration() {
        if (rowsCompleted <= 0) {
            return 0;
        }
        // Example: 10000 ms for 4 of 10 rows gives 10000 × 6 / 4 = 15000 ms left. Integer division
        // truncates.
        return getSendDuration() * (rows.size() - rowsCompleted) / rowsCompleted;
    }

    // ---------------------------------------------------------------- state

    /**
     * The state of the last status frame; CONNECTED before the first one, DISCONNECTED without a
     * link.
     */
    @Override
    public ControllerState getMachineState() {
        // Without a link the last frame is ignored, so a stale status is never reported.
        if (!isConnected()) {
            return ControllerState.DISCONNECTED;
        }
        ControllerStatus current = status;
        if (current == null || current.getState() == null) {
            return ControllerState.CONNECTED;
        }
        return current.getState();
    }

    @Override
    public void queryMachineState() {
        // The poller calls this every 200 ms. The byte is not tracked as a command, and the "<…>"
        // answer goes to handleStatus.
        sendRealtime((byte) '?');
    }

    // ---------------------------------------------------------------- callbacks and listeners

    @Override
    public void setResponseCallback(Consumer<String> callback) {
        this.responseCallback = callback;
    }

    @Override
    public void setLineExecutedCallback(Consumer<Integer> callback) {
        this.lineExecutedCallback = callback;
    }

    @Override
    public void setExecutionCompletedCallback(Runnable callback) {
        this.executionCompletedCallback = callback;
    }

    @Override
    public void setErrorCallback(Consumer<String> callback) {
        this.errorCallback = callback;
    }

    @Override
    public void addEventListener(CNCEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeEventListener(CNCEventListener listener) {
        listeners.remove(listener);
    }

    private void notifyError(String error) {
        invoke(errorCallback, error);
    }

    /**
     * A throwing callback is logged and swallowed, so it cannot break the reader thread or the
     * caller.
     */
    private <T> void invoke(Consumer<T> callback, T value) {
        if (callback == null) {
            return;
        }
        try {
            callback.accept(value);
        } catch (RuntimeException e) {
            logger.error("Controller callback failed", e);
        }
    }

    private void fire(Consumer<CNCEventListener> event) {
        // The copy-on-write list lets a listener add or remove listeners while events are being
        // fired.
        for (CNCEventListener listener : listeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException e) {
                logger.error("CNC event listener failed", e);
            }
        }
    }

    /**
     * Reports the end of a stream: onFileStreamError first when it failed, then
     * onFileStreamComplete with the name from setFilename, then the execution-completed callback.
     */
    private void fireStreamEnd(boolean success, String error) {
        // The filename is captured when the end is raised, so a later setFilename does not change
        // the report.
        String name = filename;
        streamEndEvents.execute(() -> {
            if (error != null) {
                fire(listener -> listener.onFileStreamError(error));
            }
            fire(listener -> listener.onFileStreamComplete(success, name));
            Runnable completed = executionCompletedCallback;
            if (completed != null) {
                try {
                    completed.run();
                } catch (RuntimeException e) {
                    logger.error("Controller callback failed", e);
                }
            }
        });
    }

    private static void closeQuietly(Socket link) {
        try {
            // Closing the socket also ends the reader's blocked readLine, which then reaches
            // linkLost.
            link.close();
        } catch (IOException e) {
            logger.debug("Closing the socket failed: {}", e.getMessage());
        }
    }
}
