/*
 * Adds bounds information to the roughing and finishing G-code files of a job, using GcodeHelper
 * on each output path in turn and then logging each path.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.core.uitils.GcodeHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理步骤：添加边界信息
 * 为生成的粗加工和精加工G-code文件添加边界信息
 */
public class AddBoundsStep implements ProcessingStep {

    private static final Logger logger = LoggerFactory.getLogger(AddBoundsStep.class);

    /**
     * Roughing is handled before finishing; if the first call throws, the finishing file is left
     * untouched and the exception goes to the caller.
     */
    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // 粗加工文件边界信息
        GcodeHelper.addBoundsToGcodeFile(context.getRoughingOutputPath());
        logger.info("Roughing G-code bounds added: {}", context.getRoughingOutputPath());

        // 精加工文件边界信息
        GcodeHelper.addBoundsToGcodeFile(context.getFinishingOutputPath());
        logger.info("Finishing G-code bounds added: {}", context.getFinishingOutputPath());
    }
}
