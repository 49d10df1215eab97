/*
 * Scans a G-code file line by line to guess whether it drives a laser or a spindle, and to find
 * the XY extent of its straight moves, which it appends as a comment line. Both scans share open,
 * which reads the file as UTF-8, and Line.parse, which strips comments and collects the G, M, X,
 * Y, Z and S words of one line. computeBounds carries modal state from line to line, so each line
 * is read under the units, distance mode and motion mode set before it.
 */
package com.lanverio.core.uitils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * G-code 文件辅助工具：识别设备类型、追加边界注释
 */
@Slf4j
public final class GcodeHelper {

    /**
     * 设备类型。BoundsUtils.generateBoundsGcode 只对 CNC 抬升 Z。
     */
    public enum DeviceType {
        CNC,
        LASER
    }

    /**
     * Matches a letter followed by a signed decimal such as 'X-1.5', 'Y .5' or 'G1.'. Values are
     * compared as numbers, so G01 and G1 are the same, while G92.1 stays distinct from G92.
     */
    private static final Pattern WORD = Pattern.compile("([A-Z])\\s*([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))");
    private static final Pattern PAREN_COMMENT = Pattern.compile("\\([^)]*\\)");
    private static final double MM_PER_INCH = 25.4;

    private GcodeHelper() {
    }

    /**
     * 根据文件内容判断设备类型：有 M3/M4 且带 S 功率、且没有任何 Z 移动时为 LASER，否则为 CNC
     * （无法判断时取 CNC，边框预览时会抬刀）。
     */
    public static DeviceType detectDeviceTypeFromFile(String path) throws IOException {
        boolean spindleOn = false;
        boolean power = false;
        try (BufferedReader reader = open(path)) {
            String raw;
            while ((raw = reader.readLine()) != null) {
                Line line = Line.parse(raw);
                if (line == null) {
                    continue;
                }
                // The first Z word on a line that moves decides CNC at once; a Z given only to G10
                // or G92 does not count.
                if (line.z != null && !line.setsCoordinates()) {
                    return DeviceType.CNC;
                }
                if (line.hasM(3) || line.hasM(4)) {
                    spindleOn = true;
                }
                if (line.s != null && line.s > 0) {
                    power = true;
                }
            }
        }
        // M3/M4 and a positive S may sit on different lines; a file with neither, or an empty
        // file, comes out as CNC.
        return spindleOn && power ? DeviceType.LASER : DeviceType.CNC;
    }

