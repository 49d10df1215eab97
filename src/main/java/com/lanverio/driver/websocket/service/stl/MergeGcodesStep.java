package com.lanverio.driver.websocket.service.stl;

import com.lanverio.core.model.ToolChangeConfiguration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Step 11: Merge G-code files if auto tool change is enabled.
 *
 * This step merges roughing and finishing G-code files into a single file
 * with tool change sequences inserted. Uses the existing ToolChangeGcodeMerger
 * which loads tool change templates from built-in resources.
 *
 * Only executed if auto tool change is enabled in the configuration.
 */
public class MergeGcodesStep implements ProcessingStep {

    private static final Logger logger = LoggerFactory.getLogger(MergeGcodesStep.class);

    private final ToolChangeGcodeMerger merger;

    public MergeGcodesStep(ToolChangeGcodeMerger merger) {
        this.merger = merger;
    }

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        ToolChangeConfiguration toolChangeConfig = context.getToolConfig().getToolChangeConfiguration();

        // A null configuration is treated like a disabled one. Either way the step returns without
        // setting a merged path, so the roughing and finishing files stay separate.
        if (toolChangeConfig == null || !toolChangeConfig.isEnabled()) {
            logger.info("Auto tool change not enabled, skipping G-code merge");
            return;
        }

        logger.info("Starting G-code merge for auto tool change");
        logger.info("Using built-in tool change templates from resources directory");

        String roughingPath = context.getRoughingOutputPath();
        String finishingPath = context.getFinishingOutputPath();

        // Both paths must already be in the context. PrepareGcodePathsStep is the step that sets
        // them. The step index 11 here matches the step number in the class doc.
        if (roughingPath == null || finishingPath == null) {
            throw new ProcessingStepException(
                    "Roughing or finishing G-code path is null", null, "MergeGcodesStep", 11);
        }

        // Read roughing and finishing G-code files
        logger.debug("Reading G-code files - Roughing: {}, Finishing: {}", roughingPath, finishingPath);
        // The whole file is read into memory. A missing file, or bytes that are not valid UTF-8,
        // throws an IOException straight out of execute without being wrapped in
        // ProcessingStepException.
        String roughingGcode = Files.readString(Paths.get(roughingPath), StandardCharsets.UTF_8);
        logger.debug("Roughing G-code loaded, length: {} characters", roughingGcode.length());

        String finishingGcode = Files.readString(Paths.get(finishingPath), StandardCharsets.UTF_8);
        logger.debug("Finishing G-code loaded, length: {} characters", finishingGcode.length());

        // Merge G-codes using ToolChangeGcodeMerger
        logger.info("Merging G-codes with tool change sequence");
        String mergedGcode = merger.mergeGcodes(roughingGcode, finishingGcode, toolChangeConfig);
        logger.info("G-code merge completed, merged length: {} characters", mergedGcode.length());

        // Write merged G-code to temporary file
        Path mergedPath = Files.createTempFile("merged-", ".gcode");
        Files.writeString(mergedPath, mergedGcode, StandardCharsets.UTF_8);
        // The file is registered with the context so it is tracked with the other temporary files.
        // Only after that is the path published for later steps.
        context.addTempFile(mergedPath);
        context.setMergedGcodePath(mergedPath.toString());

        logger.info("Merged G-code saved to: {}", mergedPath);
        // Merging counts as half of the finalization progress.
        context.getProgressManager().updateFinalizationProgress(50);
    }
}
