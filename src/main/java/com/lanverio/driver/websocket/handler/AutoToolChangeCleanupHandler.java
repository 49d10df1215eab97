/*
 * Runs the closing sequence of an automatic tool change once finishing has ended: it raises Z in
 * machine coordinates, moves to the configured finishing-tool position, streams a tool-removal
 * program bundled as a classpath resource, then homes. Each step is sent through
 * IBackendAPI.executeOnBatch, and the code then blocks on the shared CommandPositionTracker until
 * that step's last command completes, so no two steps overlap. performCleanup sets the order and
 * calls executeRemoveToolGcode for the third step. The session's tool-change state is cleared only
 * after homing returns.
 */
package com.lanverio.driver.websocket.handler;

import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.ToolChangeConfiguration;
import com.lanverio.core.uitils.CommandPositionTracker;
import com.lanverio.driver.websocket.model.ClientSession;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动换刀清理处理器
 * 负责执行自动换刀流程的最后阶段清理操作
 */
public class AutoToolChangeCleanupHandler {
    
    private static final Logger logger = LoggerFactory.getLogger(AutoToolChangeCleanupHandler.class);
    
    private final IBackendAPI backendAPI;
    /**
     * Taken from the CommandPositionTracker singleton; executeRemoveToolGcode fetches the same
     * singleton directly instead of using this field.
     */
    private final CommandPositionTracker positionTracker;
    
    public AutoToolChangeCleanupHandler(IBackendAPI backendAPI) {
        this.backendAPI = backendAPI;
        this.positionTracker = CommandPositionTracker.getInstance();
    }
    
    /**
     * 执行完整的清理操作
     * 
     * @param session 客户端会话
     */
    public void performCleanup(ClientSession session) {
        try {
            logger.info("开始执行自动换刀清理操作");
            
            // A missing configuration ends the call before any motion and leaves the session's
            // in-progress flag set as it was.
            ToolChangeConfiguration config = session.getToolChangeConfig();
            if (config == null) {
                logger.error("Tool change configuration not found");
                return;
            }
            
            // 创建统一的指令持有者
            Object commandHolder = new Object();
            
            // Step 1: Z轴提升到安全高度
            logger.info("Step 1: Lifting Z to safe height");
            // G53 makes Z0 a machine-coordinate target, so the lift does not depend on the active
            // work offset. Every instruction in one cleanup shares the same holder object.
            GCodeInstruction liftCmd = new GCodeInstruction("G53 G0 Z0", commandHolder);
            backendAPI.executeOnBatch(Arrays.asList(liftCmd));
            // 同步等待
            positionTracker.waitForPositionAtCommandCompletion(liftCmd.getId());
            
            // Step 2: 移动到3号位（finishing_tool_position）
            logger.info("Step 2: Moving to finishing tool position (3号位)");
            // Coordinates are written with three decimals; for example X=120.5 and Y=-3 give "G53
            // G0 X120.500 Y-3.000".
            GCodeInstruction moveToFinishCmd = new GCodeInstruction(
                String.format("G53 G0 X%.3f Y%.3f",
                    config.getFinishingToolPosition().getX(),
                    config.getFinishingToolPosition().getY()), 
                commandHolder
            );
            backendAPI.executeOnBatch(Arrays.asList(moveToFinishCmd));
            // 同步等待
            positionTracker.waitForPositionAtCommandCompletion(moveToFinishCmd.getId());
            
            // Step 3: 加载拆刀代码
            logger.info("Step 3: Removing finishing tool");
            // An exception from the removal program reaches the catch below, so homing is skipped
            // and the session state is not cleared.
            executeRemoveToolGcode();
            // executeRemoveToolGcode 内部已经同步等待完成
            
            // Step 4: Home定位
            logger.info("Step 4: Homing");
            // $H is the GRBL homing command. It is sent only after the removal program's last line
            // has completed.
            GCodeInstruction homeCmd = new GCodeInstruction("$H", commandHolder);
            backendAPI.executeOnBatch(Arrays.asList(homeCmd));
            // 同步等待
            positionTracker.waitForPositionAtCommandCompletion(homeCmd.getId());
            
            logger.info("========== 自动换刀清理完成 ==========");
            
            // 清除流程状态
            session.setAutoToolChangeInProgress(false);
            // The config is dropped together with the in-progress flag, and only after all four
            // steps have returned without an exception.
            session.setToolChangeConfig(null);
            
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller carries on as if cleanup had
            // returned.
            logger.error("自动换刀清理失败", e);
        }
    }
    
    /**
     * 执行拆刀代码
     * 
     * @throws Exception 执行异常
     */
    private void executeRemoveToolGcode() throws Exception {
        // 加载拆刀代码文件
        String gcodePath = "251124老装置小夹具3018拆刀代码.tap";
        
        // Reads the named resource as UTF-8, turns each meaningful line into an instruction, sends
        // them all as one batch and waits for the last one to finish.
        try {
            // 从resources加载G代码
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream(gcodePath);
            if (inputStream == null) {
                throw new Exception("Remove tool gcode template not found: " + gcodePath);
            }
            
            String gcode = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            inputStream.close();
            
            // 解析G代码为指令列表
            Object commandHolder = new Object();
            List<GCodeInstruction> instructions = new ArrayList<>();
            
            // Splitting on \n still handles CRLF files, because trim removes the trailing \r from
            // each line.
            String[] lines = gcode.split("\n");
            for (String line : lines) {
                // Only blank lines and lines starting with ';' are dropped. Any other text,
                // including parenthesised comments, is sent as written.
                String trimmed = line.trim();
                // 跳过空行和注释行
                if (trimmed.isEmpty() || trimmed.startsWith(";")) {
                    continue;
                }
                instructions.add(new GCodeInstruction(trimmed, commandHolder));
            }
            
            // 批量执行G代码指令
            logger.info("Sending {} remove tool instructions", instructions.size());
            backendAPI.executeOnBatch(instructions);
            
            // 等待最后一条指令执行完成
            if (!instructions.isEmpty()) {
                // Only the last instruction's completion is awaited. An empty resource sends an
                // empty batch and returns without waiting.
                GCodeInstruction lastCmd = instructions.get(instructions.size() - 1);
                CommandPositionTracker.getInstance().waitForPositionAtCommandCompletion(lastCmd.getId());
            }
            
            logger.info("Remove tool gcode executed successfully");
            
        } catch (Exception e) {
            logger.error("Failed to execute remove tool gcode", e);
            // Rethrown after logging so that performCleanup stops before homing.
            throw e;
        }
    }
}
