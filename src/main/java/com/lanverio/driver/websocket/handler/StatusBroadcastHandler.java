/*
 * Turns controller status reports and G-code command events into JSON messages for WebSocket
 * clients. processStatusString records each status in the shared CommandPositionTracker and builds
 * work and machine positions in millimetres. It reads the "Pn:" field of the raw report as a probe
 * or limit trigger and broadcasts a device-status event to every client. It then asks
 * CarveCancelCoordinator whether a pending carve cancel has finished, and sends any completion
 * only to the channel it names. The other methods report commands that were sent, completed or
 * failed, and pass raw controller messages on, all through the shared WebSocketContext.
 */
package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.core.enums.MessageType;
import com.lanverio.core.model.ControllerStatus;
import com.lanverio.core.model.GCodeInstruction;
import com.lanverio.core.model.Position;
import com.lanverio.core.model.UnitUtils;
import com.lanverio.core.uitils.CommandPositionTracker;
import com.lanverio.core.uitils.Utils;
import com.lanverio.driver.websocket.model.StatusItem;
import com.lanverio.driver.websocket.service.CarveCancelCoordinator;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusBroadcastHandler {
    private static final Logger logger = LoggerFactory.getLogger(StatusBroadcastHandler.class);
    /**
     * One static ObjectMapper serves all instances; Jackson's ObjectMapper can serialize from
     * several threads once configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final WebSocketContext context;
    private final CommandPositionTracker positionTracker;
    private final CarveCancelCoordinator carveCancelCoordinator;

    public StatusBroadcastHandler(WebSocketContext context, CommandPositionTracker positionTracker,
                                  CarveCancelCoordinator carveCancelCoordinator) {
        this.context = context;
        this.positionTracker = positionTracker;
        this.carveCancelCoordinator = carveCancelCoordinator;
    }

    /**
     * statusString is the raw report and is read only for its "Pn:" field; it must be non-null
     * whenever status is, because contains is called on it directly.
     */
    public void processStatusString(ControllerStatus status, String statusString) {
        if (status == null) {
            return;
        }

        try {
            // The tracker is updated before anything is built or sent, so it reflects this report
            // even if serializing or broadcasting fails later.
            positionTracker.recordStatus(status);
            if (status.getWorkCoord() != null) {
                positionTracker.recordPosition(status.getWorkCoord());
            }
            
            // ✅ 将所有单位位置转换为MM单位输出
            UnitUtils.Units units = UnitUtils.Units.MM;
            
            // 构建位置数据（支持多坐标系统）
            Map<String, Object> positionData = new HashMap<>();
            
            // 工作坐标 (WPos) - 用户可见的坐标系统（MM）
            if (status.getWorkCoord() != null) {
                // getPositionIn converts to millimetres whatever units the controller reported in.
                Position workCoord = status.getWorkCoord().getPositionIn(units);
                Map<String, Double> workPosition = new HashMap<>();
                // Formatting with Utils.formatter and parsing back rounds each axis to that
                // formatter's precision while keeping a numeric JSON value instead of a string.
                workPosition.put("X", Double.parseDouble(Utils.formatter.format(workCoord.x)));
                workPosition.put("Y", Double.parseDouble(Utils.formatter.format(workCoord.y)));
                workPosition.put("Z", Double.parseDouble(Utils.formatter.format(workCoord.z)));
                // The key is added only when work coordinates exist, so clients must cope with a
                // missing workPosition.
                positionData.put("workPosition", workPosition);
            }
            
            // 机器坐标 (MPos) - GRBL内部坐标系统（MM）
            if (status.getMachineCoord() != null) {
                // Machine coordinates are converted and rounded the same way, and machinePosition
                // is likewise absent when the report has none.
                Position machineCoord = status.getMachineCoord().getPositionIn(units);
                Map<String, Double> machinePosition = new HashMap<>();
                machinePosition.put("X", Double.parseDouble(Utils.formatter.format(machineCoord.x)));
                machinePosition.put("Y", Double.parseDouble(Utils.formatter.format(machineCoord.y)));
                machinePosition.put("Z", Double.parseDouble(Utils.formatter.format(machineCoord.z)));
                positionData.put("machinePosition", machinePosition);
            }


            // Both stay null when the report has no pin field, and StatusItem then carries nulls
            // for them.
            String eventType = null;
            String triggerPin = null;
            if(statusString.contains("Pn:")) {
                // extractPinState returns the text after "Pn:" up to the next '|' or '>'.
                triggerPin= extractPinState(statusString);
                if(triggerPin !=null && !triggerPin.isEmpty()) {
                    // Only single-letter values are classified: "P" is a probe hit, and "X", "Y"
                    // or "Z" is a limit hit. A combined value such as "XZ" or "PX" leaves
                    // eventType null while triggerPin still holds the raw text.
                    if(triggerPin.equals("P")){
                        eventType="probeTriggered";
                    }else if(triggerPin.equals("X") || triggerPin.equals("Y") ||triggerPin.equals("Z")){
                        eventType="limitTriggered";
                    }
                }
            }
            StatusItem statusItem = new StatusItem(status.getState().toString(),positionData, eventType, triggerPin);
            // The code follows eventType alone, so a plain status report and an unclassified pin
            // value such as "XY" share the default code 22050003.
            DriverMessageCode statusCode = "limitTriggered".equals(eventType)
                    ? DriverMessageCode.CODE_22050004
                    : "probeTriggered".equals(eventType)
                    ? DriverMessageCode.CODE_22050005
                    : DriverMessageCode.CODE_22050003;
            // The status broadcast goes out before the cancel check, so clients receive this
            // report's position before any cancel completion built from the same data.
            context.broadcastToAll(objectMapper.writeValueAsString(
                    ResponseBuilder.event(ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE, statusCode, statusItem)));
            // completeIfTerminal gets the same positionData map that was just broadcast; when it
            // returns a completion, the event goes only to that completion's channel.
            carveCancelCoordinator.completeIfTerminal(status, positionData)
                    .ifPresent(completion -> context.sendToChannel(
                            completion.getChannel(),
                            ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_CANCEL,
                            completion.getEvent()));

        } catch (Exception e) {
            // Any failure here, serialization errors included, reaches the caller as an unchecked
            // exception.
            throw new RuntimeException(e);
        }

    }

    public void updateControllerStatus(ControllerStatus status) {
        if (status == null) return;

        // Only the state name is sent; Map.of builds an immutable map.
        Map<String, Object> data = Map.of("state",status.getState()
                .toString());

        // This message is made with toString() on the ResponseBuilder result, not through
        // objectMapper as in the other methods.
        context.broadcastToAll(ResponseBuilder.event(
                ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE,
                DriverMessageCode.CODE_22050008,
                data).toString());
    }

    public void broadcastCommandSent(GCodeInstruction command) {
        // command must be non-null, since its id and text are read for this log line first.
        logger.info("🔔 StatusBroadcastHandler.broadcastCommandSent: id={}, command={}",
                command.getId(), command.getCommandString());
        try {
            // Jackson serializes the whole GCodeInstruction under "command", so clients see
            // whatever properties it exposes.
            String res = objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                            ResponseBuilder.MessageType.MACHINE_COMMAND_SENT,
                            DriverMessageCode.CODE_22000001,
                            Map.of("command", command)));
            logger.info("Command sent: {}",res);
            context.broadcastToAll(res);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize command sent message", e);
        }
    }

    public void broadcastCommandComplete(GCodeInstruction command) {
        try {
            Map<String, Object> responseData = new HashMap<>();
            responseData.put("command", command);
            // Duration is response minus sent timestamp, e.g. 1500 − 1200 = 300 ms.
            responseData.put("executionTimeMs", command.getResponseTimestamp() - command.getSentTimestamp());
            
            String res = objectMapper.writeValueAsString(
                    ResponseBuilder.success(
                            ResponseBuilder.MessageType.MACHINE_COMMAND_COMPLETE,
                            DriverMessageCode.CODE_22000002,
                            responseData));
            // 格式化时间戳
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
            // Only positive timestamps are formatted, as local clock time; otherwise the log shows
            // "N/A".
            String sentTime = command.getSentTimestamp() > 0 ? 
                          sdf.format(new Date(command.getSentTimestamp())) : "N/A";
            String completeTime = command.getResponseTimestamp() > 0 ? 
                                sdf.format(new Date(command.getResponseTimestamp())) : "N/A";
            
            // 生成状态更新消息
            String status = "\nCommand Status Update:\n" +
                           String.format("ID: %d | Command: %s | Status: %s | Sent Time: %s | Complete Time: %s",
                                      command.getId(),
                                      command.getCommandString(),
                                      command.isOk() ? "Success" : "Failed",
                                      sentTime, completeTime);
            // The readable summary goes only to the log; clients receive just res.
            logger.info("Command completed: {}\n{}",res,status);
            context.broadcastToAll(res);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public void broadcastCommandError(GCodeInstruction command, String message) {
        // Errors that the instruction marks as expected for this response are logged and dropped.
        // A null command skips this check and is still broadcast, with "command" set to null.
        if (command != null && command.isExpectedNonFatalError(message)) {
            logger.info("Suppressing expected capability probe error broadcast: command={}, response={}",
                    command.getCommandString(), message);
            return;
        }
        try {
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("command", command);
            errorData.put("rawMessage", message);
            if (command != null) {
                // executionTimeMs is left out when there is no command to time.
                errorData.put("executionTimeMs", command.getResponseTimestamp() - command.getSentTimestamp());
            }
            
            String res = objectMapper.writeValueAsString(
                    ResponseBuilder.error(
                            ResponseBuilder.MessageType.MACHINE_COMMAND_ERROR,
                            DriverMessageCode.CODE_22030001,
                            errorData));
            logger.error("Command error: {}",res);
            context.broadcastToAll(res);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each of VERBOSE, INFO, ALARM and ERROR maps to its own message type and code; any other
     * MessageType leaves jsonResponse null, so nothing is sent.
     */
    public void broadcastMessage(MessageType messageType, String message) {
        try {
            String jsonResponse = null;
            Map<String, Object> data = new HashMap<>();
            data.put("rawMessage", message);

            if(messageType == MessageType.VERBOSE) {
                jsonResponse = objectMapper.writeValueAsString(
                        ResponseBuilder.event(
                                ResponseBuilder.MessageType.MACHINE_MESSAGE_VERBOSE,
                                DriverMessageCode.CODE_22050009,
                                data));

            } else if (messageType == MessageType.INFO) {
                jsonResponse = objectMapper.writeValueAsString(
                        ResponseBuilder.event(
                                ResponseBuilder.MessageType.MACHINE_MESSAGE_INFO,
                                DriverMessageCode.CODE_22050010,
                                data));
            } else if (messageType == MessageType.ALARM) {
                jsonResponse = objectMapper.writeValueAsString(
                        ResponseBuilder.event(
                                ResponseBuilder.MessageType.MACHINE_MESSAGE_ALARM,
                                DriverMessageCode.CODE_22050011,
                                data));
            } else if(messageType == MessageType.ERROR) {
                jsonResponse = objectMapper.writeValueAsString(
                        ResponseBuilder.event(
                                ResponseBuilder.MessageType.MACHINE_MESSAGE_ERROR,
                                DriverMessageCode.CODE_22050012,
                                data));
            }

            // Unlike the other methods, this goes through sendToCncController rather than
            // broadcastToAll.
            if(jsonResponse != null) context.sendToCncController(jsonResponse);
        } catch (JsonProcessingException e) {
            logger.error("Failed to serialize message", e);
        }
    }

    /**
     * Examples: "<Idle|MPos:0,0,0|Pn:XZ>" gives "XZ", "<Run|Pn:P|FS:0,0>" gives "P", a string
     * without "Pn:" gives "", and "Pn:Y" with no terminator gives "Y".
     */
    public String extractPinState( String statusString) {
            // 查找 Pn: 字段
        int pnIndex = statusString.indexOf("Pn:");
        if (pnIndex != -1) {
            // 取 Pn: 后面的内容直到下一个 | 或 >
            String afterPn=statusString.substring(pnIndex +3);
            // '|' is searched first, so a following field ends the value before the closing '>' is
            // considered.
            int endIndex = afterPn.indexOf('|');
            if (endIndex == -1) {
                endIndex =afterPn.indexOf('>');
            }
            if(endIndex != -1){
                return afterPn.substring(0, endIndex);
            }
            return afterPn;
        }
        return "";
    }
}
