/*
 * Serves as the single shared Netty handler for every WebSocket connection and as the listener for
 * machine-side events. Inbound frames pass through heartbeat handling and then to a frame
 * dispatcher. The dispatcher uses the message router and the command registry filled in the
 * constructor to reach service methods, and carve, pause, resume and cancel are first split by the
 * session's connection type. Backend and controller callbacks flow the other way: they become JSON
 * events that are broadcast through the shared context or written to each channel tracked in
 * channelMap. Because one instance serves all channels, per-connection state lives in the session
 * manager, in channelMap and in the helper components, so the constructor wires the registry and
 * helpers before it subscribes itself to backend events.
 */
package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.enums.Alarm;
import com.lanverio.core.enums.ControlState;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.enums.FileState;
import com.lanverio.core.enums.MessageType;
import com.lanverio.core.interfaces.CNCEvent;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.interfaces.ICNCEventListener;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.interfaces.IMessageListener;
import com.lanverio.core.model.ControllerStateEvent;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.FileStateEvent;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.service.LaCraftBackendAPI;
import com.lanverio.core.uitils.CommandPositionTracker;
import com.lanverio.driver.security.RemoteAuthService;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.mqtt.MqttDeviceGateway;
import com.lanverio.driver.websocket.registry.CommandRegistry;
import com.lanverio.driver.websocket.service.BatchGcodeService;
import com.lanverio.driver.websocket.service.CameraStreamService;
import com.lanverio.driver.websocket.service.CarveCancelCoordinator;
import com.lanverio.driver.websocket.service.CarvingTaskService;
import com.lanverio.driver.websocket.service.CarvingVideoRecordingService;
import com.lanverio.driver.websocket.service.DeviceControlService;
import com.lanverio.driver.websocket.service.FileProcessingCoordinator;
import com.lanverio.driver.websocket.service.FirmwareUpgradeService;
import com.lanverio.driver.websocket.service.H264StreamService;
import com.lanverio.driver.websocket.service.StatusMonitorService;
import com.lanverio.driver.websocket.service.stl.AutoLevelingCoordinator;
import com.lanverio.driver.websocket.test.CNCEventListener;
import com.lanverio.driver.websocket.test.SocketCNCController;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理WebSocket服务端消息与CNC事件监听的核心处理器
 * <p>
 * 主要功能：
 * - 接收客户端消息并解析为具体业务逻辑执行
 * - 管理客户端连接状态与WebSocket会话
 * - 监听CNC机器事件并广播给所有客户端
 * - 处理文件流状态变化与进度更新
 * <p>
 * 作为WebSocket处理核心中枢协调各服务类的交互
 * 实现了多个CNC事件监听接口统一接收设备状态变化通知
 */
