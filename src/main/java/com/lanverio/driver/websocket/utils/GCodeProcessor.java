/*
 * Turns a G-code file into a copy whose cutting heights follow a measured surface. restoreGCode
 * rewrites each absolute G0/G1 line with every axis known so far and writes that to an
 * intermediate file. parseGCode then reads that file back into commands that carry a running
 * absolute position. Probe points read as "(x, y, z)" triples feed a ProbeGrid and its bicubic
 * interpolator. subdivideSegments splits long XY moves, and applyAutoLeveling then adds the
 * interpolated surface height to each command whose Z is below 3.0 before writeGCode writes the
 * result. main runs these steps in that order, and the restored file must be on disk before
 * parsing starts.
 */
package com.lanverio.driver.websocket.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All entry points are static; the nested classes only carry data between the steps that main runs
 * in order.
 */
public class GCodeProcessor {

    /**
     * Read only by printStatistics, which counts original commands within TOLERANCE of this
     * height; applyAutoLeveling uses its own 3.0 threshold.
     */
    private static final double SPECIAL_Z = 3.8; // 特殊Z值（抬刀高度）
    /**
     * Example: Z3.805 counts as the special height, since |3.805 - 3.8| = 0.005 < 0.01, while
     * Z3.82 does not.
     */
    private static final double TOLERANCE = 0.01; // 容差
    /**
     * Example: a 1.2 mm XY move gives ceil(1.2 / 0.5) = 3 pieces of 0.4 mm each.
     */
    private static final double MAX_SEGMENT_LENGTH = 0.5; // 最大线段长度
    private static final boolean ENABLE_SUBDIVISION = true; // 是否启用线段细分

    /**
     * 插值自检：探测点本身与相邻探测点中点的插值结果
     */
    private static void testInterpolation(ProbeGrid grid, List<Point3D> probePoints) {
        // A node should reproduce its stored height, because cubicInterpolate returns p[1] at
        // offset 0 and p[2] at offset 1.
        System.out.println("测试1: 探测点本身的插值（应该等于原值）");
        double maxError = 0;
        int errorCount = 0;

        // Checks at most the first 10 points in file order; an empty list prints a maximum error
        // of 0.
        for (int i = 0; i < Math.min(10, probePoints.size()); i++) {
            Point3D p = probePoints.get(i);
            double interpolated = grid.getInterpolatedZ(p.x, p.y);
            double error = Math.abs(interpolated - p.z);
            System.out.printf("  点(%.3f, %.3f): 原值=%.6f, 插值=%.6f, 误差=%.6f %s\n",
                    p.x, p.y, p.z, interpolated, error, error > 0.01 ? "⚠️" : "✓");
            maxError = Math.max(maxError, error);
            // The same 0.01 mm threshold decides both the warning mark and this count.
            if (error > 0.01) errorCount++;
        }

        System.out.printf("最大误差: %.6f mm\n", maxError);
        System.out.printf("误差>0.01mm的点数: %d\n", errorCount);

        // The midpoint test only uses the first two points in file order, which need not be grid
        // neighbours.
        if (probePoints.size() >= 4) {
            System.out.println("\n测试2: 中间点插值（应该平滑过渡）");
            Point3D p1 = probePoints.get(0);
            Point3D p2 = probePoints.get(1);
            double midX = (p1.x + p2.x) / 2.0;
            double midY = (p1.y + p2.y) / 2.0;
            double midZ = grid.getInterpolatedZ(midX, midY);

            System.out.printf("  点1(%.3f, %.3f): Z=%.6f\n", p1.x, p1.y, p1.z);
            System.out.printf("  中点(%.3f, %.3f): Z=%.6f\n", midX, midY, midZ);
            System.out.printf("  点2(%.3f, %.3f): Z=%.6f\n", p2.x, p2.y, p2.z);

            double minZ = Math.min(p1.z, p2.z);
            double maxZ = Math.max(p1.z, p2.z);
            // Half a millimetre of slack is allowed on each side, because a cubic through four
            // samples can overshoot the two middle values.
            boolean reasonable = midZ >= minZ - 0.5 && midZ <= maxZ + 0.5;
            System.out.printf("  中点Z值 %s 在合理范围 [%.3f, %.3f] 内\n",
                    reasonable ? "✓" : "✗", minZ - 0.5, maxZ + 0.5);
        }
    }

    /**
     * Bicubic 插值器
     */
    static class BicubicInterpolator {
        /**
         * Row index follows gridY and column index follows gridX; NaN marks a node that no probe
         * point landed on until fillMissingPoints replaces it.
         */
        private double[][] grid; // [y][x] 结构
        private double minX, maxX, minY, maxY;
        private int gridWidth, gridHeight;
        private double gridStepX, gridStepY;
        /**
         * Coordinates closer than 0.001 to an earlier one are merged into that earlier value, so
         * each entry stands for one probe column or row.
         */
        private double[] gridX, gridY; // 存储排序后的唯一坐标
        /**
         * Inside this class this 0.001 hides the outer 0.01 TOLERANCE, so merging and index lookup
         * use the tighter value.
         */
        private static final double TOLERANCE = 0.001;

