/*
 * Checks that leveling follows a known surface. The test samples a height function into a mesh
 * with PointsWithFourPointPlane or PointsWithSpline and levels a fixed G-code with
 * GCodeAutoLevelingService. It then reads every "G1 X Y Z" move in the output and requires its Z
 * to equal the original -0.5 plus the surface height at that X and Y. A third test checks that
 * arcs and spindle words pass through. It also shows coordinates rewritten with three decimals and
 * the feed carried onto the arcs.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.driver.websocket.utils.PointsWithSpline;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The leveled Z follows the probed surface: a tilted plane from four corners (PLANAR, whose grid
 * must stay evenly spaced for the interpolator) and a curved surface from a probe grid (CURVED).
 */
class GCodeAutoLevelingServiceTest {
    /**
     * Only moves that carry X, Y and Z in that order are captured, so the checks in assertFollows
     * see only those moves.
     */
    private static final Pattern MOVE = Pattern.compile("G1 X([-\\d.]+) Y([-\\d.]+) Z([-\\d.]+)");

    /** Engraving at Z-0.5 along the edges and the middle of a 54 x 32 area; the cuts keep the plunge's Z. */
    private static final String GCODE = """
            G21
            G90
            G0 Z5
            G0 X0 Y0
            G1 Z-0.5 F300
            G1 X54 F800
            G1 Y32
            G1 X0 Y32 Z-0.5
            G1 Y16
            G1 X54
            G0 Z5
            M5
            """;

    @Test
    void planeFromFourCornersWhoseFarSidesAreOffTheInterval() {
        // Rises 0.02 per mm in X and falls 0.01 per mm in Y: the corners sit at 0, 1.08, 0.76 and
        // -0.32.
        DoubleBinaryOperator plane = (x, y) -> 0.02 * x - 0.01 * y;
        Coordinate[] corners = {
                new Coordinate(0, 0, plane.applyAsDouble(0, 0)), new Coordinate(54, 0, plane.applyAsDouble(54, 0)),
                new Coordinate(54, 32, plane.applyAsDouble(54, 32)), new Coordinate(0, 32, plane.applyAsDouble(0, 32))};
        // If the last two arguments are the spacing, the far sides at 54 and 32 fall between
        // multiples of 10, which is the case the test name describes.
        List<Coordinate> grid = PointsWithFourPointPlane.generatePointsFromFourPoints(corners, 54, 32, 10, 10);
        assertFollows(plane, new GCodeAutoLevelingService().applyAutoLeveling(GCODE, grid), 0.03);
    }

    @Test
    void curvedSurfaceFromAProbeGrid() {
        // Zero at the centre (27,16), rising to 0.0005·(27²+16²) ≈ 0.49 at the corners.
        DoubleBinaryOperator bowl = (x, y) -> 0.0005 * ((x - 27) * (x - 27) + (y - 16) * (y - 16));
        List<Coordinate> probes = new ArrayList<>();
        // Probes every 9 mm in X (7 columns) and every 8 mm in Y (5 rows), 35 points covering the
        // whole 54 × 32 area.
        for (double y = 0; y <= 32; y += 8) {
            for (double x = 0; x <= 54; x += 9) {
                probes.add(new Coordinate(x, y, bowl.applyAsDouble(x, y)));
            }
        }
        List<Coordinate> mesh = PointsWithSpline.generateDensePoints(probes.toArray(new Coordinate[0]), 54, 32, 2, 2);
        // The tolerance is looser than the plane's 0.03 because the spline mesh only approximates
        // the quadratic between probes.
        assertFollows(bowl, new GCodeAutoLevelingService().applyAutoLeveling(GCODE, mesh), 0.05);
    }

    @Test
    void arcsKeepTheirCentresAndTheSpindleItsSpeed() {
        DoubleBinaryOperator plane = (x, y) -> 0.01 * x;
        Coordinate[] corners = {
                new Coordinate(0, 0, 0), new Coordinate(20, 0, plane.applyAsDouble(20, 0)),
                new Coordinate(20, 20, plane.applyAsDouble(20, 20)), new Coordinate(0, 20, 0)};
        List<Coordinate> grid = PointsWithFourPointPlane.generatePointsFromFourPoints(corners, 20, 20, 10, 10);
        // Every expected Z lies at X0, where the plane is 0, so those Z values come out unchanged;
        // the G2 had no Z and gets none added, and each missing X or Y is filled from the current
        // position.
        String leveled = new GCodeAutoLevelingService().applyAutoLeveling(
                "G0 X0 Y10 Z3\nG1 Z-0.5 F300 S1000\nG2 X20 Y10 I10 J0\nG3 X0 Y10 Z-0.5 I-10 J0\nM5\n", grid);
        assertEquals(List.of("G0 X0.000 Y10.000 Z3.000", "G1 X0.000 Y10.000 Z-0.500 F300 S1000",
                        "G2 X20.000 Y10.000 F300 I10 J0", "G3 X0.000 Y10.000 Z-0.500 F300 I-10 J0", "M5"),
                leveled.lines().filter(line -> !line.isBlank() && !line.startsWith(";")).toList());
    }

    private static void assertFollows(DoubleBinaryOperator surface, String leveled, double tolerance) {
        Matcher m = MOVE.matcher(leveled);
        int cuts = 0;
        while (m.find()) {
            double x = Double.parseDouble(m.group(1));
            double y = Double.parseDouble(m.group(2));
            double z = Double.parseDouble(m.group(3));
            // The expected Z is the cut depth of -0.5 plus the surface height at the move's X and
            // Y.
            assertEquals(-0.5 + surface.applyAsDouble(x, y), z, tolerance, "Z at X" + x + " Y" + y);
            cuts++;
        }
        // The 0.5 mm subdivision of the 210 mm path.
        assertTrue(cuts > 400, "cuts: " + cuts);
    }
}
