package com.lanverio.driver.websocket.service.stl;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * G-code 坐标转换器
 *
 * <p>用于将刀轨坐标（0,0,0起点）转换为机床坐标系（考虑工作零点）</p>
 *
 * <p><b>转换逻辑</b>：</p>
 * <ul>
 * <li>含 X/Y/Z 坐标的行：坐标加上工作零点偏移</li>
 * <li>运动行（含 G0/G1/G2/G3 或模态坐标行）：添加 G53 前缀（绝对机床坐标），G10/G28/G30/G92 行保持原样</li>
 * <li>空行、注释和不含坐标的指令保持原样</li>
 * </ul>
 */
public class GCodeCoordinateConverter {
    private static final Logger logger = LoggerFactory.getLogger(GCodeCoordinateConverter.class);

    // 坐标提取正则表达式
    private static final Pattern X_PATTERN = Pattern.compile("X([+-]?\\d+\\.?\\d*)");
    /**
     * A match needs an axis letter followed by digits, with an optional sign and decimals. "X.5"
     * and exponent forms are not matched.
     */
    private static final Pattern Y_PATTERN = Pattern.compile("Y([+-]?\\d+\\.?\\d*)");
    private static final Pattern Z_PATTERN = Pattern.compile("Z([+-]?\\d+\\.?\\d*)");

    // 使用轴字但不是运动的指令
    private static final Pattern NON_MOTION_PATTERN = Pattern.compile("(?<![A-Z\\d])G(10|28|30|92)(?!\\d)");
    private static final Pattern LINE_NUMBER_PATTERN = Pattern.compile("^N\\d+\\s*");

    /**
     * 转换 G-code 坐标到机床坐标系
     *
     * @param gcode 原始 G-code（刀轨坐标系）
     * @param offsetX X 轴偏移（工作零点 X）
     * @param offsetY Y 轴偏移（工作零点 Y）
     * @param offsetZ Z 轴偏移（工作零点 Z）
     * @return 转换后的 G-code（机床坐标系）
     */
    public String convertToMachineCoordinates(
        String gcode,
        double offsetX,
        double offsetY,
        double offsetZ) {

        logger.info("Converting G-code to machine coordinates");
        logger.info("Offsets: X={}, Y={}, Z={}", offsetX, offsetY, offsetZ);

        StringBuilder result = new StringBuilder();
        // Trailing empty lines are dropped by split, and every output line gets "\n". Comment
        // lines keep their indentation, while command lines are emitted trimmed.
        String[] lines = gcode.split("\n");

        int convertedCount = 0;

        for (String line : lines) {
            String trimmed = line.trim();

            // 保留空行和注释
            if (trimmed.isEmpty() || trimmed.startsWith(";") || trimmed.startsWith("(")) {
                result.append(line).append("\n");
                continue;
            }

            // 转换指令行
            String converted = convertLine(trimmed, offsetX, offsetY, offsetZ);

            // Only lines whose text changed are counted, which includes lines that only gained a
            // G53 prefix.
            if (!converted.equals(trimmed)) {
                convertedCount++;
            }

            result.append(converted).append("\n");
        }

        logger.info("Conversion completed: {} lines converted", convertedCount);

        return result.toString();
    }

    /**
     * 转换单行 G-code
     *
     * @param line 原始G-code行
     * @param offsetX X轴偏移（机器坐标系原点）
     * @param offsetY Y轴偏移（机器坐标系原点）
     * @param offsetZ Z轴偏移（机器坐标系原点）
     */
    private String convertLine(String line, double offsetX, double offsetY, double offsetZ) {
        // 只处理包含 X、Y 或 Z 的坐标指令（包括单独使用 Z 轴的移动）
        boolean hasCoordinate = line.contains("X") || line.contains("Y") || line.contains("Z");

        if (!hasCoordinate || NON_MOTION_PATTERN.matcher(line).find()) {
            return line;  // 没有坐标的指令保持原样
        }

        // 提取坐标值（可能不够完整，但没关系）
        Double x = extractCoordinate(line, X_PATTERN);
        Double y = extractCoordinate(line, Y_PATTERN);
        Double z = extractCoordinate(line, Z_PATTERN);

        // 如果连一个坐标都没有提取出来，说明这行不需要转换
        if (x == null && y == null && z == null) {
            return line;
        }

        // 计算转换后的坐标（需要加偏移）
        if (x != null) {
            // Example: X10 with offsetX -289.76 becomes.
            x = x + offsetX;  // 加上工作零点的机器坐标
        }
        if (y != null) {
            y = y + offsetY;
        }
        if (z != null) {
            z = z + offsetZ;
        }

        // 重新构建指令：只替换存在的坐标
        return rebuildLine(line, x, y, z);
    }

    /**
     * 提取坐标值
     */
    private Double extractCoordinate(String line, Pattern pattern) {
        // Only the first occurrence of each axis on a line is read and replaced.
        Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group(1));
            } catch (NumberFormatException e) {
                logger.warn("Failed to parse coordinate: {}", matcher.group(1));
                return null;
            }
        }
        return null;
    }

    /**
     * 重新构建 G-code 行（使用 G53 绝对坐标）
     *
     * 【重要】此方法构建的 G53 坐标必须是：
     *   原始坐标 + 对应的机器坐标偏移
     *
     * 例如：
     *   工件坐标 X0 + 机器坐标偏移 X-289.760 = G53
     *
     * 这样才能在机器坐标系中正确移动到工件的对应位置
     */
    private String rebuildLine(String originalLine, Double x, Double y, Double z) {
        String result = originalLine;

        // 替换存在的坐标
        if (x != null) {
            // Example: "G1 X10 Y5" with offsets -289.76, -100 and 0 becomes "G53 G1 X-279.760
            // Y-95.000". Formatting uses Locale.ROOT.
            result = X_PATTERN.matcher(result)
                .replaceFirst(String.format(Locale.ROOT, "X%.3f", x));
        }
        if (y != null) {
            result = Y_PATTERN.matcher(result)
                .replaceFirst(String.format(Locale.ROOT, "Y%.3f", y));
        }
        if (z != null) {
            result = Z_PATTERN.matcher(result)
                .replaceFirst(String.format(Locale.ROOT, "Z%.3f", z));
        }

        // 运动行如果还没有 G53，添加 G53（放在行号之后）
        if (!result.contains("G53")) {
            Matcher lineNumber = LINE_NUMBER_PATTERN.matcher(result);
            int insertAt = lineNumber.find() ? lineNumber.end() : 0;
            result = result.substring(0, insertAt) + "G53 " + result.substring(insertAt);
        }

        return result;
    }
}
