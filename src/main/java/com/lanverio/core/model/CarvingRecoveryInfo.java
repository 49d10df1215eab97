/*
 * Holds the checkpoint that lets an interrupted carving job resume: file and row progress, the
 * last work and machine positions, the work zero in machine coordinates, and the last spindle,
 * feed and motion state. Jackson maps the annotated fields to and from JSON, and the getters
 * marked @JsonProperty add derived entries such as fileName and workZeroStatus when the object is
 * written. The work zero counts as valid only when a position is stored and the fully-recorded
 * flag is set, and tryAutoFillWorkZero can derive it from the two last positions.
 * validateRecoveryInfo reports every gap as text, while canSafelyRecover gives a yes/no answer.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.time.LocalDateTime;

/**
 * 雕刻断点恢复信息：记录雕刻文件、进度、工作/机械坐标、工作零点以及主轴、进给和运动模式状态。
 */

public class CarvingRecoveryInfo {
    // 时间信息
    @JsonProperty("lastDumpTime")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime lastDumpTime;

    // 基本文件信息
    @JsonProperty("filePath")
    private String filePath;

    /**
     * Must be above 0 for canSafelyRecover to pass, and is compared with completedRows by
     * isCompleted and getRemainingRows.
     */
    @JsonProperty("totalRows")
    private long totalRows;

    /**
     * A value of 0 makes canSafelyRecover fail and validateRecoveryInfo report the row count as
     * invalid.
     */
    @JsonProperty("completedRows")
    private long completedRows;

    // 工作坐标系统中的最后位置（相对于工件原点）
    @JsonProperty("lastPosition")
    private Position lastPosition;

    // 进度百分比
    @JsonProperty("progress")
    private double progress;

    // 机械坐标系中的最后位置（绝对机械坐标）
    @JsonProperty("lastMachinePosition")
    private Position lastMachinePosition;

    // 处理后的文件路径
    @JsonProperty("processedFilePath")
    private String processedFilePath;

    // ============== 增强工作零点归档 ==============
    // 机械坐标系中的工作原点位置

    @JsonProperty("workZeroMachinePosition")
    private Position workZeroMachinePosition;

    // 工作零点记录时间
    @JsonProperty("workZeroRecordTime")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime workZeroRecordTime;

    // 工作零点是否已完整记录
    @JsonProperty("workZeroFullyRecorded")
    private boolean workZeroFullyRecorded;

    // 最后主轴状态(转速)
    @JsonProperty("lastSpindleSpeed")
    private Integer lastSpindleSpeed;

    // 最后进给率
    @JsonProperty("lastFeedRate")
    private Integer lastFeedRate;

    // 最后运动模式
    @JsonProperty("lastMotionMode")
    private String lastMotionMode;

    // 最后主轴控制状态
    @JsonProperty("lastSpindleState")
    private String lastSpindleState;

    /**
     * Leaves every field at null, 0 or false, to be filled by Jackson or the setters.
     */
    public CarvingRecoveryInfo() {
    }

    /**
     * Sets only the file and progress fields. Machine position, work zero and spindle, feed and
     * motion state stay null or false until their setters run.
     */
    public CarvingRecoveryInfo(LocalDateTime lastDumpTime, String filePath, long totalRows,
                               long completedRows, Position lastPosition, double progress) {
        this.lastDumpTime = lastDumpTime;
        this.filePath = filePath;
        this.totalRows = totalRows;
        this.completedRows = completedRows;
        this.lastPosition = lastPosition;
        this.progress = progress;
    }

    // 基础属性的Getter和Setter
    public LocalDateTime getLastDumpTime() {
        return lastDumpTime;
    }

    public void setLastDumpTime(LocalDateTime lastDumpTime) {
        this.lastDumpTime = lastDumpTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;
    }

    public long getCompletedRows() {
        return completedRows;
    }

    public void setCompletedRows(long completedRows) {
        this.completedRows = completedRows;
    }

