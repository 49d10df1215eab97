/*
 * Replays a G-code program from its first line through a target line to find the modal state and
 * the last commanded X, Y, Z position, starting from the origin and a fresh ModalState. Both entry
 * points pass each line to processLine. processLine strips comments, splits out letter-number
 * words, refuses codes the model cannot follow, updates the ModalState and leaves the new position
 * in its temp fields for the loop to read back. Lines are counted from 1, blank and comment lines
 * included, so a target of zero or less returns the origin.
 */
package com.lanverio.core.resume;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simplified G-code interpreter specifically designed to simulate the modal state
 * of a machine from G-code file start up to a specific line.
 */
public class GcodeExecutionModel {

    /**
     * Pairs the final position array, indexed X, Y, Z, with the modal state object that the replay
     * updated.
     */
    public static class ExecutionResult {
        private final double[] endpoint;
        private final ModalState modalState;

        public ExecutionResult(double[] endpoint, ModalState modalState) {
            this.endpoint = endpoint;
            this.modalState = modalState;
        }

        public double[] getEndpoint() {
            return endpoint;
        }

        public ModalState getModalState() {
            return modalState;
        }
    }

    /**
     * Matches a letter, optional spaces and a signed decimal such as X-1.5, Y.5, Z3. or G 21;
     * exponents are not matched. Input is upper-cased first, so lowercase words match too.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("([A-Z])\\s*([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))");

    public static ExecutionResult evaluateUpToLine(File gcodeFile, int targetLine) throws IOException {
        // An UnsupportedGcodeException from a refused line propagates to the caller, and
        // try-with-resources still closes the reader.
        try (BufferedReader reader = new BufferedReader(new FileReader(gcodeFile))) {
            return evaluate(reader, targetLine);
        }
    }

    public static ExecutionResult evaluateUpToLine(List<String> commands, int targetLine) {
        double x = 0, y = 0, z = 0;
        ModalState modal = new ModalState();
        int currentLine = 1;

        for (String command : commands) {
            // With targetLine 3, elements one to three are processed and the loop breaks before
            // the fourth.
            if (currentLine > targetLine) break;
            // A new array carries the current position in. processLine writes its result to the
            // modal temp fields rather than returning it.
            processLine(command, modal, new double[]{x, y, z});
            x = modal.getTempX();
            y = modal.getTempY();
            z = modal.getTempZ();
            currentLine++;
        }
        return new ExecutionResult(new double[]{x, y, z}, modal);
    }

    private static ExecutionResult evaluate(BufferedReader reader, int targetLine) throws IOException {
        double x = 0, y = 0, z = 0;
        ModalState modal = new ModalState();
        int currentLine = 1;
        String line;

        // readLine runs before the count check, so one line past the target is read and then
        // discarded.
        while ((line = reader.readLine()) != null && currentLine <= targetLine) {
            processLine(line, modal, new double[]{x, y, z});
            x = modal.getTempX();
            y = modal.getTempY();
            z = modal.getTempZ();
            currentLine++;
        }

        return new ExecutionResult(new double[]{x, y, z}, modal);
    }

    // Applies one line to the modal state and stores the resulting position in its temp fields
    private static void processLine(String command, ModalState modal, double[] currentPos) {
        // Strip comments
        int commentIndex = command.indexOf(';');
        // Everything after the first semicolon is dropped, even a semicolon inside parentheses.
        if (commentIndex != -1) {
            command = command.substring(0, commentIndex);
        }

        // Strip parentheses comments
        int parenIndex = command.indexOf('(');
        // Each parenthesised pair is cut out and the text rejoined, so "G1 (a) X5" becomes "G1
        // X5". An unclosed "(" drops the rest of the line.
        while (parenIndex != -1) {
            int closeParen = command.indexOf(')', parenIndex);
            if (closeParen != -1) {
                command = command.substring(0, parenIndex) + command.substring(closeParen + 1);
            } else {
                command = command.substring(0, parenIndex);
            }
            parenIndex = command.indexOf('(');
        }

        command = command.trim();
        // A line left empty keeps the previous position, because the caller reads the temp fields
        // back after every line.
        if (command.isEmpty()) {
            modal.setTempX(currentPos[0]);
            modal.setTempY(currentPos[1]);
            modal.setTempZ(currentPos[2]);
            return;
        }

        // Tokenize
        Map<Character, List<Double>> tokens = tokenize(command);

        // 1. Check for unsupported G-codes
        checkUnsupported(tokens);

        // 2. Update modal state
        if (tokens.containsKey('G')) {
            // G words on one line are applied in order, and values are rounded, so G90.1 acts as
            // G90; only an exact G91 is refused, so G91.1 passes. Codes not listed here, including
            // motion codes, leave the modal state unchanged.
            for (double gVal : tokens.get('G')) {
                int g = (int) Math.round(gVal);
                if (g == 20) modal.setUnits("G20");
                else if (g == 21) modal.setUnits("G21");
                else if (g == 90) modal.setDistanceMode("G90");
                else if (gVal == 91) throw new UnsupportedGcodeException("G91 (Relative mode) is not supported for resume.");
                else if (g == 17) modal.setPlane("G17");
                else if (g == 18) modal.setPlane("G18");
                else if (g == 19) modal.setPlane("G19");
                else if (g == 94) modal.setFeedMode("G94");
                else if (g >= 54 && g <= 59) modal.setWorkCoord("G" + g);
            }
        }

        // M words are rounded the same way as G words; any other value leaves the spindle and
        // coolant state unchanged.
        if (tokens.containsKey('M')) {
            for (double mVal : tokens.get('M')) {
                int m = (int) Math.round(mVal);
                if (m == 3) modal.setSpindle("M3");
                else if (m == 4) modal.setSpindle("M4");
                else if (m == 5) modal.setSpindle("M5");
                else if (m == 7) modal.setCoolant("M7");
                else if (m == 8) modal.setCoolant("M8");
                else if (m == 9) modal.setCoolant("M9");
            }
        }

        // When a line has several F or S words, the last one wins, so "F100 F200" stores 200.
        if (tokens.containsKey('F')) {
            modal.setFeed(tokens.get('F').get(tokens.get('F').size() - 1));
        }
        if (tokens.containsKey('S')) {
            modal.setSpindleSpeed(tokens.get('S').get(tokens.get('S').size() - 1));
        }

        // 3. Update target coordinates
        double nextX = currentPos[0], nextY = currentPos[1], nextZ = currentPos[2];
        // Coordinates are taken as absolute because G91 is refused, and they stay in the file's
        // units without conversion between G20 and G21. An axis not mentioned keeps its current
        // value.
        if (tokens.containsKey('X')) nextX = tokens.get('X').get(tokens.get('X').size() - 1);
        if (tokens.containsKey('Y')) nextY = tokens.get('Y').get(tokens.get('Y').size() - 1);
        if (tokens.containsKey('Z')) nextZ = tokens.get('Z').get(tokens.get('Z').size() - 1);

        modal.setTempX(nextX);
        modal.setTempY(nextY);
        modal.setTempZ(nextZ);
    }

    /**
     * Runs before any modal update, so a refused line changes nothing. Values are compared
     * exactly, so G43 is refused while G43.1 passes, and G10 is refused whatever its L word.
     */
    private static void checkUnsupported(Map<Character, List<Double>> tokens) {
        if (tokens.containsKey('G')) {
            for (double g : tokens.get('G')) {
                if (g == 41 || g == 42 || g == 43 || g == 49) {
                    throw new UnsupportedGcodeException("Cutter radius/length compensation (G41/G42/G43/G49) is not supported.");
                }
                if (g == 28.1 || g == 30.1) {
                    throw new UnsupportedGcodeException("G28.1/G30.1 is not supported.");
                }
                if (g == 10) {
                    throw new UnsupportedGcodeException("G10 L2/L20 (Set work coordinate) is not supported.");
                }
            }
        }
    }

    private static Map<Character, List<Double>> tokenize(String command) {
        // Values are grouped per letter in the order they appear. The HashMap's ordering between
        // letters does not matter, because callers look each letter up directly.
        Map<Character, List<Double>> tokens = new HashMap<>();
        Matcher matcher = TOKEN_PATTERN.matcher(command.toUpperCase());
        while (matcher.find()) {
            char letter = matcher.group(1).charAt(0);
            double value = Double.parseDouble(matcher.group(2));
            tokens.computeIfAbsent(letter, k -> new ArrayList<>()).add(value);
        }
        return tokens;
    }
}
