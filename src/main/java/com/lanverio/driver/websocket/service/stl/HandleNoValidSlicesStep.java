/*
 * Stops the pipeline when the context reports no valid slices. It first removes the file's chunk
 * cache entry, then throws NoValidGcodeException with reason NO_VALID_SLICES.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.websocket.service.ChunkedFileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理无效切片情况
 *
 * 如果没有有效切片：
 * 1. 删除fileId缓存
 * 2. 抛出 NoValidGcodeException
 */
public class HandleNoValidSlicesStep implements ProcessingStep {
    private static final Logger logger = LoggerFactory.getLogger(HandleNoValidSlicesStep.class);

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // The cache entry is removed before the throw, so later steps never run on this file.
        if (!context.isHasValidSlices()) {
            logger.warn("No valid slice files found");

            // 删除fileId缓存
            ChunkedFileManager.getInstance().removeFile(context.getFileId());

            // 返回错误
            throw new NoValidGcodeException(NoValidGcodeException.Reason.NO_VALID_SLICES);
        }
    }
}
