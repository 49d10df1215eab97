/*
 * Maps WebSocket action names to their handlers. Registering an action that is already present
 * replaces its earlier handler. `getHandler` returns null for an unknown action, so callers can
 * test with `hasHandler` first.
 */
package com.lanverio.driver.websocket.registry;

import com.lanverio.driver.websocket.handler.WebSocketCommandHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for WebSocket command handlers.
 */
public class CommandRegistry {
    private static final Logger logger = LoggerFactory.getLogger(CommandRegistry.class);

    private final Map<String, WebSocketCommandHandler> commandHandlers = new HashMap<>();

    public void registerCommand(String action, WebSocketCommandHandler handler) {
        commandHandlers.put(action, handler);
        logger.info("Registered command handler: {}", action);
    }

    public WebSocketCommandHandler getHandler(String action) {
        return commandHandlers.get(action);
    }

    public boolean hasHandler(String action) {
        return commandHandlers.containsKey(action);
    }

    /**
     * Returns the map's live key view, so it reflects registrations made later and is not a
     * snapshot.
     */
    public Iterable<String> getRegisteredCommands() {
        return commandHandlers.keySet();
    }
}
