/*
 * Handles WebSocket connect, disconnect and error events for one channel. On connect, the channel
 * is registered with the shared WebSocketContext and its session is looked up. On disconnect, the
 * channel's progress timer is stopped and the camera service is notified. Per-connection state
 * held by the context, session manager, heartbeat manager and dispatcher is then released. Finally
 * the CNC link is dropped, but only if it is live, nothing is streaming and no other client
 * remains. An exception runs the same release and then closes the channel.
 */
package com.lanverio.driver.websocket.handler;

import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.service.CameraStreamService;
import com.lanverio.driver.websocket.service.StatusMonitorService;
import com.lanverio.driver.websocket.utils.ClientSessionManager;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接生命周期处理器
 * 负责处理WebSocket连接的建立和断开
 */
public class ConnectionLifecycleHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(ConnectionLifecycleHandler.class);
    
    private final WebSocketContext context;
    private final StatusMonitorService statusMonitorService;
    private final CameraStreamService cameraStreamService;
    private final HeartbeatManager heartbeatManager;
    private final WebSocketFrameDispatcher dispatcher;
    
    public ConnectionLifecycleHandler(
            WebSocketContext context,
            StatusMonitorService statusMonitorService,
            CameraStreamService cameraStreamService,
            HeartbeatManager heartbeatManager,
            WebSocketFrameDispatcher dispatcher) {
        this.context = context;
        this.statusMonitorService = statusMonitorService;
        this.cameraStreamService = cameraStreamService;
        this.heartbeatManager = heartbeatManager;
        this.dispatcher = dispatcher;
    }
    
    /**
     * 处理连接建立事件
     */
    public void onChannelActive(ChannelHandlerContext ctx) {
        logger.info("WebSocket connection active: {}", ctx.channel().id());
        
        // 管理连接和会话
        context.addChannel(ctx.channel());
        ClientSessionManager.getSession(ctx.channel());
    }
    
    /**
     * 处理连接断开事件
     */
    public void onChannelInactive(ChannelHandlerContext ctx) {
        // The order matters. Progress timers are stopped while the session still exists, cleanup
        // then removes the channel, and the CNC check runs last so that hasActiveChannels no
        // longer counts this channel.
        logger.info("WebSocket connection inactive - Channel: {}", ctx.channel().id());
        
        // 先获取会话，停止相关定时器（但保留任务状态）
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        // The session is read before cleanupConnection removes it. Task records are left in place
        // and nothing here cancels the streaming job, so a running job keeps its owner.
        if (session != null) {
            // 停止进度更新定时器（但不删除任务）
            statusMonitorService.stopProgressUpdates(ctx.channel());
            
            String userId = session.getUserId();
            if (userId != null) {
                logger.info("User disconnected but task state preserved - UserId: {}", userId);
            }
        }
        
        // 通知摄像头流服务连接断开
        cameraStreamService.onChannelInactive(ctx.channel());
        
        // 清理资源
        cleanupConnection(ctx);
        
        // 没有正在进行的雕刻任务时断开CNC
        checkAndDisconnectCNCIfNeeded();
    }
    
    /**
     * 处理异常
     */
    public void onExceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("WebSocket connection exception - Channel: {}", 
            ctx.channel().id().asShortText(), cause);
        // Channel state is released before the close is issued.
        cleanupConnection(ctx);
        ctx.close();
    }
    
    /**
     * 清理连接资源
     */
    private void cleanupConnection(ChannelHandlerContext ctx) {
        context.removeChannel(ctx.channel());
        ClientSessionManager.removeSession(ctx.channel());
        heartbeatManager.cleanup(ctx.channel());
        // Called with no channel argument, so it runs on every teardown whichever client left.
        dispatcher.cleanup();
    }
    
    /**
     * 检查并在需要时断开CNC连接
     * CNC已连接且没有正在进行的雕刻任务（isStreaming）时，断开CNC连接
     */
    private void checkAndDisconnectCNCIfNeeded() {
        try {
            // The first guard returns when there is no controller or the link is down, so
            // disconnect is only ever called on a live connection.
            IBackendAPI backendAPI = context.getBackendAPI();
            
            // CNC未连接时无需断开
            if (backendAPI.getController() == null || !backendAPI.isConnected()) {
                logger.info("CNC not connected, no need to disconnect");
                return;
            }
            
            // 检查是否有正在进行的雕刻任务
            if (backendAPI.getController() != null && backendAPI.isStreaming()) {
                // A streaming job keeps the CNC connected even with zero clients attached, so the
                // job can finish.
                logger.info("Active engraving task exists, keeping CNC connection");
                return;
            }

            // Any other open channel also keeps the link, so one client leaving does not cut off
            // another.
            if (context.hasActiveChannels()) {
                logger.info("Other clients still connected, keeping CNC connection");
                return;
            }
            
            // 没有正在雕刻，断开CNC
            logger.info("All clients disconnected and no active tasks, disconnecting CNC");
            // Reached only when the link is live, nothing is streaming and no channel remains.
            backendAPI.disconnect();
            
        } catch (Exception e) {
            // Errors are logged only, so disconnect handling never fails because of this check.
            logger.error("Error occurred while checking CNC disconnect conditions", e);
        }
    }
}
