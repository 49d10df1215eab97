/*
 * Turns WebSocket requests from a Netty channel into machine actions over the link chosen per
 * client session: a serial backend (connection type 1), a TCP socket controller (type 2) or an
 * MQTT gateway to a screen device (type 3). Public handlers look up the session in
 * ClientSessionManager. MQTT sessions go to gateway commands; the rest go to a strategy from
 * DeviceControlStrategyFactory, behind connection, state and pending-command guards. Replies go
 * back on the same channel as JSON built with one shared ObjectMapper. Long sequences such as
 * probing, tool setting, tool changes, homing, LAN scans and MQTT carving run on background pools
 * and reply when they finish.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fazecast.jSerialComm.SerialPort;
import com.lanverio.core.controller.GRBLController;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.JogModel;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;
import com.lanverio.core.timer.WorkZeroManager;
import com.lanverio.core.uitils.CommandPositionTracker;
import com.lanverio.core.uitils.MachineConfigManager;
import com.lanverio.core.uitils.ProbeResultParser;
import com.lanverio.core.uitils.ThreadPoolManager;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.ConnectionResult;
import com.lanverio.driver.websocket.model.TaskSession;
import com.lanverio.driver.websocket.mqtt.MqttDeviceGateway;
import com.lanverio.driver.websocket.mqtt.PendingCommand;
import com.lanverio.driver.websocket.service.stl.AutoLevelingCoordinator;
import com.lanverio.driver.websocket.strategy.DeviceControlStrategyFactory;
import com.lanverio.driver.websocket.strategy.IDeviceControlStrategy;
import com.lanverio.driver.websocket.test.SocketCNCController;
import com.lanverio.driver.websocket.test2.GCodeExecutionListener;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.ResponseUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device Control Service
 *
 * <p>Handles device control requests from WebSocket clients over serial, socket (WiFi) and MQTT connections.
 */
public class DeviceControlService implements GCodeExecutionListener {

    private static final Logger logger = LoggerFactory.getLogger(DeviceControlService.class);
    /**
     * Timeout passed with the prepare request in handleMqttCarve, during which the screen device
     * downloads and verifies the G-code; 120_000 ms is two minutes.
     */
    private static final long MQTT_GCODE_DOWNLOAD_TIMEOUT_MS = 120_000;
    /**
     * Timeout passed with the confirm request that starts the carve after a positive prepare ack;
     * 40_000 ms is forty seconds.
     */
    private static final long MQTT_GCODE_START_TIMEOUT_MS = 40_000;
    /**
     * One mapper serves every handler and every background thread in this class. Jackson's
     * ObjectMapper may be shared across threads once configured, and the factory below configures
     * it once, during class initialization.
     */
    private static final ObjectMapper objectMapper = createConfiguredObjectMapper();
    private static ObjectMapper createConfiguredObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();

        // 注册 Java 8 时间模块
        mapper.registerModule(new JavaTimeModule());

