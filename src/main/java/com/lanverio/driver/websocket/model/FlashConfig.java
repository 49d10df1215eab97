package com.lanverio.driver.websocket.model;

import lombok.Data;

/**
 * 烧录配置
 */
@Data
public class FlashConfig {
    /**
     * Only port and firmwarePath lack defaults, so they stay null until set.
     */
    private String port;                // 端口
    private int baudRate = 115200;      // 波特率
    private String chipType = "esp32"; // 芯片类型
    private String flashMode = "dio";   // 烧录模式: dio, qio
    private String flashFreq = "40m";   // 频率: 40m, 80m
    private String flashAddress = "0x10000";  // 烧录地址
    private boolean noCompress = true;  // 是否禁用压缩
    private String firmwarePath;        // 固件路径
}
