/*
 * When auto-leveling is enabled in the tool config, probes the work surface through
 * AutoLevelingCoordinator and writes the probed points to a text file. It then copies the roughing
 * G-code, the finishing G-code and that probe file into a backup folder beside them, and rewrites
 * each G-code file in place with GCodeProcessor height compensation. Finally it trims old backups.
 * A fresh BackupInfo records the copies made in each execute call. On any failure, execute copies
 * those backups back over the G-code files and rethrows the error as ProcessingStepException, so
 * the backup step must always run before any in-place rewrite.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.websocket.utils.GCodeProcessor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理步骤：应用自动调平
 * 
 * <p>功能说明：
 * <ol>
 *   <li>调用 AutoLevelingCoordinator 执行自动调平探测</li>
 *   <li>生成探测点文件（_probe.txt）</li>
 *   <li><strong>备份原始文件到 backup 目录</strong></li>
 *   <li>调用 GCodeProcessor 处理粗加工和精加工 G-code</li>
 *   <li>应用 Bicubic 插值补偿</li>
 *   <li>删除临时文件，只保留 backup 备份</li>
 *   <li>失败时自动从 backup 恢复原始文件</li>
 * </ol>
 * 
 * <p>备份策略：
 * <ul>
 *   <li>备份位置：{G-code所在目录}/backup/</li>
 *   <li>备份命名：{type}_{timestamp}_{filename}</li>
 *   <li>备份内容：原始文件 + 探测点文件</li>
 *   <li>保留策略：保留最近15个备份文件</li>
 * </ul>
 */
public class ApplyAutoLevelingStep implements ProcessingStep{
    private static final Logger logger = LoggerFactory.getLogger(ApplyAutoLevelingStep.class);

    /**
     * The pattern yyyyMMdd_HHmmss has one-second resolution, so two runs in the same second
     * produce equal backup names, and the later copy replaces the earlier one.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
    
    // 备份目录名
    private static final String BACKUP_DIR_NAME = "backup";
    
    // 保留最近几个备份
    private static final int BACKUP_KEEP_COUNT = 5;

    /**
     * Supplied by the caller and used once per execute to produce the probe point list that both
     * G-code files are leveled against.
     */
    private final AutoLevelingCoordinator autoLevelingCoordinator;

    public ApplyAutoLevelingStep(AutoLevelingCoordinator autoLevelingCoordinator) {
        this.autoLevelingCoordinator = autoLevelingCoordinator;
    }

    /**
     * A missing or disabled auto-leveling config, or the absence of any existing G-code file,
     * returns normally without probing or touching files.
     */
    @Override
    public void execute(STLProcessingContext context) throws ProcessingStepException {
        // 检查是否启用自动调平
        if (context.getToolConfig().getAutoLevelingConfig() == null
                || !context.getToolConfig().getAutoLevelingConfig().isEnabled()) {
            logger.info("自动调平未启用，跳过调平处理");
            return;
        }

        logger.info("========== 开始自动调平处理 ==========");

        // 创建备份信息对象
        BackupInfo backupInfo = new BackupInfo();
        
        // Probing, probe file writing, backup and both rewrites all run inside this try, so any
        // failure reaches the restore logic. A failure before backupOriginalFiles leaves
        // backupInfo empty, and nothing is restored.
        try {
            // 8.1 确定使用哪个G-code文件计算中心点
            File gcodeFileForBounds = findGCodeFile(context);
            if (gcodeFileForBounds == null) {
                logger.warn("未找到可用的G-code文件，跳过自动调平");
                return;
            }

            // 8.2 执行自动调平探测，生成探测点数组
            logger.info("执行自动调平探测...");
            // The returned list is passed unchanged to both the roughing and finishing rewrites,
            // so both files get the same compensation surface.
            List<Coordinate> levelingPoints = autoLevelingCoordinator.executeAutoLeveling(
                    context.getCtx(),
                    gcodeFileForBounds,
                    context.getToolConfig());

            logger.info("自动调平点云生成完成，共 {} 个点", levelingPoints.size());

            // 8.3 生成临时probe文件（用于后续处理）
            Path tempProbeFile = generateProbeFile(levelingPoints, context);
            // The file exists at this point so that backupOriginalFiles can copy it.
            // applyLevelingToGcode rewrites and then deletes the same path when it processes the
            // G-code file that this name was derived from.
            logger.info("探测点文件已生成: {}", tempProbeFile);

            // 8.4 【重要】在处理前先备份原始文件
            logger.info("\n========== 备份原始文件 ==========");
            // Must come before the rewrites below, because those overwrite the originals;
            // backupInfo then holds the paths the catch block restores from.
            backupOriginalFiles(context, tempProbeFile, backupInfo);
            logger.info("========== 备份完成 ==========\n");

            // 8.5 处理粗加工G-code文件
            if (context.getRoughingOutputPath() != null) {
                // Roughing is leveled first. A null path or a file that does not exist is skipped
                // without error, and if roughing fails, finishing is never processed.
                Path roughingPath = Paths.get(context.getRoughingOutputPath());
                if (Files.exists(roughingPath)) {
                    logger.info("========== 处理粗加工 G-code ==========");
                    applyLevelingToGcode(roughingPath, levelingPoints, "粗加工");
                    // 原地修改，直接覆盖原文件
                }
            }

            // 8.6 处理精加工G-code文件
            if (context.getFinishingOutputPath() != null) {
                Path finishingPath = Paths.get(context.getFinishingOutputPath());
                if (Files.exists(finishingPath)) {
                    logger.info("========== 处理精加工 G-code ==========");
                    applyLevelingToGcode(finishingPath, levelingPoints, "精加工");
                    // 原地修改，直接覆盖原文件
                }
            }
            
            logger.info("\n========== 自动调平处理完成 ==========");
            logger.info("✓ 原始文件已备份到 backup 目录");
            // Cleanup of old backups runs only after both rewrites succeed, so a failed run never
            // deletes older copies.
            backupInfo.printSummary();
            
            // 8.7 清理旧的备份文件（保留最近15个）
            cleanOldBackups(getBackupDirectory(context));

        } catch (Exception e) {
            // Restore errors are only logged inside tryRestoreBackups, so the exception wrapped
            // below is always the original cause.
            logger.error("自动调平处理失败", e);
            
            // 尝试从备份恢复原始文件
            tryRestoreBackups(context, backupInfo);
            
            throw new ProcessingStepException("自动调平失败: " + e.getMessage(), e, "ApplyAutoLevelingStep", 10);
        }
    }
    