        // 禁用时间戳格式，使用 ISO-8601 字符串
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        return mapper;
    }
    

    /**
     * Serial-side backend. Connection state, controller status, machine position, single commands
     * and batch G-code execution all go through it.
     */
    private final IBackendAPI backendAPI;
    private final StatusMonitorService statusMonitorService;
    /**
     * TCP controller used when a session's connection type is 2. The WiFi connect, disconnect,
     * send, status and auto-connect handlers also drive it directly.
     */
    private final SocketCNCController socketCNCController;
    private final AutoLevelingCoordinator autoLevelingCoordinator;
    /**
     * May be null. isMqttSession and requireAllowedMqttDevice test for null or disabled before the
     * MQTT paths touch it.
     */
    private final MqttDeviceGateway mqttGateway;
    /**
     * Uploads the chosen carve file and builds the manifest that the screen device downloads in
     * handleMqttCarve.
     */
    private final GcodeReadyPublisher gcodeReadyPublisher;

    /**
     * Public constructor. It creates a new GcodeReadyPublisher and delegates to the
     * package-private constructor.
     */
    public DeviceControlService(IBackendAPI backendAPI, StatusMonitorService statusMonitorService,
                                SocketCNCController socketCNCController, AutoLevelingCoordinator autoLevelingCoordinator,
                                MqttDeviceGateway mqttGateway) {
        this(backendAPI, statusMonitorService, socketCNCController, autoLevelingCoordinator, mqttGateway,
                new GcodeReadyPublisher());
    }

    /**
     * Package-private, so code in the same package can supply its own GcodeReadyPublisher. Every
     * dependency is stored as given, with no null checks.
     */
    DeviceControlService(IBackendAPI backendAPI, StatusMonitorService statusMonitorService,
                         SocketCNCController socketCNCController, AutoLevelingCoordinator autoLevelingCoordinator,
                         MqttDeviceGateway mqttGateway, GcodeReadyPublisher gcodeReadyPublisher) {
        this.backendAPI = backendAPI;
        this.statusMonitorService = statusMonitorService;
        this.socketCNCController = socketCNCController;
        this.autoLevelingCoordinator = autoLevelingCoordinator;
        this.mqttGateway = mqttGateway;
        this.gcodeReadyPublisher = gcodeReadyPublisher;
    }

    /**
     * 处理取消探测测试请求
     */
    public void cancelProbeTest(ChannelHandlerContext ctx, JsonNode data) {
        // Only raises the cancel flag on the shared coordinator and sends no reply. The identity
        // hash in the log shows which coordinator instance received the request.
        logger.info("🛑 收到取消探测测试请求");

        // 使用共享的 AutoLevelingCoordinator 实例
        logger.info("使用的 AutoLevelingCoordinator 实例: {}",
            Integer.toHexString(System.identityHashCode(autoLevelingCoordinator)));

        // 设置取消标志
        autoLevelingCoordinator.cancelProbe();
    }

    /**
     * Starts a fixed 7 by 3 probe grid on the computation pool and replies twice. A start
     * acknowledgement (CODE_21200001) is written as soon as the task is queued. Later comes either
     * the list of probed positions (CODE_21200002) or an error (CODE_21230001). The request data
     * is never read; every parameter is fixed in this method.
     */
    public void handleProbeTest(ChannelHandlerContext ctx, JsonNode data) {
        try {
            logger.info("PROBE.TEST.OPERATION");

            // 探测参数
            int rows = 7;
            int cols = 3;
            // 7 rows by 3 columns at 5 mm spacing gives 21 probe points. Each row covers 10 mm in
            // Y (2 steps of 5), and the grid covers 30 mm in X (6 row steps of 5).
            int interval = 5;

            // 使用计算线程池异步执行探测操作
            ThreadPoolManager.submitComputationTask(() -> {
                try {
                    // The safe height 5.8 and depth -30 are doubles, so string concatenation
                    // produces "G0 Z5.8" and "G38.2Z-30.0F100", each with a decimal part.
                    List<Position> positions = executeProbeTest(rows, cols, interval, 5.8, -30);

                    // Each position also goes to standard output as JSON, besides being sent in
                    // the response.
                    positions.forEach(position -> {
                        System.out.println(position.toJson());
                    });

                    ObjectNode responseData = objectMapper.createObjectNode();
                    responseData.set("positions", objectMapper.valueToTree(positions));

                    ctx.writeAndFlush(new TextWebSocketFrame(
                        objectMapper.writeValueAsString(
                            ResponseBuilder.success(
                                ResponseBuilder.MessageType.PROBE_TEST,
                                DriverMessageCode.CODE_21200002,
                                responseData)
                        )
                    ));
                } catch (Exception e) {
                    // Every failure inside the task gets the same error code, including a
                    // cancellation thrown as InterruptedException by executeProbeTest. The nested
                    // try is needed because writeValueAsString can itself throw
                    // JsonProcessingException.
                    logger.error("PROBE.TEST.FAILED", e);
                    try {
                        ctx.writeAndFlush(new TextWebSocketFrame(
                            objectMapper.writeValueAsString(
                                ResponseBuilder.error(
                                    ResponseBuilder.MessageType.PROBE_TEST,
                                    DriverMessageCode.CODE_21230001)
                            )
                        ));
                    } catch (JsonProcessingException ex) {
                        logger.error("Failed to send error response", ex);
                    }
                }
            });

            // 发送开始确认
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.PROBE_TEST,
                        DriverMessageCode.CODE_21200001)
                )
            ));

        } catch (Exception e) {
            // Reached only when queueing the task or writing the start acknowledgement fails.
            // Errors from the probing itself are answered inside the task.
            logger.error("PROBE.TEST.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_21230001, ResponseBuilder.MessageType.PROBE_TEST);
        }
    }

    /**
     * 执行探测测试
     */
    private List<Position> executeProbeTest(int rows, int cols, int interval, double safeHeight, double probeDepth) throws Exception {
        // Probes each point with one batch: millimetres and incremental mode, a fast probe down by
        // probeDepth at 100 mm/min, a 1 mm back-off, then a slow 2 mm probe at 10 mm/min. It then
        // waits for the position the tracker records when the slow probe completes. No G90 is sent
        // in this method, so the later G0 moves run in the incremental mode set by G91 and are
        // relative to the current point.
        List<Position> testPositions = new java.util.ArrayList<>();
        // cancelProbeTest raises ProbeService's flag; it is checked before each point
        ProbeService probeService = com.lanverio.core.ioc.ServiceRegistry.getInstance().get(ProbeService.class);
        // Clears any earlier cancel request, so an old cancellation does not stop this run at its
        // first point.
        probeService.resetCancel();

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Cancellation is seen only between points; a batch already sent to the controller
                // runs to its end first.
                if (probeService.isCancelled()) {
                    throw new InterruptedException("Probe test cancelled");
                }
                // 创建探测命令
                Object holder = new Object();
                // One holder tags all four instructions of this point. The slow probe is kept in a
                // variable so its id can key the tracker wait, which makes the wait follow the
                // last instruction of the batch.
                GCodeInstruction prbCommand = new GCodeInstruction("G38.2Z-2F10", holder);

                // The fast probe depth comes from probeDepth, while the slow probe is always 2 mm
                // at 10 mm/min.
                backendAPI.executeOnBatch(Arrays.asList(
                    new GCodeInstruction("G21G91", holder),
                    new GCodeInstruction(("G38.2Z" + probeDepth) + "F100", holder),
                    new GCodeInstruction("G0Z1", holder),
                    prbCommand
                ));

                // 等待探测完成
                Position probePosition = positionTracker.waitForPositionAtCommandCompletion(prbCommand.getId());

                logger.info("Position at probe completion: {}", probePosition.toJson());

                // Positions are collected in visiting order: row by row, and within a row from
                // column 0 to cols-1.
                testPositions.add(probePosition);

                // 抬刀到安全高度
                backendAPI.sendGcodeCommand("G0 Z" + safeHeight);

                // 移动到下一个点位
                if (j < cols - 1) {
                    // No Y step follows the last column of a row; the end of the row instead moves
                    // back by -interval*(cols-1).
                    backendAPI.sendGcodeCommand("G0 Y" + interval);
                }
            }

            // 完成一行后，移动到下一行起点
            backendAPI.sendGcodeCommand("G0 Z3.8");
            // After each row the head goes to Z3.8. Except after the last row, it then steps back
            // in Y and forward in X.
            if (i < rows - 1) {
                // -interval*(cols-1) is int arithmetic, so it prints without a decimal point. With
                // interval 5 and 3 columns this sends "G0 Y-10", then "G0 X5".
                backendAPI.sendGcodeCommand("G0 Y" + (-interval * (cols - 1)));
                backendAPI.sendGcodeCommand("G0 X" + interval);
            }
        }


        return testPositions;
    }

    // 使用统一的位置跟踪器，确保命令完成时的位置与探测完成时的位置一致
    private final CommandPositionTracker positionTracker = CommandPositionTracker.getInstance();

    // ===== 坐标边界与JOG_TO_POSITION常量 =====
    // 机器最小坐标（毫米）
    private static final double MIN_COORD_MM = 0.0;
    // 机器X轴最大坐标（毫米）
    private static final double MAX_X_MM = 300.0;
    // 机器Y轴最大坐标（毫米）
    private static final double MAX_Y_MM = 180.0;
    // 默认进给率（毫米/分钟）
    private static final int DEFAULT_JOG_TO_POSITION_FEED_RATE = 2000;
    /**
     * Jog-to-position feed is validated, not clamped: a rounded feed outside 100..5000 mm/min is
     * rejected with CODE_21110008.
     */
    private static final int MIN_JOG_TO_POSITION_FEED_RATE = 100;
    private static final int MAX_JOG_TO_POSITION_FEED_RATE = 5000;
    /**
     * How long handleHome waits for the controller to report ready after the soft reset that comes
     * before homing. The wait polls every 20 ms, so this allows about 250 checks.
     */
    private static final long HOME_SOFT_RESET_READY_TIMEOUT_MS = 5000L;

    // 对刀块厚度（毫米）
    private static final double PROBE_BLOCK_THICKNESS = 40.0;
    // 工件厚度（毫米）
    private static final double WORKPIECE_THICKNESS = 20.0;

    /**
     * 处理自动对刀请求（半自动雕刻）
     * 流程：
     * 1. 记录当前位置作为起始位置（需要用户先手动设置过）
     * 2. 移动到对刀块上方
     * 3. 执行探测，记录探测到的机器Z坐标
     * 4. 移动到起始位置（X, Y），Z = probeZ - (toolSettingBlock - workpiece)
     * 5. 设置该位置为工作坐标系原点 G92 X0 Y0 Z0
     *
     * @param ctx 通道上下文
     * @param params 请求参数（包含对刀块起始位置 X, Y, 安全高度）
     */
    public void handleAutoToolSetting(ChannelHandlerContext ctx, JsonNode params) {
        // Runs the whole sequence through runAsync with no executor, so on the common
        // ForkJoinPool. The Netty thread returns at once, and every outcome, validation errors
        // included, is reported from the background thread. Each G-code step waits on the tracker
        // for its instruction id before the next step is queued.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                logger.info("========== 开始自动对刀（半自动雕刻）==========");

                // 1. 解析参数
                if (!params.has("x") || !params.has("y") || !params.has("safeHeight")) {
                    // x, y and safeHeight must all be present; a missing one is answered and ends
                    // the run before anything is sent to the machine.
                    ResponseUtils.sendErrorResponse(ctx, "Missing required parameters: x, y, safeHeight",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL);
                    return;
                }

                double toolSettingX = params.get("x").asDouble();
                double toolSettingY = params.get("y").asDouble();
                double safeHeight = params.get("safeHeight").asDouble();
                // The block and workpiece thicknesses are fixed constants (40 mm and 20 mm), not
                // request parameters.
                double probeBlockThickness = PROBE_BLOCK_THICKNESS;
                double workpieceThickness = WORKPIECE_THICKNESS;

                logger.info("参数: 对刀块位置=({}, {}), 安全高度={}, 对刀块厚度={}, 工件厚度={}",
                    toolSettingX, toolSettingY, safeHeight, probeBlockThickness, workpieceThickness);

                if (!backendAPI.isConnected()) {
                    ResponseUtils.sendErrorResponse(ctx, "Device not connected",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL);
                    return;
                }

                ControllerStatus status = backendAPI.getController().getControllerStatus();
                // A null status does not stop the run; only a known state other than IDLE does.
                if (status != null && status.getState() != ControllerState.IDLE) {
                    ResponseUtils.sendErrorResponse(ctx, "Device is not in IDLE state, current state: " + status.getState(),
                        ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL);
                    return;
                }

                // 2. 获取或记录当前位置作为起始位置
                ClientSession session = ClientSessionManager.getSession(ctx.channel());
                double startX, startY;
                boolean isNewPosition;

                Object holder = new Object();

                // The start XY is remembered per session. The first call stores the current
                // machine XY (Z saved as 0.0), and later calls reuse it until
                // handleClearStartPosition removes it. Which case applied is returned as
                // isNewPosition.
                if (session.hasSemiAutoStartPosition()) {
                    // 使用已保存的起始位置
                    Position savedPos = session.getSemiAutoStartPosition();
                    startX = savedPos.getX();
                    startY = savedPos.getY();
                    isNewPosition = false;
                    logger.info("Step 1: 使用已保存的起始位置: X={}, Y={}", startX, startY);
                } else {
                    // 第一次调用，记录当前位置
                    Position currentPos = backendAPI.getMachinePosition();
                    // Without a machine position nothing is stored, so the next call will try
                    // again to record one.
                    if (currentPos == null) {
                        ResponseUtils.sendErrorResponse(ctx, "Cannot get machine position",
                            ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL);
                        return;
                    }

                    startX = currentPos.getX();
                    startY = currentPos.getY();
                    isNewPosition = true;
                    session.setSemiAutoStartPosition(new Position(startX, startY, 0.0));
                    logger.info("Step 1: 记录新的起始位置: X={}, Y={}", startX, startY);
                }

                // 3. 抬起Z轴
                logger.info("Step 2: 抬起Z轴");
                // G53 makes this single move use machine coordinates, so Z0 is the machine's Z
                // origin whatever G92 offset an earlier run left behind.
                GCodeInstruction moveToSafeHeight = new GCodeInstruction("G53 G0 Z0", holder);
                backendAPI.executeOnBatch(java.util.List.of(moveToSafeHeight));
                positionTracker.waitForPositionAtCommandCompletion(moveToSafeHeight.getId());

                // 4. 移动到对刀块起始位置
                logger.info("Step 3: 移动到对刀块位置: X={}, Y={}", toolSettingX, toolSettingY);
                // %.3f writes three decimals; for example X 12.5 and Y 7 become "G53 G0 X12.500
                // Y7.000".
                GCodeInstruction moveToToolSetting = new GCodeInstruction(
                    String.format("G53 G0 X%.3f Y%.3f", toolSettingX, toolSettingY), holder);
                backendAPI.executeOnBatch(java.util.List.of(moveToToolSetting));
                positionTracker.waitForPositionAtCommandCompletion(moveToToolSetting.getId());

                // 5. 执行探测
                logger.info("Step 4: 执行探测");
                GRBLController controller = (GRBLController) backendAPI.getController();
                // Clears any earlier probe reply before the batch is queued, so the wait below is
                // not satisfied by a reply left over from an earlier probe.
                controller.clearProbeResponse();

                // G38.2 Z轴 -100mm 下降
                GCodeInstruction metricUnits = new GCodeInstruction("G21", holder);
                GCodeInstruction incrementalMode = new GCodeInstruction("G91", holder);
                GCodeInstruction       fastProbe = new GCodeInstruction("G38.2 Z-100 F100", holder);
                GCodeInstruction       up = new GCodeInstruction("G0 Z1", holder);
                GCodeInstruction       slowProbe = new GCodeInstruction("G38.2 Z-2 F10", holder);
                GCodeInstruction       g90Back = new GCodeInstruction("G90", holder);
                // Same two-stage probe as the grid test, with a fixed fast depth of up to 100 mm.
                // The trailing G90 returns the controller to absolute mode, and the tracker wait
                // is keyed to that G90, so it ends after the whole batch.
                backendAPI.executeOnBatch(List.of(metricUnits,incrementalMode,fastProbe,up,slowProbe,g90Back));
                positionTracker.waitForPositionAtCommandCompletion(g90Back.getId());

                // 等待探测响应
                logger.info("等待PRB响应...");
                // The reply text goes through ProbeResultParser, and only its Z is used, as the
                // machine Z where the tool touched the block.
                String prbResponse = controller.waitForProbeResponse();
                logger.info("PRB响应: {}", prbResponse);

                // 解析探测结果
                com.lanverio.core.model.Position probePos = ProbeResultParser.parseProbeResponse(prbResponse);
                double probeZ = probePos.getZ();

                // 6. 计算起始Z：探测到的Z - (对刀块厚度 - 工件厚度)
                double heightDiff = probeBlockThickness - workpieceThickness;
                // Worked example: a touch at Z -60.0 with a 40 mm block and a 20 mm workpiece
                // gives heightDiff 20 and startZ -80.0, 20 mm below the touch point.
                double startZ = probeZ - heightDiff;

                logger.info("Step 5: 计算起始Z: probeZ({}) - heightDiff({}) = startZ({})",
                    probeZ, heightDiff, startZ);

                // 7. 移动到记录的起始位置
                logger.info("Step 6: 移动到起始位置: X={}, Y={}, Z={}", startX, startY, startZ);

                // 先抬起Z轴
                GCodeInstruction Lift = new GCodeInstruction("G53 G0 Z0", holder);
                // Z goes to machine Z0 first, then the head moves in XY, then Z is lowered, so the
                // tool crosses the table only at the top of its travel.
                backendAPI.executeOnBatch(List.of(Lift));
                positionTracker.waitForPositionAtCommandCompletion(Lift.getId());

                // 移动到XY
                GCodeInstruction moveXY = new GCodeInstruction(
                    String.format("G53 G0 X%.3f Y%.3f", startX, startY), holder);
                backendAPI.executeOnBatch(List.of(moveXY));
                positionTracker.waitForPositionAtCommandCompletion(moveXY.getId());

                // 移动到起始Z
                GCodeInstruction downZ = new GCodeInstruction(
                    String.format("G53 G0 Z%.3f", startZ), holder);
                backendAPI.executeOnBatch(List.of(downZ));
                positionTracker.waitForPositionAtCommandCompletion(downZ.getId());

                // 8. 设置工作坐标系原点 G92 X0 Y0 Z0
                logger.info("Step 7: 设置工作坐标系 G92 X0 Y0 Z0");
                // G92 with zeros makes the current point the work origin, so the stored start XY
                // at startZ becomes X0 Y0 Z0 for later jobs.
                GCodeInstruction setOrigin = new GCodeInstruction("G92 X0 Y0 Z0", holder);
                backendAPI.executeOnBatch(java.util.List.of(setOrigin));
                positionTracker.waitForPositionAtCommandCompletion(setOrigin.getId());

                logger.info("========== 自动对刀完成 ==========");

                // 返回成功响应
                ObjectNode responseData = objectMapper.createObjectNode();
                responseData.put("startX", startX);
                responseData.put("startY", startY);
                responseData.put("startZ", startZ);
                responseData.put("probeZ", probeZ);
                responseData.put("heightDiff", heightDiff);
                responseData.put("isNewPosition", isNewPosition);

                ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(
                        ResponseBuilder.success(
                            ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL,
                            DriverMessageCode.CODE_21200003,
                            responseData)
                    )
                ));

            } catch (InterruptedException e) {
                // Any InterruptedException from the waits is reported to the client as a probe
                // timeout, with a checklist of placement and wiring checks.
                logger.error("自动对刀超时", e);
                ResponseUtils.sendErrorResponse(ctx, "Probe timeout. Please check: 1. Probe block is correctly placed 2. Probe is connected 3. Z axis is above probe block",
                    ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL);
            } catch (IllegalArgumentException e) {
                // IllegalArgumentException gets its own message prefix; every other exception goes
                // to the generic handler below.
                logger.error("探测失败", e);
                ResponseUtils.sendErrorResponse(ctx, "Probe failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL);
            } catch (Exception e) {
                logger.error("自动对刀失败", e);
                ResponseUtils.sendErrorResponse(ctx, "Auto tool setting failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL);
            }
        });
    }

    /**
     * 清除记录的起始位置（用于切换到新的工件时）
     */
    public void handleClearStartPosition(ChannelHandlerContext ctx, JsonNode data) {
        // Replies with the XY that was cleared, or an explicit null when nothing was stored;
        // clearing an empty slot is not an error.
        try {
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            Position oldPosition = session.getSemiAutoStartPosition();
            session.clearSemiAutoStartPosition();

            logger.info("起始位置已清除, 之前的位置: {}", oldPosition);

            ObjectNode responseData = objectMapper.createObjectNode();
            if (oldPosition != null) {
                ObjectNode clearedPosition = responseData.putObject("clearedPosition");
                clearedPosition.put("x", oldPosition.getX());
                clearedPosition.put("y", oldPosition.getY());
            } else {
                responseData.putNull("clearedPosition");
            }

            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.CLEAR_START_POSITION,
                        DriverMessageCode.CODE_21200004,
                        responseData)
                )
            ));

        } catch (Exception e) {
            logger.error("清除起始位置失败", e);
            ResponseUtils.sendErrorResponse(ctx, "Clear start position failed: " + e.getMessage(),
                ResponseBuilder.MessageType.OTHER);
        }
    }

    /**
     * Accepts either a Number or any value whose toString parses as a double, for example 12 or
     * "12.5". A missing key gives null, and toString then throws NullPointerException. Text that
     * is not a number throws NumberFormatException.
     */
    private double getDoubleParam(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.parseDouble(value.toString());
    }

    /**
    * Get the appropriate strategy for the given session
    *
    * @param session The client session
    * @return The device control strategy
    * @throws IllegalArgumentException if connection type is not supported
    */
   private IDeviceControlStrategy getStrategy(ClientSession session) {
       // A new strategy object is built on every call from the session's connection type.
       // handleConnect turns the factory's IllegalArgumentException into an unsupported-type
       // reply; other callers let it reach their generic catch.
       return DeviceControlStrategyFactory.createStrategy(session, backendAPI, socketCNCController);
   }

   /**
    * MQTT 模式下禁用直接串口/Socket 控制。
    * 所有设备控制必须通过设备编号经 MQTT 下发。
    */
   private boolean isMqttSession(ClientSession session) {
       // True only for connection type 3 with a gateway that exists and is enabled. A type-3
       // session with MQTT disabled therefore falls through to the direct serial and socket paths
       // in the callers.
       return session != null
               && session.getConnectionType() != null
               && session.getConnectionType() == 3
               && mqttGateway != null
               && mqttGateway.isEnabled();
   }

   /**
    * A null session is treated like a session with no device id, so the caller receives the
    * register-first error.
    */
   private String requireMqttDevice(ChannelHandlerContext ctx, ClientSession session, ResponseBuilder.MessageType messageType) {
       String deviceId = session == null ? null : session.getDeviceId();
       return requireAllowedMqttDevice(ctx, deviceId, messageType);
   }

   /**
    * Checks run in a fixed order and send exactly one error reply, on the first failure: gateway
    * off, blank id, then id not allowed. Callers only test the result for null. A non-null result
    * is the trimmed id; for example " dev-01 " becomes "dev-01".
    */
   private String requireAllowedMqttDevice(ChannelHandlerContext ctx, String deviceId, ResponseBuilder.MessageType messageType) {
       if (mqttGateway == null || !mqttGateway.isEnabled()) {
           ResponseUtils.sendErrorResponse(ctx, "MQTT 控制链路未启用", messageType);
           return null;
       }
       if (deviceId == null || deviceId.isBlank()) {
           ResponseUtils.sendErrorResponse(ctx, "请先注册或选择设备（registerUserInfo/selectDevice）", messageType);
           return null;
       }
       if (!mqttGateway.isDeviceAllowed(deviceId)) {
           ResponseUtils.sendErrorResponse(ctx, "设备未授权：" + deviceId, messageType);
           return null;
       }
       return deviceId.trim();
   }

   /**
    * Binds the session to the device and forces connection type 3. It then subscribes to the
    * device and makes this channel the one the gateway feeds with that device's status.
    * handleSelectDevice and MQTT registration both use it.
    */
   private void activateMqttDevice(ClientSession session, String deviceId, Channel channel) {
       session.setDeviceId(deviceId);
       session.setConnectionType(3);
       mqttGateway.subscribeForDevice(deviceId);
       mqttGateway.selectSubscriber(deviceId, channel);
   }

    /**
     * MQTT 雕刻：上传 G-code 并生成清单，由小屏下载校验后再确认启动。
     */
    public void handleMqttCarve(ChannelHandlerContext ctx, JsonNode data) {
        // All prechecks run on the calling thread, and each failure replies once and stops. They
        // require an allowed device, the MQTT transport online, GRBL reported online (null counts
        // as offline), and a last reported state equal to idle, ignoring case.
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        String deviceId = requireMqttDevice(ctx, session, ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
        if (deviceId == null) {
            return;
        }
        if (!mqttGateway.isDeviceTransportOnline(deviceId)) {
            ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法启动雕刻", ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
            return;
        }
        Boolean grblOnline = mqttGateway.getDeviceGrblOnline(deviceId);
        if (!Boolean.TRUE.equals(grblOnline)) {
            ResponseUtils.sendErrorResponse(ctx,
                    "GRBL 离线，已阻止雕刻启动；请检查 CNC 上电及 CNC TX -> 小屏 RX 回线",
                    ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
            return;
        }
        JsonNode lastStatus = mqttGateway.getLastStatus(deviceId);
        // With no status snapshot the state is empty. That fails the idle check, and the reply
        // shows the state as unknown.
        String machineState = lastStatus == null ? "" : lastStatus.path("state").asText("");
        if (!"idle".equalsIgnoreCase(machineState)) {
            ResponseUtils.sendErrorResponse(ctx,
                    "机床不是 Idle，已阻止雕刻启动（当前状态："
                            + (machineState.isBlank() ? "未知" : machineState) + "）",
                    ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
            return;
        }

        // The file is taken from the session according to the request's fileType; see
        // resolveMqttCarveFile.
        File file = resolveMqttCarveFile(session, data);
        if (file == null || !file.isFile()) {
            ResponseUtils.sendErrorResponse(ctx, "请先在 JavaFX 上传有效的 G-code 文件", ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
            return;
        }

        // A random UUID links the manifest, the confirm command and every JOB_TRACE log line of
        // this carve.
        String jobId = UUID.randomUUID().toString();
        logger.info("JOB_TRACE stage=CARVE_ACCEPTED deviceId={} jobId={} file={} bytes={}",
                deviceId, jobId, file.getAbsolutePath(), file.length());

        // Upload and manifest building run on the computation pool. A checked exception is wrapped
        // in CompletionException, so it flows down the chain and is unwrapped in whenComplete.
        CompletableFuture.supplyAsync(() -> {
                    try {
                        return gcodeReadyPublisher.uploadAndBuildManifest(session, List.of(file), file.getName(), jobId);
                    } catch (Exception exception) {
                        throw new CompletionException(exception);
                    }
                }, ThreadPoolManager.getComputationPool())
                .thenCompose(manifest -> {
                    // Only the first entry of the manifest's files array is logged. path() returns
                    // a missing node rather than null, so an absent field logs its default value.
                    JsonNode artifact = manifest.path("files").path(0);
                    logger.info("JOB_TRACE stage=MANIFEST_READY deviceId={} jobId={} file={} bytes={} sha256={}",
                            deviceId, jobId,
                            artifact.path("fileName").asText("-"),
                            artifact.path("sizeBytes").asLong(-1),
                            shortHash(artifact.path("sha256").asText("")));
                    // Prepare step: the manifest itself is the command payload, sent with the
                    // two-minute timeout.
                    return mqttGateway.requestCommandAsync(deviceId, manifest, MQTT_GCODE_DOWNLOAD_TIMEOUT_MS);
                })
                .thenCompose(prepareAck -> {
                    logger.info("JOB_TRACE stage=PREPARE_ACK deviceId={} jobId={} reqId={} ok={} code={} message={}",
                            deviceId, jobId,
                            prepareAck.reqId(), prepareAck.ok(), prepareAck.code(), prepareAck.message());
                    // A negative prepare ack becomes a failed future, so the confirm is never sent
                    // and the error branch below reports the device's reason.
                    if (!prepareAck.ok()) {
                        return CompletableFuture.failedFuture(new IllegalStateException(
                                "小屏下载或校验 G-code 失败：" + mqttAckDetail(prepareAck)));
                    }
                    // Start step: a confirm that names the same jobId, sent only after a positive
                    // prepare ack.
                    ObjectNode confirm = objectMapper.createObjectNode();
                    confirm.put("cmd", "confirm");
                    confirm.put("jobId", jobId);
                    logger.info("JOB_TRACE stage=CONFIRM_SEND deviceId={} jobId={}", deviceId, jobId);
                    return mqttGateway.requestCommandAsync(deviceId, confirm, MQTT_GCODE_START_TIMEOUT_MS)
                            .thenApply(startAck -> {
                                logger.info("JOB_TRACE stage=CONFIRM_ACK deviceId={} jobId={} reqId={} ok={} code={} message={}",
                                        deviceId, jobId,
                                        startAck.reqId(), startAck.ok(), startAck.code(), startAck.message());
                                // Both acks travel on together, so the last stage can report both
                                // request ids. A negative confirm ack still arrives here as a
                                // normal result.
                                return new MqttCarveDispatch(prepareAck, startAck);
                            });
                })
                .whenComplete((dispatch, error) -> {
                    // If the client went away in the meantime, the outcome is dropped without a
                    // reply.
                    if (!ctx.channel().isActive()) {
                        return;
                    }
                    if (error != null) {
                        // unwrapCompletion peels off CompletionException layers, so the message
                        // shown is the original cause, such as the IllegalStateException from a
                        // failed prepare.
                        Throwable cause = unwrapCompletion(error);
                        logger.error("MQTT.CARVE.DISPATCH.FAILED deviceId={} file={}", deviceId, file.getAbsolutePath(), cause);
                        ResponseUtils.sendErrorResponse(ctx,
                                "雕刻启动失败：" + cause.getMessage(),
                                ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                        return;
                    }
                    // A refused start comes through as a successful stage, so it has to be checked
                    // here separately.
                    if (!dispatch.startAck().ok()) {
                        ResponseUtils.sendErrorResponse(ctx,
                                "小屏拒绝启动：" + mqttAckDetail(dispatch.startAck()),
                                ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                        return;
                    }

                    // The success payload carries deviceId, file name, jobId, the delivery label
                    // and both request ids.
                    ObjectNode response = objectMapper.createObjectNode();
                    response.put("deviceId", deviceId);
                    response.put("fileName", file.getName());
                    response.put("fileType", "gcode");
                    response.put("jobId", jobId);
                    response.put("delivery", "oss-https-sd");
                    response.put("prepareReqId", dispatch.prepareAck().reqId());
                    response.put("startReqId", dispatch.startAck().reqId());
                    ctx.writeAndFlush(new TextWebSocketFrame(
                            ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE,
                                    DriverMessageCode.CODE_23300001, response).toString()));
                    logger.info("JOB_TRACE stage=CARVE_STARTED deviceId={} jobId={} file={} prepareReqId={} startReqId={}",
                            deviceId, jobId, file.getAbsolutePath(),
                            dispatch.prepareAck().reqId(), dispatch.startAck().reqId());
                });
    }

    /**
     * Job controls need only an allowed device with its transport online; unlike a carve start,
     * they do not check GRBL status or the idle state.
     */
    public void handleMqttCarvePause(ChannelHandlerContext ctx, JsonNode data) {
        handleMqttJobAction(ctx, "pause", ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_PAUSE, DriverMessageCode.CODE_23300002);
    }

    public void handleMqttCarveResume(ChannelHandlerContext ctx, JsonNode data) {
        handleMqttJobAction(ctx, "resume", ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_RESUME, DriverMessageCode.CODE_23300003);
    }

    /**
     * Cancel is sent to the device as action "stop".
     */
    public void handleMqttCarveCancel(ChannelHandlerContext ctx, JsonNode data) {
        handleMqttJobAction(ctx, "stop", ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_CANCEL, DriverMessageCode.CODE_23300005);
    }

    /**
     * Sends {cmd: job, action} with the gateway's own default timeout and answers from the
     * completion stage. An exception, a null ack or a negative ack each produce one error reply.
     */
    private void handleMqttJobAction(ChannelHandlerContext ctx,
                                     String action,
                                     ResponseBuilder.MessageType messageType,
                                     DriverMessageCode successCode) {
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        String deviceId = requireMqttDevice(ctx, session, messageType);
        if (deviceId == null) {
            return;
        }
        if (!mqttGateway.isDeviceTransportOnline(deviceId)) {
            ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法执行作业命令：" + action, messageType);
            return;
        }

        ObjectNode command = objectMapper.createObjectNode();
        command.put("cmd", "job");
        command.put("action", action);
        mqttGateway.requestCommandAsync(deviceId, command).whenComplete((ack, error) -> {
            // No reply is attempted once the channel is no longer active.
            if (!ctx.channel().isActive()) {
                return;
            }
            if (error != null || ack == null || !ack.ok()) {
                // After an exception the unwrapped cause's message is shown. Otherwise
                // mqttAckDetail prefers the ack's message, then its code.
                String detail = error == null ? mqttAckDetail(ack) : unwrapCompletion(error).getMessage();
                ResponseUtils.sendErrorResponse(ctx, "作业命令失败：" + detail, messageType);
                return;
            }
            ObjectNode response = objectMapper.createObjectNode();
            response.put("deviceId", deviceId);
            response.put("cmd", "job");
            response.put("action", action);
            response.put("reqId", ack.reqId());
            ctx.writeAndFlush(new TextWebSocketFrame(
                    ResponseBuilder.success(messageType, successCode, response).toString()));
        });
    }

    /**
     * Request fields may sit under data or at the top level, and fileType defaults to gcode.
     * Roughing falls back to the current file when no roughing G-code is stored. Finishing falls
     * back to the finishing file and may return null, which the caller rejects. Any other fileType
     * returns the current file.
     */
    private static File resolveMqttCarveFile(ClientSession session, JsonNode data) {
        JsonNode requestData = data != null && data.has("data") ? data.get("data") : data;
        String fileType = requestData != null ? requestData.path("fileType").asText("gcode") : "gcode";
        if ("roughing".equalsIgnoreCase(fileType) && session.getRoughingGcodeFile() != null) {
            return session.getRoughingGcodeFile();
        }
        if ("finishing".equalsIgnoreCase(fileType)) {
            return session.getFinishingGcodeFile() != null ? session.getFinishingGcodeFile() : session.getFinishingFile();
        }
        return session.getCurrentFile();
    }

    /**
     * Picks the most specific text: a non-blank message, else a non-blank code, else a generic
     * refusal. A null ack reads as no receipt received.
     */
    private static String mqttAckDetail(MqttDeviceGateway.CommandAck ack) {
        if (ack == null) {
            return "未收到回执";
        }
        if (ack.message() != null && !ack.message().isBlank()) {
            return ack.message();
        }
        return ack.code() == null || ack.code().isBlank() ? "设备拒绝" : ack.code();
    }

    /**
     * Keeps at most the first 12 characters for log lines; a 64-character SHA-256 hex string
     * becomes its 12-character prefix, and null or blank becomes "-".
     */
    private static String shortHash(String value) {
        if (value == null || value.isBlank()) {
            return "-";
        }
        return value.substring(0, Math.min(12, value.length()));
    }

    /**
     * Loops so nested wrappers, such as a CompletionException around an ExecutionException, are
     * all removed. It stops at a wrapper with no cause and returns that wrapper.
     */
    private static Throwable unwrapCompletion(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Pairs the prepare and confirm acks, so the final stage of handleMqttCarve can check the
     * confirm and report both request ids.
     */
    private record MqttCarveDispatch(MqttDeviceGateway.CommandAck prepareAck,
                                     MqttDeviceGateway.CommandAck startAck) {
    }

    /** MQTT 专用：选择设备并订阅其状态。 */
    public void handleSelectDevice(ChannelHandlerContext ctx, JsonNode data) {
        // A deviceId in the request wins over the one already stored in the session. After
        // validation the session is rebound through activateMqttDevice, so selecting a device also
        // switches the session to MQTT. With no session that call throws, and the catch reports
        // it.
        try {
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            String deviceId = data != null && data.hasNonNull("deviceId")
                    ? data.get("deviceId").asText().trim()
                    : (session != null ? session.getDeviceId() : null);
            deviceId = requireAllowedMqttDevice(ctx, deviceId, ResponseBuilder.MessageType.DEVICE_CONNECT);
            if (deviceId == null) {
                return;
            }
            activateMqttDevice(session, deviceId, ctx.channel());
            // isConnected, online and transportOnline all carry the same transport flag.
            // grblOnline is written as JSON null while the gateway has no report for it.
            boolean online = mqttGateway.isDeviceTransportOnline(deviceId);
            ObjectNode responseData = objectMapper.createObjectNode();
            responseData.put("deviceId", deviceId);
            responseData.put("isConnected", online);
            responseData.put("online", online);
            responseData.put("transportOnline", online);
            Boolean grblOnline = mqttGateway.getDeviceGrblOnline(deviceId);
            if (grblOnline == null) {
                responseData.putNull("grblOnline");
            } else {
                responseData.put("grblOnline", grblOnline);
            }
            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(ResponseBuilder.success(
                            ResponseBuilder.MessageType.DEVICE_CONNECT,
                            DriverMessageCode.CODE_21000005,
                            responseData))));
            // The cached status is sent after the connect reply, so the client receives the reply
            // first; with no cache only a log line records the gap.
            mqttGateway.sendLastStatusToSubscriber(deviceId, ctx.channel());
            if (mqttGateway.getLastStatus(deviceId) == null) {
                logger.info("设备 {} 尚无状态快照（可能离线），等待小屏发布 retained status", deviceId);
            }
        } catch (Exception e) {
            logger.error("SELECT.DEVICE.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "selectDevice failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONNECT);
        }
    }

    /**
     * Like the home, unlock, soft-reset and work-zero handlers, this checks isDeviceOnline,
     * whereas carve and job actions check isDeviceTransportOnline.
     */
    private void handleMqttJog(ChannelHandlerContext ctx, JsonNode data, ClientSession session) {
        try {
            String deviceId = requireMqttDevice(ctx, session, ResponseBuilder.MessageType.DEVICE_CONTROL_JOG);
            if (deviceId == null) {
                return;
            }
            if (!mqttGateway.isDeviceOnline(deviceId)) {
                ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法下发 Jog", ResponseBuilder.MessageType.DEVICE_CONTROL_JOG);
                return;
            }

            // The JSON is bound to JogModel. A missing direction, a missing or NaN size and a feed
            // rate at or below zero are each rejected with their own message.
            JogModel jogModel = objectMapper.treeToValue(data, JogModel.class);
            if (jogModel.getDirection() == null) {
                ResponseUtils.sendErrorResponse(ctx, "Invalid direction", ResponseBuilder.MessageType.DEVICE_CONTROL_JOG);
                return;
            }
            if (jogModel.getSize() == null || Double.isNaN(jogModel.getSize().getValue())) {
                ResponseUtils.sendErrorResponse(ctx, "Invalid distance", ResponseBuilder.MessageType.DEVICE_CONTROL_JOG);
                return;
            }
            // The axis goes out in lower case; direction X gives "x". Locale.ROOT keeps this
            // independent of the system language.
            String axis = jogModel.getDirection().name().toLowerCase(Locale.ROOT);
            double dist = jogModel.getSize().getValue();
            int feed = jogModel.getFeedRate();
            if (feed <= 0) {
                ResponseUtils.sendErrorResponse(ctx, "Invalid feed rate", ResponseBuilder.MessageType.DEVICE_CONTROL_JOG);
                return;
            }

            ObjectNode payload = objectMapper.createObjectNode();
            payload.put("cmd", "jog");
            payload.put("axis", axis);
            payload.put("dist", dist);
            payload.put("feed", feed);
            // The channel and a JOG response type are passed to the gateway with the payload; this
            // method itself writes no success reply.
            mqttGateway.requestCommand(deviceId, payload, ctx.channel(), PendingCommand.ResponseType.JOG);
            logger.info("JOG.MQTT.DISPATCH axis={} dist={} feed={}", axis, dist, feed);
        } catch (Exception e) {
            logger.error("JOG.MQTT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Jog command failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_JOG);
        }
    }

    /**
     * Sends a bare home command. As with jog, no success reply is written here; the gateway is
     * given the channel and a HOME response type.
     */
    private void handleMqttHome(ChannelHandlerContext ctx, ClientSession session) {
        try {
            String deviceId = requireMqttDevice(ctx, session, ResponseBuilder.MessageType.DEVICE_CONTROL_HOME);
            if (deviceId == null) {
                return;
            }
            if (!mqttGateway.isDeviceOnline(deviceId)) {
                ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法下发 Home", ResponseBuilder.MessageType.DEVICE_CONTROL_HOME);
                return;
            }
            ObjectNode payload = objectMapper.createObjectNode();
            payload.put("cmd", "home");
            mqttGateway.requestCommand(deviceId, payload, ctx.channel(), PendingCommand.ResponseType.HOME);
            logger.info("HOME.MQTT.DISPATCH");
        } catch (Exception e) {
            logger.error("HOME.MQTT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Home command failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_HOME);
        }
    }

    /**
     * Unlock is sent to the device as cmd "reset", with an UNLOCK response type for the answer.
     */
    private void handleMqttUnlock(ChannelHandlerContext ctx, ClientSession session) {
        try {
            String deviceId = requireMqttDevice(ctx, session, ResponseBuilder.MessageType.DEVICE_CONTROL_UNLOCK);
            if (deviceId == null) {
                return;
            }
            if (!mqttGateway.isDeviceOnline(deviceId)) {
                ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法下发解锁", ResponseBuilder.MessageType.DEVICE_CONTROL_UNLOCK);
                return;
            }
            ObjectNode payload = objectMapper.createObjectNode();
            payload.put("cmd", "reset");
            mqttGateway.requestCommand(deviceId, payload, ctx.channel(), PendingCommand.ResponseType.UNLOCK);
            logger.info("UNLOCK.MQTT.DISPATCH cmd=reset");
        } catch (Exception e) {
            logger.error("UNLOCK.MQTT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Unlock command failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_UNLOCK);
        }
    }

    /**
     * Soft reset has its own device command, softReset, and response type, separate from the reset
     * command used for unlock.
     */
    private void handleMqttSoftReset(ChannelHandlerContext ctx, ClientSession session) {
        try {
            String deviceId = requireMqttDevice(ctx, session, ResponseBuilder.MessageType.DEVICE_CONTROL_SOFT_RESET);
            if (deviceId == null) {
                return;
            }
            if (!mqttGateway.isDeviceOnline(deviceId)) {
                ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法下发软复位", ResponseBuilder.MessageType.DEVICE_CONTROL_SOFT_RESET);
                return;
            }
            ObjectNode payload = objectMapper.createObjectNode();
            payload.put("cmd", "softReset");
            mqttGateway.requestCommand(deviceId, payload, ctx.channel(), PendingCommand.ResponseType.SOFT_RESET);
            logger.info("SOFT_RESET.MQTT.DISPATCH cmd=softReset");
        } catch (Exception e) {
            logger.error("SOFT_RESET.MQTT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Soft reset command failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_SOFT_RESET);
        }
    }

    /**
     * Sends one error reply and returns false when the link is down, when a serial status is
     * missing, or when the machine is in HOLD or RUN; any other state passes. For socket sessions
     * the state comes from socketCNCController and no status object is needed.
     */
    private boolean checkDeviceReadyForControl(ChannelHandlerContext ctx, ResponseBuilder.MessageType messageType) {
        // A TCP session (type 2) asks its own link; every other session the serial backend.
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        // Integer.valueOf(2).equals avoids unboxing, so a session whose connection type is null
        // counts as non-socket instead of throwing.
        boolean socket = session != null && Integer.valueOf(2).equals(session.getConnectionType());
        if (socket ? !socketCNCController.isConnected() : !backendAPI.isConnected()) {
            ResponseUtils.sendErrorResponse(ctx, "Device not connected", messageType);
            return false;
        }

        ControllerStatus status = socket ? null : backendAPI.getController().getControllerStatus();
        if (!socket && status == null) {
            ResponseUtils.sendErrorResponse(ctx, "Cannot get device status", messageType);
            return false;
        }

        ControllerState state = socket ? socketCNCController.getMachineState() : status.getState();
        if (state == ControllerState.HOLD) {
            ResponseUtils.sendErrorResponse(ctx, "Cannot execute command while device is in HOLD state. Please resume or cancel first.", messageType);
            return false;
        }
        if (state == ControllerState.RUN) {
            ResponseUtils.sendErrorResponse(ctx, "Cannot execute command while device is running", messageType);
            return false;
        }

        return true;
    }

    /**
     * Blocks a new serial command while the controller still tracks an active one. With the
     * backend disconnected or without a controller it returns true and leaves the connection error
     * to other checks. If the lookup throws, it answers with an error and returns false.
     */
    private boolean checkNoPendingControlCommand(ChannelHandlerContext ctx, ResponseBuilder.MessageType messageType) {
        try {
            if (!backendAPI.isConnected() || backendAPI.getController() == null) {
                return true;
            }
            Optional<GCodeInstruction> activeCommand =
                    backendAPI.getController().getActiveCommand();
            if (activeCommand.isEmpty()) {
                return true;
            }

            ResponseUtils.sendErrorResponse(ctx, "Previous command is still pending: "
                    + activeCommand.get().getCommandString()
                    + ". Please wait for ok/error or soft reset the controller.", messageType);
            return false;
        } catch (Exception e) {
            logger.warn("Failed to check pending control command", e);
            ResponseUtils.sendErrorResponse(ctx, "Cannot check pending command state: " + e.getMessage(), messageType);
            return false;
        }
    }

    /**
     * Polls isReady every 20 ms until the deadline; with 5000 ms that is about 250 polls. An
     * interrupt restores the thread's flag and is rethrown unchecked, as is the timeout, so the
     * caller's catch reports either one to the client.
     */
    private void waitForControllerReadyAfterSoftReset(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (backendAPI.getController() != null && backendAPI.getController().isReady()) {
                logger.info("Soft reset completed, controller is ready");
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted while waiting for soft reset completion", e);
            }
        }
        throw new RuntimeException("Timed out waiting for soft reset completion");
    }
   
    /**
     * Handle connect command
     * Handles connection from GRBL Connect component and propagates the connection state
     */
    public void handleConnect(ChannelHandlerContext ctx, JsonNode data) {
        // MQTT sessions branch off before the user-id check, so an MQTT connect needs only an
        // allowed device.
        try {
            ClientSession session = ClientSessionManager.getSession(ctx.channel());

            if (isMqttSession(session)) {
                handleMqttConnect(ctx, session);
                return;
            }

            // A missing session makes getUserId throw, and the outer catch reports it as a connect
            // failure.
            String userId = session.getUserId();
            if (userId == null || userId.isEmpty()) {
                ResponseUtils.sendErrorResponse(ctx, "Missing user ID parameter.",
                    ResponseBuilder.MessageType.DEVICE_CONNECT);
                return;
            }

            // Use strategy pattern to handle connection
            IDeviceControlStrategy strategy;
            try {
                strategy = getStrategy(session);
            } catch (IllegalArgumentException e) {
                ResponseUtils.sendErrorResponse(ctx, "Unsupported connection type.",
                    ResponseBuilder.MessageType.DEVICE_CONNECT);
                return;
            }

            try {
                ConnectionResult result = strategy.connect(data, userId);

                // On success the connection info string is stored both as connection info and as
                // the port. The CNC controller is bound to this user before the reply is written.
                if (result.isSuccess()) {
                    // Update session state
                    session.setCncConnected(true);

                    // Set CNC controller for this user
                    ClientSessionManager.setCncController(userId);

                    // Store connection info in session
                    session.setConnectionInfo(result.getConnectionInfo());
                    session.setPort(result.getConnectionInfo());

                    // Send success response
                    ctx.writeAndFlush(new TextWebSocketFrame(
                        objectMapper.writeValueAsString(
                            ResponseBuilder.success(
                                ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE,
                                DriverMessageCode.CODE_21000005,
                                deviceConnectedData(session, result))
                        )
                    ));

                    logger.info("DEVICE_CONNECTED", result.getConnectionInfo());
                } else {
                    ResponseUtils.sendErrorResponse(ctx, result.getMessage(),
                        ResponseBuilder.MessageType.DEVICE_CONNECT);
                }
            } catch (Exception e) {
                logger.error("CONNECTION_OPERATION_FAILED", e);
                ResponseUtils.sendErrorResponse(ctx, "Connection failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONNECT);
            }
        } catch (Exception e) {
            logger.error("DEVICE_CONNECTION_FAILED_MESSAGE", e);
            ResponseUtils.sendErrorResponse(ctx, "connect failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONNECT);
        }
    }

    /** MQTT 连接：订阅目标设备状态主题并将 connect 指令转发给设备端。 */
    private void handleMqttConnect(ChannelHandlerContext ctx, ClientSession session) {
        // Subscribes and selects this channel before sending connect, so the device's answer and
        // status have a subscriber to reach. Unlike the control handlers, it does not require the
        // device to be online first.
        try {
            String deviceId = requireMqttDevice(ctx, session, ResponseBuilder.MessageType.DEVICE_CONNECT);
            if (deviceId == null) {
                return;
            }
            mqttGateway.subscribeForDevice(deviceId);
            mqttGateway.selectSubscriber(deviceId, ctx.channel());

            ObjectNode payload = objectMapper.createObjectNode();
            payload.put("cmd", "connect");
            mqttGateway.requestCommand(deviceId, payload, ctx.channel(), PendingCommand.ResponseType.CONNECT);
            logger.info("CONNECT.MQTT.DISPATCH deviceId={}", deviceId);
        } catch (Exception e) {
            logger.error("CONNECT.MQTT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "MQTT connect command failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONNECT);
        }
    }

    /** MQTT 工件零点：仅在设备空闲时请求小屏设置工件零点。 */
    private void handleMqttSetWorkZero(ChannelHandlerContext ctx, ClientSession session, boolean includeXY) {
        // The reply type follows the axes: an XY request answers as RESET_XY and a Z request as
        // RESET_Z, for errors and for the response type handed to the gateway.
        ResponseBuilder.MessageType responseType = includeXY
                ? ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_XY
                : ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_Z;
        try {
            String deviceId = requireMqttDevice(ctx, session, responseType);
            if (deviceId == null) {
                return;
            }
            if (!mqttGateway.isDeviceOnline(deviceId)) {
                ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法设置工件零点", responseType);
                return;
            }
            // Only a last reported state of idle, compared ignoring case, is accepted; the state
            // text is echoed in the refusal.
            String state = mqttGateway.getLastStatus(deviceId).path("state").asText("");
            if (!"idle".equalsIgnoreCase(state)) {
                ResponseUtils.sendErrorResponse(ctx, "仅可在设备空闲（idle）时设置工件零点，当前状态：" + state, responseType);
                return;
            }
            ObjectNode payload = objectMapper.createObjectNode();
            payload.put("cmd", "set_work_zero");
            // axes becomes ["x","y"] for an XY reset and ["z"] otherwise. withArray returns the
            // array just created, so y is appended to the same array.
            payload.putArray("axes").add(includeXY ? "x" : "z");
            if (includeXY) {
                payload.withArray("axes").add("y");
            }
            mqttGateway.requestCommand(deviceId, payload, ctx.channel(),
                    includeXY ? PendingCommand.ResponseType.RESET_XY : PendingCommand.ResponseType.RESET_Z);
            logger.info("SET_WORK_ZERO.MQTT.DISPATCH axes={}", includeXY ? "x,y" : "z");
        } catch (Exception e) {
            logger.error("SET_WORK_ZERO.MQTT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Set work zero command failed: " + e.getMessage(), responseType);
        }
    }

    /** MQTT 工程师手动命令：默认关闭，且只接受单行、不超过 120 个字符、无控制字符的命令。 */
    private void handleMqttManualCommand(ChannelHandlerContext ctx, JsonNode data, ClientSession session) {
        try {
            // The enable flag is checked before any validation or device lookup, so a disabled
            // setting always decides the reply.
            if (!mqttGateway.getSettings().isManualCommandEnabled()) {
                ResponseUtils.sendErrorResponse(ctx, "手动命令未启用；请由维护人员设置 DRIVER_MQTT_MANUAL_COMMAND_ENABLED=true",
                        ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
                return;
            }
            String command = data == null ? "" : data.path("command").asText("").trim();
            // After trimming, a command passes only if it has 1 to 120 characters and no control
            // characters. "G0 X10 Y5" passes, while "G0 X1\nG0 Y1" is rejected because it holds
            // two lines.
            if (command.isEmpty()
                    || command.length() > 120
                    || command.indexOf('\n') >= 0
                    || command.indexOf('\r') >= 0
                    || command.chars().anyMatch(Character::isISOControl)) {
                ResponseUtils.sendErrorResponse(ctx, "手动命令必须是一条不超过 120 个字符的 G-code",
                        ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
                return;
            }
            String deviceId = requireMqttDevice(ctx, session, ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
            if (deviceId == null) {
                return;
            }
            if (!mqttGateway.isDeviceOnline(deviceId)) {
                ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法发送手动命令",
                        ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
                return;
            }
            ObjectNode payload = objectMapper.createObjectNode();
            payload.put("cmd", "manual_gcode");
            payload.put("line", command);
            mqttGateway.requestCommand(deviceId, payload, ctx.channel(), PendingCommand.ResponseType.MANUAL_COMMAND);
            logger.warn("MANUAL_GCODE.MQTT.DISPATCH deviceId={}, command={}", deviceId, command);
        } catch (Exception e) {
            logger.error("MANUAL_GCODE.MQTT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Manual command failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
        }
    }

    /** 仅允许《屏幕--控制板协议》命令表中的上位机命令经 MQTT 下发到小屏。 */
    public void handleMqttProtocolCommand(ChannelHandlerContext ctx, JsonNode data) {
        // There is no direct-link fallback here; non-MQTT sessions get an error. An allowed
        // command is sent as the payload's cmd field itself, and the answer is routed as a
        // manual-command reply.
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        if (!isMqttSession(session)) {
            ResponseUtils.sendErrorResponse(ctx, "mqttProtocolCommand 仅支持 MQTT 连接模式",
                    ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
            return;
        }
        try {
            String command = data == null ? "" : data.path("command").asText("").trim();
            if (!isAllowedScreenControllerProtocolCommand(command)) {
                ResponseUtils.sendErrorResponse(ctx, "命令不在《屏幕--控制板协议》的上位机命令范围内：" + command,
                        ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
                return;
            }
            String deviceId = requireMqttDevice(ctx, session, ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
            if (deviceId == null) {
                return;
            }
            if (!mqttGateway.isDeviceOnline(deviceId)) {
                ResponseUtils.sendErrorResponse(ctx, "小屏 MQTT 离线，无法发送协议测试命令",
                        ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
                return;
            }
            ObjectNode payload = objectMapper.createObjectNode();
            payload.put("cmd", command);
            mqttGateway.requestCommand(deviceId, payload, ctx.channel(), PendingCommand.ResponseType.MANUAL_COMMAND);
            logger.info("SCREEN_PROTOCOL.MQTT.DISPATCH deviceId={}, command={}", deviceId, command);
        } catch (Exception e) {
            logger.error("SCREEN_PROTOCOL.MQTT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Protocol command failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.MACHINE_COMMAND_SENT);
        }
    }

    /**
     * Applies the same length and control-character limits as manual commands, then allows an
     * exact name from the fixed set or a known prefix with any argument. "$LED_ON" passes by exact
     * match, "$KNIFE_SET=3" by prefix and "$41=1" by its own exact check. "$LED_ON=1" and "$41=2"
     * are rejected.
     */
    private boolean isAllowedScreenControllerProtocolCommand(String command) {
        if (command == null || command.isEmpty()
                || command.length() > 120
                || command.indexOf('\n') >= 0
                || command.indexOf('\r') >= 0
                || command.chars().anyMatch(Character::isISOControl)) {
            return false;
        }
        if (Set.of("$LED_ON", "$LED_OFF", "$KNIFE_INFO", "$KNIFE_STATUS", "$KNIFE_ABORT",
                "$KNIFE_RELEASE", "$KNIFE_DOOR_ON", "$KNIFE_DOOR_OFF", "$INSPECT_START",
                "$INSPECT_SKIP", "$SOUND_VOLUME", "$SOUND_ADD", "$SOUND_RED").contains(command)) {
            return true;
        }
        return command.startsWith("$KNIFE_CAL=")
                || command.startsWith("$KNIFE_REPL=")
                || command.startsWith("$KNIFE_SET=")
                || command.startsWith("$KNIFE_NEW=")
                || command.startsWith("$KNIFE_GET=")
                || command.startsWith("$KNIFE_COVER=")
                || command.startsWith("$KNIFE_TAKE=")
                || command.startsWith("$SOUND_SET=")
                || "$41=0".equals(command)
                || "$41=1".equals(command);
    }

    /**
     * hasActiveTask is always false here. connectionType comes from the session, while
     * connectionInfo comes from the connect result.
     */
    private ObjectNode deviceConnectedData(ClientSession session, ConnectionResult result) {
        ObjectNode data = objectMapper.createObjectNode();
        data.put("connectionType", session.getConnectionType());
        data.put("connectionInfo", result.getConnectionInfo());
        data.put("isConnected", true);
        data.put("hasActiveTask", false);
        return data;
    }
    
    /**
     * Handle disconnect command
     * Handles manual disconnection from GRBL Connect component and propagates the state change
     */
    public void handleDisconnect(ChannelHandlerContext ctx, JsonNode data) {
        // For MQTT sessions only this channel's subscription is removed; no command goes to the
        // device, and the client still receives the DISCONNECTED event. Other sessions disconnect
        // through their strategy and get the same event code.
        try {
            logger.info("DISCONNECT_DEVICE");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            if (isMqttSession(session)) {
                mqttGateway.removeSubscriber(ctx.channel());
                ObjectNode responseData = objectMapper.createObjectNode();
                responseData.put("state", com.lanverio.core.enums.ControllerState.DISCONNECTED.toString());
                ctx.writeAndFlush(new TextWebSocketFrame(
                        objectMapper.writeValueAsString(ResponseBuilder.event(
                                ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE,
                                DriverMessageCode.CODE_22050002,
                                responseData))));
                return;
            }

            IDeviceControlStrategy strategy = getStrategy(session);

            // Disconnect using strategy
            strategy.disconnect();

            // Notify this client about the connection state change
            ObjectNode responseData = objectMapper.createObjectNode();
            responseData.put("state", com.lanverio.core.enums.ControllerState.DISCONNECTED.toString());
            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(
                        ResponseBuilder.event(ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE,
                                DriverMessageCode.CODE_22050002,responseData)
                )));
        } catch (Exception e) {
            logger.error("DISCONNECT_DEVICE_FAILED", e);

            // Failures answer with a fixed code rather than the exception text.
            ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_21030003,
                ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE);
        }
    }

    /**
     * Handle jog command
     */
    public void handleJog(ChannelHandlerContext ctx, JsonNode data) {
        // MQTT sessions branch off before the guards, so the readiness and pending-command checks
        // apply only to direct links.
        ClientSession mqttSession = ClientSessionManager.getSession(ctx.channel());
        if (isMqttSession(mqttSession)) {
            handleMqttJog(ctx, data, mqttSession);
            return;
        }
        try {
            if (!checkDeviceReadyForControl(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_JOG)) {
                return;
            }
            if (!checkNoPendingControlCommand(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_JOG)) {
                return;
            }

            // Only the axis named by direction receives the size and the others stay 0, so one
            // request moves one axis. A null direction makes the switch throw
            // NullPointerException, which the catch reports.
            JogModel jogModel = objectMapper.treeToValue(data, JogModel.class);

            double x = 0, y = 0, z = 0;

            // Set the appropriate axis based on direction
            switch (jogModel.getDirection()) {
                case X:
                    x = jogModel.getSize().getValue();
                    break;
                case Y:
                    y = jogModel.getSize().getValue();
                    break;
                case Z:
                    z = jogModel.getSize().getValue();
                    break;
            }

            // Use strategy pattern to adjust manual location
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);
            // Distances are always sent in millimetres, whatever units the client shows.
            strategy.adjustManualLocation(x, y, z, jogModel.getFeedRate(), UnitUtils.Units.MM);

            logger.info("JOG.MOVEMENT", String.format("%.2f", x), String.format("%.2f", y), String.format("%.2f", z));

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG,
                        "Jog command has been sent")
                )
            ));
        } catch (Exception e) {
            logger.error("JOG.MOVEMENT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx,"Jog command failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_JOG);
        }
    }

    /**
     * 处理点动到指定位置
     * 接收目标X、Y坐标和可选进给率，先进行坐标验证，验证通过后通过策略模式发送点动命令
     *
     * @param ctx Netty通道上下文
     * @param data 包含目标坐标和进给率的JSON数据
     *             {@code {"x": float, "y": float, "feedRate": int?}}
     */
    public void handleJogToPosition(ChannelHandlerContext ctx, JsonNode data) {
        // Checks run in order, and each failure sends one error and returns: connection, pending
        // command, status, IDLE, presence and type of x and y, finiteness, feed type, then ranges.
        // Connection and state are read from backendAPI whatever the session type.
        try {
            // 1. 设备连接验证
            if (!backendAPI.isConnected()) {
                ResponseUtils.sendErrorResponse(ctx, "Device not connected",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }
            if (!checkNoPendingControlCommand(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION)) {
                return;
            }

            // 2. 设备空闲状态验证
            com.lanverio.core.model.ControllerStatus status = backendAPI.getController().getControllerStatus();
            if (status == null) {
                ResponseUtils.sendErrorResponse(ctx, "Cannot get device status",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }
            com.lanverio.core.enums.ControllerState state = status.getState();
            if (state != com.lanverio.core.enums.ControllerState.IDLE) {
                ResponseUtils.sendErrorResponse(ctx, "Cannot jog to position while device state is " + state,
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }

            // 3. 提取并验证X、Y坐标参数（必需）
            if (!data.has("x")) {
                ResponseUtils.sendErrorResponse(ctx, "Missing required parameter: x",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }
            if (!data.has("y")) {
                ResponseUtils.sendErrorResponse(ctx, "Missing required parameter: y",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }
            JsonNode xNode = data.get("x");
            JsonNode yNode = data.get("y");
            if (!xNode.isNumber()) {
                ResponseUtils.sendErrorResponse(ctx, "Invalid x parameter",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }
            if (!yNode.isNumber()) {
                ResponseUtils.sendErrorResponse(ctx, "Invalid y parameter",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }
            double x = xNode.asDouble();
            double y = yNode.asDouble();
            // A numeric node can still convert to a non-finite double, so finiteness is checked
            // after conversion.
            if (!Double.isFinite(x)) {
                ResponseUtils.sendErrorResponse(ctx, "Invalid x parameter",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }
            if (!Double.isFinite(y)) {
                ResponseUtils.sendErrorResponse(ctx, "Invalid y parameter",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }

            // 4. 提取进给率参数（可选，默认2000）
            int feedRate = DEFAULT_JOG_TO_POSITION_FEED_RATE;
            if (data.has("feedRate") && !data.get("feedRate").isNull()) {
                JsonNode feedRateNode = data.get("feedRate");
                if (!feedRateNode.isNumber()) {
                    ResponseUtils.sendErrorResponse(ctx, "Invalid feedRate parameter",
                            ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                    return;
                }
                double feedRateValue = feedRateNode.asDouble();
                if (!Double.isFinite(feedRateValue)) {
                    ResponseUtils.sendErrorResponse(ctx, "Invalid feedRate parameter",
                            ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                    return;
                }
                // The feed is rounded, not truncated: 1500.6 becomes 1501, and 99.4 becomes 99,
                // which then fails the range check.
                feedRate = (int) Math.round(feedRateValue);
            }

            // 5. 坐标范围验证
            if (x < MIN_COORD_MM || x > MAX_X_MM) {
                // X bounds are inclusive: 300 passes and 300.01 is rejected with CODE_21110006. Y
                // below uses 0..180 and CODE_21110007.
                logger.warn("Target X={} out of range [{}, {}]", x, MIN_COORD_MM, MAX_X_MM);
                ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_21110006,
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }

            if (y < MIN_COORD_MM || y > MAX_Y_MM) {
                logger.warn("Target Y={} out of range [{}, {}]", y, MIN_COORD_MM, MAX_Y_MM);
                ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_21110007,
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }

            // 6. 进给率范围验证
            if (feedRate < MIN_JOG_TO_POSITION_FEED_RATE || feedRate > MAX_JOG_TO_POSITION_FEED_RATE) {
                logger.warn("Feed rate {} out of range [{}, {}]", feedRate, MIN_JOG_TO_POSITION_FEED_RATE, MAX_JOG_TO_POSITION_FEED_RATE);
                ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_21110008,
                        ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
                return;
            }

            // 7. 通过策略模式发送点动到指定位置命令
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);
            // The target is an XY pair only; this request carries no Z.
            strategy.jogToPosition(x, y, feedRate);

            logger.info("JOG_TO_POSITION x={} y={} feedRate={}", x, y, feedRate);

            // 8. 返回成功响应
            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(
                            ResponseBuilder.success(
                                    ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION,
                                    DriverMessageCode.CODE_21100002)
                    )
            ));
        } catch (Exception e) {
            logger.error("JOG_TO_POSITION failed", e);
            ResponseUtils.sendErrorResponse(ctx, "Jog to position failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_JOG_TO_POSITION);
        }
    }

    /**
     * Handle home command
     */
    public void handleHome(ChannelHandlerContext ctx, JsonNode data) {
        // The guards run on the calling thread, and the long part runs on the IO pool. There the
        // reply is written only after homing has finished or failed.
        ClientSession mqttSession = ClientSessionManager.getSession(ctx.channel());
        if (isMqttSession(mqttSession)) {
            handleMqttHome(ctx, mqttSession);
            return;
        }
        try {
            if (!checkDeviceReadyForControl(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_HOME)) {
                return;
            }
            if (!checkNoPendingControlCommand(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_HOME)) {
                return;
            }

            // 将耗时操作提交到IO线程池，避免阻塞Netty EventLoop
            logger.info("HOME.OPERATION");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);

            ThreadPoolManager.submitIoTask(() -> {
                try {
                    // Only serial sessions (type 1) are homed here; others fail inside the task
                    // and get an error reply. A null connection type fails on unboxing and is
                    // reported the same way.
                    if (session.getConnectionType() != 1) {
                        throw new IllegalStateException("Home with pre soft reset is only supported for serial connection");
                    }

                    logger.info("HOME.SOFT_RESET_BEFORE_HOMING");
                    // GRBL's soft reset stops any motion and clears the controller's buffers
                    // before the homing cycle is sent; the code then waits up to 5 s for the
                    // controller to report ready.
                    backendAPI.getController().issueSoftReset();
                    waitForControllerReadyAfterSoftReset(HOME_SOFT_RESET_READY_TIMEOUT_MS);

                    // The strategy returns the tracked instruction so its completion can be
                    // awaited by id. A null means there is nothing to wait on, which is treated as
                    // a failure.
                    GCodeInstruction command = strategy.performHomingCycle();
                    if (command == null) {
                        throw new IllegalStateException("Home command was not tracked by the controller");
                    }

                    // Blocks on the tracker for this command's id, so the success reply is written
                    // only after that wait returns.
                    positionTracker.waitForStableIdleAfterCommandOk(command.getId());

                    ctx.writeAndFlush(new TextWebSocketFrame(
                            objectMapper.writeValueAsString(
                                    ResponseBuilder.success(
                                            ResponseBuilder.MessageType.DEVICE_CONTROL_HOME,
                                            "Home command completed")
                            )
                    ));
                } catch (Exception e) {
                    logger.error("HOME.OPERATION.FAILED", e);
                    ResponseUtils.sendErrorResponse(ctx, "HOME command failed: " + e.getMessage(),
                            ResponseBuilder.MessageType.DEVICE_CONTROL_HOME);
                }
            });
        } catch (Exception e) {
            logger.error("HOME.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "HOME command failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_HOME);
        }
    }

    /**
     * Handle unlock command
     */
    public void handleUnlock(ChannelHandlerContext ctx, JsonNode data) {
        // Only the pending-command guard applies. The readiness guard is not used, so unlock is
        // accepted in any machine state, HOLD and RUN included.
        ClientSession mqttSession = ClientSessionManager.getSession(ctx.channel());
        if (isMqttSession(mqttSession)) {
            handleMqttUnlock(ctx, mqttSession);
            return;
        }
        try {
            logger.info("UNLOCK.OPERATION");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());

            if (!checkNoPendingControlCommand(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_UNLOCK)) {
                return;
            }
            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.performUnLock();

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_UNLOCK,
                        "Unlock command has been sent")
                )
            ));
        } catch (Exception e) {
            logger.error("UNLOCK.OPERATION.FAILED", e);

            ResponseUtils.sendErrorResponse(ctx,"Unlock command failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_UNLOCK);
        }
    }

    /**
     * Handle soft reset command
     */
    public void handleSoftReset(ChannelHandlerContext ctx, JsonNode data) {
        ClientSession mqttSession = ClientSessionManager.getSession(ctx.channel());
        if (isMqttSession(mqttSession)) {
            handleMqttSoftReset(ctx, mqttSession);
            return;
        }
        try {
            logger.info("SOFT_RESET.OPERATION");

            // Get session to determine connection type (1 = serial, 2 = socket)
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            // A missing session is treated as serial. Type 2 uses the socket link, and every other
            // value uses the serial backend.
            int connectionType = session != null ? session.getConnectionType() : 1;

            // Check connection based on connection type
            if (connectionType == 2) {
                // For socket connections, check socketCNCController connection
                if (!socketCNCController.isConnected()) {
                    ResponseUtils.sendErrorResponse(ctx,"Device not connected, please connect first",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_SOFT_RESET);
                    return;
                }

                // Send soft reset byte (Ctrl+X) through socketCNCController
                socketCNCController.sendCommand((byte) 0x18);
            } else {
                // For serial connections, check backendAPI connection
                if (!backendAPI.isConnected()) {
                    ResponseUtils.sendErrorResponse(ctx,"Device not connected, please connect first",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_SOFT_RESET);
                    return;
                }

                // Send soft reset command through backendAPI
                backendAPI.getController().issueSoftReset();
            }

            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_SOFT_RESET,
                        "Soft reset command has been sent")
                )
            ));
        } catch (Exception e) {
            logger.error("SOFT_RESET.OPERATION.FAILED", e);

            ResponseUtils.sendErrorResponse(ctx,"Soft reset command failed: " + e.getMessage(),
				ResponseBuilder.MessageType.DEVICE_CONTROL_SOFT_RESET);
		}
	}

    /**
     * Handle hold command
     */
    public void handleHold(ChannelHandlerContext ctx, JsonNode data) {
        // No readiness or pending-command guard: a hold is sent even while the machine runs. MQTT
        // sessions are not branched off here either; they get whatever strategy the factory
        // returns.
        try {
            logger.info("HOLD.OPERATION");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.performHold();

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_HOLD,
                        "Hold command has been sent")
                )
            ));
        } catch (Exception e) {
            logger.error("HOLD.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx,"Hold command failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_HOLD);
        }
    }

    /**
     * Handle reset XY command
     */
    public void handleResetXY(ChannelHandlerContext ctx, JsonNode data) {
        // Before zeroing, the current machine XY is recorded in WorkZeroManager. If the position
        // is unknown, zeroing still happens and the reply carries machinePosition null.
        ClientSession mqttSession = ClientSessionManager.getSession(ctx.channel());
        if (isMqttSession(mqttSession)) {
            handleMqttSetWorkZero(ctx, mqttSession, true);
            return;
        }
        try {
            if (!checkDeviceReadyForControl(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_XY)) {
                return;
            }
            logger.info("RESET.XY.OPERATION");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());

            // 在设置零点前，先记录当前机器坐标
            com.lanverio.core.model.Position machinePos = backendAPI.getMachinePosition();
            if (machinePos != null) {
                WorkZeroManager.getInstance()
                    .recordXYZero(machinePos.getX(), machinePos.getY());
                logger.info("XY 零点已记录: X{0} Y{1}",
                    new Object[]{machinePos.getX(), machinePos.getY()});
            } else {
                logger.warn("无法获取当前机器坐标，XY零点记录可能不准确");
            }

            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.resetZero();

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_XY,
                        DriverMessageCode.CODE_21100008,
                            machinePositionData(machinePos, true))
                )
            ));
        } catch (Exception e) {
            logger.error("RESET.XY.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx,"Reset XY command failed: " + e.getMessage(),
				ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_XY);
		}
	}

    /**
     * Handle reset Z command
     */
    public void handleResetZ(ChannelHandlerContext ctx, JsonNode data) {
        // Mirror of the XY reset for Z alone: it records machine Z, calls resetZeroForZ and
        // replies with z only.
        ClientSession mqttSession = ClientSessionManager.getSession(ctx.channel());
        if (isMqttSession(mqttSession)) {
            handleMqttSetWorkZero(ctx, mqttSession, false);
            return;
        }
        try {
            if (!checkDeviceReadyForControl(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_Z)) {
                return;
            }
            logger.info("RESET.Z.OPERATION");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());

            // Get current machine position and record Z zero
            com.lanverio.core.model.Position machinePos = backendAPI.getMachinePosition();
            if (machinePos == null) {
                logger.warn("⚠️ 无法获取当前机器坐标，Z零点记录可能不准确");
            } else {
                WorkZeroManager.getInstance()
                    .recordZZero(machinePos.getZ());
                logger.info("✅ Z 零点已记录: Z{0}", machinePos.getZ());
            }

            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.resetZeroForZ();

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_Z,
                        DriverMessageCode.CODE_21100009,
                            machinePositionData(machinePos, false))
                )
            ));
        } catch (Exception e) {
            logger.error("RESET.Z.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Reset Z command failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_RESET_Z);
        }
    }

    /**
     * Position (12.5, 40, -3) with includeXY gives {machinePosition:{x:12.5,y:40.0}}. Without
     * includeXY it gives {machinePosition:{z:-3.0}}. A null position gives {machinePosition:null}.
     */
    private ObjectNode machinePositionData(com.lanverio.core.model.Position position, boolean includeXY) {
        ObjectNode data = objectMapper.createObjectNode();
        if (position == null) {
            data.putNull("machinePosition");
            return data;
        }
        ObjectNode machinePosition = data.putObject("machinePosition");
        if (includeXY) {
            machinePosition.put("x", position.getX());
            machinePosition.put("y", position.getY());
        } else {
            machinePosition.put("z", position.getZ());
        }
        return data;
    }

    /**
     * Handle adjusted tool command (Z-axis zeroing)
     * Supports user-provided thickness for auto leveling
     */
    public void handleAdjustedTool(ChannelHandlerContext ctx, JsonNode data) {
        // Missing fields default to depth 50 mm, feed 100 mm/min and thickness 0. The reply only
        // confirms that the strategy accepted the call, and it echoes the thickness.
        try {
            if (!checkDeviceReadyForControl(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL)) {
                return;
            }
            logger.info("ADJUST.TOOL.OPERATION");

            // Extract parameters
            double depth = data.has("depth") ? data.get("depth").asDouble() : 50.0;
            double feedRate = data.has("feedRate") ? data.get("feedRate").asDouble() : 100.0;

            // Extract thickness parameter from user input (default to 0 if not provided)
            double thickness = data.has("thickness") ? data.get("thickness").asDouble() : 0.0;

            logger.info("Starting Probe: Depth={}mm, Feed={}mm/min, BlockThickness={}mm", depth, feedRate, thickness);

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);

            // Pass thickness to the strategy to calculate Z zero
            strategy.adjustedTool(depth, feedRate, thickness);

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL,
                        "Probe command sent with thickness: " + thickness)
                )
            ));
        } catch (Exception e) {
            logger.error("ADJUST.TOOL.OPERATION.FAILED", e);

            ResponseUtils.sendErrorResponse(ctx,"Probe command failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_ADJUSTED_TOOL);
        }
    }

    /**
     * Handle spindle command (air valve control)
     */
    public void handleSpindle(ChannelHandlerContext ctx, JsonNode data) {
        // Guarded by readiness only, not by the pending-command check; the unspindle handler below
        // follows the same pattern.
        try {
            if (!checkDeviceReadyForControl(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_SPINDLE)) {
                return;
            }
            logger.info("SPINDLE.OPERATION");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.sendSpindleCommand();

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_SPINDLE,
                        "Spindle command has been sent")
                )
            ));
        } catch (Exception e) {
            logger.error("SPINDLE.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx,"Spindle command failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_SPINDLE);
        }
    }

    /**
     * Handle unspindle command (air valve off control)
     */
    public void handleUnSpindle(ChannelHandlerContext ctx, JsonNode data) {
        try {
            if (!checkDeviceReadyForControl(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_UN_SPINDLE)) {
                return;
            }
            logger.info("UNSPINDLE.OPERATION");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.sendUnSpindleCommand();

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_UN_SPINDLE,
                        "UnSpindle command has been sent")
                )
            ));
        } catch (Exception e) {
            logger.error("UNSPINDLE.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "UnSpindle command failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_UN_SPINDLE);
        }
    }

    /**
     * Handle serials command
     */
   public void handleSerials(ChannelHandlerContext ctx, JsonNode data) {
       // Every port that passes the description filter is opened and probed, which can take about
       // three seconds per port (1.5 s settle plus up to 1.5 s read). The parallel stream runs the
       // probes concurrently on the common pool.
       try {
           logger.info("get serial ports (with auto-detect)");

           // 仅返回可用的串口（过滤蓝牙串口并检测 GRBL 响应）
           SerialPort[] ports = SerialPort.getCommPorts();
           List<String> portNames = Arrays.stream(ports)
                   .parallel()
                   .filter(this::isCncPort)
                   .map(SerialPort::getSystemPortName)
                   .collect(Collectors.toList());

           logger.info("Found {} cnc serial ports: {}", portNames.size(), portNames);

           // Send success response with serial ports list
           ctx.writeAndFlush(new TextWebSocketFrame(
               objectMapper.writeValueAsString(
                   ResponseBuilder.success(
                       ResponseBuilder.MessageType.DEVICE_CONTROL_SERIALS,
                       portNames)
               )
           ));
       } catch (Exception e) {
           logger.error("get serial ports failed", e);

           ResponseUtils.sendErrorResponse(ctx,"Get serials failed: " + e.getMessage(),
               ResponseBuilder.MessageType.DEVICE_CONTROL_SERIALS);
       }
   }

   /**
    * Heuristic check: is this port likely a real CNC controller?
    * Attempts to open and probe with "?" for GRBL status response.
    */
   private boolean isCncPort(SerialPort port) {
       // Ports whose description mentions bluetooth or bth, or carries the label 通信端口, are skipped
       // without being opened.
       String desc = port.getPortDescription();
       // Basic bluetooth virtual ports heuristic on description
       if (desc != null) {
           String lowerDesc = desc.toLowerCase();
           if (lowerDesc.contains("bluetooth") || lowerDesc.contains("bth") || lowerDesc.contains("通信端口")) {
               return false;
           }
       }

       try {
           // Configure typical GRBL settings; 16 = blocking read mode with 1500 ms read timeout
           port.setBaudRate(115200);
           port.setComPortTimeouts(16, 1500, 0);
           if (!port.openPort()) {
               return false;
           }

           // Wait a bit for potential GRBL welcome after port open
           Thread.sleep(1500);

           // Send GRBL probe "\r\n\r\n?"
           String probeCmd = "\r\n\r\n?";
           // Two line breaks first, then ?, which asks a GRBL controller for a status report. A
           // reply with the banner, ok or an Idle, Run or Alarm status counts as a controller.
           port.writeBytes(probeCmd.getBytes(), probeCmd.length());

           byte[] buffer = new byte[1024];
           // A single read of up to 1024 bytes; a reply split across reads is judged on its first
           // part only.
           int n = port.readBytes(buffer, buffer.length);
           if (n <= 0) {
               return false;
           }
           String resp = new String(buffer, 0, n);

           return resp.contains("Grbl") || resp.contains("ok") || resp.contains("<Idle") || resp.contains("<Run") || resp.contains("<Alarm");
       } catch (Exception e) {
           logger.warn("Probe port {} failed: {}", port.getSystemPortName(), e.getMessage());
           return false;
       } finally {
           // Closing in finally releases the port even when probing fails, so a later real connect
           // can open it.
           if (port.isOpen()) {
               port.closePort();
           }
       }
   }

    /**
     * Handle close RGB lights command
     */
    public void handleCloseRGB(ChannelHandlerContext ctx, JsonNode jsonNode) {
        // Sends RGBOFF straight through backendAPI, bypassing the session's strategy. It writes no
        // success reply; only failures are answered.
        try {
            logger.info("关闭RGB灯");
            backendAPI.sendInstructions(List.of("RGBOFF"));
        } catch (Exception e) {
            logger.error("打开RGB灯失败", e);
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_21230011,
                ResponseBuilder.MessageType.LIGHT_CONTROL);
        }
    }

    /**
     * Handle change light color command
     */
    public void handleChangeLightColor(ChannelHandlerContext ctx, JsonNode jsonNode) {
        // A missing color field throws NullPointerException and is answered with the light error
        // code; on success no reply is written.
        try {
            String color = jsonNode.get("color").asText();

            logger.info("改变灯光颜色， color is : "+color);

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.handleChangeLightColor(color);

        } catch (Exception e) {
            logger.error("打开RGB灯失败", e);
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_21230011,
                ResponseBuilder.MessageType.LIGHT_CONTROL);
        }
    }

    /**
     * Handle recover command
     */
    public void handleRecover(ChannelHandlerContext ctx, JsonNode jsonNode) {
        try {
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.handleRecover();

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER,
                        "Recover command has been sent")
                )
            ));
        } catch (Exception e) {
            logger.error("Recover failed", e);
            ResponseUtils.sendErrorResponse(ctx, "Recover failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER);
        }
    }

    /**
     * Handle set laser mode command
     */
    public void handleSetLaserMode(ChannelHandlerContext ctx, JsonNode jsonNode) {
        try {
            if (ctx == null || jsonNode == null || !jsonNode.has("enable")) {
                logger.warn("SET.LASER.MODE.INVALID_PARAMS");
                ResponseUtils.sendErrorResponse(ctx, "Invalid parameter",
                    ResponseBuilder.MessageType.DEVICE_CONTROL_SET_LASER_MODE);
                return;
            }

            boolean enableLaserMode = jsonNode.get("enable").asBoolean();
            logger.info("SET.LASER.MODE", enableLaserMode);

            // $32 is GRBL's laser-mode setting: enable true sends "$32=1" and false sends "$32=0".
            String command = "$32=" + (enableLaserMode ? "1" : "0");

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            IDeviceControlStrategy strategy = getStrategy(session);
            strategy.setLaserMode(command);

            // Send success response
            ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                        ResponseBuilder.MessageType.DEVICE_CONTROL_SET_LASER_MODE,
                        "Set Laser Mode command has been sent")
                )
            ));
        } catch (Exception e) {
            logger.error("SET.LASER.MODE.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "SetLaserMode failed: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_SET_LASER_MODE);
        }
    }

    /**
     * Implement GCodeExecutionListener interface
     */
    @Override
    public void onGCodeLoaded(List<String> gcodeLines, int totalLines) {
    }

    /**
     * The loading, state, progress and line-status callbacks do nothing in this class; responses
     * and log messages are only logged.
     */
    @Override
    public void onExecutionStateChanged(ExecutionState state) {
    }

    @Override
    public void onProgressUpdated(int currentLine, int totalLines) {
    }

    @Override
    public void onLineStatusUpdated(int lineIndex, String command, LineStatus status) {
    }

    @Override
    public void onResponseReceived(int lineIndex, String response) {
        logger.info("RESPONSE.RECEIVED", response);
    }

    @Override
    public void onLogMessage(String message, LogLevel level) {
        logger.info("RESPONSE.RECEIVED", message);
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        // Broadcast the connection status to all active sessions
         try{
             // The event is serialized once, and the same text goes to every session whose channel
             // is active. Sessions without a channel or with a closed one are skipped. A
             // serialization failure cancels the whole broadcast.
             ObjectNode data = objectMapper.createObjectNode();
             data.put("state",isConnected ? ControllerState.CONNECTED.toString() : ControllerState.DISCONNECTED.toString());
            String message=objectMapper.writeValueAsString(
                ResponseBuilder.event(
                    ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE,
                    isConnected ? DriverMessageCode.CODE_22050001: DriverMessageCode.CODE_22050002,
                    data)
            );
             for (ClientSession session : ClientSessionManager.getAllSessions()) {
                 Channel channel = session.getChannel();
                 if (channel != null && channel.isActive()) {
                     channel.writeAndFlush(new TextWebSocketFrame(message));

                     String key=isConnected ? "CONNECTION.STATUS.CONNECTED":"CONNECTION.STATUS.DISCONNECTED";
                     logger.info("CONNECTION.STATUS.UPDATE.SENT", key);
                 }
             }
        } catch (Exception e) {
            logger.error("FAILED.TO.UPDATE.CONNECTION.STATUS", e);
        }
    }

    public void handleRegisterUserInfo(ChannelHandlerContext ctx, JsonNode jsonNode) {
        // userId and connectionType are required. A missing one makes get return null and the call
        // throw, and this method has no catch around it.
        String userId = jsonNode.get("userId").asText();
        // asInt gives 0 for a non-numeric connectionType, which then behaves as a non-MQTT type.
        Integer connectionType = jsonNode.get("connectionType").asInt();
        // deviceId defaults to the empty string. For MQTT that fails the blank check; for other
        // types it means no binding is stored.
        String deviceId = jsonNode.hasNonNull("deviceId") ? jsonNode.get("deviceId").asText().trim() : "";
        // Connection type 3 = MQTT
        if (connectionType == 3) {
            // For MQTT the device is validated before the session is registered, so a rejected
            // device leaves the channel unregistered with only the error reply sent.
            deviceId = requireAllowedMqttDevice(ctx, deviceId,
                    ResponseBuilder.MessageType.DEVICE_REGISTER_USER_INFO);
            if (deviceId == null) {
                return;
            }
        }
        String userToken = jsonNode.has("userToken") ? jsonNode.get("userToken").asText() : null;

        
        // Register the user session
        ClientSessionManager.registerUserSession(ctx.channel(), userId, connectionType);


        // Save user token to session for API calls
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        
        // An empty or absent token leaves any token already in the session untouched.
        if (userToken != null && !userToken.isEmpty()) {
            session.setUserToken(userToken);
            logger.info("User token saved for userId: {}", userId);
        }

        // Save device binding for either MQTT (required) or other connection types.
        if (!deviceId.isEmpty()) {
            // MQTT binds and subscribes through activateMqttDevice. Other types only store the id
            // in the session.
            if (connectionType == 3) {
                activateMqttDevice(session, deviceId, ctx.channel());
                logger.info("Device monitoring started for userId: {}, deviceId: {}", userId, deviceId);
            } else {
                session.setDeviceId(deviceId);
                logger.info("Device binding saved for userId: {}, deviceId: {}", userId, deviceId);
            }
        }
        
        try {
            // Non-MQTT registrations reply with null data. MQTT ones report the device and its
            // online flags, and the cached status follows the reply.
            ObjectNode responseData = null;
            if (connectionType == 3) {
                responseData = objectMapper.createObjectNode();
                responseData.put("deviceId", deviceId);
                responseData.put("monitoring", true);
                boolean transportOnline = mqttGateway.isDeviceTransportOnline(deviceId);
                responseData.put("online", transportOnline);
                responseData.put("transportOnline", transportOnline);
                Boolean grblOnline = mqttGateway.getDeviceGrblOnline(deviceId);
                if (grblOnline == null) {
                    responseData.putNull("grblOnline");
                } else {
                    responseData.put("grblOnline", grblOnline);
                }
            }
            ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_REGISTER_USER_INFO,
                            DriverMessageCode.CODE_21000001,responseData)
                )
            ));
            if (connectionType == 3) {
                mqttGateway.sendLastStatusToSubscriber(deviceId, ctx.channel());
            }
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown unchecked to the caller rather than answered on
            // the channel.
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies a TaskSession into a flat JSON object with hasActiveTask true; startTime is written
     * as its toString text.
     */
    private ObjectNode activeTaskData(TaskSession taskSession) {
        ObjectNode data = objectMapper.createObjectNode();
        data.put("hasActiveTask", true);
        data.put("taskId", taskSession.getTaskId());
        data.put("fileName", taskSession.getFilename());
        data.put("progress", taskSession.getProgress());
        data.put("isPaused", taskSession.isPaused());
        data.put("startTime", taskSession.getStartTime().toString());
        data.put("completedRows", taskSession.getCompletedRows());
        data.put("totalRows", taskSession.getTotalRows());
        data.put("connectionInfo", taskSession.getConnectionInfo());
        data.put("connectionType", taskSession.getConnectionType());
        return data;
    }

    /**
     * Handle changing the session's connection type (1 = serial, 2 = socket, 3 = MQTT)
     */
    public void handleChangeConnectionType(ChannelHandlerContext ctx, JsonNode jsonNode) {
        
        // Requires a registered user, then accepts only 1, 2 or 3 and stores it. The missing-user
        // error goes out with the register-user message type. Switching to 3 does not bind or
        // subscribe a device; selectDevice or registration does that.
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        // A missing connectionType field throws here before any reply, since no catch surrounds
        // this read.
        int connectionType = jsonNode.get("connectionType").asInt();

        String userId = session.getUserId();
        
        if (userId == null || userId.isEmpty()) {
            ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_21010001,
                ResponseBuilder.MessageType.DEVICE_REGISTER_USER_INFO);
            return;
        }
        
        // Validate connection type
        if (connectionType != 1 &&
            connectionType != 2 &&
            connectionType != 3) {
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_21010004,
                ResponseBuilder.MessageType.DEVICE_CHANGE_CONNECTION_TYPE);
            return;
        }
        
        // Update connection type in session
        session.setConnectionType(connectionType);
        
        try {
            ObjectNode responseData = objectMapper.createObjectNode();
            responseData.put("connectionType", connectionType);
            
            ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CHANGE_CONNECTION_TYPE,
                            DriverMessageCode.CODE_21000002,responseData)
                )
            ));
        } catch (JsonProcessingException e) {
            ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_21030004,
                ResponseBuilder.MessageType.DEVICE_CHANGE_CONNECTION_TYPE);
        }
    }

    /**
     * Handle set_auto_home command - 设置自动归零开关
     */
    public void handleSetAutoHome(ChannelHandlerContext ctx, JsonNode jsonNode) {
        try {
            if (jsonNode == null || !jsonNode.has("enable")) {
                logger.error("SET.AUTO.HOME.INVALID.PARAMS");
                ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_21010005,
                        ResponseBuilder.MessageType.DEVICE_CONFIG_AUTO_HOME);
                return;
            }

            // The flag is stored in MachineConfigManager and echoed back as enabled.
            boolean enable = jsonNode.get("enable").asBoolean();
            logger.info("SET.AUTO.HOME",enable);


            // 设置自动归零开关
            MachineConfigManager.getInstance().setAutoHomeEnabled(enable);

            ObjectNode responseData = objectMapper.createObjectNode();
            responseData.put("enabled", enable);

            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(
                            ResponseBuilder.success(
                                    ResponseBuilder.MessageType.DEVICE_CONFIG_AUTO_HOME,
                                    DriverMessageCode.CODE_21000003,
                                    responseData)
                    )
            ));

        } catch (Exception e) {
            logger.error("SET.AUTO.HOME.FAILED",e);
            ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_21030005,
                    ResponseBuilder.MessageType.DEVICE_CONFIG_AUTO_HOME);
        }
    }

    /**
     * Handle manual command sending
     */
    public void handleManualCommand(ChannelHandlerContext ctx, JsonNode jsonNode) {
        // The first check passes if either direct link is connected, but the command is then
        // routed by the session's type. Type 1 goes to backendAPI after the pending-command guard,
        // type 2 goes to the socket, and any other type is ignored. Success sends no reply.
        ClientSession mqttSession = ClientSessionManager.getSession(ctx.channel());
        if (isMqttSession(mqttSession)) {
            handleMqttManualCommand(ctx, jsonNode, mqttSession);
            return;
        }
        // Check whether a connection is available (no auto-connect)
        if (!backendAPI.isConnected() && !socketCNCController.isConnected()) {
            ResponseUtils.sendErrorResponse(ctx, "Device not connected, please connect first");
            return;
        }

        try {
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            int connectionType = session.getConnectionType();

            if (connectionType == 1) {
                // SERIAL connection: send through backendAPI
                if (!checkNoPendingControlCommand(ctx, ResponseBuilder.MessageType.OTHER)) {
                    return;
                }
                backendAPI.sendGcodeCommand(jsonNode.get("command").asText());
            } else if (connectionType == 2) {
                // SOCKET connection: send through socketCNCController
                socketCNCController.sendCommand(jsonNode.get("command").asText());
            }
        } catch (Exception e) {
            logger.error("MANUAL_COMMAND.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Manual command failed: " + e.getMessage(),
                ResponseBuilder.MessageType.OTHER);
        }
    }

    // ==================== 装拆刀操作处理 ====================

    /**
     * 处理装刀操作
     * @param ctx 通道上下文
     * @param data 请求参数（toolPosition, x, y）
     */
    public void handleInstallTool(ChannelHandlerContext ctx, JsonNode data) {
        executeToolOperation(ctx, data, "install");
    }

    /**
     * 处理拆刀操作
     * @param ctx 通道上下文
     * @param data 请求参数（toolPosition, x, y）
     */
    public void handleRemoveTool(ChannelHandlerContext ctx, JsonNode data) {
        executeToolOperation(ctx, data, "remove");
    }

    /**
     * 统一的装拆刀执行方法
     *
     * @param ctx 通道上下文
     * @param data 请求参数
     * @param operation 操作类型："install" 或 "remove"
     */
    private void executeToolOperation(ChannelHandlerContext ctx, JsonNode data, String operation) {
        // Any operation value other than "install" is handled as remove.
        final boolean isInstall = "install".equals(operation);
        final String opNameCn = isInstall ? "装刀" : "拆刀";

        // Runs on the common ForkJoinPool. The calling thread returns at once, and every reply,
        // errors included, comes from the task.
        CompletableFuture.runAsync(() -> {
            try {
                logger.info("========== 开始{}操作 ==========", opNameCn);

                if (!data.has("toolPosition") || !data.has("x") || !data.has("y")) {
                    ResponseUtils.sendErrorResponse(ctx,
                        "Missing required parameters: toolPosition, x, y",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_TOOL_OPERATION);
                    return;
                }

                int toolPosition = data.get("toolPosition").asInt();
                double x = data.get("x").asDouble();
                double y = data.get("y").asDouble();

                logger.info("{}参数: toolPosition={}, x={}, y={}", opNameCn, toolPosition, x, y);

                if (!backendAPI.isConnected()) {
                    ResponseUtils.sendErrorResponse(ctx, "Device not connected",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_TOOL_OPERATION);
                    return;
                }

                ControllerStatus status = backendAPI.getController().getControllerStatus();
                // As in auto tool setting, a null status does not stop the operation; only a known
                // non-IDLE state does.
                if (status != null && status.getState() != ControllerState.IDLE) {
                    ResponseUtils.sendErrorResponse(ctx,
                        "Device is not in IDLE state, current state: " + status.getState(),
                        ResponseBuilder.MessageType.DEVICE_CONTROL_TOOL_OPERATION);
                    return;
                }

                Object holder = new Object();

                // Step 1: 归零
                logger.info("Step 1: 归零 ($H)");
                // $H is GRBL's homing command. Its end is detected by polling for IDLE in
                // waitForIdleState, not through the tracker.
                GCodeInstruction homeCmd = new GCodeInstruction("$H", holder);
                backendAPI.executeOnBatch(List.of(homeCmd));
                waitForIdleState();
                logger.info("归零完成");

                // Step 2: 移动到对应位置
                logger.info("Step 2: 移动到{}号位 (X={}, Y={})", toolPosition, x, y);
                GCodeInstruction moveCmd = new GCodeInstruction(
                    String.format("G53 G0 X%.3f Y%.3f", x, y), holder);
                backendAPI.executeOnBatch(List.of(moveCmd));
                positionTracker.waitForPositionAtCommandCompletion(moveCmd.getId());

                logger.info("移动完成");

                // Step 3: 执行对应的 tap gcode 文件
                logger.info("Step 3: 执行{}代码", opNameCn);
                // The tool-change G-code comes from a classpath resource chosen by the operation.
                // The call returns only after the tracker wait for that resource's last
                // instruction returns.
                executeToolGcodeFromFile(
                    isInstall ? "251124老装置小夹具3018先下压后转装刀代码.tap" : "251124老装置小夹具3018拆刀代码.tap");
                logger.info("{}完成", opNameCn);

                // Send success response
                ObjectNode responseData = objectMapper.createObjectNode();
                responseData.put("toolPosition", toolPosition);
                responseData.put("x", x);
                responseData.put("y", y);

                // Install and remove answer with different success codes and the same payload of
                // position number and XY.
                ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_TOOL_OPERATION,
                            isInstall ? DriverMessageCode.CODE_21200009 : DriverMessageCode.CODE_21200010,
                        responseData)
                )));

                logger.info("========== {}操作完成 ==========", opNameCn);
            } catch (Exception e) {
                logger.error("{}操作失败", opNameCn, e);
                ResponseUtils.sendErrorResponse(ctx, operation + " tool failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_TOOL_OPERATION);
            }
        });
    }

    /**
     * 执行指定路径的 tap 文件代码（通用）
     * @param gcodePath tap 文件路径
     */
    private void executeToolGcodeFromFile(String gcodePath) throws Exception {
        // Loads a classpath resource as UTF-8, splits it on line feeds, drops blank lines and
        // lines starting with ;, and sends the rest as one batch. "G0 X1\r\n; lift\n\nG0 Z5"
        // yields two instructions, because trim removes the \r left by CRLF line endings.
        java.io.InputStream inputStream =
            getClass().getClassLoader().getResourceAsStream(gcodePath);
        if (inputStream == null) {
            throw new Exception("Tool gcode template not found: " + gcodePath);
        }

        String gcode = new String(
            inputStream.readAllBytes(), StandardCharsets.UTF_8);
        inputStream.close();

        Object holder = new Object();
        java.util.List<GCodeInstruction> instructions = new java.util.ArrayList<>();
        String[] lines = gcode.split("\n");

        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith(";")) {
                instructions.add(new GCodeInstruction(trimmed, holder));
            }
        }

        logger.info("Sending {} tool gcode instructions", instructions.size());
        backendAPI.executeOnBatch(instructions);

        // An empty file sends an empty batch and returns without waiting.
        if (!instructions.isEmpty()) {
            GCodeInstruction lastCmd = instructions.get(instructions.size() - 1);
            positionTracker.waitForPositionAtCommandCompletion(lastCmd.getId());
        }

        logger.info("Tool gcode executed successfully");
    }

    // ==================== WiFi 连接 CNC 操作处理 ====================

    /**
     * 处理WiFi连接CNC请求
     * 连接到CNC的Socket服务端
     *
     * @param ctx 通道上下文
     * @param json 请求参数（ip: IP地址, port: 端口）
     */
    public void handleWifiConnect(ChannelHandlerContext ctx, JsonNode json) {
        try {
            // Parameters may be wrapped in data. The port defaults to 8080 and is not
            // range-checked.
            JsonNode data = json.has("data") ? json.get("data") : json;
            String ip = data.has("ip") ? data.get("ip").asText() : null;
            int port = data.has("port") ? data.get("port").asInt() : 8080;
            
            if (ip == null || ip.isEmpty()) {
                ResponseUtils.sendErrorResponse(ctx,"Missing required parameter: ip",
                    ResponseBuilder.MessageType.WIFI_CONNECT);
                return;
            }
            
            logger.info("WiFi连接CNC: ip={}, port={}", ip, port);
            
            // 检查是否已连接
            if (socketCNCController.isConnected()) {
                // Any existing socket connection is closed first, so a failed connect leaves no
                // connection at all.
                logger.info("已有连接，先断开");
                socketCNCController.disconnect();
            }
            
            // 连接到CNC
            boolean connected = socketCNCController.connect(ip, port);
            
            if (connected) {
                logger.info("WiFi连接CNC成功: {}:{}", ip, port);
                ObjectNode responseData = objectMapper.createObjectNode();
                responseData.put("ip", ip);
                responseData.put("port", port);
                responseData.put("isConnected", true);

                ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                        ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_CONNECT,
                                DriverMessageCode.CODE_26000001,
                                responseData)
                )));
            } else {
                logger.error("WiFi连接CNC失败: {}:{}", ip, port);
                ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_26030001,
                        ResponseBuilder.MessageType.WIFI_CONNECT);
            }
            
        } catch (Exception e) {
            logger.error("WiFi连接CNC异常", e);
            ResponseUtils.sendErrorResponse(ctx,DriverMessageCode.CODE_26030001,
                ResponseBuilder.MessageType.WIFI_CONNECT);
        }
    }
    
    /**
     * 处理WiFi断开CNC连接请求
     *
     * @param ctx 通道上下文
     * @param json 请求数据
     */
    public void handleWifiDisconnect(ChannelHandlerContext ctx, JsonNode json) {
        try {
            logger.info("WiFi断开CNC连接");
            
            // Disconnecting while not connected still succeeds, with CODE_26000002 instead of the
            // CODE_26000003 sent after a real disconnect.
            if (!socketCNCController.isConnected()) {
                ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                        ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_DISCONNECT,
                                DriverMessageCode.CODE_26000002,
                                wifiConnectionData(false))
                )));
                return;
            }
            
            socketCNCController.disconnect();
            
            ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_DISCONNECT,
                            DriverMessageCode.CODE_26000003,
                            wifiConnectionData(false))
            )));
            
            logger.info("WiFi断开CNC连接成功");
            
        } catch (Exception e) {
            logger.error("WiFi断开CNC连接异常", e);
            ResponseUtils.sendErrorResponse(ctx, "WiFi disconnect failed: " + e.getMessage(),
                ResponseBuilder.MessageType.WIFI_DISCONNECT);
        }
    }
    
    /**
     * 处理WiFi发送G-Code命令请求
     *
     * @param ctx 通道上下文
     * @param json 请求参数（command: G-Code命令字符串）
     */
    public void handleWifiSendGcode(ChannelHandlerContext ctx, JsonNode json) {
        try {
            JsonNode data = json.has("data") ? json.get("data") : json;
            String command = data.has("command") ? data.get("command").asText() : null;
            
            if (command == null || command.isEmpty()) {
                ResponseUtils.sendErrorResponse(ctx,"Missing required parameter: command",
                    ResponseBuilder.MessageType.WIFI_SEND_GCODE);
                return;
            }
            
            // The command is passed on as given, with no length or content checks; the reply
            // confirms only that it was handed to the socket controller.
            if (!socketCNCController.isConnected()) {
                ResponseUtils.sendErrorResponse(ctx,"CNC not connected. Please connect first.",
                        ResponseBuilder.MessageType.WIFI_SEND_GCODE);
                return;
            }
            
            logger.info("WiFi发送G-Code: {}", command);
            
            // 发送命令到CNC
            socketCNCController.sendCommand(command);

            ObjectNode responseData = objectMapper.createObjectNode();
            responseData.put("command", command);

            ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_SEND_GCODE,
                            DriverMessageCode.CODE_26000004,
                            responseData)
            )));
            
        } catch (Exception e) {
            logger.error("WiFi发送G-Code异常", e);
            ResponseUtils.sendErrorResponse(ctx,"WiFi send gcode failed: " + e.getMessage(),
                ResponseBuilder.MessageType.WIFI_SEND_GCODE);
        }
    }
    
    /**
     * 处理WiFi连接CNC状态查询请求
     * 返回SocketCNCController的连接状态
     *
     * @param ctx 通道上下文
     * @param json 请求数据
     */
    public void handleWifiStatus(ChannelHandlerContext ctx, JsonNode json) {
        try {
            // Connected answers with CODE_26000005 and not connected with CODE_26000006; the
            // payload carries the same flag.
            boolean isConnected = socketCNCController.isConnected();

            ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_STATUS,
                            isConnected ? DriverMessageCode.CODE_26000005 : DriverMessageCode.CODE_26000006,
                            wifiConnectionData(isConnected))
            )));
            
        } catch (Exception e) {
            logger.error("WiFi状态查询异常", e);
            ResponseUtils.sendErrorResponse(ctx,"WiFi status query failed: " + e.getMessage(),
                ResponseBuilder.MessageType.WIFI_STATUS);
        }
    }

    /**
     * 处理WiFi扫描CNC设备请求
     * 收集所有本机IP，遍历所有网段扫描80和8080端口
     *
     * @param ctx 通道上下文
     * @param json 请求数据
     */
    public void handleWifiScan(ChannelHandlerContext ctx, JsonNode json) {
        // Runs on the common pool and sends two messages: scanning true at once, then scanning
        // false with the device list. A failure sends an error with scanning false.
        CompletableFuture.runAsync(() -> {
            try {
                logger.info("开始扫描局域网CNC设备 (UltimateCncScanner)...");

                ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                        ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_SCAN,
                                DriverMessageCode.CODE_26000007,
                                wifiScanData(true, null))
                )));

                List<Map<String, Object>> devices = scanCncDevicesUltimate();

                logger.info("扫描完成，发现 {} 个设备", devices.size());

                ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                        ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_SCAN,
                                DriverMessageCode.CODE_26000008,
                                wifiScanData(false, devices))
                )));

            } catch (Exception e) {
                logger.error("WiFi扫描异常", e);
                try {
                    ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                            ResponseBuilder.error(ResponseBuilder.MessageType.WIFI_SCAN,
                                    DriverMessageCode.CODE_26030005,
                                    wifiScanData(false, null))
                    )));
                } catch (JsonProcessingException ex) {
                    logger.error("发送错误响应失败", ex);
                }
            }
        });
    }

    /**
     * 扫描局域网CNC设备
     * - 获取所有本机IP网段
     * - 遍历所有网段 (1-254)
     * - 扫描80和8080端口
     * - 验证GRBL设备
     *
     * @return 设备信息列表（简化格式）
     */
    private List<Map<String, Object>> scanCncDevicesUltimate() {
        List<Map<String, Object>> devices = Collections.synchronizedList(new ArrayList<>());

        // 获取所有本机真实IPv4地址
        List<String> localIps = getAllLocalIps();

        if (localIps.isEmpty()) {
            logger.warn("未检测到有效的网络连接");
            return devices;
        }

        logger.info("检测到本机IP地址: {}", localIps);

        // 遍历所有本机IP，按 /24 网段扫描
        for (String ip : localIps) {
            // 获取网段前缀 (如 192.168.1.)
            String subnet = ip.substring(0, ip.lastIndexOf(".") + 1);
            logger.info("扫描网段: {}1-254", subnet);
            devices.addAll(scanSubnetUltimate(subnet));
        }

        return devices;
    }

    /**
     * 并发扫描网段的所有IP和端口
     * 使用阻塞 Socket 连接，超时 2 秒
     *
     * @param subnet 子网前缀 (如 192.168.1.)
     * @return 单个网段的扫描结果
     */
    private List<Map<String, Object>> scanSubnetUltimate(String subnet) {
        // Queues 254 hosts times 2 ports, 508 connect attempts, on 100 threads. Each attempt waits
        // at most 2 s, so silent hosts alone take about six rounds, roughly 12 s.
        List<Map<String, Object>> results = Collections.synchronizedList(new ArrayList<>());

        // 使用固定大小线程池，限制并发数
        ExecutorService executor = Executors.newFixedThreadPool(100);
        List<Future<?>> futures = new ArrayList<>();

        int[] portsToCheck = {80, 8080};


        // 遍历所有IP
        for (int i = 1; i < 255; i++) {
            String targetIp = subnet + i;

            // 遍历两个端口
            for (int port : portsToCheck) {
                final String ip = targetIp;
                final int p = port;

                // A port counts as reachable when the TCP connect completes. That socket is closed
                // at once, and verifyGrblDevice opens a new one. Every reachable port is listed,
                // with isGrbl telling whether it answered like GRBL.
                futures.add(executor.submit(() -> {
                    boolean portReachable = false;

                    // 第一步：检测端口是否可达
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(ip, p), 2000);
                        portReachable = true;
                        logger.info("✅ 端口可达: {}:{}", ip, p);
                    } catch (Exception ex) {
                        // 端口不可达，不记录日志
                        return;
                    }

                    // 第二步：验证是否为GRBL设备
                    if (portReachable) {
                        boolean isGrbl = verifyGrblDevice(ip, p);

                        Map<String, Object> device = new HashMap<>();
                        device.put("ip", ip);
                        device.put("port", p);
                        device.put("isGrbl", isGrbl);
                        results.add(device);
                        
                        logger.info("设备信息: {}:{} - isGrbl={}", ip, p, isGrbl);
                    }
                }));
            }
        }

        // 等待所有任务完成（最多60秒）
        executor.shutdown();
        try {
            // The pool gets 60 s after shutdown. Tasks still running then are interrupted, and
            // results already added stay in the list.
            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                logger.warn("扫描超时，强制终止");
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        logger.info("扫描完成，共发现 {} 个设备", results.size());

        return results;
    }

    /**
     * 获取所有本机局域网IPv4地址
     * 过滤虚拟网卡，只保留真实局域网IP
     *
     * @return 本机IP地址列表
     */
    private List<String> getAllLocalIps() {
        // Keeps IPv4 addresses of interfaces that are up, not loopback and not matched by
        // isVirtualInterface. An error while enumerating returns the addresses found so far,
        // possibly none.
        List<String> ips = new ArrayList<>();

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();

                // 跳过回环接口、未启动接口
                if (iface.isLoopback() || !iface.isUp()) {
                    continue;
                }

                String name = iface.getName().toLowerCase();
                String displayName = iface.getDisplayName().toLowerCase();

                // 跳过常见虚拟网卡
                if (isVirtualInterface(name, displayName)) {
                    logger.debug("跳过虚拟网卡: {}", iface.getDisplayName());
                    continue;
                }

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();

                    // 只处理 IPv4
                    if (addr instanceof Inet4Address) {
                        ips.add(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            logger.error("获取本机IP失败", e);
        }

        return ips;
    }

    /**
     * 判断是否为虚拟网卡
     */
    private boolean isVirtualInterface(String name, String displayName) {
        // Substring match on names the caller has already lowercased. docker0, vmnet8, any name
        // containing br- and a display name containing VirtualBox are all skipped.
        String[] virtualKeywords = {
            "vmware", "vmnet", "virtualbox", "vbox",
            "hyper-v", "docker", "veth", "br-",
            "virbr", "vnic", "loopback", "pseudo",
            "tunnel"
        };

        for (String keyword : virtualKeywords) {
            if (name.contains(keyword) || displayName.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    // GRBL状态关键词
    private static final String[] GRBL_STATES = {"Idle", "Run", "Hold", "Jog", "Alarm", "Door", "Check", "Home", "Sleep"};

    /**
     * 验证设备是否为GRBL设备（连接一次，先等待自动消息，再发送?并最多读取3次响应）
     * 规则：
     * - 响应包含"Grbl"（忽略大小写）→ GRBL
     * - 响应为GRBL状态报告（以"<"开头且状态以Idle, Run, Hold等开头）→ GRBL
     * - 响应为"ok"（表示GRBL收到?但返回通用确认）→ GRBL
     * - 响应以"HTTP/"开头（HTTP服务器）→ 不是GRBL
     *
     * @param ip 设备IP地址
     * @param port 设备端口
     * @return 是否为GRBL设备
     */
    private boolean verifyGrblDevice(String ip, int port) {
        // Works in two phases on one socket with a 2 s read timeout: one read for an unsolicited
        // banner, then up to three reads after sending ?\n. Any chunk starting with HTTP/ ends the
        // check as not GRBL. The worst case is about 10 s: a 2 s connect, a 2 s banner wait and
        // three 2 s reads.
        Socket socket = null;
        
        try {
            logger.info("开始验证GRBL设备: {}:{}", ip, port);
            
            // 创建连接（只连接一次）
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), 2000);
            // The read timeout turns a silent read into SocketTimeoutException instead of a block;
            // both read phases treat that as wait over, try the next step.
            socket.setSoTimeout(2000);

            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            StringBuilder responseBuilder = new StringBuilder();
            
            // 等待自动响应（可选，快速检查）
            logger.info("等待自动欢迎消息: {}:{}", ip, port);
            try {
                int read = in.read(buffer);
                if (read > 0) {
                    String response = new String(buffer, 0, read);
                    responseBuilder.append(response);
                    
                    logger.info("收到自动响应 {}:{} - {}", ip, port, response.trim());
                    
                    // 检查是否是HTTP服务器
                    if (response.startsWith("HTTP/")) {
                        logger.info("跳过HTTP服务器: {}:{}", ip, port);
                        return false;
                    }
                    
                    // 检查是否是GRBL响应
                    if (isValidGrblResponse(response)) {
                        logger.info("✅ GRBL验证成功(自动响应): {}:{}", ip, port);
                        return true;
                    }
                }
            } catch (SocketTimeoutException e) {
                // 自动消息超时是正常的，继续发送命令
                logger.info("等待自动消息超时，尝试发送命令: {}:{}", ip, port);
            }
            
            // 发送?命令
            logger.info("发送?命令: {}:{}", ip, port);
            try {
                out.write("?\n".getBytes());
                out.flush();
            } catch (Exception ex) {
                logger.warn("发送?命令失败: {}:{} - {}", ip, port, ex.getMessage());
                return false;
            }
            
            // 等待响应（最多读取3次）
            for (int attempt = 0; attempt < 3; attempt++) {
                try {
                    logger.info("第{}次读取响应: {}:{}", attempt + 1, ip, port);
                    int read = in.read(buffer);
                    if (read > 0) {
                        String response = new String(buffer, 0, read);
                        responseBuilder.append(response);
                        
                        logger.info("GRBL验证响应 {}:{} (尝试{}) - {}", ip, port, attempt + 1, response.trim());

                        // 检查是否是HTTP服务器
                        if (response.startsWith("HTTP/")) {
                            logger.info("跳过HTTP服务器: {}:{}", ip, port);
                            return false;
                        }
                        
                        // 检查是否是GRBL响应
                        String allResponses = responseBuilder.toString();
                        // Tests everything read so far, banner included, so a status split over
                        // two reads can still match when it is the first text received.
                        if (isValidGrblResponse(allResponses)) {
                            logger.info("✅ GRBL验证成功: {}:{}", ip, port);
                            return true;
                        }

                        // 继续读取更多响应（GRBL可能分多次发送）
                        continue;
                    }
                    // read == -1 表示连接被关闭，可以提前退出
                    if (read == -1) {
                        // -1 means the peer closed the connection, so further reads cannot yield
                        // anything.
                        logger.info("连接被关闭: {}:{}", ip, port);
                        break;
                    }
                } catch (SocketTimeoutException e) {
                    logger.info("读取超时(尝试{}): {}:{}", attempt + 1, ip, port);
                    continue;
                }
            }
            
            logger.info("❌ 未收到有效GRBL响应: {}:{}", ip, port);
            return false;

        } catch (SocketTimeoutException e) {
            logger.info("连接超时: {}:{}", ip, port);
            return false;
        } catch (Exception e) {
            logger.info("GRBL验证异常 {}:{} - {}", ip, port, e.getMessage());
            return false;
        } finally {
            // 确保连接一定被关闭
            if (socket != null && !socket.isClosed()) {
                try {
                    // Close errors are ignored, so they cannot change the result already decided.
                    socket.close();
                } catch (Exception e) {
                    // 忽略关闭异常
                }
            }
        }
    }

    /**
     * 验证响应是否为有效的GRBL响应
     * 规则：
     * 1. 包含"Grbl"（忽略大小写）→ GRBL
     * 2. 为"ok"（GRBL收到?的确认）→ GRBL
     * 3. 以"<"开头且状态部分以GRBL状态关键词开头 → GRBL
     */
    private boolean isValidGrblResponse(String response) {
        // 检查是否包含"Grbl"（忽略大小写）
        if (response.toLowerCase().contains("grbl")) {
            // First rule, ignoring case: a banner such as "Grbl 1.1h" or any text containing grbl
            // passes.
            logger.info("GRBL验证成功(欢迎消息): {}", response);
            return true;
        }

        // 检查是否是"ok"响应（GRBL收到?命令后返回的确认）
        if (response.trim().equalsIgnoreCase("ok")) {
            // "ok\r\n" trims to ok and passes; ok followed by further text does not.
            logger.info("GRBL验证成功(ok响应): {}", response);
            return true;
        }

        // 检查是否包含GRBL状态关键词
        if (response.startsWith("<") && response.contains(">")) {
            // 提取状态部分
            int endIndex = response.indexOf(">");
            // The text between the leading < and the first > is matched by prefix:
            // "<Idle|MPos:0.000,0.000,0.000>" gives "Idle|MPos:..." and passes, while "<html>"
            // gives "html" and fails.
            String statusContent = response.substring(1, endIndex);
            for (String state : GRBL_STATES) {
                if (statusContent.startsWith(state)) {
                    logger.info("GRBL验证成功(状态响应): {}", response);
                    return true;
                }
            }
            return false;
        }

        return false;
    }

    /**
     * 自动扫描并连接CNC设备
     * 整合 handleWifiScan + handleWifiConnect 功能
     * 扫描到设备后先断开旧连接，再按GRBL优先逐个尝试连接，连接成功后立即推送结果
     *
     * @param ctx 通道上下文
     * @param json 请求数据
     */
    public void handleWifiAutoConnect(ChannelHandlerContext ctx, JsonNode json) {
        // Combines scan and connect. It reports scanning, scans, closes any existing socket
        // connection, then tries devices in order until one connect succeeds. The outcome is one
        // of not_found, connected, all_failed or error, each sent as its own message.
        CompletableFuture.runAsync(() -> {
            try {
                logger.info("开始自动扫描并连接CNC设备 (UltimateCncScanner)...");

                // 1. 推送开始扫描
                ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(
                        ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_AUTO_CONNECT,
                                DriverMessageCode.CODE_26000009,
                                wifiAutoConnectData("scanning", null, 0, false, null))
                )));

                // 2. 扫描设备（未找到时返回空列表）
                List<Map<String, Object>> results = scanCncDevicesUltimate();

                if (results.isEmpty()) {
                    logger.warn("未发现任何设备");

                    ctx.writeAndFlush(new TextWebSocketFrame(
                        objectMapper.writeValueAsString(
                            ResponseBuilder.error(ResponseBuilder.MessageType.WIFI_AUTO_CONNECT,
                                    DriverMessageCode.CODE_26020002,
                                    wifiAutoConnectData("not_found", null, 0, false, 0))
                    )));
                    return;
                }

                logger.info("发现 {} 个设备，开始逐个尝试连接...", results.size());

                // 3. 断开之前的连接（只保留最新的）
                if (socketCNCController.isConnected()) {
                    socketCNCController.disconnect();
                }

                // 4. 逐个尝试连接（GRBL优先）
                boolean connected = false;
                String connectedIp = null;
                int connectedPort = 0;
                boolean isGrbl = false;

                // GRBL-verified devices are tried first and the rest after, keeping scan order
                // within each group; [A plain, B GRBL, C plain] is tried as B, A, C.
                List<Map<String, Object>> grblDevices = results.stream()
                    .filter(d -> Boolean.TRUE.equals(d.get("isGrbl")))
                    .toList();

                List<Map<String, Object>> otherDevices = results.stream()
                    .filter(d -> !Boolean.TRUE.equals(d.get("isGrbl")))
                    .toList();

                List<Map<String, Object>> orderedDevices = new ArrayList<>();
                orderedDevices.addAll(grblDevices);
                orderedDevices.addAll(otherDevices);

                for (Map<String, Object> device : orderedDevices) {
                    String ip = (String) device.get("ip");
                    // The scanner stores the port as an Integer, so this cast and unboxing hold
                    // for scanned entries.
                    int port = (Integer) device.get("port");
                    boolean deviceIsGrbl = Boolean.TRUE.equals(device.get("isGrbl"));

                    logger.info("尝试连接 {}:{} (GRBL验证: {})", ip, port, deviceIsGrbl);

                    try {
                        // A connect that throws is logged, and the loop moves on to the next
                        // device.
                        connected = socketCNCController.connect(ip, port);

                        if (connected) {
                            connectedIp = ip;
                            connectedPort = port;
                            isGrbl = deviceIsGrbl;
                            logger.info("✅ 连接成功: {}:{}", ip, port);
                            break;
                        } else {
                            logger.warn("❌ 连接失败: {}:{}", ip, port);
                        }
                    } catch (Exception e) {
                        logger.warn("❌ 连接异常 {}:{} - {}", ip, port, e.getMessage());
                    }
                }

                // 5. 推送结果
                if (connected) {
                    logger.info("自动连接成功: {}:{} (GRBL验证: {})", connectedIp, connectedPort, isGrbl);

                    ctx.writeAndFlush(new TextWebSocketFrame(
                        objectMapper.writeValueAsString(
                            ResponseBuilder.success(ResponseBuilder.MessageType.WIFI_AUTO_CONNECT,
                                    DriverMessageCode.CODE_26000010,
                                    wifiAutoConnectData("connected", connectedIp, connectedPort, isGrbl, null))
                    )));
                } else {
                    logger.error("所有设备连接失败，共尝试 {} 个设备", orderedDevices.size());

                    ctx.writeAndFlush(new TextWebSocketFrame(
                        objectMapper.writeValueAsString(
                            ResponseBuilder.error(ResponseBuilder.MessageType.WIFI_AUTO_CONNECT,
                                    DriverMessageCode.CODE_26030006,
                                    wifiAutoConnectData("all_failed", null, 0, false, orderedDevices.size()))
                    )));
                }

            } catch (Exception e) {
                logger.error("WiFi自动连接异常", e);
                try {
                    ctx.writeAndFlush(new TextWebSocketFrame(
                        objectMapper.writeValueAsString(
                            ResponseBuilder.error(ResponseBuilder.MessageType.WIFI_AUTO_CONNECT,
                                    DriverMessageCode.CODE_26030007,
                                    wifiAutoConnectData("error", null, 0, false, null))
                    )));
                } catch (JsonProcessingException ex) {
                    logger.error("发送错误响应失败", ex);
                }
            }
        });
    }

    private ObjectNode wifiConnectionData(boolean connected) {
        ObjectNode data = objectMapper.createObjectNode();
        data.put("isConnected", connected);
        return data;
    }

    /**
     * With devices null, as in the start message, deviceCount and devices are left out entirely
     * rather than sent as empty.
     */
    private ObjectNode wifiScanData(boolean scanning, List<Map<String, Object>> devices) {
        ObjectNode data = objectMapper.createObjectNode();
        data.put("scanning", scanning);
        if (devices != null) {
            data.put("deviceCount", devices.size());
            data.set("devices", objectMapper.valueToTree(devices));
        }
        return data;
    }

    /**
     * Connection fields appear only when ip is given, and then isConnected is always true.
     * deviceCount appears only when non-null, so not_found sends 0 and the scanning message sends
     * none.
     */
    private ObjectNode wifiAutoConnectData(String status, String ip, int port, boolean isGrbl, Integer deviceCount) {
        ObjectNode data = objectMapper.createObjectNode();
        data.put("status", status);
        if (ip != null) {
            data.put("ip", ip);
            data.put("port", port);
            data.put("isGrbl", isGrbl);
            data.put("isConnected", true);
        }
        if (deviceCount != null) {
            data.put("deviceCount", deviceCount);
        }
        return data;
    }

    /**
     * 等待 CNC 状态变为 IDLE
     * 每次检查后延时 100ms，最多重试 600 次（60秒）
     */
    private void waitForIdleState() throws Exception {
        logger.info("等待 CNC 状态变为 IDLE...");
        // Checks with retries 0 through 600, 601 checks 100 ms apart, so it gives up after about
        // 60 s. A null status counts as not idle. Progress is logged whenever retries is a
        // multiple of 10, about once a second, with retries / 10 as the elapsed seconds.
        int retries = 0;
        do {
            ControllerStatus status = backendAPI.getController().getControllerStatus();
            if (status != null && status.getState() == ControllerState.IDLE) {
                logger.info("✅ CNC 状态已变为 IDLE");
                return;
            }

            if (retries % 10 == 0) {  // 每秒打印一次
                logger.info("⏳ 等待 IDLE 状态: {}秒, 当前状态: {}",
                    retries / 10,
                    status != null ? status.getState() : "null");
            }

            Thread.sleep(100);  // 100ms 延时
            retries++;
        } while (retries <= 600);  // 100ms * 600 = 60秒

        throw new Exception("等待 IDLE 状态超时（60秒）");
    }
}
