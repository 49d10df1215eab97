/*
 * Registers three timelapse actions with CommandRegistry and answers each one on the channel that
 * asked. handle first checks that the session is authenticated, that the requested deviceId equals
 * the session's device and that the MQTT gateway allows it. Only then does it run the
 * TimelapseService call on a four-thread pool, so the Netty handler thread does not wait on the
 * service. reply builds the success or error JSON from the service result, and close stops the
 * pool.
 */
package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.mqtt.MqttDeviceGateway;
import com.lanverio.driver.websocket.registry.CommandRegistry;
import com.lanverio.driver.websocket.service.TimelapseService;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TimelapseHandler implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final TimelapseService service;
    private final MqttDeviceGateway mqtt;
    /**
     * Daemon threads do not keep the JVM alive; close interrupts running tasks through
     * shutdownNow.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "timelapse-request");
        thread.setDaemon(true);
        return thread;
    });

    public TimelapseHandler(TimelapseService service, MqttDeviceGateway mqtt) {
        this.service = service;
        this.mqtt = mqtt;
    }

    public void register(CommandRegistry registry) {
        for (String action : new String[]{"startTimelapse", "stopTimelapse", "getTimelapseStatus"}) {
            // Each lambda captures its own action value, so all three names route through handle
            // while the service call is chosen by name.
            registry.registerCommand(action, (ctx, data) -> handle(ctx, data, action));
        }
    }

    private void handle(ChannelHandlerContext ctx, JsonNode data, String action) {
        // A missing requestId becomes "" and is still echoed back, so clients can match replies to
        // requests.
        String requestId = data.path("requestId").asText("");
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        String deviceId = data.path("deviceId").asText("").trim();
        // Every failed check returns the same DEVICE_NOT_AUTHORIZED reason, and deviceId is
        // trimmed before it is compared.
        if (session == null || !session.isAuthenticated() || deviceId.isEmpty()
                || !deviceId.equals(session.getDeviceId()) || !mqtt.isDeviceAllowed(deviceId)) {
            reply(ctx, action, requestId, null, "DEVICE_NOT_AUTHORIZED");
            return;
        }
        String jobId = data.path("jobId").asText("");
        // reply runs on a pool thread; Netty hands writeAndFlush from outside the event loop to
        // the channel's event loop.
        executor.submit(() -> {
            try {
                ObjectNode result = switch (action) {
                    case "startTimelapse" -> service.start(deviceId);
                    case "stopTimelapse" -> service.stop(deviceId, jobId);
                    // Any action other than start or stop, i.e. getTimelapseStatus here, reads the
                    // status.
                    default -> service.status(deviceId);
                };
                reply(ctx, action, requestId, result, null);
            } catch (Exception exception) {
                String reason = "TIMELAPSE_REQUEST_FAILED";
                String message = exception.getMessage();
                // Only a message shaped like an upper-case code of 1 to 81 characters, such as
                // "NO_ACTIVE_JOB", reaches the client as the reason; any other text becomes
                // TIMELAPSE_REQUEST_FAILED.
                if (message != null && message.matches("[A-Z][A-Z0-9_]{0,80}")) {
                    reason = message;
                }
                reply(ctx, action, requestId, null, reason);
            }
        });
    }

    private void reply(ChannelHandlerContext ctx, String action, String requestId, ObjectNode result, String error) {
        // The service's result node is changed in place to carry action and requestId.
        ObjectNode data = result == null ? JSON.createObjectNode() : result;
        data.put("action", action).put("requestId", requestId);
        if (error != null) data.put("error", error);
        DriverMessageCode code = switch (action) {
            case "startTimelapse" -> DriverMessageCode.CODE_24100005;
            case "stopTimelapse" -> DriverMessageCode.CODE_24100006;
            default -> DriverMessageCode.CODE_24100007;
        };
        // Success uses a per-action code, while every error uses CODE_24130004 whatever the
        // action.
        ObjectNode response = error == null ? ResponseBuilder.success(ResponseBuilder.MessageType.TIMELAPSE, code, data)
                : ResponseBuilder.error(ResponseBuilder.MessageType.TIMELAPSE, DriverMessageCode.CODE_24130004, data);
        // If the channel closed while the request ran, the reply is dropped and not queued.
        if (ctx.channel().isActive()) ctx.writeAndFlush(new TextWebSocketFrame(response.toString()));
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
