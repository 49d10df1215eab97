/*
 * Copies the finishing G-code output into a timestamped file in a gcode_backup folder next to the
 * output directory. It then hands that file to the client's session and keeps the raw bytes on the
 * Netty channel.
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
 * 步骤：备份精加工 G-code
 * 将精加工 G-code 保存为独立文件
 */
public class BackupFinishingGcodeStep implements ProcessingStep {
    private static final Logger logger = LoggerFactory.getLogger(BackupFinishingGcodeStep.class);
    
    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // 准备保存目录
        String saveDir = Paths.get(context.getOutputDir()).getParent().toString() + "/gcode_backup";
        
        // 备份精加工 G-code
        byte[] finishingGcodeBytes = Files.readAllBytes(Paths.get(context.getFinishingOutputPath()));
        // The name uses the current millisecond, so two backups in the same millisecond share a
        // name, and TRUNCATE_EXISTING lets the later one overwrite the earlier.
        String finishingSavePath = saveDir + "/finishing_" + System.currentTimeMillis() + ".gcode";
        Path finishingPath = Paths.get(finishingSavePath);
        Files.write(finishingPath, finishingGcodeBytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        logger.info("Finishing G-code backup saved: {}", finishingSavePath);
        
        // 保存精加工文件到 ClientSession
        ClientSession session = ClientSessionManager.getSession(context.getCtx().channel());
        // Without a session the file is still written and the channel attribute is still set; only
        // the session link is skipped.
        if (session != null) {
            File finishingFile = finishingPath.toFile();
            session.setFinishingGcodeFile(finishingFile);
            logger.info("✅ 已保存精加工文件到 Session: {}", finishingFile.getName());
        }
        
        // 存储到 Channel 属性
        context.getCtx().channel().attr(AttributeKey.valueOf("finishingGcodeBytes"))
                .set(finishingGcodeBytes);
    }
}
