/*
 * Copies the merged G-code file into the output directory under the source file's base name with a
 * "_merged.gcode" suffix. The step does nothing when no merged path was set on the context.
 */
package com.lanverio.driver.websocket.service.stl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 步骤: 备份合并后的G-code文件
 *
 * <p>将合并后的G-code文件备份到输出目录，文件名为 {原文件名}_merged.gcode</p>
 *
 * <p>实现策略：</p>
 * <ol>
 *   <li>没有合并G-code时跳过备份</li>
 *   <li>复制文件到输出目录</li>
 *   <li>使用REPLACE_EXISTING覆盖同名文件</li>
 * </ol>
 */
public class BackupMergedGcodeStep implements ProcessingStep {

    private static final Logger logger = LoggerFactory.getLogger(BackupMergedGcodeStep.class);

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        String mergedGcodePath = context.getMergedGcodePath();

        // 如果没有合并G-code，跳过备份
        if (mergedGcodePath == null) {
            logger.info("No merged G-code found, skipping backup");
            return;
        }

        logger.info("Starting merged G-code backup");

        // 获取输出目录和文件名
        String outputDir = context.getOutputDir();
        String fileName = context.getFileName();

        // 生成备份文件名：{原文件名}_merged.gcode
        // 移除原文件名的扩展名
        String baseFileName = fileName;
        // Requiring index > 0 keeps a name that starts with a dot, such as ".part", whole.
        // "part.stl" becomes "part" and then "part_merged.gcode".
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0) {
            baseFileName = fileName.substring(0, lastDotIndex);
        }

        // 添加_merged后缀和.gcode扩展名
        String backupFileName = baseFileName + "_merged.gcode";

        // 构建备份路径
        Path backupPath = Paths.get(outputDir, backupFileName);
        logger.debug("Backup path: {}", backupPath);

        // 复制文件（如果已存在则覆盖）
        Path sourcePath = Paths.get(mergedGcodePath);
        // REPLACE_EXISTING means an earlier backup for the same source name is overwritten instead
        // of making the copy fail.
        Files.copy(sourcePath, backupPath, StandardCopyOption.REPLACE_EXISTING);

        logger.info("Merged G-code backed up to: {}", backupPath);

        // 记录备份文件大小
        long fileSize = Files.size(backupPath);
        // The size in KB uses integer division, so 1500 bytes is logged as 1 KB.
        logger.info("Backup file size: {} bytes ({} KB)", fileSize, fileSize / 1024);
    }
}
