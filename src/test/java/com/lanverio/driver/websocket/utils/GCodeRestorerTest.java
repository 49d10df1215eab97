/*
 * Checks how GCodeRestorer.restoreGCode rewrites a G-code file read from disk. Each motion line
 * gets its modal command and the full X, Y, Z position to two decimals, plus the current feed.
 * Comments, unit and mode lines and M-codes pass through unchanged.
 */
package com.lanverio.driver.websocket.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GCodeRestorerTest {

    @Test
    void everyMoveCarriesTheModalCommandAxesAndFeed(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.gcode");
        Files.writeString(in, "G21\n; note\nG0 X1 Y2 Z5\nG1 Z-1 F300\nX10\nY5.5\nM5\n");
        // A bare X10 takes the last command, G1, and keeps Y2, Z-1 and F300 from earlier lines.
        assertEquals(List.of("G21", "; note", "G0 X1.00 Y2.00 Z5.00", "G1 X1.00 Y2.00 Z-1.00 F300",
                "G1 X10.00 Y2.00 Z-1.00 F300", "G1 X10.00 Y5.50 Z-1.00 F300", "M5"),
                GCodeRestorer.restoreGCode(in.toString()));
    }

    @Test
    void modeLinesStayAsTheyAreAndMovesKeepTheirCommandAndOtherWords(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in.gcode");
        // G91 switches to relative moves, so G0 Z-1 is echoed untouched but still added to Z:
        // after G90, X0 prints Z as 1 - 1 = 0.00.
        Files.writeString(in, "G0 X1 Y2 Z1\nG20\nG92\nX3\nG2 X5 I1 J0\nG91\nG0 Z-1\nG90\nX0\n");
        assertEquals(List.of("G0 X1.00 Y2.00 Z1.00", "G20", "G92", "G0 X3.00 Y2.00 Z1.00", "G2 X5.00 Y2.00 Z1.00 I1 J0",
                        "G91", "G0 Z-1", "G90", "G0 X0.00 Y2.00 Z0.00"),
                GCodeRestorer.restoreGCode(in.toString()));
    }
}
