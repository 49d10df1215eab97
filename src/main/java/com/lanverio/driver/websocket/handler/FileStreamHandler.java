/*
 * Reacts to the backend's end-of-file and file-error events for a streamed G-code job and reports
 * them to the owning WebSocket client. Both paths map the filename to a user through
 * TaskPersistenceManager, and from there to a channel and ClientSession through
 * ClientSessionManager. On completion, the roughing pass of an auto tool change is ignored. The
 * finishing pass runs AutoToolChangeCleanupHandler before the final progress and CARVE_SUCCESS
 * frames are written, then the job is logged (uploading the file when allowed), the task record is
 * removed and recording is finished. On error, streaming is cancelled, timers and state are
 * cleared and a CARVE_ERROR message is sent.
 */
package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.enums.JobType;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.JobModel;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.core.service.LaCraftBackendAPI;
import com.lanverio.core.uitils.TimeUtils;
import com.lanverio.core.uitils.Utils;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.CurrentFileKind;
import com.lanverio.driver.websocket.res.FileSentStateResponse;
import com.lanverio.driver.websocket.service.StatusMonitorService;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.TaskPersistenceManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件流处理器
 *
 * 负责处理文件流事件：
 *
 * 1. 文件流完成事件处理
 *    - 自动换刀流程：粗加工完成后等待精加工，精加工完成后清理
 *    - 普通雕刻：停止进度更新、发送完成通知
 *    - 视频录制：处理录制完成
 *
 * 2. 文件流错误事件处理
 *    - 取消雕刻操作
 *    - 清理任务状态
 *    - 广播错误消息
 *
 */
public class FileStreamHandler {

    private static final Logger logger = LoggerFactory.getLogger(FileStreamHandler.class);
    /**
     * One Jackson mapper shared by all instances, used for response payloads and for serialising
     * ToolConfiguration into the job's extInfo.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final WebSocketContext context;
    private final StatusMonitorService statusMonitorService;
    private final VideoHandler videoHandler;
    private final AutoToolChangeCleanupHandler toolChangeHandler;
    /**
     * Used for file uploads and job-log saving, while context.getBackendAPI() supplies the
     * machine's row and time counters.
     */
    private final LaCraftBackendAPI backendService;
    
    public FileStreamHandler(
            WebSocketContext context,
            StatusMonitorService statusMonitorService,
            VideoHandler videoHandler,
            AutoToolChangeCleanupHandler toolChangeHandler,
            LaCraftBackendAPI backendService) {
        this.context = context;
        this.statusMonitorService = statusMonitorService;
        this.videoHandler = videoHandler;
        this.toolChangeHandler = toolChangeHandler;
        this.backendService = backendService;
    }
    
    /**
     * 处理文件流完成事件
     */
    public void onFileStreamComplete(String filename, boolean success) {
        try {
            // 查找该文件关联的用户ID
            String userId = TaskPersistenceManager.findUserIdByFilename(filename);
            
            // The task record is the only link from a backend filename to a user. When it is
            // missing, no frames are sent, no job is logged and no task is removed, but recording
            // completion still runs with a null user.
            if (userId != null) {
                // 查找该用户的连接通道
                Channel channel = ClientSessionManager.getChannelByUserId(userId);
                
                if (channel != null) {
                    // 检查是否正在进行自动换刀流程
                    ClientSession session = ClientSessionManager.getSession(channel);
                    // During an auto tool change, completion of any file other than the session's
                    // finishing file counts as the roughing pass.
                    if (session != null && session.isAutoToolChangeInProgress()) {
                        // 检查是否是精加工文件
                        File finishingFile = session.getFinishingGcodeFile();
                        // A finishing file that is unset or differently named means roughing just
                        // ended. For example, finishing file "part_f.nc" with filename "part_r.nc"
                        // returns here, which skips the completion frames, job log, task removal
                        // and recording completion.
                        if (finishingFile == null || !filename.equals(finishingFile.getName())) {
                            // 不是精加工文件，说明是粗加工完成
                            logger.info("========== 粗加工完成，等待 RoughingListener 触发精加工 ==========");
                            logger.info("粗加工文件: {}", filename);
                            if (finishingFile != null) {
                                logger.info("精加工文件: {}", finishingFile.getName());
                            }
                            // 粗加工完成不需要任何操作，由 RoughingListener 触发精加工
                            return;
                        }
                        
                        // 精加工完成（粗加工+精加工结束），进入清理阶段
                        statusMonitorService.stopProgressUpdates(channel);
                        logger.info("========== 自动换刀流程完成（精加工完成），开始清理 ==========");
                        // performCleanup returns only after its steps have finished or failed, so
                        // the completion frames below are written after the machine has been
                        // parked or cleanup was abandoned.
                        toolChangeHandler.performCleanup(session);
                    } else {
                        // 普通雕刻完成
                        statusMonitorService.stopProgressUpdates(channel);
                        logger.info("Stopped progress update timer for task: {}, userId: {}", filename, userId);
                    }
                    
                    // 发送最终进度响应和完成消息
                    sendCompletionResponse(channel, filename, success);
                } else {
                    // Without a channel no frames are sent, but the job is still logged and the
                    // task is still removed.
                    logger.warn("No channel found associated with user: {}", userId);
                }
                
                // Upload and job log, while the owner's session is still known
                handleCarvingCompletion(userId, filename, success);
                // 移除任务关联
                TaskPersistenceManager.removeTask(userId);
                // handleCarvingCompletion ran just before removal, while the user's session and
                // files were still reachable. It looks the channel up again, so a missing channel
                // costs only the upload and extInfo, not the job log.
                logger.info("Task removed from task manager for user: {}", userId);
            } else {
                logger.warn("No user ID found associated with file: {}", filename);
            }
            
            // 处理录制完成（使用 VideoHandler）
            Channel videoChannel = userId != null ? ClientSessionManager.getChannelByUserId(userId) : null;
            // The channel is looked up again after the task was removed. When no task matched,
            // both userId and the channel are passed on as null.
            videoHandler.handleRecordingCompletion(userId, videoChannel);
            
            logger.info("Process file stream completion event success: {}, success: {}", filename, success);
            
        } catch (Exception e) {
            logger.error("Process file stream completion event failed", e);
        }
    }

