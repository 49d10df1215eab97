/*
 * Holds everything one G-code processing run produces and turns it into a readable report. That
 * covers the rewritten text, line and point counts, spatial grid figures, phase timings, search
 * statistics and the G-code's XY bounding box. A processor fills it through setters, and the UI
 * reads the updated G-code and counts through getters and displays generatePerformanceReport. The
 * report converts nanosecond timings to milliseconds or microseconds and grades both the
 * grid-versus-linear speedup and the share of distant matches. The bounds section is added only
 * when bounds were set, and the nested GCodeBounds is an immutable box that carries Z values for
 * its four corners.
 */
package com.lanverio.driver.websocket.core;

import java.text.DecimalFormat;

public class ProcessingResult {
    private String updatedGCode;
    private int totalLines;
    private int updatedLines;
    private String gcodeType;
    private int stlPointCount;
    private double gridCellSize;
    private int gridCellCount;

    // 性能监控数据
    private long parseTime;           // 解析时间（纳秒）
    /**
     * The report divides gridBuildTime and processTime, like parseTime, by 1,000,000 and labels
     * them milliseconds, so these fields are read as nanoseconds.
     */
    private long gridBuildTime;       // 网格构建时间（纳秒）
    private long processTime;         // 处理时间（纳秒）
    /**
     * Unlike the other timings, the report prints this value unscaled under the milliseconds
     * heading.
     */
    private long totalTime;           // 总时间
    /**
     * This must be set before generatePerformanceReport is called, because the report reads its
     * fields without a null check.
     */
    private GCodeProcessor.PerformanceStats performanceStats;
    /**
     * This field is optional; when it is null, the report simply leaves out the bounds section.
     */
    private GCodeBounds gcodeBounds;  // G代码边框信息

    // Getters and Setters
    public String getUpdatedGCode() { return updatedGCode; }
    public void setUpdatedGCode(String updatedGCode) { this.updatedGCode = updatedGCode; }

    public int getTotalLines() { return totalLines; }
    public void setTotalLines(int totalLines) { this.totalLines = totalLines; }

    public int getUpdatedLines() { return updatedLines; }
    public void setUpdatedLines(int updatedLines) { this.updatedLines = updatedLines; }

    public String getGcodeType() { return gcodeType; }
    public void setGcodeType(String gcodeType) { this.gcodeType = gcodeType; }

    public int getStlPointCount() { return stlPointCount; }
    public void setStlPointCount(int stlPointCount) { this.stlPointCount = stlPointCount; }

    public double getGridCellSize() { return gridCellSize; }
    public void setGridCellSize(double gridCellSize) { this.gridCellSize = gridCellSize; }

    public int getGridCellCount() { return gridCellCount; }
    public void setGridCellCount(int gridCellCount) { this.gridCellCount = gridCellCount; }

    public long getParseTime() { return parseTime; }
    public void setParseTime(long parseTime) { this.parseTime = parseTime; }

    public long getGridBuildTime() { return gridBuildTime; }
    public void setGridBuildTime(long gridBuildTime) { this.gridBuildTime = gridBuildTime; }

    public long getProcessTime() { return processTime; }
    public void setProcessTime(long processTime) { this.processTime = processTime; }

    public long getTotalTime() { return totalTime; }
    public void setTotalTime(long totalTime) { this.totalTime = totalTime; }

    public GCodeProcessor.PerformanceStats getPerformanceStats() { return performanceStats; }
    public void setPerformanceStats(GCodeProcessor.PerformanceStats performanceStats) {
        this.performanceStats = performanceStats;
    }