    /**
     * 备份原始文件到 backup 目录
     * 
     * @param context 处理上下文
     * @param probeFile 探测点文件
     * @param backupInfo 备份信息对象
     * @throws IOException 备份失败时抛出异常
     */
    private void backupOriginalFiles(STLProcessingContext context, Path probeFile, BackupInfo backupInfo)
            throws IOException {
        // Taken once per call, so all copies from one run share a timestamp and can be matched by
        // name.
        String timestamp = DATE_FORMAT.format(new Date());

        // 创建备份目录
        Path backupDir = getBackupDirectory(context);
        if (!Files.exists(backupDir)) {
            // createDirectories also creates any missing parent directories.
            Files.createDirectories(backupDir);
            logger.info("创建备份目录: {}", backupDir);
        }

        // 备份粗加工文件
        if (context.getRoughingOutputPath() != null) {
            // Only files that exist are copied and recorded; a skipped file leaves its BackupInfo
            // slot null, and restore then ignores it.
            Path roughingPath = Paths.get(context.getRoughingOutputPath());
            if (Files.exists(roughingPath)) {
                Path backup = backupFile(roughingPath, backupDir, "roughing", timestamp);
                backupInfo.setRoughingBackup(backup);
                logger.info("✓ 备份粗加工: {}", backup.getFileName());
            }
        }

        // 备份精加工文件
        if (context.getFinishingOutputPath() != null) {
            Path finishingPath = Paths.get(context.getFinishingOutputPath());
            if (Files.exists(finishingPath)) {
                Path backup = backupFile(finishingPath, backupDir, "finishing", timestamp);
                backupInfo.setFinishingBackup(backup);
                logger.info("✓ 备份精加工: {}", backup.getFileName());
            }
        }

        // 备份探测点文件
        if (probeFile != null && Files.exists(probeFile)) {
            // The probe copy is recorded for the summary only; tryRestoreBackups never copies it
            // back.
            Path backup = backupFile(probeFile, backupDir, "probe", timestamp);
            backupInfo.setProbeBackup(backup);
            logger.info("✓ 备份探测点: {}", backup.getFileName());
        }
    }
    