        /**
         * All grid fields are built here, so getInterpolatedZ can be called at once; an empty list
         * throws IllegalArgumentException.
         */
        public BicubicInterpolator(List<Point3D> probePoints) {
            buildGrid(probePoints);
        }

        /**
         * Collects distinct X and Y values, places each probe Z at its node, fills any empty nodes
         * by inverse-distance weighting, then logs the grid and checks the mapping again.
         */
        private void buildGrid(List<Point3D> points) {
            if (points.isEmpty()) {
                throw new IllegalArgumentException("探测点列表为空");
            }

            // TreeSet keeps the values sorted, and addWithTolerance scans it first, so the first
            // value seen in a cluster is the one kept.
            Set<Double> uniqueX = new TreeSet<>();
            Set<Double> uniqueY = new TreeSet<>();

            for (Point3D p : points) {
                addWithTolerance(uniqueX, p.x);
                addWithTolerance(uniqueY, p.y);
            }

            // Arrays give the index positions that findClosestIndex and the 4x4 sampling rely on.
            gridX = uniqueX.stream().mapToDouble(Double::doubleValue).sorted().toArray();
            gridY = uniqueY.stream().mapToDouble(Double::doubleValue).sorted().toArray();

            gridWidth = gridX.length;
            gridHeight = gridY.length;

            // Index 0 exists because the empty-list check above guarantees at least one value on
            // each axis.
            minX = gridX[0];
            maxX = gridX[gridWidth - 1];
            minY = gridY[0];
            maxY = gridY[gridHeight - 1];

            // Example: gridX {0, 10, 20, 30} gives (30 - 0) / 3 = 10 mm per step; a single
            // distinct value gives 0.
            gridStepX = gridWidth > 1 ? (maxX - minX) / (gridWidth - 1) : 0;
            gridStepY = gridHeight > 1 ? (maxY - minY) / (gridHeight - 1) : 0;

            // 初始化网格数组 [y][x] 结构
            grid = new double[gridHeight][gridWidth];
            // NaN is used rather than 0 because 0 is a valid measured height and could not mark a
            // gap.
            Arrays.stream(grid).forEach(row -> Arrays.fill(row, Double.NaN));

            // 填充探测数据
            for (Point3D p : points) {
                // Each coordinate is either stored or lies within 0.001 of a stored value, so
                // every point finds a node; a later point on the same node overwrites an earlier
                // one.
                int j = findClosestIndex(gridX, p.x);
                int i = findClosestIndex(gridY, p.y);
                if (i >= 0 && j >= 0) {
                    grid[i][j] = p.z;
                }
            }

            // 检查并填充缺失点
            int missingCount = 0;
            for (int i = 0; i < gridHeight; i++) {
                for (int j = 0; j < gridWidth; j++) {
                    if (Double.isNaN(grid[i][j])) {
                        missingCount++;
                    }
                }
            }

            if (missingCount > 0) {
                System.out.println("  警告: 发现 " + missingCount + " 个缺失点");
                // Runs only when at least one node stayed NaN.
                fillMissingPoints();
            }

            // Everything from here to the end of the method only logs; no grid state changes.
            System.out.println("Bicubic 网格信息:");
            System.out.println("  网格尺寸: " + gridWidth + " x " + gridHeight);
            System.out.println("  网格步长: " + String.format("%.3f x %.3f mm", gridStepX, gridStepY));
            System.out.println("  X范围: " + String.format("%.3f ~ %.3f mm", minX, maxX));
            System.out.println("  Y范围: " + String.format("%.3f ~ %.3f mm", minY, maxY));
            System.out.println("\n========== 网格调试信息 ==========");
            System.out.println("原始探测点数: " + points.size());
            System.out.println("网格尺寸: " + gridWidth + " x " + gridHeight);
            System.out.println("期望点数: " + (gridWidth * gridHeight));

            System.out.println("\ngridX 数组:");
            for (int i = 0; i < gridX.length; i++) {
                System.out.printf("  [%d] = %.6f\n", i, gridX[i]);
            }

            System.out.println("\ngridY 数组:");
            for (int i = 0; i < gridY.length; i++) {
                System.out.printf("  [%d] = %.6f\n", i, gridY[i]);
            }

            System.out.println("\n完整网格数据 (grid[y][x]):");
            System.out.print("       ");
            for (int j = 0; j < gridWidth; j++) {
                System.out.printf("X[%d]=%.3f ", j, gridX[j]);
            }
            System.out.println();

            for (int i = 0; i < gridHeight; i++) {
                System.out.printf("Y[%d]=%.3f: ", i, gridY[i]);
                for (int j = 0; j < gridWidth; j++) {
                    if (Double.isNaN(grid[i][j])) {
                        System.out.print("  NaN    ");
                    } else {
                        System.out.printf("%7.3f ", grid[i][j]);
                    }
                }
                System.out.println();
            }

            // A point shows a mismatch when a later point with a different Z overwrote its node,
            // since filling never touches nodes that already hold a value.
            System.out.println("\n验证探测点映射:");
            int mappedCount = 0;
            for (Point3D p : points) {
                int j = findClosestIndex(gridX, p.x);
                int i = findClosestIndex(gridY, p.y);
                if (i >= 0 && j >= 0) {
                    double gridValue = grid[i][j];
                    boolean match = Math.abs(gridValue - p.z) < 0.0001;
                    System.out.printf("  点(%.3f, %.3f, %.3f) -> grid[%d][%d]=%.3f %s\n",
                            p.x, p.y, p.z, i, j, gridValue,
                            match ? "✓" : "✗ 不匹配!");
                    if (match) mappedCount++;
                } else {
                    System.out.printf("  点(%.3f, %.3f, %.3f) -> 未找到索引! i=%d, j=%d\n",
                            p.x, p.y, p.z, i, j);
                }
            }
            System.out.println("成功映射: " + mappedCount + "/" + points.size());
            System.out.println("====================================\n");
        }

