/*
 * Turns a ResponseBuilder.MessageType plus a free-text diagnostic message, or a progress action
 * plus a percentage, into one DriverMessageCode constant. The success and error entry points
 * switch on the message type, and for several types refine the choice by searching the lower-cased
 * message for keywords. Error lookups first try a shared set of cross-cutting failures that takes
 * precedence over the per-type result. The Object overloads ignore their payload, answer a couple
 * of types directly and otherwise delegate with an empty message. Everything is static and
 * stateless, and within each method the keyword checks run top to bottom, with the first match
 * winning.
 */
package com.lanverio.driver.websocket.utils;

import java.util.Locale;

/**
 * Resolves detailed numeric message codes from the ResponseBuilder type and the
 * existing human-readable diagnostic message/action.
 */
final class DriverMessageCodeResolver {

    /**
     * The private constructor prevents instances; the class offers only static methods.
     */
    private DriverMessageCodeResolver() {
    }

    /**
     * Lower-cases the message once, then switches on the type. Most cases map to a fixed code,
     * some branch on keywords, and OTHER defers to resolveOtherSuccess. messageType must be
     * non-null, because switching on a null enum throws NullPointerException. A null message is
     * fine, since normalize turns it into an empty string. Types without a case here, such as
     * CARVE_ERROR, fall to the default CODE_20000001.
     */
    static DriverMessageCode success(ResponseBuilder.MessageType messageType, String diagnosticMessage) {
        // Every keyword literal below is lower-case and relies on this normalization; a new
        // keyword written with capitals would never match.
        String message = normalize(diagnosticMessage);
        switch (messageType) {
            case APP_VERSION:
                return DriverMessageCode.CODE_20000002;
            case DEVICE_REGISTER_USER_INFO:
                return DriverMessageCode.CODE_21000001;
            case DEVICE_CHANGE_CONNECTION_TYPE:
                return DriverMessageCode.CODE_21000002;
            case DEVICE_CONFIG_AUTO_HOME:
                return DriverMessageCode.CODE_21000003;
            case DEVICE_CONTROL_SERIALS:
                return DriverMessageCode.CODE_21000004;
            case DEVICE_CONNECT:
                return DriverMessageCode.CODE_21000005;
            case DEVICE_STATUS_CHANGE:
                // "disconnect" is tested before "resum", so a message containing both, e.g.
                // "disconnected, resuming later", yields CODE_21000006. A message with neither
                // word falls back to CODE_21000005, the same code DEVICE_CONNECT gets.
                if (message.contains("disconnect")) {
                    return DriverMessageCode.CODE_21000006;
                }
                if (message.contains("resum")) {
                    return DriverMessageCode.CODE_21000007;
                }
                return DriverMessageCode.CODE_21000005;
            case DEVICE_CONTROL_JOG:
                return DriverMessageCode.CODE_21100001;
            case DEVICE_CONTROL_JOG_TO_POSITION:
                return DriverMessageCode.CODE_21100002;
            case DEVICE_CONTROL_HOME:
                return DriverMessageCode.CODE_21100003;
            case DEVICE_CONTROL_UNLOCK:
                return DriverMessageCode.CODE_21100004;
            case DEVICE_CONTROL_SOFT_RESET:
                return DriverMessageCode.CODE_21100005;
            case DEVICE_CONTROL_HOLD:
                return DriverMessageCode.CODE_21100006;
            case DEVICE_CONTROL_RECOVER:
                return DriverMessageCode.CODE_21100007;
            case DEVICE_CONTROL_RESET_XY:
                return DriverMessageCode.CODE_21100008;
            case DEVICE_CONTROL_RESET_Z:
                return DriverMessageCode.CODE_21100009;
            case DEVICE_CONTROL_ADJUSTED_TOOL:
                // Either phrase selects CODE_21200003: "Automatic tool setting done" normalizes to
                // text containing "automatic", whereas "manual tool setting done" ends at
                // CODE_21200005.
                if (message.contains("automatic") || message.contains("auto tool")) {
                    return DriverMessageCode.CODE_21200003;
                }
                return DriverMessageCode.CODE_21200005;
            case DEVICE_CONTROL_SPINDLE:
                return DriverMessageCode.CODE_21200006;
            case DEVICE_CONTROL_UN_SPINDLE:
                return DriverMessageCode.CODE_21200007;
            case DEVICE_CONTROL_SET_LASER_MODE:
                return DriverMessageCode.CODE_21200008;
            case DEVICE_CONTROL_TOOL_OPERATION:
                // Only the word "remove" separates the two tool operations; every other message,
                // including an empty one, gets CODE_21200009.
                if (message.contains("remove")) {
                    return DriverMessageCode.CODE_21200010;
                }
                return DriverMessageCode.CODE_21200009;
            case MACHINE_COMMAND_SENT:
                return DriverMessageCode.CODE_22000001;
            case MACHINE_COMMAND_COMPLETE:
                return DriverMessageCode.CODE_22000002;
            // The success path also accepts MACHINE_COMMAND_ERROR and returns the same code that
            // error gives this type when no common error matches.
            case MACHINE_COMMAND_ERROR:
                return DriverMessageCode.CODE_22030001;
            case MACHINE_MESSAGE_VERBOSE:
                return DriverMessageCode.CODE_22050009;
            case MACHINE_MESSAGE_INFO:
                return DriverMessageCode.CODE_22050010;
            case MACHINE_MESSAGE_ALARM:
                return DriverMessageCode.CODE_22050011;
            case MACHINE_MESSAGE_ERROR:
                return DriverMessageCode.CODE_22050012;
            case DEVICE_CONTROL_CARVE:
                return DriverMessageCode.CODE_23300001;
            case DEVICE_CONTROL_CARVE_PAUSE:
                return DriverMessageCode.CODE_23300002;
            case DEVICE_CONTROL_CARVE_RESUME:
                return DriverMessageCode.CODE_23300003;
            case DEVICE_CONTROL_CARVE_FRAME:
                return DriverMessageCode.CODE_23300004;
            case DEVICE_CONTROL_CARVE_CANCEL:
                return DriverMessageCode.CODE_23300005;
            case DEVICE_CONTROL_CHECK_CHECKPOINT:
                return DriverMessageCode.CODE_23300008;
            case DEVICE_CONTROL_RECOVER_CHECKPOINT:
                return DriverMessageCode.CODE_23300009;
            case DEVICE_CONTROL_SAVE_CHECKPOINT:
                return DriverMessageCode.CODE_23300010;
            case DEVICE_CONTROL_CLEAR_CHECKPOINT:
                return DriverMessageCode.CODE_23300011;
            case DEVICE_CONTROL_RESTORE_CHECKPOINT_COORDINATES:
                return DriverMessageCode.CODE_23300012;
            case CARVE_SUCCESS:
                return DriverMessageCode.CODE_23300007;
            case TASK_CHECK:
                return DriverMessageCode.CODE_21000010;
            case DEVICE_CONTROL_HANDLE_STL_DATA:
                // "completed" picks CODE_23200002; any other STL-handling text, such as an
                // in-progress note, gets CODE_23200001.
                if (message.contains("completed")) {
                    return DriverMessageCode.CODE_23200002;
                }
                return DriverMessageCode.CODE_23200001;
            // Fall-through: an SVG-handling success and AUTO_TOOL_CHANGE_READY share
            // CODE_23400001.
            case DEVICE_CONTROL_HANDLE_SVG:
            case AUTO_TOOL_CHANGE_READY:
                return DriverMessageCode.CODE_23400001;
            case AUTO_TOOL_CHANGE_STARTED:
                // Checked in the order rough, finish, complete. "finish" also matches "finishing",
                // so "finishing pass started" gives CODE_23400004. "rough pass complete" gives
                // CODE_23400003, because "rough" wins over "complete". Text with none of the three
                // gives CODE_23400002.
                if (message.contains("rough")) {
                    return DriverMessageCode.CODE_23400003;
                }
                if (message.contains("finish")) {
                    return DriverMessageCode.CODE_23400004;
                }
                if (message.contains("complete")) {
                    return DriverMessageCode.CODE_23400005;
                }
                return DriverMessageCode.CODE_23400002;
            case DEVICE_CONTROL_PHOTO_GRAPH:
                return DriverMessageCode.CODE_24000001;
            case VIDEO_READY:
                return DriverMessageCode.CODE_24100003;
            case VIDEO_COMPLETE:
                return DriverMessageCode.CODE_24100004;
            case WIFI_CONNECT:
                return DriverMessageCode.CODE_26000001;
            case WIFI_DISCONNECT:
                // Text containing "already", e.g. "already disconnected", gets CODE_26000002;
                // every other disconnect message gets CODE_26000003.
                if (message.contains("already")) {
                    return DriverMessageCode.CODE_26000002;
                }
                return DriverMessageCode.CODE_26000003;
            case WIFI_SEND_GCODE:
                return DriverMessageCode.CODE_26000004;
            case WIFI_STATUS:
                // This is the same keyword test used for DEVICE_STATUS_CHANGE: any status text
                // containing "disconnect" maps to CODE_26000006, otherwise CODE_26000005.
                if (message.contains("disconnect")) {
                    return DriverMessageCode.CODE_26000006;
                }
                return DriverMessageCode.CODE_26000005;
            case WIFI_SCAN:
                // The test needs "completed" with the "d"; "scan complete" alone still gets
                // CODE_26000007.
                if (message.contains("completed")) {
                    return DriverMessageCode.CODE_26000008;
                }
                return DriverMessageCode.CODE_26000007;
            case WIFI_AUTO_CONNECT:
                // "connected" is matched anywhere in the text, so longer phrases containing that
                // word also give CODE_26000010; everything else gives CODE_26000009.
                if (message.contains("connected")) {
                    return DriverMessageCode.CODE_26000010;
                }
                return DriverMessageCode.CODE_26000009;
            case CNC_STAGE:
                return DriverMessageCode.CODE_23240001;
            // For OTHER the code is picked purely from the message text by resolveOtherSuccess,
            // which also falls back to CODE_20000001.
            case OTHER:
                return resolveOtherSuccess(message);
            default:
                return DriverMessageCode.CODE_20000001;
        }
    }

