package com.lanverio.driver.websocket.strategy;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;
import com.lanverio.driver.websocket.model.ConnectionResult;

import java.io.File;
import java.util.List;

/**
 * 设备控制策略接口，定义所有设备类型都需要支持的基本操作
 */
public interface IDeviceControlStrategy {

    // ==========  连接控制和状态方法  ========== 
    /**
     * 根据连接类型连接设备
     * @param connectionData 连接参数
     * @param trackId 调用方传入的标识
     * @return 连接结果，包含是否成功、错误信息和连接信息
     */
    ConnectionResult connect(JsonNode connectionData, String trackId) throws Exception;
    
    /**
     * 断开设备连接
     * @throws Exception 断开连接时可能抛出的异常
     */
    void disconnect() throws Exception;
    
    /**
     * 验证连接参数是否有效
     * @param connectionData 连接参数
     * @return 验证结果，true表示参数有效，false表示无效
     */
    boolean validateConnectionParams(JsonNode connectionData);

    /**
     * 检查设备是否已连接
     * @return 连接状态，true表示已连接，false表示未连接
     */
    boolean isConnected();

    // ==========  驱动设备控制方法  ========== 
    /**
     * 手动调整位置
     * @param x X轴移动量
     * @param y Y轴移动量
     * @param z Z轴移动量
     * @param feedRate 移动速度
     * @param unit 单位（英寸/毫米）
     * @throws Exception 调整位置时可能抛出的异常
     */
    void adjustManualLocation(double x, double y, double z, double feedRate, UnitUtils.Units unit) throws Exception;

    /**
     * 实时控制器 直接jog到某个位置
     */
    void jogToPosition(double x, double y, int feedRate) throws Exception;

    /**
     * 执行homing循环，重新归位基准
     * @return 归位指令，可能为null
     */
    GCodeInstruction performHomingCycle() throws Exception;

    /**
     * 解锁设备
     * @throws Exception 解锁设备时可能抛出的异常
     */
    void performUnLock() throws Exception;

    /**
     * 暂停设备
     * @throws Exception 暂停设备时可能抛出的异常
     */
    void performHold() throws Exception;

    /**
     * 恢复暂停的设备
     * @throws Exception 恢复设备时可能抛出的异常
     */
    void performResume() throws Exception;

    /**
     * 处理设备恢复操作
     * 恢复执行已暂停的G代码命令
     */
    void handleRecover();

    /**
     * 重置X和Y轴零点 设置X和Y轴零点
     * @throws Exception 重置时可能抛出的异常
     */
    void resetZero() throws Exception;

    /**
     * 重置Z轴零点
     * @throws Exception 重置时可能抛出的异常
     */
    void resetZeroForZ() throws Exception;

    /**
     * 刀具调整
     * @param depth 探测深度
     * @param feedRate 进给速率
     * @param thickness 材料厚度或耗材厚度
     * @throws Exception 刀具调整时可能抛出的异常
     */
    void adjustedTool(double depth, double feedRate, double thickness) throws Exception;

    /**
     * 执行探边操作
     * @param x 起始位置X坐标
     * @param y 起始位置Y坐标
     * @param z 探边层高
     * @throws Exception 探边器操作时可能抛出的异常
     */
    void executeProbeTest(int x, int y, int z) throws Exception;



    /**
     * 发送点激光开关指令
     * @throws Exception
     */
    void sendSpindleCommand() throws Exception;

    /**
     * 发送关激光开关指令
     * @throws Exception
     */
    void sendUnSpindleCommand() throws Exception;

    /**
     * 发送GCode命令
     * @param command 要发送的G代码命令
     * @throws Exception 发送命令时可能抛出的异常
     */
    void sendGcodeCommand(String command) throws Exception;

    /**
     * 发送GCode指令列表
     * @param gcodeList 要发送的G代码指令列表
     * @throws Exception 发送指令列表时可能抛出的异常
     */
    void sendInstructions(List<String> gcodeList) throws Exception;


    /**
     * 设置激光模式
     * @param command
     * @throws Exception
     */
    void setLaserMode(String command) throws Exception;


    /**
     * 设置RGB灯
     * @throws Exception
     */
    void setRGBLight(boolean startAngle) throws Exception;

    /**
     * 修改光颜色
     * @param hexValue 颜色值
     * @throws Exception
     */
    void handleChangeLightColor(String hexValue) throws Exception;

    /**
     * 手动控制
     * @param instructions
     * @throws Exception
     */
    void executeOnBatch(List<GCodeInstruction> instructions) throws Exception;


    // ==========  文件控制接口  ========== 
    /**
     * 获取所有串口名称，这个只限于本地端口
     * @return 串口名称列表
     * @throws Exception 获取串口名称时可能抛出的异常
     */
    List<String> getPortNames() throws Exception;

    /**
     * 获取当前位置
     * @return 当前位置信息
     * @throws Exception 获取位置信息时可能抛出的异常
     */
    Position getCurrentPosition() throws Exception;

    /**
     * 处理雕刻
     * @param selectedFile 要雕刻的文件
     * @throws Exception 雕刻过程中可能抛出的异常
     */
    void handleCarve(File selectedFile) throws Exception;

    /**
     * 处理取消雕刻
     * @throws Exception 取消雕刻时可能抛出的异常
     */
    void handleCancel() throws Exception;

    /**
     * 执行外框操作
     * @param gcodeCommands 外框的G代码指令列表
     */
    void handleFrame(List<String> gcodeCommands);

    /**
     * 暂停操作
     * @throws Exception 暂停操作时可能抛出的异常
     */
    void handlePause() throws Exception;

    /**
     * 恢复操作
     * @throws Exception 恢复操作时可能抛出的异常
     */
    void handleResume() throws Exception;
}
