/*
 * Drives a network-connected controller through one socket controller. The connection string must
 * have the form "IP:port", with an IPv4 address and a port from 1 to 65535, and it is checked
 * before the controller connects. Immediate actions such as jogging, homing, hold, zeroing and
 * tool probing are built as G-code or GRBL command strings and sent one at a time. A carve job is
 * read from a file and stripped of blank and comment lines, then loaded into the controller and
 * started. Pause, resume, recover and cancel then act on that loaded job through the controller's
 * execution calls.
 */
package com.lanverio.driver.websocket.strategy;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;
import com.lanverio.core.uitils.GcodeUtils;
import com.lanverio.driver.websocket.model.ConnectionResult;
import com.lanverio.driver.websocket.test.SocketCNCController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocketCNCStrategy implements IDeviceControlStrategy {
    
    /**
     * Every command and all job control go through this controller; the class holds no other
     * state.
     */
    private final SocketCNCController socketCNCController;


    public SocketCNCStrategy(SocketCNCController socketCNCController) {
        this.socketCNCController = socketCNCController;
    }


    @Override
    public ConnectionResult connect(JsonNode connectionData,  String trackId) throws Exception {
        ConnectionResult result = new ConnectionResult();
        // The parsing below depends on this check: once it passes, the split gives exactly two
        // parts and the port parses as an integer.
        if (!validateConnectionParams(connectionData)) {
            result.setSuccess(false);
            result.setMessage("IP地址和端口格式错误，应为'IP:端口'");
            return result;
        }

        String ipAndPort = connectionData.get("ipAndPort").asText();
        result.setConnectionInfo(ipAndPort);

        // 解析IP地址和端口
        String[] parts = ipAndPort.split(":");
        String ipAddress = parts[0];
        int port = Integer.parseInt(parts[1]);
        
        boolean success = socketCNCController.connect(ipAddress, port);
        result.setSuccess(success);
        // A newly made socket connection is always reported as having no active task.
        result.setHasActiveTask(false);

        if (success) {
            result.setMessage(ControllerState.CONNECTED.toString());
        } else {
            result.setMessage("设备连接失败");
        }

        return result;
    }

    @Override
    public boolean validateConnectionParams(JsonNode connectionData) {
        if (connectionData == null || !connectionData.has("ipAndPort")) {
            return false;
        }
        
        String ipAndPort = connectionData.get("ipAndPort").asText();
        if (!ipAndPort.contains(":")) {
            return false;
        }
        
        String[] parts = ipAndPort.split(":");
        if (parts.length != 2) {
            return false;
        }
        
        String ipAddress = parts[0];
        String portStr = parts[1];
        
        // 验证IP地址格式
        if (!isValidIpAddress(ipAddress)) {
            return false;
        }
        
        // 验证端口号
        try {
            int port = Integer.parseInt(portStr);
            // Only ports from 1 to 65535 are accepted; 0 and negative numbers are rejected like
            // non-numeric text.
            if (port <= 0 || port > 65535) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        
        return true;
    }
    
    private boolean isValidIpAddress(String ipAddress) {
        // Each of the four dot-separated octets must be 0 to 255 in at most three digits, so host
        // names such as "localhost" fail.
        String ipv4Pattern = 
            "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
            "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
            
        return ipAddress.matches(ipv4Pattern);
    }

    @Override
    public void disconnect() throws Exception {
        socketCNCController.disconnect();
    }

    @Override
    public boolean isConnected() {
        return socketCNCController.isConnected();
    }


    @Override
    public void adjustManualLocation(double xstep, double ystep, double zstep, double feed,UnitUtils.Units units) throws Exception {
        // The units argument is not used: the move is always generated in millimetres and in
        // relative mode (G91), and the "$J=" prefix turns it into a GRBL jog.
        String command = GcodeUtils.generateMoveCommand("G91", feed, xstep, ystep, zstep,UnitUtils.Units.MM);
        socketCNCController.sendCommand("$J=" + command);
    }

    @Override
    public void jogToPosition(double x, double y, int feedRate) throws Exception {
        // Absolute jogs are refused on this link; relative moves go through adjustManualLocation
        // instead.
        throw new UnsupportedOperationException("jogToPosition is only supported for serial connection");
    }

    @Override
    public GCodeInstruction performHomingCycle() throws Exception {
        // "$H" is sent and no instruction is returned, which the interface allows as a null
        // result.
        socketCNCController.sendCommand("$H");
        return null;
    }

    @Override
    public void performUnLock() throws Exception {
        // "$X" is the GRBL unlock, as on the serial link.
        socketCNCController.sendCommand("$X");
    }

    @Override
    public void performHold() throws Exception {
        // "!" is the GRBL feed hold; performResume does not send a raw character but calls the
        // controller's resumeExecution.
        socketCNCController.sendCommand("!");
    }

    @Override
    public void performResume() throws Exception {
        // 调用恢复方法，socketCNCController会处理恢复逻辑
        socketCNCController.resumeExecution();
    }

    @Override
    public void resetZero() throws Exception {
        // G92 makes the current position read as X0 Y0 by shifting the coordinate offset, without
        // moving the machine; Z keeps its value.
        socketCNCController.sendCommand("G92 X0 Y0");
    }

    @Override
    public void resetZeroForZ() throws Exception {
        socketCNCController.sendCommand("G92 Z0");
    }

    @Override
    public void adjustedTool(double depth, double feedRate, double thickness) throws Exception {
        // 工具长度探测：先快速探测，抬起后再慢速探测，最后按厚度设置Z零点
        double probeDepth = Math.abs(depth);
        // The slow feed is a tenth of the feed rate but never below 10; feedRate 200 gives 20, and
        // feedRate 50 gives 10.
        double slowFeed = Math.max(10.0, feedRate / 10.0);   // 慢速探测为进给速率的1/10
        // The steps are: millimetres and relative mode, a fast probe down up to probeDepth, a 2 mm
        // lift, and a slow probe up to 5 mm. Then absolute mode, with the touched height declared
        // as thickness, a 10 mm relative lift, and back to absolute. For example, depth -15,
        // feedRate 200 and thickness 0.5 give "G38.2 Z-15.000 F200.0", "G38.2 Z-5 F20.0" and "G92
        // Z0.500".
        List<String> instructions = Arrays.asList(
                "G21",
                "G91",
                String.format("G38.2 Z-%.3f F%.1f", probeDepth, feedRate),
                "G0 Z2",
                String.format("G38.2 Z-5 F%.1f", slowFeed),
                "G90",
                String.format("G92 Z%.3f", thickness),
                "G91",
                "G0 Z10",
                "G90");
        // Each step is a separate sendCommand call, made in list order, because the probe, lift
        // and offset steps depend on the modes set before them.
        for (String instruction : instructions) {
            socketCNCController.sendCommand(instruction);
        }
    }

    @Override
    public void executeProbeTest(int x, int y, int z) throws Exception {
    }

    @Override
    public void sendSpindleCommand() throws Exception {
        // Spindle on with a fixed S value, then a feed rate for the G1 moves that follow.
        socketCNCController.sendCommand("M3 S50");
        socketCNCController.sendCommand("G1 F1000");

    }

    @Override
    public void sendUnSpindleCommand() throws Exception {
        // Spindle off with zero speed, then a bare G0 to set the modal motion back to rapid.
        socketCNCController.sendCommand("M5 S0");
        socketCNCController.sendCommand("G0");
    }

    @Override
    public void sendGcodeCommand(String command) throws Exception {
    }

    @Override
    public void sendInstructions(List<String> gcodeList) throws Exception {
    }


    @Override
    public void setLaserMode(String command) throws Exception{
        socketCNCController.sendCommand(command);
    }

    @Override
    public void setRGBLight(boolean startAngle) throws Exception {

    }

    @Override
    public void handleChangeLightColor(String hexValue) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    @Override
    public void executeOnBatch(List<GCodeInstruction> instructions) throws Exception {

    }

    @Override
    public void handleRecover() {
        // 恢复已暂停的G代码执行
        socketCNCController.resumeExecution();
    }

    @Override
    public List<String> getPortNames() throws Exception {
        // A socket link has no local serial ports, so an immutable empty list is returned.
        return List.of();
    }

    @Override
    public Position getCurrentPosition() throws Exception {
        return null;
    }

    @Override
    public void handleCarve(File selectedFile) throws IOException {
        // The file name is recorded before the file is read, so it is set even if reading then
        // fails.
        socketCNCController.setFilename(selectedFile.getName());
        // 预处理G代码行（移除空行和注释）
        List<String> processedLines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(selectedFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first. Blank lines and lines that start with ";" or "(" are
                // dropped, while trailing comments stay: "  G1 X5 ; move" is kept as "G1 X5 ;
                // move", and "(header)" is removed.
                if (!line.isEmpty() && !line.startsWith(";") && !line.startsWith("(")) {
                    processedLines.add(line);
                }
            }
        }
        // The full filtered list is loaded before execution starts. An IOException while reading
        // skips both calls, so the controller's loaded code is not replaced.
        socketCNCController.loadGCode(processedLines);
        
        // 开始执行G代码
        socketCNCController.startExecution();
    }

    @Override
    public void handleCancel() {
        // Cancelling only stops execution; the loaded lines are not cleared here.
        socketCNCController.stopExecution();
    }

    @Override
    public void handleFrame(List<String> gcodeCommands) {
        // Each outline move is sent once, as a command (not as a job).
        for (String command : gcodeCommands) {
            socketCNCController.sendCommand(command);
        }
    }

    @Override
    public void handlePause() {
        // Pausing and resuming act on the job loaded by handleCarve, through the controller rather
        // than raw command characters.
        socketCNCController.pauseExecution();
    }

    @Override
    public void handleResume() {
        socketCNCController.resumeExecution();
    }
}