    /**
     * The payload is never read; only the type matters. DEVICE_STATUS_CHANGE here gives
     * CODE_22050003, unlike the String overload, which gives CODE_21000005 for text without its
     * keywords. Java chooses overloads at compile time. An argument whose static type is Object
     * therefore lands here even when it holds a String. A bare null literal picks the more
     * specific String overload.
     */
    static DriverMessageCode success(ResponseBuilder.MessageType messageType, Object messageData) {
        if (messageType == ResponseBuilder.MessageType.DEVICE_STATUS_CHANGE) {
            return DriverMessageCode.CODE_22050003;
        }
        if (messageType == ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_CANCEL) {
            return DriverMessageCode.CODE_23300005;
        }
        // The empty message matches no keyword, so each remaining type gets its fallback code,
        // e.g. WIFI_SCAN yields CODE_26000007 and OTHER yields CODE_20000001.
        return success(messageType, "");
    }

    /**
     * Resolves in two stages. resolveCommonError scans for failures that can occur under any type,
     * and only if it finds none does the per-type switch run, often handing off to a dedicated
     * resolve method. Types without an error case, such as APP_VERSION, fall to CODE_20030001.
     * messageType must be non-null for the switch.
     */
    static DriverMessageCode error(ResponseBuilder.MessageType messageType, String diagnosticMessage) {
        String message = normalize(diagnosticMessage);

        // This precedence matters. For WIFI_SEND_GCODE with "Device not connected", the common
        // check returns CODE_21020001. The later "not connected" branch therefore only sees text
        // such as "wifi not connected", which gives CODE_26020001.
        DriverMessageCode commonCode = resolveCommonError(message);
        if (commonCode != null) {
            return commonCode;
        }

        switch (messageType) {
            case DEVICE_CONNECT:
                // "unsupported connection" is tested first, then the port/ip/parameter words, then
                // "occupied"; anything else gets CODE_21030001.
                if (message.contains("unsupported connection")) {
                    return DriverMessageCode.CODE_21010002;
                }
                if (message.contains("missing port") || message.contains("ip") || message.contains("parameter")) {
                    return DriverMessageCode.CODE_21010003;
                }
                if (message.contains("occupied")) {
                    return DriverMessageCode.CODE_21030002;
                }
                return DriverMessageCode.CODE_21030001;
            case DEVICE_CHANGE_CONNECTION_TYPE:
                if (message.contains("parameter")) {
                    return DriverMessageCode.CODE_21010004;
                }
                return DriverMessageCode.CODE_21030004;
            case DEVICE_CONFIG_AUTO_HOME:
                // Either "missing" or "parameter" gives CODE_21010005; any other auto-home failure
                // gives CODE_21030005.
                if (message.contains("missing") || message.contains("parameter")) {
                    return DriverMessageCode.CODE_21010005;
                }
                return DriverMessageCode.CODE_21030005;
            case DEVICE_CONTROL_SERIALS:
                return DriverMessageCode.CODE_21030006;
            case DEVICE_STATUS_CHANGE:
                return DriverMessageCode.CODE_21030003;
            case DEVICE_CONTROL_JOG:
                return DriverMessageCode.CODE_21130001;
            case DEVICE_CONTROL_JOG_TO_POSITION:
                return resolveJogToPositionError(message);
            case DEVICE_CONTROL_HOME:
                return DriverMessageCode.CODE_21130003;
            case DEVICE_CONTROL_UNLOCK:
                return DriverMessageCode.CODE_21130004;
            case DEVICE_CONTROL_SOFT_RESET:
                return DriverMessageCode.CODE_21130005;
            case DEVICE_CONTROL_HOLD:
                return DriverMessageCode.CODE_21130006;
            case DEVICE_CONTROL_RECOVER:
                return DriverMessageCode.CODE_21130007;
            case DEVICE_CONTROL_RESET_XY:
                return DriverMessageCode.CODE_21130008;
            case DEVICE_CONTROL_RESET_Z:
                return DriverMessageCode.CODE_21130009;
            case DEVICE_CONTROL_ADJUSTED_TOOL:
                return resolveToolSettingError(message);
            case DEVICE_CONTROL_SPINDLE:
                return DriverMessageCode.CODE_21230006;
            case DEVICE_CONTROL_UN_SPINDLE:
                return DriverMessageCode.CODE_21230007;
            case DEVICE_CONTROL_SET_LASER_MODE:
                // Only "invalid" separates CODE_21210002 from the laser-mode fallback
                // CODE_21230008.
                if (message.contains("invalid")) {
                    return DriverMessageCode.CODE_21210002;
                }
                return DriverMessageCode.CODE_21230008;
            case DEVICE_CONTROL_TOOL_OPERATION:
                // "missing" is tested before "remove", so "missing tool id for remove" gives
                // CODE_21210003 rather than CODE_21230010.
                if (message.contains("missing")) {
                    return DriverMessageCode.CODE_21210003;
                }
                if (message.contains("remove")) {
                    return DriverMessageCode.CODE_21230010;
                }
                return DriverMessageCode.CODE_21230009;
            case MACHINE_COMMAND_ERROR:
                return DriverMessageCode.CODE_22030001;
            case DEVICE_CONTROL_CARVE:
                return resolveCarveError(message);
            case DEVICE_CONTROL_CARVE_PAUSE:
                return DriverMessageCode.CODE_23330003;
            case DEVICE_CONTROL_CARVE_RESUME:
                return DriverMessageCode.CODE_23330004;
            case DEVICE_CONTROL_CARVE_FRAME:
                // "bounds" selects CODE_23310003, e.g. for "frame out of bounds"; other frame
                // failures give CODE_23330005.
                if (message.contains("bounds")) {
                    return DriverMessageCode.CODE_23310003;
                }
                return DriverMessageCode.CODE_23330005;
            case DEVICE_CONTROL_CARVE_CANCEL:
                return DriverMessageCode.CODE_23330006;
            // All five checkpoint operations, and CARVE_ERROR just below, share CODE_23330007
            // regardless of the message.
            case DEVICE_CONTROL_CHECK_CHECKPOINT:
            case DEVICE_CONTROL_RECOVER_CHECKPOINT:
            case DEVICE_CONTROL_SAVE_CHECKPOINT:
            case DEVICE_CONTROL_CLEAR_CHECKPOINT:
            case DEVICE_CONTROL_RESTORE_CHECKPOINT_COORDINATES:
                return DriverMessageCode.CODE_23330007;
            case CARVE_ERROR:
                return DriverMessageCode.CODE_23330007;
            case DEVICE_CONTROL_HANDLE_STL_DATA:
                // "preprocess" is tested before "slice", so "preprocess before slice failed" gives
                // CODE_23230001; text with neither word gives CODE_23230002.
                if (message.contains("preprocess")) {
                    return DriverMessageCode.CODE_23230001;
                }
                if (message.contains("slice")) {
                    return DriverMessageCode.CODE_23210001;
                }
                return DriverMessageCode.CODE_23230002;
            case DEVICE_CONTROL_HANDLE_SVG:
                return resolveSvgError(message);
            case DEVICE_CONTROL_PHOTO_GRAPH:
                return resolvePhotoError(message);
            case VIDEO_READY:
            case VIDEO_COMPLETE:
                return DriverMessageCode.CODE_24130003;
            case WIFI_CONNECT:
                if (message.contains("missing")) {
                    return DriverMessageCode.CODE_26010001;
                }
                return DriverMessageCode.CODE_26030001;
            case WIFI_DISCONNECT:
                return DriverMessageCode.CODE_26030002;
            case WIFI_SEND_GCODE:
                if (message.contains("missing")) {
                    return DriverMessageCode.CODE_26010002;
                }
                if (message.contains("not connected")) {
                    return DriverMessageCode.CODE_26020001;
                }
                return DriverMessageCode.CODE_26030003;
            case WIFI_STATUS:
                return DriverMessageCode.CODE_26030004;
            case WIFI_SCAN:
                return DriverMessageCode.CODE_26030005;
            case WIFI_AUTO_CONNECT:
                // "no device found" gives CODE_26020002 and "could not connect to any device"
                // gives CODE_26030006; any other auto-connect failure gives CODE_26030007.
                if (message.contains("no device")) {
                    return DriverMessageCode.CODE_26020002;
                }
                if (message.contains("any device")) {
                    return DriverMessageCode.CODE_26030006;
                }
                return DriverMessageCode.CODE_26030007;
            case OTHER:
                return resolveOtherError(message);
            case DEVICE_CONTROL_HANDLE_BINARY_FRAME:
                // "empty" is tested before "unknown"; a binary-frame error naming neither gets
                // CODE_23030001.
                if (message.contains("empty")) {
                    return DriverMessageCode.CODE_23010001;
                }
                if (message.contains("unknown")) {
                    return DriverMessageCode.CODE_23010002;
                }
                return DriverMessageCode.CODE_23030001;
            // For chunked data, only "metadata" separates CODE_23010004 from CODE_23010003.
            case DEVICE_CONTROL_HANDLE_CHUNKED_DATA:
                if (message.contains("metadata")) {
                    return DriverMessageCode.CODE_23010004;
                }
                return DriverMessageCode.CODE_23010003;
            default:
                return DriverMessageCode.CODE_20030001;
        }
    }

