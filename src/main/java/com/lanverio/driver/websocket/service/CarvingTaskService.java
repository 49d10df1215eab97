/*
 * Handles the websocket requests that drive a carving job: start, pause, resume, frame preview,
 * cancel, and saving, checking, recovering, restoring and clearing a resume checkpoint. Each
 * public handler looks up the channel's ClientSession, usually checks that a device is connected,
 * and picks a G-code file from that session. It then hands the work either to a per-call device
 * control strategy or straight to the backend API, and answers with a JSON text frame. Handlers
 * share state through the ClientSession (current file and kind, task id, resume ack line, resume
 * file and type, coordinates-restored flag), the persisted task store and the timerLogSending
 * flag. Checkpoint recovery needs a fixed order: handleRecoverCheckpoint (or
 * handleRestoreCheckpointCoordinates) arms the session, and the next handleCarve consumes that
 * state to resume mid-file.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.enums.ControlState;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.JobModel;
import com.lanverio.core.model.MachineConfig;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.core.resume.CheckpointData;
import com.lanverio.core.resume.CheckpointRecoveryPlan;
import com.lanverio.core.resume.CheckpointSaveProgress;
import com.lanverio.core.resume.CheckpointService;
import com.lanverio.core.resume.GcodeExecutionModel;
import com.lanverio.core.resume.HardwareCheckpointService;
import com.lanverio.core.resume.MotionDrainWaiter;
import com.lanverio.core.resume.ResumeGcodeAnalyzer;
import com.lanverio.core.service.LaCraftBackendAPI;
import com.lanverio.core.timer.WorkZeroManager;
import com.lanverio.core.uitils.GcodeHelper;
import com.lanverio.core.uitils.ThreadPoolManager;
import com.lanverio.core.uitils.TimeUtils;
import com.lanverio.driver.websocket.model.CarveCancelEvent;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.CurrentFileKind;
import com.lanverio.driver.websocket.model.TaskSession;
import com.lanverio.driver.websocket.service.stl.AutoToolChangeExecutor;
import com.lanverio.driver.websocket.service.stl.GcodeSender;
import com.lanverio.driver.websocket.strategy.DeviceControlStrategyFactory;
import com.lanverio.driver.websocket.strategy.IDeviceControlStrategy;
import com.lanverio.driver.websocket.test.SocketCNCController;
import com.lanverio.driver.websocket.utils.BoundsUtils;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.FileUtils;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.ResponseUtils;
import com.lanverio.driver.websocket.utils.TaskPersistenceManager;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 雕刻任务管理业务逻辑服务
 * 处理雕刻及文件流传输相关的业务逻辑
 */
public class CarvingTaskService {

    /**
     * Set to true when a carve starts or resumes, and to false on pause and during cleanup. It is
     * an instance field, so every channel served by this service instance shares one value.
     */
    private final AtomicBoolean timerLogSending = new AtomicBoolean(true);

    /**
     * The device counts as reachable when either this backend API or socketCNCController below
     * reports a connection. Checkpoint, resume and probe-compensation steps address the backend
     * API's controller directly.
     */
    private final IBackendAPI backendAPI;
    private final SocketCNCController socketCNCController;
    private final StatusMonitorService statusMonitorService;
    /**
     * Uses the fully qualified class name as the logger name.
     */
    private final Logger logger =LoggerFactory.getLogger(CarvingTaskService.class.getName());
    /**
     * One shared mapper serves two jobs: it parses the incoming machineConfig node and serialises
     * every response frame this class writes.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * Within this class it is used only by the background job-log save that follows a cancel.
     */
    private LaCraftBackendAPI backendService = new LaCraftBackendAPI();
    /**
     * Process-wide singleton. Its recorded state is reported in the carve response, and a failed
     * cancel clears it.
     */
    private final WorkZeroManager workZeroManager  = WorkZeroManager.getInstance(); // 初始化工作零点管理器

    private final CarvingVideoRecordingService videoRecordingService;
    private final CameraStreamService cameraStreamService;
    private final H264StreamService h264StreamService;
    /**
     * Decides, from the session, the current file and the machine state, whether a cancel command
     * must reach the device. It also builds the cancel events that are sent back to the client.
     */
    private final CarveCancelCoordinator carveCancelCoordinator;

    /**
     * Collaborators are stored as given, with no null checks. handleCancel checks each streaming
     * service for null before using it, while handleCarve calls the video and camera services
     * directly.
     */
    public CarvingTaskService(IBackendAPI backendAPI,
                             SocketCNCController socketCNCController,
                             StatusMonitorService statusMonitorService,
                             CarvingVideoRecordingService videoRecordingService,
                             CameraStreamService cameraStreamService,
                             H264StreamService h264StreamService,
                             CarveCancelCoordinator carveCancelCoordinator) {
        this.backendAPI = backendAPI;
        this.socketCNCController = socketCNCController;
        this.statusMonitorService = statusMonitorService;
        this.videoRecordingService = videoRecordingService;
        this.cameraStreamService = cameraStreamService;
        this.h264StreamService = h264StreamService;
        this.carveCancelCoordinator = carveCancelCoordinator;
    }

    /**
     * 获取当前机器状态
     * @return 机器状态字符串
     */
    private String getCurrentMachineState() {
        // The boolean queries are checked in a fixed order: idle, then paused, then sending. A
        // backend that reports both paused and sending therefore yields "HOLD". Only when none of
        // them holds is the raw control state consulted. Any exception is logged at debug level
        // and turns into "UNKNOWN", so callers never see a failure here. handleCheckCheckpoint
        // accepts a checkpoint only when this returns exactly "IDLE".
        try {
            if (backendAPI.isIdle()) {
                return "IDLE";
            } else if (backendAPI.isPaused()) {
                return "HOLD";
            } else if (backendAPI.isSendingFile()) {
                return "RUN";
            } else {
                ControlState controlState = backendAPI.getControlState();
                if (controlState == null) {
                    return "UNKNOWN";
                }
                // Only the five listed states are renamed. Any other ControlState is returned as
                // its enum constant name, unchanged.
                return switch (controlState) {
                    case COMM_IDLE -> "IDLE";
                    case COMM_SENDING_PAUSED -> "HOLD";
                    case COMM_SENDING -> "RUN";
                    case COMM_DISCONNECTED -> "DISCONNECTED";
                    case ALARM -> "ALARM";
                    default -> controlState.name();
                };
            }
        } catch (Exception e) {
            logger.debug("Failed to resolve current machine state", e);
            return "UNKNOWN";
        }
    }

    /**
     * 验证用户会话
     */
    private ClientSession validateSession(ChannelHandlerContext ctx, ResponseBuilder.MessageType messageType) {
        // A missing session or a session without a user id writes an error frame with the caller's
        // message type and returns null. Callers must return at once on null, because the client
        // has already been told.
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        if (session == null || session.getUserId() == null) {
            ResponseUtils.sendErrorResponse(ctx, "User ID not found, please reconnect", messageType );
            return null;
        }
        return session;
    }

    /**
     * 验证设备连接状态
     */
    private boolean validateDeviceConnection(ChannelHandlerContext ctx, ResponseBuilder.MessageType messageType) {
        // Either connection path is enough. The error frame is written only when both report
        // disconnected.
        if (backendAPI.isConnected() || socketCNCController.isConnected()) {
            return true;
        }

        ResponseUtils.sendErrorResponse(ctx,
                "Device not connected, unable to proceed",
                messageType);
        return false;
    }

    /**
     * Unwraps an envelope when one is present, and passes a null argument through as null. For
     * example, {"data":{"fileType":"roughing"}} yields the inner object, while
     * {"fileType":"roughing"} is returned as is.
     */
    private JsonNode getRequestData(JsonNode data) {
        return data != null && data.has("data") ? data.get("data") : data;
    }

    private String resolveRequestedFileType(JsonNode data) {
        JsonNode requestData = getRequestData(data);
        // Falls back to "default" when the request, or its fileType field, is absent. A non-text
        // value is turned into text, so a numeric fileType such as 3 becomes "3" and is later
        // treated by the default branch of the file switch.
        return requestData != null && requestData.has("fileType") ? requestData.get("fileType").asText() : "default";
    }

