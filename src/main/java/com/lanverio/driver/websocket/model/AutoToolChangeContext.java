/*
 * Holds mutable state for one automatic tool-change run: the source G-code files, the tool
 * configuration, the starting machine position, the rough probe result, and row counters for the
 * roughing and finishing phases. Callers fill it through setters as the run advances. The progress
 * methods combine the stored totals with a current-phase count the caller passes in. Before
 * switching currentPhase away from roughing, set roughingCompletedRows, because every later phase
 * adds that stored count to the value passed in.
 */
package com.lanverio.driver.websocket.model;

import com.lanverio.core.model.Position;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.service.stl.AutoToolChangePreparationService;

import io.netty.channel.ChannelHandlerContext;

import java.io.File;
import java.util.List;

/**
 * 自动换刀流程的上下文信息
 * 保存整个换刀过程中需要的所有状态和数据
 */
public class AutoToolChangeContext {

    private ChannelHandlerContext ctx;

    /**
     * 原始G-Code临时文件列表
     */
    private List<File> gcodeFiles;

    /**
     * 刀具配置
     */
    private ToolConfiguration toolConfig;

    /**
     * 开始时的机器坐标
     */
    private Position startMachinePos;

    /**
     * 粗加工对刀结果
     */
    private AutoToolChangePreparationService.ProbeResult roughProbeResult;

    /**
     * 粗加工对刀开始时的Machine Z坐标
     */
    private double roughStartZ;

    /**
     * 原始文件名
     */
    private String originalFilename;

    // === 进度跟踪相关字段 ===

    /**
     * 粗加工总行数
     */
    private long roughingTotalRows;

    /**
     * 精加工总行数
     */
    private long finishingTotalRows;

    /**
     * 粗加工已完成行数
     */
    private long roughingCompletedRows;

    /**
     * 当前阶段，初始为 roughing(粗加工)
     */
    private String currentPhase = "roughing";

    public ChannelHandlerContext getCtx() {
        return ctx;
    }

    public void setCtx(ChannelHandlerContext ctx) {
        this.ctx = ctx;
    }

    public List<File> getGcodeFiles() {
        return gcodeFiles;
    }

    public void setGcodeFiles(List<File> gcodeFiles) {
        this.gcodeFiles = gcodeFiles;
    }

    public ToolConfiguration getToolConfig() {
        return toolConfig;
    }

    public void setToolConfig(ToolConfiguration toolConfig) {
        this.toolConfig = toolConfig;
    }

    public Position getStartMachinePos() {
        return startMachinePos;
    }

    public void setStartMachinePos(Position startMachinePos) {
        this.startMachinePos = startMachinePos;
    }

    public AutoToolChangePreparationService.ProbeResult getRoughProbeResult() {
        return roughProbeResult;
    }

    public void setRoughProbeResult(AutoToolChangePreparationService.ProbeResult roughProbeResult) {
        this.roughProbeResult = roughProbeResult;
    }

    public double getRoughStartZ() {
        return roughStartZ;
    }

    public void setRoughStartZ(double roughStartZ) {
        this.roughStartZ = roughStartZ;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public long getRoughingTotalRows() {
        return roughingTotalRows;
    }

    public void setRoughingTotalRows(long roughingTotalRows) {
        this.roughingTotalRows = roughingTotalRows;
    }

    public long getFinishingTotalRows() {
        return finishingTotalRows;
    }

    public void setFinishingTotalRows(long finishingTotalRows) {
        this.finishingTotalRows = finishingTotalRows;
    }

    public long getRoughingCompletedRows() {
        return roughingCompletedRows;
    }

    public void setRoughingCompletedRows(long roughingCompletedRows) {
        this.roughingCompletedRows = roughingCompletedRows;
    }

    public String getCurrentPhase() {
        return currentPhase;
    }

    public void setCurrentPhase(String currentPhase) {
        this.currentPhase = currentPhase;
    }

    /**
     * 总行数 = 粗加工行数 + 精加工行数
     */
    public long getTotalRows() {
        // Plain sum with no overflow check; it stays 0 until a phase total is set, and getProgress
        // guards that case.
        return roughingTotalRows + finishingTotalRows;
    }

    /**
     * 已完成行数：粗加工阶段为当前阶段完成行数，其他阶段再加上粗加工已完成行数
     * 当前阶段的完成行数由调用者传入
     */
    public long getCompletedRows(long currentPhaseCompletedRows) {
        // Only the exact string roughing takes this branch. Any other phase value, including null,
        // falls through and adds the stored roughing count.
        if ("roughing".equals(currentPhase)) {
            return currentPhaseCompletedRows;
        } else {
            // Example: roughingCompletedRows is 1000, the phase is finishing and 200 is passed in,
            // so the result is 1200.
            return roughingCompletedRows + currentPhaseCompletedRows;
        }
    }

    /**
     * 剩余行数
     */
    public long getRemainingRows(long currentPhaseCompletedRows) {
        // No clamping is applied: a completed count larger than the total yields a negative
        // result.
        return getTotalRows() - getCompletedRows(currentPhaseCompletedRows);
    }

    /**
     * 进度百分比
     */
    public double getProgress(long currentPhaseCompletedRows) {
        long total = getTotalRows();
        // Returning 0 here keeps a zero total from producing NaN or Infinity in the floating-point
        // division below.
        if (total == 0) {
            return 0;
        }
        // Example: totals of 1000 and 500 with 1200 rows completed give 1200 / 1500 * 100 = 80.0.
        // The result is not capped at 100.
        return (double) getCompletedRows(currentPhaseCompletedRows) / total * 100;
    }
}
