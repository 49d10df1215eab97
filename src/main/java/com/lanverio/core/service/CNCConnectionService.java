/*
 * Holds the one current GRBL controller and guards its replacement. connect, disconnect and
 * linkLost are synchronized, while the volatile field lets getController and isConnected read
 * without locking.
 */
package com.lanverio.core.service;

import com.lanverio.core.connection.JSerialConnection;
import com.lanverio.core.controller.GRBLController;
import com.lanverio.core.interfaces.IController;

/**
 * Owns the serial link and the controller on it.
 */
public class CNCConnectionService {
    private volatile GRBLController controller;

    /**
     * Opens the port; on success the new controller is returned, else null.
     */
    public synchronized GRBLController connect(String port) {
        // Each connect builds a new controller on a new serial connection. When opening fails, the
        // field is not touched, so any previous controller stays current.
        GRBLController opened = new GRBLController(new JSerialConnection());
        if (!opened.openPort(port)) {
            return null;
        }
        controller = opened;
        return opened;
    }

    public synchronized void disconnect() {
        GRBLController current = controller;
        // The field is cleared before the port closes, so callers stop getting this controller
        // while it shuts down.
        controller = null;
        if (current != null) {
            current.closePort();
        }
    }

    /**
     * Forgets a controller whose link was lost.
     */
    synchronized void linkLost(IController lost) {
        // Compared by identity, so a late loss report from an older controller cannot clear a
        // newer one.
        if (controller == lost) {
            controller = null;
        }
    }

    /**
     * The controller of the open link, or null while not connected.
     */
    public IController getController() {
        return controller;
    }

    public boolean isConnected() {
        return controller != null;
    }
}
