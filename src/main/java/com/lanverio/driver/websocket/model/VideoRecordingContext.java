package com.lanverio.driver.websocket.model;

import java.nio.file.Path;

import lombok.Data;

/**
 * 延时视频录制状态
 *
 * 记录单个会话（sessionId）的录制进度与截图目录。
 */
@Data
public class VideoRecordingContext {

    // === 配置参数 ===
    /** 会话 ID */
    private String sessionId;

    /** 当前 gcode 文件的总执行行数 */
    private long totalGcodeLines;

    /** 期望视频时长（秒） */
    private int videoDuration;

    /** 合成视频帧率 */
    private int videoFps = 30;

    // === 计算结果 ===
    /** 每隔多少行执行截图一次 */
    private int captureInterval;

    /** 理论帧数 = videoDuration * videoFps */
    private int totalFrames;

    // === 录制进度 ===
    /** 已截图帧数 */
    private int capturedFrames = 0;

    /** 上次截图触发时的执行行号 */
    private long lastCapturedLine = 0;

    /** 上次截图时间戳 */
    private long lastCaptureTime = 0;

    /** 截图临时目录 */
    private Path framesDirectory;

    /** 录制是否进行中 */
    private volatile boolean recording = false;

    /** 用户 ID */
    private String userId;

    /** 视频输出文件路径 */
    private Path videoOutputPath;

    /**
     * 计算截图间隔（行）
     * captureInterval = max(1, totalGcodeLines / totalFrames)
     */
    public void calculateCaptureInterval() {
        // Both videoDuration and videoFps must be positive, because a zero product makes the
        // division below throw ArithmeticException.
        this.totalFrames = videoDuration * videoFps;
        // Long division truncates. For example, 9000 lines over 1800 frames (60 s at 30 fps) gives
        // 5, and fewer lines than frames gives 1.
        this.captureInterval = (int) Math.max(1, totalGcodeLines / totalFrames);
    }

    /** 当前录制进度百分比（0-100） */
    public int getProgressPercent() {
        if (totalFrames <= 0) {
            return 0;
        }
        // Capped because capturedFrames can pass totalFrames. For example, 1900 of 1800 gives 105,
        // shown as 100.
        return Math.min(100, (capturedFrames * 100) / totalFrames);
    }

    /** 重置录制进度 */
    public void reset() {
        this.capturedFrames = 0;
        this.lastCapturedLine = 0;
        this.lastCaptureTime = 0;
        this.recording = false;
    }
}
