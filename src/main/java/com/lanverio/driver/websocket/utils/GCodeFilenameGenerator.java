/*
 * Builds G-code file name prefixes and names from a tool diameter printed to one decimal place.
 * Each is followed by a second-resolution timestamp, a short random UUID fragment, or nothing. The
 * ToolConfiguration variants only pick the first or second diameter and delegate to the timestamp
 * form. The full-name method reuses that form and swaps its trailing dash for the .gc extension,
 * which is also the extension the validator accepts.
 */
package com.lanverio.driver.websocket.utils;

import com.lanverio.core.model.ToolConfiguration;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * G-code文件名生成工具类
 * 提供根据加工参数自动生成文件名前缀的功能
 */
public class GCodeFilenameGenerator {

    private static final String DEFAULT_PREFIX = "gcode";
    private static final String FILE_EXTENSION = ".gc";
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    /**
     * 根据刀具直径生成文件名前缀
     *
     * @param toolDiameter 刀具直径(mm)
     * @return 生成的文件名前缀，格式：gcode-{toolDiameter}mm-{timestamp}-
     */
    public static String generatePrefixByToolDiameter(double toolDiameter) {
        // Example: a diameter of 0.8 gives "gcode-0.8mm-", then the yyyyMMdd_HHmmss time, then a
        // closing dash left for the caller to append to.
        return String.format("%s-%.1fmm-%s-", DEFAULT_PREFIX, toolDiameter, generateTimestamp());
    }

    /**
     * 根据ToolConfiguration生成第一把工具的文件名前缀
     *
     * @param toolConfig 工具配置参数
     * @return 生成的文件名前缀
     */
    public static String generateFirstGCodePrefix(ToolConfiguration toolConfig) {
        return generatePrefixByToolDiameter(toolConfig.getFirstToolDiameter());
    }

    /**
     * 根据ToolConfiguration生成第二把工具的文件名前缀
     *
     * @param toolConfig 工具配置参数
     * @return 生成的文件名前缀，如果没有配置第二把工具则返回null
     */
    public static String generateSecondGCodePrefix(ToolConfiguration toolConfig) {
        // Without a second tool the caller gets null instead of a prefix, so it must check the
        // result before using it.
        if (!toolConfig.isDualToolConfigured()) {
            return null;
        }
        return generatePrefixByToolDiameter(toolConfig.getSecondToolDiameter());
    }

    /**
     * 根据自定义前缀和工具直径生成文件名前缀
     *
     * @param prefix 自定义前缀
     * @param toolDiameter 刀具直径(mm)
     * @return 生成的文件名前缀
     */
    public static String generateCustomPrefix(String prefix, double toolDiameter) {
        return String.format("%s-%.1fmm-%s-", prefix, toolDiameter, generateTimestamp());
    }

    /**
     * 根据UUID生成唯一文件名前缀
     *
     * @param toolDiameter 刀具直径(mm)
     * @return 生成的文件名前缀
     */
    public static String generateUniquePrefix(double toolDiameter) {
        // The first 8 characters of a UUID string are always hex digits, because its first dash
        // sits at index 8.
        String uuid = UUID.randomUUID().toString().substring(0, 8); // 取前8位
        return String.format("%s-%.1fmm-%s-", DEFAULT_PREFIX, toolDiameter, uuid);
    }

    /**
     * 生成简单的文件名前缀（不包含时间戳）
     *
     * @param toolDiameter 刀具直径(mm)
     * @return 生成的文件名前缀
     */
    public static String generateSimplePrefix(double toolDiameter) {
        return String.format("%s-%.1fmm-", DEFAULT_PREFIX, toolDiameter);
    }

    /**
     * 生成完整的文件名（包含扩展名）
     *
     * @param toolDiameter 刀具直径(mm)
     * @return 完整的文件名
     */
    public static String generateFullFilename(double toolDiameter) {
        // Cutting the last character removes the trailing dash, so "gcode-0.8mm-<timestamp>-"
        // becomes "gcode-0.8mm-<timestamp>.gc".
        return generatePrefixByToolDiameter(toolDiameter).substring(0, generatePrefixByToolDiameter(toolDiameter).length() - 1) + FILE_EXTENSION;
    }

    /**
     * 获取G-code文件扩展名
     *
     * @return 文件扩展名
     */
    public static String getFileExtension() {
        return FILE_EXTENSION;
    }

    /**
     * 生成时间戳
     *
     * @return 格式化的时间戳
     */
    private static String generateTimestamp() {
        return LocalDateTime.now().format(TIMESTAMP_FORMAT);
    }

    /**
     * 验证文件名是否有效
     *
     * @param filename 要验证的文件名
     * @return 是否有效
     */
    public static boolean isValidGCodeFilename(String filename) {
        // The extension check ignores case and requires a name longer than the extension, so
        // "A.GC" passes while ".gc" and null fail.
        return filename != null && 
               filename.toLowerCase().endsWith(FILE_EXTENSION) && 
               filename.length() > FILE_EXTENSION.length();
    }

}
