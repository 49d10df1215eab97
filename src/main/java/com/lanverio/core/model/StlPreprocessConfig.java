/*
 * Mutable settings for placing an STL model on a stock board: the board dimensions, the model's
 * offset, the target model sizes and which face points up. Lombok supplies the accessors, and JSON
 * binding ignores unknown keys. copy gives an independent instance, and getAdjustedConfigForPython
 * starts from such a copy and swaps sizes onto the model's own axes.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Locale;

/**
 * STL预处理配置：画板（板材）尺寸、模型在板上的位置、模型尺寸和摆放方向（mm）
 * <p>
 * The field initial values are the defaults, so the no-arg constructor (used by Jackson and by
 * ToolConfiguration.fromJson) and createDefault() agree.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class StlPreprocessConfig {

    /** No rotation. */
    private static final String ORIENTATION_NONE = "none";

    private double boardLength = 100.0;   // 板材长度（X）
    private double boardWidth = 100.0;    // 板材宽度（Y）
    private double boardHeight = 20.0;    // 板材厚度（Z）

    private double stlPositionX = 0.0;    // 模型在板上的 X 位置
    private double stlPositionY = 0.0;    // 模型在板上的 Y 位置
    private double stlPositionZ = 0.0;    // 模型底面离板底的高度

    private double stlSizeX = 0.0;        // 模型 X 尺寸，0 表示保持原尺寸
    private double stlSizeY = 0.0;        // 模型 Y 尺寸，0 表示保持原尺寸
    private double stlSizeZ = 0.0;        // 模型 Z 尺寸，0 表示保持原尺寸

    /**
     * Which face of the model points up: "none" (as modelled), "top", "bottom", "front", "back",
     * "left" or "right".
     */
    private String stlOrientation = ORIENTATION_NONE;

    public static StlPreprocessConfig createDefault() {
        return new StlPreprocessConfig();
    }

    public StlPreprocessConfig copy() {
        // Fields are copied one by one. The orientation String is shared, and because strings are
        // immutable, changing the copy never changes this instance.
        StlPreprocessConfig copy = new StlPreprocessConfig();
        copy.boardLength = boardLength;
        copy.boardWidth = boardWidth;
        copy.boardHeight = boardHeight;
        copy.stlPositionX = stlPositionX;
        copy.stlPositionY = stlPositionY;
        copy.stlPositionZ = stlPositionZ;
        copy.stlSizeX = stlSizeX;
        copy.stlSizeY = stlSizeY;
        copy.stlSizeZ = stlSizeZ;
        copy.stlOrientation = stlOrientation;
        return copy;
    }

    /**
     * A copy for the preprocess tool, whose sizes are on the model's own axes. The sizes here are
     * on the board's axes, after the orientation turns the model. Turning the front or back face
     * up swaps Y and Z; turning the left or right face up swaps X and Z. "none", "top", "bottom"
     * and unknown values keep the sizes. The orientation itself is copied as is.
     * <p>
     * Ignored by Jackson: it is derived, and every copy would have one of its own.
     */
    @JsonIgnore
    public StlPreprocessConfig getAdjustedConfigForPython() {
        StlPreprocessConfig adjusted = copy();
        // A null orientation counts as none, and surrounding spaces and letter case are ignored,
        // so " Front " is handled as front.
        String orientation = stlOrientation == null ? ORIENTATION_NONE
                : stlOrientation.trim().toLowerCase(Locale.ROOT);
        // Values are read from this instance and written to the copy, so the two halves of a swap
        // do not overwrite each other. For example, sizes X=10, Y=20, Z=30 give X=10, Y=30, Z=20
        // for front and X=30, Y=20, Z=10 for left. A zero size moves with the swap like any other
        // value.
        switch (orientation) {
            case "front", "back" -> {
                adjusted.stlSizeY = stlSizeZ;
                adjusted.stlSizeZ = stlSizeY;
            }
            case "left", "right" -> {
                adjusted.stlSizeX = stlSizeZ;
                adjusted.stlSizeZ = stlSizeX;
            }
            default -> {
                // none, top, bottom: the model's axes match the board's
            }
        }
        return adjusted;
    }
}
