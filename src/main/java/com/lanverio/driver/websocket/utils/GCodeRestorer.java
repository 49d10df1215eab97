/*
 * Rewrites a G-code file so each absolute-mode motion line carries the full modal state: the last
 * motion command, X, Y and Z positions and the feed rate, followed by the line's remaining words.
 * A single GCodeState is carried through the lines in order, so each output line depends on every
 * line before it. A distance-mode flag decides whether coordinates are accumulated and whether a
 * line is rebuilt or copied. main runs restoreGCode on an input/output pair, then writes and
 * echoes the result.
 */
package com.lanverio.driver.websocket.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * G-code 几何指令还原工具
 * 使用状态机模型追踪几何状态(G/M, X, Y, Z, F)并补全被省略的几何参数
 */
public class GCodeRestorer {

    // 状态类，用于存储当前刀头状态
    static class GCodeState {
        /**
         * Each axis stays null until some line first sets it, and a null axis is left out of
         * rebuilt lines.
         */
        Double x = null;
        Double y = null;
        Double z = null;
        String command = "";      // G0, G1 等
        /**
         * Stored with its leading space, such as " F300", so it can be appended as is; an empty
         * value writes no feed word.
         */
        String feedRate = "";     // F 值

        // 深拷贝当前状态
        GCodeState copy() {
            GCodeState newState = new GCodeState();
            newState.x = this.x;
            newState.y = this.y;
            newState.z = this.z;
            newState.command = this.command;
            newState.feedRate = this.feedRate;
            return newState;
        }
    }

