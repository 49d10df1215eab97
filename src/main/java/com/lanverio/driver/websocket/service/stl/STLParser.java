/*
 * Reads an STL file's length, width and height through STLDimensionReader and logs them. An I/O
 * failure is logged as a warning and yields null, so callers must handle a missing result.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.stl.STLDimensionReader;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STLParser {
    private static final Logger logger = LoggerFactory.getLogger(STLParser.class.getName());

    /**
     * Parse STL file and get dimensions
     */
    public static STLDimensionReader.@Nullable Dimensions parseSTL(String stlFile) {
        // Stays null when the read throws IOException, which is how failure reaches the caller.
        STLDimensionReader.Dimensions stlDimensions = null;
        // Only IOException is caught; any other exception from the reader propagates to the
        // caller.
        try {
            stlDimensions = STLDimensionReader.getSTLDimensions(stlFile);
            logger.info("STL dimensions detected - length: {}, width: {}, height: {}",
                    stlDimensions.length, stlDimensions.width, stlDimensions.height);
        } catch (IOException e) {
            logger.warn("Failed to read STL dimensions: {}", e.getMessage());
        }
        return stlDimensions;
    }
}
