/*
 * Builds the JSON replies the driver sends over its WebSocket. Each reply is an object with
 * status, type, numeric code and data fields. Every public builder ends in response(), which
 * writes the MessageType constant's name (not its description) as type and turns data into a JSON
 * object. carveCancel picks an error or success code from a cancel event's phase and reason. The
 * deprecated overloads keep older string, object, list and percent call styles working:
 * DriverMessageCodeResolver chooses the code, and the legacy value is shaped into data.
 */
package com.lanverio.driver.websocket.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.websocket.model.CarveCancelEvent;

import java.util.List;

public class ResponseBuilder {

    /**
     * Only the constant name reaches the reply, through messageType.name() in the builders below;
     * the description is kept per constant and returned by getDescription. Several constants share
     * a description and some have an empty one, so a description cannot be mapped back to a single
     * constant.
     */
    public enum MessageType {
        TIMELAPSE("timelapse"),
        CNC_STAGE("cnc stage"),
        DEVICE_CONFIG_AUTO_HOME("device config auto home"),
        DEVICE_REGISTER_USER_INFO("register user info"),
        DEVICE_CHANGE_CONNECTION_TYPE("register user info"),
        DEVICE_STATUS_CHANGE("device status change"),
        MQTT_BRIDGE_EVENT("driver mqtt bridge event"),
        DEVICE_CONTROL_HOME("device home"),
        DEVICE_CONTROL_JOG("device jog"),
        DEVICE_CONTROL_JOG_TO_POSITION("device jog to position"),
        DEVICE_CONTROL_UNLOCK("device unlock"),
        DEVICE_CONTROL_SOFT_RESET("device soft reset"),
        DEVICE_CONTROL_HOLD("device hold"),
        DEVICE_CONTROL_RESET_XY("device reset xy"),
        DEVICE_CONTROL_RESET_Z("device reset z"),
        DEVICE_CONTROL_ADJUSTED_TOOL("device adjusted tool"),
        DEVICE_CONTROL_CONFIRM_Z_ZERO("device confirm z zero"),
        DEVICE_CONTROL_SPINDLE ("device spindle"),
        DEVICE_CONTROL_UN_SPINDLE ("device un spindle"),
        DEVICE_CONTROL_SERIALS("device serials"),
        DEVICE_CONTROL_SET_LASER_MODE("device set laser mode"),
        DEVICE_CONTROL_PHOTO_GRAPH("device photograph"),
        DEVICE_CONTROL_RECOVER("device recover"),
        DEVICE_CONTROL_CARVE("device crave"),
        DEVICE_CONTROL_CARVE_CANCEL("device carve cancel"),
        DEVICE_CONTROL_CARVE_PAUSE("device carve pause"),
        DEVICE_CONTROL_CARVE_RESUME("device carve resume"),
        DEVICE_CONTROL_CARVE_FRAME("device carve frame"),
        DEVICE_CONTROL_CHECK_CHECKPOINT("device check checkpoint"),
        DEVICE_CONTROL_RECOVER_CHECKPOINT("device recover checkpoint"),
        DEVICE_CONTROL_RESTORE_CHECKPOINT_COORDINATES
                ("device restore checkpoint coordinates"),
        DEVICE_CONTROL_SAVE_CHECKPOINT("device save checkpoint"),
        DEVICE_CONTROL_CLEAR_CHECKPOINT("device clear checkpoint"),
        DEVICE_CONTROL_HANDLE_BINARY_FRAME("device handle binary frame"),
        DEVICE_CONTROL_HANDLE_SVG("device handle svg"),
        DEVICE_CONTROL_HANDLE_STL_DATA("device handle stl data"),
        STL_NON_WATERTIGHT("STL NON WATERTIGHT"),
        CARVE_SUCCESS("carve success"),
        CARVE_ERROR("carve error"),
        MACHINE_MESSAGE_VERBOSE("machine message"),
        MACHINE_MESSAGE_INFO("machine message"),
        MACHINE_MESSAGE_ALARM("machine message"),
        MACHINE_MESSAGE_ERROR("machine message"),
        MACHINE_COMMAND_COMPLETE("machine command complete"),
        MACHINE_COMMAND_ERROR("machine command ERROR"),
        DEVICE_CONTROL_HANDLE_CHUNKED_DATA("device handle chunked data"),
        MACHINE_LIMIT_TRIGGERED("machine limit triggered"),
        MACHINE_PROBE_TRIGGERED("machine limit triggered"),
        APP_VERSION("app version"),
        CARVING_RECOVERY_NOTIFICATION("carving recovery notification"),
        DEVICE_CONNECT("device connect"),
        OTHER("other"),
        MACHINE_COMMAND_SENT(""),
        TASK_CHECK(""),
        ROLLBACK_EXECUTED(""),
        CARVE_CANCELLED(""),
        ROLLBACK_REQUEST(""),
        AUTO_TOOL_CHANGE_STARTED(""),
        AUTO_TOOL_CHANGE_READY("auto tool change ready"),
        DEVICE_CONTROL_TOOL_OPERATION("device tool operation"),
        CLEAR_START_POSITION("clear start position"),
        PROBE_TEST("probe test"),
        VERBOSE_SETTING("verbose setting"),
        GCODE_FILE_SAVED("gcode file saved"),
        LIGHT_CONTROL("light control"),
        VIDEO_READY("video ready"),
        VIDEO_COMPLETE("video complete"),
        VIDEO_RECORDING_STARTED("video recording started"),
        VIDEO_RECORDING_PROGRESS("video recording progress"),
        CAMERA_STREAM_START("camera stream start"),
        CAMERA_ERROR("camera error"),
        H264_STREAM_START("h264 stream start"),
        H264_STREAM_STOP("h264 stream stop"),
        H264_STREAM_ERROR("h264 stream error"),
        FIRMWARE_UPGRADE_READY("firmware upgrade ready"),
        FIRMWARE_UPGRADE_COMPLETE("firmware upgrade complete"),
        FIRMWARE_UPGRADE_FAILED("firmware upgrade failed"),
        FIRMWARE_UPGRADE_PROGRESS("firmware upgrade progress"),
        CARVE_PROGRESS("carve progress"),
        CARVE_STREAM_STATE("carve stream state"),
        GCODE_BATCH_FILE_SAVED("gcode batch file saved"),
        GCODE_BATCH_MERGED("gcode batch merged"),
        GCODE_BATCH_ERROR("gcode batch error"),
        WIFI_CONNECT("wifi connect"),
        WIFI_DISCONNECT("wifi disconnect"),
        WIFI_SEND_GCODE("wifi send gcode"),
        WIFI_STATUS("wifi status"),
        WIFI_CNC_RESPONSE("wifi cnc response"),
        WIFI_SCAN("wifi scan"),
        WIFI_AUTO_CONNECT("wifi auto connect");

