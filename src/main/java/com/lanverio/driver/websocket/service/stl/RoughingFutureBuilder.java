/*
 * Keeps a deprecated roughing entry point that does no work: every call returns an already failed
 * future holding UnsupportedOperationException.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.service.OverallProgressManager;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class RoughingFutureBuilder {
    /**
     * Legacy roughing G-code generation; always returns a failed future.
     */
    @NotNull
    public CompletableFuture<Void> doRoughingGCodeGeneration(String outputDir, ToolConfiguration toolConfig, String roughingOutputPath, OverallProgressManager progressManager, double finalTotalDepthFromSVG) {
        // All arguments are ignored. The future is already complete, so join or get throws at
        // once.
        return CompletableFuture.failedFuture(new UnsupportedOperationException(
                "Legacy Java STL roughing generator has been removed"));
    }
}
