/*
 * Rebuilds the slice SVG sequence in an output directory so that full-coverage pocket layers come
 * first and the original slices follow at deeper, renumbered depths. generateCompleteSequence
 * drives it: it asks SVGAnalyzer for the last valid slice and derives the pocket depth from the
 * board and model heights. It then moves the existing slice_*.svg files into a timestamped sibling
 * backup directory, writes the pocket layers, and rewrites the backed-up slices into the output
 * directory with new names and desc depths. The call order matters because pocket files use the
 * same slice_ prefix: backing up after generating would sweep them into the backup and delete
 * them.
 */
package com.lanverio.driver.websocket.service.stl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.stl.STLDimensionReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 口袋序列生成器
 *
 * <p>负责在STL切片文件处理完成后，根据有效的雕刻结果生成完整的pocket雕刻序列。</p>
 *
 * <p><b>核心功能：</b>
 * <ul>
 *   <li>分析startDepth，找到最后一个有效的雕刻位置</li>
 *   <li>计算pocket层数（总深度差值 ÷ 每层深度）</li>
 *   <li>生成pocket层的SVG文件</li>
 *   <li>备份原始SVG文件并重新安排顺序</li>
 * </ul>
 *
 * <p><b>工作流程：</b>
 * <ol>
 *   <li>接收已完成SVG处理的输出目录</li>
 *   <li>使用SVGAnalyzer分析最后有效SVG</li>
 *   <li>计算需要生成的pocket层数</li>
 *   <li>生成pocket层文件序列</li>
 *   <li>重新安排原始切片文件顺序</li>
 * </ol>
 *
 * <p><b>使用场景：</b>
 * <pre>{@code
 * // 在STL切片和SVG生成完成后调用
 * PocketSequenceGenerator generator = new PocketSequenceGenerator(svgAnalyzer);
 * double totalDepth = generator.generateCompleteSequence(
 *     outputDir,
 *     toolConfig,
 *     stlDimensions
 * );
 * }</pre>
 */
public class PocketSequenceGenerator {

    /**
     * 日志记录器
     */
    private static final Logger logger = LoggerFactory.getLogger(PocketSequenceGenerator.class.getName());

    /**
     * SVG分析器，用于分析desc信息
     */
    private final SVGAnalyzer svgAnalyzer;

    /**
     * 构造函数
     *
     * @param svgAnalyzer SVG分析器实例，不能为null
     */
    public PocketSequenceGenerator(SVGAnalyzer svgAnalyzer) {
        // Every public path dereferences this analyzer, so a null here fails on the first
        // generateCompleteSequence call.
        this.svgAnalyzer = svgAnalyzer;
    }

