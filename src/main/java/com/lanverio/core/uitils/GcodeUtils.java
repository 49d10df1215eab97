/*
 * Builds a single motion line from a distance mode, a unit choice, three axis values and a feed
 * rate.
 */
package com.lanverio.core.uitils;

import java.math.BigDecimal;
import java.util.Locale;

import com.lanverio.core.model.UnitUtils;

/**
 * G-code 命令生成工具
 */
public final class GcodeUtils {

    private GcodeUtils() {
    }

    /**
     * 生成移动命令（不含 "$J=" 前缀），例如 {@code G91 G21 X1.000 Y0.000 Z0.000 F1000}
     *
     * @param mode 距离模式，"G90" 或 "G91"
     * @param feed 进给速度
     * @param dx X 值
     * @param dy Y 值
     * @param dz Z 值
     * @param units 单位：MM → G21，INCH → G20
     */
    public static String generateMoveCommand(String mode, double feed, double dx, double dy, double dz,
                                             UnitUtils.Units units) {
        String unitCode = units == UnitUtils.Units.INCH ? "G20" : "G21";
        // Locale.US keeps '.' as the decimal separator. The feed is printed without trailing zeros
        // or an exponent, so 1000.0 gives 'F1000' and 1500.50 gives 'F1500.5'.
        return String.format(Locale.US, "%s %s X%.3f Y%.3f Z%.3f F%s",
                mode, unitCode, dx, dy, dz, BigDecimal.valueOf(feed).stripTrailingZeros().toPlainString());
    }
}