    public static void main(String[] args) {
        String inputFile = "C:\\Users\\operator\\Desktop\\1118\\test.gcode";      // 输入文件
        String outputFile = "C:\\Users\\operator\\Desktop\\1118\\test_restored.gcode";    // 输出文件

        // 如果提供了命令行参数，使用指定的文件
        if (args.length >= 1) {
            // The first argument replaces the input path and a second replaces the output path;
            // with no arguments both defaults are used.
            inputFile = args[0];
        }
        if (args.length >= 2) {
            outputFile = args[1];
        }

        try {
            // 还原 G-code
            List<String> restoredLines = restoreGCode(inputFile);

            // 写入输出文件
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
                for (String line : restoredLines) {
                    // newLine writes the platform line separator, so output line endings can
                    // differ from the input's.
                    writer.write(line);
                    writer.newLine();
                }
            }

            System.out.println("G-code 还原完成！");
            System.out.println("输入文件: " + inputFile);
            System.out.println("输出文件: " + outputFile);
            System.out.println("共处理 " + restoredLines.size() + " 行");
            System.out.println("\n========== 还原后的完整 G-code ==========");
            for (String line : restoredLines) {
                System.out.println(line);
            }

        } catch (IOException e) {
            System.err.println("文件操作错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 还原 G-code，补全省略的 XYZF 参数
     *
     * @param inputFile 输入文件路径
     * @return 还原后的完整 G-code 行列表
     */
    public static List<String> restoreGCode(String inputFile) throws IOException {
        List<String> restoredLines = new ArrayList<>();
        GCodeState currentState = new GCodeState();

        Pattern commandPattern = Pattern.compile("^(G\\d+|M\\d+|G4)");
        Pattern xPattern = Pattern.compile("X([\\-\\d.]+)");
        Pattern yPattern = Pattern.compile("Y([\\-\\d.]+)");
        Pattern zPattern = Pattern.compile("Z([\\-\\d.]+)");
        Pattern fPattern = Pattern.compile("(F[\\d.]+)");
        // Distance mode starts absolute on every call and is not carried between files.
        boolean relative = false;

        try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
            String line;

            while ((line = reader.readLine()) != null) {
                // Because of this trim, every line written back, comments included, loses its
                // surrounding whitespace.
                line = line.trim();

                // 空行和纯注释行原样保留
                if (line.isEmpty() || line.startsWith(";")) {
                    restoredLines.add(line);
                    continue;
                }

                // This check runs before the pass-through test, so a bare G90 or G91 line still
                // switches the mode even though it is copied unchanged. A captured "1" turns
                // relative mode on, and any other capture turns it off.
                Matcher distanceMode = GCodeProcessor.DISTANCE_MODE_PATTERN.matcher(line);
                if (distanceMode.find()) {
                    relative = distanceMode.group(1).equals("1");
                }

                // M 指令（如 M3, M5, M30 等）以及 G20、G21、G90、G91、G92、G4 直接保留原样
                if (line.matches("^(M\\d+.*|G2[01]|G9[01]|G92|G4.*)")) {
                    // The whole line must match: M lines and anything starting with G4 pass with
                    // any tail, while G20, G21, G90, G91 and G92 pass only when nothing follows
                    // them.
                    restoredLines.add(line);
                    continue;
                }

                // 解析当前行的动作指令和参数
                Matcher cmdMatcher = commandPattern.matcher(line);
                // A line that starts with a coordinate, such as "X5 Y2", has no match here, so the
                // previous motion command stays in effect.
                if (cmdMatcher.find()) {
                    currentState.command = cmdMatcher.group(1);
                }

                // 更新当前状态中的坐标参数
                Matcher xMatcher = xPattern.matcher(line);
                if (xMatcher.find()) {
                    // GCodeProcessor.advance computes the new X from the stored value, the matched
                    // text and the current distance mode; Y and Z follow the same rule.
                    currentState.x = GCodeProcessor.advance(currentState.x, xMatcher.group(1), relative);
                }

                Matcher yMatcher = yPattern.matcher(line);
                if (yMatcher.find()) {
                    currentState.y = GCodeProcessor.advance(currentState.y, yMatcher.group(1), relative);
                }

                Matcher zMatcher = zPattern.matcher(line);
                if (zMatcher.find()) {
                    currentState.z = GCodeProcessor.advance(currentState.z, zMatcher.group(1), relative);
                }

                Matcher fMatcher = fPattern.matcher(line);
                if (fMatcher.find()) {
                    // A matched feed word, with the F and its digits together, replaces the stored
                    // one.
                    currentState.feedRate = " " + fMatcher.group(1);
                } else if (cmdMatcher.find() && !line.startsWith("X") && !line.startsWith("Y") && !line.startsWith("Z")) {
                    // 如果是纯 G 指令但没有 F 值，清空 feedRate
                    currentState.feedRate = "";
                }

                // G91 下的行原样保留，其增量已计入当前位置
                if (relative) {
                    restoredLines.add(line);
                    continue;
                }

                // 构建还原后的完整行
                StringBuilder restored = new StringBuilder();
                // The command, X, Y, Z and F are rebuilt, and the line's other words, such as arc
                // centres, follow them. For example, "G1 X10 F300" followed by "Y5" gives "G1 X10.00
                // F300" and then "G1 X10.00 Y5.00 F300".
                restored.append(currentState.command);

                // 添加坐标参数（保留2位小数）
                if (currentState.x != null) {
                    // Locale.ROOT forces a dot as the decimal separator, and %.2f rounds, so an X
                    // of 3.14159 is written as X3.14.
                    restored.append(String.format(Locale.ROOT, " X%.2f", currentState.x));
                }
                if (currentState.y != null) {
                    restored.append(String.format(Locale.ROOT, " Y%.2f", currentState.y));
                }
                if (currentState.z != null) {
                    restored.append(String.format(Locale.ROOT, " Z%.2f", currentState.z));
                }

                // 添加进给率
                restored.append(currentState.feedRate);
                // GCodeProcessor.otherWords supplies the words kept after the rebuilt ones;
                // nothing is appended when it returns an empty string.
                String rest = GCodeProcessor.otherWords(line);
                if (!rest.isEmpty()) {
                    restored.append(' ').append(rest);
                }

                restoredLines.add(restored.toString());
            }
        }

        return restoredLines;
    }
}