        /**
         * The scan is linear, and a value is compared with stored values, not with skipped ones.
         * Example: 0, 0.0008, 0.0016 stores 0 and 0.0016, because 0.0016 is 0.0016 away from 0.
         */
        private void addWithTolerance(Set<Double> set, double value) {
            for (Double existing : set) {
                if (Math.abs(existing - value) < TOLERANCE) {
                    return;
                }
            }
            set.add(value);
        }

        /**
         * Returns the first index within TOLERANCE rather than searching for the nearest one, and
         * -1 when no value is that close.
         */
        private int findClosestIndex(double[] array, double value) {
            for (int i = 0; i < array.length; i++) {
                if (Math.abs(array[i] - value) < TOLERANCE) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Runs in row-major order, so a node filled earlier counts as known data for the gaps that
         * follow it.
         */
        private void fillMissingPoints() {
            for (int i = 0; i < gridHeight; i++) {
                for (int j = 0; j < gridWidth; j++) {
                    if (Double.isNaN(grid[i][j])) {
                        grid[i][j] = interpolateMissingPoint(i, j);
                    }
                }
            }
        }

        /**
         * Weights every known node by 1 / distance, measured in grid indices rather than
         * millimetres. Example: a gap with one known node at distance 1 (Z 0.2) and another at
         * distance 2 (Z 0.5) gets (0.2·1 + 0.5·0.5) / 1.5 = 0.3.
         */
        private double interpolateMissingPoint(int targetI, int targetJ) {
            double sumWeights = 0;
            double sumValues = 0;

            for (int i = 0; i < gridHeight; i++) {
                for (int j = 0; j < gridWidth; j++) {
                    if (!Double.isNaN(grid[i][j])) {
                        double dist = Math.sqrt(Math.pow(i - targetI, 2) + Math.pow(j - targetJ, 2));
                        if (dist < 0.0001) {
                            return grid[i][j];
                        }
                        double weight = 1.0 / dist;
                        sumWeights += weight;
                        sumValues += grid[i][j] * weight;
                    }
                }
            }
            // With no known node at all, the gap becomes 0.
            return sumWeights > 0 ? sumValues / sumWeights : 0;
        }

        /**
         * bicubic 插值核心函数
         */
        public double getInterpolatedZ(double x, double y) {
            // Shifting to the grid origin lets offset / step give a cell index directly.
            x -= minX;
            y -= minY;

            // (int) truncates toward zero, and a lower index is clamped, so x below minX gives
            // ix 0 with a negative dx, which extrapolates from the first cell. Indexing by a single
            // step size assumes evenly spaced probe columns and rows. At least two distinct X and
            // two distinct Y values are needed, otherwise the step is 0.
            int ix = (int)(x / gridStepX);
            int iy = (int)(y / gridStepY);

            // Clamping to width - 2 keeps ix + 1 inside the grid; past maxX the offset dx grows
            // beyond 1 and extrapolates. Example: 4 columns, step 10, x = 35 gives 3.5, so ix is
            // clamped to 2 and dx = 1.5.
            if (ix > gridWidth - 2) ix = gridWidth - 2;
            if (iy > gridHeight - 2) iy = gridHeight - 2;
            if (ix < 0) ix = 0;
            if (iy < 0) iy = 0;

            // 构建 4x4 采样点
            double[] p[] = new double[4][4];

            // On the first row or column there is no outer neighbour, so the edge row or column is
            // repeated as p[0].
            int row0 = iy > 0 ? iy - 1 : iy;
            p[0][0] = grid[row0][ix > 0 ? ix - 1 : ix];
            p[0][1] = grid[row0][ix];
            p[0][2] = grid[row0][ix + 1];
            // The fourth column uses ix + 2 only when it exists; otherwise ix + 1 is repeated.
            p[0][3] = grid[row0][ix < gridWidth - 2 ? ix + 2 : ix + 1];

            p[1][0] = grid[iy][ix > 0 ? ix - 1 : ix];
            p[1][1] = grid[iy][ix];
            p[1][2] = grid[iy][ix + 1];
            p[1][3] = grid[iy][ix < gridWidth - 2 ? ix + 2 : ix + 1];

            p[2][0] = grid[iy + 1][ix > 0 ? ix - 1 : ix];
            p[2][1] = grid[iy + 1][ix];
            p[2][2] = grid[iy + 1][ix + 1];
            p[2][3] = grid[iy + 1][ix < gridWidth - 2 ? ix + 2 : ix + 1];

            // Same edge rule on the far side: row iy + 2, or iy + 1 repeated at the last cell.
            int row3 = iy < gridHeight - 2 ? iy + 2 : iy + 1;
            p[3][0] = grid[row3][ix > 0 ? ix - 1 : ix];
            p[3][1] = grid[row3][ix];
            p[3][2] = grid[row3][ix + 1];
            p[3][3] = grid[row3][ix < gridWidth - 2 ? ix + 2 : ix + 1];

            // The fractional offset is 0 at node ix and 1 at node ix + 1; this is the parameter
            // passed to cubicInterpolate.
            double dx = x / gridStepX - ix;
            double dy = y / gridStepY - iy;

            return bicubicInterpolate(p, dx, dy);
        }

        /**
         * Interpolates along X in each of the four rows, then along Y through those four results.
         */
        private double bicubicInterpolate(double[][] p, double x, double y) {
            double[] arr = new double[4];
            arr[0] = cubicInterpolate(p[0], x);
            arr[1] = cubicInterpolate(p[1], x);
            arr[2] = cubicInterpolate(p[2], x);
            arr[3] = cubicInterpolate(p[3], x);
            return cubicInterpolate(arr, y);
        }

        /**
         * Catmull-Rom cubic through p[1] and p[2], with p[0] and p[3] setting the slopes. Example:
         * p = {0, 0, 1, 1} at x = 0.5 gives 0.25 · (1 + 0.5 · (3 - 1)) = 0.5.
         */
        private double cubicInterpolate(double[] p, double x) {
            return p[1] + 0.5 * x * (p[2] - p[0] + x * (2.0 * p[0] - 5.0 * p[1] + 4.0 * p[2] - p[3] +
                    x * (3.0 * (p[1] - p[2]) + p[3] - p[0])));
        }
    }

    /**
     * 3D点类
     */
    public static class Point3D {
        /**
         * The fields are mutable and parseGCode updates a single instance in place, so a stored
         * position needs copy().
         */
        double x, y, z;

        public Point3D(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * A new independent instance, so later changes to the source do not reach the stored
         * command.
         */
        Point3D copy() {
            return new Point3D(x, y, z);
        }

        @Override
        public String toString() {
            return String.format("(%.3f, %.3f, %.3f)", x, y, z);
        }
    }

    /**
     * G-code状态类
     */
    public static class GCodeState {
        /**
         * A null axis has not been named yet, and buildCompleteLine leaves it out. feedRate holds
         * its leading space, as in " F300", so it can be appended as is.
         */
        Double x = null, y = null, z = null;
        String command = "", feedRate = "";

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

    /**
     * G-code命令类
     */
    public static class GCodeCommand {
        /**
         * command is empty when the line does not start with a G or M word. position is the
         * absolute position after this line, and feedRate is the last F seen or null. rawLine is
         * the text writeGCode emits, and hasZ says whether the line named Z.
         */
        String command;
        Point3D position;
        Double feedRate;
        String rawLine;
        boolean hasZ;

        GCodeCommand(String command, Point3D position, Double feedRate, String rawLine, boolean hasZ) {
            this.command = command;
            this.position = position;
            this.feedRate = feedRate;
            this.rawLine = rawLine;
            this.hasZ = hasZ;
        }
    }

    /**
     * 探测网格类（封装BicubicInterpolator）
     */
    public static class ProbeGrid {
        /**
         * Holds the caller's list, not a copy; the bounds below come from the raw points rather
         * than from the merged grid values.
         */
        List<Point3D> probePoints;
        double minX, maxX, minY, maxY, minZ, maxZ;
        BicubicInterpolator interpolator;

        /**
         * Bounds are computed first; with an empty list they fall back to 0, and the interpolator
         * constructor then throws.
         */
        public ProbeGrid(List<Point3D> points) {
            this.probePoints = points;
            calculateBounds();
            this.interpolator = new BicubicInterpolator(points);
        }

        void calculateBounds() {
            minX = probePoints.stream().mapToDouble(p -> p.x).min().orElse(0);
            maxX = probePoints.stream().mapToDouble(p -> p.x).max().orElse(0);
            minY = probePoints.stream().mapToDouble(p -> p.y).min().orElse(0);
            maxY = probePoints.stream().mapToDouble(p -> p.y).max().orElse(0);
            minZ = probePoints.stream().mapToDouble(p -> p.z).min().orElse(0);
            maxZ = probePoints.stream().mapToDouble(p -> p.z).max().orElse(0);

            System.out.println("探测网格信息:");
            System.out.println("  X范围: " + formatRange(minX, maxX));
            System.out.println("  Y范围: " + formatRange(minY, maxY));
            System.out.println("  Z范围: " + formatRange(minZ, maxZ));
            System.out.println("  探测点数: " + probePoints.size());
        }

        /**
         * Limits the interpolated value to the probe Z range widened by max(0.3, 20% of that
         * range). Example: Z from -0.2 to 0.4 gives max(0.3, 0.12) = 0.3, so the limits are [-0.5,
         * 0.7] and 0.9 becomes 0.7.
         */
        double getInterpolatedZ(double x, double y) {
            double z = interpolator.getInterpolatedZ(x, y);

            // 添加安全检查
            double range = maxZ - minZ;
            double tolerance = Math.max(0.3, range * 0.2);
            double clampedZ = Math.max(minZ - tolerance, Math.min(maxZ + tolerance, z));

            if (Math.abs(clampedZ - z) > 0.001) {
            }

            return clampedZ;
        }

        private String formatRange(double min, double max) {
            return String.format("%.2f ~ %.2f mm", min, max);
        }
    }

    // ========== G-code解析相关 ==========
    private static final Pattern COMMAND_PATTERN = Pattern.compile("^(G\\d+|M\\d+|G4)");
    /**
     * Finds G90 or G91 anywhere on the line; the lookahead rejects longer words such as G901 or
     * G91.1. Group 1 is "0" for absolute and "1" for relative.
     */
    static final Pattern DISTANCE_MODE_PATTERN = Pattern.compile("G9([01])(?![\\d.])");
    /**
     * Only the first X on a line is used; text such as "X1.2.3" or a lone "X-" matches but makes
     * parseDouble throw NumberFormatException.
     */
    private static final Pattern X_PATTERN = Pattern.compile("X([\\-\\d.]+)");
    private static final Pattern Y_PATTERN = Pattern.compile("Y([\\-\\d.]+)");
    private static final Pattern Z_PATTERN = Pattern.compile("Z([\\-\\d.]+)");
    /**
     * No minus sign is accepted, so the feed rate is read as a non-negative number.
     */
    private static final Pattern F_PATTERN = Pattern.compile("F([\\d.]+)");
    /**
     * Takes the first parenthesised comma-separated triple on a line, spaces allowed after the
     * commas, e.g. "(10.0, 20.0, -0.125)".
     */
    private static final Pattern PROBE_PATTERN =
            Pattern.compile("\\(([-\\d.]+),\\s*([-\\d.]+),\\s*([-\\d.]+)\\)");

    // ========== 主程序 ==========
    public static void main(String[] args) {
        String baseDir = "C:\\Users\\user\\Desktop\\1126\\";
        String inputFile = baseDir + "精加工.gcode";
        String restoredFile = baseDir + "精加工_restored.gcode";
        String probeFile = baseDir + "probe.txt";
        String outputFile = baseDir + "精加工_leveled.gcode";

        // Positional arguments override the defaults in this order: input, probe file, output,
        // restored file.
        if (args.length >= 1) inputFile = args[0];
        if (args.length >= 2) probeFile = args[1];
        if (args.length >= 3) outputFile = args[2];
        if (args.length >= 4) restoredFile = args[3];

        try {
            System.out.println("========================================");
            System.out.println("       G-code 处理工具 v2.4");
            System.out.println("========================================\n");

            System.out.println("【步骤1】还原G-code");
            System.out.println("输入文件: " + inputFile);
            List<String> restoredLines = restoreGCode(inputFile);
            // Must finish before step 4, because parseGCode reads the restored file from disk
            // rather than from restoredLines.
            writeRestoredGCode(restoredLines, restoredFile);
            System.out.println("✓ 还原完成: " + restoredFile);
            System.out.println("  处理行数: " + restoredLines.size() + "\n");

            System.out.println("【步骤2】读取探测点数据");
            System.out.println("探测文件: " + probeFile);
            List<Point3D> probePoints = parseProbeData(probeFile);
            System.out.println("✓ 读取完成: " + probePoints.size() + " 个探测点\n");

            System.out.println("【步骤3】创建探测网格");
            ProbeGrid grid = new ProbeGrid(probePoints);
            System.out.println();

            System.out.println("【步骤4】解析G-code命令");
            List<GCodeCommand> commands = parseGCode(restoredFile);
            System.out.println("✓ 解析完成: " + commands.size() + " 条命令\n");

            System.out.println("【步骤5】自动细分长线段");
            List<GCodeCommand> subdividedCommands = subdivideSegments(commands);
            System.out.println();

            System.out.println("【步骤6】应用 Bicubic 插值补偿（Python逻辑）");
            List<GCodeCommand> leveledCommands = applyAutoLeveling(subdividedCommands, grid);
            System.out.println();

            System.out.println("【步骤7】写入输出文件");
            writeGCode(leveledCommands, outputFile);

            // Compares the parsed commands from before subdivision with the leveled list, so the
            // difference in counts includes the added pieces.
            printStatistics(commands, leveledCommands, grid);

            System.out.println("\n========================================");
            System.out.println("✓ 全部完成！");
            System.out.println("  输出文件: " + outputFile);
            System.out.println("========================================");

        } catch (IOException e) {
            System.err.println("\n✗ 文件操作错误: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            System.err.println("\n✗ 处理错误: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only fields named on the line change, so command, coordinates and feed carry over from
     * earlier lines. That is what makes a bare "X5" inherit G1 and F300.
     */
    private static void updateState(GCodeState state, String line, boolean relative) {
        Matcher cmdMatcher = COMMAND_PATTERN.matcher(line);
        if (cmdMatcher.find()) state.command = cmdMatcher.group(1);

        Matcher xMatcher = X_PATTERN.matcher(line);
        if (xMatcher.find()) state.x = advance(state.x, xMatcher.group(1), relative);

        Matcher yMatcher = Y_PATTERN.matcher(line);
        if (yMatcher.find()) state.y = advance(state.y, yMatcher.group(1), relative);

        Matcher zMatcher = Z_PATTERN.matcher(line);
        if (zMatcher.find()) state.z = advance(state.z, zMatcher.group(1), relative);

        // The group keeps the letter, so the stored feed reads " F300" and buildCompleteLine
        // appends it without adding anything.
        Matcher fMatcher = Pattern.compile("(F[\\d.]+)").matcher(line);
        if (fMatcher.find()) {
            state.feedRate = " " + fMatcher.group(1);
        }
    }

    public static List<String> restoreGCode(String inputFile) throws IOException {
        List<String> restoredLines = new ArrayList<>();
        GCodeState currentState = new GCodeState();
        boolean relative = false;

        // Blank lines and ";" comments are copied verbatim so the restored file keeps its layout.
        try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith(";")) {
                    restoredLines.add(line);
                    continue;
                }
                // The distance mode is read before the pass-through check below, so a bare G90 or
                // G91 line still switches it even though it is copied unchanged.
                Matcher distanceMode = DISTANCE_MODE_PATTERN.matcher(trimmed);
                if (distanceMode.find()) relative = distanceMode.group(1).equals("1");

                // matches() tests the whole line: any M line, a line that is exactly G20, G21,
                // G90, G91 or G92, or any line starting with G4. These lines are copied without
                // touching the running state.
                if (trimmed.matches("^(M\\d+.*|G2[01]|G9[01]|G92|G4.*)")) {
                    restoredLines.add(line);
                    continue;
                }

                // A G0/G1 move gets every axis known so far, so leveling sees the Z it cuts at;
                // other lines keep only the axes they name, and lines in G91 stay as written.
                // Values come from the running state, and command and feed are modal. Example:
                // "X5" after "G1 X0 Z-1 F300" becomes "G1 X5.000 Z-1.000 F300".
                updateState(currentState, trimmed, relative);
                if (relative) {
                    restoredLines.add(line);
                    continue;
                }
                boolean move = isMovementCommand(currentState.command);
                boolean hasX = move || trimmed.contains("X");
                boolean hasY = move || trimmed.contains("Y");
                boolean hasZ = move || trimmed.contains("Z");
                String restoredLine = buildCompleteLine(currentState, hasX, hasY, hasZ);
                String rest = otherWords(trimmed);
                if (!rest.isEmpty()) restoredLine += " " + rest;
                restoredLines.add(restoredLine);
            }
        }
        return restoredLines;
    }

    /**
     * Output order is command, X, Y, Z, then feed; an axis is written only when requested and
     * already known.
     */
    private static String buildCompleteLine(GCodeState state, boolean includeX,
                                            boolean includeY, boolean includeZ) {
        StringBuilder line = new StringBuilder();
        line.append(state.command);

        // Locale.ROOT keeps "." as the decimal separator whatever the default locale is.
        if (includeX && state.x != null) line.append(String.format(Locale.ROOT, " X%.3f", state.x));
        if (includeY && state.y != null) line.append(String.format(Locale.ROOT, " Y%.3f", state.y));
        if (includeZ && state.z != null) line.append(String.format(Locale.ROOT, " Z%.3f", state.z));
        line.append(state.feedRate);

        return line.toString();
    }

    /**
     * Overwrites outputFile; each line ends with the platform line separator.
     */
    public static void writeRestoredGCode(List<String> lines, String outputFile) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        }
    }

    /**
     * Lines without a triple are ignored and an empty file yields an empty list. A malformed
     * number such as "-" throws NumberFormatException out of this method.
     */
    public static List<Point3D> parseProbeData(String probeFile) throws IOException {
        List<Point3D> points = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(probeFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = PROBE_PATTERN.matcher(line);
                if (matcher.find()) {
                    double x = Double.parseDouble(matcher.group(1));
                    double y = Double.parseDouble(matcher.group(2));
                    double z = Double.parseDouble(matcher.group(3));
                    points.add(new Point3D(x, y, z));
                }
            }
        }
        return points;
    }