    /**
     * 生成完整雕刻序列
     *
     * <p>先备份并移除现有的切片SVG文件，然后依次生成：
     * <ol>
     *   <li>从索引0开始的pocket层序列</li>
     *   <li>紧随其后、按startDepth降序重新索引的原始切片序列</li>
     * </ol>
     * </p>
     *
     * @param outputDir 输出目录，包含已完成的SVG文件
     * @param toolConfig 工具配置信息
     * @param stlDimensions STL模型尺寸信息
     * @return 最后pocket层深度与最后有效SVG起始深度的绝对值之和（mm）；未找到有效SVG时返回0
     * @throws IOException 如果文件操作失败
     */
    public double generateCompleteSequence(String outputDir, ToolConfiguration toolConfig,
                                         STLDimensionReader.Dimensions stlDimensions) throws IOException {

        // 1. 分析有效雕刻深度
        DescInfo startingSvgForPocket = svgAnalyzer.findStartingSvgForPocket(outputDir, toolConfig);
        DescInfo lastValidSvgForPocket = svgAnalyzer.findLastValidSvgForPocket(outputDir, toolConfig);
        // Returning here happens before any backup, so the directory is left exactly as it was and
        // the caller receives 0.
        if (lastValidSvgForPocket == null) {
            logger.warn("NO.LAST.VALID.SVG.FOR.COMPLETE.SEQUENCE", "未找到最后有效的SVG文件，无法生成完整序列");
            return 0.0;
        }
        // Used only for logging; the pocket count below is driven by the board and model heights
        // instead.
        double validCarvingDepth = Math.abs(lastValidSvgForPocket.getStartDepth());
        double boardThickness = toolConfig.getStlPreprocessConfig().getBoardHeight(); // 获取工具配置中的木板厚度
        // Material left beyond the model, used as the total pocket depth; e.g. board 20, positionZ
        // 2, sizeZ 15 gives 3.0, and with depthPerPass 1.5 the ceiling yields 2 pocket layers,
        // while 3.2 would yield ceil(2.13) = 3.
        double depthDifference = boardThickness - toolConfig.getStlPreprocessConfig().getStlPositionZ() - toolConfig.getStlPreprocessConfig().getStlSizeZ(); // 计算需要补齐的深度差值
        double depthPerPass = toolConfig.getDepthPerPass();

        // 2. 计算需要生成的pocket层数（基于总深度差值，而不是有效雕刻深度）
        int pocketLayers = (int) Math.ceil(depthDifference / depthPerPass);

        logger.info("GENERATING.COMPLETE.SEQUENCE.BASED.ON.LAST.VALID",
                "有效雕刻深度: " + validCarvingDepth + "mm",
                "木板厚度: " + boardThickness + "mm",
                "深度差值: " + depthDifference + "mm",
                "每层深度: " + depthPerPass + "mm",
                "需要生成pocket层数: " + pocketLayers,
                "起始SVG: " + (startingSvgForPocket != null ? startingSvgForPocket.getFileName(): "null"),
                "最后有效SVG: " + lastValidSvgForPocket.getFileName());

        // 3. 备份现有SVG文件
        backupExistingSvgFiles(outputDir);
        // The returned depth is the deepest pocket layer (negative), or 0 when no layer was
        // written, and it becomes the base from which the original slices are pushed further down.
        double currDepth = generatePocketLayers(outputDir, toolConfig, stlDimensions, pocketLayers, depthPerPass, depthDifference);
        rearrangeOriginalSvgFiles(outputDir, pocketLayers, depthPerPass, lastValidSvgForPocket, currDepth);

        logger.info("COMPLETE.SEQUENCE.GENERATION.FINISHED", "完整序列生成完成：" + pocketLayers + " 个pocket层 + 原始切片层重新索引");

        // Sum of the pocket depth and the last valid slice depth; e.g. pocket layers ending at
        // -3.0 with a last valid startDepth of -4.5 return 7.5.
        return Math.abs(currDepth) + Math.abs(lastValidSvgForPocket.getStartDepth());
    }

