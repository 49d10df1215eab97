/*
 * Swing window that rewrites pasted G-code so its Z heights follow a cloud of surface points
 * pasted beside it. Pressing the button parses the points, sizes and builds a SpatialHashGrid over
 * them, and times grid search against linear search. It then picks planar or relief handling,
 * depending on whether the G1 lines carry differing Z values. Both handlers walk the G0/G1 lines
 * while tracking the last X/Y, split long G1 moves into steps of at most one unit, and look up the
 * nearest point for each output position through findClosestPoint, which counts queries in the
 * shared PerformanceStats. The rewritten code and a timing report then fill the two output areas.
 */
package com.lanverio.driver.websocket.app;

import com.lanverio.driver.websocket.model.Point3D;
import com.lanverio.driver.websocket.utils.SpatialHashGrid;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class GCodeZUpdater extends JFrame {

    /**
     * Holds the raw G-code; its text is read again on each button press and split on newline
     * characters.
     */
    private JTextArea gcodeTextArea;
    /**
     * Holds points written as (x, y, z) triples; anything else in this area is ignored by
     * parseSTLPoints.
     */
    private JTextArea stlPointsTextArea;
    /**
     * Receives the rewritten G-code; its whole text is replaced on each successful run and never
     * read back.
     */
    private JTextArea resultTextArea;
    private JButton processButton;
    private JLabel statusLabel;
    /**
     * Filled by updatePerformanceDisplay only at the end of a successful run, so a run that fails
     * or returns early leaves the previous report showing.
     */
    private JTextArea performanceTextArea;

    // 性能统计相关
    private PerformanceStats performanceStats;

    // 空间索引优化相关属性
    private SpatialHashGrid spatialGrid;

    /**
     * Order matters: setupLayout and setupEventHandlers use the components that
     * initializeComponents creates, so running either of them first would throw a
     * NullPointerException.
     */
    public GCodeZUpdater() {
        setTitle("GCode Z-Value Updater with Performance Monitor");
        setSize(1400, 900);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());

        // 初始化组件
        initializeComponents();

        // 布局设置
        setupLayout();

        // 绑定事件
        setupEventHandlers();
    }

    private void initializeComponents() {
        // 创建文本区域
        gcodeTextArea = new JTextArea();
        stlPointsTextArea = new JTextArea();
        resultTextArea = new JTextArea();
        // Eight rows give the performance monitor its preferred height; zero columns leaves the
        // width to the layout.
        performanceTextArea = new JTextArea(8, 0);

        // 设置字体
        Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
        gcodeTextArea.setFont(monoFont);
        stlPointsTextArea.setFont(monoFont);
        resultTextArea.setFont(monoFont);
        performanceTextArea.setFont(monoFont);

        // 性能监控区域设为只读
        performanceTextArea.setEditable(false);
        performanceTextArea.setBackground(new Color(240, 248, 255));

        // 创建按钮和标签
        processButton = new JButton("Process and Update Z Values");
        statusLabel = new JLabel("Ready");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        // 初始化性能统计
        performanceStats = new PerformanceStats();
    }

    private void setupLayout() {
        // 主布局面板
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(processButton, BorderLayout.NORTH);
        topPanel.add(statusLabel, BorderLayout.SOUTH);

                // 输入面板
        JPanel inputPanel = new JPanel(new GridLayout(1, 2, 5, 0));

        JScrollPane gcodeScrollPane = new JScrollPane(gcodeTextArea);
        JScrollPane stlPointsScrollPane = new JScrollPane(stlPointsTextArea);

        gcodeScrollPane.setBorder(BorderFactory.createTitledBorder("G-Code Input"));
        stlPointsScrollPane.setBorder(BorderFactory.createTitledBorder("STL Points Input"));

        inputPanel.add(gcodeScrollPane);
        inputPanel.add(stlPointsScrollPane);

        // 结果面板
        JScrollPane resultScrollPane = new JScrollPane(resultTextArea);
        resultScrollPane.setBorder(BorderFactory.createTitledBorder("Result G-Code"));

        // 性能监控面板
        JScrollPane performanceScrollPane = new JScrollPane(performanceTextArea);
        performanceScrollPane.setBorder(BorderFactory.createTitledBorder("Performance Monitor"));

        // 创建分割面板
        JSplitPane topSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, inputPanel, resultScrollPane);
        // The input pair starts 800 pixels wide; with resize weight 0.6, 60% of any later extra
        // width goes to the inputs and 40% to the result.
        topSplitPane.setDividerLocation(800);
        topSplitPane.setResizeWeight(0.6);

        JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topSplitPane, performanceScrollPane);
        // The vertical split starts at 650 pixels and gives 75% of any extra height to the editors
        // above the monitor.
        mainSplitPane.setDividerLocation(650);
        mainSplitPane.setResizeWeight(0.75);

        // 添加到主窗口
        add(topPanel, BorderLayout.NORTH);
        add(mainSplitPane, BorderLayout.CENTER);
    }

    private void setupEventHandlers() {
        processButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                processGCode();
            }
        });
    }

    /**
     * Called directly from the button listener, so all parsing, benchmarking and rewriting happen
     * on the event dispatch thread before the listener returns; any exception ends the run with
     * its message in the status label.
     */
    private void processGCode() {
        try {
            statusLabel.setText("Processing...");

            // 重置性能统计
            performanceStats.reset();
            // Wall-clock milliseconds cover the whole run, including the benchmark, while the
            // stage timers below use nanoTime, so the reported total is larger than the sum of its
            // three stages.
            long startTime = System.currentTimeMillis();

            // 获取输入文本
            String gcodeText = gcodeTextArea.getText();
            String stlPointsText = stlPointsTextArea.getText();

            // Only truly empty text is rejected; whitespace-only point text passes here and is
            // then caught by the empty point list check.
            if (gcodeText.isEmpty() || stlPointsText.isEmpty()) {
                statusLabel.setText("Error: Input texts cannot be empty");
                return;
            }

            // 解析STL点坐标
            long parseStartTime = System.nanoTime();
            List<Point3D> stlPoints = parseSTLPoints(stlPointsText);
            long parseTime = System.nanoTime() - parseStartTime;

            // Every later step needs at least one point: linearSearchFallback reads element 0, and
            // the grid is built from this list.
            if (stlPoints.isEmpty()) {
                statusLabel.setText("Error: Failed to parse any STL points");
                return;
            }

            // 构建空间索引
            long gridBuildStartTime = System.nanoTime();
            // The cell size has to exist before the grid because the SpatialHashGrid constructor
            // takes it; for example, an average nearest-neighbour spacing of 0.8 gives cells of
            // 1.6.
            double cellSize = calculateOptimalCellSize(stlPoints);
            spatialGrid = new SpatialHashGrid(stlPoints, cellSize);
            long gridBuildTime = System.nanoTime() - gridBuildStartTime;

            // 性能对比测试
            performBenchmarkTest(gcodeText, stlPoints);

            // 检测是否存在Z值变化（判断是平面还是浮雕）
            long processStartTime = System.nanoTime();
            // The benchmark has already run, so processTime excludes it; it also includes the
            // Z-variation scan. Benchmark queries go straight to the grid and the linear search
            // and are not counted in totalQueries.
            boolean hasZVariation = checkZVariation(gcodeText);

            // 处理G-code
            ProcessResult result;
            // Relief mode is chosen when the G1 Z values differ by more than 0.01; otherwise
            // planar mode applies, including files with no Z at all.
            if (hasZVariation) {
                // 浮雕：动态计算Z值
                result = updateReliefGCodeZValues(gcodeText, stlPoints);
                statusLabel.setText(String.format(
                    "[Relief Mode] Processed %d G-code lines, updated %d Z values, using %d STL points",
                    result.totalLines, result.updatedLines, stlPoints.size()));
            } else {
                // 平面：使用固定Z值偏移
                result = updatePlanarGCodeZValues(gcodeText, stlPoints);
                statusLabel.setText(String.format(
                    "[Planar Mode] Processed %d G-code lines, updated %d Z values, using %d STL points",
                    result.totalLines, result.updatedLines, stlPoints.size()));
            }
            long processTime = System.nanoTime() - processStartTime;

            // 显示结果
            resultTextArea.setText(result.updatedGCode);

            // 计算总时间并显示性能报告
            long totalTime = System.currentTimeMillis() - startTime;
            updatePerformanceDisplay(stlPoints.size(), parseTime, gridBuildTime, processTime, totalTime, cellSize);

        } catch (Exception ex) {
            // Exceptions from parsing, grid construction or string handling all end up here, and
            // the result and performance areas keep whatever they showed before.
            statusLabel.setText("Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * 性能对比测试 - 使用实际G-Code查询点
     */
    private void performBenchmarkTest(String gcodeText, List<Point3D> stlPoints) {
        // 预先分析G-Code文件中的查询点，使用实际的查询点而不是随机生成的点
        List<Point2D> actualQueryPoints = preAnalyzeGCodeQueries(gcodeText);

        // With no G0/G1 line carrying both X and Y, the averages below would divide by zero. The
        // benchmark stats then keep their reset zeros, and the report leaves out the benchmark
        // section.
        if (actualQueryPoints.isEmpty()) {
            return; // 没有实际查询点，跳过基准测试
        }

        // 输出实际查询点数量
        System.out.println("预分析G-Code查询点数量: " + actualQueryPoints.size());

        // 测试基准：线性搜索 - 使用实际查询点
        long linearStartTime = System.nanoTime();
        // Return values are discarded because only elapsed time matters; both loops walk the same
        // query list, so their totals are comparable.
        for (Point2D query : actualQueryPoints) {
            linearSearchFallback(query.x, query.y, stlPoints);
        }
        long linearTotalTime = System.nanoTime() - linearStartTime;

        // 测试：网格搜索 - 使用实际查询点
        long gridStartTime = System.nanoTime();
        for (Point2D query : actualQueryPoints) {
            spatialGrid.findClosestPoint(query.x, query.y);
        }
        long gridTotalTime = System.nanoTime() - gridStartTime;

        // 更新性能统计
        performanceStats.benchmarkQueries = actualQueryPoints.size();
        performanceStats.linearSearchTime = linearTotalTime;
        performanceStats.gridSearchTime = gridTotalTime;
        // Averages are in nanoseconds per query; the report divides them by 1000 to show
        // microseconds.
        performanceStats.linearAvgTime = (double) linearTotalTime / actualQueryPoints.size();
        performanceStats.gridAvgTime = (double) gridTotalTime / actualQueryPoints.size();
        // A grid total of 0 ns gives a ratio of 0, which the report rates as WARNING. For example,
        // 50 ms linear against 5 ms grid gives 10.0, which is only GOOD because EXCELLENT needs
        // strictly more than 10.
        performanceStats.speedupRatio = gridTotalTime > 0 ? (double) linearTotalTime / gridTotalTime : 0;
    }

    /**
     * 预分析G-Code，提取所有实际的查询点
     */
    private List<Point2D> preAnalyzeGCodeQueries(String gcodeText) {
        // Follows the same walk as updatePlanarGCodeZValues, so the list length equals the number
        // of nearest-point lookups planar mode makes. Relief mode adds Z-driven segments and looks
        // up only lines with Z, so its count can differ.
        List<Point2D> queryPoints = new ArrayList<>();
        String[] lines = gcodeText.split("\n");

        // The starting 0,0 is never used for interpolation, because hasPosition stays false until
        // the first move that has both X and Y.
        double currentX = 0, currentY = 0;
        boolean hasPosition = false;

        for (String line : lines) {
            if (line.trim().startsWith("G0") || line.trim().startsWith("G1")) {
                double targetX = extractValue(line, 'X');
                double targetY = extractValue(line, 'Y');

                if (!Double.isNaN(targetX) && !Double.isNaN(targetY)) {
                    // 如果有插值点，添加插值查询点
                    if (hasPosition) {
                        double distance = Math.sqrt(Math.pow(targetX - currentX, 2) + Math.pow(targetY - currentY, 2));
                        // G0 rapid moves are never subdivided; only G1/G01 moves longer than one
                        // unit are.
                        if (distance > 1.0 && isLinearMove(line)) {
                            // Rounding up keeps each step at most one unit long. From (0,0) to
                            // (3,4) the distance is 5, giving five segments and four intermediate
                            // points at ratios 0.2 to 0.8, the first being (0.6, 0.8); the target
                            // itself is added after the loop.
                            int segments = (int) Math.ceil(distance);
                            for (int i = 1; i < segments; i++) {
                                double ratio = (double) i / segments;
                                double interpX = currentX + (targetX - currentX) * ratio;
                                double interpY = currentY + (targetY - currentY) * ratio;
                                queryPoints.add(new Point2D(interpX, interpY));
                            }
                        }
                    }

                    // 添加目标点查询
                    queryPoints.add(new Point2D(targetX, targetY));
                    currentX = targetX;
                    currentY = targetY;
                    hasPosition = true;
                }
            }
        }

        return queryPoints;
    }

    /**
     * 在STL边界框内生成随机测试查询点
     */
    private List<Point2D> generateTestQueries(List<Point3D> stlPoints, int count) {
        // Points are drawn uniformly inside the X/Y bounding box of the STL points; if all points
        // share one X or one Y, that coordinate is the same in every query.
        List<Point2D> queries = new ArrayList<>();
        if (stlPoints.isEmpty()) {
            return queries;
        }

        // 找到STL边界框
        double minX = stlPoints.get(0).x, maxX = stlPoints.get(0).x;
        double minY = stlPoints.get(0).y, maxY = stlPoints.get(0).y;

        for (Point3D point : stlPoints) {
            minX = Math.min(minX, point.x);
            maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y);
            maxY = Math.max(maxY, point.y);
        }

        // 生成随机查询点
        for (int i = 0; i < count; i++) {
            double x = minX + Math.random() * (maxX - minX);
            double y = minY + Math.random() * (maxY - minY);
            queries.add(new Point2D(x, y));
        }

        return queries;
    }

    /**
     * 更新性能显示
     */
    private void updatePerformanceDisplay(int pointCount, long parseTime, long gridBuildTime,
                                        long processTime, long totalTime, double cellSize) {
        // df shows times with three decimals and grouping separators; intFormat shows whole
        // counts, so 12345 prints as 12,345 under a default locale that uses commas.
        DecimalFormat df = new DecimalFormat("#,##0.000");
        DecimalFormat intFormat = new DecimalFormat("#,##0");

        StringBuilder report = new StringBuilder();
        report.append("=== PERFORMANCE REPORT ===\n\n");

        // 基本信息
        report.append("Dataset Information:\n");
        report.append(String.format("  STL Points: %s\n", intFormat.format(pointCount)));
        report.append(String.format("  Grid Cell Size: %.3f\n", cellSize));
        report.append(String.format("  Grid Cells Used: %s\n", intFormat.format(spatialGrid.getGridCellCount())));
        report.append("\n");

        // 时间分析
        report.append("Time Analysis (ms):\n");
        // Stage times are in nanoseconds, so dividing by 1,000,000 gives milliseconds; totalTime
        // is already in milliseconds and is formatted unchanged.
        report.append(String.format("  Parse STL Points: %s\n", df.format(parseTime / 1000000.0)));
        report.append(String.format("  Build Spatial Grid: %s\n", df.format(gridBuildTime / 1000000.0)));
        report.append(String.format("  Process G-Code: %s\n", df.format(processTime / 1000000.0)));
        report.append(String.format("  Total Time: %s\n", df.format(totalTime)));
        report.append("\n");

        // 基准测试结果
        if (performanceStats.benchmarkQueries > 0) {
            report.append("Search Performance Benchmark (" + intFormat.format(performanceStats.benchmarkQueries) + " queries):\n");
            report.append(String.format("  Linear Search Total: %s ms\n",
                df.format(performanceStats.linearSearchTime / 1000000.0)));
            report.append(String.format("  Grid Search Total: %s ms\n",
                df.format(performanceStats.gridSearchTime / 1000000.0)));
            report.append(String.format("  Linear Search Avg: %s μs\n",
                df.format(performanceStats.linearAvgTime / 1000.0)));
            report.append(String.format("  Grid Search Avg: %s μs\n",
                df.format(performanceStats.gridAvgTime / 1000.0)));
            report.append(String.format("  Speedup Ratio: %.1fx\n", performanceStats.speedupRatio));
            report.append("\n");

            // 性能评估
            if (performanceStats.speedupRatio > 10) {
                report.append("🚀 EXCELLENT: Grid search is significantly faster!\n");
            } else if (performanceStats.speedupRatio > 3) {
                report.append("✅ GOOD: Grid search provides good performance improvement.\n");
            } else {
                report.append("⚠️ WARNING: Limited performance gain. Consider tuning grid size.\n");
            }
        }

        // 实际使用统计
        report.append("\nActual G-Code Processing:\n");
        // These counters are raised only by findClosestPoint, so they cover the planar or relief
        // pass and not the benchmark.
        report.append(String.format("  Total Point Queries: %s\n", intFormat.format(performanceStats.totalQueries)));
        report.append(String.format("  Grid Search Queries: %s\n", intFormat.format(performanceStats.gridQueries)));
        report.append(String.format("  Linear Search Fallback: %s\n", intFormat.format(performanceStats.linearQueries)));

        performanceTextArea.setText(report.toString());
    }

    /**
     * 检测G-code中是否存在Z值变化（用于区分平面和浮雕模式）
     */
    private boolean checkZVariation(String gcodeText) {
        List<Double> zValues = new ArrayList<>();
        // Matches Z followed by an optional minus, digits and an optional fraction, so a value
        // written as Z.5 or Z+1 is not picked up.
        Pattern zPattern = Pattern.compile("Z(-?\\d+\\.?\\d*)");

        String[] lines = gcodeText.split("\n");
        for (String line : lines) {
            // 只检查G1指令（移动指令）中的Z值
            if (isLinearMove(line)) {
                // Only the first Z on each G1/G01 line counts. G0 lines are skipped, so rapid
                // lifts alone never switch a file into relief mode.
                Matcher matcher = zPattern.matcher(line);
                if (matcher.find()) {
                    try {
                        double z = Double.parseDouble(matcher.group(1));
                        zValues.add(z);
                    } catch (NumberFormatException e) {
                        // 忽略解析错误
                    }
                }
            }
        }

        // 如果Z值少于两个，认为是平面模式
        if (zValues.size() < 2) {
            // A single G1 Z value cannot vary, so such files go through planar mode.
            return false;
        }

        // 检查是否存在变化（允许0.01mm的误差范围）
        double firstZ = zValues.get(0);
        // Each value is compared with the first one, not with its neighbour: 1.000, 1.005, 1.009
        // stays planar, while 1.00 followed by 1.02 is relief.
        for (double z : zValues) {
            if (Math.abs(z - firstZ) > 0.01) {
                return true; // 存在变化，是浮雕模式
            }
        }

        return false; // 所有Z值几乎相同，是平面模式
    }

    /**
     * 处理平面G-code：对长距离G1移动插值，Z值使用最近STL点的Z减去0.5
     */
    private ProcessResult updatePlanarGCodeZValues(String gcodeText, List<Point3D> stlPoints) {
        // totalLines is taken from this list, so it counts input lines rather than the output
        // lines that interpolation adds.
        List<String> lines = new ArrayList<>();
        for (String line : gcodeText.split("\n")) {
            lines.add(line);
        }

        List<String> result = new ArrayList<>();
        int updatedLines = 0;

        // 当前位置
        double currentX = 0, currentY = 0;
        boolean hasPosition = false;

        for (String line : lines) {
            // Lines that are not G0/G1 moves, such as comments or M codes, are copied unchanged
            // and leave the tracked position alone.
            if (!line.trim().startsWith("G0") && !line.trim().startsWith("G1")) {
                result.add(line);
                continue;
            }

            double targetX = extractValue(line, 'X');
            double targetY = extractValue(line, 'Y');

            // A move missing X or Y, such as G1 Z5, is copied unchanged and does not update the
            // position, so the next interpolation still starts from the last full X/Y point.
            if (Double.isNaN(targetX) || Double.isNaN(targetY)) {
                result.add(line);
                continue;
            }

            // 如果有之前的位置，检查是否需要插值
            if (hasPosition) {
                double distance = distance(currentX, currentY, targetX, targetY);

                if (distance > 1.0 && isLinearMove(line)) {
                    // 需要插值的长距离G1移动
                    int segments = (int) Math.ceil(distance);
                    // The feed word is copied onto every generated line; extractFeedRate already
                    // supplies its leading space.
                    String feedRate = extractFeedRate(line);

                    // 添加中间点（不包括起点和终点）
                    for (int i = 1; i < segments; i++) {
                        double ratio = (double) i / segments;
                        double interpX = currentX + (targetX - currentX) * ratio;
                        double interpY = currentY + (targetY - currentY) * ratio;

                        // Each intermediate point gets the Z of its nearest surface point minus
                        // 0.5, whatever Z the source line had.
                        Point3D pointZ = findClosestPoint(interpX, interpY, stlPoints);
                        String newLine = "G1";
                        // Locale.ROOT keeps a dot as the decimal separator whatever the system
                        // locale is, as G-code needs.
                        newLine += String.format(Locale.ROOT, " X%.3f Y%.3f Z%.3f", interpX, interpY, pointZ.z - 0.5);
                        if (!feedRate.isEmpty()) {
                            newLine += feedRate;
                        }
                        result.add(newLine);
                        updatedLines++;
                    }
                }
            }

            // 处理当前点 - 使用固定Z值偏移
            Point3D pointZ = findClosestPoint(targetX, targetY, stlPoints);
            // The source line is kept, with only its Z replaced or inserted. A nearest point at Z
            // 2.0 gives Z1.50: two decimals here, against three on generated lines.
            String updatedLine = replacePlanarZValue(line, pointZ.z - 0.5);
            result.add(updatedLine);
            updatedLines++;

            currentX = targetX;
            currentY = targetY;
            hasPosition = true;
        }

        // Every output line gets a trailing newline, so the result ends with one even when the
        // input did not; carriage returns from CRLF input stay at the end of copied lines.
        StringBuilder sb = new StringBuilder();
        for (String line : result) {
            sb.append(line).append("\n");
        }

        return new ProcessResult(sb.toString(), lines.size(), updatedLines);
    }

    /**
     * 更新G-code中的Z值 - 使用动态Z值计算，而不是固定值（用于浮雕）
     */
    private ProcessResult updateReliefGCodeZValues(String gcodeText, List<Point3D> stlPoints) {
        List<String> lines = new ArrayList<>();
        for (String line : gcodeText.split("\n")) {
            lines.add(line);
        }

        List<String> result = new ArrayList<>();
        int updatedLines = 0;
        
        // 当前位置
        double currentX = 0, currentY = 0, currentZ = 0;
        boolean hasPosition = false;
        // hasZ is tracked apart from hasPosition because interpolation needs a known depth as well
        // as a known X/Y, so nothing is subdivided until some move has supplied a Z.
        boolean hasZ = false;

        for (String line : lines) {
            if (!line.trim().startsWith("G0") && !line.trim().startsWith("G1")) {
                result.add(line);
                continue;
            }
            
            double targetX = extractValue(line, 'X');
            double targetY = extractValue(line, 'Y');
            double targetZ = extractValue(line, 'Z');
            boolean hasTargetZ = !Double.isNaN(targetZ);
            
            // 如果没有X和Y值，直接添加原行
            if (Double.isNaN(targetX) || Double.isNaN(targetY)) {
                result.add(line);
                continue;
            }

            // 检查是否需要插值（处理长距离移动或Z变化）
            if (hasPosition && hasZ && isLinearMove(line)) {
                // A move without Z keeps the previous depth, so it can still be split for distance
                // but never counts as a Z change.
                double endZ = hasTargetZ ? targetZ : currentZ;
                // Changes of 0.001 or less count as no change, so rounding noise does not trigger
                // the extra segments.
                boolean zChanged = Math.abs(endZ - currentZ) > 0.001;
                double distance = distance(currentX, currentY, targetX, targetY);

                if (zChanged || distance > 1.0) {
                    // A depth change forces at least five segments, even on a short move. A
                    // distance of 0.5 with a Z change gives 5 segments and four new lines; a
                    // distance of 2.3 without one gives 3 segments and two new lines.
                    int segments = Math.max((int) Math.ceil(distance), zChanged ? 5 : 1);
                    String feedRate = extractFeedRate(line);

                    for (int i = 1; i < segments; i++) {
                        double ratio = (double) i / segments;
                        double interpX = currentX + (targetX - currentX) * ratio;
                        double interpY = currentY + (targetY - currentY) * ratio;
                        // Depth is interpolated linearly along with X and Y, so a plunge or a ramp
                        // is spread across the generated points.
                        double interpZ = currentZ + (endZ - currentZ) * ratio;

                        Point3D stlPoint = findClosestPoint(interpX, interpY, stlPoints);
                        // The absolute value of the G-code Z is used as a depth below the surface,
                        // so Z-0.3 and Z0.3 both turn a nearest surface point at 10.0 into 9.7.
                        double finalZ = stlPoint.z - Math.abs(interpZ);

                        String newLine = "G1";
                        newLine += String.format(Locale.ROOT, " X%.3f Y%.3f Z%.3f", interpX, interpY, finalZ);
                        if (!feedRate.isEmpty()) {
                            newLine += feedRate;
                        }
                        result.add(newLine);
                        updatedLines++;
                    }
                }
            }
            
            // 处理当前点 - 使用动态Z值计算
            if (hasTargetZ) {
                // Only lines that carry Z are rewritten, with the same depth rule as the
                // intermediate points.
                Point3D stlPoint = findClosestPoint(targetX, targetY, stlPoints);
                double finalZ = stlPoint.z - Math.abs(targetZ);
                String updatedLine = replaceZValue(line, finalZ);
                result.add(updatedLine);
                updatedLines++;
            } else {
                // Lines without Z are kept as written, but their X/Y still becomes the new start
                // point below.
                result.add(line);
            }

            currentX = targetX;
            currentY = targetY;
            // currentZ changes only on lines that have Z, so the depth carries over across moves
            // that omit it.
            if (hasTargetZ) {
                currentZ = targetZ;
                hasZ = true;
            }
            hasPosition = true;
        }

        StringBuilder sb = new StringBuilder();
        for (String line : result) {
            sb.append(line).append("\n");
        }

        return new ProcessResult(sb.toString(), lines.size(), updatedLines);
    }

    /**
     * 优化的点查找方法 - 使用空间索引
     */
    private Point3D findClosestPoint(double x, double y, List<Point3D> points) {
        // 更新查询统计
        performanceStats.totalQueries++;

        // Each call raises totalQueries and exactly one of gridQueries or linearQueries, so after
        // a reset those two always add up to the total.
        if (spatialGrid == null) {
            // 回退到线性搜索（如果没有空间索引）
            performanceStats.linearQueries++;
            return linearSearchFallback(x, y, points);
        }

        // 使用空间索引进行查找
        performanceStats.gridQueries++;
        return spatialGrid.findClosestPoint(x, y);
    }

    /**
     * 线性搜索回退方法（也用于性能对比）
     */
    private Point3D linearSearchFallback(double x, double y, List<Point3D> points) {
        // Needs a non-empty list because it starts from element 0. Only X and Y are compared, and
        // because the comparison is strict, the earliest point wins a tie.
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
     * 计算最优网格单元大小
     */
    private double calculateOptimalCellSize(List<Point3D> points) {
        // With zero or one point there is no neighbour distance to sample, so a fixed size of 1.0
        // is used.
        if (points.size() < 2) return 1.0;

        // 采样法估算点密度
        double totalDistance = 0;
        // Only the first hundred points in list order are sampled, each against every point, so
        // the cost is at most 100 times the list length.
        int sampleCount = Math.min(100, points.size());

        for (int i = 0; i < sampleCount; i++) {
            Point3D p1 = points.get(i);
            double minDist = Double.MAX_VALUE;

            for (int j = 0; j < points.size(); j++) {
                if (i != j) {
                    Point3D p2 = points.get(j);
                    double dist = distance(p1.x, p1.y, p2.x, p2.y);
                    if (dist < minDist) {
                        minDist = dist;
                    }
                }
            }
            // Points that share an X/Y position contribute a distance of 0, which pulls the
            // average down.
            totalDistance += minDist;
        }

        // Samples averaging 0.2 apart give max(0.5, 0.4) = 0.5; samples averaging 0.6 apart give
        // 1.2.
        double avgDistance = totalDistance / sampleCount;
        // 使用平均距离的2倍作为单元格大小，最小0.5
        return Math.max(0.5, avgDistance * 2.0);
    }

    private List<Point3D> parseSTLPoints(String stlPointsText) {
        List<Point3D> points = new ArrayList<>();
        // X, Y and Z must be decimals with a fractional part, optionally negative, and the
        // separator must be exactly ", ". Text in any other form is skipped without a
        // message.
        Pattern pattern = Pattern.compile("\\((-?\\d+\\.\\d+), (-?\\d+\\.\\d+), (-?\\d+\\.\\d+)\\)");
        // find scans the whole text, so several points on one line or surrounding labels are
        // accepted, as in vertex (1.0, 2.5, -3.25).
        Matcher matcher = pattern.matcher(stlPointsText);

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

    /**
     * 提取G-code中的进给率
     */
    private String extractFeedRate(String line) {
        // Only an unsigned number after F is matched. The returned text starts with a space so
        // callers can append it directly, turning F1500 into " F1500".
        Pattern pattern = Pattern.compile("F(\\d+\\.?\\d*)");
        Matcher matcher = pattern.matcher(line);

        if (matcher.find()) {
            return " F" + matcher.group(1);
        }

        return "";
    }

    /**
     * Returns NaN when the letter is absent, which the move handlers use to pass lines through.
     * The first match anywhere in the line wins, including text after the command.
     */
    private double extractValue(String line, char param) {
        // Joining the char with the string builds the pattern for that letter; it is compiled
        // again on every call.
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

    private static boolean isLinearMove(String line) {
        String trimmed = line.trim();
        // G01 needs its own check because it does not start with G1; G0 and G00 rapid moves return
        // false.
        return trimmed.startsWith("G1") || trimmed.startsWith("G01");
    }

    /**
     * Distance in the plane only: Z is never part of the nearest-point search or the step length.
     */
    private double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    /**
     * 替换平面G-code中的Z值（保留两位小数）
     */
    private String replacePlanarZValue(String line, double newZ) {
        Pattern zPattern = Pattern.compile("Z(-?\\d+\\.?\\d*)");
        Matcher zMatcher = zPattern.matcher(line);

        // Only the first Z number is replaced; the text around it, including feed words and
        // trailing comments, is kept.
        if (zMatcher.find()) {
            // 如果找到Z值，替换它
            return line.substring(0, zMatcher.start(1)) +
                   String.format(Locale.ROOT, "%.2f", newZ) +
                   line.substring(zMatcher.end(1));
        } else {
            // 如果没有找到Z值，在X/Y坐标后添加Z值
            // 找到最后一个X或Y坐标的位置
            int insertPos = line.length();
            Pattern xyPattern = Pattern.compile("[XY](-?\\d+\\.?\\d*)");
            Matcher xyMatcher = xyPattern.matcher(line);

            // The last X or Y match decides where Z goes, so G1 X1 Y2 F300 becomes G1 X1 Y2 Z1.50
            // F300.
            while (xyMatcher.find()) {
                insertPos = xyMatcher.end();
            }

            // 在X/Y坐标后添加Z值
            return line.substring(0, insertPos) +
                   " Z" + String.format(Locale.ROOT, "%.2f", newZ) +
                   line.substring(insertPos);
        }
    }

    /**
     * 替换G-code行中的Z值
     */
    private String replaceZValue(String line, double newZ) {
        Pattern zPattern = Pattern.compile("Z(-?\\d+\\.?\\d*)");
        Matcher zMatcher = zPattern.matcher(line);

        // Same rules as replacePlanarZValue, but with three decimals to match the generated relief
        // lines.
        if (zMatcher.find()) {
            // 如果找到Z值，替换它
            return line.substring(0, zMatcher.start(1)) +
                   String.format(Locale.ROOT, "%.3f", newZ) +
                   line.substring(zMatcher.end(1));
        } else {
            // 如果没有找到Z值，在X/Y坐标后添加Z值
            // 找到最后一个X或Y坐标的位置
            int insertPos = line.length();
            Pattern xyPattern = Pattern.compile("[XY](-?\\d+\\.?\\d*)");
            Matcher xyMatcher = xyPattern.matcher(line);

            while (xyMatcher.find()) {
                insertPos = xyMatcher.end();
            }

            // 在X/Y坐标后添加Z值
            return line.substring(0, insertPos) +
                   " Z" + String.format(Locale.ROOT, "%.3f", newZ) +
                   line.substring(insertPos);
        }
    }

    /**
     * 性能统计类
     */
    private static class PerformanceStats {
        // 基准测试结果
        long linearSearchTime = 0;
        long gridSearchTime = 0;
        double linearAvgTime = 0;
        double gridAvgTime = 0;
        double speedupRatio = 0;
        int benchmarkQueries = 0;

        // 实际使用统计
        int totalQueries = 0;
        int gridQueries = 0;
        int linearQueries = 0;

        /**
         * Called at the start of each run, so the counters and benchmark figures describe only
         * that run.
         */
        void reset() {
            linearSearchTime = 0;
            gridSearchTime = 0;
            linearAvgTime = 0;
            gridAvgTime = 0;
            speedupRatio = 0;
            benchmarkQueries = 0;

            totalQueries = 0;
            gridQueries = 0;
            linearQueries = 0;
        }
    }

    private static class Point2D {
        double x;
        double y;

        Point2D(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * totalLines counts input lines, while updatedLines counts both rewritten and generated lines,
     * so it can exceed totalLines.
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

        public static void main(String[] args) {
        // invokeLater builds and shows the frame on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new GCodeZUpdater().setVisible(true);
            }
        });
    }
}
