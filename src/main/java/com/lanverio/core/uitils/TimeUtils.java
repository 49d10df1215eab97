/*
 * Formats a millisecond duration as hours, minutes and seconds for task logs.
 */
package com.lanverio.core.uitils;

/**
 * 时间格式化工具
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * 将毫秒时长格式化为 HH:mm:ss（小时可超过 24，负数按 0 处理），用作任务日志的 postTime
     *
     * @param ms 时长（毫秒）
     * @return 例如 3725000 → "01:02:05"
     */
    public static String formatTime(long ms) {
        // Whole seconds only, with the remainder truncated; hours do not wrap, so 90061000 gives
        // '25:01:01'.
        long totalSeconds = Math.max(0L, ms) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
}