        private final String description;

        MessageType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Shared by every static builder here; it converts arbitrary data objects and carve events
     * into JSON trees with valueToTree.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * With no data argument the reply carries "data": null. A DriverMessageCode second argument
     * selects this overload, because it is more specific than the deprecated Object overload.
     */
    public static ObjectNode success(MessageType messageType, DriverMessageCode code) {
        return response("success", messageType.name(), code, null);
    }

    public static ObjectNode success(MessageType messageType, DriverMessageCode code, Object data) {
        return response("success", messageType.name(), code, data);
    }

    public static ObjectNode error(MessageType messageType, DriverMessageCode code) {
        return response("error", messageType.name(), code, null);
    }

    public static ObjectNode error(MessageType messageType, DriverMessageCode code, Object data) {
        return response("error", messageType.name(), code, data);
    }

    /**
     * The type is a plain String rather than a MessageType, because progressType can yield values
     * such as "PROGRESS" that are not enum names.
     */
    public static ObjectNode progress(String action, DriverMessageCode code, Object data) {
        return response("progress", action, code, data);
    }

    /**
     * The same shape as success and error, but with status "event", for notices that do not answer
     * a request.
     */
    public static ObjectNode event(MessageType messageType, DriverMessageCode code, Object data) {
        return response("event", messageType.name(), code, data);
    }

