/*
 * Builds a single "; JOB:" comment line holding compact JSON that describes a G-code job. The JSON
 * carries the X/Y size from the file's Bounds line, the carve depth from its G1 Z values, a tool
 * name chosen by identifier and cutting parameters from ToolConfiguration. The file is read twice,
 * once through BoundsUtils and once in full. Read or parse failures only log a warning and yield
 * zeros instead of failing the build.
 */
package com.lanverio.driver.websocket.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.model.ToolConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 构造 G-code 文件头部注释行: ; JOB:{"x":..,"y":..,"z":..,"tool":"...","material":"...",...}
 */
public final class JobInfoHeaderBuilder {

    private static final Logger logger = LoggerFactory.getLogger(JobInfoHeaderBuilder.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final byte FIRST_IDENTIFIER = 1;
    /**
     * Only this value selects the second tool; every other identifier, including 1, falls back to
     * the first tool.
     */
    private static final byte SECOND_IDENTIFIER = 2;

    private JobInfoHeaderBuilder() {}

    /**
     * 生成 ; JOB: 头部注释行(不含换行符)
     */
    public static String build(File gcodeFile, ToolConfiguration toolConfig, byte identifier) throws IOException {
        // Jackson keeps insertion order in an ObjectNode, so keys appear as x, y, z, tool,
        // material and then the parameters, with tool and material absent when unset;
        // spindle_speed is cast to int, dropping any fraction.
        ObjectNode info = objectMapper.createObjectNode();

        // x/y 范围(来自 Bounds 行)
        double[] xy = computeBoundsSize(gcodeFile);
        info.put("x", xy[0]);
        info.put("y", xy[1]);

        // z 雕刻深度(扫描最负 G1 Z)
        info.put("z", computeMaxCarveDepth(gcodeFile));

        // 工具名
        String toolName = resolveToolName(toolConfig, identifier);
        if (toolName != null) {
            info.put("tool", toolName);
        }

        // 材料(若 ToolConfiguration 含)
        if (toolConfig.getMaterial() != null && !toolConfig.getMaterial().isEmpty()) {
            info.put("material", toolConfig.getMaterial());
        }

        // 加工参数
        info.put("spindle_speed", (int) toolConfig.getSpindleSpeed());
        info.put("feed_rate", toolConfig.getFeedRate());
        info.put("z_feed_rate", toolConfig.getZFeedRate());
        info.put("depth_per_pass", toolConfig.getDepthPerPass());

        // No line terminator is appended; the caller supplies it.
        return "; JOB:" + objectMapper.writeValueAsString(info);
    }

    /**
     * 从 Bounds 行读取 min/max 计算尺寸
     */
    private static double[] computeBoundsSize(File gcodeFile) {
        try {
            String lastLine = BoundsUtils.readBoundsLine(gcodeFile.getAbsolutePath());
            if (lastLine == null) {
                logger.warn("No Bounds line found in {}, skip x/y", gcodeFile.getName());
                return new double[]{0.0, 0.0};
            }
            // Row 0 of the parsed bounds is read as the minimum corner and row 2 as the maximum,
            // so min (-1.5, 0) and max (48.5, 30) give a size of 50.0 by 30.0.
            double[][] bounds = BoundsUtils.parseBounds(lastLine);
            double minX = bounds[0][0];
            double minY = bounds[0][1];
            double maxX = bounds[2][0];
            double maxY = bounds[2][1];
            return new double[]{round2(maxX - minX), round2(maxY - minY)};
        } catch (Exception e) {
            logger.warn("Failed to parse bounds for header: {}", e.getMessage());
            return new double[]{0.0, 0.0};
        }
    }

    /**
     * 扫描所有 G1 行的 Z,取最负值,返回其绝对值(mm)
     */
    private static double computeMaxCarveDepth(File gcodeFile) {
        try {
            String gcode = Files.readString(gcodeFile.toPath(), StandardCharsets.UTF_8);
            Pattern zPat = Pattern.compile("\\bZ(-?\\d+(?:\\.\\d+)?)");
            // Starting at 0 means a file whose G1 Z values are all positive reports a depth of 0;
            // for Z values 2, -0.5 and -1.25 the result is 1.25.
            double minZ = 0.0;
            for (String line : gcode.split("\r?\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("G1")) {
                    Matcher m = zPat.matcher(trimmed);
                    // Only the first Z word on each line is considered.
                    if (m.find()) {
                        double v = Double.parseDouble(m.group(1));
                        if (v < minZ) {
                            minZ = v;
                        }
                    }
                }
            }
            return round2(Math.abs(minZ));
        } catch (IOException e) {
            logger.warn("Failed to read gcode for carve depth: {}", e.getMessage());
            return 0.0;
        }
    }

    /**
     * 根据 identifier 选工具名
     */
    private static String resolveToolName(ToolConfiguration toolConfig, byte identifier) {
        if (identifier == SECOND_IDENTIFIER) {
            if (toolConfig.getSecondToolName() != null && !toolConfig.getSecondToolName().isEmpty()) {
                return toolConfig.getSecondToolName();
            }
            // The diameter fallback uses the double's string form, so 3.175 gives "3.175mm" and 6
            // gives "6.0mm"; a zero or negative diameter yields no name, and the tool key is
            // omitted.
            if (toolConfig.getSecondToolDiameter() > 0) {
                return toolConfig.getSecondToolDiameter() + "mm";
            }
            return null;
        }
        // 其他 identifier 按第一把工具处理
        if (toolConfig.getFirstToolName() != null && !toolConfig.getFirstToolName().isEmpty()) {
            return toolConfig.getFirstToolName();
        }
        // After the first tool's own name, the generic tool field is tried, then the first tool's
        // diameter.
        if (toolConfig.getTool() != null && !toolConfig.getTool().isEmpty()) {
            return toolConfig.getTool();
        }
        if (toolConfig.getFirstToolDiameter() > 0) {
            return toolConfig.getFirstToolDiameter() + "mm";
        }
        return null;
    }

    private static double round2(double v) {
        // Rounds half up to two decimals, so 12.3456 becomes 12.35.
        return Math.round(v * 100.0) / 100.0;
    }
}
