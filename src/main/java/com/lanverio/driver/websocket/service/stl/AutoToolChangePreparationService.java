/*
 * Runs the setup that comes before an automatic tool change on a GRBL controller. It reads the
 * machine position, homes the machine and loads the roughing tool from a classpath G-code file. It
 * then probes that tool on the tool-setting block, moves to the recorded start point and zeroes
 * the work coordinates there with G92. Most commands go out through backendAPI.executeOnBatch,
 * followed by a blocking wait on the shared CommandPositionTracker for the batch's last
 * instruction id, so each method returns only after the motion has finished. Homing is the
 * exception: it is awaited by polling the controller state. The caller keeps the Position from
 * step0 and passes it into step2, which calls executeProbeAndCalculateZ and packs its ProbeResult
 * into a PreparationResult.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.core.controller.GRBLController;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.ToolChangeConfiguration;
import com.lanverio.core.uitils.CommandPositionTracker;
import com.lanverio.core.uitils.ProbeResultParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动换刀准备服务：Home、装刀、对刀并建立工件坐标系
 */
public class AutoToolChangePreparationService {
    private static final Logger logger = LoggerFactory.getLogger(AutoToolChangePreparationService.class);

    private final IBackendAPI backendAPI;
    /**
     * Holds the process-wide tracker instance. Every wait in this class looks up an instruction by
     * the id that GCodeInstruction assigns it.
     */
    private final CommandPositionTracker positionTracker;

    public AutoToolChangePreparationService(IBackendAPI backendAPI) {
        this.backendAPI = backendAPI;
        this.positionTracker = CommandPositionTracker.getInstance();
    }

    /**
     * 准备阶段执行结果（支持部分结果，未探测的值为 0）
     */
    public static class PreparationResult {
        /**
         * Holds whatever Position the caller handed to step2, in machine coordinates. toString
         * dereferences it, so it is expected to be non-null.
         */
        private final Position startPos;           // 记录的初始坐标（机器坐标）
        private final double zRoughZero;          // 初刀Z零点
        private final double zFinishZero;         // 精刀Z零点
        private final double roughProbeZ;         // 初刀对刀完成后的Z机器坐标
        private final double finishProbeZ;        // 精刀对刀完成后的Z机器坐标

        /**
         * The three-argument form sets roughProbeZ and finishProbeZ to 0.0. That is the same value
         * step2 passes for the finishing tool, which has not been probed yet.
         */
        public PreparationResult(Position startPos, double zRoughZero, double zFinishZero) {
            this.startPos = startPos;
            this.zRoughZero = zRoughZero;
            this.zFinishZero = zFinishZero;
            this.roughProbeZ = 0.0;
            this.finishProbeZ = 0.0;
        }

        public PreparationResult(Position startPos, double zRoughZero, double zFinishZero, double roughProbeZ,
                                 double finishProbeZ) {
            this.startPos = startPos;
            this.zRoughZero = zRoughZero;
            this.zFinishZero = zFinishZero;
            this.roughProbeZ = roughProbeZ;
            this.finishProbeZ = finishProbeZ;
        }

        public Position getStartPos() {
            return startPos;
        }

        public double getZRoughZero() {
            return zRoughZero;
        }

        public double getZFinishZero() {
            return zFinishZero;
        }

        public double getRoughProbeZ() {
            return roughProbeZ;
        }

        public double getFinishProbeZ() {
            return finishProbeZ;
        }

        @Override
        public String toString() {
            return String.format(
                    "PreparationResult{startPos=(%.3f, %.3f, %.3f), zRoughZero=%.3f, zFinishZero=%.3f, roughProbeZ=%" +
                            ".3f, finishProbeZ=%.3f}",
                    startPos.getX(),
                    startPos.getY(),
                    startPos.getZ(),
                    zRoughZero,
                    zFinishZero,
                    roughProbeZ,
                    finishProbeZ);
        }
    }

