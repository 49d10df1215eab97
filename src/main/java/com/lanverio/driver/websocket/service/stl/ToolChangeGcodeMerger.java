/*
 * Combines roughing and finishing G-code text with a generated tool-change block into one program
 * string. mergeGcodesWithCalculatedPositions writes units and mode setup, the cleaned roughing
 * code, a tool change without probing, a machine-coordinate move to a computed finishing start
 * with G92 zeroing, the cleaned finishing code and end codes. mergeGcodes instead inserts
 * generateToolChangeSequence, which homes, probes and leaves a literal placeholder line. Both
 * routes clean input through prepareRoughingGcode and prepareFinishingGcode. The tool-change
 * builders fetch removal and installation G-code through loadGcodeTemplate, which caches text per
 * path in an instance map, so repeated merges on one instance read each template file only once.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.core.model.Position;
import com.lanverio.core.model.ToolChangeConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 换刀G代码合并服务
 * 将粗加工G代码、换刀序列、精加工G代码合并成一个完整的加工程序
 *
 * Template Management:
 * - Template loading priority:
 *   1. Classpath resources
 *   2. Path as given
 *   3. Current directory
 *   4. Resources directory (./resources/)
 * - Templates are cached after first load
 */
public class ToolChangeGcodeMerger {

    private static final Logger logger = LoggerFactory.getLogger(ToolChangeGcodeMerger.class);

    // Template cache to avoid repeated file I/O
    private final Map<String, String> templateCache = new HashMap<>();

    /**
     * Merge G-codes with calculated positions
     * All coordinates and positions are pre-calculated in preparation phase
     *
     * @param roughingGcode Original roughing G-code
     * @param finishingGcode Original finishing G-code
     * @param startPos Start position (X, Y, Z)
     * @param zRoughZero Roughing Z zero height
     * @param zFinishZero Finishing Z zero height
     * @param roughProbeZ Roughing probe Z position
     * @param finishProbeZ Finishing probe Z position
     * @param config Tool change configuration
     * @return Merged G-code with all positions pre-calculated
     */
    public String mergeGcodesWithCalculatedPositions(
            String roughingGcode,
            String finishingGcode,
            Position startPos,
            double zRoughZero,
            double zFinishZero,
            double roughProbeZ,
            double finishProbeZ,
            ToolChangeConfiguration config) {

        logger.info("Starting G-code merge with calculated positions");
        // startPos getters are called here, so a null startPos throws before any G-code is built.
        logger.info("Start position: X={}, Y={}, Z={}", startPos.getX(), startPos.getY(), startPos.getZ());
        logger.info("Roughing Z zero: {}", zRoughZero);
        logger.info("Finishing Z zero: {}", zFinishZero);

        // Sections are appended in the order the machine will run them, so the position of each
        // append is the program order.
        StringBuilder merged = new StringBuilder();

        // Header
        merged.append("; ========================================\n");
        merged.append("; Auto Tool Change G-Code\n");
        merged.append("; All coordinates calculated and ready\n");
        merged.append("; No placeholders, no pauses\n");
        // The timestamp makes two calls with identical inputs return different text, which matters
        // for any comparison of outputs.
        merged.append("; Generated: ").append(LocalDateTime.now()).append("\n");
        merged.append("; ========================================\n\n");

        // === INITIALIZATION: Set units and modes ===
        merged.append("; === INITIALIZATION ===\n");
        merged.append("G21\n");      // mm
        merged.append("G90\n");      // absolute positioning
        merged.append("\n");

        // === ROUGHING ===
        merged.append("; === ROUGHING START ===\n");
        merged.append("; Note: Work coordinate system already set in preparation phase\n");
        // This line is only a comment in the output; its Z is zRoughZero, not startPos Z, and
        // nothing in the roughing section moves to this position.
        merged.append(String.format("; Machine start position: X%.3f Y%.3f Z%.3f\n", startPos.getX(), startPos.getY(), zRoughZero));
        merged.append("; Current position should be at work zero (0, 0, 0)\n\n");

        merged.append("; === ROUGHING (Work Coordinates) ===\n");
        // A null or empty roughing input yields an empty string, so the section can consist of its
        // header alone.
        String roughingPart = prepareRoughingGcode(roughingGcode);
        merged.append(roughingPart);
        merged.append("\n");

        // === TOOL CHANGE ===
        merged.append("; === TOOL CHANGE ===\n");

        // Generate simple tool change sequence (no probing)
        String toolChangeSeq = generateSimpleToolChangeSequence(config);
        // If a template cannot be loaded, the RuntimeException from the sequence builder leaves
        // this method and no partial program is returned.
        merged.append(toolChangeSeq);
        merged.append("\n");

        // === MOVE TO FINISHING START POSITION ===
        merged.append("; === MOVE TO FINISHING START POSITION ===\n");

        // Calculate finishing start Z
        double heightDiff = config.getProbeBlockThickness() - config.getWorkpieceThickness();
        // Example: probe block 20 mm and workpiece 15 mm give heightDiff 5; with finishProbeZ -40
        // the finishing start is machine Z -45, that is, 5 mm lower than the probe contact.
        double finishStartZ = finishProbeZ - heightDiff;

        merged.append(String.format("; Calculated finishing start Z: finishProbeZ(%.3f) - heightDiff(%.3f) = %.3f\n",
            finishProbeZ, heightDiff, finishStartZ));
        merged.append(String.format("; Machine coordinates: X%.3f Y%.3f Z%.3f\n",
            startPos.getX(), startPos.getY(), finishStartZ));

        // X and Y are moved first and Z second, so the tool travels at its current height and only
        // then descends over the start point; G53 makes both moves machine-absolute, whatever work
        // offset is active.
        merged.append(String.format("G53 G0 X%.3f Y%.3f\n", startPos.getX(), startPos.getY()));
        merged.append(String.format("G53 G0 Z%.3f\n", finishStartZ));
        // G92 declares the current machine position as work 0,0,0, so the finishing program's
        // coordinates are measured from the computed start point.
        merged.append("G92 X0 Y0 Z0\n");  // Set work zero for finishing
        merged.append("; Work coordinate system set for finishing\n\n");

        // === FINISHING ===
        merged.append("; === FINISHING (Work Coordinates) ===\n");
        // The finishing part already ends with its own stop and program-end lines from
        // prepareFinishingGcode.
        String finishingPart = prepareFinishingGcode(finishingGcode);
        merged.append(finishingPart);
        merged.append("\n");

        // === END ===
        merged.append("; === END ===\n");
        merged.append("M5\n");
        merged.append("M30\n");

        logger.info("G-code merge completed, total length: {} characters", merged.length());

        return merged.toString();
    }

