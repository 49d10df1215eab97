/*
 * Drives a serially connected controller by forwarding device operations to a single backend API
 * object, and keeps no state besides that reference. Connecting only requires a "port" key, and no
 * connect call is made when the backend already reports a link. A few operations build their
 * G-code here before the backend sends it, such as the absolute jog and the spindle on/off pairs.
 * Connection status, disconnect and job control all read from or act on that same backend.
 */
package com.lanverio.driver.websocket.strategy;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.core.connection.JSerialConnection;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;
import com.lanverio.driver.websocket.model.ConnectionResult;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SerialComCNCStrategy implements IDeviceControlStrategy {
    

    /**
     * Connection state is always read from this object and never cached here, so isConnected and
     * disconnect reflect the backend's own view.
     */
    private final IBackendAPI backendAPI;

    public SerialComCNCStrategy(IBackendAPI backendAPI) {
        this.backendAPI = backendAPI;
    }


    @Override
    public ConnectionResult connect(JsonNode connectionData, String id) throws Exception {
        ConnectionResult result = new ConnectionResult();
        // Validation runs before "port" is read, so connectionData.get cannot return null on the
        // next lines.
        if (!validateConnectionParams(connectionData)) {
            result.setSuccess(false);
            result.setMessage("Missing port parameter");
            return result;
        }
        String portName = connectionData.get("port").asText();
        result.setConnectionInfo(portName);

        // When the backend is already connected nothing is reconnected: the result carries the
        // port name, but this method sets no success flag or message.
        if (!backendAPI.isConnected()) {
            boolean success = backendAPI.connect(portName);
            result.setSuccess(success);
            if (!success) {
                result.setMessage("Device connection failed. Please check if the serial port is occupied.");
                return result;
            }
            result.setMessage(ControllerState.CONNECTED.toString());
        }
        
        return result;
    }



    @Override
    public boolean validateConnectionParams(JsonNode connectionData) {
        return connectionData != null && connectionData.has("port");
    }

    @Override
    public void disconnect() throws Exception {
        if (backendAPI.isConnected()) {
            backendAPI.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return backendAPI.isConnected();
    }


    @Override
    public void adjustManualLocation(double x, double y, double z, double feedRate,UnitUtils.Units unit) throws Exception {
        backendAPI.adjustManualLocation(x, y, z, feedRate,unit);
    }

    @Override
    public void jogToPosition(double x, double y, int feedRate) throws Exception {
        // Locale.US keeps the decimal point a dot; for example x 10, y 5.5, feedRate 800 give
        // "$J=G90 G21 X10.000 Y5.500 F800", an absolute jog in millimetres.
        String command = String.format(Locale.US, "$J=G90 G21 X%.3f Y%.3f F%d", x, y, feedRate);
        backendAPI.sendGcodeCommand(command);
    }

    @Override
    public GCodeInstruction performHomingCycle() throws Exception {
        return   backendAPI.performHomingCycle();
    }

    @Override
    public void performUnLock() throws Exception {
        backendAPI.performUnLock();
    }

    @Override
    public void performHold() throws Exception {
        backendAPI.performHold();
    }

    @Override
    public void performResume() throws Exception {
        backendAPI.performResume();
    }

    @Override
    public void handleRecover() {
        // Recovery uses the same backend performResume call as performResume itself.
        backendAPI.performResume();
    }

    @Override
    public void resetZero() throws Exception {
        backendAPI.resetZero();
    }


    @Override
    public void resetZeroForZ() throws Exception {
        backendAPI.resetZeroForZ();
    }

    @Override
    public void adjustedTool(double depth, double feedRate, double thickness) throws Exception {
        backendAPI.adjustedTool(depth, feedRate, thickness);

    }

    @Override
    public void executeProbeTest(int x, int y, int z) throws Exception {
    }

    @Override
    public void sendSpindleCommand() throws Exception {
        // Both lines go out as one list: spindle on with a fixed S value, then a feed rate for the
        // G1 moves that follow.
        backendAPI.sendInstructions(Arrays.asList("M3 S300","G1 F1000"));
    }


    @Override
    public void sendUnSpindleCommand() throws Exception {
        // Spindle off with zero speed, then a bare G0 that sets the modal motion back to rapid.
        backendAPI.sendInstructions(Arrays.asList("M5 S0","G0"));
    }

    @Override
    public void sendGcodeCommand(String command) throws Exception {
    }

    @Override
    public void sendInstructions(List<String> gcodes) throws Exception {
    }

    @Override
    public void setLaserMode(String command) throws Exception{
        backendAPI.sendGcodeCommand(command);
    }

    @Override
    public void setRGBLight(boolean startAngle) throws Exception {

    }

    @Override
    public void handleChangeLightColor(String hexValue) throws Exception {
        // The caller's value is sent unchanged as a command, followed by the single-character "~"
        // command.
        backendAPI.sendGcodeCommand(hexValue);
        backendAPI.sendGcodeCommand("~");
    }


    @Override
    public void executeOnBatch(List<GCodeInstruction> instructions) throws Exception {

    }

    @Override
    public List<String> getPortNames() throws Exception {
        // A separate connection object is built only to list the local ports; the backend's own
        // link is not used for this.
        JSerialConnection connection = new JSerialConnection();
        return connection.getPortNames();
    }

    @Override
    public Position getCurrentPosition() throws Exception {
        return null;
    }

    @Override
    public void handleCarve(File selectedFile) throws Exception {
        // The file is handed to the backend before send is called.
        backendAPI.setGcodeFile(selectedFile);
        backendAPI.send();
    }

    @Override
    public void handleCancel() throws Exception{
        // The job is cancelled first, and only then is the loaded file cleared.
        backendAPI.cancel();
        backendAPI.clearGcodeFile();
    }

    @Override
    public void handleFrame(List<String> gcodeCommands) {
        backendAPI.sendInstructions(gcodeCommands);
    }

    @Override
    public void handlePause() throws Exception{
        // Pause and resume share the one backend pauseResume call.
        backendAPI.pauseResume();
    }

    @Override
    public void handleResume() throws Exception{
        backendAPI.pauseResume();
    }
}