    /**
     * Each line other than blanks and comments becomes one command, M lines included. Axes not yet
     * named count as 0, and every value is taken as an absolute coordinate.
     */
    public static List<GCodeCommand> parseGCode(String inputFile) throws IOException {
        List<GCodeCommand> commands = new ArrayList<>();
        Point3D currentPos = new Point3D(0, 0, 0);
        Double currentFeed = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(inputFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Comment lines are dropped here, so they do not reach the leveled output.
                if (line.isEmpty() || line.startsWith(";")) continue;

                String command = "";
                Matcher cmdMatcher = COMMAND_PATTERN.matcher(line);
                if (cmdMatcher.find()) command = cmdMatcher.group(1);

                // hasZ is true only when the line names Z; after restoration every absolute move
                // does once a Z has been seen.
                boolean hasZ = false;
                Matcher xMatcher = X_PATTERN.matcher(line);
                if (xMatcher.find()) currentPos.x = Double.parseDouble(xMatcher.group(1));

                Matcher yMatcher = Y_PATTERN.matcher(line);
                if (yMatcher.find()) currentPos.y = Double.parseDouble(yMatcher.group(1));

                Matcher zMatcher = Z_PATTERN.matcher(line);
                if (zMatcher.find()) {
                    currentPos.z = Double.parseDouble(zMatcher.group(1));
                    hasZ = true;
                }

                Matcher fMatcher = F_PATTERN.matcher(line);
                if (fMatcher.find()) currentFeed = Double.parseDouble(fMatcher.group(1));

                // The copy snapshots the position; without it every command would share currentPos
                // and end with the last line's coordinates.
                GCodeCommand cmd = new GCodeCommand(command, currentPos.copy(), currentFeed, line, hasZ);
                commands.add(cmd);
            }
        }
        return commands;
    }

