package com.lanverio.driver.websocket.service.stl;

import java.nio.file.Paths;

/**
 * Prepare G-code output paths.
 *
 * This step determines and stores the file paths for roughing and finishing
 * G-code output files. It also calculates the Z coordinate for the finishing pass.
 */
public class PrepareGcodePathsStep implements ProcessingStep {

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // outputDir must have a parent. Both G-code files are written beside it, not inside it.
        String parentDir = Paths.get(context.getOutputDir()).getParent().toString();
        String roughingPath = parentDir + "/roughing.gcode";
        String finishingPath = parentDir + "/finishing.gcode";

        context.setRoughingOutputPath(roughingPath);
        context.setFinishingOutputPath(finishingPath);

        // The cast truncates toward zero, e.g. 20 - 12.6 - 2 = 5.4 becomes 5.
        int finishZ = (int)(context.getToolConfig().getStlPreprocessConfig().getBoardHeight()
                           - context.getStlDimensions().maxZ
                           - context.getToolConfig().getStlPreprocessConfig().getStlPositionZ());
        context.setFinishZ(finishZ);
    }
}
