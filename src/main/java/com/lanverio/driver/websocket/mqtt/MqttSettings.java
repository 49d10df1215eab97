/*
 * Holds immutable MQTT client settings that `load()` reads once from JVM system properties or
 * environment variables. Any setting left blank falls back to a built-in default. The resulting
 * object answers the questions the MQTT code asks: broker, credentials and topic, TLS leniency,
 * command and status timeouts, which telemetry and log streams to subscribe to, and which device
 * ids may be used. Timeouts of zero or less switch off expiry in `PendingCommand` and staleness in
 * `DeviceState`.
 */
package com.lanverio.driver.websocket.mqtt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runtime configuration for the MQTT client.
 */
public final class MqttSettings {
    /**
     * These defaults take effect only when the matching setting is absent or blank.
     */
    private static final String DEFAULT_BROKER = "ws://203.0.113.10:8083/mqtt";
    private static final String DEFAULT_USERNAME = "pc-demo";
    private static final String DEFAULT_PASSWORD = "CHANGE_ME";
    private static final String DEFAULT_DEVICE_ID = "cnc-demo-01";
    private static final String DEFAULT_TOPIC = "cnc/broadcast/msg";
    private static final long DEFAULT_COMMAND_TIMEOUT_MS = 10_000L;
    private static final long DEFAULT_STATUS_TIMEOUT_MS = 5_000L;

    public static final int CONNECTION_TYPE_MQTT = 3;

    private final boolean enabled;
    private final String broker;
    private final String username;
    private final String password;
    private final String clientId;
    private final String deviceId;
    private final String topic;
    private final boolean insecureTls;
    private final long commandTimeoutMs;
    private final long statusTimeoutMs;
    /**
     * The constructor copies this into an unmodifiable list; `parseDeviceList` never adds null or
     * blank entries, so the copy does not fail.
     */
    private final List<String> allowedDeviceIds;
    private final boolean subscribeTelemetry;
    private final boolean subscribeLog;
    private final boolean manualCommandEnabled;

    private MqttSettings(
            boolean enabled,
            String broker,
            String username,
            String password,
            String clientId,
            String deviceId,
            String topic,
            boolean insecureTls,
            long commandTimeoutMs,
            long statusTimeoutMs,
            List<String> allowedDeviceIds,
            boolean subscribeTelemetry,
            boolean subscribeLog,
            boolean manualCommandEnabled) {
        this.enabled = enabled;
        this.broker = broker;
        this.username = username;
        this.password = password;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.topic = topic;
        this.insecureTls = insecureTls;
        this.commandTimeoutMs = commandTimeoutMs;
        this.statusTimeoutMs = statusTimeoutMs;
        this.allowedDeviceIds = List.copyOf(allowedDeviceIds);
        this.subscribeTelemetry = subscribeTelemetry;
        this.subscribeLog = subscribeLog;
        this.manualCommandEnabled = manualCommandEnabled;
    }

    /**
     * Flags parse in two styles. `enabled`, telemetry and log are on unless the value is exactly
     * "false" in any case, so "no" keeps them on, while manual commands turn on only for "true".
     * Without a configured client id, each call builds a new random one.
     */
    public static MqttSettings load() {
        String enabled = value("DRIVER_MQTT_ENABLED");
        String broker = firstNonBlank(value("DRIVER_MQTT_BROKER"), DEFAULT_BROKER);
        String deviceId = firstNonBlank(value("DRIVER_MQTT_DEVICE_ID"), DEFAULT_DEVICE_ID);
        return new MqttSettings(
                !"false".equalsIgnoreCase(enabled),
                broker,
                firstNonBlank(value("DRIVER_MQTT_USERNAME"), DEFAULT_USERNAME),
                firstNonBlank(value("DRIVER_MQTT_PASSWORD"), DEFAULT_PASSWORD),
                firstNonBlank(value("DRIVER_MQTT_CLIENT_ID"), "driver-" + UUID.randomUUID()),
                deviceId,
                firstNonBlank(value("DRIVER_MQTT_TOPIC"), DEFAULT_TOPIC),
                testTlsEnabled(value("DRIVER_MQTT_INSECURE_TLS")),
                parseLong(value("DRIVER_MQTT_COMMAND_TIMEOUT_MS"), DEFAULT_COMMAND_TIMEOUT_MS),
                parseLong(value("DRIVER_MQTT_STATUS_TIMEOUT_MS"), DEFAULT_STATUS_TIMEOUT_MS),
                parseDeviceList(value("DRIVER_MQTT_ALLOWED_DEVICES")),
                !"false".equalsIgnoreCase(value("DRIVER_MQTT_SUBSCRIBE_TELEMETRY")),
                !"false".equalsIgnoreCase(value("DRIVER_MQTT_SUBSCRIBE_LOG")),
                Boolean.parseBoolean(value("DRIVER_MQTT_MANUAL_COMMAND_ENABLED")));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getBroker() {
        return broker;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getTopic() {
        return topic;
    }

    public boolean isInsecureTls() {
        return insecureTls;
    }

    public long getCommandTimeoutMs() {
        return commandTimeoutMs;
    }

    public long getStatusTimeoutMs() {
        return statusTimeoutMs;
    }

    public List<String> getAllowedDeviceIds() {
        return allowedDeviceIds;
    }

    public boolean isDeviceAllowlistConfigured() {
        return !allowedDeviceIds.isEmpty();
    }

    public boolean isSubscribeTelemetry() {
        return subscribeTelemetry;
    }

    public boolean isSubscribeLog() {
        return subscribeLog;
    }

    public boolean isManualCommandEnabled() {
        return manualCommandEnabled;
    }

    /**
     * An empty allowlist admits any non-blank id. The input is trimmed before matching, and list
     * entries are already trimmed, so " cnc-a " matches "cnc-a".
     */
    public boolean isDeviceAllowed(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) {
            return false;
        }
        return allowedDeviceIds.isEmpty() || allowedDeviceIds.contains(deviceId.trim());
    }

    // Insecure TLS is opt-in only; certificates are verified unless explicitly configured otherwise.
    private static boolean testTlsEnabled(String configuredValue) {
        // Only "true", in any case, enables it; values such as "yes" or "1" leave verification on.
        if (configuredValue != null && !configuredValue.isBlank()) {
            return Boolean.parseBoolean(configuredValue);
        }
        return false;
    }

    /**
     * Splits on commas and drops blank pieces, so "a, ,b" yields [a, b].
     */
    private static List<String> parseDeviceList(String value) {
        List<String> result = new ArrayList<>();
        if (value == null || value.isBlank()) {
            return result;
        }
        for (String item : value.split(",")) {
            if (item != null && !item.isBlank()) {
                result.add(item.trim());
            }
        }
        return result;
    }

    /**
     * Negative numbers parse as given rather than falling back; only blank or non-numeric text
     * yields the default.
     */
    private static long parseLong(String value, long defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the first non-blank value, trimmed. Every caller in `load` passes a non-blank
     * default last, so the null return is not reached there.
     */
    private static String firstNonBlank(String... values) {
        for (String candidate : values) {
            if (candidate != null && !candidate.isBlank()) {
                return candidate.trim();
            }
        }
        return null;
    }

    /**
     * DRIVER_MQTT_BROKER is looked up first as the property driver.mqtt.broker. A property that is
     * set but blank still wins over the environment variable and then falls to the default.
     */
    private static String value(String key) {
        String propertyValue = System.getProperty(key.toLowerCase().replace('_', '.'));
        return propertyValue != null ? propertyValue : System.getenv(key);
    }
}
