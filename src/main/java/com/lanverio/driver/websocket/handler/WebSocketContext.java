/*
 * Keeps the set of open WebSocket channels and the backend handle, and turns outgoing payloads
 * into text frames. Typed payloads are serialized with one shared Jackson mapper into
 * ResponseBuilder responses. They are then written either to a single channel or, for broadcasts,
 * only to the channel that ClientSessionManager reports as the current CNC controller. Connection
 * and streaming queries are forwarded to the backend API.
 */
package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.driver.websocket.model.CarveCancelEvent;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket context manager
 */
public class WebSocketContext {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketContext.class);

    /**
     * Static, so every instance serializes the same way; getObjectMapper hands this same mapper to
     * callers.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Used as a set: the value is always the empty string and only the keys matter. A
     * ConcurrentHashMap lets adds and removes come from different threads without external
     * locking.
     */
    private final Map<Channel, String> channelMap = new ConcurrentHashMap<>();
    private final IBackendAPI backendAPI;

    public WebSocketContext(IBackendAPI backendAPI) {
        this.backendAPI = backendAPI;
    }

    public void addChannel(Channel channel) {
        // Adding the same channel twice only overwrites the value, so the count stays at one per
        // channel.
        channelMap.put(channel, "");
    }

    public void removeChannel(Channel channel) {
        channelMap.remove(channel);
    }

    public Collection<Channel> getActiveChannels() {
        // Returns the map's live key view, not a copy, so later adds and removes show through, and
        // removing from the view removes the channel from the map.
        return channelMap.keySet();
    }

    public boolean hasActiveChannels() {
        return !channelMap.isEmpty();
    }

    public int getChannelCount() {
        return channelMap.size();
    }

    /**
     * Broadcasts reach only the current CNC controller; other channels in channelMap receive
     * nothing.
     */
    public void broadcastToAll(String message) {
        // 只向当前的 CNC 控制者发送消息
        sendToCncController(message);
    }

    public void broadcastToAll(ResponseBuilder.MessageType code, Object data) {
        try {
            // 使用 ResponseBuilder 的 success 方法直接构造响应
            String json = objectMapper.writeValueAsString(ResponseBuilder.success(code, data));
            // 只向 CNC 控制者发送广播消息
            broadcastToAll(json);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize broadcast message", e);
        }
    }

    /**
     * 向当前CNC控制者发送消息
     * @param message 要发送的消息内容
     */
    public void sendToCncController(String message) {
        Channel controllerChannel = ClientSessionManager.getCurrentCncControllerChannel();
        // With no controller, or an inactive controller channel, the message is dropped without a
        // log entry.
        if (controllerChannel != null && controllerChannel.isActive()) {
            try {
                logger.debug("Sending message to CNC controller: {}", message);
                controllerChannel.writeAndFlush(new TextWebSocketFrame(message));
            } catch (Exception e) {
                logger.error("Failed to send message to CNC controller", e);
                // 如果发送失败，取消CNC控制权
                ClientSession controller = ClientSessionManager.getCurrentCncController();
                if (controller != null) {
                    controller.setCncControlling(false);
                }
            }
        }
    }

    public void sendToChannel(Channel channel, String message) {
        // A null or inactive channel drops the message silently.
        if (channel != null && channel.isActive()) {
            channel.writeAndFlush(new TextWebSocketFrame(message));
        }
    }

    public void sendToChannel(Channel channel, ResponseBuilder.MessageType code, Object data) {
        try {
            ObjectNode response;
            // Carve-cancel events get the dedicated carveCancel shape; any other code, or that
            // code with data that is not a CarveCancelEvent, falls back to success(code, data).
            if (code == ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_CANCEL && data instanceof CarveCancelEvent cancelEvent) {
                response = ResponseBuilder.carveCancel(cancelEvent);
            } else {
                response = ResponseBuilder.success(code, data);
            }
            String json = objectMapper.writeValueAsString(response);
            sendToChannel(channel, json);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize message", e);
        }
    }

    public IBackendAPI getBackendAPI() {
        return backendAPI;
    }

    public boolean isConnected() {
        return backendAPI.isConnected();
    }

    public boolean isStreaming() {
        return backendAPI.isStreaming();
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
