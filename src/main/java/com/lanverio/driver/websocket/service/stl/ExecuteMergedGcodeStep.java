/*
 * Streams the merged G-code made earlier in the pipeline to the machine. execute reads the merged
 * path from the shared STLProcessingContext and skips when no path is set. It fails when the file
 * does not exist, and otherwise runs replaceAllPlaceholders, which expands three placeholder
 * tokens using positions held by the WorkZeroManager singleton and writes the result to a temp
 * file. It then notifies the client over the context's WebSocket channel, gives the chosen file to
 * the backend API, calls send() to start the transfer, and raises finalization progress to 90.
 */
package com.lanverio.driver.websocket.service.stl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.Position;
import com.lanverio.core.timer.WorkZeroManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行合并后的 G-code
 *
 * 流程：
 * 1. 获取合并后的文件路径
 * 2. 替换占位符
 * 3. 设置到 backendAPI
 * 4. 调用 send() 开始传输和执行
 *
 * @see ProcessingStep
 */
public class ExecuteMergedGcodeStep implements ProcessingStep {
    private static final Logger logger = LoggerFactory.getLogger(ExecuteMergedGcodeStep.class);

    /**
     * Receives the final file through setGcodeFile and starts streaming through send(). It is
     * supplied by whoever builds the step.
     */
    private final IBackendAPI backendAPI;
    /**
     * Used only to serialize the start notification sent to the client. Each step instance creates
     * its own.
     */
    private final ObjectMapper objectMapper;

    /**
     * 构造函数
     *
     * @param backendAPI 后端 API 实例（用于设置和发送 G-code）
     */
    public ExecuteMergedGcodeStep(IBackendAPI backendAPI) {
        this.backendAPI = backendAPI;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Needs a merge step to have stored a path in the context first. A null path makes the whole
     * step a no-op, so no notification, no streaming and no progress update happen.
     */
    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // 获取合并后的文件路径
        String mergedGcodePath = context.getMergedGcodePath();
        if (mergedGcodePath == null) {
            logger.info("No merged G-code found, skipping execution");
            return;
        }

        logger.info("Starting merged G-code execution: {}", mergedGcodePath);

        // 验证文件存在
        File mergedFile = new File(mergedGcodePath);
        // A path that is set but names no file counts as an error, not a skip, so the pipeline
        // stops before anything reaches the backend.
        if (!mergedFile.exists()) {
            throw new ProcessingStepException(
                "Merged G-code file not found: " + mergedGcodePath,
                null, "ExecuteMergedGcodeStep", 13
            );
        }

        logger.info("Merged G-code file size: {} bytes", mergedFile.length());

        // 替换所有占位符
        File processedFile = replaceAllPlaceholders(mergedFile, context);
        // Null means the file has no "{{", and the original file, unchanged, is what gets
        // streamed. A failed replacement throws and stops the pipeline.
        if (processedFile != null) {
            // 使用处理后的文件
            mergedFile = processedFile;
            logger.info("Placeholders replaced, new file: {}", mergedFile.getAbsolutePath());
        }

        // 通知客户端自动换刀流程已开始
        try {
            // The notification is best effort. Any exception while building or queuing it is
            // logged, and the step still goes on to stream the file.
            ObjectNode data = objectMapper.createObjectNode();
            data.put("fileId", context.getFileId());

            data.put("fileName", context.getFileName());
            // This is the size of the file that will actually be streamed. When placeholders were
            // expanded it is the processed temp file, so it can differ from the size logged above.
            data.put("fileSize", mergedFile.length());

            String successMessage = objectMapper.writeValueAsString(
                ResponseBuilder.success(
                    ResponseBuilder.MessageType.AUTO_TOOL_CHANGE_STARTED,
                    DriverMessageCode.CODE_23400002,
                    data
                )
            );
            // Netty's writeAndFlush returns a future instead of throwing on a delivery failure, so
            // only errors raised while building and queuing the frame reach the catch below.
            context.getCtx().writeAndFlush(new TextWebSocketFrame(successMessage));

            logger.info("Notification sent to client: complete automation started");
        } catch (Exception e) {
            logger.warn("Failed to send notification to client", e);
            // 不影响主流程，继续执行
        }

        // 设置到 backendAPI
        logger.info("Setting G-code file to backend API");
        // The file is handed over before send(), which starts the transfer and execution of the
        // G-code set here.
        backendAPI.setGcodeFile(mergedFile);

        // 开始传输和执行
        logger.info("Starting G-code streaming to CNC machine");
        backendAPI.send();

        // Reached only when send() returned without throwing. An exception from send() leaves
        // execute, and the progress update below is skipped.
        logger.info("Merged G-code execution started successfully");

        // 更新收尾阶段进度为90%
        context.getProgressManager().updateFinalizationProgress(90);
    }

