package com.lanverio.driver.websocket.test;

import com.lanverio.core.enums.MessageType;
import com.lanverio.core.model.ControllerStatus;

/**
 * CNC事件监听接口
 */
public interface CNCEventListener {

    /**
     * The result is a boxed Boolean, so implementations must check it for null before unboxing.
     */
    void onFileStreamComplete(Boolean result, String filename);

    void onFileStreamError(String error);

    void onCommandSent(String command);

    /**
     * 命令执行完成
     *
     * @param command  命令内容
     * @param response 响应内容
     */
    void onCommandComplete(String command, String response);

    /**
     * 命令错误
     *
     * @param command 命令内容
     * @param error   错误信息
     */
    void onCommandError(String command, String error);

    /**
     * 机器状态变化
     *
     * @param state     新状态
     * @param statusStr 状态字符串
     */
    void onMachineStateChanged(ControllerStatus state, String statusStr);

    /**
     * 收到响应
     *
     * @param type     消息类型
     * @param response 响应内容
     */
    void onResponse(MessageType type, String response);

    /**
     * 收到机器配置响应
     *
     * @param response 配置响应内容
     */
    void onMachineConfigResponse(String response);

    /**
     * 连接丢失
     *
     * @param reason 丢失原因
     */
    void onConnectionLost(String reason);

}
