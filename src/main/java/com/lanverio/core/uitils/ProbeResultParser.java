/*
 * Turns a controller probe report line into a Position. It rejects anything that is not a complete
 * report, and any report whose contact flag is 0.
 */
package com.lanverio.core.uitils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.lanverio.core.model.Position;

/**
 * 解析 GRBL 探针结果 {@code [PRB:x,y,z:1]}
 */
public final class ProbeResultParser {

    private static final String NUM = "([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))";

    /** x,y,z（可能带更多轴的值），然后是成功标志 */
    private static final Pattern PRB = Pattern.compile(
            "^\\[PRB:\\s*" + NUM + "\\s*,\\s*" + NUM + "\\s*,\\s*" + NUM
                    + "(?:\\s*,\\s*[+-]?[\\d.]+)*\\s*:\\s*([01])\\s*]$");

    private ProbeResultParser() {
    }

    /**
     * @param response 完整的 PRB 行，如 "[PRB:-239.515,-354.347,-53.974:1]"
     * @return 探测点的机械坐标
     * @throws IllegalArgumentException 为空、格式错误，或标志为 0（未触发探针）
     */
    public static Position parseProbeResponse(String response) {
        if (response == null || response.isBlank()) {
            throw new IllegalArgumentException("Empty probe response");
        }
        // Trimmed first, so surrounding whitespace or a line terminator does not fail the anchored
        // match.
        Matcher matcher = PRB.matcher(response.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid probe response: " + response);
        }
        // Group 4 is the contact flag, and the regex only lets it be 0 or 1.
        if (!"1".equals(matcher.group(4))) {
            throw new IllegalArgumentException("Probe did not make contact: " + response);
        }
        return new Position(
                Double.parseDouble(matcher.group(1)),
                Double.parseDouble(matcher.group(2)),
                Double.parseDouble(matcher.group(3)));
    }
}
