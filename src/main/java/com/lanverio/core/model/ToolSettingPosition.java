/*
 * A mutable X/Y location plus a probe height, all doubles, with Lombok-generated accessors and
 * constructors; unknown JSON keys are ignored.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对刀平台的位置（机械坐标，mm）及探测接触点对应的工作坐标高度
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolSettingPosition {
    private double x;
    private double y;
    private double probeHeight;  // 对刀块高度，接触点设为此 Z 值
}
