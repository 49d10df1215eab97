/*
 * Maps GRBL alarm numbers to named constants, with a fallback for numbers not listed.
 */
package com.lanverio.core.enums;

/**
 * GRBL 1.1 alarm codes (ALARM:N).
 */
public enum Alarm {
    HARD_LIMIT(1),
    SOFT_LIMIT(2),
    ABORT_CYCLE(3),
    PROBE_FAIL_INITIAL(4),
    PROBE_FAIL_CONTACT(5),
    HOMING_FAIL_RESET(6),
    HOMING_FAIL_DOOR(7),
    HOMING_FAIL_PULLOFF(8),
    HOMING_FAIL_APPROACH(9),
    UNKNOWN(0);

    private final int code;

    Alarm(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static Alarm fromCode(int code) {
        for (Alarm alarm : values()) {
            if (alarm.code == code) {
                return alarm;
            }
        }
        // Any code not listed, such as 10, falls back to UNKNOWN, the same constant that code 0
        // maps to.
        return UNKNOWN;
    }
}
