/*
 * Checks that ProbeResultParser reads three machine coordinates from a "[PRB:x,y,z:1]" reply. It
 * must throw IllegalArgumentException for null, empty, non-probe text, too few or non-numeric
 * coordinates, and a 0 success flag.
 */
package com.lanverio.core.uitils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.lanverio.core.model.Position;

class ProbeResultParserTest {

    @Test
    void parsesMachineCoordinatesAndRejectsBadInput() {
        Position p = ProbeResultParser.parseProbeResponse("[PRB:-239.515,-354.347,-53.974:1]");
        assertEquals(-239.515, p.getX(), 1e-9);
        assertEquals(-354.347, p.getY(), 1e-9);
        assertEquals(-53.974, p.getZ(), 1e-9);

        for (String bad : new String[]{null, "", "ok", "[PRB:1,2:1]", "[PRB:1,2,x:1]", "[PRB:1,2,3:0]"}) {
            // Passing bad as the message names the input that failed.
            assertThrows(IllegalArgumentException.class, () -> ProbeResultParser.parseProbeResponse(bad), bad);
        }
    }
}
