/*
 * Rewrites the Z values of G-code moves so the toolpath follows a surface given as a text list of
 * "(x, y, z)" points, and reports timings, lookup statistics and the XY bounds of the result.
 * processGCode parses the points, sizes and builds a SpatialHashGrid, benchmarks linear search
 * against the grid, then picks relief or planar rewriting by whether the G1 Z values vary. Both
 * rewrites walk the lines while tracking the last XY position, split long linear moves into
 * interpolated G1 lines, and get surface heights through findClosestPoint, which also updates the
 * shared PerformanceStats. The grid and stats live on the instance and are replaced or reset by
 * every processGCode call.
 */
package com.lanverio.driver.websocket.core;

import com.lanverio.driver.websocket.model.Point3D;
import com.lanverio.driver.websocket.utils.SpatialHashGrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GCodeProcessor {

    private static final double DEFAULT_CELL_SIZE = 1.0;

    /**
     * G1 Z values that differ from the first one by more than this mark the file as relief; Z-1.00
     * against Z-1.02 differs by 0.02, so it counts.
     */
    private static final double Z_VARIATION_THRESHOLD = 0.01;

    /**
     * XY moves longer than this are split into ceil(distance) segments; a 3.4-unit move gives 4
     * segments, so 3 lines are inserted before the endpoint.
     */
    private static final double SEGMENT_DISTANCE_THRESHOLD = 1.0;

    /**
     * Added to the nearest surface Z in planar mode, so a point at surface height 2.0 is written
     * as Z1.20.
     */
    private static final double PLANAR_Z_OFFSET = -0.8;

    /**
     * Nearest-point distances above this are counted in distanceWarningCount and printed.
     */
    private static final double MAX_DISTANCE_THRESHOLD = 5.0;

    /**
     * Each coordinate needs a decimal point and the separators must be exactly ", ", so "(1, 2,
     * 3)" or "(1.0,2.0,3.0)" are not matched and are skipped without any message.
     */
    private static final Pattern STL_POINT_PATTERN = Pattern.compile("\\((-?\\d+\\.\\d+), (-?\\d+\\.\\d+), (-?\\d+\\.\\d+)\\)");
    /**
     * Finds the first uppercase Z followed by a number; a lowercase z is not seen.
     */
    private static final Pattern Z_PATTERN = Pattern.compile("Z(-?\\d+\\.?\\d*)");
    private static final Pattern XY_PATTERN = Pattern.compile("[XY](-?\\d+\\.?\\d*)");
    /**
     * Unsigned, so a negative feed value is not picked up.
     */
    private static final Pattern F_PATTERN = Pattern.compile("F(\\d+\\.?\\d*)");

    /**
     * Reset at the start of each processGCode call and handed to the result as this same object,
     * so a returned result's stats change when the processor runs again.
     */
    private final PerformanceStats stats = new PerformanceStats();
    /**
     * Null until processGCode builds it; findClosestPoint falls back to a linear scan while it is
     * null.
     */
    private SpatialHashGrid spatialGrid;

    /**
     * The grid must exist before the benchmark and the rewrite, since both query it. Parse, grid
     * and process times are in nanoseconds; totalTime is in milliseconds and covers parsing, grid
     * build, benchmark and rewrite but not the bounds analysis.
     */
    public ProcessingResult processGCode(String gcodeText, String stlPointsText) throws Exception {
        stats.reset();
        long startTime = System.currentTimeMillis();

        long parseStartTime = System.nanoTime();
        List<Point3D> stlPoints = parseSTLPoints(stlPointsText);
        long parseTime = System.nanoTime() - parseStartTime;

        // An empty point list stops here, before any lookup; linearSearchFallback reads element 0
        // and depends on this.
        if (stlPoints.isEmpty()) {
            throw new Exception("No STL points found");
        }

        long gridBuildStartTime = System.nanoTime();
        double cellSize = calculateOptimalCellSize(stlPoints);

        spatialGrid = new SpatialHashGrid(stlPoints, cellSize);
        long gridBuildTime = System.nanoTime() - gridBuildStartTime;

        // The benchmark calls the grid and linear search directly, not through findClosestPoint,
        // so its lookups add nothing to totalQueries or the distance statistics.
        performBenchmarkTest(gcodeText, stlPoints);

        long processStartTime = System.nanoTime();
        boolean hasZVariation = checkZVariation(gcodeText);

        ProcessingResult result = new ProcessingResult();
        String finalUpdatedGCode = "";

        if (hasZVariation) {
            ProcessResult processResult = updateReliefGCodeZValues(gcodeText, stlPoints);
            result.setGcodeType("Relief");
            result.setUpdatedGCode(processResult.updatedGCode);
            result.setTotalLines(processResult.totalLines);
            result.setUpdatedLines(processResult.updatedLines);
            finalUpdatedGCode = processResult.updatedGCode;
        } else {
            ProcessResult processResult = updatePlanarGCodeZValues(gcodeText, stlPoints);
            result.setGcodeType("Planar");
            result.setUpdatedGCode(processResult.updatedGCode);
            result.setTotalLines(processResult.totalLines);
            result.setUpdatedLines(processResult.updatedLines);
            finalUpdatedGCode = processResult.updatedGCode;
        }

        long processTime = System.nanoTime() - processStartTime;
        long totalTime = System.currentTimeMillis() - startTime;

        // Bounds are measured on the rewritten G-code, so they reflect the new Z values and any
        // inserted lines.
        ProcessingResult.GCodeBounds bounds = analyzeGCodeBounds(finalUpdatedGCode);

        result.setStlPointCount(stlPoints.size());
        result.setGridCellSize(cellSize);
        result.setGridCellCount(spatialGrid.getGridCellCount());
        result.setParseTime(parseTime);
        result.setGridBuildTime(gridBuildTime);
        result.setProcessTime(processTime);
        result.setTotalTime(totalTime);
        result.setPerformanceStats(stats);
        result.setGCodeBounds(bounds);

        return result;
    }

    /**
     * Scans the whole text for point triples, wherever they appear; text with no match returns an
     * empty list rather than failing.
     */
    public List<Point3D> parseSTLPoints(String stlPointsText) {
        List<Point3D> points = new ArrayList<>();
        Matcher matcher = STL_POINT_PATTERN.matcher(stlPointsText);

        while (matcher.find()) {
            try {
                double x = Double.parseDouble(matcher.group(1));
                double y = Double.parseDouble(matcher.group(2));
                double z = Double.parseDouble(matcher.group(3));

                points.add(new Point3D(x, y, z));
            } catch (NumberFormatException e) {
                System.err.println("Error parsing point: " + matcher.group(0));
            }
        }

        return points;
    }

    // A G-code file counts as relief when its G1 moves use more than one Z level
    private boolean checkZVariation(String gcodeText) {
        List<Double> zValues = new ArrayList<>();
        String[] lines = gcodeText.split("\n");

        for (String line : lines) {
            if (isLinearMove(line)) {
                Matcher matcher = Z_PATTERN.matcher(line);
                if (matcher.find()) {
                    try {
                        double z = Double.parseDouble(matcher.group(1));
                        zValues.add(z);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        if (zValues.size() < 2) {
            return false;
        }

        double firstZ = zValues.get(0);
        for (double z : zValues) {
            if (Math.abs(z - firstZ) > Z_VARIATION_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    // Times linear search against the spatial grid on the queries the real run will issue
    private void performBenchmarkTest(String gcodeText, List<Point3D> stlPoints) {
        // The query set matches what the planar rewrite issues, interpolated points included, so
        // the timing reflects that real workload.
        List<Point2D> actualQueryPoints = preAnalyzeGCodeQueries(gcodeText);

        if (actualQueryPoints.isEmpty()) {
            return;
        }

        long linearStartTime = System.nanoTime();
        for (Point2D query : actualQueryPoints) {
            linearSearchFallback(query.x, query.y, stlPoints);
        }
        long linearTotalTime = System.nanoTime() - linearStartTime;

        long gridStartTime = System.nanoTime();
        for (Point2D query : actualQueryPoints) {
            spatialGrid.findClosestPoint(query.x, query.y);
        }
        long gridTotalTime = System.nanoTime() - gridStartTime;

        stats.benchmarkQueries = actualQueryPoints.size();
        stats.linearSearchTime = linearTotalTime;
        stats.gridSearchTime = gridTotalTime;
        // Averages are nanoseconds per query; the ratio is left at 0 when the grid time is 0 to
        // avoid dividing by zero.
        stats.linearAvgTime = (double) linearTotalTime / actualQueryPoints.size();
        stats.gridAvgTime = (double) gridTotalTime / actualQueryPoints.size();
        stats.speedupRatio = gridTotalTime > 0 ? (double) linearTotalTime / gridTotalTime : 0;
    }

    /**
     * Follows the same walk as the planar rewrite: G0 and G1 endpoints are queried, only linear
     * moves are subdivided, and lines lacking X or Y are skipped without moving the current
     * position. The first qualifying move is never split because no start position is known yet.
     */
    private List<Point2D> preAnalyzeGCodeQueries(String gcodeText) {
        List<Point2D> queryPoints = new ArrayList<>();
        String[] lines = gcodeText.split("\n");

        double currentX = 0, currentY = 0;
        boolean hasPosition = false;

        for (String line : lines) {
            if (line.trim().startsWith("G0") || line.trim().startsWith("G1")) {
                double targetX = extractValue(line, 'X');
                double targetY = extractValue(line, 'Y');

                if (Double.isNaN(targetX) || Double.isNaN(targetY)) continue;

                if (hasPosition) {
                    double distance = Math.sqrt(Math.pow(targetX - currentX, 2) + Math.pow(targetY - currentY, 2));

                    if (distance > SEGMENT_DISTANCE_THRESHOLD && isLinearMove(line)) {
                        // Inner points use ratios 1/segments up to (segments-1)/segments; a
                        // 2.5-unit move gives 3 segments, queries at 1/3 and 2/3, then the
                        // endpoint below.
                        int segments = (int) Math.ceil(distance);
                        for (int i = 1; i < segments; i++) {
                            double ratio = (double) i / segments;
                            double interpX = currentX + (targetX - currentX) * ratio;
                            double interpY = currentY + (targetY - currentY) * ratio;
                            queryPoints.add(new Point2D(interpX, interpY));
                        }
                    }
                }

                queryPoints.add(new Point2D(targetX, targetY));
                currentX = targetX;
                currentY = targetY;
                hasPosition = true;
            }
        }

        return queryPoints;
    }

    // Cell size is twice the average nearest-neighbour distance of a sample of points
    private double calculateOptimalCellSize(List<Point3D> points) {
        if (points.size() < 2) return DEFAULT_CELL_SIZE;

        double totalDistance = 0;
        int sampleCount = Math.min(100, points.size());

        for (int i = 0; i < sampleCount; i++) {
            Point3D p1 = points.get(i);
            double minDist = Double.MAX_VALUE;

            for (int j = 0; j < points.size(); j++) {
                if (i != j) {
                    Point3D p2 = points.get(j);
                    double dist = distance(p1.x, p1.y, p2.x, p2.y);
                    if (dist < minDist) minDist = dist;
                }
            }
            totalDistance += minDist;
        }

        double avgDistance = totalDistance / sampleCount;
        return Math.max(0.5, avgDistance * 2);
    }

    /**
     * Every G0/G1 line with both X and Y gets Z set to the nearest surface Z plus PLANAR_Z_OFFSET,
     * written with two decimals; inserted lines are always G1 with three-decimal X, Y and Z plus
     * the original feed. Lines lacking X or Y pass through unchanged and do not move the position.
     * totalLines counts input lines, updatedLines counts rewritten and inserted lines, and the
     * output always ends with a newline.
     */
    private ProcessResult updatePlanarGCodeZValues(String gcodeText, List<Point3D> stlPoints) {
        List<String> lines = new ArrayList<>();
        for (String line : gcodeText.split("\n")) {
            lines.add(line);
        }

        List<String> result = new ArrayList<>();
        int updatedLines = 0;

        double currentX = 0, currentY = 0;
        boolean hasPosition = false;

        for (String line : lines) {
            if (line.trim().startsWith("G0") || line.trim().startsWith("G1")) {
                double targetX = extractValue(line, 'X');
                double targetY = extractValue(line, 'Y');

                if (Double.isNaN(targetX) || Double.isNaN(targetY)) {
                    result.add(line);
                    continue;
                }

                if (hasPosition) {
                    double distance = Math.sqrt(Math.pow(targetX - currentX, 2) + Math.pow(targetY - currentY, 2));

                    // Long cutting moves are split into roughly 1-unit steps that follow the surface
                    if (distance > SEGMENT_DISTANCE_THRESHOLD && isLinearMove(line)) {
                        int segments = (int) Math.ceil(distance);
                        // The feed word from the original line is repeated on each inserted line,
                        // so every piece keeps the same F.
                        String feedRate = extractFeedRate(line);

                        for (int i = 1; i < segments; i++) {
                            double ratio = (double) i / segments;
                            double interpX = currentX + (targetX - currentX) * ratio;
                            double interpY = currentY + (targetY - currentY) * ratio;

                            Point3D pointZ = findClosestPoint(interpX, interpY, stlPoints);

                            String newLine = "G1";
                            newLine += String.format(Locale.ROOT, " X%.3f Y%.3f Z%.3f", interpX, interpY, pointZ.z + PLANAR_Z_OFFSET);

                            if (!feedRate.isEmpty()) newLine += feedRate;

                            result.add(newLine);
                            updatedLines++;
                        }
                    }
                }

                // Endpoints of G0 rapids are also moved onto the surface, not only G1 cuts.
                Point3D pointZ = findClosestPoint(targetX, targetY, stlPoints);

                String updatedLine = replacePlanarZValue(line, pointZ.z + PLANAR_Z_OFFSET);
                result.add(updatedLine);
                updatedLines++;

                currentX = targetX;
                currentY = targetY;
                hasPosition = true;
            } else {
                result.add(line);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String line : result) {
            sb.append(line).append("\n");
        }

        return new ProcessResult(sb.toString(), lines.size(), updatedLines);
    }

    /**
     * Splitting starts only once a position and a Z have been seen, and only on linear moves. A Z
     * change forces at least 5 segments: a 0.3-unit move from Z0 to Z-1 gives max(1, 5) = 5,
     * inserting 4 lines at depths 0.2 to 0.8. A 0.8-unit move with no Z change is left whole.
     * Lines without a Z word are copied unchanged and keep the previous currentZ.
     */
    private ProcessResult updateReliefGCodeZValues(String gcodeText, List<Point3D> stlPoints) {
        List<String> lines = new ArrayList<>();
        for (String line : gcodeText.split("\n")) {
            lines.add(line);
        }

        List<String> result = new ArrayList<>();
        int updatedLines = 0;

        double currentX = 0, currentY = 0, currentZ = 0;
        boolean hasPosition = false;
        boolean hasZ = false;

        for (String line : lines) {
            if (line.trim().startsWith("G0") || line.trim().startsWith("G1")) {
                double targetX = extractValue(line, 'X');
                double targetY = extractValue(line, 'Y');
                double targetZ = extractValue(line, 'Z');

                boolean hasTargetZ = !Double.isNaN(targetZ);

                if (Double.isNaN(targetX) || Double.isNaN(targetY)) {
                    result.add(line);
                    continue;
                }

                if (hasPosition && hasZ && isLinearMove(line)) {
                    double endZ = hasTargetZ ? targetZ : currentZ;

                    // A Z difference of 0.001 or less counts as no change, so rounding noise does
                    // not force the 5-segment split.
                    boolean zChanged = Math.abs(endZ - currentZ) > 0.001;
                    double distance = Math.sqrt(Math.pow(targetX - currentX, 2) + Math.pow(targetY - currentY, 2));

                    if (zChanged || distance > SEGMENT_DISTANCE_THRESHOLD) {
                        int segments = Math.max((int) Math.ceil(distance), zChanged ? 5 : 1);
                        String feedRate = extractFeedRate(line);

                        for (int j = 1; j < segments; j++) {
                            double ratio = (double) j / segments;
                            double interpX = currentX + (targetX - currentX) * ratio;
                            double interpY = currentY + (targetY - currentY) * ratio;
                            double interpZ = currentZ + (endZ - currentZ) * ratio;

                            Point3D stlPoint = findClosestPoint(interpX, interpY, stlPoints);

                            // The original Z is treated as a depth below the surface
                            double finalZ = stlPoint.z - Math.abs(interpZ);

                            String newLine = "G1";
                            newLine += String.format(Locale.ROOT, " X%.3f Y%.3f Z%.3f", interpX, interpY, finalZ);
                            if (!feedRate.isEmpty()) newLine += feedRate;

                            result.add(newLine);
                            updatedLines++;
                        }
                    }
                }

                // Only lines that carry a Z are rewritten; an XY-only line keeps its text even
                // though it may have been subdivided above.
                if (hasTargetZ) {
                    Point3D stlPoint = findClosestPoint(targetX, targetY, stlPoints);
                    double finalZ = stlPoint.z - Math.abs(targetZ);

                    String updatedLine = replaceZValue(line, finalZ);
                    result.add(updatedLine);
                    updatedLines++;
                } else {
                    result.add(line);
                }

                currentX = targetX;
                currentY = targetY;
                if (hasTargetZ) {
                    currentZ = targetZ;
                    hasZ = true;
                }

                hasPosition = true;
            } else {
                result.add(line);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String line : result) {
            sb.append(line).append("\n");
        }

        return new ProcessResult(sb.toString(), lines.size(), updatedLines);
    }

    /**
     * Every rewrite lookup passes through here, so totalQueries, the grid or linear counters and
     * the distance statistics cover exactly the queries issued while rewriting.
     */
    private Point3D findClosestPoint(double x, double y, List<Point3D> points) {
        stats.totalQueries++;

        Point3D closestPoint;

        if (spatialGrid == null) {
            stats.linearQueries++;
            closestPoint = linearSearchFallback(x, y, points);
        } else {
            stats.gridQueries++;
            closestPoint = spatialGrid.findClosestPoint(x, y);
        }

        double actualDistance = distance(x, y, closestPoint.x, closestPoint.y);

        checkDistanceAndWarn(x, y, closestPoint, actualDistance);

        return closestPoint;
    }

    private void checkDistanceAndWarn(double queryX, double queryY, Point3D closestPoint, double distance) {
        stats.maxDistanceFound = Math.max(stats.maxDistanceFound, distance);

        // Running mean over all queries so far
        if (stats.totalQueries > 0) {
            // totalQueries has already been incremented by findClosestPoint; with a mean of 2 over
            // 3 queries and a new distance of 6, the mean becomes (2*3 + 6) / 4 = 3.
            stats.avgDistanceFound = (stats.avgDistanceFound * (stats.totalQueries - 1) + distance) / stats.totalQueries;
        }

        if (distance > MAX_DISTANCE_THRESHOLD) {
            stats.distanceWarningCount++;

            System.out.printf("WARNING: Large distance found! Query point (%.3f, %.3f) -> Closest STL point (%.3f, %.3f), Distance: %.3f%n",
                    queryX, queryY, closestPoint.x, closestPoint.y, distance);
        }
    }

    /**
     * Starts from the first point and replaces it only on a strictly smaller distance, so ties
     * keep the earliest point. Needs a non-empty list.
     */
    private Point3D linearSearchFallback(double x, double y, List<Point3D> points) {
        Point3D closest = points.get(0);
        double minDistance = distance(x, y, closest.x, closest.y);

        for (Point3D point : points) {
            double dist = distance(x, y, point.x, point.y);
            if (dist < minDistance) {
                minDistance = dist;
                closest = point;
            }
        }

        return closest;
    }

    /**
     * Compiles a pattern on every call and takes the first uppercase letter followed by a number
     * anywhere in the line, including inside comments. NaN means the word is absent, which callers
     * use to skip or pass the line through.
     */
    private double extractValue(String line, char param) {
        Pattern pattern = Pattern.compile(param + "(-?\\d+\\.?\\d*)");
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group(1));
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    private String extractFeedRate(String line) {
        Matcher matcher = F_PATTERN.matcher(line);
        if (matcher.find()) {
            // The leading space lets callers append the result straight after a Z value.
            return " F" + matcher.group(1);
        }
        return "";
    }

    /**
     * Only G1 and G01 count as cutting moves; G0 rapids are never subdivided.
     */
    private static boolean isLinearMove(String line) {
        String trimmed = line.trim();
        return trimmed.startsWith("G1") || trimmed.startsWith("G01");
    }

    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * Replaces just the number of the first Z word, keeping the letter and the rest of the line,
     * with two decimals: "G1 X1 Y2 Z0.5 F100" with -0.8 gives "G1 X1 Y2 Z-0.80 F100". Without a Z,
     * "G0 X1 Y2 F300" becomes "G0 X1 Y2 Z-0.80 F300", or the Z goes at the end when there is no X
     * or Y word.
     */
    private String replacePlanarZValue(String line, double newZ) {
        Matcher zMatcher = Z_PATTERN.matcher(line);
        if (zMatcher.find()) {
            return line.substring(0, zMatcher.start(1)) +
                    String.format(Locale.ROOT, "%.2f", newZ) +
                    line.substring(zMatcher.end(1));
        } else {
            // No Z word: insert one after the last X/Y word
            int insertPos = line.length();
            Matcher xyMatcher = XY_PATTERN.matcher(line);
            while (xyMatcher.find()) {
                insertPos = xyMatcher.end();
            }
            return line.substring(0, insertPos) +
                    " Z" + String.format(Locale.ROOT, "%.2f", newZ) +
                    line.substring(insertPos);
        }
    }

    /**
     * Same replacement and insertion as replacePlanarZValue, but with three decimals to match the
     * interpolated relief lines.
     */
    private String replaceZValue(String line, double newZ) {
        Matcher zMatcher = Z_PATTERN.matcher(line);
        if (zMatcher.find()) {
            return line.substring(0, zMatcher.start(1)) +
                    String.format(Locale.ROOT, "%.3f", newZ) +
                    line.substring(zMatcher.end(1));
        } else {
            int insertPos = line.length();
            Matcher xyMatcher = XY_PATTERN.matcher(line);
            while (xyMatcher.find()) {
                insertPos = xyMatcher.end();
            }
            return line.substring(0, insertPos) +
                    " Z" + String.format(Locale.ROOT, "%.3f", newZ) +
                    line.substring(insertPos);
        }
    }

    /**
     * Lines are uppercased and only G0/G1 lines carrying all of X, Y and Z are recorded. X and Y
     * extremes give the bounding box; each corner's Z is taken from the recorded point nearest
     * that corner, found by a linear scan. Relief lines without a Z word are left out.
     */
    private ProcessingResult.GCodeBounds analyzeGCodeBounds(String updatedGCode) {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

        List<Point3D> allPoints = new ArrayList<>();

        String[] lines = updatedGCode.split("\n");
        for (String line : lines) {
            line = line.trim().toUpperCase();

            if (line.startsWith("G0") || line.startsWith("G1")) {
                Double x = extractCoordinate(line, 'X');
                Double y = extractCoordinate(line, 'Y');
                Double z = extractCoordinate(line, 'Z');

                if (x != null && y != null && z != null) {
                    allPoints.add(new Point3D(x, y, z));
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }

        // minX still at its start value means no line qualified, so all bounds and corner heights
        // are reported as 0.
        if (minX == Double.MAX_VALUE) {
            return new ProcessingResult.GCodeBounds(0, 0, 0, 0, 0, 0, 0, 0);
        }

        double minXMinYZ = findClosestZ(allPoints, minX, minY);
        double minXMaxYZ = findClosestZ(allPoints, minX, maxY);
        double maxXMinYZ = findClosestZ(allPoints, maxX, minY);
        double maxXMaxYZ = findClosestZ(allPoints, maxX, maxY);

        return new ProcessingResult.GCodeBounds(minX, maxX, minY, maxY, minXMinYZ, minXMaxYZ, maxXMinYZ, maxXMaxYZ);
    }

    private double findClosestZ(List<Point3D> points, double targetX, double targetY) {
        if (points.isEmpty()) return 0.0;

        // Ties keep the first point found at the smallest distance.
        double closestZ = points.get(0).z;
        double minDistance = Double.MAX_VALUE;

        for (Point3D point : points) {
            double distance = Math.sqrt(Math.pow(point.x - targetX, 2) + Math.pow(point.y - targetY, 2));
            if (distance < minDistance) {
                minDistance = distance;
                closestZ = point.z;
            }
        }

        return closestZ;
    }

    private Double extractCoordinate(String line, char axis) {
        // Unlike extractValue, this accepts a leading plus sign and numbers such as ".5", and
        // returns null instead of NaN when the axis is absent.
        Pattern pattern = Pattern.compile(axis + "([+-]?\\d*\\.?\\d+)");
        Matcher matcher = pattern.matcher(line);

        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * XY query position used only to collect benchmark queries.
     */
    private static class Point2D {
        double x, y;

        Point2D(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Carries one rewrite's output text, input line count and count of rewritten plus inserted
     * lines back to processGCode.
     */
    private static class ProcessResult {
        String updatedGCode;
        int totalLines;
        int updatedLines;

        public ProcessResult(String updatedGCode, int totalLines, int updatedLines) {
            this.updatedGCode = updatedGCode;
            this.totalLines = totalLines;
            this.updatedLines = updatedLines;
        }
    }

    /**
     * Times are in nanoseconds. benchmarkQueries counts benchmark lookups only, while
     * totalQueries, gridQueries and linearQueries count rewrite lookups.
     */
    public static class PerformanceStats {
        public long linearSearchTime, gridSearchTime;
        public double linearAvgTime, gridAvgTime, speedupRatio;
        public int benchmarkQueries, totalQueries, gridQueries, linearQueries;

        public int distanceWarningCount = 0;
        public double maxDistanceFound = 0.0;
        public double avgDistanceFound = 0.0;

        void reset() {
            linearSearchTime = gridSearchTime = 0;
            linearAvgTime = gridAvgTime = speedupRatio = 0;
            benchmarkQueries = totalQueries = gridQueries = linearQueries = 0;
            distanceWarningCount = 0;
            maxDistanceFound = 0.0;
            avgDistanceFound = 0.0;
        }
    }
}