    /**
     * 替换文件中的所有占位符
     *
     * 支持的占位符：
     * - {{RECORD_XY_ZERO}}: 插入说明注释（XY零点在M0暂停恢复后记录）
     * - {{MOVE_TO_RECORDED_XY}}: 移动到记录的XY起始点
     * - {{MOVE_TO_WORK_ZERO}}: 移动到工作零点并设置工作坐标系
     *
     * @param originalFile 原始G-code文件
     * @param context 处理上下文
     * @return 处理后的文件，如果没有占位符则返回null
     */
    private File replaceAllPlaceholders(File originalFile, STLProcessingContext context) throws ProcessingStepException {
        // The expansions run in a fixed order: RECORD_XY_ZERO, then MOVE_TO_RECORDED_XY, then
        // MOVE_TO_WORK_ZERO. Each one replaces every occurrence of its token. A "{{" that starts
        // no known token passes through unchanged, yet the text is still written to a new temp
        // file and returned.
        try {
            // 读取文件内容
            String gcode = Files.readString(originalFile.toPath(), StandardCharsets.UTF_8);

            // 检查是否包含任何占位符
            if (!gcode.contains("{{")) {
                logger.debug("No placeholders found");
                return null;
            }

            logger.info("Found placeholders, starting replacement");

            // 1. 替换记录XY零点占位符
            gcode = replacePlaceholder_RecordXYZero(gcode, context);

            // 2. 替换移动到记录的XY占位符
            gcode = replacePlaceholder_MoveToRecordedXY(gcode, context);

            // 3. 替换移动到工作零点占位符
            gcode = replacePlaceholder_MoveToWorkZero(gcode, context);

            // 创建新的临时文件
            Path processedPath = Files.createTempFile("processed-", ".gcode");
            // Written as UTF-8 to a fresh "processed-*.gcode" file in the default temp directory.
            // The merged file itself is left as it was.
            Files.writeString(processedPath, gcode, StandardCharsets.UTF_8);

            logger.info("All placeholders replaced successfully");
            logger.info("Processed G-code saved to: {}", processedPath);

            // execute then uses this file both for the reported size and for streaming.
            return processedPath.toFile();

        } catch (Exception e) {
            // Any read, replacement or write error stops the step, so a file with unreplaced
            // placeholders is never streamed.
            logger.error("Failed to replace placeholders", e);
            // The cause is kept inside the ProcessingStepException, so the original I/O or runtime
            // error stays available to whoever handles the pipeline failure.
            throw new ProcessingStepException("Failed to replace placeholders: " + e.getMessage(),
                e, "ExecuteMergedGcodeStep", 13);
        }
    }

    /**
     * 替换记录XY零点占位符
     *
     * 只插入注释，说明XY零点将在用户从M0暂停恢复时记录
     */
    private String replacePlaceholder_RecordXYZero(String gcode, STLProcessingContext context) {
        // Each occurrence is replaced by two comment lines only. No motion is generated, no
        // recorded position is read, and the context argument goes unused.
        if (!gcode.contains("{{RECORD_XY_ZERO}}")) {
            return gcode;
        }

        logger.info("Replacing {{RECORD_XY_ZERO}} placeholder");

        // 这里只是添加注释，说明此处需要记录
        String replacement = "; XY zero will be recorded when user resumes from M0 pause\n" +
                           "; The current position (after user manual movement) will be recorded\n";

        gcode = gcode.replace("{{RECORD_XY_ZERO}}", replacement);

        return gcode;
    }

