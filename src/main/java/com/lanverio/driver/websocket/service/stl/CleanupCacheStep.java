/*
 * Removes the uploaded file's chunk cache for the context's file id and then marks progress as
 * complete.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.websocket.service.ChunkedFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 步骤: 清理分片缓存
 * 移除分片缓存并标记处理完成
 */
public class CleanupCacheStep implements ProcessingStep {
    private static final Logger logger = LoggerFactory.getLogger(CleanupCacheStep.class);
    
    @Override
    public void execute(STLProcessingContext context) throws Exception {
        ChunkedFileManager.getInstance().removeFile(context.getFileId());
        logger.info("Cache cleaned for file: {}", context.getFileId());
        // Completion is reported only after removeFile returns, so an exception from the cache
        // removal leaves progress unfinished.
        context.getProgressManager().complete();
    }
}