    /**
     * Generate simple tool change sequence (no probing, no restore work zero)
     * All position calculations done in preparation phase
     * @param config Tool change configuration
     * @return Simple tool change G-code
     */
    private String generateSimpleToolChangeSequence(ToolChangeConfiguration config) {
        // Builds the reduced tool change: lift, move to the roughing tool slot, run the removal
        // template, move to the finishing tool slot, run the installation template; unlike
        // generateToolChangeSequence it does no homing, probing or G92.
        logger.info("Generating simple tool change sequence");

        StringBuilder sequence = new StringBuilder();

        try {
            sequence.append("; ========================================\n");
            sequence.append("; Tool Change Sequence (No Probing)\n");
            sequence.append("; Probing was done in preparation phase\n");
            sequence.append("; ========================================\n\n");

            // Step 1: Lift Z to safe height (machine coordinates)
            sequence.append("; Step 1: Lift Z to safe height\n");
            // Z is raised in machine coordinates before any XY travel, so the rapid moves that
            // follow begin from the lifted height.
            sequence.append("G53 G0 Z0\n");  // Use machine coordinates
            sequence.append("\n");

            // Step 2: Move to roughing tool position
            sequence.append("; Step 2: Move to roughing tool position (remove tool)\n");
            // getRoughingToolPosition must be non-null; only its X and Y are used, since Z stays
            // at the lifted height.
            sequence.append(String.format("G53 G0 X%.3f Y%.3f\n",
                config.getRoughingToolPosition().getX(),
                config.getRoughingToolPosition().getY()));
            sequence.append("\n");

            // Step 3: Remove roughing tool (load template from file)
            sequence.append("; Step 3: Remove roughing tool\n");
            // The first call reads the file; later calls on the same instance return the cached
            // text.
            String removeToolGcode = loadGcodeTemplate("251124老装置小夹具3018拆刀代码.tap");
            sequence.append(removeToolGcode);
            // The template text may lack a final newline; adding one keeps the next comment line
            // from joining its last command. An empty template also gets a newline here.
            if (!removeToolGcode.endsWith("\n")) {
                sequence.append("\n");
            }
            sequence.append("\n");

            // Step 4: Move to finishing tool position
            sequence.append("; Step 4: Move to finishing tool position (install tool)\n");
            sequence.append(String.format("G53 G0 X%.3f Y%.3f\n",
                config.getFinishingToolPosition().getX(),
                config.getFinishingToolPosition().getY()));
            sequence.append("\n");

            // Step 5: Install finishing tool (load template from file)
            sequence.append("; Step 5: Install finishing tool\n");
            String installToolGcode = loadGcodeTemplate("251124老装置小夹具3018先下压后转装刀代码.tap");
            sequence.append(installToolGcode);
            if (!installToolGcode.endsWith("\n")) {
                sequence.append("\n");
            }
            sequence.append("\n");

            sequence.append("; Tool change completed\n");
            sequence.append("; Ready for finishing (coordinates already calculated)\n");
            sequence.append("; ========================================\n\n");

            logger.info("Simple tool change sequence generated");

        } catch (IOException e) {
            logger.error("Failed to generate tool change sequence", e);
            // The checked IOException is wrapped so the public merge methods need no throws
            // clause; the partly built sequence is discarded.
            throw new RuntimeException("Failed to load tool change template", e);
        }

        return sequence.toString();
    }