    /**
     * As in the success Object overload, the payload is ignored. MACHINE_COMMAND_ERROR and
     * DEVICE_CONTROL_CARVE_CANCEL are answered directly, which also skips resolveCommonError.
     * Every other type is resolved as error(type, "").
     */
    static DriverMessageCode error(ResponseBuilder.MessageType messageType, Object messageData) {
        if (messageType == ResponseBuilder.MessageType.MACHINE_COMMAND_ERROR) {
            return DriverMessageCode.CODE_22030001;
        }
        if (messageType == ResponseBuilder.MessageType.DEVICE_CONTROL_CARVE_CANCEL) {
            return DriverMessageCode.CODE_23330006;
        }
        // With an empty message resolveCommonError matches nothing, so the per-type fallback
        // applies. For example, DEVICE_CONTROL_CARVE gives CODE_23330002 and
        // DEVICE_CONTROL_HANDLE_SVG gives CODE_23130001.
        return error(messageType, "");
    }

    /**
     * Picks a progress code from the action name, with the precedence chunk, then
     * auto_tool_change, then processing. Only the auto-tool-change branch reads the progress
     * value. A null action normalizes to empty text and yields CODE_23340001.
     */
    static DriverMessageCode progress(String action, double progress) {
        String normalizedAction = normalize(action);
        if (normalizedAction.contains("chunk")) {
            return DriverMessageCode.CODE_23040001;
        }
        if (normalizedAction.contains("auto_tool_change")) {
            // Math.round rounds half up and returns a long, which is cast to int. So 44.5 becomes
            // 45 and gives CODE_23440004, and 49.6 becomes 50 and gives CODE_23440005. Only the
            // listed steps have their own codes; any other percentage, such as 20 or 99, falls to
            // CODE_23440001, the same code as 5. The steps 80 and 45 share CODE_23440004.
            int percent = (int) Math.round(progress);
            switch (percent) {
                case 5:
                    return DriverMessageCode.CODE_23440001;
                case 15:
                    return DriverMessageCode.CODE_23440002;
                case 30:
                    return DriverMessageCode.CODE_23440003;
                case 45:
                    return DriverMessageCode.CODE_23440004;
                case 50:
                    return DriverMessageCode.CODE_23440005;
                case 60:
                    return DriverMessageCode.CODE_23440006;
                case 70:
                    return DriverMessageCode.CODE_23440007;
                case 80:
                    return DriverMessageCode.CODE_23440004;
                case 85:
                    return DriverMessageCode.CODE_23440008;
                case 100:
                    return DriverMessageCode.CODE_23440009;
                default:
                    return DriverMessageCode.CODE_23440001;
            }
        }
        // Reached only when the action contains neither "chunk" nor "auto_tool_change";
        // "processing" maps to CODE_23240001, the code success uses for CNC_STAGE.
        if (normalizedAction.contains("processing")) {
            return DriverMessageCode.CODE_23240001;
        }
        return DriverMessageCode.CODE_23340001;
    }

