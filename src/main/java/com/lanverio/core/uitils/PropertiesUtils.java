/*
 * Loads application.properties from the classpath once, when the class is first initialised, and
 * answers string and boolean lookups from that snapshot. getSetting instead reads JVM system
 * properties and the environment on every call.
 */
package com.lanverio.core.uitils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * 读取类路径根目录下的 application.properties（首次使用时加载一次）
 */
@Slf4j
public final class PropertiesUtils {

    private static final String RESOURCE = "application.properties";

    /**
     * Never null: a missing or unreadable file leaves it empty, so every lookup falls back to null
     * or the given default.
     */
    private static final Properties PROPERTIES = load();

    private PropertiesUtils() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream input = PropertiesUtils.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (input == null) {
                log.warn("{} not found on classpath, defaults will be used", RESOURCE);
                return properties;
            }
            // Read as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream) assumes.
            try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException | IllegalArgumentException e) {
            // Never thrown out: CameraStreamService reads properties from its static initializer.
            log.warn("Failed to load {}", RESOURCE, e);
        }
        return properties;
    }

    /**
     * @return 属性值，不存在时为 null
     */
    public static String getProperty(String key) {
        return PROPERTIES.getProperty(key);
    }

    /**
     * @return 属性值，不存在时为 def
     */
    public static String getProperty(String key, String def) {
        return PROPERTIES.getProperty(key, def);
    }

    /**
     * @return 属性按 true/false 解析（忽略大小写和首尾空白），不存在或为空时为 def
     */
    public static boolean getBoolean(String key, boolean def) {
        String value = PROPERTIES.getProperty(key);
        if (value == null || value.isBlank()) {
            return def;
        }
        // Any value other than 'true', in any case, is false, so 'yes' or '1' gives false rather
        // than def.
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * A setting read the way MqttSettings reads its keys: the system property (DRIVER_X_Y read
     * as driver.x.y) wins over the environment variable.
     */
    public static String getSetting(String key) {
        // An empty system property still wins, since only null falls through to the environment
        // variable.
        String propertyValue = System.getProperty(key.toLowerCase().replace('_', '.'));
        return propertyValue != null ? propertyValue : System.getenv(key);
    }
}