    /**
     * 合并粗加工和精加工G代码，并插入换刀序列
     * 
     * @param roughingGcode 粗加工G代码（文本内容）
     * @param finishingGcode 精加工G代码（文本内容）
     * @param config 换刀配置
     * @return 完整的合并G代码
     */
    public String mergeGcodes(String roughingGcode, String finishingGcode, 
                             ToolChangeConfiguration config) {
        // Unlike mergeGcodesWithCalculatedPositions, this path writes no G21/G90 setup block and
        // no end block of its own, and the tool-change text it inserts contains an unreplaced
        // placeholder line.
        logger.info("Starting G-code merge for auto tool change");
        
        StringBuilder merged = new StringBuilder();
        
        // 添加文件头
        merged.append("; ========================================\n");
        merged.append("; Auto Tool Change Integrated G-Code\n");
        merged.append("; Generated: ").append(java.time.LocalDateTime.now()).append("\n");
        merged.append("; ========================================\n\n");
        
        // 添加粗加工代码部分
        merged.append("; === ROUGHING START ===\n");
        // Every kept roughing line ends in a newline, so the END marker always starts on its own
        // line; empty input leaves the START and END markers adjacent.
        String prepRoughing = prepareRoughingGcode(roughingGcode);
        merged.append(prepRoughing);
        merged.append("; === ROUGHING END ===\n\n");
        
        // 插入换刀序列
        merged.append("; === TOOL CHANGE START ===\n");
        String toolChangeSeq = generateToolChangeSequence(config);
        merged.append(toolChangeSeq);
        merged.append("; === TOOL CHANGE END ===\n\n");
        
        // 添加精加工代码部分
        merged.append("; === FINISHING START ===\n");
        String prepFinishing = prepareFinishingGcode(finishingGcode);
        merged.append(prepFinishing);
        merged.append("; === FINISHING END ===\n");
        
        logger.info("G-code merge completed, total length: {} characters", merged.length());
        
        return merged.toString();
    }