    /**
     * 生成性能报告
     */
    public String generatePerformanceReport() {
        // The "#,##0.000" pattern groups thousands and keeps three decimals, so 2,500,000 ns
        // becomes 2.500 and 1,234,567,890 ns becomes 1,234.568.
        DecimalFormat df = new DecimalFormat("#,##0.000");
        DecimalFormat intFormat = new DecimalFormat("#,##0");

        StringBuilder report = new StringBuilder();
        report.append("=== 性能分析报告 ===\n\n");

        // 数据集信息
        report.append("数据集信息:\n");
        report.append(String.format("  STL 点数量: %s\n", intFormat.format(stlPointCount)));
        report.append(String.format("  网格单元大小: %.3f\n", gridCellSize));
        report.append(String.format("  已使用网格单元: %s\n", intFormat.format(gridCellCount)));
        report.append("\n");

        // 时间分析（毫秒）
        report.append("时间分析 (毫秒):\n");
        report.append(String.format("  解析 STL 点: %s\n", df.format(parseTime / 1_000_000.0)));
        report.append(String.format("  构建空间网格: %s\n", df.format(gridBuildTime / 1_000_000.0)));
        report.append(String.format("  处理 G 代码: %s\n", df.format(processTime / 1_000_000.0)));
        report.append(String.format("  总耗时: %s\n", df.format(totalTime)));
        report.append("\n");

        // 性能基准测试
        if (performanceStats.benchmarkQueries > 0) {
            report.append("搜索性能基准测试 (" + intFormat.format(performanceStats.benchmarkQueries) + " 次查询):\n");
            report.append(String.format("  线性搜索总耗时: %s 毫秒\n", df.format(performanceStats.linearSearchTime / 1_000_000.0)));
            report.append(String.format("  网格搜索总耗时: %s 毫秒\n", df.format(performanceStats.gridSearchTime / 1_000_000.0)));
            // The averages are divided by 1000 and labeled microseconds, so they are read as
            // nanoseconds; an average of 12,500 prints as 12.500.
            report.append(String.format("  线性搜索平均耗时: %s 微秒\n", df.format(performanceStats.linearAvgTime / 1000.0)));
            report.append(String.format("  网格搜索平均耗时: %s 微秒\n", df.format(performanceStats.gridAvgTime / 1000.0)));
            report.append(String.format("  性能提升倍数: %.1f倍\n", performanceStats.speedupRatio));
            report.append("\n");

            // 性能建议
            if (performanceStats.speedupRatio > 10) {
                report.append("🚀 优秀: 网格搜索性能显著提升!\n");
            } else if (performanceStats.speedupRatio > 3) {
                report.append("✅ 良好: 网格搜索提供了良好的性能改进.\n");
            } else {
                report.append("⚠️ 警告: 性能提升有限. 建议调整网格大小.\n");
            }
        }

        report.append("\nG代码处理统计:\n");
        // These query counters are printed whether or not the benchmark ran.
        report.append(String.format("  总查询次数: %s\n", intFormat.format(performanceStats.totalQueries)));
        report.append(String.format("  网格搜索查询: %s\n", intFormat.format(performanceStats.gridQueries)));
        report.append(String.format("  线性搜索回退: %s\n", intFormat.format(performanceStats.linearQueries)));
        report.append("\n");

        // 距离分析
        report.append("距离分析:\n");
        report.append(String.format("  最大距离: %.3f\n", performanceStats.maxDistanceFound));
        report.append(String.format("  平均距离: %.3f\n", performanceStats.avgDistanceFound));
        // The threshold shown is this fixed literal 5.0, not a value taken from the statistics.
        report.append(String.format("  距离阈值: %.3f\n", 5.0));
        report.append(String.format("  距离警告次数: %s\n", intFormat.format(performanceStats.distanceWarningCount)));

        // When there are no warnings, the ratio is never computed, and the report goes straight to
        // the all-near message.
        if (performanceStats.distanceWarningCount > 0) {
            // This is the percentage of queries that raised a distance warning: 12 warnings out of
            // 100 queries gives 12.0%, which exceeds 10 and selects the high-warning text, while 7
            // out of 100 selects the medium text.
            double warningRatio = (double) performanceStats.distanceWarningCount / performanceStats.totalQueries * 100;
            report.append(String.format("  警告比例: %.1f%%\n", warningRatio));

            if (warningRatio > 10) {
                report.append("⚠️ 高警告: 许多查询存在较大距离!\n");
                report.append("   - 检查 STL 点云覆盖范围\n");
                report.append("   - 验证 G 代码坐标是否在 STL 边界内\n");
            } else if (warningRatio > 5) {
                report.append("⚠️ 中等警告: 部分查询存在较大距离.\n");
            } else {
                report.append("✅ 良好: 大部分查询找到了附近的 STL 点.\n");
            }
        } else {
            report.append("✅ 优秀: 所有查询都找到了附近的 STL 点.\n");
        }

        // G代码边框信息
        if (gcodeBounds != null) {
            report.append("\nG代码边框:\n");
            report.append(String.format("  X范围: %.3f ~ %.3f (跨度: %.3f)\n", gcodeBounds.minX, gcodeBounds.maxX, gcodeBounds.rangeX));
            report.append(String.format("  Y范围: %.3f ~ %.3f (跨度: %.3f)\n", gcodeBounds.minY, gcodeBounds.maxY, gcodeBounds.rangeY));
            report.append("\n");
            report.append(gcodeBounds.getCornerPointsInfo());
            report.append("\n");
        }

        return report.toString();
    }

    public void setGCodeBounds(GCodeBounds bounds) {
        this.gcodeBounds = bounds;
    }

    public GCodeBounds getGCodeBounds() {
        return gcodeBounds;
    }

    // 内部类用于存储G代码边框信息
    public static class GCodeBounds {
        public final double minX, maxX, minY, maxY;
        public final double rangeX, rangeY;
        public final double minXMinYZ, minXMaxYZ, maxXMinYZ, maxXMaxYZ; // 四个角点的Z值

        public GCodeBounds(double minX, double maxX, double minY, double maxY,
                          double minXMinYZ, double minXMaxYZ, double maxXMinYZ, double maxXMaxYZ) {
            this.minX = minX; this.maxX = maxX;
            this.minY = minY; this.maxY = maxY;
            // The spans are computed once at construction; for example, minX 10 and maxX 110 give
            // rangeX 100.
            this.rangeX = maxX - minX; this.rangeY = maxY - minY;
            this.minXMinYZ = minXMinYZ; this.minXMaxYZ = minXMaxYZ;
            this.maxXMinYZ = maxXMinYZ; this.maxXMaxYZ = maxXMaxYZ;
        }

        // 获取四个角点信息
        public String getCornerPointsInfo() {
            StringBuilder info = new StringBuilder();
            info.append("四个角点坐标和Z值:\n");
            info.append(String.format("  左下角 (%.3f, %.3f): Z=%.3f\n", minX, minY, minXMinYZ));
            info.append(String.format("  左上角 (%.3f, %.3f): Z=%.3f\n", minX, maxY, minXMaxYZ));
            info.append(String.format("  右下角 (%.3f, %.3f): Z=%.3f\n", maxX, minY, maxXMinYZ));
            info.append(String.format("  右上角 (%.3f, %.3f): Z=%.3f\n", maxX, maxY, maxXMaxYZ));
            return info.toString();
        }
    }
}
