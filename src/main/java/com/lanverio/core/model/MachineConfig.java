/*
 * Holds the machine model and the probe offsets that the client sends as JSON. Unknown JSON keys
 * are ignored, and the model string is resolved by MachineModel.fromValue. A JSON null model is
 * skipped, so the field keeps its default. createDefault gives the standard model with both
 * offsets at 0.0.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 机器配置（由前端在雕刻请求的 machineConfig 字段中传入）
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MachineConfig {

    /**
     * 机型
     */
    public enum MachineModel {
        STANDARD_3018("3018 标准机型"),
        CUSTOM("自定义机型");

        private final String displayName;

        MachineModel(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Matches the constant name, ignoring case. A model this driver does not know is treated
         * as CUSTOM, so the client's probe offsets are still used.
         */
        @JsonCreator
        public static MachineModel fromValue(String text) {
            // A missing or blank value means the standard model, not CUSTOM.
            if (text == null || text.isBlank()) {
                return STANDARD_3018;
            }
            for (MachineModel model : values()) {
                // Compares against the constant name, not the display name. "standard_3018"
                // matches STANDARD_3018, while the display name falls through to CUSTOM.
                if (model.name().equalsIgnoreCase(text.trim())) {
                    return model;
                }
            }
            return CUSTOM;
        }
    }

    /**
     * Never null: a missing or JSON-null value keeps the standard model.
     */
    @JsonSetter(nulls = Nulls.SKIP)
    private MachineModel machineModel = MachineModel.STANDARD_3018;

    private double probeOffsetX;  // 探针相对主轴的 X 偏移 mm
    private double probeOffsetY;  // 探针相对主轴的 Y 偏移 mm

    public static MachineConfig createDefault() {
        return new MachineConfig();
    }

    public String getMachineModelDisplayName() {
        // The null check covers a null passed to the Lombok setter, which the JSON null rule does
        // not guard.
        return machineModel != null ? machineModel.getDisplayName() : null;
    }

    public boolean isCustomModel() {
        return machineModel == MachineModel.CUSTOM;
    }
}
