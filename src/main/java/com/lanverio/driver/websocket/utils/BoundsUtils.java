/*
 * Reads G-code files backwards to find either the last non-blank line or the last '; Bounds'
 * comment, turns a bounds declaration into the four corners of an axis-aligned rectangle, and
 * builds a short G-code program that traces that rectangle. A typical path is readBoundsLine, then
 * parseBounds, then generateBoundsGcode. The reading methods and parseBounds share normalizeLine,
 * so surrounding whitespace and a leading byte order mark are handled the same way in both.
 */
package com.lanverio.driver.websocket.utils;

import com.lanverio.core.uitils.GcodeHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.ReversedLinesFileReader;

public class BoundsUtils {
    /**
     * Matches any comment line that starts with Bounds as a whole word, with or without a colon,
     * so readBoundsLine can return a line such as '; Bounds 1 2 3 4' that parseBounds then rejects
     * for lacking the colon.
     */
    private static final Pattern BOUNDS_MARKER = Pattern.compile(
            "^;\\s*Bounds\\b.*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BOUNDS_DECLARATION = Pattern.compile(
            "^;\\s*Bounds\\s*:\\s*(.*)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * A plain decimal with an optional sign and exponent. It is checked after Double.parseDouble,
     * so forms that parser also accepts, such as a trailing d or f suffix or hexadecimal notation,
     * are still refused.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?");

    /**
     * Scans from the end of the file, so for typical files only the trailing part is read. Returns
     * an empty string when the file is empty or every line is blank.
     */
    public static String readLastLine(String filePath) throws IOException {
        try (ReversedLinesFileReader reader = reverseReader(filePath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = normalizeLine(line);
                if (!line.isEmpty()) {
                    return line;
                }
            }
            return "";
        }
    }

    /**
     * Returns the marker line closest to the end of the file, or null when there is none; the rest
     * of the line is not validated here.
     */
    public static String readBoundsLine(String filePath) throws IOException {
        try (ReversedLinesFileReader reader = reverseReader(filePath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = normalizeLine(line);
                if (BOUNDS_MARKER.matcher(line).matches()) {
                    return line;
                }
            }
            return null;
        }
    }

    private static ReversedLinesFileReader reverseReader(String filePath) throws IOException {
        return ReversedLinesFileReader.builder()
                .setPath(Path.of(filePath))
                .setCharset(StandardCharsets.UTF_8)
                .setBufferSize(8192)
                .get();
    }

    /**
     * Strips the BOM only when it comes first after trimming, then trims again in case whitespace
     * followed it.
     */
    private static String normalizeLine(String line) {
        String trimmed = line.strip();
        return trimmed.startsWith("\uFEFF") ? trimmed.substring(1).strip() : trimmed;
    }

    public static final class InvalidBoundsException extends IllegalArgumentException {
        /**
         * Short machine-readable code, either INVALID_BOUNDS_FORMAT or INVALID_BOUNDS_VALUES as
         * set in parseBounds, kept apart from the human-readable message.
         */
        private final String reason;

        private InvalidBoundsException(String reason, String message) {
            super(message);
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }
    }

    /**
     * Accepts either a full '; Bounds: ...' line or just the four numbers. Null or blank input
     * splits into a single empty token and fails the count check. Example: '; Bounds: 0 0 10 5'
     * yields {0,0},{10,0},{10,5},{0,5}, with the min corner first and then counterclockwise.
     */
    public static double[][] parseBounds(String boundsLine) {
        String values = boundsLine == null ? "" : normalizeLine(boundsLine);
        if (values.startsWith(";")) {
            Matcher declaration = BOUNDS_DECLARATION.matcher(values);
            if (!declaration.matches()) {
                throw new InvalidBoundsException("INVALID_BOUNDS_FORMAT",
                        "Expected '; Bounds: minX minY maxX maxY'");
            }
            values = declaration.group(1).strip();
        }

        String[] coordinates = values.split("\\s+");
        if (coordinates.length != 4) {
            throw new InvalidBoundsException("INVALID_BOUNDS_FORMAT",
                    "Expected exactly four bounds coordinates");
        }

        double[] parsed = new double[4];
        for (int i = 0; i < coordinates.length; i++) {
            try {
                parsed[i] = Double.parseDouble(coordinates[i]);
            } catch (NumberFormatException ex) {
                throw new InvalidBoundsException("INVALID_BOUNDS_FORMAT",
                        "Invalid coordinate: " + coordinates[i]);
            }
            // Runs before the format pattern, so 'NaN', 'Infinity' or an overflowing value such as
            // 1e999 is reported as INVALID_BOUNDS_VALUES rather than as a format error.
            if (!Double.isFinite(parsed[i])) {
                throw new InvalidBoundsException("INVALID_BOUNDS_VALUES",
                        "Bounds coordinates must be finite");
            }
            if (!NUMBER.matcher(coordinates[i]).matches()) {
                throw new InvalidBoundsException("INVALID_BOUNDS_FORMAT",
                        "Expected decimal coordinate: " + coordinates[i]);
            }
        }

        double minX = parsed[0];
        double minY = parsed[1];
        double maxX = parsed[2];
        double maxY = parsed[3];
        // Equal minimum and maximum pass, so a zero-width or zero-height rectangle is allowed.
        if (minX > maxX || minY > maxY) {
            throw new InvalidBoundsException("INVALID_BOUNDS_VALUES",
                    "Minimum bounds must not exceed maximum bounds");
        }

        return new double[][]{
                {minX, minY}, {maxX, minY}, {maxX, maxY}, {minX, maxY}
        };
    }

    /**
     * Expects the corner order produced by parseBounds, with at least four rows of two values
     * each. Coordinates are concatenated as Java doubles, so 10 is written as X10.0.
     */
    public static String[] generateBoundsGcode(double[][] bounds, GcodeHelper.DeviceType deviceType) {
        List<String> gcodeSegments = new ArrayList<>();
        
        // Selects millimetre units and absolute positioning, so every coordinate below is a
        // position in millimetres.
        gcodeSegments.add("G21 G90");
        
        if (deviceType == GcodeHelper.DeviceType.CNC) {
            // Lifts Z to 3.8 before any XY move; only CNC devices get this lift and the later Z
            // return.
            gcodeSegments.add("G0 Z3.8 F1000");
        }
        
        gcodeSegments.add("G0 X" + bounds[0][0] + " Y" + bounds[0][1] + " F500");
        gcodeSegments.add("G0 X" + bounds[1][0] + " Y" + bounds[1][1]);
        gcodeSegments.add("G0 X" + bounds[2][0] + " Y" + bounds[2][1]);
        gcodeSegments.add("G0 X" + bounds[3][0] + " Y" + bounds[3][1]);
        // Goes back to the first corner to close the outline.
        gcodeSegments.add("G0 X" + bounds[0][0] + " Y" + bounds[0][1]);
        
        if (deviceType == GcodeHelper.DeviceType.CNC) {
            // Both branches return to X0 Y0 and end with M2; CNC also lowers Z to 0 before ending.
            gcodeSegments.add("G0 X0 Y0");
            gcodeSegments.add("G0 Z0 F500");
            gcodeSegments.add("M2");
        } else {
            gcodeSegments.add("G0 X0 Y0");
            gcodeSegments.add("M2");
        }
        
        return gcodeSegments.toArray(new String[0]);
    }
}
