/*
 * Fills in the context's total depth when it is still 0, using the absolute start depth of the
 * last valid SVG.
 */
package com.lanverio.driver.websocket.service.stl;

/**
 * 步骤: 计算默认总深度
 * 总深度未设置时，从最后一个有效 SVG 推断深度
 */
public class CalculateDefaultDepthStep implements ProcessingStep {
    
    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // 0 is treated as "not set", so a start depth of -12.5 gives a total depth of 12.5, while
        // any non-zero preset value is kept.
        if (context.getTotalDepth() == 0) {
            double totalDepth = Math.abs(context.getLastValidSvgInfo().getStartDepth());
            context.setTotalDepth(totalDepth);
        }
    }
}