    /**
     * 发送完成响应消息
     * @param channel WebSocket 通道
     * @param filename 文件名
     * @param success 是否成功
     */
    private void sendCompletionResponse(Channel channel, String filename, boolean success) {
        try {
            // 发送最终进度响应（进度 100%）
            IBackendAPI backendAPI = context.getBackendAPI();
            // Counters reflect the backend's state at call time. The progress field is forced to
            // 100 below whatever these values are.
            long totalRows = backendAPI.getNumRows();
            long completedRows = backendAPI.getNumCompletedRows();
            long remainingRows = backendAPI.getNumRemainingRows();
            String remainingTime = Utils.formattedMillis(backendAPI.getSendRemainingDuration());
            String spentTime = Utils.formattedMillis(backendAPI.getSendDuration());
            
            FileSentStateResponse fileSentStateResponse = new FileSentStateResponse(
                    filename,
                    totalRows,
                    completedRows,
                    remainingRows,
                    remainingTime,
                    spentTime
            );
            
            // 设置进度为 100%
            fileSentStateResponse.setProgress(100.0);
            
            // Resolved before either frame is built so that both frames carry the same file type.
            String fileType = resolveCompletedFileType(channel, filename);
            
            String progressJson = objectMapper.writeValueAsString(
                    ResponseBuilder.progress(
                            ResponseBuilder.MessageType.CARVE_PROGRESS.name(),
                            DriverMessageCode.CODE_23340001,
                            fileSentStateResponse
                    )
            );
            logger.info("Sending final progress response: filename={}, fileType={}, channelActive={}, payload={}",
                    filename, fileType, channel.isActive(), progressJson);
            // The listeners only log. A failed write is not retried and does not stop the
            // CARVE_SUCCESS frame from being written next on the same channel. That frame carries
            // the success flag even when it is false.
            channel.writeAndFlush(new TextWebSocketFrame(progressJson)).addListener(future -> {
                if (future.isSuccess()) {
                    logger.info("Final progress response sent: filename={}, progress=100", filename);
                } else {
                    logger.error("Failed to send final progress response: filename={}", filename, future.cause());
                }
            });
            
            // 发送完成消息
            ObjectNode data = objectMapper.createObjectNode();
            data.put("success", success);
            data.put("fileName", filename);
            data.put("fileType", fileType);
            ObjectNode completeMessage = ResponseBuilder.success(
                    ResponseBuilder.MessageType.CARVE_SUCCESS,
                    DriverMessageCode.CODE_23300007,
                    data
            );
            String completeMessageJson = objectMapper.writeValueAsString(completeMessage);
            logger.info("Sending CARVE_SUCCESS response: filename={}, fileType={}, channelActive={}, payload={}",
                    filename, fileType, channel.isActive(), completeMessageJson);
            channel.writeAndFlush(new TextWebSocketFrame(completeMessageJson)).addListener(future -> {
                if (future.isSuccess()) {
                    logger.info("CARVE_SUCCESS response sent: filename={}, success={}", filename, success);
                } else {
                    logger.error("Failed to send CARVE_SUCCESS response: filename={}", filename, future.cause());
                }
            });
        } catch (JsonProcessingException e) {
            // Only serialisation failures are caught. If the progress frame serialises but the
            // success frame does not, the progress frame is still sent on its own.
            logger.error("Failed to send completion response", e);
        }
    }


