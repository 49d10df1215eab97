package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.databind.JsonNode;

import io.netty.channel.ChannelHandlerContext;

/**
 * WebSocket 命令处理器接口
 * <p>
 * 用于处理客户端发送的 WebSocket 命令。每个命令处理器实现此接口，
 * 并通过 {@link com.lanverio.driver.websocket.registry.CommandRegistry} 注册到命令路由表中。
 * </p>
 * <p>
 * <b>设计模式：</b>命令模式（Command Pattern）
 * </p>
 * 
 * @see com.lanverio.driver.websocket.registry.CommandRegistry
 */
public interface WebSocketCommandHandler {
    /**
     * 处理 WebSocket 命令
     * 
     * @param ctx Netty ChannelHandlerContext，用于向客户端发送响应
     * @param data 客户端发送的命令数据（JsonNode 格式）
     * @throws Exception 命令处理过程中的异常
     */
    void handle(ChannelHandlerContext ctx, JsonNode data) throws Exception;
}