    public Position getLastPosition() {
        return lastPosition;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public Position getLastMachinePosition() {
        return lastMachinePosition;
    }

    public void setLastMachinePosition(Position lastMachinePosition) {
        this.lastMachinePosition = lastMachinePosition;
    }

    public String getProcessedFilePath() {
        return processedFilePath;
    }

    public void setProcessedFilePath(String processedFilePath) {
        this.processedFilePath = processedFilePath;
    }

    // ============== 工作零点处理增强方法 ==============

    /**
     * 获取工作零点的机械坐标
     * 返回的是绝对机械坐标，不是工作坐标。
     */
    public Position getWorkZeroMachinePosition() {
        return workZeroMachinePosition;
    }

    /**
     * 设置工作零点的机械坐标并记录时间；位置非空时标记为已记录。
     */
    public void setWorkZeroMachinePosition(Position workZeroMachinePosition) {
        // The record time is stamped on every call, even with null. A null position does not reset
        // workZeroFullyRecorded, but hasValidWorkZero still fails because it also checks the
        // position.
        this.workZeroMachinePosition = workZeroMachinePosition;
        this.workZeroRecordTime = LocalDateTime.now();
        // 如果提供了有效的位置，则标记为完全记录
        if (workZeroMachinePosition != null) {
            this.workZeroFullyRecorded = true;
        }
    }

    /**
     * 检查是否已记录有效工作零点
     */
    @JsonIgnore
    public boolean hasValidWorkZero() {
        return workZeroMachinePosition != null && workZeroFullyRecorded;
    }

    /**
     * 获取工作零点摘要
     */
    @JsonIgnore
    public String getWorkZeroSummary() {
        if (!hasValidWorkZero()) {
            return "工作零点未记录";
        }
        return String.format("工作零点: X%.3f Y%.3f Z%.3f (记录于 %s)",
                workZeroMachinePosition.getX(),
                workZeroMachinePosition.getY(),
                workZeroMachinePosition.getZ(),
                workZeroRecordTime != null ? workZeroRecordTime.toString() : "未知时间");
    }

    // ============== 增强状态持久化方法 ==============

    /**
     * 获取最后的主轴状态(转速)
     */
    public Integer getLastSpindleSpeed() {
        return lastSpindleSpeed;
    }

    /**
     * 设置最后的主轴状态(转速)
     */
    public void setLastSpindleSpeed(Integer lastSpindleSpeed) {
        this.lastSpindleSpeed = lastSpindleSpeed;
    }

    /**
     * 获取最后的进给率
     */
    public Integer getLastFeedRate() {
        return lastFeedRate;
    }

    /**
     * 设置最后的进给率
     */
    public void setLastFeedRate(Integer lastFeedRate) {
        this.lastFeedRate = lastFeedRate;
    }

    /**
     * 获取最后的运动模式(G0/G1/G2/G3等)
     */
    public String getLastMotionMode() {
        return lastMotionMode;
    }

    /**
     * 设置最后的运动模式
     */
    public void setLastMotionMode(String lastMotionMode) {
        this.lastMotionMode = lastMotionMode;
    }

    /**
     * 获取最后的主轴控制状态
     */
    public String getLastSpindleState() {
        return lastSpindleState;
    }

    /**
     * 设置最后的主轴控制状态
     */
    public void setLastSpindleState(String lastSpindleState) {
        this.lastSpindleState = lastSpindleState;
    }

    /**
     * 检查是否包含有效的主轴状态信息
     */
    @JsonIgnore
    public boolean hasValidSpindleState() {
        // A recorded speed of 0 counts as no valid state here, although
        // getStateCompletenessPercentage still counts it as recorded.
        return lastSpindleSpeed != null && lastSpindleSpeed > 0;
    }

    /**
     * 检查是否包含有效的进给率信息
     */
    @JsonIgnore
    public boolean hasValidFeedRate() {
        // Same rule as the spindle check: the feed rate must be non-null and above 0.
        return lastFeedRate != null && lastFeedRate > 0;
    }

    /**
     * 获取状态完整性百分比
     */
    @JsonIgnore
    public int getStateCompletenessPercentage() {
        // Counts non-null fields, except that the work zero must pass hasValidWorkZero, so a speed
        // or feed of 0 still counts as recorded.
        int total = 7; // 总共7个关键状态
        int recorded = 0;

        if (lastPosition != null) recorded++;
        if (lastMachinePosition != null) recorded++;
        if (hasValidWorkZero()) recorded++;
        if (lastSpindleSpeed != null) recorded++;
        if (lastFeedRate != null) recorded++;
        if (lastMotionMode != null) recorded++;
        if (lastSpindleState != null) recorded++;

        // Integer truncation: 5 of 7 gives 500.0 / 7 = 71.43, which becomes 71. Only all 7
        // recorded gives 100.
        return (int) ((recorded * 100.0) / total);
    }

    // ============== 派生属性 ==============

    @JsonIgnore
    public boolean isCompleted() {
        // Either condition is enough. With totalRows and completedRows both 0, as after the
        // no-argument constructor, this already returns true.
        return progress >= 100.0 || completedRows >= totalRows;
    }

    @JsonIgnore
    public long getRemainingRows() {
        // Clamped so that overshoot never shows as negative: total 100 and completed 120 give 0,
        // not -20.
        return Math.max(0, totalRows - completedRows);
    }

    // ============== 断点恢复帮助方法 ==============

    /**
     * 根据最后的机械坐标与工作坐标之差计算工作零点；缺少任一坐标时返回 null。
     */
    @JsonIgnore
    public Position calculateWorkZeroFromBreakpoint() {
        // Both positions are needed, because the zero is their difference.
        if (lastPosition == null || lastMachinePosition == null) {
            return null;
        }

        // The X, Y and Z values are each the machine value minus the work value. For example,
        // machine X -150.0 with work X 50.0 gives a work zero at X -200.0.
        try {
            // 机械坐标 = 工作零点 + 工作坐标
            double workZeroX = lastMachinePosition.getX() - lastPosition.getX();
            double workZeroY = lastMachinePosition.getY() - lastPosition.getY();
            double workZeroZ = lastMachinePosition.getZ() - lastPosition.getZ();

            // Units are taken from the machine position only. The work position's units are not
            // compared.
            return new Position(workZeroX, workZeroY, workZeroZ, lastMachinePosition.getUnits());
        } catch (Exception e) {
            // Any exception thrown by the Position calls is turned into null, so callers see the
            // same result as for missing data.
            return null;
        }
    }

    // ============== JSON序列化辅助属性 ==============

    @JsonProperty("fileName")
    public String getFileName() {
        // Returns only the last name segment of the path, for example "job.nc" from
        // "/data/jobs/job.nc". The file does not have to exist.
        if (filePath == null)
            return null;
        return new File(filePath).getName();
    }

    /**
     * This getter and those below add derived values to the JSON output under their own keys.
     */
    @JsonProperty("remainingRows")
    public long getRemainingRowsForJson() {
        return getRemainingRows();
    }

    @JsonProperty("isCompleted")
    public boolean isCompletedForJson() {
        return isCompleted();
    }

    @JsonProperty("workZeroStatus")
    public String getWorkZeroStatusForJson() {
        // "部分记录" appears when a position is stored but the fully-recorded flag is false.
        if (hasValidWorkZero()) {
            return "已记录";
        } else if (workZeroMachinePosition != null) {
            return "部分记录";
        } else {
            return "未记录";
        }
    }

    @JsonProperty("workZeroDescription")
    public String getWorkZeroDescriptionForJson() {
        return getWorkZeroSummary();
    }

    @JsonProperty("spindleStatus")
    public String getSpindleStatusForJson() {
        if (hasValidSpindleState()) {
            // A missing spindle state is shown as a placeholder. For example, speed 1000 with no
            // state gives "S1000 (未知状态)".
            return String.format("S%d (%s)", lastSpindleSpeed,
                                 lastSpindleState != null ? lastSpindleState : "未知状态");
        }
        return "未记录";
    }

    @JsonProperty("feedRateStatus")
    public String getFeedRateStatusForJson() {
        if (hasValidFeedRate()) {
            // Formats a positive feed rate such as 800 as "F800". A null or zero rate gives "未记录".
            return String.format("F%d", lastFeedRate);
        }
        return "未记录";
    }

    @JsonProperty("stateCompleteness")
    public int getStateCompletenessForJson() {
        return getStateCompletenessPercentage();
    }

    /**
     * 尝试在缺少工作零点时根据断点信息自动补全。
     * 返回 true 表示已有工作零点或已成功计算出工作零点。
     */
    @JsonIgnore
    public boolean tryAutoFillWorkZero() {
        // An existing valid zero is kept and never recalculated.
        if (hasValidWorkZero()) {
            return true; // 已经有准确数据了
        }

        // If a position is stored but the flag is false, a successful calculation replaces that
        // position.
        Position calculated = calculateWorkZeroFromBreakpoint();
        if (calculated != null) {
            // The setter sets the fully-recorded flag and stamps the time, so hasValidWorkZero is
            // true afterwards.
            setWorkZeroMachinePosition(calculated);
            return true; // 已经成功自动计算了工作零点
        }

        return false; // 无法计算
    }

    /**
     * 验证记录的值，返回检查结果描述。
     */
    @JsonIgnore
    public String validateRecoveryInfo() {
        // Collects every problem in one string instead of stopping at the first. Entries marked
        // [警告] are mixed in with the hard problems, so callers must read the text to tell them
        // apart.
        StringBuilder issues = new StringBuilder();

        // 是否有文件路径
        if (filePath == null || filePath.isEmpty()) {
            issues.append("文件路径缺失; ");
        }

        // 是否有工作坐标和机械坐标
        if (lastPosition == null) {
            issues.append("工作坐标缺失; ");
        }

        if (lastMachinePosition == null) {
            issues.append("机械坐标缺失; ");
        }

        // 检查工作零点是否记录完成
        if (!hasValidWorkZero()) {
            // Stricter than canSafelyRecover: this is reported even when the zero could be
            // calculated from the two positions.
            issues.append("工作零点未记录; ");
        }

        // 行数必须大于0
        if (completedRows <= 0) {
            issues.append("已完成行数无效; ");
        }

        // Like completedRows, a count of 0 is reported, so a job that has not started fails this
        // check.
        if (totalRows <= 0) {
            issues.append("总行数无效; ");
        }

        // 检查主轴、进给和运动模式状态（仅警告）
        if (!hasValidSpindleState()) {
            // The warnings below use the same checks as hasValidSpindleState and hasValidFeedRate,
            // so 0 is treated as not recorded.
            issues.append("[警告]激光/主轴功率未记录; ");
        }

        if (!hasValidFeedRate()) {
            issues.append("[警告]进给速度未记录; ");
        }

        if (lastMotionMode == null) {
            issues.append("[警告]运动模式未记录; ");
        }

        // An empty builder means that no check, warning or otherwise, added text.
        if (issues.length() == 0) {
            return "恢复信息完整";
        } else {
            return "恢复信息检查: " + issues.toString();
        }
    }

    /**
     * 检查当前数据是否足够安全以恢复。
     */
    @JsonIgnore
    public boolean canSafelyRecover() {
        // A work zero that can be calculated is enough here and no stored one is required.
        // Spindle, feed and motion state are not checked, so data that produces only warnings can
        // still recover.
        return filePath != null && !filePath.isEmpty()
               && lastPosition != null
               && lastMachinePosition != null
               && (hasValidWorkZero() || calculateWorkZeroFromBreakpoint() != null)
               && completedRows > 0
               && totalRows > 0;
    }

    @Override
    public String toString() {
        // Also includes the computed completeness percentage, so each call runs
        // getStateCompletenessPercentage.
        return "CarvingRecoveryInfo{" +
               "lastDumpTime=" + lastDumpTime +
               ", filePath='" + filePath + '\'' +
               ", totalRows=" + totalRows +
               ", completedRows=" + completedRows +
               ", progress=" + progress +
               ", lastPosition=" + lastPosition +
               ", lastMachinePosition=" + lastMachinePosition +
               ", workZeroMachinePosition=" + workZeroMachinePosition +
               ", workZeroRecordTime=" + workZeroRecordTime +
               ", workZeroFullyRecorded=" + workZeroFullyRecorded +
               ", lastSpindleSpeed=" + lastSpindleSpeed +
               ", lastFeedRate=" + lastFeedRate +
               ", lastMotionMode='" + lastMotionMode + '\'' +
               ", lastSpindleState='" + lastSpindleState + '\'' +
               ", processedFilePath='" + processedFilePath + '\'' +
               ", stateCompleteness=" + getStateCompletenessPercentage() + "%" +
               '}';
    }

    /**
     * 检查是否包含有效的运动模式信息
     */
    @JsonIgnore
    public boolean hasValidMotionMode() {
        // Accepts any text that starts with G0, G1, G2 or G3, so longer codes that share those
        // prefixes also pass. Empty text and the placeholder "未记录" are rejected.
        return lastMotionMode != null && !lastMotionMode.isEmpty() && !lastMotionMode.equals("未记录")
               && (lastMotionMode.startsWith("G0") || lastMotionMode.startsWith("G1")
               || lastMotionMode.startsWith("G2") || lastMotionMode.startsWith("G3"));
    }
}
