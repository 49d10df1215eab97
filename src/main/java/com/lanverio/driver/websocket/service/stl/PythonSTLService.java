/*
 * Turns an STL model into roughing and finishing G-code by running the external toolpath engine,
 * then delivers the results to a WebSocket client. processStl stores the tool configuration on the
 * client session and hands the rest to the computation pool. That task builds the engine arguments
 * from the configuration and runs them through the worker while each log line feeds an
 * StlJobProgress tracker. It then checks the outputs, records them on the session, prefixes each
 * file with a job header and sends it as binary. Finally it reports completion; any exception,
 * including interruption, becomes an error response instead. The fixed names roughing.nc and
 * finishing.nc in outputDir link the session-saving and sending steps.
 */
package com.lanverio.driver.websocket.service.stl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.core.uitils.ThreadPoolManager;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.CurrentFileKind;
import com.lanverio.driver.websocket.service.OverallProgressManager;
import com.lanverio.driver.websocket.service.engine.ToolpathEngineManager;
import com.lanverio.driver.websocket.service.engine.ToolpathEngineWorkerManager;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.JobInfoHeaderBuilder;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Python STL Service
 * Generates G-code from STL files via the toolpath engine.
 */
public class PythonSTLService {

    /**
     * Named after this class, so every message, including the engine's forwarded output, is logged
     * under PythonSTLService.
     */
    private static final Logger logger = LoggerFactory.getLogger(PythonSTLService.class);
    /**
     * Shared by all jobs; it parses engine JSON lines and serialises every outgoing response.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Records the generated files on the channel's session. If the session is gone, it only logs a
     * warning; the job itself still continues and sends its files.
     */
    private void saveGeneratedGcodesToSession(ChannelHandlerContext ctx, String outputDir, ToolConfiguration toolConfig) {
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        if (session == null) {
            logger.warn("Unable to save generated STL G-code files: session not found");
            return;
        }

        // Overwrites whatever configuration the session holds with this job's, together with the
        // files recorded below.
        session.setToolConfiguration(toolConfig);

        Path roughPath = Paths.get(outputDir, "roughing.nc");
        Path finishPath = Paths.get(outputDir, "finishing.nc");

        // Only a roughing file becomes the session's current file, of kind ROUGHING_GCODE. A
        // finishing-only job leaves the current file and its kind as they were.
        if (Files.exists(roughPath)) {
            File roughingFile = roughPath.toFile();
            session.setRoughingGcodeFile(roughingFile);
            session.setCurrentFile(roughingFile);
            session.setCurrentFileKind(CurrentFileKind.ROUGHING_GCODE);
            logger.info("Saved STL roughing G-code to session: {}", roughingFile.getAbsolutePath());
        } else {
            logger.warn("STL roughing G-code not found for session save: {}", roughPath);
        }

        // The finishing file goes into two session slots, one for the finishing G-code and the
        // general finishing file. It does not change the current file.
        if (Files.exists(finishPath)) {
            File finishingFile = finishPath.toFile();
            session.setFinishingGcodeFile(finishingFile);
            session.setFinishingFile(finishingFile);
            logger.info("Saved STL finishing G-code to session: {}", finishingFile.getAbsolutePath());
        } else {
            logger.warn("STL finishing G-code not found for session save: {}", finishPath);
        }

        // Only runs for a non-null configuration with auto tool change turned off. It clears the
        // in-progress flag, the context and the tool change config together, so no state from an
        // earlier auto job survives.
        if (toolConfig != null && !toolConfig.isAutoToolChangeEnabled()) {
            session.setAutoToolChangeInProgress(false);
            session.setAutoToolChangeContext(null);
            session.setToolChangeConfig(null);
            logger.info("Cleared stale auto tool change state for manual STL G-code session");
        }
    }

