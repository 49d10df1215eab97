/*
 * Steps HeartbeatManager through idle events on an embedded channel to show when it asks for a
 * close. Each silent period counts up, a pong resets the count, and the third silent period in a
 * row returns true.
 */
package com.lanverio.driver.websocket.handler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeartbeatManagerTest {

    @Test
    void thirdSilentPeriodClosesUnlessTheClientAnswered() {
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // Writes through the first handler's context land in the channel's outbound queue, so
        // readOutbound sees what the manager sent.
        ChannelHandlerContext ctx = channel.pipeline().firstContext();
        HeartbeatManager heartbeat = new HeartbeatManager();

        assertFalse(heartbeat.handleIdleStateEvent(ctx, IdleStateEvent.ALL_IDLE_STATE_EVENT));
        assertEquals("ping", ((TextWebSocketFrame) channel.readOutbound()).text());
        assertFalse(heartbeat.handleIdleStateEvent(ctx, IdleStateEvent.ALL_IDLE_STATE_EVENT));
        // The pong counts as a heartbeat and restarts the silent count, so the next two idle
        // periods do not close.
        assertTrue(heartbeat.handleHeartbeat(ctx, "pong"));
        assertFalse(heartbeat.handleIdleStateEvent(ctx, IdleStateEvent.ALL_IDLE_STATE_EVENT));
        assertFalse(heartbeat.handleIdleStateEvent(ctx, IdleStateEvent.ALL_IDLE_STATE_EVENT));
        assertTrue(heartbeat.handleIdleStateEvent(ctx, IdleStateEvent.ALL_IDLE_STATE_EVENT));
        // A JSON message whose action is ping is not taken as a heartbeat.
        assertFalse(heartbeat.handleHeartbeat(ctx, "{\"action\":\"ping\"}"));
    }
}
