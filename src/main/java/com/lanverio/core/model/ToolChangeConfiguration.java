/*
 * Holds the settings for automatic tool changes: magazine and tool-setting positions, probing
 * settings, a safe Z height, thicknesses and the G-code files used to remove and install a tool.
 * Lombok generates the accessors, constructors and builder; createDefault fills every field
 * through that builder, and getHeightDifference derives a value from the two thicknesses.
 */
package com.lanverio.core.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 换刀配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ToolChangeConfiguration {

    /**
     * 是否启用换刀功能
     */
    private boolean enabled;

    /**
     * 刀库中粗铣刀的位置
     */
    private ToolPosition roughingToolPosition;

    /**
     * 刀库中精铣刀的位置
     */
    private ToolPosition finishingToolPosition;

    /**
     * 刀检平台的坐标
     */
    private ToolSettingPosition toolSettingPosition;

    /**
     * 对刀配置
     */
    private ProbingConfiguration probingConfiguration;

    /**
     * 安全高度 (Z轴)
     */
    private double safeHeight;

    /**
     * 对刀块厚度
     */
    private double probeBlockThickness = 40.0;

    /**
     * 工件厚度
     */
    private double workpieceThickness = 20.0;

    /**
     * 拆刀G代码文件路径
     */
    private String removeToolGcodePath;


    /**
     * 装刀G代码文件路径
     */
    private String installToolGcodePath;



    /**
     * 创建默认配置
     * 
     * @return 配置实例
     */
    public static ToolChangeConfiguration createDefault() {
        // Every field is set explicitly here, so the block thickness is 39.5 rather than the 40.0
        // field initializer, which only the no-args constructor keeps; tool changing starts
        // disabled.
        return ToolChangeConfiguration.builder()
                .enabled(false)
                .roughingToolPosition(new ToolPosition(69.7, 44.6))
                .finishingToolPosition(new ToolPosition(102.2, 44.6))
                .toolSettingPosition(new ToolSettingPosition(281.4, 22, 39.5))
                .probingConfiguration(ProbingConfiguration.createDefault())
                .safeHeight(10.0)
                .probeBlockThickness(39.5)
                .workpieceThickness(20.0)
                .removeToolGcodePath("251124老装置小夹具3018拆刀代码.tap")
                .installToolGcodePath("251124老装置小夹具3018先下压后转装刀代码.tap")
                .build();
    }

    /**
     * 计算高度差
     * 
     * @return 对刀块厚度 - 工件厚度
     */
    public double getHeightDifference() {
        // With the defaults this gives 39.5 - 20.0 = 19.5; it turns negative when the workpiece is
        // thicker than the probe block.
        return probeBlockThickness - workpieceThickness;
    }
}
