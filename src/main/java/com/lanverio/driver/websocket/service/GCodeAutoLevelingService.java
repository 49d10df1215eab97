/*
 * Applies a probed height map to G-code text by staging the data in temporary files and driving
 * GCodeProcessor through a fixed sequence of steps. applyAutoLeveling validates the input, creates
 * four temp files, writes the G-code and probe points to disk and converts the JTS coordinates
 * into processor points. processWithGCodeProcessor then restores, parses, subdivides, levels and
 * writes the commands, each step reading what the previous one produced, and returns the output
 * file's text. The temp files are removed in a finally block on success and failure alike. A main
 * method runs a manual test with a built-in probe grid and prints a line-by-line comparison.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.driver.websocket.utils.GCodeProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;
import org.locationtech.jts.geom.Coordinate;

@Slf4j
public class GCodeAutoLevelingService {

    /**
     * Null or blank G-code and a null or empty point list both raise IllegalArgumentException
     * inside the try, so callers receive them wrapped in a RuntimeException like every other
     * failure.
     */
    public String applyAutoLeveling(String originalGcode, List<Coordinate> levelingPoints) {
        log.info("========== 开始G-code自动调平（GCodeProcessor v2.4） ==========");
        // split drops trailing empty strings, so "G0\nG1\n" logs 2 lines, and a null input logs 0
        // instead of failing before validation.
        log.info("原始G-code行数: {}", originalGcode == null ? 0 : originalGcode.split("\n").length);
        log.info("调平点云数量: {}", levelingPoints == null ? 0 : levelingPoints.size());

        long startTime = System.currentTimeMillis();

        // These are declared outside the try so the finally block can reach them; any file not yet
        // created stays null and cleanup skips it.
        File tempGcodeInput = null;
        File tempProbeFile = null;
        File tempGcodeRestored = null;
        File tempGcodeOutput = null;

        try {
            // trim makes whitespace-only input count as empty.
            if (originalGcode == null || originalGcode.trim().isEmpty()) {
                throw new IllegalArgumentException("原始G-code不能为空");
            }
            if (levelingPoints == null || levelingPoints.isEmpty()) {
                throw new IllegalArgumentException("调平点云不能为空");
            }

            // If a later creation throws, the files already created are still deleted by the
            // finally block.
            tempGcodeInput = createTempFile("gcode_input_", ".gcode");
            tempProbeFile = createTempFile("probe_points_", ".txt");
            tempGcodeRestored = createTempFile("gcode_restored_", ".gcode");
            tempGcodeOutput = createTempFile("gcode_output_", ".gcode");

            log.info("临时文件已创建:");
            log.info("  输入G-code: {}", tempGcodeInput.getAbsolutePath());
            log.info("  探测点文件: {}", tempProbeFile.getAbsolutePath());
            log.info("  还原G-code: {}", tempGcodeRestored.getAbsolutePath());
            log.info("  输出G-code: {}", tempGcodeOutput.getAbsolutePath());

            writeStringToFile(tempGcodeInput, originalGcode);

            writeProbePointsToFile(tempProbeFile, levelingPoints);

            // The processing pipeline builds its grid from these in-memory points rather than from
            // the probe file.
            List<GCodeProcessor.Point3D> processorPoints = convertToProcessorPoint3D(levelingPoints);
            log.info("点云转换完成: {} 个点", processorPoints.size());

            String leveledGcode = processWithGCodeProcessor(
                    tempGcodeInput.getAbsolutePath(),
                    tempProbeFile.getAbsolutePath(),
                    tempGcodeRestored.getAbsolutePath(),
                    tempGcodeOutput.getAbsolutePath(),
                    processorPoints
            );

            long totalTime = System.currentTimeMillis() - startTime;
            log.info("========== G-code自动调平完成 ==========");
            log.info("输出G-code行数: {}", leveledGcode.split("\n").length);
            log.info("总耗时: {}ms", totalTime);

            return leveledGcode;

        } catch (Exception e) {
            log.error("G-code自动调平失败", e);
            throw new RuntimeException("G-code自动调平失败: " + e.getMessage(), e);

        } finally {
            // This runs after the return value has been computed, which is safe because the output
            // has already been read into a String.
            cleanupTempFiles(tempGcodeInput, tempProbeFile, tempGcodeRestored, tempGcodeOutput);
        }
    }

    /**
     * The order matters: parseGCode reads the file that writeRestoredGCode has just written,
     * subdivision runs before leveling so the leveling step sees the subdivided list, and the
     * output file must be fully written before it is read back.
     */
    private String processWithGCodeProcessor(String inputFile, String probeFile,
                                             String restoredFile, String outputFile,
                                             List<GCodeProcessor.Point3D> processorPoints) throws IOException {

        log.info("========================================");
        log.info("    调用 GCodeProcessor 处理流程");
        log.info("========================================");

        log.info("【步骤1】还原G-code（补全省略的坐标）");
        // Step 1 reads the raw input file and writes the restored lines to a second file, which
        // step 3 parses.
        List<String> restoredLines = GCodeProcessor.restoreGCode(inputFile);
        GCodeProcessor.writeRestoredGCode(restoredLines, restoredFile);
        log.info("✓ 还原完成: {} 行", restoredLines.size());

        log.info("【步骤2】创建探测网格（Bicubic 插值）");
        // The grid is built once and reused by both the leveling call and the statistics printout.
        GCodeProcessor.ProbeGrid grid = new GCodeProcessor.ProbeGrid(processorPoints);

        log.info("【步骤3】解析G-code命令");
        List<GCodeProcessor.GCodeCommand> commands = GCodeProcessor.parseGCode(restoredFile);
        log.info("✓ 解析完成: {} 条命令", commands.size());

        log.info("【步骤4】自动细分长线段");
        List<GCodeProcessor.GCodeCommand> subdividedCommands = GCodeProcessor.subdivideSegments(commands);

        log.info("【步骤5】应用 Bicubic 插值补偿");
        List<GCodeProcessor.GCodeCommand> leveledCommands = GCodeProcessor.applyAutoLeveling(subdividedCommands, grid);

        log.info("【步骤6】写入输出文件");
        GCodeProcessor.writeGCode(leveledCommands, outputFile);

        // Statistics receive the parsed commands from before subdivision together with the leveled
        // commands, so their counts can differ by the number of segments added.
        GCodeProcessor.printStatistics(commands, leveledCommands, grid);

        log.info("========================================");
        log.info("    GCodeProcessor 处理完成");
        log.info("========================================");

        // Reading the file back yields the method's result; it has to happen here because the
        // caller deletes every temp file afterwards.
        return readFileToString(outputFile);
    }

    /**
     * Copies x, y and z one by one; a JTS Coordinate built from only x and y carries a NaN z,
     * which is passed through unchanged.
     */
    private List<GCodeProcessor.Point3D> convertToProcessorPoint3D(List<Coordinate> coordinates) {
        List<GCodeProcessor.Point3D> points = new ArrayList<>();
        for (Coordinate coord : coordinates) {
            points.add(new GCodeProcessor.Point3D(coord.x, coord.y, coord.z));
        }
        return points;
    }

    /**
     * Files go into the JVM's default temp directory, and deleteOnExit covers any file whose
     * explicit delete in cleanupTempFiles fails.
     */
    private File createTempFile(String prefix, String suffix) throws IOException {
        File tempFile = File.createTempFile(prefix, suffix);
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * UTF-8 is set explicitly, so the bytes match what readFileToString decodes, whatever the
     * platform default charset is.
     */
    private void writeStringToFile(File file, String content) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            writer.write(content);
        }
        log.debug("已写入文件: {} ({} 字节)", file.getName(), content.length());
    }

    private void writeProbePointsToFile(File file, List<Coordinate> points) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {

            for (Coordinate p : points) {
                // Each point is written on its own line as a parenthesised triple with six
                // decimals.
                writer.write(String.format("(%.6f, %.6f, %.6f)\n", p.x, p.y, p.z));
            }
        }
        log.debug("已写入探测点文件: {} ({} 个点)", file.getName(), points.size());
    }

    /**
     * Decodes with the same UTF-8 charset the writers use.
     */
    private String readFileToString(String filePath) throws IOException {
        return new String(Files.readAllBytes(new File(filePath).toPath()), "UTF-8");
    }

    /**
     * A failed delete only logs a warning and never throws, so running in the finally block cannot
     * hide the exception that is propagating.
     */
    private void cleanupTempFiles(File... files) {
        int deletedCount = 0;
        for (File file : files) {
            if (file != null && file.exists()) {
                if (file.delete()) {
                    deletedCount++;
                    log.debug("已删除临时文件: {}", file.getName());
                } else {
                    log.warn("无法删除临时文件: {}", file.getAbsolutePath());
                }
            }
        }
        // The summary appears only when at least one file was actually removed.
        if (deletedCount > 0) {
            log.info("已清理 {} 个临时文件", deletedCount);
        }
    }


    /**
     * Manual test entry point: every failure is printed to stderr instead of being rethrown, so
     * the process ends normally even when leveling fails.
     */
    public static void main(String[] args) {
        System.out.println("========================================");
        System.out.println("   G-code 自动调平服务测试 v3.0");
        System.out.println("========================================\n");

        try {
            List<Coordinate> probePoints = createTestProbePoints();
            System.out.println("【步骤1】使用内置测试探测点");
            System.out.println("  探测点数: " + probePoints.size());
            printProbeStatistics(probePoints);
            System.out.println();

            String baseDir = "C:\\Users\\demo\\Desktop\\1126\\";
            String gcodeFile = baseDir + "test-20mm-20mm-pocket.gc";
            String outputFile = baseDir + "test-20mm-20mm-pocket-leveled.gcode";

            String originalGcode;
            File file = new File(gcodeFile);

            // An existing input file takes priority; otherwise test G-code is generated and saved
            // to that path, so later runs read it from disk.
            if (file.exists()) {
                originalGcode = readFile(gcodeFile);
                System.out.println("【步骤2】读取原始G-code");
            } else {
                System.out.println("【步骤2】生成测试G-code（文件不存在）");
                originalGcode = generateTestGCode();
                new File(baseDir).mkdirs();
                writeFile(gcodeFile, originalGcode);
                System.out.println("  ✓ 已生成测试文件: " + gcodeFile);
            }

            System.out.println("  总行数: " + originalGcode.split("\n").length);
            System.out.println();

            System.out.println("【步骤3】执行自动调平（GCodeProcessor）");
            GCodeAutoLevelingService service = new GCodeAutoLevelingService();
            // This goes through the same public method as other callers, including its validation
            // and temp-file cleanup.
            String leveledGcode = service.applyAutoLeveling(originalGcode, probePoints);
            System.out.println();

            System.out.println("【步骤4】写入调平后的G-code");
            writeFile(outputFile, leveledGcode);
            System.out.println("✓ 输出文件: " + outputFile);
            System.out.println();

            System.out.println("【步骤5】对比分析");
            compareGCode(originalGcode, leveledGcode);

            System.out.println("\n========================================");
            System.out.println("✓ 测试完成！");
            System.out.println("========================================");

        } catch (Exception e) {
            System.err.println("\n✗ 错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static String readFile(String filePath) throws IOException {
        return new String(Files.readAllBytes(new File(filePath).toPath()), "UTF-8");
    }

    /**
     * Creates missing parent directories and then overwrites any existing file.
     */
    private static void writeFile(String filePath, String content) throws IOException {
        File file = new File(filePath);
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            writer.write(content);
        }
    }

    /**
     * Starting from MAX_VALUE and -MAX_VALUE lets the first point set every bound; with the
     * built-in grid the output is X 0.000 ~ 18.960, Y 0.000 ~ 19.620 and Z -0.683 ~ 1.991, a
     * height difference of 2.674.
     */
    private static void printProbeStatistics(List<Coordinate> points) {
        // Returning early on an empty list keeps the sentinel extremes from being printed.
        if (points.isEmpty()) return;

        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

        for (Coordinate p : points) {
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
            minZ = Math.min(minZ, p.z);
            maxZ = Math.max(maxZ, p.z);
        }

        System.out.println("  探测范围:");
        System.out.printf("    X: %.3f ~ %.3f mm (范围: %.3f mm)\n", minX, maxX, maxX - minX);
        System.out.printf("    Y: %.3f ~ %.3f mm (范围: %.3f mm)\n", minY, maxY, maxY - minY);
        System.out.printf("    Z: %.3f ~ %.3f mm (高度差: %.3f mm)\n", minZ, maxZ, maxZ - minZ);
    }

    /**
     * Lines are compared by index, so once subdivision inserts a line, every later line counts as
     * changed; lines beyond the shorter array are not counted.
     */
    private static void compareGCode(String original, String leveled) {
        String[] originalLines = original.split("\n");
        String[] leveledLines = leveled.split("\n");

        int changedLines = 0;
        List<String> samples = new ArrayList<>();

        for (int i = 0; i < Math.min(originalLines.length, leveledLines.length); i++) {
            if (!originalLines[i].equals(leveledLines[i])) {
                changedLines++;
                // Samples are taken from the earliest changed lines, with three entries per line,
                // until the list size reaches the limit.
                if (samples.size() < 3) {
                    samples.add(String.format("  行[%d]:", i+1));
                    samples.add("    原始: " + originalLines[i].trim());
                    samples.add("    调平: " + leveledLines[i].trim());
                }
            }
        }

        System.out.println("  原始行数: " + originalLines.length);
        System.out.println("  调平行数: " + leveledLines.length);
        System.out.println("  变化行数: " + changedLines);
        // The ratio is taken against the original line count, which split always makes at least 1;
        // for example, 5 changed lines out of 40 print 12.5%.
        System.out.println("  变化比例: " + String.format("%.1f%%", 100.0 * changedLines / originalLines.length));

        if (!samples.isEmpty()) {
            System.out.println("\n  变化示例:");
            for (String line : samples) {
                System.out.println(line);
            }
        }
    }

    /**
     * Builds a small job in millimetres with absolute positioning: two opposite passes along X at
     * Y0 and Y2 with Z ramping down, then a flat cut at Y4 and Z-1. Most G1 lines omit Y and F and
     * rely on earlier modal values, which the restore step fills back in.
     */
    private static String generateTestGCode() {
        StringBuilder sb = new StringBuilder();
        sb.append("; Test G-code for Auto-Leveling\n");
        sb.append("; Generated by GCodeAutoLevelingService v3.0\n");
        sb.append(";\n");
        sb.append("G21 ; mm-mode\n");
        sb.append("G90 ; absolute positioning\n");
        sb.append("G94 ; feed per minute\n");
        sb.append("\n");

        sb.append("; Move to start\n");
        sb.append("G0 Z5.000\n");
        sb.append("G0 X0.000 Y0.000\n");
        sb.append("\n");

        sb.append("; Relief pattern with Z variation\n");
        // Eleven points 2 mm apart with Z dropping 0.15 per step; for example, i=3 gives "G1
        // X6.000 Z-0.450" and i=10 ends at X20.000 Z-1.500.
        for (int i = 0; i <= 10; i++) {
            double x = i * 2.0;
            double z = -0.15 * i;

            if (i == 0) {
                // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
                sb.append(String.format(Locale.ROOT, "G1 X%.3f Y0.000 Z%.3f F300\n", x, z));
            } else {
                sb.append(String.format(Locale.ROOT, "G1 X%.3f Z%.3f\n", x, z));
            }
        }
        sb.append("G0 Z5.000\n");

        sb.append("G0 Y2.000\n");
        // This runs the same ramp in reverse, so the first line is "G1 X20.000 Y2.000 Z-1.500
        // F300" and the pass ends at X0.000 Z0.000.
        for (int i = 10; i >= 0; i--) {
            double x = i * 2.0;
            double z = -0.15 * i;

            if (i == 10) {
                sb.append(String.format(Locale.ROOT, "G1 X%.3f Y2.000 Z%.3f F300\n", x, z));
            } else {
                sb.append(String.format(Locale.ROOT, "G1 X%.3f Z%.3f\n", x, z));
            }
        }
        sb.append("G0 Z5.000\n");

        sb.append("G0 Y4.000\n");
        sb.append("G1 X0.000 Y4.000 Z-1.000 F300\n");
        sb.append("G1 X20.000\n");
        sb.append("G0 Z5.000\n");

        sb.append("\n");
        sb.append("; Return to safe position\n");
        sb.append("G0 Z10.000\n");
        sb.append("G0 X0.000 Y0.000\n");
        sb.append("\n");
        sb.append("M2\n");

        return sb.toString();
    }

    /**
     * Returns an 8 by 8 grid of 64 points, row by row, with Y fixed within each row and X
     * increasing from 0 to 18.960 in steps of about 2.709 mm; the rows step Y by about 2.803 mm up
     * to 19.620.
     */
    private static List<Coordinate> createTestProbePoints() {
        List<Coordinate> points = new ArrayList<>();

        points.add(new Coordinate(0.000, 0.000, 0.000));
        points.add(new Coordinate(2.709, 0.000, 1.984));
        points.add(new Coordinate(5.417, 0.000, -0.683));
        points.add(new Coordinate(8.126, 0.000, -0.316));
        points.add(new Coordinate(10.834,0.000, 0.306));
        points.add(new Coordinate(13.542, 0.000, 0.584));
        points.add(new Coordinate(16.251, 0.000, 0.534));
        points.add(new Coordinate(18.960, 0.000, 0.401));

        points.add(new Coordinate(0.000, 2.803, 0.282));
        points.add(new Coordinate(2.709, 2.803, 1.906));
        points.add(new Coordinate(5.417, 2.803, 0.084));
        points.add(new Coordinate(8.126, 2.803, 0.269));
        points.add(new Coordinate(10.834,2.803, 1.001));
        points.add(new Coordinate(13.542, 2.803, 0.951));
        points.add(new Coordinate(16.251, 2.803, 0.934));
        points.add(new Coordinate(18.960, 2.803, 0.751));

        points.add(new Coordinate(0.000, 5.606, -0.633));
        points.add(new Coordinate(2.709, 5.606, 1.001));
        points.add(new Coordinate(5.417, 5.606, 1.134));
        points.add(new Coordinate(8.126, 5.606, 1.201));
        points.add(new Coordinate(10.834,5.606, 1.217));
        points.add(new Coordinate(13.542, 5.606, 1.217));
        points.add(new Coordinate(16.251, 5.606, 1.151));
        points.add(new Coordinate(18.960, 5.606, 1.067));

        points.add(new Coordinate(0.000, 8.409,1.067));
        points.add(new Coordinate(2.709, 8.409, 1.217));
        points.add(new Coordinate(5.417, 8.409, 1.317));
        points.add(new Coordinate(8.126, 8.409, 1.417));
        points.add(new Coordinate(10.834,8.409, 1.384));
        points.add(new Coordinate(13.542, 8.409, 1.384));
        points.add(new Coordinate(16.251, 8.409, 1.985));
        points.add(new Coordinate(18.960, 8.409, 1.251));

        points.add(new Coordinate(0.000, 11.211, 1.184));
        points.add(new Coordinate(2.709, 11.211,1.367));
        points.add(new Coordinate(5.417, 11.211, 1.451));
        points.add(new Coordinate(8.126, 11.211,1.94));
        points.add(new Coordinate(10.834,11.211, 1.584));
        points.add(new Coordinate(13.542, 11.211, 1.584));
        points.add(new Coordinate(16.251, 11.211, 1.517));
        points.add(new Coordinate(18.960, 11.211, 1.434));

        points.add(new Coordinate(0.000, 14.014,1.952));
        points.add(new Coordinate(2.709, 14.014,1.484));
        points.add(new Coordinate(5.417, 14.014, 1.551));
        points.add(new Coordinate(8.126, 14.014, 1.651));
        points.add(new Coordinate(10.834,14.014, 1.667));
        points.add(new Coordinate(13.542, 14.014, 1.972));
        points.add(new Coordinate(16.251, 14.014, 1.584));
        points.add(new Coordinate(18.960, 14.014,1.484));

        points.add(new Coordinate(0.000, 16.818,1.351));
        points.add(new Coordinate(2.709, 16.818,1.484));
        points.add(new Coordinate(5.417, 16.818, 1.584));
        points.add(new Coordinate(8.126, 16.818, 1.946));
        points.add(new Coordinate(10.834, 16.818, 1.895));
        points.add(new Coordinate(13.542, 16.818, 1.651));
        points.add(new Coordinate(16.251, 16.818, 1.601));
        points.add(new Coordinate(18.960, 16.818, 1.97));

        points.add(new Coordinate(0.000, 19.620,1.351));
        points.add(new Coordinate(2.709, 19.620,1.501));
        points.add(new Coordinate(5.417, 19.620, 1.584));
        points.add(new Coordinate(8.126, 19.620, 1.634));
        points.add(new Coordinate(10.834, 19.620, 1.667));
        points.add(new Coordinate(13.542, 19.620, 1.991));
        points.add(new Coordinate(16.251, 19.620, 1.617));
        points.add(new Coordinate(18.960, 19.620, 1.534));

        return points;
    }
}
