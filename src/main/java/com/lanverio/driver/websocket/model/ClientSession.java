/*
 * Per-connection state for a client: the channel and port, authentication data, CNC connection and
 * control flags, the current working file, batch and resume data, and auto tool-change files and
 * context. The four flags authenticated, cncConnected, cncControlling and lastCncActivity are
 * volatile, so other threads see their updates. The remaining fields are plain. CNC control is
 * granted only while both the connected and controlling flags are true. Dropping the connection
 * clears the control flag.
 */
package com.lanverio.driver.websocket.model;

import com.lanverio.core.model.Position;
import com.lanverio.core.model.ToolChangeConfiguration;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.model.batch.BatchGcodeProject;

import io.netty.channel.Channel;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 客户端会话类 
 *
 * - 连接信息 (channel, port)
 * - 用户认证信息 (userId, userToken, authenticated, connectionInfo)
 * - 单客户端雕刻控制权管理 (isCncControlling)
 * - CNC控制标志管理 (semiAutoStartPosition, verboseMessages)
 * - CNC连接状态管理 (cncConnected, lastCncActivity)
 * - 当前操作文件（设备端唯一：currentFile）
 */
public class ClientSession {
    
    // ==================== 连接信息 ====================
    private final Channel channel;
    /**
     * The serial or network port name stored for this session; it is null until setPort is called.
     */
    private String port;
    
    // ==================== CNC控制标志管理 ====================
    // 半自动模式起始位置
    private Position semiAutoStartPosition;
    // 详细消息开关（默认关闭）
    private boolean verboseMessages = false;
    // CNC连接状态管理
    // 标记机床当前是否处于受控状态
    private volatile boolean cncControlling = false;
    
    // ==================== 当前操作文件（设备端统一）==================== 
    // 当前用户正在操作的唯一文件指针
    private File currentFile;
    // 当前文件的类型
    private CurrentFileKind currentFileKind;
    // 当前主动加工使用的文件类型
    private String activeFileType;

    // ==================== 批量混合雕刻续传缓存 ====================
    private File resumeFile;
    /**
     * The file type stored together with resumeFile; the two are set separately.
     */
    private String resumeFileType;

    // ==================== 批量混合雕刻 ====================
    private String currentBatchId;
    // 当前合并文件所属的批次
    private String mergedBatchId;
    /**
     * A concurrent map exposed directly through its getter, so callers add and remove projects in
     * place without extra locking.
     */
    private final Map<String, BatchGcodeProject> batchGcodeProjects = new ConcurrentHashMap<>();

    // ==================== 雕刻任务管理 ====================
    // 当前雕刻任务ID
    private String taskId;
    // 设备ID
    private String deviceId;
    // 用户ID
    private String userId;
    // 连接类型
    private Integer connectionType;
    
    // 用户令牌（用于认证）
    private String userToken;
    // 认证状态
    private volatile boolean authenticated = false;
    // 连接信息
    private String connectionInfo;
    // CNC链接
    // 标记机床是否已连接
    private volatile boolean cncConnected = false;
    // 最后活跃时间
    private volatile long lastCncActivity = 0;

    // ==================== 自动换刀相关字段 ====================
    // 精加工G-Code文件（用户上传的原始G-Code）
    private File finishingFile;
    
    // 粗加工G-Code文件
    private File roughingGcodeFile;
    
    // 精加工G-Code文件
    private File finishingGcodeFile;
    
    // 是否正在执行自动换刀流程
    private boolean autoToolChangeInProgress = false;
    
    // 换刀配置
    private ToolChangeConfiguration toolChangeConfig;
    
    // 自动换刀上下文信息（换刀过程中使用）
    private AutoToolChangeContext autoToolChangeContext;
    
    // 刀具配置
    private ToolConfiguration toolConfiguration;

