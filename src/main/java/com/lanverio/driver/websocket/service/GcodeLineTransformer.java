/*
 * Static helpers that read and rewrite single G-code lines for a batch merge. codePart strips
 * comments, and words splits what remains into letter-number pairs. The predicates classify those
 * words: whether a line does anything, moves an axis, should be dropped from merged output, or
 * uses commands outside the supported set. transformLine chains these steps to produce the merged
 * form of one line, with X and Y optionally shifted, and tryParseBounds reads a "Bounds:" comment
 * into a BatchBounds. G and M numbers are parsed as doubles and compared through sameCode.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.driver.websocket.model.batch.BatchBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class GcodeLineTransformer {

    /**
     * One address word: the upper-cased letter, its parsed number, and the exact matched text,
     * such as 'X', 10.5 and "x 10.5".
     */
    record Word(char letter, double value, String raw) {
    }

    /**
     * A letter, optional spaces, then a signed number in the form "12", "12." or ".5". Case is
     * ignored, so "g1x10 y-.5" yields G1, X10 and Y-.5.
     */
    private static final Pattern WORD_PATTERN =
            Pattern.compile("(?i)([A-Z])\\s*([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))");
    private static final Pattern BOUNDS_PATTERN =
            Pattern.compile("^.*Bounds:\\s*" +
                    "([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))\\s+" +
                    "([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))\\s+" +
                    "([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))\\s+" +
                    "([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)).*$",
                    Pattern.CASE_INSENSITIVE);

    private GcodeLineTransformer() {
    }

    /**
     * A ';' outside parentheses ends the code, and text inside "(...)" is dropped, so "G1 X1
     * (move) ; note" gives "G1 X1" followed by the two spaces around the comment. Null yields an
     * empty string.
     */
    static String codePart(String line) {
        if (line == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(line.length());
        boolean inParenComment = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ';' && !inParenComment) {
                break;
            }
            if (c == '(') {
                inParenComment = true;
                continue;
            }
            if (c == ')' && inParenComment) {
                inParenComment = false;
                continue;
            }
            if (!inParenComment) {
                result.append(c);
            }
        }
        return result.toString();
    }

    static BatchBounds tryParseBounds(String line) {
        // The contains check runs before the regex and is case-sensitive, so although the pattern
        // ignores case, the line must hold "Bounds:" exactly.
        if (line == null || !line.contains("Bounds:")) {
            return null;
        }
        Matcher matcher = BOUNDS_PATTERN.matcher(line.trim());
        if (!matcher.matches()) {
            return null;
        }
        // The four numbers after "Bounds:" go to BatchBounds in the order they appear. If fewer
        // than four numbers follow, the match fails and null is returned.
        return new BatchBounds(
                Double.parseDouble(matcher.group(1)),
                Double.parseDouble(matcher.group(2)),
                Double.parseDouble(matcher.group(3)),
                Double.parseDouble(matcher.group(4)));
    }

    static List<Word> words(String codePart) {
        List<Word> words = new ArrayList<>();
        Matcher matcher = WORD_PATTERN.matcher(codePart);
        while (matcher.find()) {
            char letter = Character.toUpperCase(matcher.group(1).charAt(0));
            double value = Double.parseDouble(matcher.group(2));
            words.add(new Word(letter, value, matcher.group()));
        }
        return words;
    }

    /**
     * True when the line has a G0 or G1, any X, Y, Z, F or S word, or any M word. A line such as
     * "G21 N10" returns false.
     */
    static boolean isExecutable(List<Word> words) {
        if (words.isEmpty()) {
            return false;
        }
        boolean hasMotion = false;
        boolean hasAxis = false;
        boolean hasM = false;
        for (Word word : words) {
            if (word.letter == 'G' && isMotionG(word.value)) {
                hasMotion = true;
            } else if ("XYZFS".indexOf(word.letter) >= 0) {
                hasAxis = true;
            } else if (word.letter == 'M') {
                hasM = true;
            }
        }
        return hasMotion || hasAxis || hasM;
    }

    static boolean hasToolpathMotion(List<Word> words) {
        for (Word word : words) {
            if ("XYZ".indexOf(word.letter) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops empty lists, lines made only of the header modes G17, G21, G90 or G94 (such as "G90
     * G21"), and any line with M2 or M30. "G90 G0 X0" is kept because G0 is not a header code.
     */
    static boolean shouldSkipInMergedOutput(List<Word> words) {
        if (words.isEmpty()) {
            return true;
        }
        boolean allModalHeaderWords = true;
        for (Word word : words) {
            if (word.letter != 'G' || !isHeaderG(word.value)) {
                allModalHeaderWords = false;
                break;
            }
        }
        if (allModalHeaderWords) {
            return true;
        }
        for (Word word : words) {
            if (word.letter == 'M' && (sameCode(word.value, 2.0) || sameCode(word.value, 30.0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one entry per offending G or M word, so a line can report the same reason twice. Other
     * letters are never checked, and an empty list means the line stays within the supported set.
     */
    static List<String> unsupportedReasons(List<Word> words) {
        List<String> reasons = new ArrayList<>();
        for (Word word : words) {
            if (word.letter == 'G') {
                String reason = unsupportedGReason(word.value);
                if (reason != null) {
                    reasons.add(reason);
                }
            } else if (word.letter == 'M') {
                String reason = unsupportedMReason(word.value);
                if (reason != null) {
                    reasons.add(reason);
                }
            }
        }
        return reasons;
    }

    static String transformLine(String line, double offsetX, double offsetY, boolean applyOffset) {
        // Returns null for lines with no code left after comment removal, a lone "%", no words, or
        // a line that shouldSkipInMergedOutput rejects. Callers must handle null.
        String code = codePart(line).trim();
        if (code.isEmpty() || "%".equals(code)) {
            return null;
        }

        List<Word> words = words(code);
        if (words.isEmpty() || shouldSkipInMergedOutput(words)) {
            return null;
        }

        // Rebuilds the code word by word, so text between words, such as spaces, is kept as it
        // was.
        Matcher matcher = WORD_PATTERN.matcher(code);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            char letter = Character.toUpperCase(matcher.group(1).charAt(0));
            if (applyOffset && (letter == 'X' || letter == 'Y')) {
                double value = Double.parseDouble(matcher.group(2));
                double transformed = letter == 'X' ? value + offsetX : value + offsetY;
                // X and Y are rewritten with six decimals: with offsets 2.5 and -1, "G1 X10 Y5
                // F300" becomes "G1 X12.500000 Y4.000000 F300".
                matcher.appendReplacement(output, letter + formatNumber(transformed));
            } else {
                // Other words, and X and Y when applyOffset is false, keep their raw text.
                // quoteReplacement makes appendReplacement copy that text literally.
                matcher.appendReplacement(output, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(output);
        return output.toString().trim();
    }

    private static String unsupportedGReason(double value) {
        // G2 and G3 are tested before the allowed list, so arcs always get their specific message.
        if (sameCode(value, 2.0) || sameCode(value, 3.0)) {
            return "G2/G3 arc moves are not supported in batch merge. Use linearized G0/G1 toolpaths.";
        }
        if (isAllowedG(value)) {
            return null;
        }
        if (sameCode(value, 20.0)) {
            return "G20 inch unit mode is not supported.";
        }
        if (sameCode(value, 91.0)) {
            return "G91 relative coordinate mode is not supported.";
        }
        if (sameCode(value, 90.1) || sameCode(value, 91.1)) {
            return "Arc center distance mode G90.1/G91.1 is not supported.";
        }
        if (sameCode(value, 92.0)) {
            return "G92 work offset change is not supported.";
        }
        if (sameCode(value, 10.0)) {
            return "G10 coordinate system write is not supported.";
        }
        if (sameCode(value, 28.0) || sameCode(value, 30.0) || sameCode(value, 53.0)) {
            return "Machine coordinate move G28/G30/G53 is not supported.";
        }
        // These ranges also cover decimal forms, so G54.1 or G38.2 get these messages.
        if (value >= 54.0 && value < 60.0) {
            return "Work coordinate systems G54-G59 are not supported in batch merge.";
        }
        if (value >= 38.0 && value < 39.0) {
            return "Probe command G38.x is not supported in batch merge.";
        }
        // Any other code is reported with three decimals, so G4 reads "G4.000".
        return String.format(Locale.US, "G%.3f is not in the supported batch merge subset.", value);
    }

    private static String unsupportedMReason(double value) {
        // Only M2, M3, M4, M5 and M30 pass. M8, for example, yields "M8 is not in the supported
        // batch merge subset."
        if (sameCode(value, 2.0)
                || sameCode(value, 3.0)
                || sameCode(value, 4.0)
                || sameCode(value, 5.0)
                || sameCode(value, 30.0)) {
            return null;
        }
        return String.format(Locale.US, "M%.0f is not in the supported batch merge subset.", value);
    }

    private static boolean isAllowedG(double value) {
        return isHeaderG(value) || isMotionG(value);
    }

    /**
     * Modal setup codes that are accepted without motion. Lines made only of these are dropped
     * from merged output.
     */
    private static boolean isHeaderG(double value) {
        return sameCode(value, 17.0)
                || sameCode(value, 21.0)
                || sameCode(value, 90.0)
                || sameCode(value, 94.0);
    }

    private static boolean isMotionG(double value) {
        return sameCode(value, 0.0) || sameCode(value, 1.0);
    }

    /**
     * A tolerance of one millionth absorbs parsing error while still telling 90.1 apart from 90.
     */
    private static boolean sameCode(double value, double expected) {
        return Math.abs(value - expected) < 0.000001;
    }

    static String formatNumber(double value) {
        // Locale.US keeps a dot as the decimal separator, so 12.5 becomes "12.500000".
        return String.format(Locale.US, "%.6f", value);
    }
}
