/*
 * Routes incoming WebSocket frames: text frames go to the message router, complete binary frames
 * go straight to the file-processing coordinator, and fragmented binary messages are reassembled
 * first. A non-final binary frame opens a buffer and sets the aggregating flag. Continuation
 * frames then append to that buffer until the final one, whose whole buffer is wrapped in a new
 * binary frame and handed to the coordinator. This state lives in unsynchronized instance fields
 * shared by every frame passed to this dispatcher, so fragments of one message must arrive in
 * order. cleanup releases a half-built buffer, and any other frame type gets an error reply.
 */
package com.lanverio.driver.websocket.handler;

import com.lanverio.driver.websocket.service.FileProcessingCoordinator;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.ResponseUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket消息调度器
 * 负责根据帧类型将消息路由到相应的处理逻辑
 */
public class WebSocketFrameDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketFrameDispatcher.class);

    private final WebSocketMessageRouter messageRouter;
    private final FileProcessingCoordinator fileTransferService;

    // 聚合二进制帧的状态
    private ByteBuf aggregatedContent = null;
    /**
     * True only between a non-final binary frame and its final continuation frame; dispatchMessage
     * accepts continuation frames only while it is set.
     */
    private boolean isAggregating = false;

    public WebSocketFrameDispatcher(WebSocketMessageRouter messageRouter, FileProcessingCoordinator fileTransferService) {
        this.messageRouter = messageRouter;
        this.fileTransferService = fileTransferService;
    }

    /**
     * 调度消息处理
     * @param ctx 通道处理器上下文
     * @param msg 接收到的消息对象
     * @throws Exception 处理异常
     */
    public void dispatchMessage(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof TextWebSocketFrame) {
            // 文本 WebSocket 帧
            handleTextFrame(ctx, (TextWebSocketFrame) msg);
        } else if (msg instanceof BinaryWebSocketFrame binaryFrame) {
            // 二进制 WebSocket 帧
            handleBinaryFrame(ctx, binaryFrame);
        } else if (msg instanceof ContinuationWebSocketFrame continuationFrame && isAggregating) {
            // 继续帧
            handleContinuationFrame(ctx, continuationFrame);
        } else {
            // 不支持的消息类型
            handleUnsupportedMessage(ctx, msg);
        }
    }

    /**
     * 处理文本消息
     */
    private void handleTextFrame(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
        messageRouter.handleTextFrame(ctx, frame);
    }

    /**
     * 处理二进制消息
     */
    private void handleBinaryFrame(ChannelHandlerContext ctx, BinaryWebSocketFrame binaryFrame) {
        // 检查是否是分片消息
        if (!binaryFrame.isFinalFragment()) {
            // 这是分片消息的开始
            isAggregating = true;
            // The buffer comes from the channel's allocator, and the fragment's bytes are copied
            // into it rather than keeping the frame's own buffer. For example, fragments of 4096,
            // 4096 and 1000 bytes end as one buffer with 9192 readable bytes.
            aggregatedContent = ctx.alloc().buffer();
            aggregatedContent.writeBytes(binaryFrame.content());
            logger.info("BINARY.FRAME.FRAGMENTED.STARTED", binaryFrame.content().readableBytes());
        } else {
            // 这是完整的二进制消息，直接处理
            fileTransferService.handleBinaryFrame(ctx, binaryFrame);
        }
    }

    /**
     * 处理连续帧
     */
    private void handleContinuationFrame(ChannelHandlerContext ctx, ContinuationWebSocketFrame continuationFrame) {
        // A continuation frame with no open buffer is ignored without any reply.
        if (aggregatedContent != null) {
            aggregatedContent.writeBytes(continuationFrame.content());
            logger.info("CONTINUATION.FRAME.RECEIVED", continuationFrame.content().readableBytes(), aggregatedContent.readableBytes());

            // The final flag on the last continuation frame, not on the first frame, ends
            // aggregation.
            if (continuationFrame.isFinalFragment()) {
                // 这是最后一个继续帧，处理完整的二进制消息
                isAggregating = false;
                logger.info("BINARY.FRAME.FRAGMENTED.COMPLETED", aggregatedContent.readableBytes());

                // 创建完整的BinaryWebSocketFrame来处理
                BinaryWebSocketFrame aggregatedFrame = new BinaryWebSocketFrame(aggregatedContent);
                // The new frame wraps aggregatedContent itself, so the coordinator receives this
                // buffer. The field is then set to null, so cleanup does not release it a second
                // time.
                fileTransferService.handleBinaryFrame(ctx, aggregatedFrame);

                // 重置状态
                aggregatedContent = null;
            }
        }
    }

    /**
     * 处理不支持的消息类型
     */
    private void handleUnsupportedMessage(ChannelHandlerContext ctx, Object msg) {
        logger.warn("UNSUPPORTED.MESSAGE.TYPE {}", msg.getClass().getName());
        // Replies with CODE_20010003 and type OTHER; the channel is not closed here.
        ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_20010003, ResponseBuilder.MessageType.OTHER);
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Only a partially assembled buffer is released. After a completed message the field is
        // already null, so nothing is released twice.
        if (aggregatedContent != null) {
            aggregatedContent.release();
            aggregatedContent = null;
            isAggregating = false;
        }
    }
}