    /**
     * 备份现有SVG文件
     *
     * @param outputDir 输出目录
     * @throws IOException 如果备份失败
     */
    private void backupExistingSvgFiles(String outputDir) throws IOException {
        File sourceDir = new File(outputDir);
        // The backup is a sibling of outputDir whose name ends in the current millisecond count,
        // which is what findLatestBackupDir later matches and sorts on.
        File backupDir = new File(outputDir + "_backup_" + System.currentTimeMillis());

        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        // listFiles returns null when the directory cannot be listed, which the check below treats
        // the same as finding no slices.
        File[] svgFiles = sourceDir.listFiles((dir, name) -> name.startsWith("slice_") && name.endsWith(".svg"));
        if (svgFiles != null && svgFiles.length > 0) {
            logger.info("BACKING.UP.EXISTING.SVG.FILES", "备份 " + svgFiles.length + " 个现有SVG文件到: " + backupDir.getAbsolutePath());

            // All copies finish before any delete; a failing Files.copy throws out of the method,
            // so no original is removed unless every one was backed up.
            for (File svgFile : svgFiles) {
                File backupFile = new File(backupDir, svgFile.getName());
                Files.copy(svgFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                logger.info("SVG.FILE.BACKED.UP", "备份文件: " + svgFile.getName() + " -> " + backupFile.getAbsolutePath());
            }

            // 删除原目录中的SVG文件
            for (File svgFile : svgFiles) {
                // Removing the originals frees their names for the pocket layers and renumbered
                // slices written next; from here on the backup holds the only copy.
                svgFile.delete();
                logger.info("ORIGINAL.SVG.FILE.REMOVED", "删除原文件: " + svgFile.getName());
            }
        }
    }

    /**
     * 生成pocket层文件
     *
     * <p>pocket层作为切片层级的延续，重新计算目标深度</p>
     *
     * @param outputDir 输出目录
     * @param toolConfig 工具配置
     * @param stlDimensions STL模型尺寸
     * @param pocketLayers 需要生成的pocket层数
     * @param depthPerPass 每层深度
     * @param totalDepthDifference 总深度差值
     * @return 最后生成的pocket层深度；未生成任何层时为0
     * @throws IOException 如果文件生成失败
     */
    private double generatePocketLayers(String outputDir, ToolConfiguration toolConfig,
                                      STLDimensionReader.Dimensions stlDimensions, int pocketLayers,
                                      double depthPerPass, double totalDepthDifference) throws IOException {

        logger.info("GENERATING.POCKET.LAYERS.WITH.CORRECT.INDEXING",
            "开始生成 " + pocketLayers + " 个pocket层，索引从0开始，总深度差: " + totalDepthDifference + "mm");

        // Stays 0 when pocketLayers is zero or negative, i.e. when the model reaches the board
        // bottom, so the loop never runs.
        double currDepth = 0.0d;

        for (int i = 0; i < pocketLayers; i++) {
            // 文件索引从0开始，连续递增
            int fileIndex = i;

            // 计算目标深度：每层递增，但不超过总深度差
            double calculatedDepth = (i + 1) * depthPerPass;
            // Caps the last layer at the total difference; with difference 3.2 and depthPerPass
            // 1.5 the layers land at 1.5, 3.0 and 3.2 instead of 4.5.
            double actualDepth = Math.min(calculatedDepth, totalDepthDifference);

            // 计算pocket层的深度参数
            // startDepth: 负值表示向下雕刻（与有效切片层保持一致）
            // targetDepth: 等于startDepth，表示黄色区域完全覆盖
            double startDepth = -actualDepth; // 与原始切片层保持一致：负值向下雕刻
            double targetDepth = startDepth; // 目标深度等于起始深度，完全覆盖

            // 生成文件名，使用为0开始的连续索引
            String fileName = String.format("slice_%04d_%.2fmm.svg", fileIndex, startDepth);
            // With index 1 and depth -3.0 this yields slice_0001_-3.00mm.svg, the same pattern the
            // renumbered originals use, so all files sort by their four-digit index.
            String filePath = outputDir + "/" + fileName;

            // 生成SVG内容
            String svgContent = generatePocketSVGContent(toolConfig, stlDimensions, startDepth, targetDepth, fileIndex, String.format("%02d", fileIndex));
            Files.writeString(Paths.get(filePath), svgContent, StandardCharsets.UTF_8);

            logger.info("POCKET.LAYER.GENERATED.WITH.CORRECT.INDEX",
                "文件: " + fileName,
                "文件索引: " + fileIndex,
                "层级: " + (i + 1) + "/" + pocketLayers,
                "startDepth: " + startDepth + "mm",
                "targetDepth: " + targetDepth + "mm");

            // After the loop this holds the deepest layer's negative depth.
            currDepth = targetDepth;
        }

        return currDepth;
    }

    /**
     * 生成pocket层SVG内容
     *
     * <p>生成与原有切片层一致的SVG格式</p>
     *
     * @param toolConfig 工具配置
     * @param stlDimensions STL模型尺寸
     * @param startDepth 起始深度，负值表示向下雕刻（与原始切片层保持一致）
     * @param targetDepth 目标深度，等于起始深度，表示黄色区域完全覆盖
     * @param fileIndex 文件索引，从0开始
     * @param zIndex z轴索引
     * @return SVG内容
     */
    private String generatePocketSVGContent(ToolConfiguration toolConfig,
                                          STLDimensionReader.Dimensions stlDimensions,
                                          double startDepth,
                                          double targetDepth,
                                          int fileIndex,
                                          String zIndex) {
        // The drawing spans length on the x axis and width on the y axis: height and width
        // attributes and the viewBox all come from these two values.
        double stlLength = stlDimensions.length;
        double stlWidth = stlDimensions.width;

        // 标准SVG格式，与原有切片层一致
        StringBuilder svg = new StringBuilder();
        svg.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
        svg.append(String.format("<svg baseProfile=\"full\" height=\"%.1fmm\" version=\"1.1\" " +
                "viewBox=\"0 0 %.1f %.1f\" width=\"%.1fmm\" xmlns=\"http://www.w3.org/2000/svg\" " +
                "xmlns:ev=\"http://www.w3.org/2001/xml-events\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">",
                stlWidth, stlLength, stlWidth, stlLength));
        svg.append("<defs />");

        // path元素，覆盖整个STL长宽范围的矩形（浅灰色填充）
        svg.append(String.format("<path d=\"M 0.0,%.1f L 0.0,0.0 L %.1f,0.0 L %.1f,%.1f L 0.0,%.1f Z\" ",
                stlWidth, stlLength, stlLength, stlWidth, stlWidth));
        svg.append("fill=\"lightgray\" stroke=\"none\">");

        // desc元素，使用与原始切片层完全一致的格式
        svg.append("<desc>{");
        // formatDepthValue makes whole depths print as integers, e.g. -3 rather than -3.0, while
        // -1.5 stays -1.5.
        svg.append(String.format("\"targetDepth\": %s, ", formatDepthValue(targetDepth)));
        svg.append(String.format("\"startDepth\": %s, ", formatDepthValue(startDepth)));
        // zIndex is the two-digit file index, e.g. "03" for file index 3, written as a JSON
        // string.
        svg.append(String.format("\"zIndex\": \"%s\", ", zIndex));
        svg.append("\"cutType\": \"Mill Pocket\"");
        svg.append("}</desc>");

        svg.append("</path>");
        svg.append("</svg>");
        return svg.toString();
    }

    /**
     * 重新安排原始SVG文件
     *
     * <p>将原有文件按照起始深度顺序重新命名，紧跟在pocket层层级之后</p>
     *
     * @param outputDir 输出目录
     * @param pocketLayers pocket层数
     * @param depthPerPass 每个pocket层的厚度
     * @param lastValidSvgForPocket 最后有效的SVG信息
     * @param currDepth 最后一个pocket层的深度
     * @throws IOException 如果文件操作失败
     */
    private void rearrangeOriginalSvgFiles(String outputDir, int pocketLayers, double depthPerPass,
                                         DescInfo lastValidSvgForPocket, double currDepth) throws IOException {

        // 从备份目录读取原始SVG文件列表
        File backupDir = findLatestBackupDir(outputDir);
        if (backupDir != null && backupDir.exists()) {
            // Slices are read from the backup, because the output directory now holds only pocket
            // files at this point.
            File[] backupSvgFiles = backupDir.listFiles((dir, name) -> name.startsWith("slice_") && name.endsWith(".svg"));

            if (backupSvgFiles != null && backupSvgFiles.length != 0) {
                // 过滤掉没有有效desc的文件
                backupSvgFiles = Arrays.stream(backupSvgFiles)
                    .filter(file -> {
                        // Files whose desc cannot be parsed, or parses to null, are dropped here
                        // and never reach the output directory.
                        try {
                            DescInfo desc = svgAnalyzer.parseDescFromSvgFile(file, 0);
                            return desc != null;
                        } catch (Exception e) {
                            logger.warn("FILTER.OUT.INVALID.DESC.FILE",
                                "排除无效desc文件: " + file.getName() + ", 原因: " + e.getMessage());
                            return false;
                        }
                    })
                    .sorted((f1, f2) -> {
                        // 按startDepth降序排列（从大到小）
                        try {
                            DescInfo desc1 = svgAnalyzer.parseDescFromSvgFile(f1, 0);
                            DescInfo desc2 = svgAnalyzer.parseDescFromSvgFile(f2, 0);
                            // Reversed arguments give descending order, so with negative depths
                            // the shallowest slice comes first, e.g. -1.0, -2.0, -3.0.
                            return Double.compare(desc2.getStartDepth(), desc1.getStartDepth());
                        } catch (Exception e) {
                            // A parse failure while sorting treats the pair as equal rather than
                            // aborting the sort.
                            return 0;
                        }
                    })
                    .toArray(File[]::new);

                logger.info("REARRANGING.ORIGINAL.SVG.FILES",
                    "备份目录: " + backupDir.getAbsolutePath(),
                    "找到备份文件: " + backupSvgFiles.length + " 个",
                    "新索引起始位置: " + pocketLayers,
                    "最后有效SVG原索引: " + lastValidSvgForPocket.getIndex());

                // 重新安排原始SVG文件：从pocketLayers索引开始，并更新内部desc中的深度
                for (int i = 0; i < backupSvgFiles.length; i++) {
                    File backupFile = backupSvgFiles[i];

                    // Each file is handled in its own try, so one failure is logged and the rest
                    // are still written; a skipped file's index and depth slot stay unused because
                    // i still advances.
                    try {
                        // 解析原始文件的desc信息
                        DescInfo originalDesc = svgAnalyzer.parseDescFromSvgFile(backupFile, i);
                        if (originalDesc == null) {
                            logger.warn("CANNOT.PARSE.ORIGINAL.DESC", "无法解析原始文件desc: " + backupFile.getName());
                            continue;
                        }

                        // 重新索引：文件名使用新索引，desc中的zIndex保持不变
                        int newFileIndex = pocketLayers + i; // 从pocketLayers位置开始索引

                        // 计算正确的startDepth：从currDepth开始，每层向下一层增加
                        double newStartDepth = currDepth - ((i + 1) * depthPerPass);

                        // 生成新的文件名（使用新的索引和计算后的深度）
                        String originalFileName = backupFile.getName();
                        // With 2 pocket layers ending at -3.0 and depthPerPass 1.5, the first
                        // original becomes slice_0002_-4.50mm.svg and the second
                        // slice_0003_-6.00mm.svg, whatever their original depths were.
                        String newFileName = String.format("slice_%04d_%.2fmm.svg", newFileIndex, newStartDepth);
                        String newFilePath = outputDir + "/" + newFileName;
                        // 读取原始文件内容并修改desc中的深度
                        String originalContent = Files.readString(backupFile.toPath(), StandardCharsets.UTF_8);
                        // The original depth is discarded: both start and target become the
                        // recomputed depth, while zIndex and cutType keep their original values.
                        String modifiedContent = modifyDescInSvgContent(originalContent, newStartDepth, newStartDepth); // 目标深度等于起始深度

                        // 将修改后的SVG内容写入新文件
                        Files.writeString(Paths.get(newFilePath), modifiedContent, StandardCharsets.UTF_8);

                        logger.info("ORIGINAL.SVG.FILE.REARRANGED",
                                "原文件: " + originalFileName,
                                "新文件: " + newFileName,
                                "原索引: " + i,
                                "新索引: " + newFileIndex,
                                "原startDepth: " + originalDesc.getStartDepth(),
                                "新startDepth: " + newStartDepth);

                    } catch (Exception e) {
                        logger.error("REARRANGE.ORIGINAL.SVG.FAILED", backupFile.getName(), e.getMessage());
                    }
                }
            } else {
                logger.warn("NO.BACKUP.SVG.FILES.FOUND", "备份目录中未找到SVG文件");
            }
        } else {
            logger.warn("NO.BACKUP.DIR.FOUND", "未找到备份目录，无法重新安排原有文件");
        }
    }

    /**
     * 查找最新的备份目录
     *
     * @param outputDir 输出目录
     * @return 最新的备份目录，如果没有则返回null
     */
    private File findLatestBackupDir(String outputDir) {
        // A path without a parent component returns null here, so no originals are restored and
        // they remain only in the backup directory.
        File parentDir = new File(outputDir).getParentFile();
        if (parentDir == null) {
            return null;
        }

        // The prefix also matches backups left by earlier runs, which is why the newest one is
        // picked below.
        File[] backupDirs = parentDir.listFiles((dir, name) ->
            name.startsWith(new File(outputDir).getName() + "_backup_"));

        if (backupDirs == null || backupDirs.length == 0) {
            return null;
        }

        // 按时间戳排序，找到最新的
        Arrays.sort(backupDirs, (d1, d2) -> d2.getName().compareTo(d1.getName()));

        return backupDirs[0];
    }

    /**
     * 修改SVG内容中的desc标签中的深度信息
     *
     * @param svgContent SVG内容
     * @param newStartDepth 新的startDepth
     * @param newTargetDepth 新的targetDepth
     * @return 修改后的SVG内容；无法修改时返回原内容
     */
    private String modifyDescInSvgContent(String svgContent, double newStartDepth, double newTargetDepth) throws JsonProcessingException {
        // 查找desc标签的内容
        int descStart = svgContent.indexOf("<desc>");
        // Only the first desc element is rewritten; the 6 added below is the length of "<desc>",
        // so the substring is the JSON between the tags.
        int descEnd = svgContent.indexOf("</desc>");

        if (descStart != -1 && descEnd != -1) {
            String descContent = svgContent.substring(descStart + 6, descEnd);

            try {
                // 使用ObjectMapper解析和修改JSON格式的desc内容
                ObjectMapper mapper = new ObjectMapper();
                // Jackson deserializes an untyped Map as a LinkedHashMap, so the rewritten JSON
                // keeps the original key order with the two depth values replaced in place.
                @SuppressWarnings("unchecked")
                Map<String, Object> descMap = mapper.readValue(descContent, Map.class);

                // 更新深度信息（保持原有的zIndex和cutType不变）
                descMap.put("startDepth", formatDepthValue(newStartDepth));
                descMap.put("targetDepth", formatDepthValue(newTargetDepth));

                // 重新构建desc内容
                String newDescContent = mapper.writeValueAsString(descMap);

                // 替换原有的desc内容
                return svgContent.substring(0, descStart + 6) + newDescContent + svgContent.substring(descEnd);

            } catch (Exception e) {
                // On malformed JSON the unchanged content is returned, so the renamed file still
                // carries its old depths in desc.
                logger.warn("MODIFY.DESC.IN.CONTENT.FAILED", e.getMessage());
                return svgContent;
            }
        }

        // Content without a desc element is also returned unchanged rather than failing the file.
        logger.warn("DESC.TAG.NOT.FOUND.IN.CONTENT", "SVG内容中未找到desc标签");
        return svgContent;
    }

    /**
     * 格式化深度值
     *
     * @param depth 深度值
     * @return 格式化后的深度值
     */
    private Object formatDepthValue(double depth) {
        // 如果是整数，返回整数；如果是小数，返回小数（保留高精度）
        if (depth == (int) depth) {
            return (int) depth;
        } else {
            // 返回原始的double值，避免精度丢失
            return depth;
        }
    }
}