    /**
     * 替换移动到记录的XY占位符
     *
     * 生成G53绝对坐标移动命令，移动到记录的XY起始点
     */
    private String replacePlaceholder_MoveToRecordedXY(String gcode, STLProcessingContext context) {
        if (!gcode.contains("{{MOVE_TO_RECORDED_XY}}")) {
            return gcode;
        }

        logger.info("Replacing {{MOVE_TO_RECORDED_XY}} placeholder");

        // The position comes from the process-wide WorkZeroManager, not from the context, so it is
        // whatever was last recorded there before this file is streamed.
        WorkZeroManager wzm = WorkZeroManager.getInstance();
        Position pos = wzm.getWorkZeroMachinePosition();

        // Only XY has to be recorded here, because this expansion moves X and Y alone.
        // MOVE_TO_WORK_ZERO also moves Z and therefore checks isFullyRecorded instead.
        if (pos != null && wzm.isXYRecorded()) {
            // 生成G53移动命令（绝对坐标）
            String replacement = String.format(
                "; Move back to recorded XY position\n" +
                "; Machine coordinates: X%.3f Y%.3f\n" +
                "G53 G0 X%.3f Y%.3f\n" +
                "; Arrived at start position\n",
                pos.getX(), pos.getY(),
                pos.getX(), pos.getY()
            );
            // Example: a recorded position of X-289.76 Y-100 becomes the line "G53 G0 X-289.760
            // Y-100.000" between two comment lines. G53 makes the move use machine coordinates,
            // whatever work offset is active.
            gcode = gcode.replace("{{MOVE_TO_RECORDED_XY}}", replacement);
        } else {
            // When XY is missing, the token becomes comment lines only and no move is emitted. The
            // step does not fail, and the surrounding program is still streamed.
            logger.error("XY zero not recorded!");
            String replacement = "; ERROR: XY zero not recorded!\n" +
                               "; Cannot move back to start position\n";
            gcode = gcode.replace("{{MOVE_TO_RECORDED_XY}}", replacement);
        }

        return gcode;
    }

    /**
     * 替换移动到工作零点占位符
     *
     * 生成完整的恢复工作零点代码：
     * 1. 抬起Z轴到安全高度
     * 2. 移动到记录的XY位置
     * 3. 降低Z轴到记录的Z位置
     * 4. 设置工作坐标系 G92 X0 Y0 Z0
     */
    private String replacePlaceholder_MoveToWorkZero(String gcode, STLProcessingContext context) {
        if (!gcode.contains("{{MOVE_TO_WORK_ZERO}}")) {
            return gcode;
        }

        logger.info("Replacing {{MOVE_TO_WORK_ZERO}} placeholder");

        WorkZeroManager wzm = WorkZeroManager.getInstance();
        Position pos = wzm.getWorkZeroMachinePosition();

        // All three axes must be recorded, because the expansion moves Z, then XY, then Z again
        // before zeroing.
        if (pos != null && wzm.isFullyRecorded()) {
            // The safe height comes from the tool-change configuration and is added to the
            // recorded Z for the first lift. Example: a recorded Z of -40 with a safe height of 15
            // emits "G53 G0 Z-25.000", then the XY move, then "G53 G0 Z-40.000".
            double safeHeight = context.getToolConfig()
                .getToolChangeConfiguration()
                .getSafeHeight();

            // 生成完整的恢复工作零点代码
            String replacement = String.format(
                "; Move to work zero and set work coordinate system\n" +
                "; Machine coordinates: X%.3f Y%.3f Z%.3f\n" +
                "G53 G0 Z%.3f\n" +      // 1. 抬起到安全高度
                "G53 G0 X%.3f Y%.3f\n" + // 2. 移动到XY位置
                "G53 G0 Z%.3f\n" +      // 3. 降低到Z位置（work zero）
                "G92 X0 Y0 Z0\n" +      // 4. 设置工作坐标系
                "; Work coordinate system set\n",
                pos.getX(), pos.getY(), pos.getZ(),
                pos.getZ() + safeHeight,
                pos.getX(), pos.getY(),
                pos.getZ()
            );
            // The G92 X0 Y0 Z0 issued after the final Z move makes the recorded position the
            // current work zero. Coordinates later in the file are then measured from it.
            gcode = gcode.replace("{{MOVE_TO_WORK_ZERO}}", replacement);
        } else {
            // This is the same fallback as for XY. Only comment lines are inserted, so neither the
            // moves nor the G92 are emitted.
            logger.error("Work zero not fully recorded!");
            String replacement = "; ERROR: Work zero not recorded!\n" +
                               "; Cannot move to work zero\n";
            gcode = gcode.replace("{{MOVE_TO_WORK_ZERO}}", replacement);
        }

        return gcode;
    }