    /**
     * Labels the finished file for the client. When the filename matches the current file, the
     * session's recorded kind decides; for example, kind ROUGHING_GCODE gives "roughing".
     * Otherwise the roughing file, then either finishing file, then the current file are tried.
     * "unknown" covers a missing session or no match at all.
     */
    private String resolveCompletedFileType(Channel channel, String filename) {
        ClientSession session = ClientSessionManager.getSession(channel);
        if (session == null) {
            return "unknown";
        }

        if (matchesFile(filename, session.getCurrentFile())) {
            CurrentFileKind kind = session.getCurrentFileKind();
            if (kind == CurrentFileKind.BATCH_MERGED_GCODE) {
                return "batch";
            }
            if (kind == CurrentFileKind.USER_GCODE) {
                return "gcode";
            }
            if (kind == CurrentFileKind.ROUGHING_GCODE) {
                return "roughing";
            }
            if (kind == CurrentFileKind.FINISHING_GCODE) {
                return "finishing";
            }
        }

        if (matchesFile(filename, session.getRoughingGcodeFile())) {
            return "roughing";
        }

        if (matchesFile(filename, session.getFinishingGcodeFile()) || matchesFile(filename, session.getFinishingFile())) {
            return "finishing";
        }

        // Reached when the current file matched but its kind was none of the four handled above,
        // and neither the roughing nor the finishing check matched. It then falls back to plain
        // "gcode".
        if (matchesFile(filename, session.getCurrentFile())) {
            return "gcode";
        }

        return "unknown";
    }

    /**
     * A filename matches either the file's bare name or its absolute path, so "a.nc" and
     * "/jobs/a.nc" both match /jobs/a.nc. A null on either side never matches.
     */
    private boolean matchesFile(String filename, java.io.File file) {
        if (filename == null || file == null) {
            return false;
        }
        return filename.equals(file.getName()) || filename.equals(file.getAbsolutePath());
    }

