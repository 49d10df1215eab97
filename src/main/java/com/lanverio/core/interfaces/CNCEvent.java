package com.lanverio.core.interfaces;

/**
 * Marker for the events that the backend dispatches to its CNC event listeners.
 */
public interface CNCEvent {
}