    /**
     * 备份单个文件
     */
    private Path backupFile(Path originalFile, Path backupDir, String type, String timestamp) throws IOException {
        String originalFileName = originalFile.getFileName().toString();
        // For type "probe", timestamp T and file part_probe.txt, the name is
        // probe_T_part_probe.txt.
        String backupFileName = String.format("%s_%s_%s", type, timestamp, originalFileName);
        Path backupFile = backupDir.resolve(backupFileName);
        
        // REPLACE_EXISTING lets a same-second rerun overwrite an earlier backup instead of
        // failing.
        Files.copy(originalFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
        return backupFile;
    }
    
    /**
     * 在G-code文件旁生成probe文件（用于后续处理）
     */
    private Path generateProbeFile(List<Coordinate> levelingPoints, STLProcessingContext context) throws IOException {
        // The roughing path is chosen whenever it is non-null, even if that file does not exist.
        // String.replace changes every ".gcode" in the path, so part.gcode becomes part_probe.txt.
        Path probeFile;
        if (context.getRoughingOutputPath() != null) {
            String roughingPath = context.getRoughingOutputPath();
            probeFile = Paths.get(roughingPath.replace(".gcode", "_probe.txt"));
        } else if (context.getFinishingOutputPath() != null) {
            String finishingPath = context.getFinishingOutputPath();
            probeFile = Paths.get(finishingPath.replace(".gcode", "_probe.txt"));
        } else {
            // Thrown only when both output paths are null; execute catches it, finds nothing to
            // restore and wraps it.
            throw new IOException("无法确定探测点文件路径");
        }
        
        writeProbePointsToFile(levelingPoints, probeFile.toString());
        return probeFile;
    }
    
    /**
     * 获取备份目录路径
     */
    private Path getBackupDirectory(STLProcessingContext context) {
        // Uses the parent of the roughing path, else of the finishing path, else the working
        // directory. A bare name such as part.gcode has a null parent, so the directory falls back
        // to ./backup.
        Path basePath;
        if (context.getRoughingOutputPath() != null) {
            basePath = Paths.get(context.getRoughingOutputPath()).getParent();
        } else if (context.getFinishingOutputPath() != null) {
            basePath = Paths.get(context.getFinishingOutputPath()).getParent();
        } else {
            basePath = Paths.get(".");
        }
        
        if (basePath == null) {
            basePath = Paths.get(".");
        }
        return basePath.resolve(BACKUP_DIR_NAME);
    }
    
    /**
     * 尝试从备份恢复文件
     */
    private void tryRestoreBackups(STLProcessingContext context, BackupInfo backupInfo) {
        // Copies back only the G-code files backed up in this run. One try covers both copies, so
        // a failure on roughing skips the finishing restore, and every error is logged and never
        // thrown.
        logger.warn("\n========== 尝试恢复备份文件 ==========");
        try {
            boolean restored = false;
            
            // 恢复粗加工
            if (backupInfo.getRoughingBackup() != null && context.getRoughingOutputPath() != null) {
                Path target = Paths.get(context.getRoughingOutputPath());
                Files.copy(backupInfo.getRoughingBackup(), target, StandardCopyOption.REPLACE_EXISTING);
                logger.info("✓ 恢复粗加工: {}", target.getFileName());
                restored = true;
            }
            
            // 恢复精加工
            if (backupInfo.getFinishingBackup() != null && context.getFinishingOutputPath() != null) {
                Path target = Paths.get(context.getFinishingOutputPath());
                Files.copy(backupInfo.getFinishingBackup(), target, StandardCopyOption.REPLACE_EXISTING);
                logger.info("✓ 恢复精加工: {}", target.getFileName());
                restored = true;
            }
            
            if (restored) {
                logger.info("✓ 备份恢复成功");
            }
        } catch (Exception e) {
            logger.error("恢复备份失败，请手动从 backup 目录恢复", e);
        }
    }
    
    /**
     * 清理旧的备份文件（保留最近N个）
     */
    private void cleanOldBackups(Path backupDir) {
        // Applies to every regular file in the folder regardless of type or run, and
        // subdirectories are ignored. Any error is logged as a warning, so cleanup never fails the
        // step.
        try {
            if (!Files.exists(backupDir)) {
                return;
            }
            
            // 获取备份目录中的所有文件，按修改时间从新到旧排序
            List<Path> backupFiles = Files.list(backupDir)
                .filter(path -> Files.isRegularFile(path))
                .sorted((f1, f2) -> {
                    // Sorts newest first. A file whose time cannot be read compares equal, so its
                    // position in the order is not guaranteed.
                    try {
                        return Files.getLastModifiedTime(f2).compareTo(Files.getLastModifiedTime(f1));
                    } catch (IOException e) {
                        return 0;
                    }
                })
                .toList();
            
            // 删除超出保留数量的文件
            if (backupFiles.size() > BACKUP_KEEP_COUNT * 3) { // 共保留最新的15个文件
                // Keeps the first 15 (5 × 3) files. For example, with 18 files, indices 15 to 17
                // are deleted, giving a count of 3. A failed delete ends the loop and falls to the
                // outer catch.
                int deleteCount = 0;
                for (int i = BACKUP_KEEP_COUNT * 3; i < backupFiles.size(); i++) {
                    Files.delete(backupFiles.get(i));
                    deleteCount++;
                }
                if (deleteCount > 0) {
                    logger.info("清理了 {} 个旧备份文件", deleteCount);
                }
            }
        } catch (Exception e) {
            logger.warn("清理旧备份失败", e);
        }
    }

    /**
     * 备份信息类
     */
    private static class BackupInfo {
        /**
         * Each field stays null unless that file was actually copied in this run.
         */
        private Path roughingBackup;
        private Path finishingBackup;
        private Path probeBackup;
        
        public void printSummary() {
            logger.info("备份文件列表:");
            if (roughingBackup != null) {
                logger.info("  - 粗加工: {}", roughingBackup.getFileName());
            }
            if (finishingBackup != null) {
                logger.info("  - 精加工: {}", finishingBackup.getFileName());
            }
            if (probeBackup != null) {
                logger.info("  - 探测点: {}", probeBackup.getFileName());
            }
        }
        
        public Path getRoughingBackup() { return roughingBackup; }
        public void setRoughingBackup(Path roughingBackup) { this.roughingBackup = roughingBackup; }
        public Path getFinishingBackup() { return finishingBackup; }
        public void setFinishingBackup(Path finishingBackup) { this.finishingBackup = finishingBackup; }
        public Path getProbeBackup() { return probeBackup; }
        public void setProbeBackup(Path probeBackup) { this.probeBackup = probeBackup; }
    }

    /**
     * 查找G-code文件
     */
    private File findGCodeFile(STLProcessingContext context) {
        // 优先使用粗加工文件
        if (context.getRoughingOutputPath() != null) {
            // Prefers an existing roughing file and falls back to an existing finishing file. The
            // result is null only when neither exists on disk.
            File roughingFile = new File(context.getRoughingOutputPath());
            if (roughingFile.exists()) {
                return roughingFile;
            }
        }

        // 如果没有粗加工文件，使用精加工文件
        if (context.getFinishingOutputPath() != null) {
            File finishingFile = new File(context.getFinishingOutputPath());
            if (finishingFile.exists()) {
                return finishingFile;
            }
        }

        return null;
    }

    /**
     * 对单个G-code文件应用自动调平
     *
     * @param gcodePath G-code文件路径
     * @param levelingPoints 自动调平点数组
     * @param gcodeType 文件类型（粗加工/精加工）
     * @throws Exception 处理失败时抛出异常
     */
    private void applyLevelingToGcode(Path gcodePath, List<Coordinate> levelingPoints, String gcodeType)
            throws Exception {

        // Restores the G-code, levels it through GCodeProcessor, writes the result to a separate
        // file and copies that file over the original. The three helper files exist only for the
        // length of this call.
        logger.info("开始处理 {} G-code: {}", gcodeType, gcodePath.getFileName());

        // 构建文件路径
        String inputFile = gcodePath.toString();
        // For part.gcode, the helper files are part_restored.gcode, part_probe.txt and
        // part_leveled.gcode, all in the same directory.
        String restoredFile = inputFile.replace(".gcode", "_restored.gcode");
        String probeFile = inputFile.replace(".gcode", "_probe.txt");
        String outputFile = inputFile.replace(".gcode", "_leveled.gcode");

        try {
            // 步骤1：生成探测点文件（基于 AutoLevelingCoordinator 生成的点云）
            logger.info("【步骤1】生成探测点文件");
            // The points are written as text and read back with parseProbeData, so the grid is
            // built from the three-decimal values in the file. This may overwrite the probe file
            // that execute wrote earlier.
            writeProbePointsToFile(levelingPoints, probeFile);
            logger.info("✓ 探测点文件已生成");

            // 步骤2：还原G-code
            logger.info("【步骤2】还原G-code");
            List<String> restoredLines = GCodeProcessor.restoreGCode(inputFile);
            writeLinesToFile(restoredLines, restoredFile);
            logger.info("✓ 还原完成，行数: {}", restoredLines.size());

            // 步骤3：解析探测点数据
            logger.info("【步骤3】读取探测点数据");
            List<GCodeProcessor.Point3D> probePoints = GCodeProcessor.parseProbeData(probeFile);
            logger.info("✓ 读取完成: {} 个探测点", probePoints.size());

            // 步骤4：创建探测点网格
            logger.info("【步骤4】创建探测网格");
            GCodeProcessor.ProbeGrid grid = new GCodeProcessor.ProbeGrid(probePoints);

            // 步骤5：解析G-code命令
            logger.info("【步骤5】解析G-code命令");
            // Commands are parsed from the restored copy, not from the original file.
            List<GCodeProcessor.GCodeCommand> commands = GCodeProcessor.parseGCode(restoredFile);
            logger.info("✓ 解析完成: {} 条命令", commands.size());

            // 步骤6：自动细分长线段
            logger.info("【步骤6】自动细分长线段");
            // Leveling is then applied to the subdivided list, not the parsed one.
            List<GCodeProcessor.GCodeCommand> subdividedCommands = GCodeProcessor.subdivideSegments(commands);

            // 步骤7：应用Bicubic插值调平
            logger.info("【步骤7】应用 Bicubic 插值补偿（Python逻辑）");
            List<GCodeProcessor.GCodeCommand> leveledCommands = GCodeProcessor.applyAutoLeveling(subdividedCommands,
                    grid);

            // 步骤8：写入输出文件
            logger.info("【步骤8】写入输出文件");
            GCodeProcessor.writeGCode(leveledCommands, outputFile);

            // 打印统计信息
            GCodeProcessor.printStatistics(commands, leveledCommands, grid);
            
            // 步骤10：原地修改，直接覆盖原文件
            logger.info("【步骤10】替换原文件");
            // The original is overwritten only after the leveled file has been fully written. If
            // this copy throws, the exception is rethrown and execute restores from backup.
            Files.copy(Paths.get(outputFile), gcodePath, StandardCopyOption.REPLACE_EXISTING);
            
            logger.info("✓ {} G-code 调平完成，已覆盖原文件\n", gcodeType);

        } catch (Exception e) {
            logger.error("{} G-code 调平失败", gcodeType, e);
            // The finally block below still runs, so the helper files are removed on failure too.
            throw e;
        } finally {
            // 删除临时文件：还原文件、探测点文件和调平输出文件
            cleanupTempFiles(restoredFile, probeFile, outputFile);
        }
    }

    /**
     * 将探测点写入文件（Python 格式）
     *
     * <p>格式：(x, y, z) 每行一个点，保留三位小数
     *
     * @param points 探测点列表
     * @param probeFile 探测点文件路径
     * @throws IOException 文件写入异常
     */
    private void writeProbePointsToFile(List<Coordinate> points, String probeFile) throws IOException {
        // Each point becomes one line. For example, x=1.23456, y=2 and a missing Z are written as
        // (1.235, 2.000, 0.000), and a warning is logged.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(probeFile))) {
            for (Coordinate coord : points) {
                // 提取坐标值
                double x = coord.getX();
                double y = coord.getY();
                double z = getZFromCoordinate(coord);

                // 按 Python 格式写入: (x, y, z)
                writer.write(String.format("(%.3f, %.3f, %.3f)", x, y, z));
                writer.newLine();
            }
        }
        logger.debug("已写入 {} 个探测点到文件: {}", points.size(), probeFile);
    }