    /**
     * "probe test started" must precede the "probe test" plus "complete" check, so a start message
     * is never classed as completion. Likewise the "close"/"false" variant of "detailed message"
     * must precede the plain one. So "Detailed message: false" gives CODE_21000009 and "detailed
     * message enabled" gives CODE_21000008. Unmatched text gives CODE_20000001, the same code as
     * the authentication phrase.
     */
    private static DriverMessageCode resolveOtherSuccess(String message) {
        if (message.contains("authentication successful")) {
            return DriverMessageCode.CODE_20000001;
        }
        if (message.contains("probe test started")) {
            return DriverMessageCode.CODE_21200001;
        }
        if (message.contains("probe test") && message.contains("complete")) {
            return DriverMessageCode.CODE_21200002;
        }
        if (message.contains("start position cleared")) {
            return DriverMessageCode.CODE_21200004;
        }
        if (message.contains("g-code file saved")) {
            return DriverMessageCode.CODE_23000001;
        }
        if (message.contains("detailed message") && (message.contains("close") || message.contains("false"))) {
            return DriverMessageCode.CODE_21000009;
        }
        if (message.contains("detailed message")) {
            return DriverMessageCode.CODE_21000008;
        }
        return DriverMessageCode.CODE_20000001;
    }

    /**
     * Returns null when no shared failure matches, which tells error to continue with the per-type
     * switch; null means "no match", not a code. The first match wins. For example, "token is
     * required, please authenticate first" gives CODE_20020001, because the authentication test
     * comes before the token test.
     */
    private static DriverMessageCode resolveCommonError(String message) {
        if (message.contains("auth_required") || message.contains("authenticate first")) {
            return DriverMessageCode.CODE_20020001;
        }
        if (message.contains("token is required")) {
            return DriverMessageCode.CODE_20020002;
        }
        if (message.contains("invalid token")) {
            return DriverMessageCode.CODE_20020003;
        }
        if (message.contains("missing action")) {
            return DriverMessageCode.CODE_20010001;
        }
        if (message.contains("unknown action")) {
            return DriverMessageCode.CODE_20010002;
        }
        // Both words must appear, e.g. "Unsupported message type: foo" gives CODE_20010003.
        // "unsupported connection type" does not match here and reaches the DEVICE_CONNECT branch
        // instead.
        if (message.contains("unsupported") && message.contains("message type")) {
            return DriverMessageCode.CODE_20010003;
        }
        if (message.contains("processing the request")) {
            return DriverMessageCode.CODE_20030001;
        }
        if (message.contains("user id") || message.contains("user information")) {
            return DriverMessageCode.CODE_21010001;
        }
        if (message.contains("device not connected") || message.contains("device is not connected")) {
            return DriverMessageCode.CODE_21020001;
        }
        if (message.contains("cannot get device status")) {
            return DriverMessageCode.CODE_21020002;
        }
        if (message.contains("hold state")) {
            return DriverMessageCode.CODE_21020003;
        }
        if (message.contains("device is running")) {
            return DriverMessageCode.CODE_21020004;
        }
        if (message.contains("not in idle") || message.contains("device state is")) {
            return DriverMessageCode.CODE_21020005;
        }
        if (message.contains("previous command is still pending")) {
            return DriverMessageCode.CODE_21020006;
        }
        if (message.contains("pending command state")) {
            return DriverMessageCode.CODE_21030008;
        }
        return null;
    }

