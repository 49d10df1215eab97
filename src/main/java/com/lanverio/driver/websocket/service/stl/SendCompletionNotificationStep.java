/*
 * Final processing step that sends a success frame over the context's WebSocket channel. The frame
 * reports stage "complete" with 100% progress together with the file id and name, and the step
 * then logs the elapsed time since the context's start time.
 */
package com.lanverio.driver.websocket.service.stl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送完成通知
 *
 */
public class SendCompletionNotificationStep implements ProcessingStep {

    private static final Logger logger = LoggerFactory.getLogger(SendCompletionNotificationStep.class);

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // 构建响应数据
        ObjectMapper mapper = context.getObjectMapper();
        ObjectNode data = mapper.createObjectNode();
        // Both the stage progress and the overall progress are fixed at 100, because this step
        // only runs once processing has finished.
        data.put("stage", "complete");
        data.put("progress", 100);
        data.put("overallProgress", 100);
        data.put("fileId", context.getFileId());
        data.put("fileName", context.getFileName());

        // 发送响应到WebSocket
        context.getCtx().writeAndFlush(new TextWebSocketFrame(mapper.writeValueAsString(
                ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_STL_DATA,
                    DriverMessageCode.CODE_23200002, data))));

        long endTime = System.currentTimeMillis();
        // The wall-clock duration covers everything since the context recorded its start time, not
        // just this step.
        long duration = endTime - context.getStartTime();
        logger.info("STL file processing completed - fileId: {}, fileName: {}, duration: {}ms",
                context.getFileId(), context.getFileName(), duration);
    }
}
