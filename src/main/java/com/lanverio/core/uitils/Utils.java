/*
 * Shared formatting helpers: a coordinate formatter that many threads can use at once, and an
 * elapsed-time formatter.
 */
package com.lanverio.core.uitils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * 通用格式化工具
 */
public final class Utils {

    /**
     * 坐标格式化：最多 3 位小数，小数点固定为 '.'，无分组符，与默认 Locale 无关；线程安全，
     * 其输出可直接交给 Double.parseDouble。
     */
    public static final NumberFormat formatter = new ThreadSafeDecimalFormat("0.###");

    private Utils() {
    }

    /**
     * 将毫秒时长格式化为 HH:mm:ss（负数按 0 处理），用于进度中的已用/剩余时间
     */
    public static String formattedMillis(long millis) {
        // Same HH:mm:ss layout as TimeUtils.formatTime, but fixed to Locale.ROOT; 59999 ms gives
        // '00:00:59' because partial seconds are dropped.
        long totalSeconds = Math.max(0L, millis) / 1000L;
        return String.format(Locale.ROOT, "%02d:%02d:%02d",
                totalSeconds / 3600L, (totalSeconds % 3600L) / 60L, totalSeconds % 60L);
    }

    /**
     * DecimalFormat 本身非线程安全，这里每个线程持有一个实例
     */
    private static final class ThreadSafeDecimalFormat extends NumberFormat {

        /**
         * Each thread builds its own DecimalFormat on first use and keeps it for the life of the
         * thread.
         */
        private final transient ThreadLocal<DecimalFormat> local;

        ThreadSafeDecimalFormat(String pattern) {
            this.local = ThreadLocal.withInitial(() -> {
                // HALF_UP with the three-digit pattern turns 1.23456 into '1.235' and 3.0 into
                // '3'; US symbols fix the separator whatever the default locale is.
                DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
                format.setGroupingUsed(false);
                format.setRoundingMode(RoundingMode.HALF_UP);
                return format;
            });
            // Setters called on this wrapper, such as setMaximumFractionDigits, change only the
            // wrapper's own fields, not the per-thread DecimalFormat that does the formatting.
            setGroupingUsed(false);
        }

        @Override
        public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
            return local.get().format(number, toAppendTo, pos);
        }

        @Override
        public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
            return local.get().format(number, toAppendTo, pos);
        }

        @Override
        public Number parse(String source, ParsePosition parsePosition) {
            return local.get().parse(source, parsePosition);
        }
    }
}