    /**
     * The order is: missing X, missing Y, invalid X/Y/feed, out-of-range X/Y/feed, device state,
     * then the fallback CODE_21130002. "x" and "y" match any occurrence of those letters in the
     * text. Because the X test runs first, "missing x and y" gives CODE_21110001.
     */
    private static DriverMessageCode resolveJogToPositionError(String message) {
        if (message.contains("missing") && message.contains("x")) {
            return DriverMessageCode.CODE_21110001;
        }
        if (message.contains("missing") && message.contains("y")) {
            return DriverMessageCode.CODE_21110002;
        }
        if (message.contains("invalid x")) {
            return DriverMessageCode.CODE_21110003;
        }
        if (message.contains("invalid y")) {
            return DriverMessageCode.CODE_21110004;
        }
        if (message.contains("invalid feed")) {
            return DriverMessageCode.CODE_21110005;
        }
        if (message.contains("target x") && message.contains("out of range")) {
            return DriverMessageCode.CODE_21110006;
        }
        if (message.contains("target y") && message.contains("out of range")) {
            return DriverMessageCode.CODE_21110007;
        }
        if (message.contains("feed rate") && message.contains("out of range")) {
            return DriverMessageCode.CODE_21110008;
        }
        // Text containing "device state is" was already claimed by resolveCommonError, so this
        // branch sees other forms, such as "invalid device state".
        if (message.contains("device state")) {
            return DriverMessageCode.CODE_21120001;
        }
        return DriverMessageCode.CODE_21130002;
    }