    /**
     * 应用自动调平（基于 Bicubic 插值）
     */
    public static List<GCodeCommand> applyAutoLeveling(List<GCodeCommand> commands, ProbeGrid grid) {
        // Commands without Z pass through untouched, with their raw line unchanged.
        List<GCodeCommand> compensatedCommands = new ArrayList<>();
        int compensatedCount = 0;
        int skippedCount = 0;

        for (GCodeCommand cmd : commands) {
            if (cmd.hasZ) {
                // 检查是否是抬刀高度
                boolean isRetract = (cmd.position.z >= 3.0);

                // Judged on the unleveled Z: Z3.8 is left alone, while Z2.9 is shifted.
                if (isRetract) {
                    compensatedCommands.add(cmd);
                    skippedCount++;
                    continue;
                }

                // Step 1: Probe Grid
                double probeZ = grid.getInterpolatedZ(cmd.position.x, cmd.position.y);

                // Step 2: 直接补偿
                Point3D newPos = cmd.position.copy();
                // Adds the surface height to the programmed depth. Example: Z-0.2 where the grid
                // gives 0.15 becomes Z-0.05.
                newPos.z += probeZ;

                // The rebuilt line writes the command, X, Y, Z and F; the raw line's other words,
                // such as arc centres, follow them.
                String newLine = rebuildGCodeLine(cmd, newPos);
                // The feed is the command's modal value, so the rebuilt line carries F even if the
                // source line had none.
                GCodeCommand newCmd = new GCodeCommand(cmd.command, newPos, cmd.feedRate, newLine, true);
                compensatedCommands.add(newCmd);
                compensatedCount++;

            } else {
                // 无Z值的命令，直接保留
                compensatedCommands.add(cmd);
            }
        }

        System.out.println("  补偿: " + compensatedCount + " 条命令 (Bicubic 插值)");
        System.out.println("  跳过: " + skippedCount + " 条命令 (抬刀高度 Z >= 3.0)");
        return compensatedCommands;
    }

