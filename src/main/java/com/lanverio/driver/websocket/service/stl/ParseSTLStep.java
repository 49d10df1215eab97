package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.stl.STLDimensionReader;

/**
 * Parse STL file and extract dimensions.
 *
 * This step extracts the physical dimensions from the input STL file
 * and stores them in the processing context.
 */
public class ParseSTLStep implements ProcessingStep {

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // Parse failures propagate unwrapped. Later steps read the dimensions from the context.
        STLDimensionReader.Dimensions dimensions = STLParser.parseSTL(context.getStlFile());
        context.setStlDimensions(dimensions);
    }
}
