/*
 * Turns on the dot buffer on every run. Only when STL dimensions are known and the tool
 * configuration calls for top pocket clearing does it generate the clearing sequence into the
 * output directory. The depth returned by that sequence is stored in the context.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.io.DotBufferInstance;
import com.lanverio.driver.websocket.service.TopPocketClearingChecker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成顶部清槽刀轨（如果需要）
 *
 * 包含：
 * - 检测是否需要清槽
 * - 生成清槽刀轨并记录总深度
 */
public class GeneratePocketClearingStep implements ProcessingStep {
    private static final Logger logger = LoggerFactory.getLogger(GeneratePocketClearingStep.class);

    /**
     * The dot buffer is turned on even when no clearing follows.
     */
    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // 设置dot buffer
        DotBufferInstance.getInstance().setDotBuffer(true);

        // 检测和生成清槽刀轨
        if (context.getStlDimensions() != null &&
                TopPocketClearingChecker.needsClearing(context.getToolConfig(), context.getStlDimensions())) {

            // 创建SVG分析器
            SVGAnalyzer svgAnalyzer = new SVGAnalyzer();

            // 使用PocketSequenceGenerator生成完整序列
            PocketSequenceGenerator pocketGenerator = new PocketSequenceGenerator(svgAnalyzer);
            double totalDepth = pocketGenerator.generateCompleteSequence(
                    context.getOutputDir(),
                    context.getToolConfig(),
                    context.getStlDimensions());

            // GenerateGcodesStep later reads this value, as an absolute value, for roughing. When
            // no clearing runs, the context's total depth keeps whatever value it had before.
            context.setTotalDepth(totalDepth);

            logger.info("Pocket clearing generated, total depth: {} mm", totalDepth);
        }
    }
}
