/*
 * Parses each text frame as JSON and lets a message of type "auth" through without a session
 * check. Every other message must come from an authenticated ClientSession and is then dispatched
 * by its action field through CommandRegistry. Authentication checks the token with
 * RemoteAuthService, marks the channel's session as authenticated and stores the token. An empty
 * or rejected token, or a request from an unauthenticated channel, gets an error reply and the
 * channel is closed. Parse failures and handler exceptions get a generic error reply without
 * closing. All request logging goes through safeForLog, which masks token fields.
 */
package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.security.RemoteAuthService;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.registry.CommandRegistry;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.ResponseUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket 消息路由器
 * 负责根据消息类型将请求路由到相应的命令处理器
 * <p>设计模式：
 * <ul>
 *   <li>策略模式：通过注册表模式实现消息路由，避免 if-else 树</li>
 *   <li>命令模式：将不同的操作封装为可传递的命令对象</li>
 * </ul>
 * <p>工作原理：
 * <ol>
 *   <li>接收文本消息（JSON 格式）</li>
 *   <li>验证用户认证状态</li>
 *   <li>提取 action 字段，确定操作类型</li>
 *   <li>根据 action 查询注册表获取对应的处理器</li>
 *   <li>委托给具体的处理器执行业务逻辑</li>
 * </ol>
 */
public class WebSocketMessageRouter {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketMessageRouter.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final CommandRegistry commandRegistry;
    private final RemoteAuthService authService;

    /**
     * 构造消息路由器
     *
     * @param commandRegistry 命令注册表，用于查找操作处理器
     * @param authService 远程认证服务，用于验证 Token
     */
    public WebSocketMessageRouter(CommandRegistry commandRegistry, RemoteAuthService authService) {
        this.commandRegistry = commandRegistry;
        this.authService = authService;
    }