    /**
     * 从 Coordinate 中提取 Z 值
     */
    private double getZFromCoordinate(Coordinate coord) {
        // A JTS Coordinate built without Z holds NaN there, which is why NaN marks the missing
        // value.
        if (!Double.isNaN(coord.getZ())) {
            return coord.getZ();
        }
        // 如果没有 Z 坐标，记录警告并使用默认值
        logger.warn("探测点缺少 Z 值: ({}, {}), 使用默认值 0", coord.getX(), coord.getY());
        return 0.0;
    }

    /**
     * 将行列表写入文件
     *
     * @param lines 行列表
     * @param filePath 文件路径
     * @throws IOException 文件写入异常
     */
    private void writeLinesToFile(List<String> lines, String filePath) throws IOException {
        // newLine writes the platform line separator, so the restored file's line endings follow
        // the host system.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        }
    }

    /**
     * 清理临时文件
     *
     * @param files 文件路径列表
     */
    private void cleanupTempFiles(String... files) {
        // Paths that do not exist are skipped. A failed delete is logged, and the loop moves on to
        // the remaining files.
        for (String file : files) {
            try {
                Path path = Paths.get(file);
                if (Files.exists(path)) {
                    Files.delete(path);
                    logger.debug("已删除临时文件: {}", file);
                }
            } catch (Exception e) {
                logger.warn("删除临时文件失败: {}", file, e);
                // 不影响主流程，继续
            }
        }
    }

    /**
     * Matches the step name passed to ProcessingStepException in execute.
     */
    public String getName() {
        return "ApplyAutoLevelingStep";
    }
}
