/*
 * Passes each CNC event to every registered listener in the order they were added; the
 * copy-on-write list lets listeners be added during a dispatch without affecting it.
 */
package com.lanverio.core.service;

import com.lanverio.core.interfaces.CNCEvent;
import com.lanverio.core.interfaces.ICNCEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CNCEventDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(CNCEventDispatcher.class);
    private final List<ICNCEventListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(ICNCEventListener listener) {
        listeners.add(listener);
    }

    public void dispatch(CNCEvent event) {
        for (ICNCEventListener listener : listeners) {
            // A listener that throws is logged and skipped, so the rest still receive the event
            // and the caller never sees the exception.
            try {
                listener.onCNCEvent(event);
            } catch (RuntimeException e) {
                logger.error("CNC event listener failed", e);
            }
        }
    }
}