    /**
     * Splitting happens before leveling so that each short piece gets its own probe offset along a
     * long cut.
     */
    public static List<GCodeCommand> subdivideSegments(List<GCodeCommand> commands) {
        List<GCodeCommand> result = new ArrayList<>();
        GCodeCommand prevCmd = null;
        int originalCount = 0;
        int addedCount = 0;

        for (GCodeCommand cmd : commands) {
            // A non-move command also becomes prevCmd, so the first move after, say, an M line is
            // not split.
            if (!isMovementCommand(cmd.command)) {
                result.add(cmd);
                prevCmd = cmd;
                continue;
            }

            // Both ends must be G0/G1 moves that name Z, since the pieces interpolate Z between
            // two known heights.
            if (prevCmd != null && isMovementCommand(prevCmd.command) && cmd.hasZ && prevCmd.hasZ) {
                // 计算 XY 平面距离
                double dx = cmd.position.x - prevCmd.position.x;
                double dy = cmd.position.y - prevCmd.position.y;

                // 使用XY距离而不是3D距离
                double xyDistance = Math.sqrt(dx * dx + dy * dy);
                originalCount++;

                if (xyDistance > MAX_SEGMENT_LENGTH) {
                    // Example: from (0, 0, -1) to (1.2, 0, -1) gives 3 pieces ending at X 0.4, 0.8
                    // and 1.2.
                    int segments = (int) Math.ceil(xyDistance / MAX_SEGMENT_LENGTH);

                    for (int i = 1; i <= segments; i++) {
                        // t runs from 1/segments to 1, so the last piece ends at the original
                        // target and replaces the original line.
                        double t = (double) i / segments;
                        Point3D newPos = new Point3D(
                                prevCmd.position.x + t * dx,
                                prevCmd.position.y + t * dy,
                                // Z轴线性插值
                                prevCmd.position.z + t * (cmd.position.z - prevCmd.position.z)
                        );

                        // Each piece keeps the original command, feed and extra words, so any such
                        // word is repeated on every piece.
                        String newLine = rebuildGCodeLine(cmd, newPos);
                        GCodeCommand newCmd = new GCodeCommand(cmd.command, newPos, cmd.feedRate, newLine, true);
                        result.add(newCmd);

                        // 除了每段的终点（循环的最后一次，i=segments时，就是原始的cmd），其他都是新增点
                        if (i < segments) {
                            addedCount++;
                        }
                    }
                } else {
                    result.add(cmd);
                }
            } else {
                result.add(cmd);
            }
            // Set to the original command, which has the same position as the last piece.
            prevCmd = cmd;
        }

        System.out.println("  细分配置: 最大线段长度 = " + MAX_SEGMENT_LENGTH + " mm");
        System.out.println("  原始移动命令: " + originalCount);
        System.out.println("  细分后总数: " + (originalCount + addedCount));
        System.out.println("  新增点数: " + addedCount);
        return result;
    }

