/*
 * Combines per-stage percentages from file processing into one weighted overall percentage and
 * pushes it to a single WebSocket context as a CNC_STAGE progress message. Each update method
 * clamps and stores its own stage, then recomputes the total from all four stored stages. A
 * message goes out only when the truncated integer total differs from the last one sent, and
 * complete forces every stage to 100.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 整体进度管理器：负责计算和广播文件处理的整体进度（0-100%）。
 *
 * <p><b>权重设计</b>：</p>
 * <ul>
 *   <li>切片阶段：5%</li>
 *   <li>粗加工阶段：15%</li>
 *   <li>精加工阶段：75%</li>
 *   <li>收尾阶段：5%</li>
 * </ul>
 * <p>总计：100%</p>
 */
public class OverallProgressManager {

    private final ChannelHandlerContext ctx;
    private final ObjectMapper objectMapper;
    private final Logger logger;
    private final String fileId;
    private final String fileName;

    // 权重配置
    private static final int SLICING_WEIGHT = 5;
    /**
     * The four weights sum to 100, so each weight is the number of overall points its stage adds
     * at 100%.
     */
    private static final int ROUGHING_WEIGHT = 15;
    private static final int FINISHING_WEIGHT = 75;
    private static final int FINALIZATION_WEIGHT = 5;

    // 当前进度
    private volatile int currentOverallProgress = 0;
    private volatile int slicingProgress = 0;
    private volatile int roughingProgress = 0;
    private volatile int finishingProgress = 0;
    private volatile int finalizationProgress = 0;

    public OverallProgressManager(ChannelHandlerContext ctx, ObjectMapper objectMapper,
                                  Logger logger, String fileId, String fileName) {
        this.ctx = ctx;
        this.objectMapper = objectMapper;
        this.logger = logger;
        this.fileId = fileId;
        this.fileName = fileName;
    }

    /**
     * 更新切片进度
     */
    public void updateSlicingProgress(int stageProgress) {
        // The stored value is clamped to 0-100, but the status text uses the raw argument, so 150
        // is stored as 100 and reported "complete" and -5 as 0 "in progress"; the other three
        // update methods behave the same way.
        this.slicingProgress = Math.min(100, Math.max(0, stageProgress));
        calculateAndUpdateOverallProgress("slicing", stageProgress < 100 ? "in progress" : "complete");
    }

    /**
     * 更新粗加工进度
     */
    public void updateRoughingProgress(int stageProgress) {
        this.roughingProgress = Math.min(100, Math.max(0, stageProgress));
        calculateAndUpdateOverallProgress("roughing generation", stageProgress < 100 ? "in progress" : "complete");
    }

    /**
     * 更新精加工进度
     */
    public void updateFinishingProgress(int stageProgress) {
        this.finishingProgress = Math.min(100, Math.max(0, stageProgress));
        calculateAndUpdateOverallProgress("finishing generation", stageProgress < 100 ? "in progress" : "complete");
    }

    /**
     * 更新收尾进度
     */
    public void updateFinalizationProgress(int stageProgress) {
        this.finalizationProgress = Math.min(100, Math.max(0, stageProgress));
        calculateAndUpdateOverallProgress("finalization", stageProgress < 100 ? "in progress" : "complete");
    }

    /**
     * 计算并更新整体进度
     */
    private void calculateAndUpdateOverallProgress(String currentStage, String status) {
        // 按权重计算整体进度
        int newOverallProgress = (int) ((
            (double) SLICING_WEIGHT * slicingProgress / 100.0 +
            (double) ROUGHING_WEIGHT * roughingProgress / 100.0 +
            (double) FINISHING_WEIGHT * finishingProgress / 100.0 +
            (double) FINALIZATION_WEIGHT * finalizationProgress / 100.0
        ));

        // 确保不超过 100
        newOverallProgress = Math.min(100, newOverallProgress);

        // 只有进度变化时才发送更新
        if (newOverallProgress != currentOverallProgress) {
            // The total is each weight times its stage divided by 100, summed and truncated:
            // slicing 100 and roughing 50 give 5 + 7.5 = 12.5, sent as 12. One finishing percent
            // is worth 0.75, so some finishing updates send nothing. The test is inequality, so a
            // lowered stage still sends a smaller number. The last sent value starts at 0, so a
            // computed 0 is never sent.
            currentOverallProgress = newOverallProgress;
            sendProgressUpdate(currentStage, status, currentOverallProgress);
        }
    }

    /**
     * 发送进度更新到客户端
     */
    private void sendProgressUpdate(String stage, String status, int progress) {
        try {
            java.util.Map<String, Object> progressData = new java.util.HashMap<>();
            progressData.put("stage", stage);
            progressData.put("stageStatus", status);
            progressData.put("progress", progress);
            // progress and overallProgress carry the same value, and the stage name is that of the
            // call that caused the change.
            progressData.put("overallProgress", progress);

            // 添加文件标识
            if (fileId != null) {
                progressData.put("fileId", fileId);
            }
            if (fileName != null) {
                progressData.put("fileName", fileName);
            }

            // 添加详细的分阶段进度信息
            java.util.Map<String, Integer> stageDetails = new java.util.HashMap<>();
            // A snapshot of all four stored stage values at send time, not only the stage that
            // changed.
            stageDetails.put("slicing", slicingProgress);
            stageDetails.put("roughing", roughingProgress);
            stageDetails.put("finishing", finishingProgress);
            stageDetails.put("finalization", finalizationProgress);
            progressData.put("stageDetails", stageDetails);

            ObjectNode result = com.lanverio.driver.websocket.utils.ResponseBuilder.progress(
                    com.lanverio.driver.websocket.utils.ResponseBuilder.MessageType.CNC_STAGE.name(),
                    com.lanverio.driver.websocket.utils.DriverMessageCode.CODE_23240001,
                    progressData);

            // Only JSON serialization failures are caught here; the Netty write is asynchronous
            // and its result is not awaited.
            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(result)));

            // 记录进度更新
            String logMessage = String.format(
                    "OVERALL.PROGRESS.UPDATE - Stage:%s, Progress:%d%%, Status:%s, " +
                    "Verbose[Slice:%d%%, Roughing:%d%%, Finishing:%d%%, Overall:%d%%]",
                    stage, progress, status, slicingProgress, roughingProgress, finishingProgress, progress);

            logger.info(logMessage);

        } catch (JsonProcessingException e) {
            logger.error("SEND.OVERALL.PROGRESS.FAILED", e);
        }
    }

    /**
     * 完成处理（所有阶段 100%）
     */
    public void complete() {
        // 所有阶段设置为 100%
        slicingProgress = 100;
        // When the overall value is already 100, this sends nothing, because the recomputed total
        // does not change.
        roughingProgress = 100;
        finishingProgress = 100;
        finalizationProgress = 100;

        calculateAndUpdateOverallProgress("complete", "complete");
    }

    /**
     * 获取当前整体进度
     */
    public int getCurrentOverallProgress() {
        // Returns the last value actually sent, not a fresh computation.
        return currentOverallProgress;
    }
}
