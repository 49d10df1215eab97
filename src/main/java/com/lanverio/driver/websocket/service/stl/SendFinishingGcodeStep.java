/*
 * Sends the finishing G-code that an earlier step stored as a byte array on the channel. It tags
 * the bytes with identifier 2 and then moves the finalization progress to 90.
 */
package com.lanverio.driver.websocket.service.stl;

import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送 finishing G-code
 *
 */
public class SendFinishingGcodeStep implements ProcessingStep {

    private static final Logger logger = LoggerFactory.getLogger(SendFinishingGcodeStep.class);

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // The bytes must already have been stored under "finishingGcodeBytes"; the attribute is
        // read without being removed.
        byte[] finishingGcodeBytes = context.getCtx().channel()
                .attr(AttributeKey.<byte[]>valueOf("finishingGcodeBytes")).get();

        // Identifier 2 marks finishing output, whereas the roughing step sends identifier 1.
        GcodeSender.sendGcodeWithFileIdAndIdentifier(context.getCtx(), finishingGcodeBytes,
                context.getFileId(), (byte) 2);
        logger.info("Finishing G-code sent - size: {} bytes", finishingGcodeBytes.length);

        context.getProgressManager().updateFinalizationProgress(90);
    }
}
