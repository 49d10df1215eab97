/*
 * Sends the roughing G-code that an earlier step stored as a byte array on the channel. It tags
 * the bytes with identifier 1 and then moves the finalization progress to 70.
 */
package com.lanverio.driver.websocket.service.stl;

import io.netty.util.AttributeKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送 roughing G-code
 *
 */
public class SendRoughingGcodeStep implements ProcessingStep {

    private static final Logger logger = LoggerFactory.getLogger(SendRoughingGcodeStep.class);

    @Override
    public void execute(STLProcessingContext context) throws Exception {
        // The bytes must already be stored under "roughingGcodeBytes"; the attribute is read
        // without being removed.
        byte[] roughingGcodeBytes = context.getCtx().channel()
                .attr(AttributeKey.<byte[]>valueOf("roughingGcodeBytes")).get();

        GcodeSender.sendGcodeWithFileIdAndIdentifier(context.getCtx(), roughingGcodeBytes,
                context.getFileId(), (byte) 1);
        logger.info("Roughing G-code sent - size: {} bytes", roughingGcodeBytes.length);

        // 70 sits below the 90 that the finishing step sets, which matches roughing being sent
        // first.
        context.getProgressManager().updateFinalizationProgress(70);
    }
}
