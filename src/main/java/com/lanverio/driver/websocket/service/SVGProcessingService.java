/*
 * Turns an uploaded SVG plus a tool configuration into one or two G-code files and streams them to
 * the WebSocket client as binary packets. handleLegacySvgFormat unpacks a framed upload and hands
 * the parsed configuration and SVG bytes to handleSVG. The frame is one action byte, a two-byte
 * big-endian JSON length, the JSON configuration, then the SVG. handleSVG writes the SVG to a temp
 * file, has PythonToolpathService generate G-code into temp files, rewrites CNC output, then
 * either sends at once or first runs probing and leveling on the computation pool. The client
 * session receives the tool configuration, the current file and, for two-file jobs, the roughing
 * and finishing files, while the pending leveling task is kept so cancelAutoLeveling can stop it.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.core.uitils.ThreadPoolManager;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.CurrentFileKind;
import com.lanverio.driver.websocket.service.stl.AutoLevelingCoordinator;
import com.lanverio.driver.websocket.service.stl.NoValidGcodeException;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.FileUtils;
import com.lanverio.driver.websocket.utils.GCodeFilenameGenerator;
import com.lanverio.driver.websocket.utils.JobInfoHeaderBuilder;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.ResponseUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.locationtech.jts.geom.Coordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its only mutable state is currentLevelingTask; each handleSVG call that starts leveling replaces
 * it, so cancelAutoLeveling acts on the most recently started task.
 */
public class SVGProcessingService {
    private static final Logger logger = LoggerFactory.getLogger(SVGProcessingService.class.getName());
    /**
     * One shared Jackson mapper serves both the legacy JSON parse and the ready notification.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 第一把刀的G代码标识符
    private static final byte FIRST_GCODE_IDENTIFIER = 0x01;
    // 第二把刀的G代码标识符
    private static final byte SECOND_GCODE_IDENTIFIER = 0x02;

    // 头部：Action Type(1) + JSON Length(2)
    private static final int HEADER_SIZE = 3;

    // 当前自动调平任务（用于取消）
    private final AtomicReference<CompletableFuture<Void>> currentLevelingTask = new AtomicReference<>();

    /**
     * Rewrites G-code text against the probed height points; called once per file in
     * applyAutoLevelingToGcodeFiles.
     */
    private final GCodeAutoLevelingService autoLevelingService;
    /**
     * Runs the probing that yields the leveling point cloud, and is asked to stop probing on
     * cancel.
     */
    private final AutoLevelingCoordinator autoLevelingCoordinator;
    
    public SVGProcessingService(GCodeAutoLevelingService autoLevelingService, AutoLevelingCoordinator autoLevelingCoordinator) {
        this.autoLevelingService = autoLevelingService;
        this.autoLevelingCoordinator = autoLevelingCoordinator;
    }