    /**
     * 计算文件中 G0/G1 的 XY 移动范围（绝对坐标，跟踪模态位置；英寸换算为毫米），
     * 并在文件末尾追加一行 {@code ; Bounds: minX minY maxX maxY}。没有 XY 移动时不追加。
     */
    public static void addBoundsToGcodeFile(String path) throws IOException {
        double[] bounds = computeBounds(path);
        if (bounds == null) {
            log.warn("No G0/G1 XY moves found, bounds not added: {}", path);
            return;
        }
        String boundsLine = String.format("; Bounds: %s %s %s %s",
                format(bounds[0]), format(bounds[1]), format(bounds[2]), format(bounds[3]));
        Path file = Path.of(path);
        // An empty file, or one that ends in a line break, gets no extra newline, so the bounds
        // always start a line of their own. Because that line begins with ';', a later scan of the
        // same file ignores it.
        String prefix = endsWithNewline(file) ? "" : "\n";
        Files.writeString(file, prefix + boundsLine + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        log.info("Bounds added to {}: {}", path, boundsLine);
    }

    /**
     * @return {minX, minY, maxX, maxY}，没有 XY 移动时为 null
     */
    static double[] computeBounds(String path) throws IOException {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        boolean absolute = true;
        double scale = 1.0;
        // Stays 0 until a G word says otherwise, so XY words before any G0-G3 are treated as rapid
        // moves. -1 means a probe cycle or G80 is active, and XY words are then not counted.
        int motion = 0;
        // NaN means the current position is unknown, which it stays until an absolute coordinate
        // or G92 supplies it.
        double x = Double.NaN;
        double y = Double.NaN;

        try (BufferedReader reader = open(path)) {
            String raw;
            while ((raw = reader.readLine()) != null) {
                Line line = Line.parse(raw);
                if (line == null) {
                    continue;
                }
                // All G words on a line are applied before its axis words, so 'G20 G91 X1' already
                // moves 25.4 mm relative.
                for (double g : line.g) {
                    if (g == 20) {
                        scale = MM_PER_INCH;
                    } else if (g == 21) {
                        scale = 1.0;
                    } else if (g == 90) {
                        absolute = true;
                    } else if (g == 91) {
                        absolute = false;
                    } else if (g == 0 || g == 1 || g == 2 || g == 3) {
                        motion = (int) g;
                    } else if (g == 38.2 || g == 38.3 || g == 38.4 || g == 38.5 || g == 80) {
                        motion = -1;
                    }
                }

                if (line.hasG(92)) {
                    // G92 declares the current position; it is not a move.
                    if (line.x != null) {
                        x = line.x * scale;
                    }
                    if (line.y != null) {
                        y = line.y * scale;
                    }
                    continue;
                }
                if (line.setsCoordinates() || line.hasG(28) || line.hasG(30) || line.hasG(53)) {
                    // Offsets change or the machine moves in machine coordinates: the work XY is unknown.
                    x = Double.NaN;
                    y = Double.NaN;
                    continue;
                }
                if (line.x == null && line.y == null) {
                    continue;
                }

                double startX = x;
                double startY = y;
                if (line.x != null) {
                    x = absolute ? line.x * scale : x + line.x * scale;
                }
                if (line.y != null) {
                    y = absolute ? line.y * scale : y + line.y * scale;
                }
                // The position is still updated above for arcs and probe moves, so later G0/G1
                // moves start from the right place, but only G0/G1 widen the bounds.
                if (motion != 0 && motion != 1) {
                    continue;
                }
                // A point with either coordinate still unknown is skipped: 'G1 X10' with Y unknown
                // adds nothing, and a following 'G1 Y5' adds only its end point (10, 5).
                if (Double.isFinite(startX) && Double.isFinite(startY)) {
                    minX = Math.min(minX, startX);
                    maxX = Math.max(maxX, startX);
                    minY = Math.min(minY, startY);
                    maxY = Math.max(maxY, startY);
                }
                if (Double.isFinite(x) && Double.isFinite(y)) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // Infinite bounds mean no finite point was ever seen.
        if (!Double.isFinite(minX) || !Double.isFinite(minY)) {
            return null;
        }
        return new double[]{minX, minY, maxX, maxY};
    }

    private static BufferedReader open(String path) throws IOException {
        if (path == null) {
            // Reported as a missing file, so callers get the same IOException type as for a bad
            // path.
            throw new NoSuchFileException("null");
        }
        // InputStreamReader replaces malformed bytes, so a non-UTF-8 comment does not abort the scan.
        return new BufferedReader(new InputStreamReader(Files.newInputStream(Path.of(path)), StandardCharsets.UTF_8));
    }

    private static boolean endsWithNewline(Path file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
            long length = raf.length();
            if (length == 0) {
                return true;
            }
            raf.seek(length - 1);
            int last = raf.read();
            // A trailing '\r' counts as well, so files with CR line endings do not get a blank
            // line added.
            return last == '\n' || last == '\r';
        }
    }

    /** Plain decimal with '.' in any locale, as BoundsUtils.parseBounds requires. */
    private static String format(double value) {
        String text = String.format(Locale.US, "%.3f", value);
        // Rounding can give '-0.000' for tiny negatives such as -0.0004; that result is written as
        // '0.000'.
        return "-0.000".equals(text) ? "0.000" : text;
    }

    /**
     * 一行 G-code 中的字（注释已去除）
     */
    private static final class Line {
        final List<Double> g = new ArrayList<>();
        final List<Double> m = new ArrayList<>();
        Double x;
        Double y;
        Double z;
        Double s;

        static Line parse(String raw) {
            String text = raw.strip();
            // A byte-order mark at the start of the file would otherwise hide the first word.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            int semicolon = text.indexOf(';');
            if (semicolon >= 0) {
                text = text.substring(0, semicolon);
            }
            // Parenthesised comments become a space so the words on either side do not join, and
            // upper-casing lets lowercase words match WORD.
            text = PAREN_COMMENT.matcher(text).replaceAll(" ").strip().toUpperCase(Locale.ROOT);
            // Blank lines, "$" settings/jogs and "%" program markers carry no motion.
            if (text.isEmpty() || text.startsWith("$") || text.startsWith("%")) {
                return null;
            }
            Line line = new Line();
            Matcher matcher = WORD.matcher(text);
            while (matcher.find()) {
                double value = Double.parseDouble(matcher.group(2));
                // A repeated X, Y, Z or S word keeps its last value, while every G and M word is
                // kept in order.
                switch (matcher.group(1)) {
                    case "G" -> line.g.add(value);
                    case "M" -> line.m.add(value);
                    case "X" -> line.x = value;
                    case "Y" -> line.y = value;
                    case "Z" -> line.z = value;
                    case "S" -> line.s = value;
                    default -> {
                        // other words (F, N, I, J, K, P, L, T …) do not matter here
                    }
                }
            }
            return line;
        }

        boolean hasG(double code) {
            return g.contains(code);
        }

        boolean hasM(double code) {
            return m.contains(code);
        }

        /** G10 / G92 / G92.1 / G28.1 / G30.1: axis words set coordinates instead of moving. */
        boolean setsCoordinates() {
            return hasG(10) || hasG(92) || hasG(92.1) || hasG(28.1) || hasG(30.1);
        }
    }
}
