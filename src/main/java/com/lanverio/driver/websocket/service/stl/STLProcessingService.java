/*
 * Forwards STL slicing requests to a PythonSTLService that each instance creates for itself. The
 * constructor accepts G-code, auto-leveling and coordinator services but keeps none of them, so a
 * call to handleStlSliceRequest is the only thing this class does.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.service.GCodeAutoLevelingService;
import com.lanverio.driver.websocket.service.GcodeProcessingService;

import io.netty.channel.ChannelHandlerContext;

/**
 * Delegates STL slicing requests to {@link PythonSTLService}.
 */
@Deprecated
public class STLProcessingService {

    private final PythonSTLService pythonSTLService = new PythonSTLService();

    public STLProcessingService(GcodeProcessingService gcodeProcessingService,
                                GCodeAutoLevelingService autoLevelingService,
                                AutoLevelingCoordinator autoLevelingCoordinator) {
        // Stores no dependencies
    }

    public void handleStlSliceRequest(String stlFile, String outputDir, double layerHeight,
                                       ChannelHandlerContext ctx, ToolConfiguration toolConfig,
                                       String fileId, String fileName, boolean needOffset) {
        // Every argument except layerHeight is passed through unchanged; the layer height never
        // reaches the Python service.
        pythonSTLService.processStl(stlFile, outputDir, toolConfig, ctx, fileId, fileName, needOffset);
    }
}
