/*
 * Mutable state handed from one STL processing step to the next. Steps set fields such as paths,
 * slice flags, depths and the starting or last SVG info for later steps to read. Lombok generates
 * the accessors, equals, hashCode and toString, and the no-argument constructor leaves every field
 * null, false or zero until a step sets it. A step must therefore run after the step that fills
 * the fields it reads.
 */
package com.lanverio.driver.websocket.service.stl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.stl.STLDimensionReader;
import com.lanverio.driver.websocket.service.OverallProgressManager;
import io.netty.channel.ChannelHandlerContext;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * STL 处理流程中各步骤（ProcessingStep）共享的状态
 */
@Data
@NoArgsConstructor
public class STLProcessingContext {
    private String stlFile;
    private String outputDir;
    private String fileId;
    private String fileName;
    private String roughingOutputPath;
    private String finishingOutputPath;
    private String mergedGcodePath;

    private ChannelHandlerContext ctx;
    private ToolConfiguration toolConfig;

    private boolean needOffset;
    private boolean hasValidSlices;
    /**
     * Epoch milliseconds or another clock reading chosen by whichever step sets it; nothing here
     * stamps it.
     */
    private long startTime;

    private ObjectMapper objectMapper;
    private OverallProgressManager progressManager;
    private STLDimensionReader.Dimensions stlDimensions;

    private DescInfo startingSvgInfo;
    private DescInfo lastValidSvgInfo;

    private double totalDepth;
    private int finishZ;

    /**
     * Temporary files made by the steps, for whoever cleans up after the run.
     */
    private final List<Path> tempFiles = new ArrayList<>();

    public void addTempFile(Path path) {
        // Null paths are dropped, so a cleanup loop over the list never meets a null entry.
        if (path != null) {
            tempFiles.add(path);
        }
    }
}
