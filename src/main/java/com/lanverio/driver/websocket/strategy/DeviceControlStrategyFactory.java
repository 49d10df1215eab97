/*
 * Picks the device control strategy for a client session from its connection type: 1 gives a
 * serial strategy backed by the backend API, and 2 gives a socket strategy backed by the socket
 * controller.
 */
package com.lanverio.driver.websocket.strategy;

import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.test.SocketCNCController;

public class DeviceControlStrategyFactory {

    public static IDeviceControlStrategy createStrategy(
            ClientSession session,
            IBackendAPI backendAPI,
            SocketCNCController socketCNCController) {
        
        Integer connectionType = session.getConnectionType();
        
        // 1 = 串口连接, 2 = Socket连接
        if (connectionType.intValue() == 1) {
            return new SerialComCNCStrategy(backendAPI);
        } else if (connectionType.intValue() == 2) {
            return new SocketCNCStrategy(socketCNCController);
        } else {
            // Any other connection type fails at once, and the value is included in the exception
            // message.
            throw new IllegalArgumentException("Unknown connection type: " + connectionType);
        }
    }
}
