/*
 * Writes driver replies to a Netty WebSocket channel. The code-based send methods build the reply
 * with ResponseBuilder and hand it to sendTextResponse, which serializes it into one text frame.
 * The older string-based methods log the message first, then build and write the frame inline.
 * Serialization problems are logged and never thrown to the caller. sendBinaryResponse sends raw
 * bytes as a binary frame.
 */
package com.lanverio.driver.websocket.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseUtils {

  private static final Logger logger = LoggerFactory.getLogger(ResponseUtils.class.getName());
  /**
   * This is a separate mapper from ResponseBuilder's own. It is only used here to turn a finished
   * ObjectNode into a JSON string.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();


  /**
   * Without a data argument the sent reply has "data": null.
   */
  public static void sendErrorResponse(
          ChannelHandlerContext ctx,
          DriverMessageCode code,
          ResponseBuilder.MessageType messageType) {
    sendTextResponse(ctx, ResponseBuilder.error(messageType, code));
  }

  public static void sendErrorResponse(
          ChannelHandlerContext ctx,
          DriverMessageCode code,
          ResponseBuilder.MessageType messageType,
          Object data) {
    sendTextResponse(ctx, ResponseBuilder.error(messageType, code, data));
  }

  public static void sendSuccessResponse(
          ChannelHandlerContext ctx,
          DriverMessageCode code,
          ResponseBuilder.MessageType messageType) {
    sendTextResponse(ctx, ResponseBuilder.success(messageType, code));
  }

  public static void sendSuccessResponse(
          ChannelHandlerContext ctx,
          DriverMessageCode code,
          ResponseBuilder.MessageType messageType,
        Object data
  ) {
      sendTextResponse(ctx, ResponseBuilder.success(messageType, code, data));
    }

    /**
     * 发送错误响应消息（旧版本兼容）
     */
    public static void sendErrorResponse(ChannelHandlerContext ctx, String errorMessage) {
      // The message is logged at warn level, then sent as an OTHER-type error. The text itself
      // only guides the resolver's code choice.
      try {
        logger.warn(errorMessage);
        ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                ResponseBuilder.error(errorMessage))));
      } catch (JsonProcessingException e) {
        logger.error("构建错误响应时出错", e);
      }
    }

    /**
     * 发送成功响应消息（旧版本兼容）
     */
    public static void sendSuccessResponse(ChannelHandlerContext ctx, String message) {
      // Logged at info, unlike the error variants, before an OTHER-type success is sent.
      try {
        logger.info(message);
        ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                ResponseBuilder.success(message))));
      } catch (JsonProcessingException e) {
        logger.error("Failed to build success response", e);
      }
    }

    /**
     * 发送错误响应消息（旧版本兼容）
     */
    public static void sendErrorResponse(ChannelHandlerContext ctx, String errorMessage,
                                         ResponseBuilder.MessageType messageType) {
      // Catching Exception rather than only JsonProcessingException also keeps runtime failures in
      // building or writing the frame from reaching the caller.
      try {
        logger.warn(errorMessage);
        ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                ResponseBuilder.error(messageType, errorMessage))));
      } catch (Exception e) {
        logger.error("发送错误响应失败", e);
      }
    }

    public static void sendErrorResponse(ChannelHandlerContext ctx,
                                         String errorMessage,
                                         String errorCode,
                                         ResponseBuilder.MessageType messageType) {
      // errorCode appears only in the log line. The reply's code comes from the resolver, via
      // ResponseBuilder.error(messageType, errorMessage).
      try {
        logger.warn("Error [{}]: {}", errorCode, errorMessage);
        ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                ResponseBuilder.error(messageType, errorMessage))));
      } catch (Exception e) {
        logger.error("发送错误响应失败", e);
      }
    }

  /**
   * ctx.writeAndFlush starts the write at this handler's position in the pipeline. The returned
   * future is not inspected, so a failed write is not logged here.
   */
  private static void sendTextResponse(ChannelHandlerContext ctx, ObjectNode response) {
    try {
      ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(response)));
    } catch (JsonProcessingException e) {
      logger.error("Failed to serialize WebSocket response", e);
    }
  }

  /**
   * A null context or an inactive channel drops the data with a warning instead of writing. The
   * write goes through ctx.channel(), so it starts at the pipeline tail, unlike the text path.
   * wrappedBuffer shares the array instead of copying it, so the caller should not change the
   * array before the write completes.
   */
  public static void sendBinaryResponse(ChannelHandlerContext ctx, byte[] data) {
        if (ctx != null && ctx.channel().isActive()) {
            ctx.channel().writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(data)));
        } else {
            logger.warn("WEBSOCKET.CHANNEL.IS.NULL");
        }
    }

}