    /**
     * "probe test" is tested before "probe command", which is tested before "probe failed". So
     * "probe test failed" gives CODE_21230001 and a bare "probe failed" gives CODE_21230003.
     * Unmatched text gives CODE_21230002.
     */
    private static DriverMessageCode resolveToolSettingError(String message) {
        if (message.contains("missing required")) {
            return DriverMessageCode.CODE_21210001;
        }
        if (message.contains("machine position")) {
            return DriverMessageCode.CODE_21220001;
        }
        if (message.contains("timeout")) {
            return DriverMessageCode.CODE_21220002;
        }
        if (message.contains("probe test")) {
            return DriverMessageCode.CODE_21230001;
        }
        if (message.contains("probe command")) {
            return DriverMessageCode.CODE_21230005;
        }
        if (message.contains("probe failed")) {
            return DriverMessageCode.CODE_21230003;
        }
        return DriverMessageCode.CODE_21230002;
    }

    /**
     * "finishing phase" precedes the finish-and-failed test, so "finishing phase failed" gives
     * CODE_23430004 while "finish pass failed" gives CODE_23430005. "tool change" comes last, so
     * "rough tool change failed" gives CODE_23430003. Unmatched text gives CODE_23130001.
     */
    private static DriverMessageCode resolveSvgError(String message) {
        if (message.contains("length is insufficient")) {
            return DriverMessageCode.CODE_23110001;
        }
        if (message.contains("tool configuration")) {
            return DriverMessageCode.CODE_23110002;
        }
        if (message.contains("no svg data")) {
            return DriverMessageCode.CODE_23110003;
        }
        if (message.contains("svg_desc_illegal") || message.contains("metadata")) {
            return DriverMessageCode.CODE_23110004;
        }
        if (message.contains("no valid") || message.contains("empty g-code")) {
            return DriverMessageCode.CODE_23120001;
        }
        // The two words may appear anywhere, e.g. "auto leveling data invalid" gives
        // CODE_23130002.
        if (message.contains("auto") && message.contains("level")) {
            return DriverMessageCode.CODE_23130002;
        }
        if (message.contains("legacy")) {
            return DriverMessageCode.CODE_23130003;
        }
        if (message.contains("g-code") && message.contains("quantity")) {
            return DriverMessageCode.CODE_23410001;
        }
        if (message.contains("rough") && message.contains("failed")) {
            return DriverMessageCode.CODE_23430003;
        }
        if (message.contains("finishing phase")) {
            return DriverMessageCode.CODE_23430004;
        }
        if (message.contains("finish") && message.contains("failed")) {
            return DriverMessageCode.CODE_23430005;
        }
        if (message.contains("tool change")) {
            return DriverMessageCode.CODE_23430002;
        }
        return DriverMessageCode.CODE_23130001;
    }