    /**
     * Boxed, so null means no ackLine has been recorded.
     */
    private Integer resumeAckLine;
    /**
     * Defaults to false and changes only through its setter.
     */
    private boolean checkpointCoordinatesRestored;

    /**
     * 读取客户端最近一次发送的 batch.resume 携带的 ackLine。
     */
    public Integer getResumeAckLine() {
        return resumeAckLine;
    }

    public void setResumeAckLine(Integer resumeAckLine) {
        this.resumeAckLine = resumeAckLine;
    }

    public void setCheckpointCoordinatesRestored(boolean checkpointCoordinatesRestored) {
        this.checkpointCoordinatesRestored = checkpointCoordinatesRestored;
    }

    public boolean isCheckpointCoordinatesRestored() {
        return checkpointCoordinatesRestored;
    }
    
    // ==================== 构造函数 ====================
    public ClientSession(Channel channel) {
        // Every other field starts at its declared default; the channel is the only value fixed
        // here.
        this.channel = channel;
    }

    public ClientSession(Channel channel, String clientId) {
        this.channel = channel;
    }
    
    private String generateClientId() {
        return UUID.randomUUID().toString();
    }
    
    // ==================== CNC控制方法 ====================
    /**
     * 更新CNC连接状态
     */
    public void setCncConnected(boolean connected) {
        // Each change of connection state also refreshes lastCncActivity.
        this.cncConnected = connected;
        this.lastCncActivity = System.currentTimeMillis();
        // Clearing control on disconnect means reconnecting does not restore control on its own;
        // setCncControlling(true) has to be called again.
        if (!connected) {
            // 连接断开时清除控制标志
            this.cncControlling = false;
        }
    }
    
    /**
     * 设置CNC控制标志
     */
    public void setCncControlling(boolean controlling) {
        // Like setCncConnected, this refreshes the activity timestamp whichever value is passed.
        this.cncControlling = controlling;
        this.lastCncActivity = System.currentTimeMillis();
    }
    
    /**
     * 检查是否可以控制CNC
     */
    public boolean isCncControlling() {
        // Requires both flags. For example, controlling true while disconnected returns false.
        return cncControlling && cncConnected;
    }
    
    // ==================== 其他方法 ====================
    /**
     * 检查是否已设置半自动模式起始位置
     */
    public boolean hasSemiAutoStartPosition() {
        // Null is the only marker for an unset position.
        return semiAutoStartPosition != null;
    }
    
    /**
     * 清除半自动模式起始位置
     */
    public void clearSemiAutoStartPosition() {
        this.semiAutoStartPosition = null;
    }
    
    /**
     * 使会话失效
     */
    public void invalidate() {
        // Clears only the token and the authenticated flag. User, device, task and file fields
        // keep their values.
        this.userToken = null;
        this.authenticated = false;
    }
    
    // ==================== Getter/Setter 方法 ====================
    
    public Channel getChannel() { return channel; }
    
    // 端口管理
    public void setPort(String port) { this.port = port; }
    public String getPort() { return port; }
    
    public void setSemiAutoStartPosition(Position semiAutoStartPosition) {
        this.semiAutoStartPosition = semiAutoStartPosition;
    }
    public Position getSemiAutoStartPosition() { return semiAutoStartPosition; }

    /**
     * 设置此客户端是否接收详细消息。
     */
    public void setVerboseMessages(boolean verboseMessages) { this.verboseMessages = verboseMessages; }
    /**
     * Defaults to false.
     */
    public boolean isVerboseMessages() { return verboseMessages; }

    public void setCurrentFile(File currentFile) { this.currentFile = currentFile; }
    public File getCurrentFile() { return currentFile; }

    public void setCurrentFileKind(CurrentFileKind currentFileKind) { this.currentFileKind = currentFileKind; }
    /**
     * Set independently of currentFile, so a caller updating one should update the other to keep
     * them matching.
     */
    public CurrentFileKind getCurrentFileKind() { return currentFileKind; }

