/*
 * Runs a two-file CNC job with an automatic tool change between a roughing pass and a finishing
 * pass. execute checks the file list, counts lines for progress, flags the client session, then
 * runs phase A: record the machine position, home and fit the roughing tool, probe, return to the
 * start, zero with G92, and stream the roughing file. A RoughingListener on the backend waits for
 * that stream to finish, then runs phase B on a new thread, which swaps tools, probes again,
 * re-zeros and streams the finishing file under a FinishingListener. The AutoToolChangeContext
 * carries the files, start position, probe result and progress between phases, and the session
 * flags are cleared when the run fails or ends.
 */
package com.lanverio.driver.websocket.service.stl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.enums.ControlState;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.interfaces.IControllerListener;
import com.lanverio.core.ioc.ServiceRegistry;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.ToolChangeConfiguration;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.core.uitils.CommandPositionTracker;
import com.lanverio.driver.websocket.model.AutoToolChangeContext;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.ResponseUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance drives one run. It owns the context it builds and hands that context to the client
 * session, so other code can read the progress while the job streams.
 */
public class AutoToolChangeExecutor {
    private static final Logger logger = LoggerFactory.getLogger(AutoToolChangeExecutor.class);

    private final IBackendAPI backendAPI;
    private final AutoToolChangePreparationService preparationService;
    /**
     * Created in the constructor and filled in step by step. Phase B reads the start machine
     * position that phase A stored here, so phase B must never run before phase A has reached Step
     * A0.
     */
    private final AutoToolChangeContext context;
    private final CommandPositionTracker positionTracker;
    /**
     * One static mapper, shared by all instances, used only to build and serialize the JSON bodies
     * of the websocket frames.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Only stores its inputs and looks up collaborators. No machine command is sent until execute
     * is called.
     */
    public AutoToolChangeExecutor(IBackendAPI backendAPI,
                                 ChannelHandlerContext ctx,
                                 List<File> gcodeFiles,
                                 ToolConfiguration toolConfig) {
        // 通过IoC获取AutoToolChangePreparationService实例
        this.backendAPI = backendAPI;
        // The preparation service comes from the ServiceRegistry, not from the caller. The log
        // line below prints its identity hash so that separate runs can be checked for sharing the
        // same instance.
        this.preparationService = ServiceRegistry.getInstance()
                .get(AutoToolChangePreparationService.class);

        // 获取 CommandPositionTracker 单例
        this.positionTracker = CommandPositionTracker.getInstance();

        // 创建上下文
        this.context = new AutoToolChangeContext();
        // The channel context is kept so every later progress, start, completion and error frame
        // goes back to the client that asked for this run.
        this.context.setCtx(ctx);
        this.context.setGcodeFiles(gcodeFiles);
        this.context.setToolConfig(toolConfig);

        logger.info("AutoToolChangeExecutor initialized via IoC, PreparationService: {}",
                Integer.toHexString(System.identityHashCode(preparationService)));
    }