    /**
     * 处理文本消息
     * <p>处理流程：
     * <ol>
     *   <li>解析 JSON 消息为 JsonNode</li>
     *   <li>处理认证消息（type 为 auth）</li>
     *   <li>检查认证状态（auth 消息除外）</li>
     *   <li>提取 action 字段确定操作类型</li>
     *   <li>路由到对应的命令处理器</li>
     * </ol>
     * <p>异常处理：
     * <ul>
     *   <li>未认证 -> 返回 CODE_20020001，关闭连接</li>
     *   <li>缺少 action 字段 -> 返回 CODE_20010001</li>
     *   <li>JSON 解析或命令处理异常 -> 返回 CODE_20030001</li>
     * </ul>
     *
     * @param ctx Netty ChannelHandlerContext，代表一个 WebSocket 连接
     * @param frame 文本帧，包含 JSON 格式的消息内容
     */
    public void handleTextFrame(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
        // Leading and trailing whitespace around the JSON is trimmed before parsing and logging.
        String request = frame.text().trim();
        logger.info("Received text message: {}", safeForLog(request));

        try {
            // 步骤 1: 解析 JSON 消息
            JsonNode json = objectMapper.readTree(request);

            // 步骤 2: 处理认证消息（无需认证）
            if (json.has("type") && "auth".equals(json.get("type").asText())) {
                handleAuthentication(ctx, json);
                return;
            }

            // 步骤 3: 检查认证状态（auth 消息除外）
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            // A channel with no registered session is treated the same as an unauthenticated one:
            // error reply, then close.
            if (session == null || !session.isAuthenticated()) {
                ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_20020001, ResponseBuilder.MessageType.OTHER);
                ctx.close();
                return;
            }

            // 步骤 4: 提取 action 字段
            if (json.has("action")) {
                // asText turns a non-string action, such as the number 5, into its text form "5"
                // before the registry lookup.
                String action = json.get("action").asText();
                // 步骤 5: 路由到相应的命令处理器
                routeCommand(ctx, action, json);
            } else {
                // 异常: 消息缺少 action 字段
                logger.warn("Missing action field in request: {}", safeForLog(request));
                ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_20010001, ResponseBuilder.MessageType.OTHER);
            }

        } catch (Exception e) {
            // 异常: 消息解析或处理异常
            logger.error("Failed to process request: {}", safeForLog(request), e);
            // This catch also receives exceptions thrown by command handlers, because routeCommand
            // propagates them.
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_20030001, ResponseBuilder.MessageType.OTHER);
        }
    }

    /**
     * Reparses the request only for logging. For example, {"type":"auth","token":"abc"} is logged
     * as {"type":"auth","token":"***"}. Only top-level token and userToken fields are masked. Text
     * that is not a JSON object, or cannot be parsed, is returned unchanged.
     */
    private String safeForLog(String request) {
        try {
            JsonNode node = objectMapper.readTree(request);
            if (!node.isObject()) {
                return request;
            }
            ObjectNode safe = ((ObjectNode) node).deepCopy();
            redact(safe, "token");
            redact(safe, "userToken");
            return objectMapper.writeValueAsString(safe);
        } catch (Exception ignored) {
            return request;
        }
    }

    private static void redact(ObjectNode node, String field) {
        // Absent fields and fields holding JSON null are left as they are; any other value becomes
        // "***".
        if (node.hasNonNull(field)) {
            node.put(field, "***");
        }
    }

    /**
     * 处理用户认证消息
     *
     * @param ctx Netty ChannelHandlerContext
     * @param json JSON 消息，包含 token 字段
     */
    private void handleAuthentication(ChannelHandlerContext ctx, JsonNode json) {
        // 提取 token 字段
        String token = json.has("token") ? json.get("token").asText() : "";

        // 检查 token 是否为空
        if (token.isEmpty()) {
            // A missing token, or one whose text is empty, is answered with CODE_20020002 before
            // the channel is closed.
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_20020002, ResponseBuilder.MessageType.OTHER);
            ctx.close();
            logger.warn("❌ Authentication failed - empty token");
            return;
        }

        // 验证 token
        boolean isValid = authService.validate(token);
        if (isValid) {
            // 认证成功
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            // Once this flag is set, later messages on this channel pass the authentication check
            // in handleTextFrame.
            session.setAuthenticated(true);
            session.setUserToken(token);
            ResponseUtils.sendSuccessResponse(ctx, DriverMessageCode.CODE_20000001, ResponseBuilder.MessageType.OTHER);
            logger.info("✅ User authenticated successfully for channel: {}", ctx.channel());
        } else {
            // 认证失败
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_20020003, ResponseBuilder.MessageType.OTHER);
            // A rejected token gets CODE_20020003, and the channel is closed right after the reply
            // is sent.
            ctx.close();
            logger.warn("❌ Authentication failed for channel: {}", ctx.channel());
        }
    }

    /**
     * 判断是否是心跳消息
     * <p>支持的心跳消息：
     * <ul>
     *   <li>ping - 客户端发送，期望 pong 响应</li>
     *   <li>pong - 客户端发送，表示收到 ping</li>
     * </ul>
     *
     * @param message 消息内容
     * @return true 表示是心跳消息
     */
    @SuppressWarnings("unused")
    private boolean isHeartbeatMessage(String message) {
        return "ping".equals(message) || "pong".equals(message);
    }

    /**
     * 处理心跳消息
     * <p>ping 消息：服务器响应 pong
     * pong 消息：客户端已收到 ping 的确认
     *
     * @param ctx Netty ChannelHandlerContext
     * @param message 心跳消息内容
     */
    @SuppressWarnings("unused")
    private void handleHeartbeat(ChannelHandlerContext ctx, String message) {
        if ("ping".equals(message)) {
            logger.debug("Received ping from client, replying with pong");
            ctx.writeAndFlush(new TextWebSocketFrame("pong"));
        } else if ("pong".equals(message)) {
            // 客户端通常不会发送 pong，但仍然处理它
            logger.debug("Received pong response from client");
        }
    }

    /**
     * 根据 action 路由到相应的命令处理器
     * <p>处理流程：
     * <ol>
     *   <li>在注册表中查询 action 对应的处理器</li>
     *   <li>如果找到处理器，委托给该处理器执行</li>
     *   <li>如果未找到处理器，返回未知操作错误</li>
     * </ol>
     *
     * @param ctx Netty ChannelHandlerContext
     * @param action 操作标识符
     * @param json 完整的 JSON 请求消息
     * @throws Exception 命令处理异常
     */
    private void routeCommand(ChannelHandlerContext ctx, String action, JsonNode json) throws Exception {
        // 查询注册表获取处理器
        WebSocketCommandHandler handler = commandRegistry.getHandler(action);

        // An action with no registered handler gets CODE_20010002, and the channel stays open.
        if (handler != null) {
            ClientSessionManager.getSession(ctx.channel());

            // 找到处理器，委托执行
            logger.info("Routing command '{}' to handler: {}", action, handler.getClass().getSimpleName());
            // The handler receives the whole parsed request, including action and any other
            // fields; anything it throws reaches the catch in handleTextFrame.
            handler.handle(ctx, json);
        } else {
            // 未找到处理器，返回未知操作错误
            logger.warn("Unknown action: {}", action);
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_20010002, ResponseBuilder.MessageType.OTHER);
        }
    }

}
