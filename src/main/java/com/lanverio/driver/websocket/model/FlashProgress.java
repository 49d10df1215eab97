/*
 * Holds one snapshot of flashing progress. Lombok generates its accessors, an empty constructor
 * and an all-field constructor, and a shorter constructor covers stage-only updates.
 */
package com.lanverio.driver.websocket.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 烧录进度数据
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FlashProgress {
    private String stage;       // 阶段
    private int percentage;     // 进度百分比
    private long writtenBytes;  // 已写入字节
    private long totalBytes;    // 总字节数
    private String speed;       // 速度
    private String elapsedTime; // 已用时间

    /**
     * Leaves the byte counts at 0 and speed and elapsed time null, so a caller sets those
     * separately.
     */
    public FlashProgress(String stage, int percentage) {
        this.stage = stage;
        this.percentage = percentage;
    }
}
