/*
 * Starts roughing and finishing G-code generation together, using the output paths, tool settings
 * and progress manager held in the shared context. It then blocks until both futures complete and
 * raises finalization progress to 10.
 */
package com.lanverio.driver.websocket.service.stl;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成粗加工和精加工 G-code
 *
 * 同时启动粗加工和精加工两个任务，并等待两者完成
 */
public class GenerateGcodesStep implements ProcessingStep {
    private static final Logger logger = LoggerFactory.getLogger(GenerateGcodesStep.class);

    private final RoughingFutureBuilder roughingBuilder;
    private final FinishingFutureBuilder finishingBuilder;

    public GenerateGcodesStep(
            RoughingFutureBuilder roughingBuilder,
            FinishingFutureBuilder finishingBuilder) {
        this.roughingBuilder = roughingBuilder;
        this.finishingBuilder = finishingBuilder;
    }

    /**
     * Roughing receives the context's total depth as a magnitude, because its sign is dropped with
     * Math.abs. allOf(...).join() waits for both futures and throws CompletionException if either
     * one fails, so a failure leaves execute before the progress update.
     */
    @Override
    public void execute(STLProcessingContext context) throws Exception {
        logger.info("Starting parallel G-code generation");

        // 启动两个任务
        CompletableFuture<Void> roughingFuture = roughingBuilder.doRoughingGCodeGeneration(
                context.getOutputDir(),
                context.getToolConfig(),
                context.getRoughingOutputPath(),
                context.getProgressManager(),
                Math.abs(context.getTotalDepth()));

        CompletableFuture<Void> finishingFuture = finishingBuilder.doFinishingFuture(
                context.getStlFile(),
                context.getCtx(),
                context.getToolConfig(),
                context.getFinishingOutputPath(),
                context.getFinishZ(),
                context.getProgressManager(),
                context.getStartTime(),
                context.isNeedOffset());

        // 等待两个都完成
        CompletableFuture.allOf(roughingFuture, finishingFuture).join();

        logger.info("G-code generation completed");

        // 更新收尾阶段进度到10%（G-code生成完成）
        context.getProgressManager().updateFinalizationProgress(10);
    }
}