    /**
     * 替换工作零点占位符 {{RESTORE_WORK_ZERO}}
     *
     * @return 处理后的文件，如果没有占位符或处理失败则返回null
     */
    private File replaceWorkZeroPlaceholder(File originalFile) {
        try {
            // 读取文件内容
            String gcode = Files.readString(originalFile.toPath(), StandardCharsets.UTF_8);

            // 检查是否包含占位符
            if (!gcode.contains("{{RESTORE_WORK_ZERO}}")) {
                logger.debug("No work zero placeholder found, skipping replacement");
                return null;
            }

            logger.info("Found work zero placeholder, generating replacement code");

            // 从 WorkZeroManager 获取工作零点机器坐标
            WorkZeroManager workZeroManager = WorkZeroManager.getInstance();
            Position workZeroPos = workZeroManager.getWorkZeroMachinePosition();

            String replacementCode;
            if (workZeroPos != null && workZeroManager.isFullyRecorded()) {
                logger.info("Restoring work zero to machine position: X{} Y{} Z{}",
                    workZeroPos.getX(), workZeroPos.getY(), workZeroPos.getZ());

                // 生成恢复到工作零点的代码
                replacementCode = String.format(
                    "; Restoring work zero to recorded position\n" +
                    "; Machine coordinates: X%.3f Y%.3f Z%.3f\n" +
                    "G53 G0 Z%.3f\n" +      // 先抬起Z轴到安全高度
                    "G53 G0 X%.3f Y%.3f\n" + // 移动到 XY 位置
                    "G53 G0 Z%.3f\n" +      // 最后移动到 Z 位置
                    "G92 X0 Y0 Z0\n" +      // 设置当前位置为工作坐标系零点
                    "; Work zero restored successfully\n",
                    workZeroPos.getX(), workZeroPos.getY(), workZeroPos.getZ(),
                    workZeroPos.getZ() + 10.0,  // Z轴先抬起10mm
                    workZeroPos.getX(), workZeroPos.getY(),
                    workZeroPos.getZ()
                );
            } else {
                // 工作零点未记录，显示明显的错误提示
                logger.error("========================================");
                logger.error("CRITICAL WARNING: Work zero not recorded!");
                logger.error("Finishing position will be INCORRECT!");
                logger.error("User must set XY and Z zero before starting!");
                logger.error("========================================");

                replacementCode = "; ========================================\n" +
                                "; ERROR: Work zero not recorded!\n" +
                                "; Finishing position will be INCORRECT!\n" +
                                "; Please set XY and Z zero before starting!\n" +
                                "; ========================================\n" +
                                "; Using default position (0, 0, 0) as fallback\n" +
                                "G53 G0 Z0\n" +
                                "G53 G0 X0 Y0\n" +
                                "G92 X0 Y0 Z0\n";
            }

            // 替换占位符
            String processedGcode = gcode.replace("{{RESTORE_WORK_ZERO}}", replacementCode);

            // 创建新的临时文件
            Path processedPath = Files.createTempFile("processed-merged-", ".gcode");
            Files.writeString(processedPath, processedGcode, StandardCharsets.UTF_8);

            logger.info("Work zero placeholder replaced successfully");
            logger.info("Processed G-code saved to: {}", processedPath);

            return processedPath.toFile();

        } catch (Exception e) {
            logger.error("Failed to replace work zero placeholder", e);
            return null;
        }
    }
}