    /**
     * 根据请求类型选择文件
     *
     * @param ctx Netty通道上下文
     * @param session 客户端会话
     * @param data 命令数据
     * @return 选择的文件，如果选择失败返回null
     */
    private File selectFileForCarving(ChannelHandlerContext ctx, ClientSession session, JsonNode data) {
        // Every branch that fails writes its own DEVICE_CONTROL_CARVE error frame and returns
        // null, so callers only need to stop on null.
        String fileType = resolveRequestedFileType(data);
        File selectedFile = null;

        // Matching is case-insensitive because of the lowercase call. "Roughing" and "ROUGHING"
        // both pick the roughing branch, and any unrecognised type ends in the default branch.
        switch (fileType.toLowerCase()) {
            case "roughing":
                // A roughing G-code reference that is null or points at a deleted file falls back
                // to the session's current file. Only when both are unusable is the request
                // rejected.
                selectedFile = session.getRoughingGcodeFile();
                if (selectedFile == null || !selectedFile.exists()) {
                    selectedFile = session.getCurrentFile();
                }
                if (selectedFile == null || !selectedFile.exists()) {
                    ResponseUtils.sendErrorResponse(ctx, "Roughing file not available", ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                    return null;
                }
                logger.info("Selected roughing file: {}", selectedFile.getName());
                break;

            case "finishing":
                // Tries the finishing G-code first, then the session's finishing file, and reports
                // an error only if neither exists on disk.
                selectedFile = session.getFinishingGcodeFile();
                if (selectedFile == null || !selectedFile.exists()) {
                    selectedFile = session.getFinishingFile();
                }
                if (selectedFile == null || !selectedFile.exists()) {
                    ResponseUtils.sendErrorResponse(ctx, "Finishing file not available", ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                    return null;
                }
                logger.info("Selected finishing file: {}", selectedFile.getName());
                break;

            case "batch":
                selectedFile = session.getCurrentFile();
                // Has no fallback. The current file must exist and must also be marked as a
                // batch-merged G-code file; otherwise a batch request is refused even though a
                // plain current file is present.
                if (selectedFile == null || !selectedFile.exists()
                        || session.getCurrentFileKind() != CurrentFileKind.BATCH_MERGED_GCODE) {
                    ResponseUtils.sendErrorResponse(ctx, "Batch merged G-code file not available",
                            ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                    return null;
                }
                logger.info("Selected batch merged file: {}", selectedFile.getName());
                break;

            case "default":
            default:
                // 默认使用 currentFile（普通雕刻场景）
                selectedFile = session.getCurrentFile();
                // Used both for the explicit "default" type and for any unknown fileType text.
                if (selectedFile == null || !selectedFile.exists()) {
                    ResponseUtils.sendErrorResponse(ctx, "G-code file not available", ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                    return null;
                }
                logger.info("Selected current file: {}", selectedFile.getName());
                break;
        }

        return selectedFile;
    }

    /**
     * Derives the label reported back to the client, so it only affects response fields. The kind
     * recorded for the current file wins first. Then the file is matched against the roughing and
     * finishing references. A match on the current file with no recognised kind gives "gcode", and
     * anything else gives "unknown". Example: a file equal to the current file whose kind is
     * USER_GCODE yields "gcode" before any roughing comparison is made.
     */
    private String determineFileType(File file, ClientSession session) {
        if (matchesFile(file, session.getCurrentFile())) {
            CurrentFileKind kind = session.getCurrentFileKind();
            if (kind == CurrentFileKind.BATCH_MERGED_GCODE) return "batch";
            if (kind == CurrentFileKind.USER_GCODE) return "gcode";
            if (kind == CurrentFileKind.ROUGHING_GCODE) return "roughing";
            if (kind == CurrentFileKind.FINISHING_GCODE) return "finishing";
        }
        if (matchesFile(file, session.getRoughingGcodeFile())) return "roughing";
        if (matchesFile(file, session.getFinishingGcodeFile()) || matchesFile(file, session.getFinishingFile())) {
            return "finishing";
        }
        if (matchesFile(file, session.getCurrentFile())) return "gcode";
        return "unknown";
    }

    /**
     * Two files match if they are equal, share the same base name, or resolve to the same absolute
     * path. Because of the name test, files with the same name in different directories count as
     * matching, and the same applies to determineFileType, which relies on this. A null on either
     * side never matches.
     */
    private boolean matchesFile(File left, File right) {
        if (left == null || right == null) {
            return false;
        }
        return left.equals(right)
                || left.getName().equals(right.getName())
                || left.getAbsolutePath().equals(right.getAbsolutePath());
    }

    /**
     * 计算G-Code文件总行数
     *
     * @param session 客户端会话
     * @return 文件总行数，如果无法求解则返回0
     */
    private long calculateTotalGcodeLines(ClientSession session) {
        // Adds up the roughing and finishing line counts for the video recorder. The fallback to
        // the current file or the finishing file happens only when the first reference is null,
        // not when it is missing on disk. A roughing reference to a deleted file therefore adds 0
        // instead of falling back. Example: 1200 roughing lines plus 800 finishing lines gives
        // 2000.
        long totalLines = 0L;

        // 计算粗加工文件行数
        File roughingFile = session.getRoughingGcodeFile();
        if (roughingFile == null) {
            roughingFile = session.getCurrentFile();
        }
        if (roughingFile != null && roughingFile.exists()) {
            totalLines += countFileLines(roughingFile);
        }

        // 计算精加工文件行数
        File finishingFile = session.getFinishingGcodeFile();
        // Same rule as for roughing: the finishing file is used only when the finishing G-code
        // reference is null.
        if (finishingFile == null) {
            finishingFile = session.getFinishingFile();
        }
        if (finishingFile != null && finishingFile.exists()) {
            totalLines += countFileLines(finishingFile);
        }

        logger.info("计算G-Code总行数: {}", totalLines);
        return totalLines;
    }

    /**
     * 计算文件行数
     *
     * @param file 文件对象
     * @return 文件行数
     */
    private long countFileLines(File file) {
        // Files.lines decodes as UTF-8, and the stream is closed by try-with-resources. Any
        // failure, including undecodable bytes found while counting, is logged and reported as 0
        // lines rather than thrown.
        try (Stream<String> lines = Files.lines(file.toPath())) {
            return lines.count();
        } catch (Exception e) {
            logger.warn("统计文件行数失败: {}", file.getName(), e);
            return 0L;
        }
    }

    /**
     * Returns one of three texts: the not-recorded label when the work zero is incomplete, the
     * invalid-data label when no machine position is stored, or the coordinates to three decimals,
     * for example "X10.000 Y-5.250 Z0.000".
     */
    private String getWorkZeroStatus() {
        if (!workZeroManager.isFullyRecorded()) {
            return "未记录";
        }
        Position point = workZeroManager.getWorkZeroMachinePosition();
        if (point == null) {
            return "数据无效";
        }
        return String.format("X%.3f Y%.3f Z%.3f", point.getX(), point.getY(), point.getZ());
    }

    /**
     * Reads machineConfig from the top level of the request, not from the nested "data" node that
     * the other request fields come from. Every failure path returns
     * MachineConfig.createDefault(): a missing field, a mapping error, a null request (the
     * NullPointerException is caught here), or an exception thrown while logging the parsed
     * values.
     */
    private MachineConfig parseMachineConfig(JsonNode data) {
        try {
            // 从请求数据中获取 machineConfig 字段
            if (data.has("machineConfig")) {
                // treeToValue maps the JSON node onto MachineConfig through Jackson's usual
                // property binding.
                JsonNode machineConfigNode = data.get("machineConfig");
                MachineConfig machineConfig = OBJECT_MAPPER.treeToValue(machineConfigNode, MachineConfig.class);

                logger.info("========== 机器配置信息 ==========");
                logger.info("机型: {} ({})", machineConfig.getMachineModel().name(), machineConfig.getMachineModelDisplayName());
                logger.info("探针偏移: X={}mm, Y={}mm",
                    String.format("%.3f", machineConfig.getProbeOffsetX()),
                    String.format("%.3f", machineConfig.getProbeOffsetY()));
                logger.info("是否自定义机型: {}", machineConfig.isCustomModel() ? "是" : "否");
                logger.info("==================================");

                return machineConfig;
            }

            // 返回默认配置
            logger.warn("⚠️ 请求中未包含 machineConfig 字段，使用默认配置");
            // A missing field is not an error. Carving continues with default probe offsets, which
            // are also echoed in the carve response.
            return MachineConfig.createDefault();
        } catch (Exception e) {
            logger.error("❌ 解析机器配置失败，使用默认配置", e);
            return MachineConfig.createDefault();
        }
    }

    /**
     * Makes the current spindle position the work origin shifted by the negated probe offset. The
     * logged positions before and after let the change be checked. Commands go through the backend
     * API when it is connected, otherwise one by one through the socket controller. If neither is
     * connected nothing is sent, yet the method still returns true. It returns false only when an
     * exception occurs, after writing an error frame itself.
     */
    private boolean applyProbeOffsetCompensation(ChannelHandlerContext ctx, ClientSession session, MachineConfig machineConfig) {
        try {
            double probeOffsetX = machineConfig.getProbeOffsetX();
            double probeOffsetY = machineConfig.getProbeOffsetY();

            logger.info("╔══════════════════════════════════════════════════════════════╗");
            logger.info("║           🔧 探针偏移补偿 - 调试信息                          ║");
            logger.info("╠══════════════════════════════════════════════════════════════╣");

            // 获取补偿前的工作坐标（调试用）
            Position workPosBefore = null;
            Position machinePosBefore = null;
            // The "before" position is read only through the backend controller. On the socket
            // path these values stay null, and no change is logged later.
            if (backendAPI.isConnected() && backendAPI.getController() != null) {
                ControllerStatus status = backendAPI.getController().getControllerStatus();
                if (status != null) {
                    workPosBefore = status.getWorkCoord();
                    machinePosBefore = status.getMachineCoord();
                    logger.info("║ 【补偿前】工作坐标: X={}, Y={}, Z={}",
                        workPosBefore != null ? String.format("%.3f", workPosBefore.getX()) : "N/A",
                        workPosBefore != null ? String.format("%.3f", workPosBefore.getY()) : "N/A",
                        workPosBefore != null ? String.format("%.3f", workPosBefore.getZ()) : "N/A");
                    logger.info("║ 【补偿前】机械坐标: X={}, Y={}, Z={}",
                        machinePosBefore != null ? String.format("%.3f", machinePosBefore.getX()) : "N/A",
                        machinePosBefore != null ? String.format("%.3f", machinePosBefore.getY()) : "N/A",
                        machinePosBefore != null ? String.format("%.3f", machinePosBefore.getZ()) : "N/A");
                }
            }

            logger.info("║ 探针偏移配置: X={}mm, Y={}mm", probeOffsetX, probeOffsetY);

            // 准备补偿命令，使用 G10 L20 P1 将当前位置设为取反后的探针偏移工作坐标
            String compensationCommand = String.format("G10 L20 P1 X%.3f Y%.3f", -probeOffsetX, -probeOffsetY);
            // Example: offsets X=12.5 and Y=-3 give "G10 L20 P1 X-12.500 Y3.000". G10 L20 P1
            // rewrites the first work coordinate system so the current position reads as those
            // values. Z is not given, so its work offset is left as it was.
            logger.info("║ ⚠️  即将发送补偿命令: {}", compensationCommand);
            logger.info("║ ⚠️  这会将当前位置设置为工作坐标 ({}, {})", -probeOffsetX, -probeOffsetY);
            // The absolute-mode command comes first and the dwell last, so the offset is set in
            // absolute mode and the controller is given a short pause afterwards.
            List<String> commands = Arrays.asList(
                    "G90",                                  // 使用绝对坐标
                    compensationCommand,
                    "G4 P0.1"                               // 延时确保执行完成
            );

            getStrategy(session);

            // 发送命令
            if (backendAPI.isConnected()) {
                // The backend path sends the whole list in one call, while the socket path sends
                // each command separately in list order.
                logger.info("║ 通过 backendAPI 发送命令...");
                backendAPI.sendInstructions(commands);
            } else if (socketCNCController.isConnected()) {
                logger.info("║ 通过 socketCNCController 发送命令...");
                for (String cmd : commands) {
                    socketCNCController.sendCommand(cmd);
                }
            }

            // 等待命令执行完成（给设备一点时间）
            Thread.sleep(200);

            // 获取补偿后的工作坐标验证
            if (backendAPI.isConnected() && backendAPI.getController() != null) {
                // Reached 200 ms after sending. That sleep is the only wait before the "after"
                // coordinates are read, so they may not yet reflect the change. An interrupted
                // sleep lands in the catch and makes the method return false.
                ControllerStatus statusAfter = backendAPI.getController().getControllerStatus();
                if (statusAfter != null) {
                    Position workPosAfter = statusAfter.getWorkCoord();
                    Position machinePosAfter = statusAfter.getMachineCoord();
                    logger.info("║ 【补偿后】工作坐标: X={}, Y={}, Z={}",
                        workPosAfter != null ? String.format("%.3f", workPosAfter.getX()) : "N/A",
                        workPosAfter != null ? String.format("%.3f", workPosAfter.getY()) : "N/A",
                        workPosAfter != null ? String.format("%.3f", workPosAfter.getZ()) : "N/A");
                    logger.info("║ 【补偿后】机械坐标: X={}, Y={}, Z={}",
                        machinePosAfter != null ? String.format("%.3f", machinePosAfter.getX()) : "N/A",
                        machinePosAfter != null ? String.format("%.3f", machinePosAfter.getY()) : "N/A",
                        machinePosAfter != null ? String.format("%.3f", machinePosAfter.getZ()) : "N/A");

                    // 计算变化量
                    if (workPosBefore != null && workPosAfter != null) {
                        // Logs the difference in work X and Y. Example: before X=0, after X=-12.5
                        // gives ΔX=-12.500, matching the offset that was applied.
                        double deltaX = workPosAfter.getX() - workPosBefore.getX();
                        double deltaY = workPosAfter.getY() - workPosBefore.getY();
                        logger.info("║ 【坐标变化】工作坐标 ΔX={}, ΔY={}",
                            String.format("%.3f", deltaX),
                            String.format("%.3f", deltaY));
                    }
                }
            }

            logger.info("║ ✅ 探针偏移补偿已应用");
            logger.info("╚══════════════════════════════════════════════════════════════╝");
            return true;

        } catch (Exception e) {
            logger.error("❌ 应用探针偏移补偿失败", e);
            ResponseUtils.sendErrorResponse(ctx, "Failed to apply probe offset compensation: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
            return false;
        }
    }

    /**
     * 处理开始雕刻请求
     *
     * @param ctx Netty通道上下文
     * @param data 命令数据
     */
    public void handleCarve(ChannelHandlerContext ctx, JsonNode data) {
        // These flags record what this call actually started, so the catch block stops only those
        // services and leaves ones started elsewhere alone.
        boolean videoRecordingStarted = false;
        boolean realTimeMonitorStarted = false;
        try {
            // 1. 验证设备连接状态
            if (!validateDeviceConnection(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE)) {
                return;
            }

            // 2. 验证用户会话
            ClientSession session = validateSession(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
            // The device check runs before the session check, so a disconnected device is reported
            // even when the session is also missing.
            if (session == null) {
                return;
            }

            // 3. 检测自动换刀配置
            ToolConfiguration toolConfig = session.getToolConfiguration();
            // When automatic tool change is enabled, the whole request goes to
            // executeAutoToolChange and returns. Any armed checkpoint resume in the session is not
            // consulted on that path.
            if (toolConfig != null && toolConfig.getToolChangeConfiguration() != null
                    && toolConfig.getToolChangeConfiguration().isEnabled()) {
                logger.info("========== 检测到自动换刀模式，执行自动换刀流程 ==========");
                executeAutoToolChange(ctx, session, toolConfig);
                return;
            }

            // 不是自动换刀模式,清除标志
            session.setAutoToolChangeInProgress(false);
            session.setAutoToolChangeContext(null);
            session.setToolChangeConfig(null);

            logger.info("========== 执行普通雕刻流程 ==========");

            String requestedFileType = resolveRequestedFileType(data);
            File file;
            String fileType;
            // A non-null ack line means a checkpoint recovery armed this session. The file and
            // type then come from the armed resume values, falling back to the current file and
            // active type. The request's fileType must agree with the armed type or the carve is
            // refused.
            if (session.getResumeAckLine() != null) {
                file = session.getResumeFile() != null ? session.getResumeFile() : session.getCurrentFile();
                fileType = session.getResumeFileType() != null ? session.getResumeFileType() : session.getActiveFileType();
                if (file == null || !file.exists()) {
                    ResponseUtils.sendErrorResponse(ctx, "Checkpoint G-code file not available",
                            ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                    return;
                }
                // CheckpointFileSet.resumeRequestMatches decides whether the client's requested
                // type fits the armed checkpoint type.
                if (!CheckpointFileSet.resumeRequestMatches(fileType, requestedFileType)) {
                    ResponseUtils.sendErrorResponse(ctx,
                            "Requested fileType does not match the armed checkpoint fileType",
                            ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                    return;
                }
            } else {
                // The normal path picks a file from the requested fileType, then resolves the
                // active type that the checkpoint metadata will record.
                file = selectFileForCarving(ctx, session, data);
                if (file == null) {
                    return;
                }
                fileType = CheckpointFileSet.resolveActiveFileType(session, file, requestedFileType);
            }
            // Records the chosen file and type as the session's active pair. The metadata captured
            // from it is given to the backend before any streaming starts, so a later checkpoint
            // save can describe this run.
            CheckpointFileSet.activate(session, file, fileType);

            Map<String, String> metadata = CheckpointFileSet.captureMetadata(session);
            backendAPI.setSessionMetadata(metadata);

            // 5.5 解析机器配置（用于探针偏移补偿）
            MachineConfig machineConfig = parseMachineConfig(data);

            // 5.6 根据是否为精加工模式决定是否应用探针偏移补偿
            // 精加工：跳过补偿（使用粗加工时设置的工作坐标系）
            // 其它模式：仅在启用自动调平时应用补偿
            boolean isFinishing = "finishing".equalsIgnoreCase(fileType);
            // Compensation applies only when the run is not finishing and auto-leveling is
            // configured and enabled. Example: a roughing run with auto-leveling on is
            // compensated; a finishing run or an uploaded G-code with no tool configuration is
            // not.
            boolean shouldApplyProbeOffset = !isFinishing
                    && toolConfig != null
                    && toolConfig.getAutoLevelingConfig() != null
                    && toolConfig.getAutoLevelingConfig().isEnabled();

            if (isFinishing) {
                logger.info("╔══════════════════════════════════════════════════════════════╗");
                logger.info("║ ⏭️  精加工模式 - 跳过探针偏移补偿                              ║");
                logger.info("║ 原因：精加工应使用粗加工时设置的工作坐标系                    ║");
                logger.info("╚══════════════════════════════════════════════════════════════╝");
            } else if (!shouldApplyProbeOffset) {
                logger.info("╔══════════════════════════════════════════════════════════════╗");
                logger.info("║ ⏭️  跳过探针偏移补偿                                          ║");
                if (toolConfig == null) {
                    logger.info("║ 原因：上传 G-code 模式，无 ToolConfiguration                 ║");
                } else if (toolConfig.getAutoLevelingConfig() == null) {
                    logger.info("║ 原因：未配置自动调平                                         ║");
                } else {
                    logger.info("║ 原因：自动调平未启用                                         ║");
                }
                logger.info("╚══════════════════════════════════════════════════════════════╝");
            } else {
                // 应用探针偏移补偿（使用前端传入的机器配置）
                boolean compensationApplied = applyProbeOffsetCompensation(ctx, session, machineConfig);
                // The failure frame has already been written by applyProbeOffsetCompensation.
                // Returning here ends the request before any task is stored or progress updates
                // start.
                if (!compensationApplied) {
                    logger.error("探针偏移补偿失败，终止雕刻任务");
                    return;
                }
            }

            // 8. 生成任务ID和创建任务会话
            String taskId = UUID.randomUUID().toString();
            // A fresh random task id per carve. It is stored in the session and in the persisted
            // task keyed by user id, so later cleanup by user id can find it.
            TaskSession taskSession = new TaskSession(taskId, file);
            session.setTaskId(taskId);

            // 保存用户的连接类型和连接信息到 TaskSession
            taskSession.setConnectionInfo(session.getConnectionInfo());
            taskSession.setConnectionType(session.getConnectionType());
            TaskPersistenceManager.storeTask(session.getUserId(), taskSession);

            // Progress updates start right after this, before any file is streamed. If a later
            // step throws, the catch block stops them again.
            timerLogSending.set(true);

            // 9. 启动状态监控线程，更新进度
            statusMonitorService.startProgressUpdates(ctx);

            // 11. 提取雕刻视频相关配置
            JsonNode requestData = getRequestData(data);
            // Both options come from the unwrapped request data. A missing or non-numeric duration
            // becomes 0, which disables recording, and the monitor flag is true only when given as
            // a true boolean. If the request itself was null, reading these options throws and the
            // start fails through the catch.
            int carvingVideoDuration = requestData.has("carvingVideoDuration") ?
                requestData.get("carvingVideoDuration").asInt(0) : 0;
            boolean enableRealTimeMonitor = requestData.has("enableRealTimeMonitor") &&
                requestData.get("enableRealTimeMonitor").asBoolean(false);

            // 12. 如果需要录制视频，在雕刻任务开始时一次性计算并传递文件总行数
            if (carvingVideoDuration > 0) {
                // 在雕刻任务开始时计算G-Code文件总行数，一次性传递给视频录制服务
                long totalLines = calculateTotalGcodeLines(session);
                // The line total is computed once, only when recording is wanted. A recorder that
                // fails to start is logged but does not stop the carve, and videoRecordingStarted
                // stays false.
                videoRecordingStarted = videoRecordingService.startRecording(totalLines,
                    carvingVideoDuration, session.getUserId());
                if (videoRecordingStarted) {
                    logger.info("视频录制已启动，目标时长: {}秒", carvingVideoDuration);
                } else {
                    logger.warn("视频录制启动失败，继续执行雕刻任务");
                }
            }

            // 13. 如果启用了实时监控，启动相机推流 (MJPEG)
            logger.info("实时监控配置: enableRealTimeMonitor={}", enableRealTimeMonitor);
            if (enableRealTimeMonitor) {
                try {
                    logger.info("正在启动实时监控 (MJPEG)...");
                    // The second argument is passed as false. A failure to start the camera stream
                    // is caught here, so the carve goes on with realTimeMonitorStarted left false.
                    cameraStreamService.startStreaming(ctx.channel(), false);
                    realTimeMonitorStarted = true;
                    logger.info("实时监控已启动 (MJPEG)");
                } catch (Exception e) {
                    logger.error("实时监控启动失败，继续执行雕刻任务", e);
                    // 不影响雕刻任务，继续执行
                }
            }

            if (session.getResumeAckLine() != null) {
                int ackLine = session.getResumeAckLine();
                logger.info("[RESUME][DRIVER][CARVE_RESUME_BEGIN] ackLine={} resumeLine={} restoredCoordinates={} file={}",
                        ackLine, ackLine + 1, session.isCheckpointCoordinatesRestored(), file.getAbsolutePath());
                // The preamble is planned only when a saved checkpoint with modal state exists.
                // Otherwise the file is simply streamed from the ack line without any positioning
                // commands.
                CheckpointService checkpointService = new CheckpointService();
                CheckpointData checkpoint = checkpointService.loadCheckpoint();
                if (checkpoint != null && checkpoint.getModalBefore() != null) {
                    checkpoint.getModalBefore();
                    ResumeGcodeAnalyzer.Analysis analysis = ResumeGcodeAnalyzer.analyze(file);
                    // Resuming into a file whose hash differs from the one at save time is refused
                    // by throwing. The catch then reports the failure, and the session's resume
                    // fields are left as they were.
                    if (!Objects.equals(checkpoint.getFileHash(), analysis.fileHash())) {
                        throw new IllegalStateException("G-code file hash changed after checkpoint");
                    }
                    double[] entry = checkpoint.getCutWpos();
                    if (ackLine + 1 < checkpoint.getResumeLine()) {
                        GcodeExecutionModel.ExecutionResult selected = GcodeExecutionModel.evaluateUpToLine(analysis.commands(), ackLine);
                        entry = selected.getEndpoint();
                    }
                    // The entry needs at least X, Y and Z. A shorter or missing array aborts the
                    // resume before any motion is planned.
                    if (entry == null || entry.length < 3) {
                        throw new IllegalStateException("Checkpoint has no valid cut entry position");
                    }
                    logger.info("[RESUME][DRIVER][ENTRY_SELECTED] resumeLine={} recommendedLine={} entryWPos={} rollback={}",
                            ackLine + 1, checkpoint.getResumeLine(), checkpointXyz(entry),
                            ackLine + 1 < checkpoint.getResumeLine());
                    // A session whose work coordinates were already restored gets the
                    // restored-coordinate plan; otherwise the plan based on machine coordinates is
                    // used.
                    List<String> resumeGcodes = session.isCheckpointCoordinatesRestored()
                            ? CheckpointRecoveryPlan.restoredCoordinateResume(checkpoint, entry)
                            : CheckpointRecoveryPlan.normalResume(checkpoint, entry);
                    logger.info("[RESUME][DRIVER][PREAMBLE_PLANNED] mode={} commands={}",
                            session.isCheckpointCoordinatesRestored()
                                    ? "restored-work-coordinates" : "machine-coordinate", resumeGcodes);
                    // The preamble blocks until each command is acknowledged and motion settles.
                    // The restored flag is then cleared so a later resume does not assume the
                    // coordinates are still restored.
                    executeCheckpointCommands(resumeGcodes);
                    session.setCheckpointCoordinatesRestored(false);
                }
                // The file is set before sending. send(ackLine) starts the stream while skipping
                // the lines already completed.
                backendAPI.setGcodeFile(file);
                backendAPI.send(ackLine);
                logger.info("[RESUME][DRIVER][PROGRAM_STREAM_STARTED] skipPreparedLines={} firstResumeLine={} file={}",
                        ackLine, ackLine + 1, file.getAbsolutePath());
                // The armed resume state is cleared only after streaming has started. A failure
                // earlier in this branch leaves the session armed for another attempt.
                session.setResumeAckLine(null);
                session.setResumeFile(null);
                session.setResumeFileType(null);
            } else {
                // Each carve gets a strategy built from the session's connection type.
                IDeviceControlStrategy strategy = getStrategy(session);
                strategy.handleCarve(file);
            }

            logger.info("GCODE.FILE.SET.AND.SENT.SUCCESS: file={}, taskId={}, userId={}",
                file.getAbsolutePath(), taskId, session.getUserId());

            // 15. 构建成功响应
            ObjectNode responseData = OBJECT_MAPPER.createObjectNode();
            // The response echoes both the resolved file label and the raw requested fileType,
            // plus the probe offsets, which come from the parsed or default machine configuration
            // even when no compensation was applied.
            responseData.put("taskId", taskId);
            responseData.put("userId", session.getUserId());
            responseData.put("fileType", determineFileType(file, session)); // 添加文件类型到响应
            responseData.put("requestedFileType", requestedFileType); // 返回请求的fileType
            responseData.put("fileName", file.getName());
            responseData.put("workZeroRecorded", workZeroManager.isFullyRecorded());
            responseData.put("probeOffsetApplied", shouldApplyProbeOffset);
            responseData.put("probeOffsetX", machineConfig.getProbeOffsetX());
            responseData.put("probeOffsetY", machineConfig.getProbeOffsetY());
            responseData.put("videoRecordingStarted", videoRecordingStarted); // 添加视频录制状态
            responseData.put("realTimeMonitorEnabled", enableRealTimeMonitor); // 添加实时监控配置状态
            responseData.put("realTimeMonitorStarted", realTimeMonitorStarted); // 添加实时监控启动状态

            // 16. 发送成功响应
            ctx.writeAndFlush(new TextWebSocketFrame(
                    OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE, DriverMessageCode.CODE_23300001, responseData))));

        } catch (Exception e) {
            // A startup failure stops progress updates, and the video recording and camera stream
            // it started. The stored task and the session's task id are left unchanged.
            logger.error("FAILED.TO.START.CRAVE", e);

            // 异常时停止定时器
            statusMonitorService.stopProgressUpdates(ctx.channel());
            if (videoRecordingStarted) {
                videoRecordingService.cancel();
            }
            if (realTimeMonitorStarted) {
                cameraStreamService.stopStreaming();
            }

            ResponseUtils.sendErrorResponse(ctx,       "Failed to start engraving: " + e.getMessage(),        ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
        }
    }


    /**
     * 处理暂停雕刻请求
     *
     * @param ctx Netty通道上下文
     * @param data 命令数据
     */
    public void handlePause(ChannelHandlerContext ctx, JsonNode data) {
        try {
            logger.info("CARVING.PAUSE.OPERATION");

            // The flag is cleared before the session is validated, so it changes even when the
            // pause is then refused.
            timerLogSending.set(false);

            // 验证用户会话
            ClientSession session = validateSession(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_PAUSE);
            if (session == null) {
                return;
            }

            // The request data is not used. The pause is delegated to a strategy built for this
            // session's connection.
            getStrategy(session).handlePause();

            // 构建成功响应
            ctx.writeAndFlush(new TextWebSocketFrame(
                    OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_PAUSE, DriverMessageCode.CODE_23300002))));

        } catch (Exception e) {
            logger.error("CARVING.PAUSE.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Pause carve failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_PAUSE);
        }
    }

    /**
     * 处理恢复雕刻请求
     *
     * @param ctx Netty通道上下文
     * @param data 命令数据
     */
    public void handleResume(ChannelHandlerContext ctx, JsonNode data) {
        try {
            logger.info("CARVING.RESUME.OPERATION");

            // Set back to true before the session is validated, mirroring handlePause.
            timerLogSending.set(true);

            // 验证用户会话
            ClientSession session = validateSession(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_RESUME);
            if (session == null) {
                return;
            }

            getStrategy(session).handleResume();

            // 构建成功响应
            ctx.writeAndFlush(new TextWebSocketFrame(
                    OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_RESUME, DriverMessageCode.CODE_23300003))));

        } catch (Exception e) {
            logger.error("CARVING.RESUME.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Resume carve failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_RESUME);
        }
    }

    /**
     * 处理框架命令
     * 发送G-Code的边界框架到设备，预览雕刻范围
     *
     * @param ctx Netty通道上下文
     * @param data 命令数据
     */
    public void handleFrame(ChannelHandlerContext ctx, JsonNode data) {
        try {
            logger.info("CARVING.FRAME.OPERATION");

            // 验证用户会话
            ClientSession session = validateSession(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_FRAME);
            if (session == null) {
                return;
            }

            // 根据请求类型选择文件
            File file = selectFileForCarving(ctx, session, data);
            // File selection runs before the device check, so a missing file is reported in
            // preference to a missing connection. Its error frames carry the carve message type,
            // not the frame type.
            if (file == null) {
                return;
            }

            if (!validateDeviceConnection(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_FRAME)) {
                return;
            }

            // The frame outline comes from a bounds declaration inside the G-code file, not from
            // parsing its moves. Without that declaration a MISSING_BOUNDS error frame is sent.
            String boundsLine = BoundsUtils.readBoundsLine(file.getAbsolutePath());
            if (boundsLine == null) {
                sendFrameBoundsError(ctx, file, "MISSING_BOUNDS", null, "No Bounds declaration found");
                return;
            }

            double[][] bounds;
            try {
                // Malformed declarations are reported with the parser's own reason code and
                // message, not through the generic failure path.
                bounds = BoundsUtils.parseBounds(boundsLine);
            } catch (BoundsUtils.InvalidBoundsException invalid) {
                sendFrameBoundsError(ctx, file, invalid.getReason(), boundsLine, invalid.getMessage());
                return;
            }
            logger.info("[FRAME][BOUNDS_VALIDATED] file={} declaration={} corners={}",
                    file.getAbsolutePath(), boundsLine, Arrays.deepToString(bounds));
            // The device type found in the file selects how the frame G-code is generated. The
            // generated commands are wrapped as a list and sent through the session's strategy.
            GcodeHelper.DeviceType deviceType = GcodeHelper.detectDeviceTypeFromFile(file.getAbsolutePath());
            getStrategy(session).handleFrame(Arrays.asList(
                    BoundsUtils.generateBoundsGcode(bounds, deviceType)));

            logger.info("CARVING.FRAME.COMMAND.SENT for file: {}", file.getName());

            // 构建成功响应
            ObjectNode responseData = OBJECT_MAPPER.createObjectNode();
            responseData.put("fileName", file.getName());
            responseData.put("fileType", determineFileType(file, session));

            ctx.writeAndFlush(new TextWebSocketFrame(
                    OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_FRAME, DriverMessageCode.CODE_23300004,responseData))));

        } catch (Exception e) {
            logger.error("CARVING.FRAME.OPERATION.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Frame failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_FRAME);
        }
    }

    /**
     * MISSING_BOUNDS maps to one error code and every other reason to another. A null boundsLine
     * is written as a JSON null. Write or serialisation errors are thrown to handleFrame, whose
     * catch reports them.
     */
    private void sendFrameBoundsError(ChannelHandlerContext ctx, File file, String reason,
                                      String boundsLine, String detail) throws Exception {
        logger.warn("[FRAME][BOUNDS_REJECTED] file={} reason={} declaration={} detail={}",
                file.getAbsolutePath(), reason, boundsLine, detail);
        ObjectNode responseData = OBJECT_MAPPER.createObjectNode();
        responseData.put("fileName", file.getName());
        responseData.put("reason", reason);
        responseData.put("boundsLine", boundsLine);
        DriverMessageCode code = "MISSING_BOUNDS".equals(reason)
                ? DriverMessageCode.CODE_23310003
                : DriverMessageCode.CODE_23330005;
        ctx.writeAndFlush(new TextWebSocketFrame(OBJECT_MAPPER.writeValueAsString(
                ResponseBuilder.error(ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_FRAME, code, responseData))));
    }

    /**
     * Builds a new strategy on every call from the session and both connections, so nothing is
     * cached between requests.
     */
    private IDeviceControlStrategy getStrategy(ClientSession session) {
        return DeviceControlStrategyFactory.createStrategy(session, backendAPI, socketCNCController);
    }

    public void handleCancel(ChannelHandlerContext ctx, JsonNode data) {
        // Declared outside the try so the catch block can still clear the pending cancel and clean
        // up whatever was resolved before the failure.
        ClientSession session = null;
        File currentFile = null;
        String userId = null;
        CarveCancelCoordinator.CancelRequest cancelRequest = null;

        try {
            logger.info("start carving cancel operation");

            // 验证用户会话
            session = validateSession(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_CANCEL);
            if (session == null) {
                return;
            }

            // The current file and user id are read before any cleanup. cleanupCarvingState clears
            // the session's current file, and the job log saved afterwards needs these values.
            currentFile = session.getCurrentFile();
            userId = session.getUserId();

            // The coordinator turns the request into one of three outcomes: send a cancel command,
            // clean up locally because its event is terminal, or do neither.
            cancelRequest = carveCancelCoordinator.request(session, currentFile, getCurrentMachineState());
            if (cancelRequest.shouldSendCancelCommand()) {
                // After the device cancel, each media service is stopped only if it is present and
                // currently active, and then the carving state is cleaned up.
                getStrategy(session).handleCancel();

                // 停止视频录制
                if (videoRecordingService != null && videoRecordingService.isRecording()) {
                    videoRecordingService.cancel();
                    logger.info("Video recording canceled");
                }

                // 停止实时监控 (MJPEG)
                if (cameraStreamService != null && cameraStreamService.isStreaming()) {
                    cameraStreamService.stopStreaming();
                    logger.info("实时监控已停止 (MJPEG)");
                }

                // 停止 H.264 推流
                if (h264StreamService != null && h264StreamService.isStreaming()) {
                    h264StreamService.stopStreaming();
                    logger.info("实时监控已停止 (H.264)");
                }

                // 统一清理雕刻状态
                cleanupCarvingState(ctx, session);
            } else if (cancelRequest.getEvent().isTerminal()) {
                // No cancel command is sent here, but the event is terminal, so the local task
                // state is still cleaned up.
                cleanupCarvingState(ctx, session);
            }

            logger.info("the engraving cancel request has been accepted");

            // 构建成功响应
            ctx.writeAndFlush(new TextWebSocketFrame(
                    OBJECT_MAPPER.writeValueAsString(ResponseBuilder.carveCancel(cancelRequest.getEvent()))));

            // 异步保存job_log
            if (cancelRequest.shouldSendCancelCommand() || cancelRequest.getEvent().isTerminal()) {
                // The job log is saved in the background for both the sent-command case and the
                // terminal case, using the file captured before cleanup.
                saveJobLogAsync(currentFile, userId);
            }

        } catch (Exception e) {
            logger.error("CARVING.CANCEL.OPERATION.FAILED", e);

            // A failure anywhere above releases the pending cancel (null when the coordinator was
            // never reached), then cleans up and clears the work zero. A cleanup failure is only
            // logged, so an error reply is still attempted.
            CarveCancelCoordinator.PendingCancel pendingCancel = cancelRequest == null ? null : cancelRequest.getPending();
            carveCancelCoordinator.clear(pendingCancel);
            if (session != null) {
                try {
                    cleanupCarvingState(ctx, session);
                    // Runs only on this failure path. The successful cancel branches leave the
                    // work zero untouched.
                    workZeroManager.clear();
                } catch (Exception cleanupException) {
                    logger.warn("Failed to cleanup state after cancel error", cleanupException);
                }
            }

            try {
                // The error is sent as a cancel event built by the coordinator. If building or
                // writing that event fails, a plain error frame with the same message is sent
                // instead.
                CarveCancelEvent errorEvent = carveCancelCoordinator.failedEvent(
                        pendingCancel, getCurrentMachineState(), "Cancel carve failed: " + e.getMessage());
                ctx.writeAndFlush(new TextWebSocketFrame(
                        OBJECT_MAPPER.writeValueAsString(ResponseBuilder.carveCancel(errorEvent))));
            } catch (Exception responseException) {
                ResponseUtils.sendErrorResponse(ctx, "Cancel carve failed: " + e.getMessage(),
                        ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_CANCEL);
            }
        }
    }

    /**
     * Stops progress updates, drops the persisted task for the user and clears the session's task
     * id, current file and file kind. The checkpoint resume fields are not touched. Errors are
     * logged and rethrown, so callers decide how to react.
     */
    private void cleanupCarvingState(ChannelHandlerContext ctx, ClientSession session) {
        try {
            timerLogSending.set(false);

            // 停止状态监控服务
            statusMonitorService.stopProgressUpdates(ctx.channel());

            // 清理持久化的 TaskSession
            if (session.getUserId() != null) {
                // Persisted tasks are keyed by user id, so a session without one has nothing to
                // remove.
                TaskPersistenceManager.removeTask(session.getUserId());
            }

            // 清理 ClientSession 状态
            session.setTaskId(null);
            // After this, requests that need the current file, such as a default-type carve or
            // frame, fail until a file is set again.
            session.setCurrentFile(null);
            session.setCurrentFileKind(null);

        } catch (Exception e) {
            logger.warn("Error during state cleanup", e);
            throw e;
        }
    }

    // 中止雕刻时异步保存job_log，不影响主流程
    private void saveJobLogAsync(File currentFile, String userId) {
        // Runs on the shared computation pool, so the cancel reply does not wait for it. The
        // file's existence is checked only when the task runs, and every failure is logged without
        // reaching the caller.
        ThreadPoolManager.submitComputationTask(() -> {
            try {
                if (currentFile != null && currentFile.exists()) {
                    JobModel jobModel = createJobModel(currentFile, userId);
                    backendService.saveJobLog(jobModel);
                    logger.info("Job log saved successfully for canceled task: {}", currentFile.getName());
                } else {
                    logger.warn("Cannot save job log: file is null or does not exist");
                }
            } catch (Exception e) {
                logger.warn("Failed to save job log for canceled task", e);
                // 异步操作失败不影响主流程
            }
        });
    }

    // 创建JobModel
    private JobModel createJobModel(File currentFile, String userId) {
        // Builds the log record: name, size, line count, the backend's send duration formatted as
        // time, status 0 for an aborted job, and a numeric user id when one can be parsed.
        JobModel jobModel = new JobModel();
        try {
            // 设置文件名
            jobModel.setFilename(currentFile.getName());

            // 设置文件大小
            jobModel.setFileSize(currentFile.length());

            // 设置文件全文行数
            jobModel.setTotalLine(countFileLines(currentFile));

            // 设置发送耗时
            jobModel.setPostTime(TimeUtils.formatTime(backendAPI.getSendDuration()));

            // 设置状态为中止上传（0表示中止）
            jobModel.setStatus(0);

            // 设置用户ID
            if (userId != null) {
                // A numeric user id such as "42" is stored as 42. A non-numeric id triggers a
                // lookup by file name. If the id found there is not numeric either, the exception
                // leaves this method and the background task logs it as a save failure.
                try {
                    jobModel.setUserId(Integer.parseInt(userId));
                } catch (NumberFormatException e) {
                    logger.warn("Invalid userId format: {}", userId);
                    // 尝试从TaskPersistenceManager查找
                    String foundUserId = TaskPersistenceManager.findUserIdByFilename(currentFile.getName());
                    if (foundUserId != null) {
                        jobModel.setUserId(Integer.parseInt(foundUserId));
                    }
                }
            }

        } catch (Exception e) {
            logger.warn("Error creating job model", e);
            throw e;
        }

        return jobModel;
    }

    /**
     * 执行自动换刀流程
     *
     * @param ctx Netty通道上下文
     * @param session 客户端会话
     * @param toolConfig 刀具配置
     */
    private void executeAutoToolChange(ChannelHandlerContext ctx, ClientSession session, ToolConfiguration toolConfig) {
        try {
            logger.info("========== 开始执行自动换刀流程 ==========");

            // 获取粗加工和精加工文件
            File roughingFile = session.getRoughingGcodeFile();
            // Both the roughing and the finishing G-code must exist. Unlike selectFileForCarving,
            // there is no fallback to the current or finishing file.
            File finishingFile = session.getFinishingGcodeFile();

            if (roughingFile == null || !roughingFile.exists()) {
                logger.error("粗加工文件不存在");
                ResponseUtils.sendErrorResponse(ctx, "自动换刀需要粗加工文件",
                    ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                return;
            }

            if (finishingFile == null || !finishingFile.exists()) {
                logger.error("精加工文件不存在");
                ResponseUtils.sendErrorResponse(ctx, "自动换刀需要精加工文件",
                    ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
                return;
            }

            logger.info("粗加工文件: {}", roughingFile.getAbsolutePath());
            logger.info("精加工文件: {}", finishingFile.getAbsolutePath());

            // 构造换刀执行器需要的文件列表
            List<File> gcodeFiles = Arrays.asList(roughingFile, finishingFile);

            // The finishing file's completion is then traced to this user, which runs the cleanup
            TaskPersistenceManager.storeTask(session.getUserId(), new TaskSession(UUID.randomUUID().toString(), finishingFile));

            // 执行自动换刀流程
            AutoToolChangeExecutor executor = new AutoToolChangeExecutor(backendAPI, ctx, gcodeFiles, toolConfig);
            executor.execute();

            logger.info("✅ 自动换刀流程已启动");
            logger.info("==========================================");

        } catch (Exception e) {
            logger.error("❌ 自动换刀流程启动失败", e);
            ResponseUtils.sendErrorResponse(ctx, "自动换刀流程启动失败: " + e.getMessage(),
                ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE);
        }
    }

    /**
     * Refuses recovery unless the client confirms homing, trusted work coordinates, an unchanged
     * tool and a clear entry path. Each confirmation defaults to false when absent. Only after
     * that does it move the machine back to the saved safe-stop position, arm the session for the
     * next carve, and send the recovery G-code files to the client.
     */
    public void handleRecoverCheckpoint(ChannelHandlerContext ctx, JsonNode data) {
        try {
            logger.info("[RESUME][DRIVER][RECOVER_REQUEST] requestedLine={} homed={} workCoord={} tool={} entryClear={}",
                    data == null ? -1 : data.path("resumeLine").asInt(-1),
                    data != null && data.path("homedConfirmed").asBoolean(false),
                    data != null && data.path("workCoordTrusted").asBoolean(false),
                    data != null && data.path("toolUnchanged").asBoolean(false),
                    data != null && data.path("entryClear").asBoolean(false));
            // A null request or any confirmation that is missing or false fails this single check,
            // before the session or checkpoint is even read.
            if (data == null
                    || !data.path("homedConfirmed").asBoolean(false)
                    || !data.path("workCoordTrusted").asBoolean(false)
                    || !data.path("toolUnchanged").asBoolean(false)
                    || !data.path("entryClear").asBoolean(false)) {
                ResponseUtils.sendErrorResponse(ctx, "All resume safety confirmations are required",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT);
                return;
            }

            ClientSession session = validateSession(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT);
            if (session == null) {
                return;
            }

            CheckpointService checkpointService = new CheckpointService();
            CheckpointData checkpoint = checkpointService.loadCheckpoint();
            if (checkpoint == null) {
                ResponseUtils.sendErrorResponse(ctx, "No checkpoint found",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT);
                return;
            }
            // The file set is rebuilt from the checkpoint's own metadata, so recovery uses the
            // files recorded at save time, not the session's current ones.
            CheckpointFileSet checkpointFiles = CheckpointFileSet.fromCheckpoint(checkpoint);
            File gcodeFile = checkpointFiles.activeFile();
            if (gcodeFile == null) {
                ResponseUtils.sendErrorResponse(ctx, "Checkpoint has no original G-code file",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT);
                return;
            }
            if (!gcodeFile.exists()) {
                ResponseUtils.sendErrorResponse(ctx, "Original G-code file not found",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT);
                return;
            }
            // validateRecoveryFiles throws on any inconsistency, and the outer catch turns that
            // into a failure reply.
            checkpointFiles.validateRecoveryFiles(checkpoint);
            logger.info("[RESUME][DRIVER][FILE_SET_OK] activeFileType={} availableFileTypes={}",
                    checkpointFiles.activeFileType(),
                    checkpointFiles.recoveryFiles().stream()
                            .map(CheckpointFileSet.RecoveryFile::fileType)
                            .toList());
            logger.info("[RESUME][DRIVER][CHECKPOINT_LOADED] fileType={} completedLine={} recommendedResumeLine={} totalLines={} cutWPos={} safeStopWPos={} safeMachineZ={} feedbackErrorMm={} hardwareLock={}",
                    checkpointFiles.activeFileType(), checkpoint.getCompletedLine(), checkpoint.getResumeLine(),
                    checkpoint.getTotalPreparedLines(), checkpointXyz(checkpoint.getCutWpos()),
                    checkpointXyz(checkpoint.getSafeStopWpos()), checkpoint.getSafeMachineZ(),
                    checkpoint.getFeedbackErrorMm(), checkpoint.isHardwareCoordinateCheckEnabled());

            // Hardware verification runs only when the checkpoint recorded it. A result other than
            // VERIFIED is logged as a fallback to software recovery and does not stop the
            // recovery.
            boolean hardwareVerificationRequested = checkpoint.isHardwareCoordinateCheckEnabled();
            boolean hardwareVerificationApplied = false;
            if (hardwareVerificationRequested) {
                Map<String, String> meta = checkpoint.getSessionMetadata() == null
                        ? Map.of() : checkpoint.getSessionMetadata();
                // The defaults used when metadata is missing are a tolerance of 0 and a timeout of
                // 10000 ms. Metadata that is present but not a valid number throws and fails the
                // whole recovery.
                double tolerance = Double.parseDouble(meta.getOrDefault(
                        "hardwareCoordinateToleranceMm",
                        "0"));
                long timeoutMs = Long.parseLong(meta.getOrDefault(
                        "hardwareCommandTimeoutMs",
                        "10000"));
                HardwareCheckpointService.VerificationResult verificationResult = HardwareCheckpointService.verify(
                        backendAPI.getController(),
                        checkpoint.getCutWpos(),
                        meta.getOrDefault("hardwareReadCommand", "$RCP*"),
                        tolerance,
                        timeoutMs);
                hardwareVerificationApplied =
                        verificationResult == HardwareCheckpointService.VerificationResult.VERIFIED;
                if (hardwareVerificationApplied) {
                    logger.info("[RESUME][DRIVER][RCP_VERIFY_OK] expectedWPos={} toleranceMm={}",
                            checkpointXyz(checkpoint.getCutWpos()), tolerance);
                } else {
                    logger.warn("[RESUME][DRIVER][RCP_SOFTWARE_FALLBACK] reason=hardware-unavailable expectedWPos={} action=continue-software-recovery",
                            checkpointXyz(checkpoint.getCutWpos()));
                }
            }

            ResumeGcodeAnalyzer.Analysis analysis = ResumeGcodeAnalyzer.analyze(gcodeFile);
            // File identity requires a recorded hash that matches the current file's hash, and an
            // equal byte size. A missing recorded hash is treated as a mismatch.
            if (checkpoint.getFileHash() == null || !checkpoint.getFileHash().equals(analysis.fileHash())
                    || checkpoint.getFileSize() != analysis.fileSize()) {
                ResponseUtils.sendErrorResponse(ctx, "G-code file hash does not match checkpoint",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT);
                return;
            }
            logger.info("[RESUME][DRIVER][FILE_IDENTITY_OK] file={} size={} preparedLines={} hash={}",
                    gcodeFile.getAbsolutePath(), analysis.fileSize(), analysis.lines().size(),
                    shortHash(analysis.fileHash()));
            // Uses the client's line if given, otherwise the recommended one. It must lie between
            // 1 and the file's prepared line count and must not be past the recommended line.
            // Example with recommended 200 and 500 lines: 150 is accepted, while 201 and 0 are
            // refused.
            int resumeLine = data.path("resumeLine").asInt(checkpoint.getResumeLine());
            if (resumeLine < 1 || resumeLine > analysis.lines().size() || resumeLine > checkpoint.getResumeLine()) {
                ResponseUtils.sendErrorResponse(ctx, "Resume line is outside the safe checkpoint range",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT);
                return;
            }
            logger.info("[RESUME][DRIVER][RESUME_LINE_OK] selectedLine={} recommendedLine={} rollbackLines={}",
                    resumeLine, checkpoint.getResumeLine(), checkpoint.getResumeLine() - resumeLine);

            logger.info("[RESUME][DRIVER][AUTO_RESTORE_COORDS_BEGIN] targetSafeStopWPos={}",
                    checkpointXyz(checkpoint.getSafeStopWpos()));
            // Moves the machine before the session is armed. If the measured position error
            // exceeds the checkpoint's limit, this throws and nothing is armed.
            double coordinateRestoreError = restoreCheckpointCoordinates(checkpoint);
            logger.info("[RESUME][DRIVER][AUTO_RESTORE_COORDS_OK] targetSafeStopWPos={} feedbackErrorMm={}",
                    checkpointXyz(checkpoint.getSafeStopWpos()),
                    String.format(Locale.US, "%.3f", coordinateRestoreError));

            // The id is based on the current time in milliseconds and is shared by every recovery
            // file sent in this request.
            String fileId = "resume_" + System.currentTimeMillis();
            checkpointFiles.restoreSession(session);
            // Arms the next handleCarve: the ack line is one less than the chosen resume line, and
            // the flag tells it to use the restored-coordinate preamble.
            session.setResumeAckLine(resumeLine - 1);
            session.setResumeFile(gcodeFile);
            session.setResumeFileType(checkpointFiles.activeFileType());
            session.setCheckpointCoordinatesRestored(true);
            logger.info("[RESUME][DRIVER][SESSION_ARMED] fileId={} fileType={} ackLine={} resumeLine={} coordinatesRestored=true file={}",
                    fileId, checkpointFiles.activeFileType(), resumeLine - 1, resumeLine,
                    gcodeFile.getAbsolutePath());

            try {
                // Each recovery file is read and sent with the shared file id and its own
                // identifier byte. The byte is logged as an unsigned value.
                List<CheckpointFileSet.RecoveryFile> recoveryFiles = checkpointFiles.recoveryFiles();
                for (CheckpointFileSet.RecoveryFile recoveryFile : recoveryFiles) {
                    byte[] gcodeBytes = FileUtils.readFromFile(recoveryFile.file());
                    GcodeSender.sendGcodeWithFileIdAndIdentifier(
                            ctx, gcodeBytes, fileId, recoveryFile.identifier());
                    logger.info("[RESUME][DRIVER][GCODE_SENT] fileId={} fileType={} identifier={} bytes={} file={}",
                            fileId, recoveryFile.fileType(),
                            Byte.toUnsignedInt(recoveryFile.identifier()),
                            gcodeBytes.length, recoveryFile.file().getAbsolutePath());
                }

                ObjectNode responseData = OBJECT_MAPPER.createObjectNode();
                responseData.put("fileId", fileId);
                responseData.put("ackLine", resumeLine - 1);
                responseData.put("resumeLine", resumeLine);
                responseData.put("fileType", checkpointFiles.activeFileType());
                responseData.put("activeFileType", checkpointFiles.activeFileType());
                ArrayNode availableFileTypes = responseData.putArray("availableFileTypes");
                for (CheckpointFileSet.RecoveryFile recoveryFile : recoveryFiles) {
                    availableFileTypes.add(recoveryFile.fileType());
                }
                responseData.put("coordinatesRestored", true);
                responseData.put("coordinateFeedbackErrorMm", coordinateRestoreError);
                responseData.put("hardwareCoordinateCheckRequested", hardwareVerificationRequested);
                responseData.put("hardwareCoordinateVerified", hardwareVerificationApplied);
                // True only when hardware verification was requested and did not succeed.
                responseData.put("hardwareCoordinateFallback",
                        hardwareVerificationRequested && !hardwareVerificationApplied);
                ctx.writeAndFlush(new TextWebSocketFrame(
                        OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(
                                ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT,
                                DriverMessageCode.CODE_23300009,
                                responseData))));
            } catch (Exception outboundError) {
                // A failure while sending files or the reply disarms the session before
                // rethrowing, so the next carve runs normally. The machine move already made is
                // not undone.
                session.setResumeAckLine(null);
                session.setResumeFile(null);
                session.setResumeFileType(null);
                session.setCheckpointCoordinatesRestored(false);
                throw outboundError;
            }
        } catch (Exception e) {
            logger.error("[RESUME][DRIVER][RECOVER_FAILED] {}", e.getMessage(), e);
            ResponseUtils.sendErrorResponse(ctx, "Recover checkpoint failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_RECOVER_CHECKPOINT);
        }
    }

    /**
     * 检查断点是否可用
     */
    public void handleCheckCheckpoint(ChannelHandlerContext ctx, JsonNode data) {
        try {
            logger.info("CHECK.CHECKPOINT");

            // The checkpoint is loaded before the session is checked and is reported whether or
            // not a session exists.
            CheckpointService checkpointService = new CheckpointService();
            CheckpointData checkpoint = checkpointService.loadCheckpoint();
            // A missing session does not end this handler. validateSession still writes its error
            // frame, and the check continues with no resume counted as in progress.
            ClientSession session = validateSession(ctx,
                    ResponseBuilder.MessageType.DEVICE_CONTROL_CHECK_CHECKPOINT);
            boolean isResumeInProgress = session != null && session.getResumeAckLine() != null;
            boolean isConnected = backendAPI.isConnected() || socketCNCController.isConnected();
            // Only the exact state "IDLE" counts, so "UNKNOWN", "HOLD" or any other state makes
            // the checkpoint unavailable.
            boolean isIdle = "IDLE".equals(getCurrentMachineState());
            CheckpointFileSet checkpointFiles = null;
            boolean filesValid = false;
            String invalidReason = null;
            // Validation problems do not fail the request. Their message becomes
            // unavailableReason, and filesValid stays false.
            if (checkpoint != null) {
                try {
                    checkpointFiles = CheckpointFileSet.fromCheckpoint(checkpoint);
                    checkpointFiles.validateRecoveryFiles(checkpoint);
                    ResumeGcodeAnalyzer.Analysis analysis = ResumeGcodeAnalyzer.analyze(
                            checkpointFiles.activeFile());
                    filesValid = checkpoint.getFileHash() != null
                            && checkpoint.getFileHash().equals(analysis.fileHash())
                            && checkpoint.getFileSize() == analysis.fileSize();
                    if (!filesValid) {
                        invalidReason = "Active G-code file does not match checkpoint";
                    }
                } catch (Exception validationError) {
                    invalidReason = validationError.getMessage();
                    logger.warn("[RESUME][DRIVER][CHECKPOINT_UNAVAILABLE] reason={}", invalidReason);
                }
            }
            // All five conditions must hold: a checkpoint exists, its files match, a device is
            // connected, the machine is idle, and no recovery is already armed in the session.
            boolean hasValidCheckpoint = checkpoint != null && filesValid && isConnected
                    && isIdle && !isResumeInProgress;

            ObjectNode responseData = OBJECT_MAPPER.createObjectNode();
            responseData.put("hasCheckpoint", hasValidCheckpoint);
            // Checkpoint details are returned whenever a checkpoint exists, even when
            // hasCheckpoint is false, so the client can show why it cannot be used.
            if (checkpoint != null) {
                responseData.put("filesValid", filesValid);
                if (invalidReason != null) {
                    responseData.put("unavailableReason", invalidReason);
                }
                if (checkpointFiles != null && checkpointFiles.activeFile() != null) {
                    responseData.put("fileName", checkpointFiles.activeFile().getName());
                    responseData.put("fileType", checkpointFiles.activeFileType());
                    responseData.put("activeFileType", checkpointFiles.activeFileType());
                    ArrayNode availableFileTypes = responseData.putArray("availableFileTypes");
                    for (CheckpointFileSet.RecoveryFile recoveryFile : checkpointFiles.recoveryFiles()) {
                        availableFileTypes.add(recoveryFile.fileType());
                    }
                }
                responseData.put("completedLine", checkpoint.getCompletedLine());
                responseData.put("resumeLine", checkpoint.getResumeLine());
                responseData.put("totalPreparedLines", checkpoint.getTotalPreparedLines());
            }

            ctx.writeAndFlush(new TextWebSocketFrame(
                    OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(
                            ResponseBuilder.MessageType.DEVICE_CONTROL_CHECK_CHECKPOINT,
                            DriverMessageCode.CODE_23300008,
                            responseData))));

        } catch (Exception e) {
            logger.error("CHECK.CHECKPOINT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Check checkpoint failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_CHECK_CHECKPOINT);
        }
    }

    public void handleRestoreCheckpointCoordinates(ChannelHandlerContext ctx, JsonNode data) {
        try {
            logger.info("[RESUME][DRIVER][RESTORE_COORDS_REQUEST]");
            // Without a stored safe-stop position, nothing is moved and an error is returned.
            CheckpointData checkpoint = new CheckpointService().loadCheckpoint();
            if (checkpoint == null || checkpoint.getSafeStopWpos() == null) {
                ResponseUtils.sendErrorResponse(ctx, "Checkpoint has no safe-stop WPos",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_RESTORE_CHECKPOINT_COORDINATES);
                return;
            }
            // The session is looked up before the machine is moved.
            ClientSession session = validateSession(ctx,
                    ResponseBuilder.MessageType.DEVICE_CONTROL_RESTORE_CHECKPOINT_COORDINATES);
            if (session == null) {
                return;
            }
            // Moves the machine and measures the position error. The session flag then makes a
            // later resume use the restored-coordinate preamble.
            double error = restoreCheckpointCoordinates(checkpoint);
            session.setCheckpointCoordinatesRestored(true);
            ObjectNode responseData = OBJECT_MAPPER.createObjectNode();
            responseData.put("coordinatesRestored", true);
            responseData.put("feedbackErrorMm", error);
            ctx.writeAndFlush(new TextWebSocketFrame(OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(
                    ResponseBuilder.MessageType.DEVICE_CONTROL_RESTORE_CHECKPOINT_COORDINATES,
                    DriverMessageCode.CODE_23300012,
                    responseData))));
        } catch (Exception e) {
            logger.error("[RESUME][DRIVER][RESTORE_COORDS_FAILED] {}", e.getMessage(), e);
            ResponseUtils.sendErrorResponse(ctx,
                    "Restore checkpoint coordinates failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_RESTORE_CHECKPOINT_COORDINATES);
        }
    }
    /**
     * 清除断点
     */
    public void handleClearCheckpoint(ChannelHandlerContext ctx, JsonNode data) {
        try {
            logger.info("CLEAR.CHECKPOINT");

            CheckpointService checkpointService = new CheckpointService();
            // Only the stored checkpoint is cleared; any resume already armed in a session is left
            // as it is.
            checkpointService.clearCheckpoint();

            ctx.writeAndFlush(new TextWebSocketFrame(
                    OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(
                            ResponseBuilder.MessageType.DEVICE_CONTROL_CLEAR_CHECKPOINT,
                            DriverMessageCode.CODE_23300011))));

        } catch (Exception e) {
            logger.error("CLEAR.CHECKPOINT.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Clear checkpoint failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_CLEAR_CHECKPOINT);
        }
    }

    /**
     * 向客户端发送断点保存进度事件
     */
    private void sendCheckpointProgress(ChannelHandlerContext ctx, CheckpointSaveProgress progress) {
        try {
            ObjectNode data = OBJECT_MAPPER.createObjectNode();
            // The phase enum name is lowercased for the client, for example DRAINING_COMMANDS
            // becomes "draining_commands".
            String phase = progress.phase().name().toLowerCase(Locale.ROOT);
            data.put("event", "checkpoint_saving");
            data.put("phase", phase);
            data.put("completedLine", progress.completedLine());
            data.put("totalPreparedLines", progress.totalPreparedLines());
            data.put("elapsedMs", progress.elapsedMs());
            // Three phases are flagged as possibly moving the machine, so the client can warn
            // while they run.
            boolean mayBeMoving = switch (progress.phase()) {
                case DRAINING_COMMANDS, WAITING_IDLE, RAISING_SAFE_Z -> true;
                default -> false;
            };
            data.put("machineMayBeMoving", mayBeMoving);
            String payload = OBJECT_MAPPER.writeValueAsString(ResponseBuilder.event(
                    ResponseBuilder.MessageType.DEVICE_CONTROL_SAVE_CHECKPOINT,
                    DriverMessageCode.CODE_23340002,
                    data));
            writeCheckpointFrame(ctx, payload, "progress:" + phase);
        } catch (Exception error) {
            logger.warn("[RESUME][DRIVER][SAVE_PROGRESS_BUILD_FAILED] phase={} reason={}",
                    progress.phase(), error.getMessage());
        }
    }

    private void writeCheckpointFrame(ChannelHandlerContext ctx, String payload, String stage) {
        // A missing or inactive channel drops the frame with only a warning. The listener reports
        // the write result asynchronously, and a failed write is logged but never reaches the
        // caller.
        if (ctx == null || !ctx.channel().isActive()) {
            logger.warn("[RESUME][DRIVER][CHECKPOINT_FRAME_SKIPPED] stage={} reason=channel-inactive",
                    stage);
            return;
        }
        logger.info("[RESUME][DRIVER][CHECKPOINT_FRAME_SEND] stage={} channel={}",
                stage, ctx.channel().id().asShortText());
        ctx.writeAndFlush(new TextWebSocketFrame(payload)).addListener(future -> {
            if (future.isSuccess()) {
                logger.info("[RESUME][DRIVER][CHECKPOINT_FRAME_SENT] stage={} channel={}",
                        stage, ctx.channel().id().asShortText());
            } else {
                logger.error("[RESUME][DRIVER][CHECKPOINT_FRAME_FAILED] stage={} channel={} reason={}",
                        stage, ctx.channel().id().asShortText(),
                        future.cause() == null ? "unknown" : future.cause().getMessage());
            }
        });
    }

    public void handleSaveCheckpoint(ChannelHandlerContext ctx, JsonNode data) {
        try {
            // The request must not be null. Reading it here would throw, and the outer catch would
            // report the failure.
            logger.info("[RESUME][DRIVER][SAVE_REQUEST] safeMachineZ={} hardwareLock=auto-detect approachFeed={} feedbackLimitMm={}",
                    data.path("safeMachineZ").asDouble(0),
                    data.path("approachFeed").asDouble(300),
                    data.path("feedbackErrorThresholdMm").asDouble(0.2));

            // The session is needed because the checkpoint metadata, including file hashes, is
            // captured from its active files.
            ClientSession session = validateSession(ctx, ResponseBuilder.MessageType.DEVICE_CONTROL_SAVE_CHECKPOINT);
            if (session == null) {
                return;
            }

            Map<String, String> checkpointMetadata = CheckpointFileSet.captureMetadataWithIntegrity(session);
            logger.info("[RESUME][DRIVER][FILE_SET_CAPTURED] activeFileType={} roughing={} roughingHash={} finishing={} finishingHash={}",
                    session.getActiveFileType(),
                    checkpointMetadata.getOrDefault("roughingGcodeFile", "-"),
                    shortHash(checkpointMetadata.get("roughingGcodeFileHash")),
                    checkpointMetadata.getOrDefault("finishingGcodeFile", "-"),
                    shortHash(checkpointMetadata.get("finishingGcodeFileHash")));
            // The client's parameters are written as text into the metadata, with defaults of safe
            // Z 0, approach feed 300, feedback limit 0.2 mm, tolerance 0.0 mm and a 10 s timeout.
            checkpointMetadata.put("safeMachineZ", Double.toString(data.path("safeMachineZ").asDouble(0)));
            checkpointMetadata.put("approachFeed", Double.toString(data.path("approachFeed").asDouble(300)));
            checkpointMetadata.put("checkpointFeedbackThresholdMm", Double.toString(data.path("feedbackErrorThresholdMm").asDouble(0.2)));
            checkpointMetadata.put("hardwareSaveCommand", data.path("hardwareSaveCommand").asText("$RCP=SAVE"));
            checkpointMetadata.put("hardwareReadCommand", data.path("hardwareReadCommand").asText("$RCP*"));
            checkpointMetadata.put("hardwareCoordinateToleranceMm", Double.toString(data.path("hardwareCoordinateToleranceMm").asDouble(0.0)));
            // Seconds are converted to milliseconds and truncated. Example: 2.5 becomes 2500 and
            // 0.0004 becomes 0.
            checkpointMetadata.put("hardwareCommandTimeoutMs", Long.toString((long) (data.path("hardwareCommandTimeoutS").asDouble(10.0) * 1000.0)));
            // The metadata must reach the backend before the stop is requested, because the saved
            // checkpoint is built from it.
            backendAPI.setSessionMetadata(checkpointMetadata);

            // Returns at once. The backend performs the stop asynchronously, sends each progress
            // phase through sendCheckpointProgress, and completes with a result that the callbacks
            // below turn into a single reply.
            backendAPI.requestCheckpointStop(progress -> sendCheckpointProgress(ctx, progress)).thenAccept(saveResult -> {
                try {
                    // A null result is reported as a failed save.
                    if (saveResult == null) {
                        ResponseUtils.sendErrorResponse(ctx, "Failed to create checkpoint",
                                ResponseBuilder.MessageType.DEVICE_CONTROL_SAVE_CHECKPOINT);
                        return;
                    }
                    // When the backend says no checkpoint is needed, a success frame marked
                    // waitingForCompletion is sent, and the file type falls back to "gcode" if the
                    // metadata has none.
                    if (saveResult.isNotRequired()) {
                        String fileType = checkpointMetadata.getOrDefault("activeFileType", "gcode");
                        logger.info("[RESUME][DRIVER][CHECKPOINT_NOT_REQUIRED] reason={} fileType={} completedLine={} totalPreparedLines={}; waiting for natural carve completion",
                                saveResult.getReason(),
                                fileType,
                                saveResult.getCompletedLine(),
                                saveResult.getTotalPreparedLines());
                        ObjectNode responseData = OBJECT_MAPPER.createObjectNode();
                        responseData.put("event", "checkpoint_not_required");
                        responseData.put("reason", saveResult.getReason());
                        responseData.put("completedLine", saveResult.getCompletedLine());
                        responseData.put("totalPreparedLines", saveResult.getTotalPreparedLines());
                        responseData.put("fileType", fileType);
                        responseData.put("waitingForCompletion", true);
                        String payload = OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(
                                ResponseBuilder.MessageType.DEVICE_CONTROL_SAVE_CHECKPOINT,
                                DriverMessageCode.CODE_23300010,
                                responseData));
                        writeCheckpointFrame(ctx, payload, "not-required");
                        return;
                    }
                    // A normal result must carry a checkpoint. Without one, the client receives
                    // the same failure as for a null result.
                    CheckpointData checkpoint = saveResult.getCheckpoint();
                    if (checkpoint != null) {
                        CheckpointFileSet savedFiles = CheckpointFileSet.fromCheckpoint(checkpoint);
                        logger.info("[RESUME][DRIVER][SAVE_OK] fileType={} completedLine={} resumeLine={} cutWPos={} safeStopWPos={} feedbackErrorMm={} hardwareLock={}",
                                savedFiles.activeFileType(),
                                checkpoint.getCompletedLine(),
                                checkpoint.getResumeLine(),
                                checkpointXyz(checkpoint.getCutWpos()),
                                checkpointXyz(checkpoint.getSafeStopWpos()),
                                checkpoint.getFeedbackErrorMm(),
                                checkpoint.isHardwareCoordinateCheckEnabled());
                        ObjectNode responseData = OBJECT_MAPPER.createObjectNode();
                        responseData.put("event", "checkpoint_saved");
                        responseData.put("completedLine", checkpoint.getCompletedLine());
                        responseData.put("resumeLine", checkpoint.getResumeLine());
                        responseData.put("feedbackErrorMm", checkpoint.getFeedbackErrorMm());
                        responseData.put("fileType", savedFiles.activeFileType());
                        responseData.put("hardwareCoordinateCheckEnabled", checkpoint.isHardwareCoordinateCheckEnabled());
                        // The fallback flag is simply the inverse of the recorded hardware-check
                        // setting.
                        responseData.put("hardwareCoordinateFallback", !checkpoint.isHardwareCoordinateCheckEnabled());
                        String payload = OBJECT_MAPPER.writeValueAsString(ResponseBuilder.success(
                                ResponseBuilder.MessageType.DEVICE_CONTROL_SAVE_CHECKPOINT,
                                DriverMessageCode.CODE_23300010,
                                responseData));
                        writeCheckpointFrame(ctx, payload, "completed");
                    } else {
                        ResponseUtils.sendErrorResponse(ctx, "Failed to create checkpoint",
                                ResponseBuilder.MessageType.DEVICE_CONTROL_SAVE_CHECKPOINT);
                    }
                } catch (Exception e) {
                    logger.error("Failed to send checkpoint response", e);
                }
            }).exceptionally(e -> {
                // Covers a stop request that completes exceptionally. Errors inside the success
                // callback are caught there and only logged.
                logger.error("[RESUME][DRIVER][SAVE_ASYNC_FAILED] {}", e.getMessage(), e);
                ResponseUtils.sendErrorResponse(ctx, "Checkpoint stop failed: " + e.getMessage(),
                        ResponseBuilder.MessageType.DEVICE_CONTROL_SAVE_CHECKPOINT);
                return null;
            });

        } catch (Exception e) {
            logger.error("[RESUME][DRIVER][SAVE_FAILED] {}", e.getMessage(), e);
            ResponseUtils.sendErrorResponse(ctx, "Save checkpoint failed: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_SAVE_CHECKPOINT);
        }
    }

    /**
     * Sends the commands in list order, each through a blocking query on the backend controller. A
     * failing query throws and leaves the remaining commands unsent.
     */
    private void executeCheckpointCommands(List<String> commands) throws Exception {
        logger.info("[RESUME][DRIVER][COMMAND_SEQUENCE_BEGIN] count={}", commands.size());
        for (int index = 0; index < commands.size(); index++) {
            String command = commands.get(index);
            logger.info("[RESUME][DRIVER][COMMAND_SEND] step={}/{} command={}",
                    index + 1, commands.size(), command);
            HardwareCheckpointService.query(backendAPI.getController(), command, 20000L);
            String normalized = command.trim().toUpperCase(Locale.ROOT);
            // The match is a prefix test on the trimmed, uppercased text, so any command starting
            // with G0, G1 or G53 waits for stable idle. Example: "g10 l20 p1" becomes "G10 L20 P1"
            // and also waits, because it starts with "G1".
            if (normalized.startsWith("G0") || normalized.startsWith("G1")
                    || normalized.startsWith("G53")) {
                MotionDrainWaiter.waitForStableIdle(backendAPI.getController());
            }
            logger.info("[RESUME][DRIVER][COMMAND_OK] step={}/{} command={}",
                    index + 1, commands.size(), command);
        }
        logger.info("[RESUME][DRIVER][COMMAND_SEQUENCE_OK] count={}", commands.size());
    }

    private double restoreCheckpointCoordinates(CheckpointData checkpoint) throws Exception {
        // Needs a safe-stop position with at least X, Y and Z; otherwise nothing is sent.
        if (checkpoint == null || checkpoint.getSafeStopWpos() == null
                || checkpoint.getSafeStopWpos().length < 3) {
            throw new IllegalStateException("Checkpoint has no safe-stop WPos");
        }
        List<String> commands = CheckpointRecoveryPlan.restoreCoordinates(checkpoint);
        logger.info("[RESUME][DRIVER][RESTORE_COORDS_BEGIN] targetSafeStopWPos={} commands={}",
                checkpointXyz(checkpoint.getSafeStopWpos()), commands);
        executeCheckpointCommands(commands);
        // The final reading comes from the same stable-idle wait, so the position is taken after
        // motion has settled.
        double[] current = MotionDrainWaiter.waitForStableIdle(backendAPI.getController());
        double[] expected = checkpoint.getSafeStopWpos();
        double dx = current[0] - expected[0];
        double dy = current[1] - expected[1];
        double dz = current[2] - expected[2];
        // Straight-line distance between the actual and expected positions. Example: expected (10,
        // 20, 5) and actual (10.03, 19.96, 5) give dx=0.03 and dy=-0.04, so the error is 0.05 mm.
        double error = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // An error above the checkpoint's limit throws, which fails recovery or restore after the
        // machine has already moved.
        if (error > checkpoint.getMaxFeedbackErrorMm()) {
            throw new IllegalStateException(String.format(
                    Locale.US,
                    "Restored WPos error %.3fmm exceeds %.3fmm",
                    error,
                    checkpoint.getMaxFeedbackErrorMm()));
        }
        logger.info("[RESUME][DRIVER][RESTORE_COORDS_OK] expectedWPos={} actualWPos={} errorMm={} limitMm={}",
                checkpointXyz(expected), checkpointXyz(current),
                String.format(Locale.US, "%.3f", error), checkpoint.getMaxFeedbackErrorMm());
        return error;
    }

    private static String checkpointXyz(double[] value) {
        // Returns "-" for a null or short array. Locale.US keeps the decimal point as a dot in the
        // logs whatever the default locale is.
        return value == null || value.length < 3 ? "-"
                : String.format(Locale.US, "[%.3f,%.3f,%.3f]",
                value[0], value[1], value[2]);
    }

    private static String shortHash(String value) {
        // Shows at most the first 12 characters, so shorter values come back whole and null
        // becomes "-".
        return value == null ? "-" : value.substring(0, Math.min(12, value.length()));
    }
}
