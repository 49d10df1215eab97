/*
 * Sends a coordinate-filled command to a controller and reads the reply, either to check that a
 * save was acknowledged or to read a work position back and compare it with the expected one.
 * Every controller call goes through send, which registers a temporary listener, sends the command
 * immediately and waits on a latch until that command completes, fails or times out. It then
 * removes the listener. send gathers raw output and error messages into a deduplicated snapshot,
 * and parseWpos and isSaveSupportedResponse turn that snapshot into a position or a yes/no answer.
 */
package com.lanverio.core.resume;

import com.lanverio.core.enums.ControlState;
import com.lanverio.core.interfaces.IController;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HardwareCheckpointService {
    private static final Logger logger = LoggerFactory.getLogger(HardwareCheckpointService.class);
    /**
     * Matches an optional sign with digits and an optional fraction, or a fraction with a leading
     * dot, such as "+12.25", "-1." or ".5". Exponents are not accepted.
     */
    private static final String NUMBER = "([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))";
    /**
     * Tried in this order on each line, and the first match wins:
     * "RCP:WPOS:/COORD:/COORDINATE:x,y,z" and "RCP:x,y,z", bare or in brackets, then a
     * "WPOS:x,y,z" field inside a status report delimited by '|', '<' or '>'.
     */
    private static final Pattern [] WPOS = {
        Pattern.compile("(?:^|\\[)RCP:(?:WPOS|COORD|COORDINATE):\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + "(?:\\]|$)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:^|\\[)RCP:\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + "(?:\\]|$)", Pattern.CASE_INSENSITIVE),
        Pattern.compile("(?:^|[|<])WPOS:\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + "\\s*,\\s*" + NUMBER + "(?:[|>\\]]|$)", Pattern.CASE_INSENSITIVE)
    };

    private HardwareCheckpointService() {
    }

    public enum VerificationResult {
        VERIFIED,
        UNAVAILABLE
    }

    /**
     * Returns true only when the reply has a success line and no error or alarm line. Any
     * exception, a timeout included, becomes false, and an interrupt re-sets the thread's
     * interrupt flag so it is not lost.
     */
    public static boolean probeAndSave(IController controller, double [] expected, String template, long timeoutMs) {
        try {
            List<String> lines = send(controller, format(template, expected), timeoutMs, true);
            logger.info("[RESUME][CORE][RCP_PROBE_RESPONSE] expected={} lines={}", xyz(expected), lines);
            boolean supported = isSaveSupportedResponse(lines);
            if (supported) {
                logger.info("[RESUME][CORE][RCP_SUPPORTED] expectedWPos={}", xyz(expected));
                return true;
            }
            logger.info("[RESUME][CORE][RCP_UNSUPPORTED] reason=missing-success-response");
            return false;
        } catch (Exception error) {
            if (error instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.warn("[RESUME][CORE][RCP_UNSUPPORTED] reason={}", error.getMessage());
            return false;
        }
    }

    /**
     * Has three outcomes: VERIFIED; UNAVAILABLE when the command is answered with "error:" or no
     * position can be parsed; and an IllegalStateException on a mismatch, a timeout or any other
     * failure.
     */
    public static VerificationResult verify(IController controller, double [] expected, String template, double toleranceMm, long timeoutMs) throws Exception {
        String command = format(template, expected);
        List<String> lines;
        try {
            lines = send(controller, command, timeoutMs, true);
        } catch (IllegalStateException error) {
            if (isUnsupportedCommandError(error)) {
                logger.warn("[RESUME][CORE][RCP_UNAVAILABLE] command={} reason={}", command, error.getMessage());
                return VerificationResult.UNAVAILABLE;
            }
            throw error;
        }
        logger.info("[RESUME][CORE][RCP_READ_RESPONSE] expected={} toleranceMm={} lines={}", xyz(expected), toleranceMm, lines);
        double [] actual = parseWpos(lines);
        if (actual == null) {
            logger.warn("[RESUME][CORE][RCP_UNAVAILABLE] command={} reason=no-readable-wpos lines={}", command, lines);
            return VerificationResult.UNAVAILABLE;
        }
        // A negative tolerance is clamped to zero, which demands an exact match. With a tolerance
        // of 0.005, an expected X of 10.000 accepts 10.004 and rejects 10.006.
        double tolerance = Math.max(0.0, toleranceMm);
        // Only the first three components are compared, so expected must hold at least three
        // values.
        for (int i = 0; i < 3; ++i) {
            if (Math.abs(expected[i] - actual[i]) > tolerance) {
                throw new IllegalStateException("Hardware checkpoint coordinate mismatch");
            }
        }
        logger.info("[RESUME][CORE][RCP_VERIFY_OK] expected={} actual={} toleranceMm={}", xyz(expected), xyz(actual), toleranceMm);
        return VerificationResult.VERIFIED;
    }

    /**
     * Returns the first match across lines and patterns, or null when nothing matches. For
     * example, "[RCP:WPOS:1.5,-2,0.25]" yields {1.5, -2.0, 0.25}.
     */
    public static double [] parseWpos(List<String> lines) {
        for (String line : lines) {
            for (Pattern pattern : WPOS) {
                Matcher matcher = pattern.matcher(line.trim());
                if (matcher.find()) {
                    return new double [] {Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)), Double.parseDouble(matcher.group(3))};
                }
            }
        }
        return null;
    }

    /**
     * The two passes let an error line anywhere outrank a success line: ["ok", "error:20"] gives
     * false, while ["[RCP:OK]"] gives true.
     */
    public static boolean isSaveSupportedResponse(List<String> lines) {
        for (String raw : lines) {
            String line = normalize(raw).toUpperCase(Locale.ROOT);
            if (line.startsWith("RCP:ERR") || line.startsWith("RCP:ERROR") || line.startsWith("ERROR:") || line.startsWith("ALARM:")) {
                return false;
            }
        }
        for (String raw : lines) {
            String line = normalize(raw).toUpperCase(Locale.ROOT);
            if (line.equals("OK") || line.equals("RCP:OK") || line.startsWith("RCP:OK:")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Command errors are fatal here, so a failed command throws instead of returning lines.
     */
    public static List<String> query(IController controller, String command, long timeoutMs) throws Exception {
        return send(controller, command, timeoutMs, false);
    }

    /**
     * Behaves exactly like query and exists as a separate entry point.
     */
    public static List<String> sendAndWait(IController controller, String command, long timeoutMs) throws Exception {
        return send(controller, command, timeoutMs, false);
    }

    private static List<String> send(IController controller, String text, long timeoutMs, boolean nonFatalCommandError) throws Exception {
        GCodeInstruction target = controller.createCommand(text);
        target.setNonFatalCommandError(nonFatalCommandError);
        CountDownLatch done = new CountDownLatch(1);
        // A synchronized list keeps appends from the listener callbacks and the reads below from
        // racing.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        IControllerListener listener = new IControllerListener() {
            @Override public void controlStateChange(ControlState state) {}
            @Override public void fileStreamComplete(String filename, boolean success) {}
            @Override public void fileStreamError(String filename, Object message) {}
            @Override public void statusStringListener(ControllerStatus status, String statusString) {}
            @Override public void commandComplete(GCodeInstruction command) {
                // Matching on the id stops completions of other commands from releasing the latch.
                if (command.getId().equals(target.getId())) {
                    done.countDown();
                }
            }
            @Override public void commandError(GCodeInstruction command, String message) {
                if (command.getId().equals(target.getId())) {
                    addLine(lines, message);
                    done.countDown();
                }
            }
            @Override public void rawResponse(String response) {
                // Raw responses are collected whatever command they belong to, so the lines may
                // include unrelated output that arrives during the wait.
                addLine(lines, response);
            }
        };
        // The listener is registered before sending so a fast reply is not missed, and the finally
        // block always removes it, even after a timeout.
        controller.addListener(listener);
        try {
            controller.sendCommandImmediately(target);
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                throw new IllegalStateException("Timeout waiting for " + text);
            }
            if (target.isError()) {
                throw new IllegalStateException(text + " failed: " + target.getResponse());
            }
            // The command's own final response is appended when the listener has not already
            // captured it.
            if (target.getResponse() != null && !target.getResponse().isBlank() && !lines.contains(target.getResponse())) {
                lines.add(target.getResponse());
            }
            // Iterating a synchronized list needs its lock, so the list is copied into an
            // immutable snapshot while the lock is held.
            synchronized (lines) {
                return List.copyOf(lines);
            }
        } finally {
            controller.removeListener(listener);
        }
    }

    /**
     * Fills {x}, {y} and {z} with six-decimal US-locale numbers. For example, "X{x}" with x = 1.5
     * becomes "X1.500000".
     */
    private static String format(String template, double [] xyz) {
        return template.replace("{x}", number(xyz[0])).replace("{y}", number(xyz[1])).replace("{z}", number(xyz[2]));
    }

    private static String number(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * Blank lines are skipped, and a line repeated in the output is recorded only once.
     */
    private static void addLine(List<String> lines, String line) {
        if (line == null || line.isBlank()) {
            return;
        }
        synchronized (lines) {
            if (!lines.contains(line)) {
                lines.add(line);
            }
        }
    }

    /**
     * Strips one enclosing bracket pair, so "[RCP:OK]" becomes "RCP:OK". Unbracketed text is only
     * trimmed.
     */
    private static String normalize(String value) {
        String text = value.trim();
        return text.startsWith("[") && text.endsWith("]") ? text.substring(1, text.length() - 1).trim() : text;
    }

    private static boolean isUnsupportedCommandError(IllegalStateException error) {
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        return message.contains(" failed: error:");
    }

    /**
     * Formats the values for logging and returns "-" for a null or short array instead of failing.
     */
    private static String xyz(double [] value) {
        if (value == null || value.length < 3) {
            return "-";
        }
        return String.format(Locale.US, "[%.3f,%.3f,%.3f]", value[0], value[1], value[2]);
    }
}