@ChannelHandler.Sharable
public class WebSocketServerHandler extends SimpleChannelInboundHandler<Object>
        implements IMessageListener, IControllerListener, ICNCEventListener, CNCEventListener {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketServerHandler.class);
    /**
     * Shared by all instances and threads; a Jackson mapper may be used concurrently once
     * configured, and this one is only used to create nodes and serialize, never reconfigured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Name-to-method table filled by registerCommands during construction and later by
     * registerTimelapseCommands; the message router is given this same instance, so entries added
     * after construction go into the table the router was built with.
     */
    private final CommandRegistry commandRegistry = new CommandRegistry();

    // 可复用组件
    private final WebSocketContext context;
    /**
     * Shared with connectionHandler and consulted by channelRead0 and handleIdleStateEvent, so
     * heartbeat replies, activity updates and idle-close decisions all come from one object.
     */
    private final HeartbeatManager heartbeatManager;
    /**
     * Receives the channel active, inactive and exception callbacks; it is built with the
     * dispatcher and heartbeat manager so it can act on both.
     */
    private final ConnectionLifecycleHandler connectionHandler;
    /**
     * Turns status strings, backend messages, command events and controller status into
     * broadcasts; several listener callbacks below delegate to it.
     */
    private final StatusBroadcastHandler statusBroadcastHandler;
    /**
     * Used by commandComplete to push progress from the backend's completed row count, and also
     * handed to fileStreamHandler, so both work on one instance.
     */
    private final VideoHandler videoHandler;
    /**
     * Only passed into fileStreamHandler; this class never calls it directly.
     */
    private final AutoToolChangeCleanupHandler toolChangeHandler;
    /**
     * Receives completion and error callbacks from fileStreamComplete, onFileStreamComplete and
     * fileStreamError.
     */
    private final FileStreamHandler fileStreamHandler;

    /**
     * Used as a concurrent set of live channels: channelActive adds an entry, channelInactive and
     * exceptionCaught remove it, and streamCanceled and onResponse iterate the keys. The values
     * are never read.
     */
    private final Map<Channel, String> channelMap = new ConcurrentHashMap<>();

    /**
     * Besides receiving listener registrations, it supplies the controller status in onCNCEvent
     * and the completed row count in commandComplete.
     */
    private final IBackendAPI backendAPI; // 机床后端API接口（用于发送指令到CNC机器）
    private final DeviceControlService deviceControlService; // 设备控制服务
    private final FileProcessingCoordinator fileTransferService; // 文件传输服务
    private final StatusMonitorService statusMonitorService; // 状态监控服务
    private final CarvingTaskService carvingTaskService; // 雕刻任务服务
    private final BatchGcodeService batchGcodeService; // 批量读取服务
    private final SocketCNCController cncController; // CNC控制器
    private final AutoLevelingCoordinator autoLevelingCoordinator; // 自动调平协调类
    private final CameraStreamService cameraStreamService; // 摄像头推流服务
    private final CarvingVideoRecordingService videoRecordingService; // 雕刻过程录像服务
    private final H264StreamService h264StreamService; // H.264 推流服务
    private final FirmwareUpgradeService firmwareUpgradeService; // 固件升级服务
    private final MqttDeviceGateway mqttGateway; // MQTT 设备网关
    /**
     * Filled once in the constructor; if the resource is missing it stays empty, and
     * sendVersionInfo falls back to its default version.
     */
    private final Properties properties = new Properties(); // 配置属性（存储应用版本等信息）
    /**
     * Built from messageRouter, so the router must exist first; every frame that is not a
     * heartbeat reaches it from channelRead0.
     */
    private final WebSocketFrameDispatcher dispatcher; // 帧分发器
    /**
     * Built with the command registry and the locally created auth service.
     */
    private final WebSocketMessageRouter messageRouter; // 消息路由中枢
    /**
     * A separate instance created here, distinct from the injected backendAPI; it is only handed
     * to fileStreamHandler.
     */
    private final LaCraftBackendAPI backendService = new LaCraftBackendAPI(); // 机床后端API实例
    /**
     * Process-wide singleton; commandSent, commandComplete and commandError record positions here,
     * and statusBroadcastHandler is given the same instance.
     */
    private final CommandPositionTracker positionTracker = CommandPositionTracker.getInstance(); // 命令位置追踪器
    /**
     * Created here rather than injected, and given only to the message router.
     */
    private final RemoteAuthService authService; // 远程认证服务
    /**
     * 构造函数，注入核心服务并创建内部处理器组件
     *
     * @param backendAPI             机床后端API（连接CNC硬件）
     * @param deviceControlService   设备控制管理器
     * @param fileTransferService    文件传输服务
     * @param statusMonitorService   状态监控服务
     * @param carvingTaskService     雕刻任务服务
     * @param batchGcodeService      批量读取服务
     * @param cncController          CNC控制器
     * @param autoLevelingCoordinator 自动调平协调器
     * @param cameraStreamService    摄像头推流服务
     * @param videoRecordingService  雕刻过程录像服务
     * @param h264StreamService      H.264 推流服务
     * @param firmwareUpgradeService 固件升级服务
     * @param carveCancelCoordinator 雕刻取消协调器
     * @param mqttGateway            MQTT 设备网关
     */
    public WebSocketServerHandler(
            IBackendAPI backendAPI,
            DeviceControlService deviceControlService,
            FileProcessingCoordinator fileTransferService,
            StatusMonitorService statusMonitorService,
            CarvingTaskService carvingTaskService,
            BatchGcodeService batchGcodeService,
            SocketCNCController cncController,
            AutoLevelingCoordinator autoLevelingCoordinator,
            CameraStreamService cameraStreamService,
            CarvingVideoRecordingService videoRecordingService,
            H264StreamService h264StreamService,
            FirmwareUpgradeService firmwareUpgradeService,
            CarveCancelCoordinator carveCancelCoordinator,
            MqttDeviceGateway mqttGateway) {

        // 注入所有服务实例
        this.backendAPI = Objects.requireNonNull(backendAPI, "backendAPI cannot be null");
        // Each injected service is null-checked so a missing dependency fails at construction
        // instead of at first use.
        this.deviceControlService = Objects.requireNonNull(deviceControlService, "deviceControlService cannot be null");
        this.fileTransferService = Objects.requireNonNull(fileTransferService, "fileTransferService cannot be null");
        this.statusMonitorService = Objects.requireNonNull(statusMonitorService, "statusMonitorService cannot be null");
        this.carvingTaskService = Objects.requireNonNull(carvingTaskService, "carvingTaskService cannot be null");
        this.batchGcodeService = Objects.requireNonNull(batchGcodeService, "batchGcodeService cannot be null");
        this.cncController = Objects.requireNonNull(cncController, "cncController cannot be null");
        this.autoLevelingCoordinator = Objects.requireNonNull(autoLevelingCoordinator, "autoLevelingCoordinator cannot be null");
        this.cameraStreamService = Objects.requireNonNull(cameraStreamService, "cameraStreamService cannot be null");
        this.videoRecordingService = Objects.requireNonNull(videoRecordingService, "videoRecordingService cannot be null");
        this.h264StreamService = Objects.requireNonNull(h264StreamService, "h264StreamService cannot be null");
        this.firmwareUpgradeService = Objects.requireNonNull(firmwareUpgradeService, "firmwareUpgradeService cannot be null");
        this.mqttGateway = Objects.requireNonNull(mqttGateway, "mqttGateway cannot be null");

        // 初始化认证服务
        this.authService = new RemoteAuthService();

        // 初始化可复用的处理器组件
        this.context = new WebSocketContext(backendAPI);
        // Helpers are built in dependency order: the router before the dispatcher, the heartbeat
        // manager and dispatcher before connectionHandler, and videoHandler and toolChangeHandler
        // before fileStreamHandler.
        this.heartbeatManager = new HeartbeatManager();
        // Logs the coordinator's identity hash in hex, which identifies this exact instance in the
        // log and matches what getAutoLevelingCoordinator returns.
        logger.info("✨ WebSocketServerHandler 构造函数注入 AutoLevelingCoordinator: {}",
                Integer.toHexString(System.identityHashCode(this.autoLevelingCoordinator)));
        this.messageRouter = new WebSocketMessageRouter(commandRegistry, authService);
        this.dispatcher = new WebSocketFrameDispatcher(messageRouter, fileTransferService);
        this.connectionHandler = new ConnectionLifecycleHandler(context, statusMonitorService, cameraStreamService, heartbeatManager, dispatcher);
        this.statusBroadcastHandler = new StatusBroadcastHandler(context, positionTracker, carveCancelCoordinator);
        this.videoHandler = new VideoHandler(videoRecordingService, cameraStreamService);
        this.toolChangeHandler = new AutoToolChangeCleanupHandler(backendAPI);
        this.fileStreamHandler = new FileStreamHandler(context, statusMonitorService, videoHandler, toolChangeHandler, backendService);

        // 注册CNC事件监听器（统一接收状态变化）
        cncController.addEventListener(this);
        // 加载应用配置（读取版本号等）
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("application.properties")) {
            // A missing resource yields a null stream; loading is skipped and the constructor
            // carries on with empty properties.
            if (input != null) {
                properties.load(input);
            }
        } catch (IOException e) {
            // A read failure is only logged, so construction still succeeds with whatever was
            // loaded before the failure.
            logger.warn("Failed to load application properties", e);
        }

        // 初始化指令路由（将客户端指令与具体服务方法绑定）
        registerCommands();
        // Subscribing comes last, after the registry and all helpers exist, since from here on the
        // backend can invoke the listener methods below, which depend on those helpers.
        backendAPI.addMessageListener(this);
        backendAPI.addCNCEventListener(this);
        backendAPI.addControllerListener(this);

        logger.info("✅ WebSocketServerHandler 初始化完成 (纯构造函数依赖注入)");
    }

    /**
     * 注册延时摄影指令到 CommandRegistry
     *
     * @param handler TimelapseHandler 实例
     */
    public void registerTimelapseCommands(TimelapseHandler handler) {
        // Lets the given handler add its own entries to the same registry used for routing; it can
        // be called after construction.
        handler.register(commandRegistry);
    }

    /**
     * 注册所有客户端指令与处理方法的映射关系
     * <p>
     * 将客户端发送的指令字符串映射到具体的服务方法引用
     * 实现指令与业务逻辑的解耦
     */
    private void registerCommands() {
        // 设备连接与控制指令
        commandRegistry.registerCommand("registerUserInfo", deviceControlService::handleRegisterUserInfo);
        // Device and connection commands bind straight to deviceControlService methods with no
        // connection-type switch.
        commandRegistry.registerCommand("changeConnectionType", deviceControlService::handleChangeConnectionType);
        commandRegistry.registerCommand("setAutoHome", deviceControlService::handleSetAutoHome);
        commandRegistry.registerCommand("manualCommand", deviceControlService::handleManualCommand);
        commandRegistry.registerCommand("mqttProtocolCommand", deviceControlService::handleMqttProtocolCommand);
        // checkDriverVersion is bound to the same handleManualCommand method as manualCommand, so
        // both names run identical logic.
        commandRegistry.registerCommand("checkDriverVersion", deviceControlService::handleManualCommand);
        commandRegistry.registerCommand("connect", deviceControlService::handleConnect);
        commandRegistry.registerCommand("disconnect", deviceControlService::handleDisconnect);
        commandRegistry.registerCommand("selectDevice", deviceControlService::handleSelectDevice);
        commandRegistry.registerCommand("jog", deviceControlService::handleJog);
        commandRegistry.registerCommand("jogToPosition", deviceControlService::handleJogToPosition);
        commandRegistry.registerCommand("home", deviceControlService::handleHome);
        commandRegistry.registerCommand("unlock", deviceControlService::handleUnlock);
        commandRegistry.registerCommand("softReset", deviceControlService::handleSoftReset);
        commandRegistry.registerCommand("hold", deviceControlService::handleHold);
        commandRegistry.registerCommand("recover", deviceControlService::handleRecover);
        commandRegistry.registerCommand("resetXY", deviceControlService::handleResetXY);
        commandRegistry.registerCommand("resetZ", deviceControlService::handleResetZ);
        commandRegistry.registerCommand("adjustedTool", deviceControlService::handleAdjustedTool);
        commandRegistry.registerCommand("spindle", deviceControlService::handleSpindle);
        commandRegistry.registerCommand("unSpindle", deviceControlService::handleUnSpindle);
        commandRegistry.registerCommand("serials", deviceControlService::handleSerials);
        commandRegistry.registerCommand("closeRGB", deviceControlService::handleCloseRGB);
        commandRegistry.registerCommand("changeLightColor", deviceControlService::handleChangeLightColor);
        commandRegistry.registerCommand("setLaserMode", deviceControlService::handleSetLaserMode);

        // 雕刻任务管理指令
        commandRegistry.registerCommand("carve", this::handleCarveByConnectionType);
        // Only carve, pause, resume and cancel go through the connection-type switch; frame and
        // every checkpoint command always reach carvingTaskService, MQTT sessions included.
        commandRegistry.registerCommand("frame", carvingTaskService::handleFrame);
        commandRegistry.registerCommand("pause", this::handlePauseByConnectionType);
        commandRegistry.registerCommand("resume", this::handleResumeByConnectionType);
        commandRegistry.registerCommand("cancel", this::handleCancelByConnectionType);
        commandRegistry.registerCommand("checkCheckpoint", carvingTaskService::handleCheckCheckpoint);
        commandRegistry.registerCommand("recoverCheckpoint", carvingTaskService::handleRecoverCheckpoint);
        commandRegistry.registerCommand("restoreCheckpointCoordinates", carvingTaskService::handleRestoreCheckpointCoordinates);
        commandRegistry.registerCommand("saveCheckpoint", carvingTaskService::handleSaveCheckpoint);
        commandRegistry.registerCommand("clearCheckpoint", carvingTaskService::handleClearCheckpoint);

        // 批量读取指令
        commandRegistry.registerCommand("mergeGcodeBatch", batchGcodeService::handleMergeBatch);
        commandRegistry.registerCommand("getMergedGcode", batchGcodeService::handleGetMergedGcode);

        // 状态与监控指令
        commandRegistry.registerCommand("verbose", statusMonitorService::handleVerboseMessage);
        commandRegistry.registerCommand("photograph", statusMonitorService::handlePhotograph);

        // 工具与标定指令
        commandRegistry.registerCommand("probeTest", deviceControlService::handleProbeTest);
        commandRegistry.registerCommand("cancelProbeTest", deviceControlService::cancelProbeTest);
        commandRegistry.registerCommand("autoToolSetting", deviceControlService::handleAutoToolSetting);
        commandRegistry.registerCommand("clearStartPosition", deviceControlService::handleClearStartPosition);
        commandRegistry.registerCommand("installTool", deviceControlService::handleInstallTool);
        commandRegistry.registerCommand("removeTool", deviceControlService::handleRemoveTool);

        // 视频流指令
        commandRegistry.registerCommand("startCamera", this::handleStartCamera);
        commandRegistry.registerCommand("stopCamera", this::handleStopCamera);

        // 固件升级指令
        commandRegistry.registerCommand("startFirmwareUpgrade", firmwareUpgradeService::handleStartUpgrade);

        // WiFi 相关指令
        commandRegistry.registerCommand("wifiConnect", deviceControlService::handleWifiConnect);
        // WiFi commands also bind straight to deviceControlService regardless of connection type.
        commandRegistry.registerCommand("wifiDisconnect", deviceControlService::handleWifiDisconnect);
        commandRegistry.registerCommand("wifiSendGcode", deviceControlService::handleWifiSendGcode);
        commandRegistry.registerCommand("wifiStatus", deviceControlService::handleWifiStatus);
        commandRegistry.registerCommand("wifiScan", deviceControlService::handleWifiScan);
        commandRegistry.registerCommand("wifiAutoConnect", deviceControlService::handleWifiAutoConnect);

    }

    /**
     * 判断当前会话是否为 MQTT 模式（连接类型为 3）
     */
    private boolean isMqttSession(ChannelHandlerContext ctx) {
        // A channel with no session, or a session whose connection type is unset, counts as
        // non-MQTT and takes the carving task path.
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        // The connection type is a boxed value, so it is null-checked before the == 3 comparison
        // unboxes it; 3 is the value that selects the MQTT path.
        return session != null && session.getConnectionType() != null && session.getConnectionType() == 3;
    }

    /**
     * 根据连接类型路由雕刻指令（MQTT 走 deviceControlService，其他走 carvingTaskService）
     */
    private void handleCarveByConnectionType(ChannelHandlerContext ctx, JsonNode data) {
        // Example: a session with connection type 3 sends carve to handleMqttCarve; a session with
        // type 1, an unset type or no session sends it to handleCarve.
        if (isMqttSession(ctx)) {
            deviceControlService.handleMqttCarve(ctx, data);
        } else {
            carvingTaskService.handleCarve(ctx, data);
        }
    }

    /**
     * Same split as carve: MQTT sessions pause through deviceControlService, all others through
     * carvingTaskService.
     */
    private void handlePauseByConnectionType(ChannelHandlerContext ctx, JsonNode data) {
        if (isMqttSession(ctx)) {
            deviceControlService.handleMqttCarvePause(ctx, data);
        } else {
            carvingTaskService.handlePause(ctx, data);
        }
    }

    /**
     * Resume follows the same connection-type split as carve and pause.
     */
    private void handleResumeByConnectionType(ChannelHandlerContext ctx, JsonNode data) {
        if (isMqttSession(ctx)) {
            deviceControlService.handleMqttCarveResume(ctx, data);
        } else {
            carvingTaskService.handleResume(ctx, data);
        }
    }

    /**
     * Cancel follows the same split; an MQTT session never reaches
     * carvingTaskService.handleCancel.
     */
    private void handleCancelByConnectionType(ChannelHandlerContext ctx, JsonNode data) {
        if (isMqttSession(ctx)) {
            deviceControlService.handleMqttCarveCancel(ctx, data);
        } else {
            carvingTaskService.handleCancel(ctx, data);
        }
    }

    /**
     * 启动视频流指令处理
     * <p>
     * 启动摄像头流，向指定通道推送视频帧
     * <p>
     * 支持通过 highQuality 参数切换到高清模式
     *
     * @param ctx  客户端通道上下文
     * @param data 请求数据，可包含 highQuality 字段
     */
    private void handleStartCamera(ChannelHandlerContext ctx, JsonNode data) {
        // highQuality is true only when data is present, has the field and Jackson reads it as
        // true. Example: null data or {} gives false, and {"highQuality": true} gives true.
        boolean highQuality = data != null && data.has("highQuality") && data.get("highQuality").asBoolean();
        // The stream is tied to the requesting channel.
        cameraStreamService.startStreaming(ctx.channel(), highQuality);
        logger.info("摄像头监控已启动 (MJPEG), 高清模式: {}", highQuality);
    }

    /**
     * 停止视频流指令处理
     *
     * @param ctx  客户端通道上下文
     * @param data 请求数据
     */
    private void handleStopCamera(ChannelHandlerContext ctx, JsonNode data) {
        // stopStreaming takes no channel, so neither the requesting channel nor the request data
        // plays any part in what is stopped.
        cameraStreamService.stopStreaming();
        logger.info("摄像头监控已停止");
    }

    /**
     * 处理通道用户事件（如WebSocket握手完成事件）
     *
     * @param ctx 客户端通道上下文
     * @param evt 事件对象
     * @throws Exception 处理异常
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Handshake completion is the first point at which WebSocket frames can be written, so the
        // version is pushed here rather than in channelActive.
        if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            // 握手完成时发送版本信息
            sendVersionInfo(ctx);
            logger.info("WebSocket handshake completed, version information has been sent.");
        } else if (evt instanceof IdleStateEvent event) {
            // 处理空闲状态事件
            handleIdleStateEvent(ctx, event);
        } else {
            // Events this handler does not consume are passed on so later handlers in the pipeline
            // still see them.
            super.userEventTriggered(ctx, evt);
        }
    }

    /**
     * 发送应用版本信息到客户端
     *
     * @param ctx 客户端通道上下文
     */
    private void sendVersionInfo(ChannelHandlerContext ctx) {
        try {
            // Falls back to 1.0.0 when application.properties was missing or lacks app.version.
            String version = properties.getProperty("app.version", "1.0.0");
            String jsonResponse = objectMapper.writeValueAsString(ResponseBuilder.success(ResponseBuilder.MessageType.APP_VERSION, version));
            logger.info("Send application version information: {}", jsonResponse);
            ctx.writeAndFlush(new TextWebSocketFrame(jsonResponse));
        } catch (Exception e) {
            // Errors raised while building the message are logged and not rethrown, so handshake
            // handling carries on.
            logger.error("Send application version information failure", e);
        }
    }

    /**
     * 处理客户端接收的消息（Channel 为单位）
     * <p>
     * 心跳处理与消息分发分离：
     * - 心跳消息由 HeartbeatManager 处理后返回
     * - 其他所有消息交给 WebSocketFrameDispatcher 分发
     *
     * @param ctx 客户端通道上下文
     * @param msg 客户端消息（文本/二进制）
     * @throws Exception 处理异常
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
        // 第1步：尝试心跳处理
        if (msg instanceof TextWebSocketFrame textFrame) {
            // Only text frames are checked; binary and other frames skip the heartbeat and
            // activity steps and go straight to the dispatcher. The text is trimmed for the check,
            // but the dispatcher still gets the original frame.
            String text = textFrame.text().trim();
            // A recognized heartbeat ends processing here and skips both the activity update below
            // and the dispatcher.
            if (heartbeatManager.handleHeartbeat(ctx, text)) {
                // SimpleChannelInboundHandler releases the frame once channelRead0 returns, on
                // this path and after dispatchMessage alike, so a frame kept past this call has to
                // be retained by whoever keeps it.
                return; // 心跳消息已处理，直接返回
            }
            // 非心跳消息，更新活跃时间
            heartbeatManager.onMessageReceived(ctx.channel());
        }

        // 第2步：消息分发交给 dispatcher
        dispatcher.dispatchMessage(ctx, msg);
    }


    /**
     * 处理通道异常情况
     * <p>
     * 委托给 ConnectionLifecycleHandler 进行处理
     *
     * @param ctx   客户端通道上下文
     * @param cause 异常对象
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The lifecycle handler runs first, then the channel leaves channelMap; super is not
        // called, so the exception is not passed further down the pipeline.
        connectionHandler.onExceptionCaught(ctx, cause);
        channelMap.remove(ctx.channel());
    }

    /**
     * 处理通道断开连接事件
     * <p>
     * 委托给 ConnectionLifecycleHandler 处理资源清理，
     * 并移除 MQTT 订阅、失效会话、清理 channelMap 本地映射关系
     *
     * @param ctx 客户端通道上下文
     * @throws Exception 处理异常
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Cleanup order: lifecycle handler, then MQTT subscriber, then session, then channelMap,
        // and finally super.
        connectionHandler.onChannelInactive(ctx);

        // 清理 MQTT 设备订阅者
        try {
            // Errors here are logged and absorbed so that session invalidation and map removal
            // below still run.
            mqttGateway.removeSubscriber(ctx.channel());
        } catch (Exception e) {
            logger.warn("移除 MQTT 设备订阅者失败: {}", ctx.channel(), e);
        }

        // 失效会话，防止后续消息使用过期会话
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        if (session != null) {
            // The session is marked invalid before it leaves the manager, so code that already
            // holds a reference to it can see it is stale.
            session.invalidate();  // 标记会话失效
            ClientSessionManager.removeSession(ctx.channel());
            logger.info("🔒 Session invalidated for channel: {}", ctx.channel());
        }

        channelMap.remove(ctx.channel());
        // Passes the event on so later handlers also see the disconnect.
        super.channelInactive(ctx);
    }

    /**
     * 处理空闲状态事件（心跳/超时）
     * <p>
     * 由 HeartbeatManager 判断是否需要关闭连接
     *
     * @param ctx   客户端通道上下文
     * @param event 空闲事件
     */
    private void handleIdleStateEvent(ChannelHandlerContext ctx, IdleStateEvent event) {
        // The heartbeat manager decides from the idle event whether to drop the peer; closing the
        // channel then leads Netty to call channelInactive, which runs the cleanup above.
        if (heartbeatManager.handleIdleStateEvent(ctx, event)) {
            ctx.close(); // 关闭连接
        }
    }

    /**
     * 处理通道进入活跃状态事件（客户端成功连接）
     * <p>
     * 委托给 ConnectionLifecycleHandler 进行初始化
     *
     * @param ctx 客户端通道上下文
     * @throws Exception 处理异常
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Setup runs before the channel joins channelMap, so per-channel pushes in onResponse and
        // streamCanceled reach it only after setup.
        connectionHandler.onChannelActive(ctx);
        // The empty string is a placeholder; only the key matters.
        channelMap.put(ctx.channel(), "");
        super.channelActive(ctx);
    }

    /**
     * 广播后端消息
     * @param messageType 消息类型
     * @param message     消息内容
     */
    @Override
    public void onMessage(MessageType messageType, String message) {
        // Backend messages go straight to the broadcast handler with no filtering here.
        statusBroadcastHandler.broadcastMessage(messageType, message);
    }

    /**
     * 监听控制器事件（如状态变化/文件流状态变化）
     * <p>
     * 根据事件类型调用对应的处理方法，然后广播控制器当前状态
     */
    @Override
    public void onCNCEvent(CNCEvent evt) {
        // 事件路由：根据事件类型调用对应的处理方法
        if (evt instanceof FileStateEvent) {
            // 文件状态事件：通知文件执行 状态变化
            handleFileStateEvent((FileStateEvent) evt);
        } else if (evt instanceof ControllerStateEvent) {
            // 控制器状态事件：通知机床状态上报
            handleControllerStateEvent((ControllerStateEvent) evt);
        }
        // 广播控制器当前状态给所有客户端
        if (backendAPI.getController() != null
                && backendAPI.getController().getControllerStatus() != null) {
            // Runs after every event, including types matched by neither branch above, whenever
            // the backend has a controller with a status; with no controller or no status yet, no
            // status update is sent.
            statusBroadcastHandler.updateControllerStatus(backendAPI.getController().getControllerStatus());
        }
    }

    /**
     * 处理文件流事件
     * <p>
     * 当文件进入流式传输状态（RUNNING 或 PAUSED）时，广播事件给所有客户端
     * </p>
     *
     * @param evt 文件状态事件
     */
    private void handleFileStateEvent(FileStateEvent evt) {
        // Both start null and are set only for the two streaming states, so any other file state
        // leaves code null and sends nothing.
        DriverMessageCode code = null;
        String state = null;

        // 根据文件状态确定事件代码和状态字符串
        if (evt.getFileState() == FileState.FILE_STREAMING) {
            // Example: FILE_STREAMING sends CARVE_STREAM_STATE with CODE_22050006 and data
            // {"state":"RUNNING"}.
            code = DriverMessageCode.CODE_22050006;  // 传输开始
            state = "RUNNING";                       // 正在执行
        } else if (evt.getFileState() == FileState.FILE_STREAM_PAUSED) {
            // FILE_STREAM_PAUSED gives state PAUSED with CODE_22050007 through the same broadcast
            // below.
            code = DriverMessageCode.CODE_22050007; // 传输暂停
            state = "PAUSED";                       // 已暂停
        }

        // 只有当code不为null时才发送事件
        if (code != null) {
            // The event goes to all clients at once through the context, unlike onResponse, which
            // writes to each channel in channelMap separately.
            ObjectNode data = objectMapper.createObjectNode();
            data.put("state", state);
            context.broadcastToAll(
                    ResponseBuilder.event(ResponseBuilder.MessageType.CARVE_STREAM_STATE, code, data).toString()
            );
        }
    }

    /**
     * 处理控制器状态事件
     * <p>
     * 当控制器状态变化时，广播状态给客户端
     * </p>
     *
     * @param evt 控制器状态事件
     */
    private void handleControllerStateEvent(ControllerStateEvent evt) {
        // Every controller state event is broadcast, whatever the state; the payload carries the
        // state's getValue(), not its enum name.
        ObjectNode data = objectMapper.createObjectNode();
        data.put("state", evt.getState().getValue());
        context.broadcastToAll(
                ResponseBuilder.event(ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE, DriverMessageCode.CODE_22050008, data).toString()
        );
    }

    /**
     * 向所有活跃WebSocket客户端广播消息
     * <p>
     * 委托给 WebSocketContext 的统一广播方法
     *
     * @param message JSON格式的消息字符串
     */
    private void broadcastToAllClients(String message) {
        // Thin wrapper used by onCommandComplete, onCommandError and onConnectionLost.
        context.broadcastToAll(message);
    }

    /**
     * 控制状态变化监听方法
     *
     * @param state the new control state
     */
    @Override
    public void controlStateChange(ControlState state) {
    }

    /**
     * 文件流传输完成监听方法
     * <p>
     * 委托给 FileStreamHandler.onFileStreamComplete() 处理
     *
     * @param filename 完成传输的文件名
     * @param success  传输是否成功
     */
    @Override
    public void fileStreamComplete(String filename, boolean success) {
        // Both completion callbacks end here, so the file stream handler has one entry point
        // whichever listener interface the backend calls.
        fileStreamHandler.onFileStreamComplete(filename, success);
    }

    /**
     * Delegates to fileStreamComplete.
     */
    @Override
    public void onFileStreamComplete(Boolean success, String filename) {
        // Swaps the argument order; success is unboxed on this call, so it must not be null.
        fileStreamComplete(filename, success);
    }

    /**
     * 文件流传输过程中出现错误监听方法
     * <p>
     * 委托给 FileStreamHandler.onFileStreamError() 处理
     *
     * @param filename 出现错误的文件名
     * @param message  错误信息
     */
    @Override
    public void fileStreamError(String filename, Object message) {
        // The message is passed through unchanged as an Object.
        fileStreamHandler.onFileStreamError(filename, message);
    }

    /**
     * 命令跳过监听方法
     *
     * @param instruction the G-code instruction that was skipped
     */
    @Override
    public void commandSkipped(GCodeInstruction instruction) {
    }

    /**
     * 命令发送成功监听方法
     * <p>
     * 记录命令发送位置，然后广播命令发送事件
     * </p>
     *
     * @param command 已发送指令的信息
     */
    @Override
    public void commandSent(GCodeInstruction command) {
        // 记录命令发送位置并更新坐标
        positionTracker.recordCommandSent(command);

        // 通过 StatusBroadcastHandler 广播命令发送事件
        statusBroadcastHandler.broadcastCommandSent(command);
    }

    /**
     * 命令执行完成监听方法
     * <p>
     * 先记录当前命令的执行位置，然后更新进度并广播
     * </p>
     *
     * @param command 已完成指令的信息
     */
    @Override
    public void commandComplete(GCodeInstruction command) {
        // 记录命令执行位置并更新坐标
        command = positionTracker.recordCommandComplete(command);

        // 委托 VideoHandler 更新雕刻进度
        videoHandler.updateProgress(backendAPI.getNumCompletedRows());

        // 通过 StatusBroadcastHandler 广播命令完成事件
        statusBroadcastHandler.broadcastCommandComplete(command);
    }

    /**
     * 命令执行错误监听方法
     * <p>
     * 先记录当前命令执行错误位置，然后推送
     * </p>
     *
     * @param command 引起错误的指令信息
     * @param message 返回的错误信息
     */
    @Override
    public void commandError(GCodeInstruction command, String message) {
        // 记录命令执行错误位置并更新坐标
        command = positionTracker.recordCommandError(command, message);

        // 通过 StatusBroadcastHandler 广播命令错误事件
        statusBroadcastHandler.broadcastCommandError(command, message);
    }

    /**
     * 命令注释监听方法
     *
     * @param comment G-code instruction comment
     */
    @Override
    public void commandComment(String comment) {
    }


    /**
     * This and onMachineStateChanged both feed processStatusString, so status text from either
     * listener interface is handled the same way.
     */
    @Override
    public void statusStringListener(ControllerStatus status, String statusString) {
        statusBroadcastHandler.processStatusString(status, statusString);
    }

    /**
     * 流传输取消监听方法
     * <p>
     * 当流传输被取消时调用，停止所有通道上的进度更新任务
     * </p>
     */
    @Override
    public void streamCanceled() {
        // Stops progress updates on every channel currently in channelMap, not only the one that
        // started the stream; channels already removed on disconnect or error are skipped.
        for (Channel channel : channelMap.keySet()) {
            statusMonitorService.stopProgressUpdates(channel);
        }
    }

    /**
     * 状态字符串(WebSocket协议)，忽略
     *
     * @param response 状态字符串
     */
    @Override
    public void statusStringForWS(String response) {
    }


    /**
     * 可忽略
     *
     * @param alarm Alarm that actually occurred
     */
    @Override
    public void receivedAlarm(Alarm alarm) {
    }

    /**
     * 可忽略
     *
     * @param error 错误信息
     */
    @Override
    public void onFileStreamError(String error) {
    }

    /**
     * 可忽略
     *
     * @param command Command that was sent
     */
    @Override
    public void onCommandSent(String command) {
    }

    /**
     * 机床执行命令完成/成功
     * <p>
     * 广播命令完成事件给所有客户端
     * </p>
     *
     * @param command  Command that was sent
     * @param response Response from a controller
     */
    @Override
    public void onCommandComplete(String command, String response) {
        // Builds a fresh instruction from the raw command text, marked ok with the controller
        // response attached; none of the position-tracker data that commandComplete records is
        // included.
        GCodeInstruction instruction = new GCodeInstruction(command);
        instruction.setResponse(response);
        instruction.setOk(true);
        try {
            // Serialized once; the same string is broadcast to every client.
            String res = objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                            ResponseBuilder.MessageType.MACHINE_COMMAND_COMPLETE,
                            DriverMessageCode.CODE_22000002,
                            Map.of("command", instruction)
                    )
            );
            logger.info("onCommandComplete: {}", res);
            broadcastToAllClients(res);
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown unchecked to the caller of this listener and
            // nothing is broadcast.
            throw new RuntimeException(e);
        }
    }

    /**
     * 机床执行命令失败/错误
     * <p>
     * 广播命令错误事件给所有客户端
     * </p>
     *
     * @param command Command that caused an error
     * @param error   Error message from a controller
     */
    @Override
    public void onCommandError(String command, String error) {
        // Same shape as onCommandComplete but with ok set to false and the error as the response;
        // the error text is also sent separately as rawMessage.
        GCodeInstruction instruction = new GCodeInstruction(command);
        instruction.setResponse(error);
        instruction.setOk(false);
        try {
            // Map.of rejects null values, so error must be non-null, or a NullPointerException
            // escapes before anything is broadcast.
            String res = objectMapper.writeValueAsString(
                    ResponseBuilder.error(
                            ResponseBuilder.MessageType.MACHINE_COMMAND_ERROR,
                            DriverMessageCode.CODE_22030001,
                            Map.of(
                                    "command", instruction,
                                    "rawMessage", error
                            )
                    )
            );
            logger.info("onCommandError: {}", res);
            broadcastToAllClients(res);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 机床状态变化响应
     *
     * @param newState New machine state
     * @param response 原始响应
     */
    @Override
    public void onMachineStateChanged(ControllerStatus newState, String response) {
        // Forwards to the same status processing as statusStringListener.
        statusBroadcastHandler.processStatusString(newState, response);
    }

    /**
     * 机床响应，按消息类型推送给各客户端
     *
     * @param messageType 消息类型
     * @param response    机床响应
     */
    @Override
    public void onResponse(MessageType messageType, String response) {
        // One payload node holding the raw response is built and reused for every channel; only
        // the wrapper type and code depend on the message type.
        ObjectNode data = objectMapper.createObjectNode();
        data.put("rawMessage", response);
        // Each channel is handled inside its own try, so a failure on one channel is logged and
        // the loop continues with the rest.
        for (Channel channel : channelMap.keySet()) {
            try {
                // VERBOSE goes only to channels whose session opted in, and && means the session
                // is looked up only for VERBOSE; a null session here throws, and the catch below
                // skips that channel.
                if (messageType == MessageType.VERBOSE && ClientSessionManager.getSession(channel).isVerboseMessages()) {
                    channel.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                            ResponseBuilder.event(ResponseBuilder.MessageType.MACHINE_MESSAGE_VERBOSE, DriverMessageCode.CODE_22050009, data)
                    )));
                } else if (messageType == MessageType.INFO) {
                    // INFO, ALARM and ERROR go to every tracked channel; any other message type,
                    // or VERBOSE without opt-in, sends nothing.
                    channel.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                            ResponseBuilder.event(ResponseBuilder.MessageType.MACHINE_MESSAGE_INFO, DriverMessageCode.CODE_22050010, data)
                    )));
                } else if (messageType == MessageType.ALARM) {
                    channel.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                            ResponseBuilder.event(ResponseBuilder.MessageType.MACHINE_MESSAGE_ALARM, DriverMessageCode.CODE_22050011, data)
                    )));
                } else if (messageType == MessageType.ERROR) {
                    channel.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                            ResponseBuilder.event(ResponseBuilder.MessageType.MACHINE_MESSAGE_ERROR, DriverMessageCode.CODE_22050012, data)
                    )));
                }
            } catch (Exception e) {
                logger.error("Failed to send message to client", e);
            }
        }
    }


    /**
     * 机床配置响应，可忽略
     *
     * @param response 机床配置响应
     */
    @Override
    public void onMachineConfigResponse(String response) {
    }

    /**
     * 连接丢失
     *
     * @param reason 丢失原因
     */
    @Override
    public void onConnectionLost(String reason) {
        logger.warn("Connection lost: {}", reason);
        try {
            ObjectNode data = objectMapper.createObjectNode();
            // 连接丢失
            data.put("state", ControllerState.DISCONNECTED.toString());
            // Clients receive DEVICE_STATUS_CHANGE with CODE_22050002 and the toString() of
            // DISCONNECTED; the reason text is only logged, not sent.
            broadcastToAllClients(objectMapper.writeValueAsString(
                    ResponseBuilder.event(ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE, DriverMessageCode.CODE_22050002, data)
            ));
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取自动调平协调器实例
     *
     * @return AutoLevelingCoordinator 实例
     */
    public AutoLevelingCoordinator getAutoLevelingCoordinator() {
        // Returns the injected instance, the same one whose identity hash the constructor logged.
        return autoLevelingCoordinator;
    }
}
