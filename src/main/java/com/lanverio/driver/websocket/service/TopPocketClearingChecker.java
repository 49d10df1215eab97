/*
 * Decides whether a model placed inside a board leaves stock above its top that must be cleared
 * first. needsClearing takes the model height from the preprocess config, or from the STL's
 * measured dimensions when no size is configured. It subtracts that height and the model's Z
 * position from the board height, then compares the gap with a machining constant.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.model.StlPreprocessConfig;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.stl.STLDimensionReader;
import com.lanverio.driver.websocket.constants.STLProcessingConstants;

/**
 * Decides whether material above an STL model must be cleared by pocket layers first.
 */
public final class TopPocketClearingChecker {

    private TopPocketClearingChecker() {
    }

    /**
     * True when the board stands more than MIN_CLEARING_DEPTH above the model's top:
     * boardHeight − stlPositionZ − modelHeight. The model height is the configured stlSizeZ, as in
     * PocketSequenceGenerator, or the STL's own height when no size is set. False when the config
     * or the height is missing.
     */
    public static boolean needsClearing(ToolConfiguration toolConfig, STLDimensionReader.Dimensions dimensions) {
        // Without a tool configuration there is nothing to measure against.
        if (toolConfig == null) {
            return false;
        }
        StlPreprocessConfig config = toolConfig.getStlPreprocessConfig();
        double modelHeight;
        // A configured size above zero wins over the measured STL height. Zero or a negative value
        // falls back to the STL's own height.
        if (config.getStlSizeZ() > 0) {
            modelHeight = config.getStlSizeZ();
        } else if (dimensions != null && dimensions.height != null) {
            modelHeight = dimensions.height;
        } else {
            // With neither height known, the answer is no clearing.
            return false;
        }
        // Example: board 20, model at Z 5, model height 10 gives 20 − 5 − 10 = 5 of stock above
        // the model.
        double depth = config.getBoardHeight() - config.getStlPositionZ() - modelHeight;
        // The comparison is strict, so a gap exactly equal to the minimum needs no clearing.
        return depth > STLProcessingConstants.Machining.MIN_CLEARING_DEPTH;
    }
}
