package com.lanverio.driver.websocket.test2;

import java.util.List;

/**
 * Callbacks for a G-code run: one each for connection change, load, overall state change, progress
 * step, per-line status change, server response and log message.
 */
public interface GCodeExecutionListener {
    /**
     * 连接状态变化时调用
     */
    void onConnectionChanged(boolean connected);
    
    /**
     * G代码加载完成时调用
     * @param lines 加载的G代码行
     * @param totalLines 总行数
     */
    void onGCodeLoaded(List<String> lines, int totalLines);
    
    /**
     * 执行状态变化时调用
     */
    void onExecutionStateChanged(ExecutionState state);
    
    /**
     * 执行进度更新时调用
     * @param currentLine 当前执行的行号
     * @param totalLines 总行数
     */
    void onProgressUpdated(int currentLine, int totalLines);
    
    /**
     * 行状态更新时调用
     * @param lineIndex 行号
     * @param line 行内容
     * @param status 行状态
     */
    void onLineStatusUpdated(int lineIndex, String line, LineStatus status);
    
    /**
     * 收到服务器响应时调用
     * @param lineIndex 行号
     * @param response 响应内容
     */
    void onResponseReceived(int lineIndex, String response);
    
    /**
     * 日志消息更新时调用
     * @param message 日志消息
     * @param level 日志级别
     */
    void onLogMessage(String message, LogLevel level);
    
    /**
     * 执行状态枚举
     */
    enum ExecutionState {
        IDLE,       // 空闲
        RUNNING,    // 运行中
        PAUSED,     // 暂停
        COMPLETED,  // 完成
        ERROR       // 错误
    }
    
    /**
     * 行状态枚举
     */
    enum LineStatus {
        WAITING,    // 等待中
        SENDING,    // 发送中
        COMPLETED,  // 完成
        WARNING,    // 警告
        ERROR       // 错误
    }
    
    /**
     * 日志级别枚举
     */
    enum LogLevel {
        /**
         * This order is INFO, WARNING, ERROR, DEBUG, so comparing ordinal() values does not rank
         * severity.
         */
        INFO,
        WARNING,
        ERROR,
        DEBUG
    }
}
