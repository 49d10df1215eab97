/*
 * Counts, for each Netty channel, the idle-state events that pass without a client reply, probes
 * the client with a "ping" text frame, and tells the caller to close the channel once the count
 * reaches three. handleIdleStateEvent raises the count, while handleHeartbeat (on "pong"),
 * resetFailCount and onMessageReceived set it back to zero. The counters sit in one
 * ConcurrentHashMap shared by all channels. The caller must call cleanup when a channel closes, or
 * its entry stays in the map. The manager never closes a channel itself; it only returns true from
 * handleIdleStateEvent.
 */
package com.lanverio.driver.websocket.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 心跳管理器
 * <p>
 * 负责处理WebSocket连接的心跳检测逻辑，包括：
 * <ul>
 *   <li>空闲状态检测</li>
 *   <li>主动心跳探测（ping）</li>
 *   <li>心跳恢复检测（pong）</li>
 *   <li>连接超时管理（≥3次空闲自动关闭）</li>
 *   <li>心跳失败计数重置</li>
 * </ul>
 * </p>
 * 
 * <h3>心跳机制说明：</h3>
 * <pre>
 * 1. 空闲检测：无数据交互时，触发READER_IDLE/WRITER_IDLE/ALL_IDLE事件
 * 2. 主动探测：发送"ping"消息到客户端
 * 3. 恢复检测：收到"pong"消息，重置失败计数器
 * 4. 超时关闭：连续3次空闲后自动关闭连接
 * </pre>
 */
public class HeartbeatManager {
    
    private static final Logger logger = LoggerFactory.getLogger(HeartbeatManager.class);
    
    /** 最大心跳失败次数阈值 */
    private static final int MAX_HEARTBEAT_FAILURES = 3;
    
    /** Channel心跳失败计数Map */
    private final Map<Channel, AtomicInteger> heartbeatFailCount = new ConcurrentHashMap<>();
   

    /**
     * 处理心跳消息
     * <p>
     * 响应客户端的ping/pong消息。
     * 收到pong时重置失败计数，收到ping时回复pong。
     * </p>
     * 
     * @param ctx 消息通道处理器上下文
     * @param textMessage 客户端发送的消息内容
     * @return 如果消息类型被处理返回true，否则返回false
     */
    public boolean handleHeartbeat(ChannelHandlerContext ctx, String textMessage) {
        // The match is exact and case-sensitive, so a reply such as " pong" or "PONG" falls
        // through and returns false.
        if ("pong".equals(textMessage)) {
            // 重置失败计数
            resetFailCount(ctx.channel());
            logger.debug("Received client heartbeat response - Channel: {}", 
                ctx.channel().id().asShortText());
            // Returning true tells the caller the frame was a heartbeat and needs no further
            // routing.
            return true;
        }
        
        // This branch answers the client's probe but leaves the failure count unchanged; only a
        // pong or onMessageReceived clears it.
        if ("ping".equals(textMessage)) {
            // 回复pong
            ctx.writeAndFlush(new TextWebSocketFrame("pong"));
            logger.debug("Received client ping, replied with pong - Channel: {}", 
                ctx.channel().id().asShortText());
            return true;
        }
        
        // Any other text, including null, returns false so the caller treats it as an ordinary
        // message.
        return false;
    }
    
    /**
     * 处理空闲状态事件
     * <p>
     * 当连接无数据交互时触发，用于检测客户端是否存活。
     * </p>
     * <p>
     * <b>处理流程：</b>
     * <ol>
     *   <li>增加心跳失败计数</li>
     *   <li>如果失败次数≥3次，返回true表示需要关闭连接</li>
     *   <li>否则发送ping消息探测客户端</li>
     * </ol>
     * </p>
     * 
     * @param ctx 消息通道处理器上下文
     * @param event 空闲状态事件
     * @return 如果需要关闭连接返回true，否则返回false
     */
    public boolean handleIdleStateEvent(ChannelHandlerContext ctx, IdleStateEvent event) {
        // All three idle kinds count alike, so if both reader and writer idle timers fire during
        // one quiet period, the count rises once per event.
        if (event.state() == IdleState.READER_IDLE || 
            event.state() == IdleState.WRITER_IDLE || 
            event.state() == IdleState.ALL_IDLE) {
            
            // 获取或创建失败计数器
            AtomicInteger counter = heartbeatFailCount.computeIfAbsent(
                ctx.channel(), k -> new AtomicInteger(0)
            );
            // computeIfAbsent creates the counter on the channel's first idle event, and
            // incrementAndGet returns the new value, so that first event yields 1.
            int newFailCount = counter.incrementAndGet();
            
            // Example: idle events 1 and 2 each send a ping; event 3 returns true. The counter is
            // not reset here, so if the caller keeps the channel open, every later idle event also
            // returns true.
            if (newFailCount >= MAX_HEARTBEAT_FAILURES) {
                // 连续空闲超过阈值，关闭连接
                logger.warn("Consecutive heartbeat failures {} times, closing connection: {}", 
                    newFailCount, ctx.channel().id().asShortText());
                return true; // 需要关闭连接
            } else {
                logger.info("Connection idle, sending heartbeat detection (attempt {}) - Channel: {}", 
                    newFailCount, ctx.channel().id().asShortText());
                
                // 主动发送ping，探测客户端是否在线
                ctx.writeAndFlush(new TextWebSocketFrame("ping"));
            }
        }
        
        // False is also returned after a probe was sent, meaning the connection stays open for
        // now.
        return false;
    }
    
    /**
     * 重置客户端的心跳失败计数
     * <p>
     * 当以下情况发生时调用此方法：
     * <ul>
     *   <li>收到客户端pong消息</li>
     *   <li>收到任何有效消息</li>
     * </ul>
     * </p>
     * 
     * @param channel 消息通道
     */
    public void resetFailCount(Channel channel) {
        // A channel that never went idle has no entry, so a reset does nothing and creates no
        // entry.
        AtomicInteger counter = heartbeatFailCount.get(channel);
        if (counter != null) {
            // getAndSet reads and clears in one atomic step, so an increment from the idle path
            // cannot land between the read and the write and be lost.
            int previousCount = counter.getAndSet(0);
            if (previousCount > 0) {
                logger.info("Heartbeat recovered, cleared failure count: {}", previousCount);
            }
        }
    }
    
   
    /**
     * 清理通道相关资源
     * <p>
     * 在连接关闭时调用，移除心跳计数Map中的条目，防止内存泄漏。
     * </p>
     * 
     * @param channel 消息通道
     */
    public void cleanup(Channel channel) {
        // If an idle event arrives after removal, computeIfAbsent recreates the counter starting
        // from zero.
        heartbeatFailCount.remove(channel);
    }

    /**
     * Any inbound message counts as proof the client is alive and clears the count the same way a
     * pong does.
     */
    public void onMessageReceived(Channel channel) {
        resetFailCount(channel);
    }
}
