/*
 * Records the generated roughing and finishing G-code files on the client session of the context's
 * channel and marks roughing G-code as its current file. Finalization progress is then reported as
 * 30 whether or not a session was found.
 */
package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.CurrentFileKind;
import com.lanverio.driver.websocket.utils.ClientSessionManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateSessionStep implements ProcessingStep {
    private static final Logger logger = LoggerFactory.getLogger(UpdateSessionStep.class);

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        ClientSession session = ClientSessionManager.getSession(context.getCtx().channel());
        // A channel without a session skips the session update silently, with no error.
        if (session != null) {
            session.setCurrentFile(new File(context.getRoughingOutputPath()));
            session.setFinishingFile(new File(context.getFinishingOutputPath()));
            session.setCurrentFileKind(CurrentFileKind.ROUGHING_GCODE);
            logger.info("STL generated files saved to session - roughing: {}, finishing: {}",
                    context.getRoughingOutputPath(), context.getFinishingOutputPath());
        }

        // This progress update runs even when no session exists.
        context.getProgressManager().updateFinalizationProgress(30);
    }
}
