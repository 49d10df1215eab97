/*
 * Keeps the finishing entry point that GenerateGcodesStep calls, but does no work.
 * doFinishingFuture ignores all of its arguments and returns a future that has already failed with
 * UnsupportedOperationException.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.service.OverallProgressManager;

import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * 精加工任务构建器
 *
 * @deprecated Java STL finishing has been removed; always returns a failed future.
 */
@Deprecated
public class FinishingFutureBuilder {

    /**
     * A caller that joins this future, such as the allOf(...).join() in GenerateGcodesStep, gets a
     * CompletionException that wraps the UnsupportedOperationException.
     */
    @NotNull
    public CompletableFuture<Void> doFinishingFuture(String stlFile,
        ChannelHandlerContext ctx,
        ToolConfiguration toolConfig,
        String finishingOutputPath,
        int finishZ,
        OverallProgressManager progressManager,
        long startTime,
        boolean needOffset) {
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
            "Legacy Java STL finishing generator has been removed"));
    }
}
