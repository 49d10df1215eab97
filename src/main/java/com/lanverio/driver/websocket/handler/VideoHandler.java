/*
 * Stops camera streaming and carving video recording when a carve ends or is cancelled, and
 * delivers the composed video to the client. handleRecordingCompletion stops the live stream and
 * asks CarvingVideoRecordingService to stop and compose. When that future completes, it sends a
 * VIDEO_READY JSON frame, the whole file as one binary frame, and a VIDEO_COMPLETE frame, or an
 * error frame on failure. Either service may be null; each method then skips the parts that need
 * it. updateProgress forwards carving progress only while a recording runs.
 */
package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.websocket.service.CameraStreamService;
import com.lanverio.driver.websocket.service.CarvingVideoRecordingService;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoHandler {
    private static final Logger logger= LoggerFactory.getLogger(VideoHandler.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final CarvingVideoRecordingService videoRecordingService;
    private final CameraStreamService cameraStreamService;
    
    public VideoHandler(CarvingVideoRecordingService videoRecordingService, 
                       CameraStreamService cameraStreamService) {
        this.videoRecordingService = videoRecordingService;
        this.cameraStreamService = cameraStreamService;
    }
    
    /**
     * 处理雕刻完成，合成视频并发送给客户端
     * 
     * @param userId 用户ID
     * @param channel 客户端Channel
     */
    public void handleRecordingCompletion(String userId, Channel channel) {
        // 停止实时监控
        if (cameraStreamService != null && cameraStreamService.isStreaming()) {
            // Streaming stops even when no recording is active, because the early return comes
            // after this step.
            cameraStreamService.stopStreaming();
            logger.info("雕刻完成，实时监控已停止");
        }
        
        // 处理视频录制
        if (videoRecordingService == null || !videoRecordingService.isRecording()) {return;}
        
        // Below this point a recording was running and is being turned into a file.
        logger.info("========== 开始处理视频录制完成 ==========");

        // 合成视频并发送给客户端
        videoRecordingService.stopAndCompose()
            .thenAccept(videoFile -> {
                // The callback runs on the thread that completes the future, not a Netty thread; a
                // null or missing file counts as failure.
                if (videoFile != null && videoFile.exists()) {
                    logger.info("视频合成完成: {}", videoFile.getAbsolutePath());
                    
                    // 发送视频给客户端
                    if (channel != null && channel.isActive()) {sendVideoToClient(videoFile,channel,userId);}
                    
                    // 临时文件先保留，方便调试查看
                    logger.info("临时视频文件保留用于调试: {}", videoFile.getAbsolutePath());
                } else {
                    logger.warn("视频合成失败或文件不存在");
                    // sendVideoError checks the channel itself, so a null or closed channel simply
                    // means no notice is sent.
                    sendVideoError(channel,userId,"视频生成失败");
                }
            })
            .exceptionally(e -> {
                // Chained after thenAccept, this also catches exceptions thrown inside that
                // callback.
                logger.error("视频处理异常", e);
                sendVideoError(channel,userId, "视频生成异常: " + e.getMessage());
                return null;
            });
            
            // This is logged as soon as the work is scheduled; composition and sending may still
            // be running.
            logger.info("========== 视频录制处理已启动（异步） ==========");
    }

    /**
     * Cancelling discards the recording instead of composing it, so no video frame is sent.
     */
    public void cancelRecording() {
        // 停止实时监控
        if (cameraStreamService != null && cameraStreamService.isStreaming()) {
            cameraStreamService.stopStreaming();
            logger.info("实时监控已停止");
        }
        
        // 处理视频录制
        if (videoRecordingService != null && videoRecordingService.isRecording()) {
            videoRecordingService.cancel();
            logger.info("视频录制已取消");
        }
    }
    
    /**
     * 检查是否正在录制
     */
    public boolean isRecording() {
        return videoRecordingService != null && videoRecordingService.isRecording();
    }
    
    /**
     * 更新录制进度
     */
    public void updateProgress(long completedRows) {
        if (videoRecordingService != null) {
            if (videoRecordingService.isRecording()) {
                // Progress reported while nothing is recording is dropped.
                videoRecordingService.updateProgress(completedRows);
            }
        }
    }
    
    /**
     * 发送视频给客户端
     */
    private void sendVideoToClient(File videoFile, Channel channel, String userId) {
        try {
            logger.info("开始发送视频到客户端: {}", videoFile.getName());
            
            // 读取视频文件
            byte[] videoBytes = Files.readAllBytes(videoFile.toPath());
            // The whole file is held in memory, so memory use grows with video size.
            long totalBytes = videoBytes.length;
            logger.info("视频文件大小: {} bytes ({} KB)", totalBytes, totalBytes / 1024);
            
            ObjectNode readyData = objectMapper.createObjectNode();
            readyData.put("fileName", videoFile.getName());
            readyData.put("fileSize",totalBytes);
            readyData.put("userId",userId);
            // Three frames go out in order on one channel: metadata, binary data, completion.
            // writeAndFlush does not wait, so the "sent" log does not mean the client received
            // them.
            channel.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.VIDEO_READY,
                            DriverMessageCode.CODE_24100003, readyData))));
            
            // 发送完整视频数据
            ByteBuf byteBuf = Unpooled.wrappedBuffer(videoBytes);
            // wrappedBuffer wraps the array without copying it, and Netty releases the frame's
            // buffer after writing.
            channel.writeAndFlush(new BinaryWebSocketFrame(byteBuf));
            logger.info("视频发送完成: {} bytes", totalBytes);
            
            // 发送完成消息
            ObjectNode completeData = objectMapper.createObjectNode();
            completeData.put("totalBytes",totalBytes);
            completeData.put("userId",userId);
            channel.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.VIDEO_COMPLETE,
                            DriverMessageCode.CODE_24100004, completeData))));
            
        } catch (Exception e) {
            // A failure in reading or serializing ends in an error frame; frames already written
            // are not withdrawn.
            logger.error("发送视频到客户端失败", e);
            sendVideoError(channel, userId, "视频发送失败: " + e.getMessage());
        }
    }
    
    private void sendVideoError(Channel channel, String userId, String message) {
        if (channel != null && channel.isActive()) {
            try {
                // The detail text goes only to the log; the client frame reuses the VIDEO_READY
                // type with an error code and carries only userId.
                logger.error("Carving video transfer failed: userId={}, detail={}", userId, message);
                ObjectNode data = objectMapper.createObjectNode();
                data.put("userId",userId);
                channel.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                        ResponseBuilder.error(ResponseBuilder.MessageType.VIDEO_READY,
                                DriverMessageCode.CODE_24130003, data))));
            } catch (JsonProcessingException e) {
                logger.error("发送视频错误通知失败", e);
            }
        }
    }
}
