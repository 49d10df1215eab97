/*
 * Checks how GCodeProcessor fits G-code to a measured surface given as text points, in relief
 * mode, where Z values are depths, and in planar mode, where moves follow the surface at a fixed
 * offset. Every expected output is traced by hand from six points whose z is 0.1 times x.
 */
package com.lanverio.driver.websocket.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GCodeProcessorTest {

    // Surface points as the window takes them: z = 0.1 x on a 2 mm grid.
    private static final String POINTS = "(0.0, 0.0, 0.000)\n(2.0, 0.0, 0.200)\n(4.0, 0.0, 0.400)\n"
            + "(0.0, 2.0, 0.000)\n(2.0, 2.0, 0.200)\n(4.0, 2.0, 0.400)\n";

    @Test
    void reliefZIsDepthBelowNearestPointAndPlanarZIsSurfaceMinus08() throws Exception {
        // Varying G1 Z: relief. Each Z is a depth under the nearest point; the move that changes Z is
        // split into 5 pieces, which take the feed of their own line (none here).
        ProcessingResult relief = new GCodeProcessor().processGCode(
                "G1 X2 Y0 Z-1 F300\nG1 X4 Y0 Z-2\n", POINTS);
        assertEquals("Relief", relief.getGcodeType());
        // Worked: the first move ends at X2, where the nearest point has z 0.2, so Z-1 becomes
        // -0.8. The second move is cut into X steps of 0.4, with Z running from -1.2 to -2.0. X2.4
        // is nearest X2 and adds 0.2, giving -1.0. X3.2 is nearest X4 and adds 0.4 to -1.6, giving
        // -1.2.
        assertEquals("G1 X2 Y0 Z-0.800 F300\n"
                + "G1 X2.400 Y0.000 Z-1.000\n"
                + "G1 X2.800 Y0.000 Z-1.200\n"
                + "G1 X3.200 Y0.000 Z-1.200\n"
                + "G1 X3.600 Y0.000 Z-1.400\n"
                + "G1 X4 Y0 Z-1.600\n", relief.getUpdatedGCode());

        // One G1 Z level: planar. Every move gets the nearest point's Z minus 0.8, and a Z where none was.
        ProcessingResult planar = new GCodeProcessor().processGCode("G0 X0 Y0\nG1 X4 Y0 Z-1 F200\n", POINTS);
        assertEquals("Planar", planar.getGcodeType());
        // The source Z-1 is dropped. X1 and X3 lie midway between two points, and the expected
        // output takes the lower-X one, so X3 gets 0.2 minus 0.8, which is -0.6. Lines from the
        // source keep their text and get Z with two decimals, while the inserted pieces use three
        // decimals and repeat F200.
        assertEquals("G0 X0 Y0 Z-0.80\n"
                + "G1 X1.000 Y0.000 Z-0.800 F200\n"
                + "G1 X2.000 Y0.000 Z-0.600 F200\n"
                + "G1 X3.000 Y0.000 Z-0.600 F200\n"
                + "G1 X4 Y0 Z-0.40 F200\n", planar.getUpdatedGCode());
    }

    @Test
    void zeroPaddedMovesOverPointsLeftOfTheOrigin() throws Exception {
        // The same relief, moved 4 mm to the left and written with G01.
        ProcessingResult relief = new GCodeProcessor().processGCode("G01 X-2 Y0 Z-1 F300\nG01 X0 Y0 Z-2\n",
                POINTS.replace("(0.0,", "(-4.0,").replace("(2.0,", "(-2.0,").replace("(4.0,", "(0.0,"));
        assertEquals("Relief", relief.getGcodeType());
        // The first and last lines keep the source's G01 text, while the inserted pieces are
        // written as G1.
        assertEquals("G01 X-2 Y0 Z-0.800 F300\n"
                + "G1 X-1.600 Y0.000 Z-1.000\n"
                + "G1 X-1.200 Y0.000 Z-1.200\n"
                + "G1 X-0.800 Y0.000 Z-1.200\n"
                + "G1 X-0.400 Y0.000 Z-1.400\n"
                + "G01 X0 Y0 Z-1.600\n", relief.getUpdatedGCode());
    }
}
