package com.lanverio.driver.websocket.test;

import com.lanverio.core.enums.ControllerState;

import java.util.List;
import java.util.function.Consumer;

/**
 * Contract for a CNC link that streams loaded G-code lines and sends manual commands. Callbacks
 * and listeners report responses, per-line progress, completion and errors.
 */
public interface CNCController {

    // ================= 生命周期 / 连接管理 =================
    boolean connect(String host, int port);

    void disconnect();

    boolean isConnected();

    // ================= 文件流式发送（主业务） =================
    /**
     * 加载待发送的 G-code 行
     *
     * @param lines G-code 行
     */
    void loadGCode(List<String> lines);

    void startExecution();

    void pauseExecution();

    void resumeExecution();

    /**
     * 停止当前流式发送
     */
    void stopExecution();

    /**
     * 是否正在流式发送
     */
    boolean isRunning();

    /**
     * 是否暂停
     */
    boolean isPaused();

    // ================= 实时手动指令 =================
    void sendCommand(String command);

    void sendCommand(byte command);

    // ================= 响应回调 =================
    void setResponseCallback(Consumer<String> callback);

    /**
     * GCodeSender treats the Integer as a table row index and sets the progress bar to index + 1.
     */
    void setLineExecutedCallback(Consumer<Integer> callback);

    void setExecutionCompletedCallback(Runnable callback);

    void setErrorCallback(Consumer<String> callback);

    // ================= 监听器 =================

    /**
     * 添加 CNC 事件监听器
     *
     * @param listener 监听器
     */
    void addEventListener(CNCEventListener listener);

    /**
     * 移除 CNC 事件监听器
     *
     * @param listener 监听器
     */
    void removeEventListener(CNCEventListener listener);

    // ========= 进度 =========

    long getNumRows();             // 本次文件总有效行数

    long getNumSentRows();            // 已发送完成行数

    long getNumRemainingRows();       // 剩余未发送行数

    long getNumCompletedRows();       // 已完成执行行数

    double progress();     // 发送进度

    long getSendDuration();     // 已发送耗时

    long getSendRemainingDuration();     // 预计剩余耗时

    String getFilename();          // 当前发送文件名

    // ================= 状态查询 =================
    ControllerState getMachineState();

    void queryMachineState();
}