    /**
     * 准备粗加工G代码（移除空行和结束命令）
     * @param roughingGcode 原始粗加工代码
     * @return 处理后的代码
     */
    public String prepareRoughingGcode(String roughingGcode) {
        // Null or empty input returns an empty string rather than throwing.
        if (roughingGcode == null || roughingGcode.isEmpty()) {
            logger.warn("Roughing G-code is empty");
            return "";
        }
        
        logger.debug("Preparing roughing G-code, original length: {}", roughingGcode.length());
        
        StringBuilder prepared = new StringBuilder();
        // Lines are split on line feeds only; a trailing carriage return is ignored by the checks
        // because of trim, but it stays in the appended line.
        String[] lines = roughingGcode.split("\n");
        
        for (String line : lines) {
            // The trimmed text is used only for the tests; the original line, indentation
            // included, is what gets appended.
            String trimmed = line.trim();
            
            // 跳过空行
            if (trimmed.isEmpty()) {
                continue;
            }
            
            // 移除M5、M30等结束命令
            if (trimmed.startsWith("M5") || trimmed.startsWith("M30") || 
                trimmed.startsWith("M2") || trimmed.startsWith("M02")) {
                // The test is by prefix on trimmed text: "M5", "M30 ; end" and "M2" are dropped,
                // while "; M5" is kept because it starts with a semicolon.
                logger.debug("Removing end command: {}", trimmed);
                continue;
            }
            
            // Each kept line is newline-terminated, so non-empty output always ends with a
            // newline.
            prepared.append(line).append("\n");
        }
        
        logger.debug("Roughing G-code prepared, new length: {}", prepared.length());
        // If every line was blank or an end command, the result is an empty string.
        return prepared.toString();
    }

    /**
     * 准备精加工G代码（移除开头的初始化G代码和结束命令，添加停止命令）
     * @param finishingGcode 原始精加工代码
     * @return 处理后的代码
     */
    public String prepareFinishingGcode(String finishingGcode) {
        // As in prepareRoughingGcode, null or empty input returns an empty string, and in that
        // case the closing lines below are not added either.
        if (finishingGcode == null || finishingGcode.isEmpty()) {
            logger.warn("Finishing G-code is empty");
            return "";
        }
        
        logger.debug("Preparing finishing G-code, original length: {}", finishingGcode.length());
        
        StringBuilder prepared = new StringBuilder();
        String[] lines = finishingGcode.split("\n");

        // Setup commands are removed only while this flag is set, that is, before the first G or M
        // line that is not itself a setup command.
        boolean skipInitialization = true; // 跳过开头的初始化G代码

        for (String line : lines) {
            String trimmed = line.trim();

            // 跳过空行
            if (trimmed.isEmpty()) {
                continue;
            }

            // 跳过开头的初始化G代码（在有效命令之前）
            if (skipInitialization) {
                // matches needs the whole string to match, so ".*" lets "G54 G17" through to
                // removal; example: "G90 G21" and "G54" are dropped, then "G0 X0 Y0" clears the
                // flag.
                if (trimmed.startsWith("G90") || trimmed.startsWith("G21") || 
                    trimmed.startsWith("G17") || trimmed.startsWith("G94") ||
                    trimmed.matches("G5[4-9].*")) {
                    logger.debug("Removing initialization command: {}", trimmed);
                    continue;
                }
                // 找到第一个非初始化命令后，停止跳过
                if (trimmed.startsWith("G") || trimmed.startsWith("M")) {
                    // Lines starting with neither G nor M, such as "T1" or a comment, are kept and
                    // do not end skipping; once cleared, later G90 or G54 lines are kept.
                    skipInitialization = false;
                }
            }

            // 移除M5、M30等结束命令
            if (trimmed.startsWith("M5") || trimmed.startsWith("M30") ||
                trimmed.startsWith("M2") || trimmed.startsWith("M02")) {
                // End commands are dropped anywhere in the file; an "M5" during the skip phase
                // first clears the flag and is then removed.
                logger.debug("Removing end command: {}", trimmed);
                continue;
            }

            prepared.append(line).append("\n");
        }
        
        // 添加结束代码
        prepared.append("M5\n");    // 停止主轴
        // The closing lines are added even when every input line was removed; G0 Z0 runs in
        // whatever coordinate mode the finishing code left active.
        prepared.append("G0 Z0\n"); // 抬起Z轴
        prepared.append("M30\n");   // 程序结束
        
        logger.debug("Finishing G-code prepared, new length: {}", prepared.length());
        return prepared.toString();
    }

