/*
 * Tests GRBLController without hardware. FakePort records every write and hands out the
 * controller's line listener as machine, so the test plays the machine by calling machine.accept.
 * Events records listener callbacks, keeps the last status and counts drained checkpoints. open
 * must run first, because machine is only set in openPort. rows builds a GcodeStreamReader whose
 * rows carry original line numbers 1..n.
 */
package com.lanverio.core.controller;

import com.lanverio.core.connection.JSerialConnection;
import com.lanverio.core.enums.ControlState;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.gcode.GcodeStreamReader;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GRBLControllerTest {

    /** A serial port that records what is written; the test plays the machine's replies. */
    static class FakePort extends JSerialConnection {
        final List<String> written = new CopyOnWriteArrayList<>();
        Consumer<String> machine;

        @Override
        public synchronized boolean openPort(String name, Consumer<String> lineListener, Runnable onLost) {
            machine = lineListener;
            return true;
        }

        @Override
        public boolean isOpen() {
            // Always open, so the controller never treats the fake as disconnected.
            return true;
        }

        @Override
        public synchronized void write(byte[] data) {
            // Each write call is one entry, so a real-time byte is its own entry such as "!" or
            // "?".
            written.add(new String(data, StandardCharsets.UTF_8));
        }

        List<String> lines() {
            // Only newline-terminated writes are kept, which leaves sent command lines and drops
            // real-time bytes.
            return written.stream().filter(text -> text.endsWith("\n")).map(String::trim).toList();
        }
    }

    static class Events implements IControllerListener {
        final List<String> log = new CopyOnWriteArrayList<>();
        final AtomicInteger drained = new AtomicInteger();
        volatile ControllerStatus status;

        @Override public void controlStateChange(ControlState state) { log.add("state " + state); }
        @Override public void fileStreamComplete(String filename, boolean success) { log.add("complete " + filename); }
        @Override public void fileStreamError(String filename, Object message) { log.add("error " + filename + " " + message); }
        @Override public void statusStringListener(ControllerStatus status, String raw) { this.status = status; }
        @Override public void checkpointDrained() { drained.incrementAndGet(); }
    }

    private static GRBLController open(FakePort port, Events events) {
        GRBLController controller = new GRBLController(port);
        controller.addListener(events);
        assertTrue(controller.openPort("fake"));
        return controller;
    }

    private static GcodeStreamReader rows(String... commands) {
        List<GCodeInstruction> rows = new ArrayList<>();
        IntStream.range(0, commands.length).forEach(i ->
                rows.add(new GCodeInstruction(commands[i], commands[i], null, i + 1)));
        return new GcodeStreamReader(rows);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls 200 times at 10 ms, about 2 seconds, before the final assert fails. It is used
        // only for stream-end events.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void statusFramesKeepBothPositionsThroughTheCachedOffset() {
        FakePort port = new FakePort();
        Events events = new Events();
        GRBLController controller = open(port, events);

        // The offset is subtracted from the machine position: X 10 − 1 = 9 and Z −5 − (−3) = −2.
        port.machine.accept("<Hold:0|MPos:10.000,20.000,-5.000|FS:0,0|WCO:1.000,2.000,-3.000|Pn:P>");
        assertEquals(ControllerState.HOLD, events.status.getState());
        assertEquals(9.0, events.status.getWorkCoord().getX(), 1e-9);
        assertEquals(-2.0, events.status.getWorkCoord().getZ(), 1e-9);
        assertTrue(events.status.toString().contains("Pn:P"));

        // This frame has no WCO, so the cached offset is added back: machine X is 0 + 1 = 1, and
        // the offset's Z stays −3.
        port.machine.accept("<Idle|WPos:0.000,0.000,0.000|FS:0,0>");
        assertEquals(ControllerState.IDLE, controller.getControllerStatus().getState());
        assertEquals(1.0, controller.getControllerStatus().getMachineCoord().getX(), 1e-9);
        assertEquals(-3.0, controller.getControllerStatus().getWorkCoordinateOffset().getZ(), 1e-9);

        // An Alarm frame changes both the reported machine state and the controller's control
        // state.
        port.machine.accept("<Alarm|MPos:0.000,0.000,0.000|FS:0,0>");
        assertEquals(ControllerState.ALARM, controller.getControllerStatus().getState());
        assertEquals(ControlState.ALARM, controller.getControlState());
    }

    @Test
    void errorStopsTheStreamUnlessTheRowIsFlaggedNonFatal() throws Exception {
        FakePort port = new FakePort();
        Events events = new Events();
        GRBLController controller = open(port, events);
        controller.setFilename("job.gc");

        GcodeStreamReader tolerant = rows("G0 X1", "$RCP=SAVE", "G0 X2");
        // Row 2 is marked non-fatal, so its error:3 is passed over and the stream still completes
        // with all 3 rows answered.
        tolerant.getRows().get(1).setNonFatalCommandError(true);
        controller.queueStream(tolerant);
        controller.beginStreaming();
        port.machine.accept("ok");
        port.machine.accept("error:3");
        port.machine.accept("ok");
        waitFor(() -> events.log.contains("complete job.gc"));
        assertEquals(3, controller.getLastCompletedOriginalLineNumber());

        controller.queueStream(rows("G0 X1", "G5 X2", "G0 X3"));
        controller.beginStreaming();
        port.machine.accept("ok");
        // G5 X2 has no non-fatal flag, so error:20 ends the stream. The error text has the form
        // "error:N~command".
        port.machine.accept("error:20");
        waitFor(() -> events.log.contains("error job.gc error:20~G5 X2"));
        assertFalse(controller.isStreaming());
        // G0 X3 never appears in the written lines: no row is sent after the failing one.
        assertEquals(List.of("G0 X1", "$RCP=SAVE", "G0 X2", "G0 X1", "G5 X2"), port.lines());
    }

    @Test
    void realTimeBytesGoOutWhileACommandAwaitsItsReply() {
        FakePort port = new FakePort();
        GRBLController controller = open(port, new Events());
        GCodeInstruction move = controller.createCommand("G0 X100");
        GCodeInstruction next = controller.createCommand("G0 X0");
        controller.queueCommands(List.of(move, next));

        controller.sendRealtime((byte) '!');
        controller.requestStatusReport();
        // Only G0 X100 was written as a line, and '!' went out behind it without waiting for its
        // ok. The periodic '?' is filtered out, since its timing varies.
        assertEquals(List.of("G0 X100\n", "!"), port.written.stream().filter(s -> !s.equals("?")).toList());
        assertTrue(port.written.contains("?"));
        assertEquals(move, controller.getActiveCommand().orElseThrow());

        port.machine.accept("ok");
        assertTrue(move.isOk());
        // One ok completes the first move and makes the next queued command active.
        assertEquals(next, controller.getActiveCommand().orElseThrow());
    }

    @Test
    void checkpointStopFeedsNoMoreRowsAndDrainsOnTheLastReply() {
        FakePort port = new FakePort();
        Events events = new Events();
        GRBLController controller = open(port, events);
        controller.queueStream(rows("G1 X1", "G1 X2", "G1 X3"));
        controller.beginStreaming();
        port.machine.accept("ok");

        // Requested after row 1's ok, while G1 X2 is in flight; nothing is drained until that
        // reply arrives.
        controller.requestCheckpointStop();
        assertEquals(0, events.drained.get());
        port.machine.accept("ok");
        assertEquals(1, events.drained.get());
        assertEquals(2, controller.getLastCompletedOriginalLineNumber());
        // G1 X3 is never written after the checkpoint stop.
        assertEquals(List.of("G1 X1", "G1 X2"), port.lines());

        GCodeInstruction query = controller.createCommand("$G");
        controller.sendCommandImmediately(query);
        assertEquals("$G", port.lines().get(2));
        // cancelCommands clears the active $G and the stream state, but GRBL will still answer the
        // $G already sent.
        controller.cancelCommands();
        assertNull(controller.getActiveCommand().orElse(null));
        assertFalse(controller.isStreaming());

        // The cancelled query's reply still comes, and is not taken for the next command's.
        GCodeInstruction next = controller.createCommand("G0 X0");
        controller.queueCommands(List.of(next));
        // The first ok belongs to the cancelled $G, so the newly queued G0 X0 must stay incomplete
        // until the second ok.
        port.machine.accept("ok");
        assertFalse(next.isOk());
        port.machine.accept("ok");
        assertTrue(next.isOk());
    }

    @Test
    void bannerDropsOnlyWhatWasInFlightBeforeTheReset() {
        FakePort port = new FakePort();
        GRBLController controller = open(port, new Events());
        controller.queueCommands(List.of(controller.createCommand("G0 X1")));
        // G0 X1 is in flight when the reset is issued; $32=1 is queued after it.
        controller.issueSoftReset();
        GCodeInstruction afterReset = controller.createCommand("$32=1");
        controller.queueCommands(List.of(afterReset));
        port.machine.accept("Grbl 1.1h ['$' for help]");
        // The banner drops only G0 X1. $32=1, queued after the reset, survives and the next ok
        // completes it.
        assertTrue(controller.isReady());
        port.machine.accept("ok");
        assertTrue(afterReset.isOk());

        GCodeInstruction lost = controller.createCommand("G0 X2");
        controller.queueCommands(List.of(lost));
        // A second banner without a preceding issueSoftReset still clears the command in flight.
        port.machine.accept("Grbl 1.1h ['$' for help]");
        assertNull(controller.getActiveCommand().orElse(null));
    }
}