    /**
     * Order is fixed: store the configuration, write the SVG, create the G-code temp files,
     * generate, rewrite CNC output, then take one of four paths chosen by auto-leveling and auto
     * tool change. Failures on the synchronous paths become error responses here. The leveling
     * path reports its own failures, because this method has already returned when the task runs.
     */
    public void handleSVG(ChannelHandlerContext ctx, byte[] svgData, ToolConfiguration toolConfig) throws JsonProcessingException {
        // Collects every temp file created for this job (the SVG and each G-code file); the create
        // helpers register what they make here.
        List<File> tempFiles = new ArrayList<>();
        try {
            // ✅ 保存 ToolConfiguration 到 Session
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            // Stored before generation so later steps reading the session see this job's
            // configuration; with no session the step is skipped without error.
            if (session != null) {
                session.setToolConfiguration(toolConfig);
                logger.info("✅ 已保存 ToolConfiguration 到 Session (自动换刀: {})", toolConfig.isAutoToolChangeEnabled());
            }

            File svgFile = createSvgFile(svgData, tempFiles);
            // Always holds the first-tool file at index 0, plus a second file at index 1 when a
            // second prefix is produced; later code relies on get(0) existing.
            List<File> gcodeFiles = createGcodeFiles(toolConfig, tempFiles);

            // Fills the empty temp files in place; every later step reads them back from disk.
            executeGcodeGeneration(svgFile, gcodeFiles, toolConfig);

            // ✅ 全局G-Code优化处理（自动调平之前）
            if (toolConfig.isCNCMode()) {
                // Each file is read, passed through three rewrites in order (feed-rate
                // optimization, a home move before the last M5, format cleanup) and written over
                // itself, so leveling and sending both see the rewritten text.
                for (File gcodeFile : gcodeFiles) {
                    String entireGcode = Files.readString(Paths.get(gcodeFile.getAbsolutePath()));
                    
                    // 1. 全局速率优化
                    String optimizedGcode = entireGcode;
                    optimizedGcode = GcodeProcessingService.optimizeGcodeFeedRateGlobally(optimizedGcode);
                    
                    // 2. 在文件末尾M5之前添加HOME指令
                    optimizedGcode = GcodeProcessingService.addHomeBeforeLastM5(optimizedGcode);
                    
                    // 3. 清理G-code格式
                    optimizedGcode = GcodeProcessingService.cleanupGcode(optimizedGcode);
                    
                    Files.writeString(Paths.get(gcodeFile.getAbsolutePath()), optimizedGcode);
                }
            }

            // ✅ 根据是否启用自动调平，决定流程
            if (toolConfig.getAutoLevelingConfig() != null &&
                    toolConfig.getAutoLevelingConfig().isEnabled()) {
                // 启用自动调平：异步处理
                logger.info("🚀 自动调平已启用，启动异步处理");

                // 创建可取消的 CompletableFuture
                final CompletableFuture<Void> levelingTask = CompletableFuture.runAsync(() -> {
                    // Runs on the computation pool rather than the Netty event loop, since probing
                    // and leveling can block for a long time; ctx is captured and used from this
                    // thread to send results.
                    try {
                        logger.info("⚙️ 自动调平线程: {}", Thread.currentThread().getName());
                    // Leveled files are new files beside the originals; from here on only they are
                    // stored, sent and made current.
                    List<File> leveledGcodeFiles = applyAutoLevelingToGcodeFiles(ctx, gcodeFiles, toolConfig);

                    // ✅ 根据自动换刀设置决定是否立即发送
                    if (toolConfig.isAutoToolChangeEnabled()) {
                        // 自动换刀：发送两份调平后的文件，但等待用户点击开始雕刻
                        logger.info("🔧 自动换刀已启用，保存文件到Session并发送到客户端");

                        // ✅ 保存两份文件到 Session
                        saveGcodeFilesToSession(ctx, leveledGcodeFiles);

                        // ✅ 发送两份文件
                            sendGcodeFiles(ctx, leveledGcodeFiles, toolConfig.getFileId(), toolConfig);
                        // 设置 currentFile 为第一个文件
                            updateClientSession(ctx, leveledGcodeFiles.get(0));

                        // 发送准备就绪通知到客户端
                        sendAutoToolChangeReadyNotification(ctx, toolConfig.getFileId());
                        logger.info("✅ 已发送两份G-Code文件到客户端，等待用户点击开始雕刻");
                    } else {
                        // 未开启自动换刀：发送G-code文件
                        logger.info("ℹ️ 自动换刀未启用，发送G-code到客户端");

                        // ✅ 保存文件到 Session（如果有两份）
                        if (leveledGcodeFiles.size() >= 2) {
                            // With a single file saveGcodeFilesToSession would only log a warning,
                            // so the size check keeps single-file jobs out of it.
                            saveGcodeFilesToSession(ctx, leveledGcodeFiles);
                        }

                            // Throws NoValidGcodeException when no file has a motion line, which
                            // skips updateClientSession and lands in the matching catch below.
                            sendGcodeFiles(ctx, leveledGcodeFiles, toolConfig.getFileId(), toolConfig);
                        // Runs after saveGcodeFilesToSession, so the session ends with the first
                        // file as current and kind USER_GCODE, replacing the ROUGHING_GCODE kind
                        // set just before.
                        updateClientSession(ctx, leveledGcodeFiles.get(0));
                    }
                        logger.info("✅ 自动调平流程完成");
                    } catch (java.lang.InterruptedException e) {
                        logger.warn("⚠️ 自动调平被取消");
                        // Catching clears the interrupt flag; setting it again leaves the signal
                        // visible to the pool thread.
                        Thread.currentThread().interrupt(); // 恢复中断状态
                        // 不发送错误响应
                    } catch (NoValidGcodeException e) {
                        // Reached by a NoValidGcodeException from sendGcodeFiles; failures inside
                        // the leveling step arrive wrapped in RuntimeException and fall to the
                        // generic catch.
                        logger.warn("⚠️ 自动调平后未生成有效G-Code: {}", e.getMessage());
                        ResponseUtils.sendErrorResponse(ctx, e.getMessage(), "NO_VALID_GCODE",
                                ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                    } catch (Exception e) {
                        // Also receives every wrapped failure from applyAutoLevelingToGcodeFiles,
                        // so the client sees the leveling error text.
                        logger.error("❌ 自动调平失败", e);
                        ResponseUtils.sendErrorResponse(ctx, "自动调平失败: " + e.getMessage(), "PROCESSING_ERROR",
                                ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                    } finally {
                        // 清理任务引用
                        currentLevelingTask.set(null);
                }
                }, ThreadPoolManager.getComputationPool());

                // 保存任务引用（用于取消）
                currentLevelingTask.set(levelingTask);

            } else {
                // 未启用自动调平：先检查自动换刀是否启用
                if (toolConfig.isAutoToolChangeEnabled()) {
                    // ✅ 自动换刀启用时，保存到session并发送，等待用户点击"开始雕刻"
                    logger.info("🔧 自动换刀已启用（无自动调平），保存文件到Session并发送到客户端");

                    // 保存两份文件到 Session
                    saveGcodeFilesToSession(ctx, gcodeFiles);

                    // ✅ 发送两份文件
                    sendGcodeFiles(ctx, gcodeFiles, toolConfig.getFileId(), toolConfig);
                    // 设置 currentFile 为第一个文件
                    updateClientSession(ctx, gcodeFiles.get(0));

                    // 发送准备就绪通知到客户端
                    sendAutoToolChangeReadyNotification(ctx, toolConfig.getFileId());
                    logger.info("✅ 已发送两份G-Code文件到客户端，等待用户点击开始雕刻");
        } else {
                    // 不需要自动换刀：也不需要自动调平，直接发送
                    logger.info("ℹ️ 自动调平和自动换刀均未启用，直接发送G-code");

                    // ✅ 保存文件到 Session（如果有两份）
                    if (gcodeFiles.size() >= 2) {
                        saveGcodeFilesToSession(ctx, gcodeFiles);
                    }

                    // Same send sequence as the leveling path but on the calling thread; a
                    // NoValidGcodeException here reaches the outer catch and is answered with
                    // NO_VALID_GCODE.
                    sendGcodeFiles(ctx, gcodeFiles, toolConfig.getFileId(), toolConfig);
                    // Follows the optional session save, so a two-file job ends with kind
                    // USER_GCODE and the first file current.
                    updateClientSession(ctx, gcodeFiles.get(0));
                }
            }
        } catch (SvgDescIllegalException e) {
            logger.warn("⚠️ SVG元数据非法被抛回: {}", e.getMessage());
            // Metadata errors raised by the steps above get their own error code,
            // SVG_DESC_ILLEGAL, instead of the generic one.
            ResponseUtils.sendErrorResponse(ctx, "SVG processing failed: " + e.getMessage(), "SVG_DESC_ILLEGAL", ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
        } catch (NoValidGcodeException e) {
            logger.warn("⚠️ SVG处理未生成有效G-Code: {}", e.getMessage());
            ResponseUtils.sendErrorResponse(ctx, e.getMessage(), "NO_VALID_GCODE",
                    ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
        } catch (Exception e) {
            logger.error("❌ SVG处理失败", e);
            ResponseUtils.sendErrorResponse(ctx, "SVG处理失败: " + e.getMessage(), "PROCESSING_ERROR",
                    ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
        }
    }

    /**
     * 取消当前的自动调平任务
     */
    public void cancelAutoLeveling(ChannelHandlerContext ctx) {
        logger.info("🛑 收到取消自动调平请求");

        // 取消 CompletableFuture 任务
        CompletableFuture<Void> task = currentLevelingTask.get();
        // Only a task that is still running is cancelled; a finished or absent task makes the call
        // a no-op and the probe is left alone.
        if (task != null && !task.isDone()) {
            // CompletableFuture.cancel completes the future with a CancellationException but does
            // not interrupt a thread already running its body, so the probe stop below is what
            // halts work in progress.
            boolean cancelled = task.cancel(true);
            logger.info("CompletableFuture 取消结果: {}", cancelled);

            // 取消探测
            autoLevelingCoordinator.cancelProbe();
        }
    }

    /**
     * 对指定的G-code文件列表应用自动调平，生成调平后的G-code文件
     * @param originalGcodeFiles 原始G-code文件列表
     * @param toolConfig 工具配置
     * @return 调平后的G-code文件列表
     */
    private List<File> applyAutoLevelingToGcodeFiles(
            ChannelHandlerContext ctx,
            List<File> originalGcodeFiles,
            ToolConfiguration toolConfig) throws Exception {

        logger.info("========== 开始自动调平流程 ==========");
        logger.info("当前线程: {}", Thread.currentThread().getName());


        // The point cloud is probed once, from the first file's G-code, and applied to every file,
        // so both tool passes share one surface map.
        try {
            // 1. 执行自动调平，获取调平点云（使用协调器）
            // 注意：点云生成只需要一次，基于第一个G-code文件
            List<Coordinate> levelingPoints = autoLevelingCoordinator.executeAutoLeveling(
                    ctx, originalGcodeFiles.get(0), toolConfig);

            logger.info("✅ 自动调平点云生成完成，共 {} 个点", levelingPoints.size());

            // 2. 对每个G-code文件生成独立的调平文件
            List<File> leveledGcodeFiles = new ArrayList<>();
            
            // For each file: read, back up, level, write to a new file. Originals stay in place
            // untouched, and the output list keeps input order.
            for (int i = 0; i < originalGcodeFiles.size(); i++) {
                File gcodeFile = originalGcodeFiles.get(i);
                logger.info("处理G-code文件 [{}/{}]: {}", i + 1, originalGcodeFiles.size(), gcodeFile.getName());

                // 读取原始G-code内容
                String originalGcode = Files.readString(gcodeFile.toPath(), StandardCharsets.UTF_8);

                // 备份原始G-code文件
                File backupFile = createBackupGcodeFile(gcodeFile);
                // Files.writeString truncates, so an earlier backup with the same name is
                // replaced.
                Files.writeString(backupFile.toPath(), originalGcode, StandardCharsets.UTF_8);
                logger.info("✅ 已备份原始G-code文件: {}", backupFile.getAbsolutePath());

                // 应用自动调平
                String leveledGcode = autoLevelingService.applyAutoLeveling(originalGcode, levelingPoints);

                // 创建调平后的G-code文件
                File leveledFile = createLeveledGcodeFile(gcodeFile, toolConfig);

                // 保存调平后的G-code内容
                Files.writeString(leveledFile.toPath(), leveledGcode, StandardCharsets.UTF_8);

                leveledGcodeFiles.add(leveledFile);
                logger.info("✅ G-code文件调平完成: {}", leveledFile.getName());
            }

            logger.info("========== 自动调平流程完成 ==========");
            // Index 0 is still the first-tool file, which the identifiers in sendGcodeFiles and
            // the roughing role in the session depend on.
            return leveledGcodeFiles;

        } catch (InterruptedException e) {
            logger.warn("⚠️ 自动调平被中断");
            // InterruptedException passes through unwrapped so the caller can tell cancellation
            // from failure; every other exception is wrapped in RuntimeException with the original
            // as cause.
            throw e; // 重新抛出中断异常
        } catch (Exception e) {
            logger.error("❌ 自动调平流程失败", e);
            throw new RuntimeException("自动调平失败: " + e.getMessage(), e);
        }
    }

    /**
     * 创建备份的G-code文件（backup_original_前缀）
     */
    private File createBackupGcodeFile(File originalFile) throws IOException {
        String originalName = originalFile.getName();
        String backupName = "backup_original_" + originalName;
        // Placed in the same directory as the original, named "backup_original_" followed by the
        // original name.
        return new File(originalFile.getParent(), backupName);
    }

    /**
     * 创建调平后的G-code文件（leveled_模式_前缀）
     */
    private File createLeveledGcodeFile(File originalFile, ToolConfiguration toolConfig) throws IOException {
        String originalName = originalFile.getName();
        // The name is "leveled_", then the lowercased mode enum name, "_", and the original name,
        // in the original's directory. getAutoLevelingConfig() is non-null here because this only
        // runs when leveling is enabled.
        String leveledName = "leveled_" + toolConfig.getAutoLevelingConfig().getMode().name().toLowerCase() + "_" + originalName;
        return new File(originalFile.getParent(), leveledName);
    }

    /**
     * Each failed step sends its own error and returns, so handleSVG runs only with a parsed
     * configuration and non-empty SVG bytes.
     */
    public void handleLegacySvgFormat(ChannelHandlerContext ctx, byte[] fileData) throws IOException {
        try {
            // 验证数据格式
            if (!isValidDataFormat(fileData)) {
                ResponseUtils.sendErrorResponse(ctx, "Data format error: Length is insufficient", ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                return;
            }

            // 解析工具配置
            ToolConfiguration toolConfig;
            try {
                // Parse failures arrive as RuntimeException, whose message becomes the client
                // error text.
                toolConfig = parseToolConfiguration(fileData);
            } catch (RuntimeException e) {
                logger.error("Failed to parse tool configuration: {}", e.getMessage());
                ResponseUtils.sendErrorResponse(ctx, e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                return;
            }
            // 验证工具配置
            if (toolConfig == null) {
                ResponseUtils.sendErrorResponse(ctx, "Failed to parse tool configuration", ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                return;
            }
            // 提取SVG数据
            byte[] svgBytes = extractSvgData(fileData);
            // Null means nothing follows the JSON, for instance when the declared JSON length
            // covers every remaining byte.
            if (svgBytes == null) {
                ResponseUtils.sendErrorResponse(ctx, "Data format error: No SVG data available", ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
                return;
            }

            // 处理SVG文件
            this.handleSVG(ctx, svgBytes, toolConfig);

        } catch (Exception e) {
            logger.error("HANDLE.LEGACY.SVG.FAILED", e);
            ResponseUtils.sendErrorResponse(ctx, "Legacy SVG processing failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG);
        }
    }

    private File createSvgFile(byte[] svgData, List<File> tempFiles) throws IOException {
        File svgFile = FileUtils.createTempFile("svg-", ".svg");
        // Registered before writing so the file is recorded even if the write throws.
        tempFiles.add(svgFile);
        FileUtils.writeToFile(svgFile, svgData);
        logger.info("svg file saved to: {}", svgFile.getAbsolutePath());
        return svgFile;
    }

    /**
     * 根据工具配置创建G-code文件列表
     * @param toolConfig 工具配置
     * @param tempFiles 临时文件列表，用于清理
     * @return G-code文件列表，包含第一把刀和可能的第二把刀文件
     */
    private List<File> createGcodeFiles(ToolConfiguration toolConfig, List<File> tempFiles) throws IOException {
        List<File> gcodeFiles = new ArrayList<>();
        
        // 生成第一把刀主文件名
        String firstGcodePrefix = GCodeFilenameGenerator.generateFirstGCodePrefix(toolConfig);
        File firstGcodeFile = FileUtils.createTempFile(firstGcodePrefix, ".gc");
        tempFiles.add(firstGcodeFile);
        gcodeFiles.add(firstGcodeFile);
        
        // 检查是否需要生成第二把刀的G-code文件
        String secondGcodePrefix = GCodeFilenameGenerator.generateSecondGCodePrefix(toolConfig);
        // A null second prefix means a single-tool job; otherwise the second file becomes index 1.
        if (secondGcodePrefix != null) {
            File secondGcodeFile = FileUtils.createTempFile(secondGcodePrefix, ".gc");
            tempFiles.add(secondGcodeFile);
            gcodeFiles.add(secondGcodeFile);
        }
        
        return gcodeFiles;
    }

    private void executeGcodeGeneration(File svgFile, List<File> gcodeFiles, ToolConfiguration toolConfig)
            throws Exception {
        // Single-file jobs pass null as the second output path.
        String secondGcodePath = gcodeFiles.size() > 1 ? gcodeFiles.get(1).getAbsolutePath() : null;
        // 始终传递toolConfig给Python服务
        new PythonToolpathService().generateGCode(svgFile.getAbsolutePath(), gcodeFiles.get(0).getAbsolutePath(), secondGcodePath, toolConfig);
        logger.info("gcode file generated to: {}", gcodeFiles.get(0).getAbsolutePath());
    }
    /**
     * 发送多个G代码文件
     * @param ctx WebSocket连接上下文
     * @param gcodeFiles G代码文件列表
     * @param fileId 文件ID
     * @throws IOException 文件访问异常
     */
    private void sendGcodeFiles(ChannelHandlerContext ctx, List<File> gcodeFiles, String fileId, ToolConfiguration toolConfiguration)
            throws IOException, NoValidGcodeException {
        // Counts files actually sent, not files present; a skipped empty file does not count.
        int sentCount = 0;
        for (int i = 0; i < gcodeFiles.size(); i++) {
            File gcodeFile = gcodeFiles.get(i);
            // A file missing on disk is skipped without error.
            if (gcodeFile.exists()) {
                // Index 0 is tagged 0x01 and every later index 0x02.
                byte identifier = (i == 0) ? FIRST_GCODE_IDENTIFIER : SECOND_GCODE_IDENTIFIER;
                boolean sent = sendGcodeFileWithIdentifier(ctx, gcodeFile, identifier, fileId, toolConfiguration);
                if (sent) {
                    sentCount++;
                    if (i == 1) {
                        logger.info("second gcode file generated to: {}", gcodeFile.getAbsolutePath());
                    }
                }
            }
        }
        // 当前生成的G-Code文件都无有效路径时，抛出特定异常
        if (sentCount == 0) {
            // Thrown only when nothing was sent; if one of two files is sent the job proceeds.
            throw new NoValidGcodeException(NoValidGcodeException.Reason.NO_VALID_PATHS);
        }
    }

    /**
     * 发送带标识符的G代码文件
     * @param ctx WebSocket连接上下文
     * @param gcodeFile G代码文件
     * @param identifier 刀标识符
     * @param fileId 文件ID
     * @throws IOException 文件访问异常
     */
    private boolean sendGcodeFileWithIdentifier(ChannelHandlerContext ctx, File gcodeFile, byte identifier, String fileId, ToolConfiguration toolConfiguration)
            throws IOException {
        byte[] gcodeBytes = FileUtils.readFromFile(gcodeFile);
        
        // 根据刀具类型（CNC模式）对gcode进行速率优化
        if (toolConfiguration.isCNCMode()) {
            String originalGcode = new String(gcodeBytes, StandardCharsets.UTF_8);
            String optimizedGcode = GcodeProcessingService.optimizeGcodeFeedRateGlobally(originalGcode);
            gcodeBytes = optimizedGcode.getBytes(StandardCharsets.UTF_8);
            logger.info("G-code optimized for CNC mode");
        } else {
            logger.info("G-code not optimized for laser mode");
        }
        
        // The header is built from the file, the configuration and the tool identifier, and is
        // followed by a newline.
        String jobHeader = JobInfoHeaderBuilder.build(gcodeFile, toolConfiguration, identifier);
        byte[] headerBytes = (jobHeader + "\n").getBytes(StandardCharsets.UTF_8);
        // 合并 header 和 gcode
        byte[] combined = new byte[headerBytes.length + gcodeBytes.length];
        System.arraycopy(headerBytes, 0, combined, 0, headerBytes.length);
        System.arraycopy(gcodeBytes, 0, combined, headerBytes.length, gcodeBytes.length);
        gcodeBytes = combined;
        // 保存到原始文件
        Files.write(gcodeFile.toPath(), gcodeBytes);

        // ✅ 检测到空gcode时返回false，不发送给客户端
        if (isEmptyGcode(gcodeBytes)) {
            logger.warn("⚠️ G-code file is empty or contains only header, skipping send: {}", gcodeFile.getName());
            return false;
        }

        byte[] fileIdBytes = fileId != null ? fileId.getBytes(StandardCharsets.UTF_8) : new byte[0];
        // Capped at 255 bytes so the length fits one byte; a null fileId is sent as length 0.
        int fileIdLength = Math.min(fileIdBytes.length, 255);

        // 构建最终数据包
        byte[] finalData = new byte[1 + fileIdLength + 1 + gcodeBytes.length];
        int pos = 0;

        // The cast keeps the low 8 bits, so a 255-byte id is written as 0xFF.
        finalData[pos++] = (byte) fileIdLength;
        System.arraycopy(fileIdBytes, 0, finalData, pos, fileIdLength);
        pos += fileIdLength;
        finalData[pos++] = identifier;
        System.arraycopy(gcodeBytes, 0, finalData, pos, gcodeBytes.length);

        // 发送数据包
        ResponseUtils.sendBinaryResponse(ctx, finalData);
        return true;
    }

    /**
     * 检测G代码是否为空（只包含头部信息和M5指令）
     * 简化判断：如果文件中只有非运动指令和M5指令，则认为是空的
     */
    private boolean isEmptyGcode(byte[] gcodeBytes) {
        if (gcodeBytes == null || gcodeBytes.length == 0) {
            return true;
        }

        String gcode = new String(gcodeBytes, StandardCharsets.UTF_8);
        // Splitting on "\n" leaves any trailing "\r", which trim removes below.
        String[] lines = gcode.split("\n");

        // 检查是否有实际的运动指令
        for (String line : lines) {
            String trimmedLine = line.trim();

            // 跳过空行、注释行
            if (trimmedLine.isEmpty() || trimmedLine.startsWith(";")) {
                continue;
            }

            // 跳过头部信息指令
            if (trimmedLine.equals("G21") ||    // 毫米单位
                trimmedLine.equals("G90") ||    // 绝对坐标
                trimmedLine.equals("G17") ||    // XY平面选择
                trimmedLine.equals("G94") ||    // 每分钟进给率
                trimmedLine.equals("M5") ||     // 关闭激光/主轴
                trimmedLine.startsWith("M3 S")) { // 设置主轴速度
                continue;
            }

            // 检查是否有运动指令（G0、G1、G2、G3）
            if (trimmedLine.startsWith("G0") ||
                trimmedLine.startsWith("G1") ||
                trimmedLine.startsWith("G2") ||
                trimmedLine.startsWith("G3")) {
                return false; // 找到运动指令，不是空文件
            }
        }

        // Example: a file holding only comments, G21, G90, M3 S1000 and M5 reaches here and counts
        // as empty.
        return true; // 没有运动指令，认为是空文件
    }

    /**
     * 更新客户端会话状态
     * @param ctx WebSocket连接上下文
     * @param gcodeFile G代码文件
     */
    private void updateClientSession(ChannelHandlerContext ctx, File gcodeFile) {
        // Requires a session for the channel; there is no null check here.
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        session.setCurrentFile(gcodeFile);
        session.setCurrentFileKind(CurrentFileKind.USER_GCODE);
    }

    private void saveGcodeFilesToSession(ChannelHandlerContext ctx, List<File> gcodeFiles) {
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        // Both roles need two files: index 0 becomes roughing, index 1 finishing, and the kind
        // becomes ROUGHING_GCODE. With fewer files or no session nothing is stored and only a
        // warning is logged.
        if (session != null && gcodeFiles.size() >= 2) {
            session.setRoughingGcodeFile(gcodeFiles.get(0));
            session.setFinishingGcodeFile(gcodeFiles.get(1));
            session.setCurrentFileKind(CurrentFileKind.ROUGHING_GCODE);
            logger.info("✅ 已保存粗加工和精加工文件到 Session");
            logger.info("   粗加工文件: {}", gcodeFiles.get(0).getName());
            logger.info("   精加工文件: {}", gcodeFiles.get(1).getName());
        } else {
            logger.warn("⚠️ 无法保存文件到 Session: session={}, fileCount={}",
                    session != null, gcodeFiles.size());
        }
    }

    /**
     * 发送自动换刀准备就绪通知
     * @param ctx WebSocket连接上下文
     * @param fileId 文件ID
     */
    private void sendAutoToolChangeReadyNotification(ChannelHandlerContext ctx, String fileId) {
        try {
            // The payload carries fileId, autoToolChangeEnabled=true and status "ready", wrapped
            // in a success response with code CODE_23400001.
            ObjectNode data = objectMapper.createObjectNode();
            data.put("fileId", fileId);
            data.put("autoToolChangeEnabled", true);
            data.put("status", "ready");

            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(
                            ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_SVG,
                                    DriverMessageCode.CODE_23400001, data))));

            logger.info("✅ 已发送自动换刀准备就绪通知到客户端");
        } catch (Exception e) {
            // Failures are only logged, so an already delivered job is not turned into an error
            // response.
            logger.error("❌ 发送自动换刀准备就绪通知失败", e);
        }
    }

    /**
     * Logs a full hex dump, then decodes the header. It assumes isValidDataFormat passed, so
     * indexes 0 to 2 exist.
     */
    private ToolConfiguration parseToolConfiguration(byte[] fileData) {
        // 打印完整的FileData内容（十六进制格式）
        logger.info("========== Complete FileData Hex Dump ==========");
        logger.info("Total size: {} bytes", fileData.length);

        // 每行打印16个字节
        StringBuilder hexDump = new StringBuilder();
        StringBuilder asciiDump = new StringBuilder();

        // Each row is 16 bytes: a four-digit hex offset, the hex bytes, then the ASCII column of
        // the previous row appended when the next row starts.
        for (int i = 0; i < fileData.length; i++) {
            if (i % 16 == 0) {
                // 打印前一行的ASCII
                if (i > 0) {
                    hexDump.append("  |").append(asciiDump).append("|\n");
                    asciiDump.setLength(0);
                }
                // 打印偏移量
                hexDump.append(String.format("%04X: ", i));
            }

            // 打印十六进制
            hexDump.append(String.format("%02X ", fileData[i] & 0xFF));

            // 收集ASCII字符
            char c = (char)(fileData[i] & 0xFF);
            // Bytes 32 to 126 are shown as characters, every other byte as '.'.
            asciiDump.append((c >= 32 && c < 127) ? c : '.');

            // 在8字节处添加额外空格
            if (i % 16 == 7) {
                // An extra space after the eighth byte splits each row into two groups of eight.
                hexDump.append(" ");
            }
        }

        // 处理最后一行（可能不满16字节）
        if (fileData.length % 16 != 0) {
            // Example: 20 bytes leave 4 on the last row, so 12 missing bytes add 36 spaces, plus
            // one more for the mid-row gap (4 ≤ 8), keeping the ASCII column aligned.
            int padding = 16 - (fileData.length % 16);
            hexDump.append(" ".repeat(padding * 3));
            if (fileData.length % 16 <= 8) {
                hexDump.append(" ");
            }
        }

        // 添加最后一行的ASCII
        hexDump.append("  |").append(asciiDump).append("|");

        logger.info("\n{}", hexDump.toString());
        logger.info("================================================");

        // 解析关键字段
        logger.info("Key Fields:");
        int actionType = fileData[0] & 0xFF;
        int highByte = fileData[1] & 0xFF;
        int lowByte = fileData[2] & 0xFF;

        logger.info("  fileData[0] = 0x{} ({}) - Action Type", String.format("%02X", actionType), actionType);
        logger.info("  fileData[1] = 0x{} ({}) - Length High Byte", String.format("%02X", highByte), highByte);
        logger.info("  fileData[2] = 0x{} ({}) - Length Low Byte", String.format("%02X", lowByte), lowByte);

        // Big-endian: bytes 0x01 0x2C give 256 + 44 = 300 bytes of JSON starting at offset 3.
        int jsonLength = (highByte << 8) | lowByte;
        logger.info("  JSON Length = ({} << 8) | {} = {}", highByte, lowByte, jsonLength);

        // Accepts 1 up to fileData.length - 3 (at most 65535 from two bytes). A length that uses
        // every remaining byte passes here, and extractSvgData then returns null.
        if (jsonLength <= 0 || jsonLength > fileData.length - HEADER_SIZE) {
            logger.error("Invalid JSON length: {} bytes (fileData.length={}, HEADER_SIZE={})",
                    jsonLength, fileData.length, HEADER_SIZE);
            throw new RuntimeException("Data format error: Invalid JSON length " + jsonLength);
        }

        byte[] jsonBytes = new byte[jsonLength];
        System.arraycopy(fileData, HEADER_SIZE, jsonBytes, 0, jsonLength);
        String jsonString = new String(jsonBytes, StandardCharsets.UTF_8);

        // Long JSON is logged only as its first 200 and last 100 characters.
        logger.info("JSON content (first 200 chars): {}", jsonString.length() > 200 ? jsonString.substring(0, 200) + "..." : jsonString);
        logger.info("JSON content (last 100 chars): {}", jsonString.length() > 100 ? "..." + jsonString.substring(jsonString.length() - 100) : jsonString);

        try {
            // 首先解析为JsonNode树结构
            JsonNode json = objectMapper.readTree(jsonString);

            // 反序列化为ToolConfiguration类
            ToolConfiguration config = objectMapper.treeToValue(json, ToolConfiguration.class);
            logger.info("Successfully parsed tool configuration");
            return config;
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse JSON to ToolConfiguration: {}", e.getMessage(), e);
            throw new RuntimeException("JSON parse error: " + e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Unexpected error while parsing tool configuration: {}", e.getMessage(), e);
            throw new RuntimeException("Configuration parse error: " + e.getMessage(), e);
        }
    }

    private byte[] extractSvgData(byte[] fileData) {
        // Recomputes the same length parseToolConfiguration checked, which must run first; an
        // over-long length gives svgLength ≤ 0 and null.
        int jsonLength = ((fileData[1] & 0xFF) << 8) | (fileData[2] & 0xFF);
        int svgStartPos = HEADER_SIZE + jsonLength;
        // Example: a 345-byte upload declaring 300 bytes of JSON puts the SVG at offset 303, 42
        // bytes long.
        int svgLength = fileData.length - svgStartPos;

        logger.debug("Extracting SVG data: jsonLength={}, svgStartPos={}, svgLength={} bytes", jsonLength, svgStartPos, svgLength);

        if (svgLength <= 0) {
            logger.error("No SVG data found: SVG length is {} bytes", svgLength);
            return null;
        }

        byte[] svgBytes = new byte[svgLength];
        System.arraycopy(fileData, svgStartPos, svgBytes, 0, svgLength);
        logger.info("Successfully extracted SVG data: {} bytes", svgLength);
        return svgBytes;
    }

    // 数据格式验证
    private boolean isValidDataFormat(byte[] fileData) {
        // Null data and data shorter than the three header bytes both fail; the caller answers
        // with a length error.
        if (fileData == null) {
            logger.error("Data format validation failed: file data is null");
            return false;
        }

        if (fileData.length < HEADER_SIZE) {
            logger.error("Data format validation failed: insufficient data length (need at least {} bytes, got {})",
                    HEADER_SIZE, fileData.length);
            return false;
        }

        return true;
    }

}
