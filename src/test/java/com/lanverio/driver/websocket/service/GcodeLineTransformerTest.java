/*
 * Tests GcodeLineTransformer's static steps: words plus unsupportedReasons must give exactly one
 * reason for each refused line and none for allowed ones, and transformLine shifts X and Y, strips
 * comments and returns null for lines the merge writes itself.
 */
package com.lanverio.driver.websocket.service;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The G-code subset a batch accepts, and how one line is rewritten for the merged file.
 */
class GcodeLineTransformerTest {

    private static List<String> reasons(String line) {
        return GcodeLineTransformer.unsupportedReasons(GcodeLineTransformer.words(line));
    }

    @Test
    void refusesWordsOutsideTheSubset() {
        // Arcs, inch units, incremental mode, offsets, homing, work and machine coordinate
        // systems, probing, dwell, pause, tool change and coolant are each refused.
        for (String refused : List.of("G2 X1 Y1 I1", "G3 X1", "G20", "G91", "G92 X0", "G10 L20 P1 X0", "G28", "G30",
                "G53 G0 X0", "G54", "G59.1", "G38.2 Z-5", "G4 P1", "M0", "M6 T2", "M8")) {
            assertEquals(1, reasons(refused).size(), refused);
        }
        for (String allowed : List.of("G0 X1", "G01 Y2 F100", "G17 G21 G90 G94", "M2", "M3 S1000", "M4", "M5", "M30", "N10 X1 Z-1")) {
            assertTrue(reasons(allowed).isEmpty(), allowed);
        }
    }

    @Test
    void shiftsOnlyXAndYAndDropsWhatTheMergeWritesItself() {
        // With the flag true, "x 1" becomes X3.500000 (1 + 2.5) and "y1" becomes Y-1.000000 (1 -
        // 2); the command keeps its lowercase and the "; cut" comment is removed.
        assertEquals("g1 X3.500000 Y-1.000000 Z-2 F300",
                GcodeLineTransformer.transformLine("g1 x 1 y1 Z-2 F300 ; cut", 2.5, -2, true));
        // With the flag false, X and Y are left unshifted; only the parenthesised comment goes.
        assertEquals("G1 X1 Y1 Z-2", GcodeLineTransformer.transformLine("G1 X1 Y1 Z-2 (keep)", 2.5, -2, false));
        assertEquals("G0 Z5", GcodeLineTransformer.transformLine("G0 Z5", 2.5, -2, true));
        // Percent signs, comment-only lines, unit and positioning modes, program ends and empty
        // lines all return null.
        for (String dropped : List.of("%", "; comment", "(only)", "G90 G21", "M2", "M30", "")) {
            assertNull(GcodeLineTransformer.transformLine(dropped, 1, 1, true), dropped);
        }
    }
}