    /**
     * The checks run in a fixed order. A phase of "failed" wins over any reason. Next, the reasons
     * "cancel_already_pending" and "already_idle" give errors. Anything else is a success whose
     * code depends on whether the phase is "completed".
     */
    public static ObjectNode carveCancel(CarveCancelEvent event) {
        if ("failed".equals(event.getPhase())) {
            // Only this branch converts the event to a tree first, so that its "reason" field can
            // be removed. The other branches serialize the whole event, reason included.
            ObjectNode data = objectMapper.valueToTree(event);
            data.remove("reason");
            return error(
                    MessageType.DEVICE_CONTROL_CARVE_CANCEL,
                    DriverMessageCode.CODE_23330006,
                    data
            );
        }

        // This is reached only when the phase is not "failed". For example, phase "failed" with
        // reason "already_idle" still returns CODE_23330006.
        if ("cancel_already_pending".equals(event.getReason())) {
            return error(MessageType.DEVICE_CONTROL_CARVE_CANCEL, DriverMessageCode.CODE_23320001, event);
        }
        if ("already_idle".equals(event.getReason())) {
            return error(MessageType.DEVICE_CONTROL_CARVE_CANCEL, DriverMessageCode.CODE_23320002, event);
        }

        // Calling equals on the literal keeps a null phase safe. Any phase other than "completed",
        // null included, gets CODE_23300005.
        DriverMessageCode code = "completed".equals(event.getPhase())
                ? DriverMessageCode.CODE_23300006
                : DriverMessageCode.CODE_23300005;
        return success(MessageType.DEVICE_CONTROL_CARVE_CANCEL, code, event);
    }

    /**
     * 兼容旧调用点，内部使用 OTHER 类型并输出新的数字协议。
     */
    @Deprecated
    public static ObjectNode success(String message) {
        // OTHER has no case in legacyStringData, so the message only guides the resolver's code
        // choice and the reply's data is null.
        return success(MessageType.OTHER, message);
    }

    /**
     * Picked for any String argument. The text goes into a type-specific field. For example,
     * CNC_STAGE with "abc" gives data {"rawData":"abc"}. Types without a field get "data": null.
     */
    @Deprecated
    public static ObjectNode success(MessageType messageType, String message) {
        DriverMessageCode code = DriverMessageCodeResolver.success(messageType, message);
        return success(messageType, code, legacyStringData(messageType, message));
    }

    /**
     * Picked for arguments that are neither String, List nor DriverMessageCode. The object itself
     * becomes data, and response() wraps it under "value" if it does not serialize to a JSON
     * object.
     */
    @Deprecated
    public static ObjectNode success(MessageType messageType, Object messageObject) {
        return success(
                messageType,
                DriverMessageCodeResolver.success(messageType, messageObject),
                messageObject
        );
    }

    /**
     * A list is always nested under a named field instead of being wrapped as "value". For
     * example, DEVICE_CONTROL_SERIALS with ["a","b"] gives data {"ports":["a","b"]}, and any other
     * type uses "items".
     */
    @Deprecated
    public static ObjectNode success(MessageType messageType, List<?> messageList) {
        ObjectNode data = nodeFactory.objectNode();
        String fieldName = messageType == MessageType.DEVICE_CONTROL_SERIALS ? "ports" : "items";
        data.set(fieldName, objectMapper.valueToTree(messageList));
        return success(
                messageType,
                DriverMessageCodeResolver.success(messageType, messageList),
                data
        );
    }

    /**
     * The error text is not copied into the reply; it only feeds the resolver's code choice, and
     * data is null.
     */
    @Deprecated
    public static ObjectNode error(String message) {
        return error(MessageType.OTHER, message);
    }