    public void setActiveFileType(String activeFileType) { this.activeFileType = activeFileType; }
    /**
     * A free-form string, kept separate from the CurrentFileKind enum.
     */
    public String getActiveFileType() { return activeFileType; }

    public void setResumeFile(File resumeFile) { this.resumeFile = resumeFile; }
    /**
     * Kept separate from currentFile.
     */
    public File getResumeFile() { return resumeFile; }

    public void setResumeFileType(String resumeFileType) { this.resumeFileType = resumeFileType; }
    public String getResumeFileType() { return resumeFileType; }

    public void setCurrentBatchId(String currentBatchId) { this.currentBatchId = currentBatchId; }
    public String getCurrentBatchId() { return currentBatchId; }
    public void setMergedBatchId(String mergedBatchId) { this.mergedBatchId = mergedBatchId; }
    /**
     * Separate from currentBatchId, so a merged file can belong to a different batch than the
     * current one.
     */
    public String getMergedBatchId() { return mergedBatchId; }
    public Map<String, BatchGcodeProject> getBatchGcodeProjects() { return batchGcodeProjects; }

    // 雕刻任务管理
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public String getTaskId() { return taskId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceId() { return deviceId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }
    public void setConnectionType(Integer connectionType) { this.connectionType = connectionType; }
    /**
     * Boxed, so null means no connection type has been set.
     */
    public Integer getConnectionType() { return connectionType; }
    
    // 用户认证
    public void setUserToken(String userToken) { this.userToken = userToken; }
    public String getUserToken() { return userToken; }
    public void setAuthenticated(boolean authenticated) { this.authenticated = authenticated; }
    public boolean isAuthenticated() { return authenticated; }
    public void setConnectionInfo(String connectionInfo) { this.connectionInfo = connectionInfo; }
    public String getConnectionInfo() { return connectionInfo; }
    
    // CNC连接管理
    public boolean isCncConnected() { return cncConnected; }
    /**
     * A millisecond wall-clock time, 0 until one of the two CNC setters runs.
     */
    public long getLastCncActivity() { return lastCncActivity; }
    
    // 自动换刀相关
    public void setFinishingFile(File finishingFile) { this.finishingFile = finishingFile; }
    public File getFinishingFile() { return finishingFile; }
    
    public void setRoughingGcodeFile(File roughingGcodeFile) { this.roughingGcodeFile = roughingGcodeFile; }
    public File getRoughingGcodeFile() { return roughingGcodeFile; }
    
    public void setFinishingGcodeFile(File finishingGcodeFile) { this.finishingGcodeFile = finishingGcodeFile; }
    public File getFinishingGcodeFile() { return finishingGcodeFile; }
    
    public void setAutoToolChangeInProgress(boolean autoToolChangeInProgress) { this.autoToolChangeInProgress = autoToolChangeInProgress; }
    /**
     * A plain field, not volatile, unlike the CNC flags.
     */
    public boolean isAutoToolChangeInProgress() { return autoToolChangeInProgress; }
    
    public void setToolChangeConfig(ToolChangeConfiguration toolChangeConfig) { this.toolChangeConfig = toolChangeConfig; }
    public ToolChangeConfiguration getToolChangeConfig() { return toolChangeConfig; }
    
    public void setAutoToolChangeContext(AutoToolChangeContext autoToolChangeContext) { this.autoToolChangeContext = autoToolChangeContext; }
    /**
     * Null outside a tool-change run unless a caller has set it.
     */
    public AutoToolChangeContext getAutoToolChangeContext() { return autoToolChangeContext; }
    
    public void setToolConfiguration(ToolConfiguration toolConfiguration) { this.toolConfiguration = toolConfiguration; }
    /**
     * Kept separately from the tool configuration held inside AutoToolChangeContext; the two
     * fields are not synchronized with each other.
     */
    public ToolConfiguration getToolConfiguration() { return toolConfiguration; }
}
