/*
 * Startup helpers: one lowers logback's root level when no configuration file is found, the other
 * changes the JVM default locale.
 */
package com.lanverio.core.uitils;

import java.util.Locale;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import lombok.extern.slf4j.Slf4j;

/**
 * 日志与区域设置初始化
 */
@Slf4j
public final class LoggingConfig {

    private LoggingConfig() {
    }

    /**
     * 初始化日志：logback 由类路径上的 logback.xml 配置；找不到配置文件时根日志级别降为 INFO，
     * 避免 logback 默认的 DEBUG 输出
     */
    public static void setupLogging() {
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        // Only a logback binding is touched; with any other SLF4J backend only the log line below
        // is written.
        if (factory instanceof LoggerContext context) {
            ClassLoader loader = LoggingConfig.class.getClassLoader();
            // A configuration file named by the system property counts whether or not that file
            // can be read.
            boolean hasConfigFile = loader.getResource("logback.xml") != null
                    || loader.getResource("logback-test.xml") != null
                    || System.getProperty("logback.configurationFile") != null;
            if (!hasConfigFile) {
                context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).setLevel(Level.INFO);
            }
        }
        log.info("Logging initialized");
    }

    /**
     * 设置 JVM 默认区域
     */
    public static void setLocale(Locale locale) {
        // A null locale leaves the current default untouched.
        if (locale != null) {
            Locale.setDefault(locale);
            log.info("Default locale set to {}", locale);
        }
    }
}
