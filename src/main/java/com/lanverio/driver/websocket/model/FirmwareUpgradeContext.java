package com.lanverio.driver.websocket.model;

import lombok.Data;

import java.nio.file.Path;

/**
 * 固件升级上下文
 */
@Data
public class FirmwareUpgradeContext {
    private String upgradeId;           // 升级会话ID
    private String port;                // 目标端口
    /**
     * Starts at IDLE, so a fresh context reads as no upgrade in progress.
     */
    private UpgradeStage stage = UpgradeStage.IDLE;  // 当前阶段
    private int progress;               // 进度
    private long startTime;             // 开始时间
    private Path firmwarePath;          // 固件文件路径
    private FlashConfig flashConfig;    // 烧录配置
    private Process flashProcess;       // 烧录进程引用
    private boolean cancelled;          // 是否已取消
    private String errorMessage;        // 错误信息

    /**
     * Declaration order gives ordinal() values 0 to 5, with IDLE first and CANCELLED last.
     */
    public enum UpgradeStage {
        IDLE,           // 空闲
        UPLOADING,      // 上传固件
        FLASHING,       // 烧录中
        COMPLETE,       // 完成
        FAILED,         // 失败
        CANCELLED       // 已取消
    }
}
