/*
 * Shifts the coordinates in a G-code file by fixed X and Y offsets, run as an interactive console
 * tool. main asks the user for the two offsets and builds an instance that holds them. It then
 * calls processFile, which reads the whole input into memory and passes it to processGCode, which
 * calls processLine once per line. The result is written to the output path and can be echoed back
 * to the console. The offsets are set once in the constructor and never change, so one instance
 * applies the same shift to every line.
 */
package com.lanverio.driver.websocket.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GCodeOffsetProcessor {

    /**
     * Added to the first X value found on each line; yOffset plays the same role for Y.
     */
    private double xOffset;
    private double yOffset;

    // X坐标的正则表达式模式
    private static final Pattern X_PATTERN = Pattern.compile("X(-?\\d+\\.?\\d*)");
    // Y坐标的正则表达式模式
    private static final Pattern Y_PATTERN = Pattern.compile("Y(-?\\d+\\.?\\d*)");

    // 默认输入/输出文件路径
    private static final String INPUT_FILE = "C:\\Users\\user\\Desktop\\0930\\finishing.gcode";
    private static final String OUTPUT_FILE = "C:\\Users\\user\\Desktop\\0930\\output.gcode";

    /**
     * 构造函数
     * @param xOffset X轴偏移量
     * @param yOffset Y轴偏移量
     */
    public GCodeOffsetProcessor(double xOffset, double yOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    /**
     * 处理单行G-code
     * @param line 输入的一行G-code
     * @return 处理后的G-code行
     */
    public String processLine(String line) {
        String processedLine = line;

        // 处理X坐标
        Matcher xMatcher = X_PATTERN.matcher(processedLine);
        // Only the first X match per line is shifted. The pattern is case-sensitive and needs at
        // least one digit right after the optional minus, so "X-3", "X12." and "X12.5" match,
        // while a lowercase "x" or "X.5" do not.
        if (xMatcher.find()) {
            double originalX = Double.parseDouble(xMatcher.group(1));
            double newX = originalX + xOffset;
            // Rounded to two decimals with Locale.ROOT, so the decimal separator is always a dot:
            // with xOffset 1.5, "G1 X10 Y5" becomes "G1 X11.50 Y5".
            processedLine = xMatcher.replaceFirst(String.format(Locale.ROOT, "X%.2f", newX));
        }

        // 处理Y坐标
        Matcher yMatcher = Y_PATTERN.matcher(processedLine);
        // The Y search runs on the line already rewritten for X, and the X text just written holds
        // no Y. Continuing the example with yOffset -2, the line ends as "G1 X11.50 Y3.00".
        if (yMatcher.find()) {
            double originalY = Double.parseDouble(yMatcher.group(1));
            double newY = originalY + yOffset;
            processedLine = yMatcher.replaceFirst(String.format(Locale.ROOT, "Y%.2f", newY));
        }

        return processedLine;
    }

    /**
     * 处理多行G-code
     * @param gcode 输入的G-code文本
     * @return 处理后的G-code文本
     */
    public String processGCode(String gcode) {
        // split drops trailing empty strings, and trimming each line also removes a leftover "\r"
        // from CRLF text. Every kept line, blank ones included, gets a "\n" back.
        String[] lines = gcode.split("\n");
        StringBuilder result = new StringBuilder();

        for (String line : lines) {
            result.append(processLine(line.trim())).append("\n");
        }

        return result.toString();
    }

    /**
     * 从文件读取并处理G-code
     * @param inputFile 输入文件路径
     * @param outputFile 输出文件路径
     * @throws IOException IO异常
     */
    public void processFile(String inputFile, String outputFile) throws IOException {
        StringBuilder gcode = new StringBuilder();

        // 读取输入文件
        try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                gcode.append(line).append("\n");
            }
        }

        // 处理G-code
        String processedGCode = processGCode(gcode.toString());

        // 写入输出文件
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            writer.write(processedGCode);
        }

        System.out.println("G-code处理完成！");
        System.out.println("输入文件: " + inputFile);
        System.out.println("输出文件: " + outputFile);
        System.out.println("X偏移量: " + xOffset);
        System.out.println("Y偏移量: " + yOffset);
    }

    /**
     * 主方法 - 使用示例
     */
    public static void main(String[] args) {
        Scanner scanner = new Scanner(System.in);

        try {
            // 检查输入文件是否存在
            File inputFile = new File(INPUT_FILE);
            // Checked up front, so a missing input file is reported before the user is asked for
            // offsets.
            if (!inputFile.exists()) {
                System.err.println("输入文件不存在: " + INPUT_FILE);
                System.err.println("请确保文件存在或修改INPUT_FILE常量中的路径");
                return;
            }

            // 获取偏移量参数
            System.out.print("请输入X轴偏移量: ");
            // Input that is not a number throws InputMismatchException, which falls through to the
            // generic catch below.
            double xOffset = scanner.nextDouble();

            System.out.print("请输入Y轴偏移量: ");
            double yOffset = scanner.nextDouble();

            // 创建处理器实例
            GCodeOffsetProcessor processor = new GCodeOffsetProcessor(xOffset, yOffset);

            // 处理文件
            processor.processFile(INPUT_FILE, OUTPUT_FILE);

            // 显示处理后的内容预览
            System.out.print("\n是否显示处理后的内容？(y/n): ");
            scanner.nextLine(); // 消耗换行符
            String showChoice = scanner.nextLine();
            // Any answer starting with y or Y shows the result, which is read back from the output
            // file rather than from memory.
            if (showChoice.toLowerCase().startsWith("y")) {
                System.out.println("\n处理后的G-code内容:");
                System.out.println("================");
                try (BufferedReader reader = new BufferedReader(new FileReader(OUTPUT_FILE))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        System.out.println(line);
                    }
                }
            }

        } catch (FileNotFoundException e) {
            System.err.println("文件未找到: " + e.getMessage());
        } catch (IOException e) {
            System.err.println("文件读写错误: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("处理过程中发生错误: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Closing the Scanner also closes System.in.
            scanner.close();
        }
    }
}