    /**
     * 处理文件流错误事件
     * 
     * 当文件流发生错误时，需要：
     * 1. 取消正在进行的雕刻操作
     * 2. 停止进度更新定时器
     * 3. 清理任务状态
     * 4. 清除自动换刀状态（如果正在进行）
     * 5. 停止视频录制
     * 6. 广播错误消息
     * 
     * @param filename 发生错误的文件名
     * @param message 错误消息对象（格式如 "errorMessage~errorDescription"）
     */
    public void onFileStreamError(String filename, Object message) {
        // Teardown steps each run even when earlier lookups fail. Only an exception escaping them,
        // such as from a null message, stops the rest and is logged by the outer catch.
        try {
            logger.error("========== 文件流错误处理开始 ==========");
            logger.error("File stream error: {}, filename: {}", message, filename);
            
            // 1. 解析错误消息
            String errMessage = message.toString().split("~")[0];
            // Text before the first '~' is the message and the next segment is the detail. For
            // example, "Alarm~Hard limit" gives "Alarm" and "Hard limit", while "Timeout" gives
            // "Timeout" for both.
            String errDetail = message.toString().split("~").length > 1 ? 
                    message.toString().split("~")[1] : errMessage;
            
            // 2. 取消所有正在进行的雕刻操作
            IBackendAPI backendAPI = context.getBackendAPI();
            try {
                // Cancellation comes first so that no further lines are streamed while state is
                // torn down. If it fails, the failure is logged and the remaining cleanup still
                // runs.
                if (backendAPI.isStreaming()) {
                    logger.info("Canceling streaming due to error...");
                    backendAPI.cancel();
                    logger.info("Streaming canceled successfully");
                }
            } catch (Exception e) {
                logger.error("Failed to cancel streaming", e);
            }
            
            // 3. 查找该文件关联的用户ID和通道
            String userId = TaskPersistenceManager.findUserIdByFilename(filename);
            Channel channel = null;
            
            if (userId != null) {
                // 4. 停止进度更新定时器
                channel = ClientSessionManager.getChannelByUserId(userId);
                if (channel != null) {
                    statusMonitorService.stopProgressUpdates(channel);
                    logger.info("Stopped progress update timer for task: {}, userId: {}", filename, userId);
                }
            }
            
            // 如果无法通过 filename 找到用户，尝试停止所有通道的进度更新
            if (channel == null) {
                // Without an owning channel, the progress timer of every active channel is
                // stopped, because the failing job cannot be tied to one client.
                logger.warn("No task found associated with filename: {}, stopping all progress updates", filename);
                // 获取所有活跃通道并停止进度更新
                for (Channel ch : context.getActiveChannels()) {
                    statusMonitorService.stopProgressUpdates(ch);
                }
                logger.info("Stopped all progress update timers");
            }
            
            // 5. 清理任务状态
            if (userId != null) {
                TaskPersistenceManager.removeTask(userId);
                logger.info("Removed task for userId: {}", userId);
            }
            
            // 6. 清除自动换刀状态（如果正在进行）
            if (channel != null) {
                // Auto-tool-change state is cleared only when the owner's channel was found.
                // Otherwise the session keeps its in-progress flag and config.
                ClientSession session = ClientSessionManager.getSession(channel);
                if (session != null && session.isAutoToolChangeInProgress()) {
                    session.setAutoToolChangeInProgress(false);
                    session.setToolChangeConfig(null);
                    logger.info("Cleared auto tool change state for session");
                }
            }
            
            // 7. 停止视频录制
            videoHandler.cancelRecording();
            
            // 8. 广播错误消息
            try {
                // By this point recording has been cancelled whether or not a task matched. The
                // data node holds only the file name.
                ObjectNode data = objectMapper.createObjectNode();
                data.put("fileName", filename);
                String errorMessageJson = objectMapper.writeValueAsString(ResponseBuilder.error(
                        ResponseBuilder.MessageType.CARVE_ERROR,
                        DriverMessageCode.CODE_23330007,
                        data
                ));
                
                // The error goes only to the owner when its channel is open. Otherwise every
                // connected client receives it.
                if (channel != null && channel.isActive()) {
                    channel.writeAndFlush(new TextWebSocketFrame(errorMessageJson));
                } else {
                    // 如果找不到特定通道，广播给所有连接
                    context.broadcastToAll(errorMessageJson);
                }
            } catch (JsonProcessingException e) {
                logger.error("Failed to serialize error notification", e);
            }
            
            logger.error("========== 文件流错误处理完成 ==========");
            
        } catch (Exception e) {
            logger.error("Failed to process file stream error", e);
        }
    }
    
