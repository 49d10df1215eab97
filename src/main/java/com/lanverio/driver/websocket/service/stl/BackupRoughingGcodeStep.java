/*
 * Copies the roughing G-code output into a timestamped file in a gcode_backup folder next to the
 * output directory, creating that folder first. It then hands the file to the client's session and
 * keeps the raw bytes on the Netty channel.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.utils.ClientSessionManager;

import io.netty.util.AttributeKey;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 步骤：备份粗加工 G-code
 * 将粗加工 G-code 保存为独立文件
 */
public class BackupRoughingGcodeStep implements ProcessingStep {
    private static final Logger logger = LoggerFactory.getLogger(BackupRoughingGcodeStep.class);
    
    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // 准备保存目录
        String saveDir = Paths.get(context.getOutputDir()).getParent().toString() + "/gcode_backup";
        // createDirectories succeeds when the folder already exists. BackupFinishingGcodeStep
        // writes to this same folder without creating it, so this step must run first.
        Files.createDirectories(Paths.get(saveDir));
        
        // Finalization progress is reported as 40 once the folder exists, before any bytes are
        // copied.
        context.getProgressManager().updateFinalizationProgress(40);
        
        // 备份粗加工 G-code
        byte[] roughingGcodeBytes = Files.readAllBytes(Paths.get(context.getRoughingOutputPath()));
        // The millisecond timestamp keeps successive backups apart; names that collide within one
        // millisecond overwrite each other through TRUNCATE_EXISTING.
        String roughingSavePath = saveDir + "/roughing_" + System.currentTimeMillis() + ".gcode";
        Path roughingPath = Paths.get(roughingSavePath);
        Files.write(roughingPath, roughingGcodeBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        logger.info("Roughing G-code backup saved: {}", roughingSavePath);
        
        // 保存粗加工文件到 ClientSession
        ClientSession session = ClientSessionManager.getSession(context.getCtx().channel());
        if (session != null) {
            File roughingFile = roughingPath.toFile();
            session.setRoughingGcodeFile(roughingFile);
            logger.info("✅ 已保存粗加工文件到 Session: {}", roughingFile.getName());
        }
        
        // 存储到 Channel 属性
        context.getCtx().channel().attr(AttributeKey.valueOf("roughingGcodeBytes"))
                .set(roughingGcodeBytes);
    }
}
