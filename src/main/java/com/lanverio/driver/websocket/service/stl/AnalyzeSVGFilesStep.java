/*
 * Finds the starting and last valid pocket SVG files in the job's output directory and stores both
 * results in the context, together with a flag saying whether any usable slice exists.
 */
package com.lanverio.driver.websocket.service.stl;

/**
 * 处理步骤：分析SVG文件
 * 查找起始SVG、最后有效SVG等
 */
public class AnalyzeSVGFilesStep implements ProcessingStep {
 
    private final SVGAnalyzer svgAnalyzer;

    public AnalyzeSVGFilesStep() {
        // One analyzer is created per step instance and reused on every execute call.
        this.svgAnalyzer = new SVGAnalyzer();
    }

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // 分析起始和最后的SVG文件
        DescInfo startingInfo = svgAnalyzer.findStartingSvgForPocket(context.getOutputDir(), context.getToolConfig());
        DescInfo lastValidInfo = svgAnalyzer.findLastValidSvgForPocket(context.getOutputDir(), context.getToolConfig());

        context.setStartingSvgInfo(startingInfo);
        context.setLastValidSvgInfo(lastValidInfo);

        // 验证是否有有效的SVG文件
        boolean hasValidFile = (startingInfo != null || lastValidInfo != null);
        // The flag is false only when both searches return null; one found file is enough to make
        // it true.
        context.setHasValidSlices(hasValidFile);
    }

}