    /**
     * File messages are tested first, and within them "auto" chooses the code. So "auto roughing
     * file missing" gives CODE_23410002 and "roughing file missing" gives CODE_23310001. After
     * that come probe offset and tool-change start, then the fallback CODE_23330002.
     */
    private static DriverMessageCode resolveCarveError(String message) {
        if (message.contains("roughing file")) {
            return message.contains("auto")
                    ? DriverMessageCode.CODE_23410002
                    : DriverMessageCode.CODE_23310001;
        }
        if (message.contains("finishing file")) {
            return message.contains("auto")
                    ? DriverMessageCode.CODE_23410003
                    : DriverMessageCode.CODE_23310002;
        }
        if (message.contains("probe offset")) {
            return DriverMessageCode.CODE_23330001;
        }
        if (message.contains("tool change") && message.contains("start")) {
            return DriverMessageCode.CODE_23430001;
        }
        return DriverMessageCode.CODE_23330002;
    }

    /**
     * Both the dotted and the spaced spellings are accepted, so "camera.not.found" and "Camera not
     * found" both give CODE_24020001. The checks then run through initialize, capture image and
     * convert/encode, with the fallback CODE_24030004.
     */
    private static DriverMessageCode resolvePhotoError(String message) {
        if (message.contains("not.found") || message.contains("not found")) {
            return DriverMessageCode.CODE_24020001;
        }
        if (message.contains("initialize")) {
            return DriverMessageCode.CODE_24030001;
        }
        if (message.contains("capture.image") || message.contains("capture image")) {
            return DriverMessageCode.CODE_24030002;
        }
        if (message.contains("convert") || message.contains("encode")) {
            return DriverMessageCode.CODE_24030003;
        }
        return DriverMessageCode.CODE_24030004;
    }

    /**
     * Reached only after resolveCommonError found nothing. "probe test" shares CODE_21230001 with
     * the tool-setting path. "serial" gives the code used for DEVICE_CONTROL_SERIALS errors, and
     * "connection type" gives the DEVICE_CHANGE_CONNECTION_TYPE fallback. Unmatched text gives
     * CODE_20030001.
     */
    private static DriverMessageCode resolveOtherError(String message) {
        if (message.contains("probe test")) {
            return DriverMessageCode.CODE_21230001;
        }
        if (message.contains("clear start position")) {
            return DriverMessageCode.CODE_21230004;
        }
        if (message.contains("serial")) {
            return DriverMessageCode.CODE_21030006;
        }
        if (message.contains("verbose")) {
            return DriverMessageCode.CODE_21030007;
        }
        if (message.contains("rgb") || message.contains("light")) {
            return DriverMessageCode.CODE_21230011;
        }
        if (message.contains("connection type")) {
            return DriverMessageCode.CODE_21030004;
        }
        return DriverMessageCode.CODE_20030001;
    }

    /**
     * Null becomes empty text. Locale.ROOT makes the lower-casing independent of the JVM default
     * locale, so "I" maps to "i" even under a Turkish locale, and the keyword matches stay stable.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
