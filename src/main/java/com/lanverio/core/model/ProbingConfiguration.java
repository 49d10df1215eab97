/*
 * A bean holding the distances and feed rates of a two-stage probe. Lombok generates the
 * accessors, equals, hashCode, toString and both constructors. The field initializers are the
 * defaults, so createDefault and JSON that lacks a key both keep them, and unknown keys are
 * ignored.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对刀探测参数（两段探测：快速探测、回退、慢速探测）
 * <p>
 * The defaults are the values the tool-change probe sequences send (G38.2 Z-100 F100, G0 Z1,
 * G38.2 Z-2 F10). Those sequences do not read this class yet.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProbingConfiguration {
    private double fastProbeDistance = 100.0;  // 快速探测最大距离 mm
    private double fastProbeFeedRate = 100.0;  // 快速探测进给 mm/min
    private double retractDistance = 1.0;      // 回退距离 mm
    private double slowProbeDistance = 2.0;    // 慢速探测最大距离 mm
    private double slowProbeFeedRate = 10.0;   // 慢速探测进给 mm/min

    public static ProbingConfiguration createDefault() {
        return new ProbingConfiguration();
    }
}
