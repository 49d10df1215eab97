/*
 * Drives CNCBackendService end to end against GrblSim's serial pty: it connects, homes, jogs, then
 * streams a small G-code file and checks the row counters, the progress and the exact commands
 * completed. A listener feeds status strings and command completions into a
 * CommandPositionTracker. The test then queries the tracker by command id to wait for idle and to
 * read the position at a command's completion. A CompletableFuture receives the file name on
 * success or an error text, so a failed stream shows up as a mismatch in the equality check.
 */
package com.lanverio.core.service;

import com.lanverio.core.enums.ControlState;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;
import com.lanverio.core.uitils.CommandPositionTracker;
import com.lanverio.support.GrblSim;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CNCBackendServiceTest {

    @Test
    void connectsJogsHomesAndStreamsAFileToTheEnd() throws Exception {
        try (GrblSim sim = GrblSim.start()) {
            CNCBackendService backend = new CNCBackendService(new CNCConnectionService(), new GCodeFileService(),
                    new CNCEventDispatcher());
            List<GCodeInstruction> completed = new CopyOnWriteArrayList<>();
            CompletableFuture<String> streamEnd = new CompletableFuture<>();
            CommandPositionTracker tracker = new CommandPositionTracker();
            backend.addControllerListener(new IControllerListener() {
                @Override public void controlStateChange(ControlState state) {}
                @Override public void fileStreamComplete(String filename, boolean success) { streamEnd.complete(filename); }
                @Override public void fileStreamError(String filename, Object message) { streamEnd.complete("error " + message); }
                @Override public void statusStringListener(ControllerStatus status, String raw) { tracker.recordStatus(status); }
                @Override public void commandComplete(GCodeInstruction command) { completed.add(tracker.recordCommandComplete(command)); }
            });
            assertTrue(backend.connect(sim.pty.toString()));

            GCodeInstruction home = backend.performHomingCycle();
            // Waiting on the homing command's own id keeps the jog from going out before homing is
            // acknowledged.
            tracker.waitForStableIdleAfterCommandOk(home.getId());
            backend.adjustManualLocation(5, -2, 1, 1000, UnitUtils.Units.MM);
            // The dwell is queued after the jog, so the position recorded at its completion is
            // where the relative jog of +5, -2, +1 ended.
            GCodeInstruction marker = new GCodeInstruction("G4 P0.01");
            backend.executeOnBatch(List.of(marker));
            Position afterJog = tracker.waitForPositionAtCommandCompletion(marker.getId());
            assertEquals(5.0, afterJog.getX(), 1e-6);
            assertEquals(-2.0, afterJog.getY(), 1e-6);
            assertEquals(1.0, afterJog.getZ(), 1e-6);

            Path file = Files.createTempFile("job", ".gc");
            Files.writeString(file, "; job\nG21\nG90\n\nG0 X1 Y1 (start)\nG1 X3 Y1 F600\nG1 X3 Y2\nM5\n");
            backend.setGcodeFile(file.toFile());
            // Clearing drops the homing, jog and dwell completions, so only the file's commands
            // are compared.
            completed.clear();
            backend.send();
            assertEquals(file.toFile().getName(), streamEnd.get(20, TimeUnit.SECONDS));

            // Of the file's 8 lines, the "; job" comment and the blank line are not rows, which
            // leaves 6. The "(start)" comment is stripped from the G0 line, and 6 of 6 completed
            // gives a progress of 100.0.
            assertEquals(6, backend.getNumRows());
            assertEquals(6, backend.getNumCompletedRows());
            assertEquals(0, backend.getNumRemainingRows());
            assertEquals(100.0, backend.progress());
            assertEquals(8, backend.getRowsInFile());
            assertEquals(List.of("G21", "G90", "G0 X1 Y1", "G1 X3 Y1 F600", "G1 X3 Y2", "M5"),
                    completed.stream().map(GCodeInstruction::getCommandString).toList());
            // The jog reaches GrblSim as a relative $J line with three decimals per axis.
            assertTrue(sim.received().containsAll(List.of("$H", "$J=G91 G21 X5.000 Y-2.000 Z1.000 F1000", "G1 X3 Y2")));
            backend.disconnect();
            assertEquals(false, backend.isConnected());
            Files.delete(file);
        }
    }
}