    /**
     * 生成换刀序列（使用模板文件）
     * @param config 换刀配置
     * @return 换刀G代码序列
     */
    public String generateToolChangeSequence(ToolChangeConfiguration config) {
        // Builds the full tool change: relative lift, homing, tool removal and installation from
        // templates, two-stage probing, G92 Z offset, second lift, then a placeholder for the
        // return to work zero.
        logger.info("Generating tool change sequence");
        
        StringBuilder sequence = new StringBuilder();
        
        try {
            sequence.append("; ========================================\n");
            sequence.append("; Tool Change Sequence\n");
            sequence.append("; Fully automatic - no user intervention needed\n");
            sequence.append("; ========================================\n\n");
            
            // 步骤1: 回原点前以相对坐标抬升Z轴到安全高度
            sequence.append("; Step 1: Lift Z to safe height before homing\n");
            // The lift is relative so it works from any current Z; with safe height 5 the spindle
            // rises 5 mm, then G90 restores absolute mode for the lines after it.
            sequence.append("G91\n");  // 相对坐标
            sequence.append(String.format("G0 Z%.3f\n", config.getSafeHeight()));
            sequence.append("G90\n");  // 恢复绝对坐标
            sequence.append("\n");
            
            // 步骤2: 回原点
            sequence.append("; Step 2: Homing cycle (re-establish machine coordinate system)\n");
            // After homing, the G53 moves that follow are measured from the re-established machine
            // reference.
            sequence.append("$H\n");
            sequence.append("; After homing, Z is at top (safe position)\n");
            sequence.append("\n");
            
            // 步骤3: 移动到粗加工刀具位置（移除刀具）
            sequence.append("; Step 3: Move to roughing tool position (remove tool)\n");
            sequence.append(String.format("G53 G0 X%.3f Y%.3f\n", 
                config.getRoughingToolPosition().getX(), config.getRoughingToolPosition().getY()));
            sequence.append("\n");
            
            // 步骤4: 拆卸粗加工刀具
            sequence.append("; Step 4: Remove roughing tool\n");
            // The same template paths as in the simple sequence share one cache entry each.
            String removeToolGcode = loadGcodeTemplate("251124老装置小夹具3018拆刀代码.tap");
            sequence.append(removeToolGcode);
            if (!removeToolGcode.endsWith("\n")) {
                sequence.append("\n");
            }
            sequence.append("\n");
            
            // 步骤5: 移动到精加工刀具位置（装上刀具）
            sequence.append("; Step 5: Move to finishing tool position (install tool)\n");
            sequence.append(String.format("G53 G0 X%.3f Y%.3f\n", 
                config.getFinishingToolPosition().getX(), config.getFinishingToolPosition().getY()));
            sequence.append("\n");
            
            // 步骤6: 安装精加工刀具
            sequence.append("; Step 6: Install finishing tool\n");
            String installToolGcode = loadGcodeTemplate("251124老装置小夹具3018先下压后转装刀代码.tap");
            sequence.append(installToolGcode);
            if (!installToolGcode.endsWith("\n")) {
                sequence.append("\n");
            }
            sequence.append("\n");
            
            // 步骤7: 移动到对刀块位置
            sequence.append("; Step 7: Move to probe block position\n");
            // getToolSettingPosition must be non-null; only X and Y are used here.
            sequence.append(String.format("G53 G0 X%.3f Y%.3f\n", 
                config.getToolSettingPosition().getX(), config.getToolSettingPosition().getY()));
            sequence.append("\n");
            
            // 步骤8: 对刀探测（两阶段探测）
            // 第1阶段：快速探测（-100，进给 F100）
            // 第2阶段：慢速探测（-2，进给 F10）
            sequence.append("; Step 8: Execute probing (two-stage for accuracy)\n");
            sequence.append("G21\n");  // 设置单位为毫米
            // In relative mode, the first G38.2 descends up to 100 mm at F100 until contact, G0 Z1
            // backs off 1 mm, and the second G38.2 descends up to 2 mm at F10 for a slower, finer
            // contact.
            sequence.append("G91\n");  // 相对坐标
            // 第1阶段：快速探测
            sequence.append("G38.2 Z-100 F100\n");
            // 回退1mm
            sequence.append("G0 Z1\n");
            // 第2阶段：慢速探测
            sequence.append("G38.2 Z-2 F10\n");
            sequence.append("G90\n");  // 恢复绝对坐标
            sequence.append("; Probing completed\n\n");
            
            // 步骤9: 根据对刀结果设置Z轴零点
            sequence.append("; Step 9: Set Z zero based on probe result\n");
            sequence.append(String.format("; Probe block thickness: %.3fmm\n", config.getProbeBlockThickness()));
            sequence.append(String.format("; Workpiece thickness: %.3fmm\n", config.getWorkpieceThickness()));
            // The G92 line below declares the probe contact point to be Z equal to
            // getHeightDifference; for example, with a value of 5 the tip reads Z5 on the block
            // and Z0 lies 5 mm lower.
            sequence.append(String.format("; Height difference: %.3fmm\n", config.getHeightDifference()));
            // 设置Z轴零点
            sequence.append(String.format("G92 Z%.3f\n", config.getHeightDifference()));
            sequence.append("; Z zero updated for finishing tool\n\n");
            
            // 步骤10: 抬升Z轴到安全高度
            sequence.append("; Step 10: Raise Z to safe height\n");
            // This second relative lift is measured from the probe contact point, not from the
            // homed position.
            sequence.append("G91\n");  // 相对坐标
            sequence.append(String.format("G0 Z%.3f\n", config.getSafeHeight()));
            sequence.append("G90\n");  // 恢复绝对坐标
            sequence.append("\n");
            
            // 步骤11: 回到起始位置（占位符）
            sequence.append("; Step 11: Move back to work zero (start position)\n");
            // The placeholder is written literally; this method does not substitute it, so the
            // returned text holds a non-G-code line until something replaces it.
            sequence.append("{{MOVE_TO_WORK_ZERO}}\n");
            sequence.append("; Ready for finishing\n");
            sequence.append("; ========================================\n\n");
            
            logger.info("Tool change sequence generated, length: {} characters", sequence.length());
            
        } catch (IOException e) {
            logger.error("Failed to generate tool change sequence", e);
            throw new RuntimeException("Failed to load tool change template", e);
        }
        
        return sequence.toString();
    }

