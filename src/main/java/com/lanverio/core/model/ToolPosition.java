/*
 * A mutable X/Y pair with Lombok-generated accessors and constructors; JSON keys other than x and
 * y are ignored when binding.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 刀库中刀具的位置（机械坐标，mm）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolPosition {
    private double x;
    private double y;
}