    @Deprecated
    public static ObjectNode error(MessageType messageType, String message) {
        return error(messageType, DriverMessageCodeResolver.error(messageType, message));
    }

    /**
     * The object is sent as data. The code comes from DriverMessageCodeResolver.error.
     */
    @Deprecated
    public static ObjectNode error(MessageType messageType, Object messageObject) {
        return error(
                messageType,
                DriverMessageCodeResolver.error(messageType, messageObject),
                messageObject
        );
    }

    /**
     * For example, progress("upload chunk", 50.0) gives type DEVICE_CONTROL_HANDLE_CHUNKED_DATA
     * and data {"action":"upload chunk","percent":50.0}.
     */
    @Deprecated
    public static ObjectNode progress(String action, double percent) {
        ObjectNode data = nodeFactory.objectNode();
        data.put("action", action);
        data.put("percent", percent);
        return progress(
                progressType(action),
                DriverMessageCodeResolver.progress(action, percent),
                data
        );
    }

    /**
     * Field order in the output is status, type, code, then data. The code is written as whatever
     * code.value() returns.
     */
    private static ObjectNode response(String status, String type, DriverMessageCode code, Object data) {
        ObjectNode response = nodeFactory.objectNode();
        response.put("status", status);
        response.put("type", type);
        response.put("code", code.value());
        // The data key is always present. A null input becomes an explicit JSON null instead of an
        // omitted field.
        if (data == null) {
            response.putNull("data");
            return response;
        }

        // A JsonNode argument is attached as it is, without conversion; anything else goes through
        // Jackson serialization.
        JsonNode dataNode = (data instanceof JsonNode)
                ? (JsonNode) data
                : objectMapper.valueToTree(data);
        // Data is always an object or null. A scalar or array is wrapped: the String "ok" gives
        // {"value":"ok"} and a list gives {"value":[...]}.
        if (dataNode.isObject()) {
            response.set("data", dataNode);
        } else {
            ObjectNode wrapper = nodeFactory.objectNode();
            wrapper.set("value", dataNode);
            response.set("data", wrapper);
        }
        return response;
    }

    /**
     * This returns null for every type not listed, and response() then emits "data": null. The
     * four MACHINE_MESSAGE_* types all use "rawMessage".
     */
    private static ObjectNode legacyStringData(MessageType messageType, String value) {
        String field;
        switch (messageType) {
            case CNC_STAGE:
                field = "rawData";
                break;
            case DEVICE_STATUS_CHANGE:
                field = "state";
                break;
            case MACHINE_MESSAGE_VERBOSE:
            case MACHINE_MESSAGE_INFO:
            case MACHINE_MESSAGE_ALARM:
            case MACHINE_MESSAGE_ERROR:
                field = "rawMessage";
                break;
            case APP_VERSION:
                field = "version";
                break;
            case WIFI_CNC_RESPONSE:
                field = "response";
                break;
            default:
                field = null;
                break;
        }
        if (field == null) {
            return null;
        }
        ObjectNode data = nodeFactory.objectNode();
        data.put(field, value);
        return data;
    }

    /**
     * The substring checks run in this order, so the first match wins. For example, "processing
     * chunk" contains both "chunk" and "processing" and maps to
     * DEVICE_CONTROL_HANDLE_CHUNKED_DATA. A null action or one with no match gives "PROGRESS".
     */
    private static String progressType(String action) {
        if (action == null) {
            return "PROGRESS";
        }
        if (action.contains("chunk")) {
            return MessageType.DEVICE_CONTROL_HANDLE_CHUNKED_DATA.name();
        }
        if (action.contains("auto_tool_change")) {
            return "AUTO_TOOL_CHANGE_PROGRESS";
        }
        if (action.contains("processing")) {
            return MessageType.CNC_STAGE.name();
        }
        return "PROGRESS";
    }

    /**
     * It is declared last, but static fields are set in textual order during class initialization,
     * and it is only read inside methods. So it is ready before any builder runs.
     */
    private static final JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
}