    /**
     * 生成对刀序列
     * @param config 换刀配置
     * @return 对刀G代码序列
     */
    private String generateToolSettingSequence(ToolChangeConfiguration config) {
        // Moves with G0 in current work coordinates, not G53, probes up to 50 mm downward, then
        // uses G10 L20 P1 so the current Z becomes the probe height in the first work offset, and
        // finally rapids to safe height in absolute work Z.
        logger.info("Generating tool setting sequence");
        
        StringBuilder sequence = new StringBuilder();
        
        sequence.append("; Step 6: Tool setting\n");
        sequence.append(String.format("G0 X%.3f Y%.3f\n", 
            config.getToolSettingPosition().getX(), config.getToolSettingPosition().getY()));
        sequence.append("G38.2 Z-50 F100\n");  // 沿负Z方向探测直到接触
        sequence.append(String.format("G10 L20 P1 Z%.3f\n", config.getToolSettingPosition().getProbeHeight()));
        sequence.append(String.format("G0 Z%.3f\n", config.getSafeHeight()));
        sequence.append("\n");
        
        logger.debug("Tool setting sequence generated");
        return sequence.toString();
    }

    /**
     * 生成恢复工件坐标系的序列（使用占位符）
     * @return 恢复工件坐标系的G代码序列（带占位符）
     */
    private String generateRestoreWorkZeroSequence() {
        // Takes no configuration; the output is fixed comment text around the literal
        // {{RESTORE_WORK_ZERO}} line.
        logger.info("Generating restore work zero sequence with placeholder");

        StringBuilder sequence = new StringBuilder();

        sequence.append("; ========================================\n");
        sequence.append("; Step 7: Restore Work Zero (CRITICAL!)\n");
        sequence.append("; ========================================\n");
        sequence.append("; This step restores the work zero that user set before roughing\n");
        sequence.append("; Without this, finishing will be at wrong position!\n");
        sequence.append(";\n");
        sequence.append("; The placeholder {{RESTORE_WORK_ZERO}} will be replaced at runtime with:\n");
        sequence.append(";   1. G53 G0 Z[safe_z]     - Move Z to safe height\n");
        sequence.append(";   2. G53 G0 X[x] Y[y]     - Move to work zero position\n");
        sequence.append(";   3. G53 G0 Z[z]          - Move Z to work zero\n");
        sequence.append(";   4. G92 X0 Y0 Z0         - Reset work coordinate system\n");
        sequence.append(";\n");
        sequence.append("; Coordinates come from WorkZeroManager\n");
        sequence.append("; ========================================\n");

        // Insert the placeholder instead of calculated values
        sequence.append("{{RESTORE_WORK_ZERO}}\n");

        sequence.append("; ========================================\n");
        sequence.append("\n");

        logger.info("Work zero restore placeholder inserted");
        return sequence.toString();
    }