    /**
     * Processes an STL file.
     *
     * @param stlFile    absolute path of the STL file
     * @param outputDir  output directory
     * @param toolConfig tool configuration
     * @param ctx        WebSocket context
     * @param fileId     file ID
     * @param fileName   file name
     * @param needOffset whether an offset is needed
     */
    public void processStl(String stlFile, String outputDir, ToolConfiguration toolConfig,
                           ChannelHandlerContext ctx, String fileId, String fileName, boolean needOffset) {
        System.currentTimeMillis();
        // toolConfig is dereferenced here on the caller's thread, so a null configuration throws
        // before any task is submitted and no error response is sent.
        logger.info("Python STL process started - file: {}, tool: {}", stlFile, toolConfig.getFirstToolDiameter());

        // Save the ToolConfiguration to the session
        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        // With no session the configuration is not stored now. The background task still runs and
        // looks the session up again later.
        if (session != null) {
            session.setToolConfiguration(toolConfig);
            logger.info("Saved STL ToolConfiguration to session");
        }

        // Run asynchronously on the computation thread pool
        ThreadPoolManager.submitComputationTask(() -> {
            long progressStartedNanos = System.nanoTime();
            // Holds the last progress value sent. getAndSet in the callback returns the previous
            // value for the log line while storing the new one.
            AtomicInteger lastProgress = new AtomicInteger();
            // try-with-resources closes the tracker on success, failure and interruption alike.
            try (StlJobProgress progress = new StlJobProgress(value -> sendProgress(
                    ctx, fileId, fileName, value, lastProgress.getAndSet(value), progressStartedNanos))) {
                progress.start();

                Path outputDirPath = Paths.get(outputDir);
                // createDirectories also creates any missing parent directories.
                if (!Files.exists(outputDirPath)) {
                    Files.createDirectories(outputDirPath);
                }

                // Only used as the first element of the command. The worker path strips it again,
                // but the full command is still logged.
                Path executablePath = ToolpathEngineManager.getInstance().getExecutablePath();

                // Build command
                List<String> command = buildCommand(
                        executablePath.toAbsolutePath().toString(),
                        stlFile,
                        outputDir,
                        toolConfig,
                        needOffset
                );

                // Blocks until the worker finishes. A failure throws here, so no outputs are
                // checked or sent.
                executeCommandViaWorker(command, progress);

                // These flags follow the same rule as buildCommand: a stage is requested when its
                // diameter is above zero. For example, first = 3.175 and second = 0 means only
                // roughing output is expected.
                boolean needRoughing = toolConfig.getFirstToolDiameter() > 0;
                boolean needFinishing = toolConfig.getSecondToolDiameter() > 0;
                // The outputs are checked before anything is saved or sent, so a missing expected
                // file ends in an error response rather than a partial delivery.
                StlJobProgress.validateOutputs(outputDirPath, needRoughing, needFinishing);
                saveGeneratedGcodesToSession(ctx, outputDir, toolConfig);
                sendGcodeBinaries(ctx, fileId, outputDir, toolConfig);
                // This check comes after the files are sent. An interrupt raised during the job or
                // the sending still becomes a cancellation error instead of a completion message.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("STL job interrupted");
                }
                logger.info("STL.PROGRESS.FINISH_ANIMATION fileId={} previous={} target=100 reason=worker_succeeded_outputs_saved",
                        fileId, lastProgress.get());
                // The tracker completes before the separate completion notification, so the client
                // sees the final progress message first.
                progress.complete();

                sendCompletionNotification(ctx, fileId, fileName);

            } catch (Exception e) {
                // Catching InterruptedException clears the thread's interrupt status, so it is set
                // again for the pool thread.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Logged as cancelled for interruptions and as failed for everything else, with
                // the last progress value sent.
                logger.info("STL.PROGRESS.STOPPED fileId={} progress={} elapsedMs={} reason={}",
                        fileId, lastProgress.get(), (System.nanoTime() - progressStartedNanos) / 1_000_000L,
                        e instanceof InterruptedException ? "cancelled" : "failed");
                logger.error("STL Python process failed", e);
                // The exception message only reaches the log. The client's error payload carries
                // just fileId and fileName.
                sendErrorResponse(ctx, fileId, fileName, e.getMessage());
            }
        });
    }

    /**
     * Builds the engine arguments in a fixed order: the executable, the relief subcommand, the STL
     * path and output directory as positionals, then flags. It throws IllegalArgumentException
     * when a cut style is set without stlPreprocessConfig; processStl's catch turns that into an
     * error response.
     */
    private List<String> buildCommand(
            String executablePath,
            String stlFile,
            String outputDir,
            ToolConfiguration toolConfig,
            boolean needOffset
    ) {
        List<String> command = new ArrayList<>();
        command.add(executablePath);
        command.add("relief"); // Subcommand
        command.add(stlFile); // Positional 1
        command.add(outputDir); // Positional 2

        command.add("--no-comments");

        logger.info("=== STL\u52a0\u5de5\u914d\u7f6e\u8c03\u8bd5 ===");
        logger.info("firstToolDiameter (\u7c97\u5200): {}", toolConfig.getFirstToolDiameter());
        logger.info("secondToolDiameter (\u7cbe\u5200): {}", toolConfig.getSecondToolDiameter());
        logger.info("=====================");

        command.add("--layer-height");
        // depthPerPass is sent twice, once as --layer-height for every job and again as
        // --depth-per-pass when roughing is on.
        command.add(String.valueOf(toolConfig.getDepthPerPass()));

        // Roughing configuration (enabled when firstToolDiameter > 0)
        if (toolConfig.getFirstToolDiameter() > 0) {
            command.add("--enable-roughing");
            command.add("--rough-tool");
            command.add(String.valueOf(toolConfig.getFirstToolDiameter()));
            command.add("--depth-per-pass");
            command.add(String.valueOf(toolConfig.getDepthPerPass()));
            command.add("--rough-stepover");
            command.add(String.valueOf(toolConfig.getToolStepOver()));
        } else {
            command.add("--no-roughing");
        }

        // Finishing configuration (enabled when secondToolDiameter > 0)
        if (toolConfig.getSecondToolDiameter() > 0) {
            command.add("--enable-finishing");
            command.add("--finish-tool");
            command.add(String.valueOf(toolConfig.getSecondToolDiameter()));

            String strategy = toolConfig.getFinishStrategy();
            // A null or empty strategy falls back to parallel_x, so --finish-strategy is always
            // sent when finishing is on.
            if (strategy == null || strategy.isEmpty()) strategy = "parallel_x";
            command.add("--finish-strategy");
            command.add(strategy);

            // The angle is sent only for raster_angle and is not used for any other strategy.
            if ("raster_angle".equals(strategy)) {
                command.add("--finish-angle");
                command.add(String.valueOf(toolConfig.getFinishAngle()));
            }

            // A V-bit sends its angle, a resolution (0.1 when none is configured) and
            // getVBitStepOver. Otherwise the tool is sent as ball_nose with
            // getToolStepOverForFinish.
            if (toolConfig.isVBit()) {
                command.add("--finish-tool-type");
                command.add("v_bit");
                command.add("--v-bit-angle");
                command.add(String.valueOf(toolConfig.getVBitAngle()));
                // Add V-Bit resolution
                if (toolConfig.getFinishResolution() != null) {
                    command.add("--finish-resolution");
                    command.add(String.valueOf(toolConfig.getFinishResolution()));
                } else {
                    command.add("--finish-resolution");
                    command.add("0.1");
                }

                // V-Bit StepOver
                command.add("--finish-stepover");
                command.add(String.valueOf(toolConfig.getVBitStepOver()));
            } else {
                command.add("--finish-tool-type");
                command.add("ball_nose");

                // Ball Nose StepOver
                command.add("--finish-stepover");
                command.add(String.valueOf(toolConfig.getToolStepOverForFinish()));
            }
        } else {
            command.add("--no-finishing");
        }

        // With no cut style, only the edge-contour flag is sent and no padding values are passed.
        // With a style, all four paddings follow it.
        if (toolConfig.getStlCutStyle() == null) {
            command.add("--enable-edge-contour");
        } else {
            command.add("--cut-style");
            command.add(toolConfig.getStlCutStyle().getValue());
            command.add("--padding-back");
            command.add(String.valueOf(toolConfig.getPaddingBack()));
            command.add("--padding-front");
            command.add(String.valueOf(toolConfig.getPaddingFront()));
            command.add("--padding-left");
            command.add(String.valueOf(toolConfig.getPaddingLeft()));
            command.add("--padding-right");
            command.add(String.valueOf(toolConfig.getPaddingRight()));
        }

        // The frame type is optional and independent of the cut style.
        if (toolConfig.getStlFrameType() != null) {
            command.add("--frame-type");
            command.add(toolConfig.getStlFrameType().getValue());
        }

        // Global
        command.add("--feed-rate");
        command.add(String.valueOf(toolConfig.getFeedRate()));
        command.add("--plunge-rate");
        command.add(String.valueOf(toolConfig.getZFeedRate()));
        command.add("--spindle-speed");
        // The spindle speed is truncated to an integer, so 12000.7 becomes "12000".
        command.add(String.valueOf((int) toolConfig.getSpindleSpeed()));
        command.add("--safe-z");
        command.add(String.valueOf(toolConfig.getSafeHeight()));

        // STL Preprocessing Parameters taken from stlPreprocessConfig
        if (toolConfig.getStlPreprocessConfig() != null) {
            command.add("--board-height");
            command.add(String.valueOf(toolConfig.getStlPreprocessConfig().getBoardHeight()));
            command.add("--offset-z");
            command.add(String.valueOf(toolConfig.getStlPreprocessConfig().getStlPositionZ()));
            if (toolConfig.getStlCutStyle() != null) {
                command.add("--material-width");
                command.add(String.valueOf(toolConfig.getStlPreprocessConfig().getBoardLength()));
                command.add("--material-height");
                command.add(String.valueOf(toolConfig.getStlPreprocessConfig().getBoardWidth()));
            }
        } else {
            // Without a preprocess config, a cut style is rejected; otherwise board height and Z
            // offset default to 0.
            if (toolConfig.getStlCutStyle() != null) {
                throw new IllegalArgumentException("STL Cut Style requires stlPreprocessConfig material dimensions");
            }

            command.add("--board-height");
            command.add("0");
            command.add("--offset-z");
            command.add("0");
        }

        logger.info("Built Python Command: {}", String.join(" ", command));
        return command;
    }

    /**
     * Drops element 0, the executable path, and hands the rest to the shared worker. Each output
     * line is logged and then passed to the tracker, which turns it into progress.
     */
    private void executeCommandViaWorker(
            List<String> command,
            StlJobProgress progress
    ) throws IOException, InterruptedException {
        ToolpathEngineWorkerManager.getInstance()
                .execute(command.subList(1, command.size()), line -> {
                    logger.info("[Python] {}", line);
                    progress.onLog(line);
                });
    }

    /**
     * Runs the full command as a child process and reads its output line by line until the stream
     * ends. It maps the lines to slicing, roughing and finishing progress through
     * OverallProgressManager. A non-zero exit code after the output ends throws RuntimeException.
     */
    private void executeCommand(
            List<String> command,
            ChannelHandlerContext ctx,
            String fileId,
            String fileName
    ) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        // stderr is merged into stdout, so the single reader below drains both and the process
        // cannot stall on a full error pipe.
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        // These variables make the Python side write UTF-8, matching the UTF-8 reader below.
        env.put("PYTHONIOENCODING", "utf-8");
        env.put("LANG", "zh_CN.UTF-8");
        Process process = pb.start();

        // Create OverallProgressManager instance
        OverallProgressManager progressManager = new OverallProgressManager(ctx, objectMapper, logger, fileId, fileName);

        // Keeps the finishing-stage progress moving while real progress updates are sparse
        FakeProgressKeepAlive keepAlive = new FakeProgressKeepAlive(progressManager);

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Step markers in the process output, e.g. "[Step 3/14]"
            Pattern progressPattern = Pattern.compile("^\\[Step (\\d+)/(\\d+)\\]");
            String currentStage = "slicing"; // Initial stage

            while ((line = reader.readLine()) != null) {
                logger.info("[Python] {}", line);

                // Check for internal stage transitions (but don't set fixed progress points)
                if (line.contains("Generating Roughing G-code")) {
                    currentStage = "roughing";
                    // Force complete slicing stage - directly set to 100%
                    progressManager.updateSlicingProgress(100);
                } else if (line.contains("Generating Finishing G-code")) {
                    // Ensure all previous stages are complete
                    if( currentStage.equals("slicing") ) {
                        progressManager.updateSlicingProgress(100);
                        progressManager.updateRoughingProgress(100);
                    }else{
                        progressManager.updateRoughingProgress(100);
                    }
                    currentStage = "finishing";
                    keepAlive.start(); // finishing stage begins: hand off to keep-alive
                }

                int progress = -1;
                String message = null;

                // Try to parse JSON first (our standardized output)
                if (line.trim().startsWith("{") && line.trim().endsWith("}")) {
                    try {
                        JsonNode node = objectMapper.readTree(line);
                        if (node.has("progress")) {
                            progress = node.get("progress").asInt();
                        }
                        if (node.has("log")) {
                            message = node.get("log").asText();
                        }
                    } catch (Exception e) {
                        // Ignore parse error
                    }
                }

                // Fallback to manual parsing of step markers
                if (progress == -1) {
                    // Step markers only adjust the stage: steps 1 to 4 set it back to slicing.
                    // Progress stays -1, so no value is forwarded for such a line.
                    Matcher stepMatcher = progressPattern.matcher(line);
                    if (stepMatcher.find()) {
                        int step = Integer.parseInt(stepMatcher.group(1));
                        Integer.parseInt(stepMatcher.group(2));

                        // Map step to stage roughly
                        if (step <= 4) { // Slicing steps
                            currentStage = "slicing";
                        }

                        message = line;
                    }
                }

                // Forward progress to OverallProgressManager if we have valid internal state
                if (progress >= 0) {
                    // A value is routed to the current stage. Finishing values pass through
                    // keepAlive.onRealProgress first, and its smoothed result is sent instead of
                    // the raw one.
                    switch (currentStage) {
                        case "slicing":
                            progressManager.updateSlicingProgress(progress);
                            break;
                        case "roughing":
                            progressManager.updateRoughingProgress(progress);
                            break;
                        case "finishing":
                            // Smooth the raw finishing progress through the keep-alive
                            int smoothProgress = keepAlive.onRealProgress(progress);
                            progressManager.updateFinishingProgress(smoothProgress);
                            break;
                    }
                }
            }

            // Complete all progress to 100%
            progressManager.complete();
        } finally {
            // The keep-alive is stopped even when reading throws, so it does not keep sending
            // finishing progress after the job ends.
            keepAlive.stop();
        }

        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new RuntimeException("Python process exited with code " + exitCode);
        }
    }

    /**
     * Sends each output file that exists, roughing with identifier 1 and finishing with identifier
     * 2. A missing file is skipped silently here.
     */
    private void sendGcodeBinaries(ChannelHandlerContext ctx, String fileId, String outputDir, ToolConfiguration toolConfig)
            throws IOException {

        // Send Roughing G-code (if exists), identifier 1
        Path roughPath = Paths.get(outputDir, "roughing.nc");
        if (Files.exists(roughPath)) {
            byte[] roughData = prependJobHeader(roughPath.toFile(), toolConfig, (byte) 1);
            GcodeSender.sendGcodeWithFileIdAndIdentifier(ctx, roughData, fileId, (byte) 1);
            logger.info("Sent Roughing G-code: {} bytes", roughData.length);
        }

        // Send Finishing G-code (if exists), identifier 2
        Path finishPath = Paths.get(outputDir, "finishing.nc");
        if (Files.exists(finishPath)) {
            byte[] finishData = prependJobHeader(finishPath.toFile(), toolConfig, (byte) 2);
            GcodeSender.sendGcodeWithFileIdAndIdentifier(ctx, finishData, fileId, (byte) 2);
            logger.info("Sent Finishing G-code: {} bytes", finishData.length);
        }
    }

    /**
     * Read G-code file and prepend Job Header.
     */
    private byte[] prependJobHeader(File gcodeFile, ToolConfiguration toolConfig, byte identifier) throws IOException {
        // Reads the whole file into memory. The header and its trailing newline are UTF-8 bytes
        // placed before the G-code.
        byte[] gcodeBytes = Files.readAllBytes(gcodeFile.toPath());
        String jobHeader = JobInfoHeaderBuilder.build(gcodeFile, toolConfig, identifier);
        byte[] headerBytes = (jobHeader + "\n").getBytes(StandardCharsets.UTF_8);

        byte[] combined = new byte[headerBytes.length + gcodeBytes.length];
        System.arraycopy(headerBytes, 0, combined, 0, headerBytes.length);
        System.arraycopy(gcodeBytes, 0, combined, headerBytes.length, gcodeBytes.length);

        // Write back to file
        Files.write(gcodeFile.toPath(), combined);

        return combined;
    }

    /**
     * Sends stage complete with progress and overallProgress both at 100 under the STL data
     * message type. A serialisation failure is only logged.
     */
    private void sendCompletionNotification(ChannelHandlerContext ctx, String fileId, String fileName) {
        try {
            ObjectNode data = objectMapper.createObjectNode();
            data.put("stage", "complete");
            data.put("progress", 100);
            data.put("overallProgress", 100);
            data.put("fileId", fileId);
            data.put("fileName", fileName);

            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(
                            ResponseBuilder.success(
                                    ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_STL_DATA,
                                    DriverMessageCode.CODE_23200002,
                                    data))));
        } catch (JsonProcessingException e) {
            logger.error("Failed to send completion notification", e);
        }
    }

    /**
     * Sends a progress message and logs whether the write succeeded.
     */
    private void sendProgress(ChannelHandlerContext ctx, String fileId, String fileName, int progress,
                              int previousProgress, long startedNanos) {
        try {
            ObjectNode data = objectMapper.createObjectNode();
            data.put("fileId", fileId);
            data.put("fileName", fileName);
            data.put("progress", progress);
            data.put("overallProgress", progress);
            long elapsedMs = (System.nanoTime() - startedNanos) / 1_000_000L;
            logger.info("STL.PROGRESS.SEND fileId={} fileName={} previous={} progress={} elapsedMs={} reason={}",
                    fileId, fileName, previousProgress, progress, elapsedMs,
                    progress == 100 ? "worker_succeeded_outputs_saved" : "work_progress_or_smoothing");

            // writeAndFlush is asynchronous. The listener logs the result later, when Netty
            // finishes or fails the write.
            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(ResponseBuilder.progress(
                            ResponseBuilder.MessageType.CNC_STAGE.name(),
                            DriverMessageCode.CODE_23240001,
                            data))))
                    .addListener(future -> {
                        if (future.isSuccess()) {
                            logger.info("STL.PROGRESS.WRITE_OK fileId={} progress={} elapsedMs={}",
                                    fileId, progress, (System.nanoTime() - startedNanos) / 1_000_000L);
                        } else {
                            logger.warn("STL.PROGRESS.WRITE_FAILED fileId={} progress={}",
                                    fileId, progress, future.cause());
                        }
                    });
        } catch (Exception e) {
            logger.error("STL.PROGRESS.SEND_FAILED fileId=" + fileId + " progress=" + progress, e);
        }
    }

    /**
     * Logs the error and sends an error response with only the file identifiers. Any failure while
     * building or writing it is logged and swallowed.
     */
    private void sendErrorResponse(ChannelHandlerContext ctx, String fileId, String fileName, String errorMsg) {
        try {
            logger.error("Python STL processing failed: fileId={}, fileName={}, error={}",
                    fileId, fileName, errorMsg);

            ObjectNode data = objectMapper.createObjectNode();
            data.put("fileId", fileId);
            data.put("fileName", fileName);

            ctx.writeAndFlush(new TextWebSocketFrame(
                    objectMapper.writeValueAsString(
                            ResponseBuilder.error(
                                    ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_STL_DATA,
                                    DriverMessageCode.CODE_23230002,
                                    data))));
        } catch (Exception e) {
            logger.error("Failed to send error response", e);
        }
    }
}
