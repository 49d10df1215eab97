/*
 * A pipeline step whose execute always throws UnsupportedOperationException, failing any context
 * it receives.
 */
package com.lanverio.driver.websocket.service.stl;

@Deprecated
public class SliceSTLStep implements ProcessingStep {

    @Override
    public void execute(STLProcessingContext context) {
        throw new UnsupportedOperationException(
            "Legacy Java STL slicing step has been removed");
    }
}
