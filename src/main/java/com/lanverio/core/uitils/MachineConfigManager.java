/*
 * Process-wide holder for the auto-home switch, which is set through a single logged setter.
 */
package com.lanverio.core.uitils;

import lombok.extern.slf4j.Slf4j;

/**
 * 机器运行配置（进程内单例）
 */
@Slf4j
public final class MachineConfigManager {

    private static final MachineConfigManager INSTANCE = new MachineConfigManager();

    /**
     * volatile, so a value set on one thread is seen by readers on other threads without locking.
     */
    private volatile boolean autoHomeEnabled;

    private MachineConfigManager() {
    }

    public static MachineConfigManager getInstance() {
        return INSTANCE;
    }

    /**
     * 设置自动归零开关
     */
    public void setAutoHomeEnabled(boolean enabled) {
        this.autoHomeEnabled = enabled;
        log.info("Auto home {}", enabled ? "enabled" : "disabled");
    }
}
