/*
 * Scans a slice output directory for files named "slice_*.svg" and reads the JSON kept in each
 * file's desc element. The files are sorted by the four-digit index after "slice_", with the file
 * name as a tie-breaker. The start and last lookups then walk that list from opposite ends. Each
 * returns the first file whose desc holds a numeric startDepth, or null when none does.
 */
package com.lanverio.driver.websocket.service.stl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.core.model.ToolConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SVG文件扫描和分析工具类
 *
 * <p>提供SVG文件的扫描、排序和起始文件定位功能。</p>
 */
public class SVGAnalyzer {

    private static final Logger logger = LoggerFactory.getLogger(SVGAnalyzer.class.getName());

    /**
     * 查找起始SVG文件（从上到下遍历）
     *
     * @param outputDir 输出目录
     * @param toolConfig 工具配置
     * @return 起始文件信息，如果没有找到有效文件则返回null
     */
    public DescInfo findStartingSvgForPocket(String outputDir, ToolConfiguration toolConfig) {
        // Ascending index order, so the lowest-numbered slice that parses wins.
        List<File> files = findAndSortSvgFiles(outputDir);

        // 从上往下找第一个符合条件的SVG文件
        for (File file : files) {
            DescInfo descInfo = parseDescFromSvgFile(file, parseSliceIndex(file));
            if (descInfo != null) {
                return descInfo;
            }
        }

        logger.warn("No valid starting SVG file found in {}", outputDir);
        return null;
    }

    /**
     * 查找最后SVG文件（从下到上遍历）
     *
     * @param outputDir 输出目录
     * @param toolConfig 工具配置
     * @return 最后文件信息，如果没有找到有效文件则返回null
     */
    public DescInfo findLastValidSvgForPocket(String outputDir, ToolConfiguration toolConfig) {
        List<File> files = findAndSortSvgFiles(outputDir);

        // 从下往上找第一个符合条件的SVG文件
        for (int i = files.size() - 1; i >= 0; i--) {
            File file = files.get(i);
            DescInfo descInfo = parseDescFromSvgFile(file, parseSliceIndex(file));
            if (descInfo != null) {
                return descInfo;
            }
        }

        logger.warn("No valid last SVG file found in {}", outputDir);
        return null;
    }

    /**
     * 从SVG文件的<desc>标签中解析描述信息
     *
     * @param svgFile SVG文件
     * @param index 层索引
     * @return 描述信息，如果解析失败则返回null
     */
    public DescInfo parseDescFromSvgFile(File svgFile, int index) {
        try {
            String content = Files.readString(svgFile.toPath(), StandardCharsets.UTF_8);

            // Only the first desc element is read; the offset of 6 skips the six characters of
            // "<desc>".
            int descStart = content.indexOf("<desc>");
            int descEnd = content.indexOf("</desc>");
            if (descStart == -1 || descEnd == -1) {
                return null;
            }

            String descContent = content.substring(descStart + 6, descEnd);

            // 简单解析JSON格式的desc内容
            @SuppressWarnings("unchecked")
            var descMap = new ObjectMapper().readValue(descContent, Map.class);

            // A missing or non-numeric startDepth makes the file unusable, and callers then move
            // on to the next file.
            Object startDepthValue = descMap.get("startDepth");
            if (!(startDepthValue instanceof Number)) {
                return null;
            }
            double startDepth = ((Number) startDepthValue).doubleValue();

            // 从文件名提取深度（用于显示）
            String fileName = svgFile.getName();
            double fileNameDepth = startDepth;
            // The search starts at index 6, just past "slice_", so it finds the underscore after
            // the slice number. For example, "slice_0003_-1.50mm.svg" gives an underscore at 10,
            // and the text up to "mm.svg" parses to -1.5. Names without that shape keep startDepth
            // as the display depth.
            int underscore = fileName.indexOf('_', 6);
            int suffix = fileName.lastIndexOf("mm.svg");
            if (underscore >= 0 && suffix > underscore) {
                fileNameDepth = Double.parseDouble(fileName.substring(underscore + 1, suffix));
            }

            return new DescInfo(fileName, index, startDepth, fileNameDepth);

        } catch (Exception e) {
            logger.warn("Failed to parse SVG desc from {}: {}", svgFile.getName(), e.getMessage());
            return null;
        }
    }

    /**
     * 查找并排序SVG文件
     *
     * @param outputDir 输出目录
     * @return 排序后的SVG文件列表
     */
    private List<File> findAndSortSvgFiles(String outputDir) {
        File dir = new File(outputDir);
        // listFiles returns null when the path is not a readable directory, and that case becomes
        // an empty list below.
        File[] files = dir.listFiles((d, name) -> name.startsWith("slice_") && name.endsWith(".svg"));

        if (files == null) {
            return List.of();
        }

        // Files whose index can't be parsed get Integer.MAX_VALUE and therefore sort after all
        // numbered slices.
        return Arrays.stream(files)
                .sorted(Comparator.comparingInt(this::parseSliceIndex)
                        .thenComparing(File::getName))
                .toList();
    }

    /**
     * 从文件名解析slice索引
     *
     * @param file SVG文件
     * @return 索引值，解析失败返回Integer.MAX_VALUE
     */
    private int parseSliceIndex(File file) {
        String name = file.getName();
        try {
            // Takes characters 6 to 9, the digits after "slice_", so "slice_0012.svg" gives 12. A
            // name too short or non-numeric there throws and falls back to MAX_VALUE.
            return Integer.parseInt(name.substring(6, 10));
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

}