    /**
     * Only these four exact spellings count as moves; arcs and other G words do not.
     */
    private static boolean isMovementCommand(String command) {
        return command.equals("G0") || command.equals("G1") ||
                command.equals("G00") || command.equals("G01");
    }

    /**
     * X, Y and Z are always written, even when the source line omitted some. The feed is rounded
     * to a whole number, so F250.7 becomes F251.
     */
    private static String rebuildGCodeLine(GCodeCommand cmd, Point3D newPos) {
        StringBuilder line = new StringBuilder();
        if (!cmd.command.isEmpty()) line.append(cmd.command);
        line.append(String.format(Locale.ROOT, " X%.3f", newPos.x));
        line.append(String.format(Locale.ROOT, " Y%.3f", newPos.y));
        line.append(String.format(Locale.ROOT, " Z%.3f", newPos.z));
        if (cmd.feedRate != null) {
            line.append(String.format(Locale.ROOT, " F%.0f", cmd.feedRate));
        }
        String rest = otherWords(cmd.rawLine);
        if (!rest.isEmpty()) line.append(' ').append(rest);
        return line.toString();
    }

    // A G91 distance is added to the position so far; otherwise the value is the new position.
    static double advance(Double position, String value, boolean relative) {
        double parsed = Double.parseDouble(value);
        return relative && position != null ? position + parsed : parsed;
    }

