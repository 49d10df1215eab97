/*
 * Writes a bounds line into a G-code file with GcodeHelper and reads it back with BoundsUtils. The
 * box must cover only G0/G1 moves, follow modal G1 and relative G91, and ignore comments and G53
 * moves.
 */
package com.lanverio.core.uitils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanverio.driver.websocket.utils.BoundsUtils;

class GcodeHelperTest {

    @Test
    void boundsLineIsReadBackByBoundsUtils(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("job.nc");
        // Modal G1 continues on the bare "X-2.5" line; G2 endpoints and G92/G53 lines are not G0/G1 moves.
        Files.writeString(file, String.join("\n",
                "; header comment X999",
                "G21 G90",
                "G0 Z5",
                "G0 X10 Y5",
                "G1 Z-1 F300",
                "G1 X30.25 Y5",
                "X-2.5",
                "G91 G1 Y12",
                "G90",
                "G53 G0 X-300 Y-200"));

        GcodeHelper.addBoundsToGcodeFile(file.toString());

        // Min X is -2.5 from the bare line and min Y is 5. Max X is 30.25, and max Y is 5+12=17
        // from the relative move. corners[0] holds the minimum and corners[2] the maximum.
        double[][] corners = BoundsUtils.parseBounds(BoundsUtils.readBoundsLine(file.toString()));
        assertArrayEquals(new double[]{-2.5, 5}, corners[0], 1e-9);
        assertArrayEquals(new double[]{30.25, 17}, corners[2], 1e-9);
    }
}