    /**
     * 生成探测序列（换刀后不需要，返回空字符串）
     * @param config 换刀配置
     * @return 空字符串
     */
    private String generateProbingSequence(ToolChangeConfiguration config) {
        // The config argument is ignored and the result is always an empty string.
        logger.debug("Probing sequence not needed after tool change (only tool setting is required)");
        return "";
    }

    /**
     * 加载G代码模板文件
     *
     * Supports loading templates from multiple locations:
     * 1. Classpath resources
     * 2. Path as given
     * 3. Current working directory
     * 4. Resources directory (resources/)
     *
     * Templates are cached after first load.
     *
     * @param templatePath 模板文件路径（可以是绝对路径或相对资源路径）
     * @return G代码模板内容
     * @throws IOException 如果文件不存在或读取失败
     */
    public String loadGcodeTemplate(String templatePath) throws IOException {
        // A null or empty path throws IllegalArgumentException, which is unchecked, so the
        // IOException handlers in the sequence builders do not catch it.
        if (templatePath == null || templatePath.isEmpty()) {
            throw new IllegalArgumentException("Template path cannot be null or empty");
        }

        // 检查缓存
        if (templateCache.containsKey(templatePath)) {
            // The cache key is the exact path string, so different spellings of one file are
            // cached separately; entries are never removed, so later file edits are not seen by
            // this instance.
            logger.debug("Loading template from cache: {}", templatePath);
            return templateCache.get(templatePath);
        }

        logger.info("Loading G-code template from file: {}", templatePath);

        // Null here means no source has succeeded yet; each fallback below runs only while content
        // is still null.
        String content = null;

        try {
            // 首先尝试从类路径中加载（资源文件）
            try {
                // The classpath lookup treats the path as relative to the classpath root, with no
                // leading slash.
                InputStream inputStream = getClass().getClassLoader().getResourceAsStream(templatePath);
                if (inputStream != null) {
                    content = new String(inputStream.readAllBytes(),
                        StandardCharsets.UTF_8);
                    inputStream.close();
                    logger.info("Template loaded from classpath resources: {}", templatePath);
                }
            } catch (Exception e) {
                // Any failure in the classpath read is logged at debug level and falls through to
                // the file system search.
                logger.debug("Failed to load from classpath: {}", e.getMessage());
            }

            // 如果类路径加载失败，尝试从文件系统加载
            if (content == null) {
                // The first existing location wins, in order: path as given, then under the
                // current directory, then under the resources directory.
                if (Files.exists(Paths.get(templatePath))) {
                    content = Files.readString(
                        Paths.get(templatePath),
                        StandardCharsets.UTF_8
                    );
                    logger.info("Template loaded from absolute path: {}", templatePath);
                } else if (Files.exists(Paths.get(".", templatePath))) {
                    content = Files.readString(
                        Paths.get(".", templatePath),
                        StandardCharsets.UTF_8
                    );
                    logger.info("Template loaded from current directory: {}", templatePath);
                } else if (Files.exists(Paths.get("resources", templatePath))) {
                    // The resources directory is resolved relative to the process working
                    // directory, not the classpath.
                    content = Files.readString(
                        Paths.get("resources", templatePath),
                        StandardCharsets.UTF_8
                    );
                    logger.info("Template loaded from resources directory: {}", templatePath);
                }
            }

            if (content == null) {
                // Reaching here means no location held the file.
                throw new IOException("Template file not found: " + templatePath +
                    ". Please ensure the file exists in the resources directory.");
            }

            // 缓存内容以供将来使用
            templateCache.put(templatePath, content);
            // Only successful loads are cached, so a missing template is searched for again on the
            // next call.
            logger.info("Template loaded and cached successfully, length: {} characters", content.length());
            return content;

        } catch (IOException e) {
            logger.error("Failed to load template: {}", templatePath, e);
            // The exception is logged here and rethrown; the callers log it again and wrap it.
            throw e;
        }
    }
}