    // The words of a line that a rebuilt line does not write itself, such as I, J or S, in order.
    static String otherWords(String line) {
        return COMMAND_PATTERN.matcher(line.trim()).replaceFirst("")
                .replaceAll("[XYZ][\\-\\d.]+|F[\\d.]+", "").trim();
    }

    /**
     * Overwrites outputFile with seven fixed header comment lines and a blank line, then each
     * command's rawLine in list order.
     */
    public static void writeGCode(List<GCodeCommand> commands, String outputFile) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            writer.write("; ========================================"); writer.newLine();
            writer.write("; G-code Auto-Leveling (Python Logic)"); writer.newLine();
            writer.write("; Step 1: G-code Restoration"); writer.newLine();
            writer.write("; Step 2: Segment Subdivision (Max: " + MAX_SEGMENT_LENGTH + "mm)"); writer.newLine();
            writer.write("; Step 3: Bicubic Interpolation (Z=3.8 skipped)"); writer.newLine();
            writer.write("; Generated by GCodeProcessor v2.4"); writer.newLine();
            writer.write("; ========================================"); writer.newLine();
            writer.newLine();
            for (GCodeCommand cmd : commands) {
                writer.write(cmd.rawLine);
                writer.newLine();
            }
        }
        System.out.println("✓ 已写入: " + outputFile);
    }

    /**
     * Special heights are counted on the original commands and the Z range on the leveled ones.
     * That range includes retract moves, because every command with a Z takes part.
     */
    public static void printStatistics(List<GCodeCommand> original, List<GCodeCommand> leveled, ProbeGrid grid) {
        System.out.println("\n========== 调平统计 ==========");

        int specialZCount = 0;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        int processedCount = 0;

        for (GCodeCommand origCmd : original) {
            if (origCmd.hasZ) {
                boolean isSpecialZ = Math.abs(origCmd.position.z - SPECIAL_Z) < TOLERANCE;
                if (isSpecialZ) specialZCount++;
            }
        }

        for (GCodeCommand cmd : leveled) {
            if (cmd.hasZ) {
                minZ = Math.min(minZ, cmd.position.z);
                maxZ = Math.max(maxZ, cmd.position.z);
                processedCount++;
            }
        }

        System.out.println("处理统计:");
        System.out.println("  原始命令数: " + original.size());
        System.out.println("  输出命令数: " + leveled.size());
        System.out.println("  增加命令数: " + (leveled.size() - original.size()));
        System.out.println("  跳过命令数: " + specialZCount + " (Z=3.80 抬刀高度)");

        // Skipped when no leveled command has a Z, so the MAX_VALUE starting values are never
        // printed.
        if (processedCount > 0) {
            System.out.println("\nZ值范围:");
            System.out.println("  最小Z: " + String.format("%.3f mm", minZ));
            System.out.println("  最大Z: " + String.format("%.3f mm", maxZ));
            System.out.println("  Z变化范围: " + String.format("%.3f mm", maxZ - minZ));
        }

        System.out.println("\n探测点统计:");
        System.out.println("  Z值范围: " + String.format("%.3f ~ %.3f mm", grid.minZ, grid.maxZ));
        System.out.println("================================");
    }
}