    /**
     * Step 0: 记录 Home 之前的机器坐标（绝对值）
     *
     * <p>先发送 $$ 查看设置，再开启 $10=1 获取机器坐标，最后恢复 $10=0。</p>
     *
     * @return 记录的机器坐标
     * @throws Exception 执行失败时抛出异常
     */
    public Position step0_RecordMachinePosition() throws Exception {
        // Steps 0, 1 and 2 each call the same tracker wait after every send, so a command never
        // starts before the one before it has completed.
        logger.info("Step 0: Recording machine position before homing");

        // A new Object is created on each call and passed to every instruction built here, so all
        // instructions from one call share this identity token.
        Object sessionId = new Object();

        // 第一步：发送 $$ 命令查看设置
        logger.info("Sending $$ command to view settings");
        GCodeInstruction viewSettingsCmd = new GCodeInstruction("$$", sessionId);
        backendAPI.executeOnBatch(Arrays.asList(viewSettingsCmd));
        // The $$ output is never read by this method. The extra 500 ms sleep after the completion
        // wait gives the controller time to finish printing its settings before the next command.
        positionTracker.waitForPositionAtCommandCompletion(viewSettingsCmd.getId());

        // 等待响应
        Thread.sleep(500);

        // 第二步：设置 $10=1 启用机器坐标状态报告
        logger.info("Setting $10=1 to enable status report with machine position");
        // In GRBL, $10=1 makes status reports carry MPos, and the 200 ms pause before
        // getMachinePosition lets later reports use the new mask.
        GCodeInstruction set10To1Cmd = new GCodeInstruction("$10=1", sessionId);
        backendAPI.executeOnBatch(Arrays.asList(set10To1Cmd));
        positionTracker.waitForPositionAtCommandCompletion(set10To1Cmd.getId());

        // 等待配置生效
        Thread.sleep(200);

        // 第三步：获取机器坐标（通过 getMachinePosition() API）
        logger.info("Getting machine position");
        Position machinePos = backendAPI.getMachinePosition();

        // If no position is available, the exception is thrown before the $10=0 restore is sent,
        // so the controller stays at $10=1.
        if (machinePos == null) {
            throw new Exception("Cannot get machine position");
        }

        logger.info("Recorded machine position: X={}, Y={}, Z={}",
                machinePos.getX(),
                machinePos.getY(),
                machinePos.getZ());

        // 第四步：恢复 $10=0
        logger.info("Restoring $10=0");
        // The value restored is a fixed 0, not whatever $$ reported earlier, so a different prior
        // $10 setting is not preserved.
        GCodeInstruction set10To0Cmd = new GCodeInstruction("$10=0", sessionId);
        backendAPI.executeOnBatch(Arrays.asList(set10To0Cmd));
        positionTracker.waitForPositionAtCommandCompletion(set10To0Cmd.getId());

        return machinePos;
    }