    /**
     * Returns once the roughing stream has been started. The rest of the run continues later in
     * the listener callbacks, so this catch only covers the validation and phase A up to send().
     */
    public void execute() {
        try {
            logger.info("========== 开始自动换刀流程（执行器模式） ==========");

            // 验证G-Code文件数量
            if (context.getGcodeFiles().size() < 2) {
                logger.error("G-Code文件数量不足，需要至少2个文件（粗加工和精加工）");
                ResponseUtils.sendErrorResponse(context.getCtx(), "G-Code文件数量不足",
                        ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                return;
            }

            // Roles are set by position only: index 0 is roughing and index 1 is finishing,
            // whatever the file names say.
            File roughingFile = context.getGcodeFiles().get(0);
            File finishingFile = context.getGcodeFiles().get(1);

            // 存储原始文件名（去掉 -roughing 和 -finishing 后缀）
            context.setOriginalFilename(roughingFile.getName()
                    .replace("-roughing", "")
                    .replace("-finishing", ""));

            // 计算总行数
            context.setRoughingTotalRows(countFileLines(roughingFile));
            context.setFinishingTotalRows(countFileLines(finishingFile));
            context.setCurrentPhase("roughing");

            logger.info("自动换刀进度初始化: 粗加工{}行, 精加工{}行, 总计{}行",
                    context.getRoughingTotalRows(),
                    context.getFinishingTotalRows(),
                    context.getTotalRows());

            // 设置会话中的自动换刀标志
            ClientSession session = ClientSessionManager.getSession(context.getCtx().channel());
            // When the channel has no session, the run still goes ahead, but no flags, context or
            // files are recorded.
            if (session != null) {
                // 保存上下文到会话
                session.setAutoToolChangeContext(context);
                session.setAutoToolChangeInProgress(true);

                // The session also keeps the tool change settings and both files.
                // clearAutoToolChangeSession resets only the flag and the context, so these values
                // stay on the session.
                session.setToolChangeConfig(context.getToolConfig().getToolChangeConfiguration());
                session.setRoughingGcodeFile(roughingFile);
                session.setFinishingGcodeFile(finishingFile);
                logger.info("设置自动换刀标志：true");
            }

            // ========== Phase A: 粗加工 ==========
            executeRoughingPhase();

        } catch (Exception e) {
            logger.error("自动换刀流程失败", e);
            // Clears the in-progress flag so the session is not left marked busy after a phase A
            // failure. It then reports the exception message to the client.
            clearAutoToolChangeSession();
            ResponseUtils.sendErrorResponse(context.getCtx(), "自动换刀流程失败: " + e.getMessage(),
                    ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
        }
    }

    /**
     * Phase A: 粗加工
     */
    private void executeRoughingPhase() throws Exception {
        // Each step sends a fixed progress percent before it starts: 5, 15, 30, 45 and 50. Each
        // value must be present in autoToolChangeProgressCode, or that progress frame is dropped
        // with a warning.
        logger.info("========== 阶段 A：粗加工 ==========");

        ChannelHandlerContext ctx = context.getCtx();
        List<File> gcodeFiles = context.getGcodeFiles();
        ToolConfiguration toolConfig = context.getToolConfig();
        ToolChangeConfiguration config = toolConfig.getToolChangeConfiguration();

        // 生成唯一的 callerId
        Object holder = new Object();

        // Step A0: 记录机器坐标
        logger.info("Step A0: 记录机器坐标");
        // Step A0 runs before homing, so the recorded point is where the operator left the
        // machine. Both phases later return to its X and Y.
        sendProgressMessage(5);
        Position startMachinePos = preparationService.step0_RecordMachinePosition();
        context.setStartMachinePos(startMachinePos);
        logger.info("机器坐标已记录: X={}, Y={}, Z={}", startMachinePos.getX(), startMachinePos.getY(), startMachinePos.getZ());

        // Step A1: 归零并装粗刀
        logger.info("Step A1: 归零并装粗刀");
        sendProgressMessage(15);
        // Homing and fitting the roughing tool are left to the preparation service, using the tool
        // change positions in config.
        preparationService.step1_HomeAndInstallRoughingTool(config);

        // Step A2: 粗刀对刀
        logger.info("Step A2: 粗刀对刀");
        sendProgressMessage(30);

        // 抬升Z轴
        GCodeInstruction liftZ = new GCodeInstruction("G53 G0 Z0", holder);
        // Every instruction in this phase uses the same holder object as its caller. The G53 rapid
        // to machine Z0 is done first, so the XY travel that follows runs at that height.
        backendAPI.executeOnBatch(Arrays.asList(liftZ));
        // Blocks until the tracker reports the position at completion of this instruction id. This
        // keeps each single-command batch finished before the next is sent.
        positionTracker.waitForPositionAtCommandCompletion(liftZ.getId());

        // 移动到对刀位置
        GCodeInstruction moveToProbe = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f", config.getToolSettingPosition().getX(), config.getToolSettingPosition().getY()),
                holder);
        // Coordinates are written with three decimals. For example, X = -120.5 and Y = 30 give
        // "G53 G0 X-120.500 Y30.000".
        backendAPI.executeOnBatch(Arrays.asList(moveToProbe));
        positionTracker.waitForPositionAtCommandCompletion(moveToProbe.getId());

        // 执行对刀
        AutoToolChangePreparationService.ProbeResult roughProbe = preparationService.executeProbeAndCalculateZ(config);

        // 计算Z起始位置（根据实际工件厚度修正）
        double heightDiff = config.getProbeBlockThickness() - config.getWorkpieceThickness();
        double roughStartZ = roughProbe.getProbeZ() - heightDiff;

        // 存储对刀结果到上下文
        context.setRoughProbeResult(roughProbe);
        // Only the roughing probe result and start Z are kept in the context. Phase B computes its
        // own values again.
        context.setRoughStartZ(roughStartZ);

        logger.info("粗刀对刀完成: probeZ={}, startZ={}", roughProbe.getProbeZ(), roughStartZ);

        // Step A3: 移动到起始位置
        logger.info("Step A3: 移动到起始位置");
        sendProgressMessage(45);

        // XY移动
        GCodeInstruction moveXY = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f", startMachinePos.getX(), startMachinePos.getY()),
                holder);
        // XY is restored first and Z second, so the tool comes down to the start Z only above the
        // recorded start point.
        backendAPI.executeOnBatch(Arrays.asList(moveXY));
        positionTracker.waitForPositionAtCommandCompletion(moveXY.getId());

        // Z移动到起始位置
        GCodeInstruction moveZ = new GCodeInstruction(
                String.format("G53 G0 Z%.3f", roughStartZ),
                holder);
        backendAPI.executeOnBatch(Arrays.asList(moveZ));
        positionTracker.waitForPositionAtCommandCompletion(moveZ.getId());

        // 归零工作坐标系
        GCodeInstruction setZero = new GCodeInstruction("G92 X0 Y0 Z0", holder);
        // G92 makes the current point the work origin for all three axes. The roughing file's
        // coordinates are then relative to it, so this must come after both moves above.
        backendAPI.executeOnBatch(Arrays.asList(setZero));
        positionTracker.waitForPositionAtCommandCompletion(setZero.getId());

        logger.info("工作坐标系已设置");

        // Step A4: 开始粗加工
        logger.info("Step A4: 开始粗加工");
        sendProgressMessage(50);

        // 获取粗加工文件
        File roughingFile = gcodeFiles.get(0);

        // 发送开始消息
        ObjectNode roughingData = objectMapper.createObjectNode();
        roughingData.put("phase", "roughing");
        roughingData.put("progress", 50);
        ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(ResponseBuilder.success(
                        ResponseBuilder.MessageType.AUTO_TOOL_CHANGE_STARTED,
                        DriverMessageCode.CODE_23400003,
                        roughingData))));

        // 添加监听器等待粗加工完成
        backendAPI.addControllerListener(new RoughingListener(roughingFile.getAbsolutePath()));
        backendAPI.setGcodeFile(roughingFile);
        // Phase A ends here. The finishing phase is started only by RoughingListener when it sees
        // this file complete.
        backendAPI.send();

        logger.info("粗加工流式传输已启动，文件: {}", roughingFile.getAbsolutePath());
    }

    /**
     * Phase B: 精加工
     */
    private void executeFinishingPhase() throws Exception {
        // Runs on the FinishingPhaseThread started by RoughingListener, so it may block on sleeps
        // and polls without holding up the backend callback.
        logger.info("========== 阶段 B：精加工 ==========");

        // 确保粗加工流式传输已经结束（最多等待约10秒）
        logger.info("等待粗加工流式传输完全结束...");
        logger.info("当前状态: isStreaming={}", backendAPI.isStreaming());
        int retries = 0;
        // Polls every 100 ms for at most 100 tries, about 10 seconds. If streaming is still
        // reported after that, the loop ends and the phase goes on anyway.
        while (backendAPI.isStreaming() && retries < 100) {
            try {
                Thread.sleep(100);
                retries++;
            } catch (InterruptedException e) {
                // Restores the interrupt flag before throwing. The thread's catch then clears the
                // session and reports the error.
                Thread.currentThread().interrupt();
                throw new RuntimeException("等待流式传输结束时被中断", e);
            }
        }
        logger.info("当前状态: isStreaming={}", backendAPI.isStreaming());

        ChannelHandlerContext ctx = context.getCtx();
        List<File> gcodeFiles = context.getGcodeFiles();
        ToolConfiguration toolConfig = context.getToolConfig();
        ToolChangeConfiguration config = toolConfig.getToolChangeConfiguration();
        // This is the same point that phase A recorded in Step A0, so both passes share one XY
        // origin.
        Position startMachinePos = context.getStartMachinePos();

        // 生成唯一的 callerId
        Object holder = new Object();

        // Step B1: 换精刀
        logger.info("Step B1: 换精刀");
        sendProgressMessage(60);

        // 等待待机状态
        waitForIdleState();

        // 重新归零
        logger.info("Homing...");
        // Homing is confirmed by IDLE state rather than by the position tracker used for the G53
        // moves.
        GCodeInstruction homeCmd = new GCodeInstruction("$H", holder);
        backendAPI.executeOnBatch(Arrays.asList(homeCmd));
        waitForIdleState();

        // 移动到粗刀位置
        GCodeInstruction moveToRough = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f",
                        config.getRoughingToolPosition().getX(),
                        config.getRoughingToolPosition().getY()),
                holder);
        // The tool is removed at the roughing tool position before the finishing tool is installed
        // at its own position. The remove and install routines depend on being at these positions.
        backendAPI.executeOnBatch(Arrays.asList(moveToRough));
        positionTracker.waitForPositionAtCommandCompletion(moveToRough.getId());

        preparationService.executeRemoveToolGcode();

        // 移动到精刀位置
        GCodeInstruction moveToFinish = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f",
                        config.getFinishingToolPosition().getX(),
                        config.getFinishingToolPosition().getY()),
                holder);
        backendAPI.executeOnBatch(Arrays.asList(moveToFinish));
        positionTracker.waitForPositionAtCommandCompletion(moveToFinish.getId());

        preparationService.executeInstallToolGcode();

        logger.info("精刀已安装");

        // Step B2: 精刀对刀
        logger.info("Step B2: 精刀对刀");
        sendProgressMessage(70);

        // 抬升Z轴
        GCodeInstruction liftZ2 = new GCodeInstruction("G53 G0 Z0", holder);
        // Phase B repeats the lift-then-move pattern from phase A before probing the new tool.
        backendAPI.executeOnBatch(Arrays.asList(liftZ2));
        positionTracker.waitForPositionAtCommandCompletion(liftZ2.getId());

        // 移动到对刀位置
        GCodeInstruction moveToProbe = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f", config.getToolSettingPosition().getX(), config.getToolSettingPosition().getY()),
                holder);
        backendAPI.executeOnBatch(Arrays.asList(moveToProbe));
        positionTracker.waitForPositionAtCommandCompletion(moveToProbe.getId());

        // 执行对刀
        AutoToolChangePreparationService.ProbeResult finishProbe = preparationService.executeProbeAndCalculateZ(config);

        // 计算精刀Z起始位置（根据实际工件厚度修正）
        double heightDiff = config.getProbeBlockThickness() - config.getWorkpieceThickness();
        double finishStartZ = finishProbe.getProbeZ() - heightDiff;

        logger.info("精刀对刀完成: probeZ={}, startZ={}", finishProbe.getProbeZ(), finishStartZ);

        // Step B3: 移动到起始位置
        logger.info("Step B3: 移动到起始位置");
        sendProgressMessage(80);

        // XY移动
        GCodeInstruction moveXY = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f", startMachinePos.getX(), startMachinePos.getY()),
                holder);
        // Returns to the same start XY as phase A. Only Z changes, following the new tool's probe
        // result.
        backendAPI.executeOnBatch(Arrays.asList(moveXY));
        positionTracker.waitForPositionAtCommandCompletion(moveXY.getId());

        // Z移动到起始位置
        GCodeInstruction moveZ = new GCodeInstruction(
                String.format("G53 G0 Z%.3f", finishStartZ),
                holder);
        backendAPI.executeOnBatch(Arrays.asList(moveZ));
        positionTracker.waitForPositionAtCommandCompletion(moveZ.getId());

        // 重新归零
        GCodeInstruction setZero = new GCodeInstruction("G92 X0 Y0 Z0", holder);
        // Zeroing again at the new start point means the finishing file runs in the same XY frame
        // as roughing, with Z measured for the new tool.
        backendAPI.executeOnBatch(Arrays.asList(setZero));
        positionTracker.waitForPositionAtCommandCompletion(setZero.getId());

        logger.info("工作坐标系已重新设置");

        // Step B4: 开始精加工
        logger.info("Step B4: 开始精加工");
        sendProgressMessage(85);

        // 获取精加工文件
        File finishingFile = gcodeFiles.get(1);

        // 发送开始消息
        ObjectNode finishingData = objectMapper.createObjectNode();
        // The start frame reports phase "finishing" at 85 percent, with code 23400004.
        finishingData.put("phase", "finishing");
        finishingData.put("progress", 85);
        ctx.writeAndFlush(new TextWebSocketFrame(
                objectMapper.writeValueAsString(ResponseBuilder.success(
                        ResponseBuilder.MessageType.AUTO_TOOL_CHANGE_STARTED,
                        DriverMessageCode.CODE_23400004,
                        finishingData))));

        // 添加监听器等待精加工完成
        backendAPI.addControllerListener(new FinishingListener(finishingFile.getAbsolutePath()));
        backendAPI.setGcodeFile(finishingFile);
        backendAPI.send();

        logger.info("精加工流式传输已启动，文件: {}", finishingFile.getAbsolutePath());
    }

    /**
     * 发送进度消息
     */
    private void sendProgressMessage(int percent) {
        // Any error here is caught and logged, including the IllegalArgumentException for an
        // unlisted percent. A failed progress frame therefore never stops the machining flow.
        try {
            ObjectNode data = objectMapper.createObjectNode();
            data.put("progress", percent);
            context.getCtx().writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(ResponseBuilder.progress(
                            "AUTO_TOOL_CHANGE_PROGRESS",
                            autoToolChangeProgressCode(percent),
                            data))));
        } catch (Exception e) {
            logger.warn("发送进度消息失败", e);
        }
    }

    private void clearAutoToolChangeSession() {
        // Resets only the in-progress flag and the context. Both phases' failure paths and the
        // catch in execute call it.
        ClientSession session = ClientSessionManager.getSession(context.getCtx().channel());
        if (session != null) {
            session.setAutoToolChangeInProgress(false);
            session.setAutoToolChangeContext(null);
        }
    }

    /**
     * Maps each percent used by the two phases to a message code. 45 and 80 share one code because
     * both are the move-to-start step (A3 and B3). Any other value throws.
     */
    private DriverMessageCode autoToolChangeProgressCode(int percent) {
        switch (percent) {
            case 5:
                return DriverMessageCode.CODE_23440001;
            case 15:
                return DriverMessageCode.CODE_23440002;
            case 30:
                return DriverMessageCode.CODE_23440003;
            case 45:
            case 80:
                return DriverMessageCode.CODE_23440004;
            case 50:
                return DriverMessageCode.CODE_23440005;
            case 60:
                return DriverMessageCode.CODE_23440006;
            case 70:
                return DriverMessageCode.CODE_23440007;
            case 85:
                return DriverMessageCode.CODE_23440008;
            case 100:
                return DriverMessageCode.CODE_23440009;
            default:
                throw new IllegalArgumentException("Unsupported auto tool change progress: " + percent);
        }
    }

    /**
     * 粗加工监听器
     */
    private class RoughingListener implements IControllerListener {
        /**
         * Set before the outcome is acted on, so this listener handles only the first matching
         * completion or error.
         */
        private boolean handled = false;
        private final String roughingFilename;

        /**
         * The executor passes the absolute path of the roughing file.
         */
        public RoughingListener(String roughingFilename) {
            this.roughingFilename = roughingFilename;
        }

        /**
         * A completion for any other file is ignored, and the listener stays registered to wait
         * for its own file.
         */
        @Override
        public void fileStreamComplete(String filename, boolean success) {
            // 多层防护：handled标志 + 文件名匹配

            if (handled) {
                return;  // 已处理，快速返回
            }

            if (filename == null) {
                return;
            }

            // 双重匹配：完整路径或文件名
            boolean isMatch = filename.equals(roughingFilename) ||
                             filename.equals(new File(roughingFilename).getName());

            if (!isMatch) {
                logger.debug("文件不匹配: {} vs {}", filename, roughingFilename);
                return;
            }

            handled = true;
            // On a failed stream the run ends here: the listener is removed, the session is
            // cleared, the client gets an error, and phase B never starts.
            if (!success) {
                backendAPI.removeControllerListener(this);
                clearAutoToolChangeSession();
                ResponseUtils.sendErrorResponse(context.getCtx(),
                        "粗加工失败: " + filename,
                        ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                return;
            }
            logger.info("========== 粗加工完成，开始精加工阶段 ==========");
            logger.info("完成的文件: {}", filename);
            logger.info("匹配的粗加工文件: {}", roughingFilename);

            // 更新进度
            context.setRoughingCompletedRows(context.getRoughingTotalRows());
            context.setCurrentPhase("finishing");
            logger.info("进度更新: 粗加工完成{}行，切换到精加工阶段", context.getRoughingCompletedRows());

            // Removed before phase B starts, so later stream events no longer reach this listener.
            backendAPI.removeControllerListener(this);
            logger.info("✅ 粗加工监听器已移除");

            // 在新线程中继续执行精加工阶段
            new Thread(() -> {
                try {
                    executeFinishingPhase();
                } catch (Exception e) {
                    logger.error("❌ 精加工阶段失败", e);
                    clearAutoToolChangeSession();
                    ResponseUtils.sendErrorResponse(
                            context.getCtx(),
                            "精加工阶段失败: " + e.getMessage(),
                            ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                }
            }, "FinishingPhaseThread").start();
        }

        @Override
        public void statusStringListener(ControllerStatus status, String statusString) {
            // 不处理
        }

        @Override
        public void controlStateChange(ControlState state) {
            // 不处理
        }

        @Override
        public void fileStreamError(String filename, Object message) {
            // The error path matches only the exact stored path. Unlike fileStreamComplete, it
            // does not also accept the bare file name.
            if (handled || filename == null || !filename.equals(roughingFilename)) {
                return;
            }

            handled = true;
            logger.error("粗加工流式传输失败: {}", message);
            backendAPI.removeControllerListener(this);
            clearAutoToolChangeSession();
            ResponseUtils.sendErrorResponse(context.getCtx(),
                    "粗加工失败: " + message,
                    ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
        }
    }

    /**
     * 精加工监听器
     */
    private class FinishingListener implements IControllerListener {
        /**
         * Makes sure only one completion or error is acted on, as in RoughingListener.
         */
        private boolean handled = false;
        private final String finishingFilename;

        public FinishingListener(String finishingFilename) {
            this.finishingFilename = finishingFilename;
        }

        @Override
        public void fileStreamComplete(String filename, boolean success) {
            // 多层防护：handled标志 + 文件名匹配

            if (handled) {
                return;  // 已处理，快速返回
            }

            if (filename == null) {
                return;
            }

            // 双重匹配：完整路径或文件名
            boolean isMatch = filename.equals(finishingFilename) ||
                             filename.equals(new File(finishingFilename).getName());

            if (!isMatch) {
                logger.debug("文件不匹配: {} vs {}", filename, finishingFilename);
                return;
            }

            handled = true;
            logger.info("========== 精加工完成，整个自动换刀流程结束 ==========");
            logger.info("完成的文件: {}", filename);
            logger.info("匹配的精加工文件: {}", finishingFilename);

            // The listener removes itself and the session is cleared before success is checked.
            // The run ends on either outcome.
            backendAPI.removeControllerListener(this);
            logger.info("✅ 精加工监听器已移除");

            // 清除自动换刀标志和上下文
            ClientSession session = ClientSessionManager.getSession(context.getCtx().channel());
            if (session != null) {
                session.setAutoToolChangeInProgress(false);
                session.setAutoToolChangeContext(null);  // 清除进度上下文
                logger.info("✅ 自动换刀状态已清理");
            }

            // A failed finishing stream sends only an error. The 100 percent progress and
            // completion frames are skipped.
            if (!success) {
                ResponseUtils.sendErrorResponse(context.getCtx(),
                        "精加工失败: " + filename,
                        ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                return;
            }

            // 设置进度为100%
            sendProgressMessage(100);

            // 发送完成消息给客户端（通知换刀完成）
            try {
                ObjectNode completionData = objectMapper.createObjectNode();
                completionData.put("phase", "completed");
                completionData.put("progress", 100);
                // The completion frame uses the AUTO_TOOL_CHANGE_STARTED type with phase
                // "completed" and code 23400005. A send failure is only logged.
                context.getCtx().writeAndFlush(new TextWebSocketFrame(
                        objectMapper.writeValueAsString(ResponseBuilder.success(
                                ResponseBuilder.MessageType.AUTO_TOOL_CHANGE_STARTED,
                                DriverMessageCode.CODE_23400005,
                                completionData))));
                logger.info("✅ 自动换刀完成消息已发送到客户端");
            } catch (Exception e) {
                logger.error("❌ 发送完成消息失败", e);
            }
        }

        @Override
        public void statusStringListener(ControllerStatus status, String statusString) {
            // 不处理
        }

        @Override
        public void controlStateChange(ControlState state) {
            // 不处理
        }

        @Override
        public void fileStreamError(String filename, Object message) {
            // As in the roughing listener, only the exact stored path triggers this error path.
            if (handled || filename == null || !filename.equals(finishingFilename)) {
                return;
            }

            // Sets handled, removes the listener and clears the session before reporting, so the
            // run ends here.
            handled = true;
            logger.error("精加工流式传输失败: {}", message);
            backendAPI.removeControllerListener(this);

            // 清除自动换刀标志和上下文
            ClientSession session = ClientSessionManager.getSession(context.getCtx().channel());
            if (session != null) {
                session.setAutoToolChangeInProgress(false);
                session.setAutoToolChangeContext(null);
            }

            ResponseUtils.sendErrorResponse(context.getCtx(),
                    "精加工失败: " + message,
                    ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
        }
    }

    /**
     * 等待CNC状态变为IDLE
     */
    private void waitForIdleState() throws Exception {
        // The loop has no retry limit. retries only sets how often the wait is logged.
        logger.info("等待 CNC 状态变为 IDLE...");

        // Keeps polling until IDLE is seen, and a null status counts as not idle. An ALARM ends
        // the wait with an exception.
        int retries = 0;
        while (true) {
            // The status is read from the backend's controller on every poll, so it reflects the
            // latest report.
            ControllerStatus status = backendAPI.getController().getControllerStatus();
            // ALARM is checked before IDLE, so an alarm ends the wait with an exception, which
            // fails phase B.
            if (status != null && status.getState() == ControllerState.ALARM) {
                throw new Exception("等待 IDLE 失败，CNC 状态为 ALARM");
            }
            if (status != null && status.getState() == ControllerState.IDLE) {
                logger.info("✅ CNC 状态已变为 IDLE");
                break;
            }

            // Logs once every 10 polls, about once a second. For example, retries = 30 logs 3
            // seconds.
            if (retries % 10 == 0) {
                logger.info("⏳ 等待 IDLE 状态: {}秒, 当前状态: {}", retries / 10, status != null ? status.getState() : "null");
            }

            Thread.sleep(100);
            retries++;
        }
    }

    /**
     * 统计文件行数
     */
    private long countFileLines(File file) {
        // Counts only lines that are not blank and do not start with ";" after trimming. For
        // example, "G1 X1", "", "; note" and "  ;x" count as 1.
        try (Stream<String> lines = Files.lines(file.toPath())) {
            return lines
                    .filter(line -> !line.trim().isEmpty() && !line.trim().startsWith(";"))
                    .count();
        } catch (Exception e) {
            logger.warn("统计文件行数失败: {}", file.getName(), e);
            // Any read or decode error during the count gives 0 rows, so the run goes on with a
            // zero total instead of failing.
            return 0;
        }
    }
}
