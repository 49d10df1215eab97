package com.lanverio.driver.websocket.service.stl;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepare output directory.
 *
 * This step ensures the output directory exists, creating it if necessary.
 */
public class PrepareOutputDirectoryStep implements ProcessingStep {

    private static final Logger logger = LoggerFactory.getLogger(PrepareOutputDirectoryStep.class.getName());

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        File outDir = new File(context.getOutputDir());
        // mkdirs also creates missing parents. An existing directory is reused along with whatever
        // it already contains.
        if (!outDir.exists()) {
            outDir.mkdirs();
            logger.info("Output directory created: {}", context.getOutputDir());
        }
    }
}