    /**
     * Step 1: Home并装入初刀（不探测，不建立工件坐标系，不移动到对刀位置）
     *
     * @param config 换刀配置
     * @throws Exception 执行失败时抛出异常
     */
    public void step1_HomeAndInstallRoughingTool(ToolChangeConfiguration config) throws Exception {
        logger.info("Step 1: Homing and installing roughing tool");

        Object sessionId = new Object();

        // Home
        logger.info("Homing...");
        // $H starts the homing cycle. Its completion is detected by waitForHomeComplete polling
        // the controller state, not by the position tracker.
        GCodeInstruction homeCmd = new GCodeInstruction("$H", sessionId);
        backendAPI.executeOnBatch(Arrays.asList(homeCmd));
        waitForHomeComplete();
        logger.info("Homing completed");

        // 移动到初刀位置
        logger.info("Moving to roughing tool position");
        // G53 uses machine coordinates, so this move ignores any G92 offset. Only X and Y are
        // given, so Z stays at the height homing left it.
        GCodeInstruction moveCmd = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f",
                        config.getRoughingToolPosition().getX(),
                        config.getRoughingToolPosition().getY()),
                sessionId);
        backendAPI.executeOnBatch(Arrays.asList(moveCmd));
        positionTracker.waitForPositionAtCommandCompletion(moveCmd.getId());

        // 装入初刀
        logger.info("Installing roughing tool");
        // The template runs only after the move above has completed, so its moves start from the
        // roughing tool position.
        executeInstallToolGcode();

        logger.info("Roughing tool installed, ready for user to move to start position");
    }

    /**
     * Step 2: 使用前一步记录的初始坐标探测初刀并建立初刀零点，然后移动到起点并强制设置工件坐标系
     *
     * @param config           换刀配置
     * @param startMachinePos 预先记录的起点机器坐标
     * @return 准备执行的结果
     * @throws Exception 执行失败时抛出异常
     */
    public PreparationResult step2_ProbeRoughingAndRecordStart(
            ToolChangeConfiguration config,
            Position startMachinePos) throws Exception {
        logger.info("Step 2: Probing with roughing tool using pre-recorded start position");

        Object sessionId = new Object();
        // 使用前面步骤记录的初始坐标，不需要再次获取 MPos
        logger.info("Using pre-recorded start position (Machine Coordinates): X={}, Y={}, Z={}",
                startMachinePos.getX(),
                startMachinePos.getY(),
                startMachinePos.getZ());

        // 同时记录一次 WPos（用于参考）
        Position workPos = backendAPI.getWorkPosition();
        // The work position is only logged. A null is skipped and does not stop the step.
        if (workPos != null) {
            logger.info("Current work position (for reference): X={}, Y={}, Z={}",
                    workPos.getX(),
                    workPos.getY(),
                    workPos.getZ());
        }

        // 探测初刀
        logger.info("Probing with roughing tool");
        // The probe first lifts to G53 Z0 and travels to the tool-setting block, so the machine
        // leaves the start location during this call.
        ProbeResult roughProbeResult = executeProbeAndCalculateZ(config);
        logger.info("Roughing tool probe result: probeZ={}, zZero={}",
                roughProbeResult.getProbeZ(),
                roughProbeResult.getZZero());

        // 移动到起点并强制设置工件坐标系
        logger.info("Moving to start position and setting work coordinate system");

        // 计算初刀准备起始Z位置
        // 初刀起始Z = probeZ - heightDiff
        double heightDiff = config.getProbeBlockThickness() - config.getWorkpieceThickness();
        // This uses the same formula as zZero in executeProbeAndCalculateZ, so roughStartZ equals
        // roughProbeResult.getZZero(). For example, probeZ -40.000 with a block of 20 and a
        // workpiece of 15 gives heightDiff 5 and roughStartZ -45.000.
        double roughStartZ = roughProbeResult.getProbeZ() - heightDiff;

        logger.info("Calculated roughing start Z: roughProbeZ({}) - heightDiff({}) = {}",
                roughProbeResult.getProbeZ(),
                heightDiff,
                roughStartZ);

        // 移动到记录的起点位置
        // 先移动 X 和 Y
        logger.info("Moving to start position: X={}, Y={}, Z={}",
                startMachinePos.getX(),
                startMachinePos.getY(),
                roughStartZ);

        // X and Y are moved first, at the Z left by the probe's safe-height raise. Only then does
        // the tool descend to roughStartZ, so the horizontal travel stays raised.
        GCodeInstruction moveXY = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f",
                        startMachinePos.getX(),
                        startMachinePos.getY()),
                sessionId);
        backendAPI.executeOnBatch(Arrays.asList(moveXY));
        positionTracker.waitForPositionAtCommandCompletion(moveXY.getId());

        // 再移动到计算的初刀起始 Z 位置（支持负数）
        GCodeInstruction moveZ = new GCodeInstruction(
                String.format("G53 G0 Z%.3f", roughStartZ),
                sessionId);
        backendAPI.executeOnBatch(Arrays.asList(moveZ));
        positionTracker.waitForPositionAtCommandCompletion(moveZ.getId());

        // 强制以当前位置为基准设置工件坐标系
        logger.info("Setting work coordinate system: G92 X0 Y0 Z0");
        // G92 makes the current point the work origin. The recorded start X/Y becomes X0/Y0, and
        // the computed roughing surface Z becomes Z0.
        GCodeInstruction setZero = new GCodeInstruction("G92 X0 Y0 Z0", sessionId);
        backendAPI.executeOnBatch(Arrays.asList(setZero));
        positionTracker.waitForPositionAtCommandCompletion(setZero.getId());

        logger.info("Work coordinate system set, ready for roughing");

        // 返回准备结果（只包含初刀的探测值）
        return new PreparationResult(
                startMachinePos,
                roughProbeResult.getZZero(),
                0.0,  // 步骤2时还没探测精刀，传0
                roughProbeResult.getProbeZ(),
                0.0);  // 步骤2时还没探测精刀，传0
    }

    /**
     * 执行装入刀 G-code
     */
    public void executeInstallToolGcode() throws Exception {
        // The name is looked up as a classpath resource, relative to the class loader's root.
        String gcodePath = "251124老装置小夹具3018先下压后转装刀代码.tap";
        try {
            // getResourceAsStream returns null for a missing resource, and the check below turns
            // that into an Exception with the path in its message.
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(gcodePath);

            if (inputStream == null) {
                throw new Exception("Install tool gcode template not found: " + gcodePath);
            }

            String gcode = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            inputStream.close();

            // 按行分割并执行
            Object sessionId = new Object();
            List<GCodeInstruction> instructions = new ArrayList<>();

            // The text is split on "\n", and trim strips a trailing "\r" and any indentation, so
            // CRLF files work too. Blank lines and lines starting with ";" are dropped. Inline
            // comments and parenthesized comments are sent unchanged.
            String[] lines = gcode.split("\n");
            for (String line : lines) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith(";")) {
                    instructions.add(new GCodeInstruction(trimmed, sessionId));
                }
            }

            logger.info("Sending {} install tool instructions", instructions.size());
            // All template lines go out in one batch and only the last id is awaited. If no line
            // survives filtering, get(-1) throws IndexOutOfBoundsException, which the catch logs
            // and rethrows.
            backendAPI.executeOnBatch(instructions);
            // 等待最后一条指令完成
            positionTracker.waitForPositionAtCommandCompletion(instructions.get(instructions.size() - 1).getId());
            logger.info("Install tool gcode executed successfully");
        } catch (Exception e) {
            // The same exception object is rethrown after logging, so callers see the original
            // type and message.
            logger.error("Failed to execute install tool gcode", e);
            throw e;
        }
    }

    /**
     * 执行拆刀 G-code
     */
    public void executeRemoveToolGcode() throws Exception {
        // Parses and sends the file exactly as executeInstallToolGcode does; only the resource
        // name and the log text differ.
        String gcodePath = "251124老装置小夹具3018拆刀代码.tap";
        try {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(gcodePath);

            if (inputStream == null) {
                throw new Exception("Remove tool gcode template not found: " + gcodePath);
            }

            String gcode = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            inputStream.close();

            // 按行分割并执行
            Object sessionId = new Object();
            List<GCodeInstruction> instructions = new ArrayList<>();

            String[] lines = gcode.split("\n");
            for (String line : lines) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith(";")) {
                    instructions.add(new GCodeInstruction(trimmed, sessionId));
                }
            }

            logger.info("Sending {} remove tool instructions", instructions.size());
            backendAPI.executeOnBatch(instructions);
            // 等待最后一条指令完成
            positionTracker.waitForPositionAtCommandCompletion(instructions.get(instructions.size() - 1).getId());
            logger.info("Remove tool gcode executed successfully");
        } catch (Exception e) {
            logger.error("Failed to execute remove tool gcode", e);
            throw e;
        }
    }

    /**
     * 探测结果类
     */
    public static class ProbeResult {
        private final double probeZ;  // 对刀完成后的Z机器坐标
        private final double zZero;   // 工件表面的Z机器坐标（考虑板厚）

        /**
         * Carries the contact Z and the derived surface Z from executeProbeAndCalculateZ back to
         * step2.
         */
        public ProbeResult(double probeZ, double zZero) {
            this.probeZ = probeZ;
            this.zZero = zZero;
        }

        public double getProbeZ() {
            return probeZ;
        }

        public double getZZero() {
            return zZero;
        }
    }

    /**
     * 执行探测并计算Z零点
     *
     * <p>探测流程：</p>
     * <ol>
     *   <li>抬Z到 G53 Z0，再移动到配置的对刀块位置</li>
     *   <li>执行探测序列：G38.2 Z-100 F100 (快探测) + G0 Z1 + G38.2 Z-2 F10 (慢探测)</li>
     *   <li>收到PRB响应中的Z坐标即为对刀完成后的Z坐标</li>
     *   <li>工件表面的机器Z坐标 = 探测Z - (块厚度-工件厚度)</li>
     *   <li>安全Z: 抬刀到安全高度</li>
     * </ol>
     *
     * @param config 换刀配置
     * @return 探测结果，包含probeZ和zZero
     * @throws Exception 执行失败时抛出异常
     */
    public ProbeResult executeProbeAndCalculateZ(ToolChangeConfiguration config) throws Exception {
        // The method leaves the controller in G90 absolute mode, with Z raised safeHeight above
        // the contact point.
        Object sessionId = new Object();

        // 先将Z轴抬到安全高度，再移动到对刀位置
        logger.info("Lifting Z to safe height before moving");
        // Moving to machine Z0 before the XY move keeps the horizontal travel to the block at that
        // height.
        GCodeInstruction liftZCmd = new GCodeInstruction("G53 G0 Z0", sessionId);
        backendAPI.executeOnBatch(Arrays.asList(liftZCmd));
        positionTracker.waitForPositionAtCommandCompletion(liftZCmd.getId());

        // 现在可以安全地水平移动到对刀位置
        logger.info("Moving to probe block position: X={}, Y={}",
                config.getToolSettingPosition().getX(),
                config.getToolSettingPosition().getY());
        GCodeInstruction moveCmd = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f",
                        config.getToolSettingPosition().getX(),
                        config.getToolSettingPosition().getY()),
                sessionId);
        backendAPI.executeOnBatch(Arrays.asList(moveCmd));
        positionTracker.waitForPositionAtCommandCompletion(moveCmd.getId());

        // 获取控制器实例，清除之前的探测响应
        GRBLController controller = (GRBLController) backendAPI.getController();
        // The clear runs before the probe batch is sent, so it cannot discard a PRB reply produced
        // by this sequence.
        controller.clearProbeResponse();

        // 执行探测序列
        logger.info("Executing probe sequence");
        // G21 sets millimetres and G91 makes Z-100 relative to the current height. G38.2 moves
        // down until contact at F100, G0 Z1 backs off 1 mm, and the second G38.2 re-touches within
        // 2 mm at F10. G90 restores absolute mode for the later moves.
        GCodeInstruction probe1 = new GCodeInstruction("G21", sessionId);
        GCodeInstruction probe2 = new GCodeInstruction("G91", sessionId);
        GCodeInstruction probe3 = new GCodeInstruction("G38.2 Z-100 F100", sessionId);
        GCodeInstruction probe4 = new GCodeInstruction("G0 Z1", sessionId);
        GCodeInstruction probe5 = new GCodeInstruction("G38.2 Z-2 F10", sessionId);
        GCodeInstruction probe6 = new GCodeInstruction("G90", sessionId);

        backendAPI.executeOnBatch(Arrays.asList(probe1, probe2, probe3, probe4, probe5, probe6));
        // Waiting on the G90 instruction means every probe move before it has finished before the
        // PRB reply is requested.
        positionTracker.waitForPositionAtCommandCompletion(probe6.getId());

        // 等待并解析探测响应
        logger.info("Waiting for PRB response");
        String prbResponse = controller.waitForProbeResponse();
        logger.info("PRB response received: {}", prbResponse);

        // 解析探测结果：[PRB:-239.515,-354.347,-53.974:1]
        Position probePos = ProbeResultParser.parseProbeResponse(prbResponse);
        double probeZ = probePos.getZ();
        logger.info("Probe Z position: {}", probeZ);

        // 计算工件表面的机器Z坐标
        // zZero = probeZ - (块厚度 - 工件厚度)
        // 例如：probeZ=-53.974, 块厚度=19, 工件厚度=18
        // zZero = -53.974 - (19 - 18) = -54.974
        double heightDiff = config.getProbeBlockThickness() - config.getWorkpieceThickness();
        double zZero = probeZ - heightDiff;
        logger.info("Calculation: probeZ({}) - heightDiff({}) = zZero({})",
                probeZ,
                heightDiff,
                zZero);

        logger.info("ProbeZ (对刀完成后的Z机器坐标): {}", probeZ);
        logger.info("ZZero (工件表面的Z机器坐标): {}", zZero);

        // 抬刀到安全高度 - 使用配置的 safeHeight
        logger.info("Raising Z to safe height");
        GCodeInstruction raise1 = new GCodeInstruction("G91", sessionId);
        // The raise is relative because of the G91 before it. With safeHeight 5 and probeZ -40, Z
        // ends at -35. G90 then puts the controller back in absolute mode.
        GCodeInstruction raise2 = new GCodeInstruction(String.format("G0 Z%.3f", config.getSafeHeight()), sessionId);
        GCodeInstruction raise3 = new GCodeInstruction("G90", sessionId);
        backendAPI.executeOnBatch(Arrays.asList(raise1, raise2, raise3));
        positionTracker.waitForPositionAtCommandCompletion(raise3.getId());

        return new ProbeResult(probeZ, zZero);
    }

    /**
     * 等待 Home 完成：先等待命令开始执行（最多 10 秒），再等待状态回到 IDLE
     */
    private void waitForHomeComplete() throws Exception {
        // 第一阶段：等待 Home 命令真正开始执行
        logger.info("等待 Home 命令开始执行...");
        // Phase one only needs to see any state other than IDLE within 10 s. If homing finishes
        // between two polls, or status stays null, the loop runs the full 10 s, logs a warning and
        // continues.
        long startTime = System.currentTimeMillis();
        final long START_TIMEOUT_MS = 10000;
        boolean homeStarted = false;

        while (System.currentTimeMillis() - startTime < START_TIMEOUT_MS) {
            ControllerStatus status = backendAPI.getController().getControllerStatus();

            // 关键条件：机台必须进入非 IDLE 状态（表示 Home 命令真正开始执行）
            if (status != null && status.getState() != ControllerState.IDLE) {
                logger.info("Home 命令已开始执行，当前状态: {}", status.getState());
                homeStarted = true;
                break;
            }

            // 轮询间隔：100ms
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before wrapping, so code further up can still
                // see the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new Exception("等待 Home 开始时被中断", e);
            }
        }

        if (!homeStarted) {
            logger.warn("⚠️ 10秒内未检测到状态变化");
        }

        // 第二阶段：等待 Home 命令执行完成（机台停止）
        logger.info("等待 Home 命令完成...");
        // This loop has no timeout. It ends on an IDLE status, an ALARM status or an interrupt,
        // and a null status keeps it polling.
        while (true) {
            ControllerStatus status = backendAPI.getController().getControllerStatus();

            // ALARM is checked before IDLE, so an alarm raised during homing fails the step
            // instead of being waited past.
            if (status != null && status.getState() == ControllerState.ALARM) {
                throw new Exception("Home 失败，CNC 状态为 ALARM");
            }

            // CNC 状态变为 IDLE（Home 完成）
            if (status != null && status.getState() == ControllerState.IDLE) {
                logger.info("✅ Home 命令完成，CNC 状态已变为 IDLE");
                break;
            }

            // 轮询间隔：100ms
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new Exception("等待 Home 完成时被中断", e);
            }
        }
    }
}
