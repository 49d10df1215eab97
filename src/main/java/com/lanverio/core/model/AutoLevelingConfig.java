/*
 * Holds the auto-leveling probe settings that Jackson reads from and writes to JSON: an on/off
 * switch, a planar or curved mode, a probe interval and a safe height. Call validate after
 * loading, because the setters accept any value. equals and hashCode compare the same four values,
 * so two configs that hold the same settings count as equal.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AutoLevelingConfig {

    /**
     * Each mode is written to JSON under the same text as its constant name.
     */
    public enum LevelingMode {
        @JsonProperty("PLANAR") PLANAR,
        @JsonProperty("CURVED") CURVED
    }

    @JsonProperty("enabled")
    private boolean enabled = false;       // 探测开关

    @JsonProperty("mode")
    private LevelingMode mode = LevelingMode.PLANAR; // 默认平面模式

    /**
     * Defaults to 5.0 and is range-checked only by validate, and only while probing is enabled.
     */
    @JsonProperty("interval")
    private double interval = 5.0;         // 探测间隔

    /**
     * Has no initializer, so it is 0.0 until the JSON or setSafeHeight supplies a value.
     */
    @JsonProperty("safeHeight")
    private double safeHeight;             // 安全高度

    /**
     * Rejects a zero or negative interval only when enabled is true, so a disabled config with
     * interval -1 passes. Throws IllegalArgumentException and changes nothing.
     */
    public void validate() {
        if (enabled && interval <= 0) {
            throw new IllegalArgumentException("探测间隔必须大于0");
        }
    }

    // ========== 辅助方法 ==========
    public boolean isCurvedSurface() {
        // Returns false for PLANAR and also when setMode has stored null.
        return mode == LevelingMode.CURVED;
    }

    // ========== Getter/Setter ==========
    public boolean isEnabled() { return enabled; }
    public LevelingMode getMode() { return mode; }
    public double getInterval() { return interval; }
    public double getSafeHeight() { return safeHeight; }

    @JsonProperty("enabled")
    public void setEnabled(boolean val) { enabled = val; }

    @JsonProperty("mode")
    public void setMode(LevelingMode mode) { this.mode = mode; }

    @JsonProperty("interval")
    public void setInterval(double val) { interval = val; }

    @JsonProperty("safeHeight")
    public void setSafeHeight(double val) { safeHeight = val; }

    /**
     * Doubles are compared with Double.compare, which treats NaN as equal to NaN and 0.0 as
     * different from -0.0. Mode is compared with a null check, so two configs with null mode can
     * be equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AutoLevelingConfig)) return false;
        final AutoLevelingConfig other = (AutoLevelingConfig) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isEnabled() != other.isEnabled()) return false;
        if (Double.compare(this.getInterval(), other.getInterval()) != 0) return false;
        if (Double.compare(this.getSafeHeight(), other.getSafeHeight()) != 0) return false;
        final Object this$mode = this.getMode();
        final Object other$mode = other.getMode();
        if (this$mode == null ? other$mode != null : !this$mode.equals(other$mode)) return false;
        return true;
    }

    /**
     * Lets a subclass that overrides canEqual refuse to be equal to a plain AutoLevelingConfig,
     * which keeps equals symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AutoLevelingConfig;
    }

    /**
     * Folds the same four values that equals compares. Each step multiplies by 59 and adds the
     * next value: 79 or 97 for the boolean, the high and low 32 bits of each double's bit pattern
     * XORed together, and 43 for a null mode.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isEnabled() ? 79 : 97);
        final long $interval = Double.doubleToLongBits(this.getInterval());
        result = result * PRIME + (int) ($interval >>> 32 ^ $interval);
        final long $safeHeight = Double.doubleToLongBits(this.getSafeHeight());
        result = result * PRIME + (int) ($safeHeight >>> 32 ^ $safeHeight);
        final Object $mode = this.getMode();
        result = result * PRIME + ($mode == null ? 43 : $mode.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AutoLevelingConfig(enabled=" + this.isEnabled() + ", mode=" + this.getMode() + ", interval=" + this.getInterval() + ", safeHeight=" + this.getSafeHeight() + ")";
    }
}