    /**
     * 处理雕刻完成后的上传操作
     * 
     * @param userId 用户ID
     * @param filename 雕刻的文件名
     * @param success 是否成功
     */
    private void handleCarvingCompletion(String userId, String filename, boolean success) {
        // In normal flow this saves exactly one job record. With a ToolConfiguration that allows
        // uploads and a non-empty user token, the roughing or finishing file matching the filename
        // is uploaded and logged with its URL, any other file is logged without one, and the
        // method returns. Every other case falls through to the final save without a file path.
        try {
            // 1. 获取ToolConfiguration并生成ExtInfo JSON
            String extInfoJson = null;
            
            // 先获取Channel和ClientSession
            Channel channel = userId != null ? ClientSessionManager.getChannelByUserId(userId) : null;
            // The session is found only through the user's current channel, so without a live
            // channel there is no tool configuration, extInfo or upload.
            ClientSession session = channel != null ? ClientSessionManager.getSession(channel) : null;
            
            if (session != null) {
                ToolConfiguration toolConfig = session.getToolConfiguration();
                if (toolConfig != null) {
                    try {
                        // A serialisation failure leaves extInfoJson null, but the upload and job
                        // log still go ahead.
                        extInfoJson = objectMapper.writeValueAsString(toolConfig);
                        logger.info("ExtInfo JSON generated, length: {}", extInfoJson.length());
                    } catch (Exception e) {
                        logger.error("Failed to serialize ToolConfiguration to JSON", e);
                    }
                    
                    // 2. 上传G-Code文件（如果允许）
                    if (toolConfig.isAllowUploadedGcodeFiles()) {
                        String userToken = session.getUserToken();
                        
                        if (userToken != null && !userToken.isEmpty()) {
                            logger.info("========== 开始上传G-Code文件到OSS ==========");
                            
                            // 判断完成的是哪个文件
                            File roughingFile = session.getRoughingGcodeFile();
                            File finishingFile = session.getFinishingGcodeFile();
                            
                            // Matched by bare name only, unlike matchesFile. A matching file that
                            // no longer exists on disk is logged through the regular-file branch
                            // under the given filename, with no URL.
                            boolean isRoughingComplete = roughingFile != null && filename.equals(roughingFile.getName());
                            boolean isFinishingComplete = finishingFile != null && filename.equals(finishingFile.getName());
                            
                            // 保存作业记录（包含filePath）
                            if (isRoughingComplete && roughingFile.exists()) {
                                // 粗加工完成，上传粗加工文件并保存作业记录
                                String roughingGcodeUrl = backendService.uploadFile(roughingFile, userToken);
                                // A failed upload still saves a job record for this file, without a file path.
                                if (roughingGcodeUrl != null) {
                                    // A null URL from the upload still leads to a job record for
                                    // this file, saved without a file path.
                                    logger.info("Roughing G-Code uploaded: {}", roughingGcodeUrl);
                                } else {
                                    logger.warn("Failed to upload roughing G-Code file");
                                }
                                // 粗加工也保存作业记录
                                saveJobLog(userId, roughingFile.getName(), success, extInfoJson, roughingGcodeUrl);
                            } else if (isFinishingComplete && finishingFile.exists()) {
                                // 精加工完成，上传精加工文件并保存作业记录
                                String finishingGcodeUrl = backendService.uploadFile(finishingFile, userToken);
                                if (finishingGcodeUrl != null) {
                                    logger.info("Finishing G-Code uploaded: {}", finishingGcodeUrl);
                                } else {
                                    logger.warn("Failed to upload finishing G-Code file");
                                }
                                // 精加工保存作业记录
                                saveJobLog(userId, finishingFile.getName(), success, extInfoJson, finishingGcodeUrl);
                            } else {
                                // 普通雕刻文件（本地上传），也保存作业记录
                                logger.info("File {} is neither roughing nor finishing, treating as regular file", filename);
                                saveJobLog(userId, filename, success, extInfoJson, null);
                            }
                            
                            logger.info("========== G-Code文件上传完成 ==========");
                            // Returns so that the fallback save below does not record the same job
                            // a second time.
                            return;
                        } else {
                            logger.warn("User token not available, skipping G-Code upload");
                        }
                    } else {
                        logger.info("allowUploadedGcodeFiles is false, skipping G-Code upload");
                    }
                }
            }
            
            // 未走上传流程时保存作业记录（不含文件路径）
            saveJobLog(userId, filename, success, extInfoJson, null);
            
        } catch (Exception e) {
            // Reached when serialisation succeeded but something else threw, including saveJobLog
            // itself.
            logger.error("Failed to handle carving completion", e);
            // 即使上传失败，也保存基础的作业记录
            try {
                // The fallback record carries neither extInfo nor a file path. If the earlier save
                // was what threw, this attempt may fail the same way, which only logs.
                saveJobLog(userId, filename, success, null, null);
                logger.info("Basic job log saved (without upload info)");
            } catch (Exception ex) {
                logger.error("Failed to save basic job log", ex);
            }
        }
    }
    
    /**
     * 保存作业记录到backend
     * 
     * @param userId 用户ID
     * @param filename 文件名
     * @param success 是否成功
     * @param extInfo 扩展信息（JSON字符串）
     * @param filePath 上传后的OSS文件URL（如果有，否则为null）
     */
    private void saveJobLog(String userId, String filename, boolean success, String extInfo, String filePath) {
        // Values reflect the backend's file size, row count and send duration at call time. userId
        // must parse as an int: null becomes 0, and a non-numeric id makes parseInt throw to the
        // caller. The status is 0 for success and 1 for failure.
        IBackendAPI backendAPI = context.getBackendAPI();
        JobModel jobModel = new JobModel(
                null,
                userId == null ? 0 : Integer.parseInt(userId), 
                JobType.WEB,
                filename,
                backendAPI.fileSize(),
                backendAPI.getRowsInFile(),
                TimeUtils.formatTime(backendAPI.getSendDuration()),
                success ? 0 : 1);
        // 设置扩展信息和文件路径
        jobModel.setExtInfo(extInfo);
        // filePath is the upload URL, or null when nothing was uploaded or the upload returned no
        // URL.
        jobModel.setFilePath(filePath);
        backendService.saveJobLog(jobModel);
        logger.info("Job log saved: filename={}, filePath={}", filename, filePath);
    }
}
