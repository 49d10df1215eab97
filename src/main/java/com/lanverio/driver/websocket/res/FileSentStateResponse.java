/*
 * Carries the progress of one carving file. Lombok generates the getters, the setters and the
 * no-arg constructor. The six-argument constructor fills the line counts and both time strings,
 * and callers compute the percentage and set it separately.
 */
package com.lanverio.driver.websocket.res;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The data of a CARVE_PROGRESS message. The getter names are its JSON keys.
 */
@Data
@NoArgsConstructor
public class FileSentStateResponse {
    private String name;           // 文件名
    private long total;            // 总行数
    private long sent;             // 已完成行数
    private long remaining;        // 剩余行数
    private String remainingTime;  // 预计剩余时间
    private String spentTime;      // 已用时间
    private double progress;       // 进度 0-100

    /**
     * progress starts at 0; set it with setProgress.
     */
    public FileSentStateResponse(String name, long total, long sent, long remaining,
                                 String remainingTime, String spentTime) {
        this.name = name;
        this.total = total;
        this.sent = sent;
        this.remaining = remaining;
        this.remainingTime = remainingTime;
        this.spentTime = spentTime;
    }
}
