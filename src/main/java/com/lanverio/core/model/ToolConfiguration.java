/*
 * Holds one machine job's tool, feed, STL framing, finishing, laser and feature-switch settings,
 * filled by Jackson through the field annotations, by the hand-written Gson parser fromJson, by
 * createDefault, or by copy. Derived values come from the getters rather than the raw fields. The
 * rough step-over is clamped to 0.1–0.9 and the V-bit step-over is floored at 0.01 mm. The
 * finishing step-over picks the V-bit, explicit or half-rough value in that order.
 * getToolStepOverDistanceForFinish scales that ratio by the second tool's diameter, else the
 * first, and throws when neither is positive; Lombok @Data supplies the remaining accessors,
 * equals and hashCode.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanverio.core.enums.StlCutStyle;
import com.lanverio.core.enums.StlFrameType;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 激光/雕刻/CNC机配置模型（统一版本）
 * 包含雕刻机/CNC机底层配置信息、激光配置信息
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolConfiguration {
    /**
     * Shared logger, written to when setVBitStepOver corrects a value and when fromJson fails.
     */
    private static final Logger log = LoggerFactory.getLogger(ToolConfiguration.class);
    // CNC机雕刻配置
    @JsonProperty("firstToolDiameter")
    private double firstToolDiameter;  // 首个工具的直径（粗加工）

    /**
     * Compared case-insensitively with "v_bit" by isFirstToolVBit; the "flat" default makes that
     * check false until the type is set.
     */
    @JsonProperty("firstToolType")
    private String firstToolType = "flat";  // 首个工具的类型（flat/v_bit/ball_nose）

    /**
     * Also serves as the legacy V-bit signal: with finishToolType "ball_nose", a value within
     * 0.001 of 0.1 (for example 0.1005, difference 0.0005) makes isVBit() return true.
     */
    @JsonProperty("secondToolDiameter")
    private double secondToolDiameter;  // 第二个工具的直径（精加工）

    @JsonProperty("feedRate")
    private int feedRate;  // 进给率 mm/min

    @JsonProperty("zFeedRate")
    private int zFeedRate;  // Z轴进给率 mm/min

    @JsonProperty("safeHeight")
    private double safeHeight = 0.0;  // 安全高度 mm

    @JsonProperty("autoLevelingConfig")
    private AutoLevelingConfig autoLevelingConfig;

    /**
     * Stored as a fraction after setToolStepOver converts percentages, but read through
     * getToolStepOver clamped to 0.1–0.9, so the 0.0 default reads as 0.1 while isValid, which
     * checks the raw field, rejects it.
     */
    @JsonProperty("toolStepOver")
    @JsonAlias({"stepover", "stepOver"})
    private double toolStepOver = 0.0;  // 步距比例(0-1)

    /**
     * A distance in mm rather than a ratio; setVBitStepOver raises anything below 0.01 to 0.01,
     * and the 0.0 default reads as 0.01 through getVBitStepOver.
     */
    @JsonProperty("vBitStepOver")
    @JsonAlias({"vbitstepover", "vBitStepover"})
    private double vBitStepOver = 0.0;  // V-bit专用步距 (mm)

    @JsonProperty("depthPerPass")
    private double depthPerPass = 0.0;  // 每层切削深度 mm
    // CNC机基础信息配置
    @JsonProperty("tool")
    private String tool;  // 工具型号描述

    @JsonProperty("firstToolName")
    private String firstToolName;  // 首个工具显示名称

    @JsonProperty("secondToolName")
    private String secondToolName;  // 第二个工具显示名称

    @JsonProperty("material")
    private String material;  // 使用材料
    // STL处理配置

    @JsonProperty("stlFrameType")
    private StlFrameType stlFrameType;  // STL加框类型

    @JsonProperty("stlCutStyle")
    @JsonAlias("cutStyle")
    private StlCutStyle stlCutStyle;  // STL切割风格

    @JsonProperty("paddingBack")
    private double paddingBack = 0.0;  // 后方加框长度 mm

    @JsonProperty("paddingFront")
    private double paddingFront = 0.0;  // 前方加框长度 mm

    @JsonProperty("paddingLeft")
    private double paddingLeft = 0.0;  // 左侧加框长度 mm

    @JsonProperty("paddingRight")
    private double paddingRight = 0.0;  // 右侧加框长度 mm
    // 精加工配置
    @JsonProperty("finishToolType")
    private String finishToolType = "ball_nose";  // 精加工刀具类型（ball_nose/v_bit），默认球头刀

    @JsonProperty("vBitAngle")
    private double vBitAngle = 30.0;  // V型刀角度（度）

    @JsonProperty("finishResolution")
    private Double finishResolution = null;  // 精加工分辨率（null使用系统默认）

    /**
     * When null or not positive, getToolStepOverForFinish falls back to half the raw rough
     * step-over.
     */
    @JsonProperty("finishStepOver")
    private Double finishStepOver = null;  // 精加工步距（null使用系统默认）

    @JsonProperty("finishStrategy")
    private String finishStrategy = "parallel_x";  // 精加工策略

    @JsonProperty("finishAngle")
    private double finishAngle = 45.0;  // 精加工拓扑-平行射线 角度

    @JsonProperty("spindleSpeed")
    private double spindleSpeed;  // 主轴转速 RPM
    // 激光雕刻配置
    @JsonProperty("laserPower")
    private double laserPower;  // 激光功率 0-100
    // 文件管理

    @JsonProperty("fileId")
    private String fileId;  // 文件ID
    // 功能开关配置

    @JsonProperty("allowUploadedGcodeFiles")
    private boolean allowUploadedGcodeFiles = false;  // 是否允许用户上传G-code文件
    // 视频录制配置

    @JsonProperty("carvingVideoDuration")
    private int carvingVideoDuration = 0;  // 雕刻录制时长（秒）：0=不录制
    // 实时监控配置

    @JsonProperty("enableRealTimeMonitor")
    private boolean enableRealTimeMonitor = false;  // 是否启用实时监控
    // STL预处理配置

    @JsonProperty("stlPreprocessConfig")
    private StlPreprocessConfig stlPreprocessConfig;  // STL预处理配置（包含画板、位置、方向等）
    // 路径策略配置

    @JsonProperty("pocketStrategy")
    private String pocketStrategy = "offset_spiral";  // 清腔策略

    @JsonProperty("rasterAngle")
    private double rasterAngle = 0.0;  // 光栅策略角度
    // 自动换刀配置

    @JsonProperty("toolChangeConfiguration")
    private ToolChangeConfiguration toolChangeConfiguration;  // 自动换刀配置

    /**
     * One Gson instance shared by every fromJson call, used only to turn the text into a
     * JsonObject tree that is then read key by key.
     */
    private static final Gson gson = new Gson();
    // ===== V-bit 雕刻相关常量 =====
    private static final double V_BIT_DIAMETER = 0.1;      // V-bit 雕刻标准直径（mm）
    /**
     * Floor applied by both the V-bit setter and getter, so getVBitStepOver never returns less
     * than 0.01 mm.
     */
    private static final double V_BIT_MIN_STEPOVER = 0.01; // V-bit 步距最小值（mm）
    private static final double V_BIT_BASE_DISTANCE = 0.5; // V-bit 基准距离（mm）

    // ===== 通用常量 =====
    private static final double EPSILON = 0.001;            // 浮点数比较精度
    /**
     * Bounds for getToolStepOver: a stored 1.0 reads as 0.9 and a stored 0.05 reads as 0.1.
     */
    private static final double NORMAL_MIN_RATIO = 0.1;    // 普通刀具最小步距比例（10%）
    private static final double NORMAL_MAX_RATIO = 0.9;    // 普通刀具最大步距比例（90%）
    private static final double VBIT_MIN_RATIO = 0.01;     // V-bit 最小步距比例（1%）
    private static final double VBIT_MAX_RATIO = 1.0;      // V-bit 最大步距比例（100%）
    /**
     * Halves the raw rough step-over for finishing: 0.3 gives 0.15, while 0.06 gives 0.03 and is
     * then raised to the 0.05 floor.
     */
    private static final double FINISH_RATIO_MULTIPLIER = 0.5;  // 精加工步距倍数（粗加工的50%）
    // ==================== 雕刻模式判断方法 ====================

    /**
     * 是否为雕刻模式（任一刀具直径 > 0）
     */
    public boolean isCNCMode() {
        // Any positive diameter counts; createDefault(false) sets both diameters to 0.1, so its
        // result also reports true here.
        return firstToolDiameter > 0 || secondToolDiameter > 0;
    }

    /**
     * 检查是否启用自动换刀
     */
    public boolean isAutoToolChangeEnabled() {
        // A null tool-change block is treated as disabled, so callers need no separate null check.
        return toolChangeConfiguration != null && toolChangeConfiguration.isEnabled();
    }

    public boolean isDualToolConfigured() {
        // Only the second, finishing diameter decides; the first tool's diameter plays no part.
        return secondToolDiameter > 0;
    }

    /**
     * 是否配置了 V-bit 雕刻刀
     * <p>
     * 判断逻辑：
     * 1. 优先判断刀具类型字段（finishToolType == "v_bit"）
     * 2. 兼容旧版：如果 finishToolType 为 "ball_nose" 但直径等于标准V-bit直径（0.1mm），则视为V-bit
     *
     * @return true 表示使用 V-bit 刀
     */
    public boolean isVBit() {
        // 方式1：优先判断刀具类型（新版标准方式）
        if ("v_bit".equalsIgnoreCase(finishToolType)) {
            // The type check comes first and ignores case, so "V_BIT" matches too; a null
            // finishToolType fails both checks because equalsIgnoreCase(null) is false, and
            // createDefault(false) passes the legacy check through its 0.1 mm ball-nose second
            // tool.
            return true;
        }

        // 方式2：兼容旧版（根据直径判断）
        return "ball_nose".equalsIgnoreCase(finishToolType)
                && Math.abs(secondToolDiameter - V_BIT_DIAMETER) < EPSILON;
    }

    /**
     * 首个工具是否为 V 型刀
     */
    public boolean isFirstToolVBit() {
        return "v_bit".equalsIgnoreCase(firstToolType);
    }

    // ==================== 步距验证方法 ====================

    /**
     * 获取粗加工步距（带边界校验）
     * <p>
     * 使用 NORMAL_MIN_RATIO 和 NORMAL_MAX_RATIO 约束范围
     */
    public double getToolStepOver() {
        // The clamp applies on read only; the field keeps whatever setToolStepOver accepted
        // (0.01–1.0), and isValid and getToolStepOverForFinish use that raw value.
        return Math.min(Math.max(NORMAL_MIN_RATIO, toolStepOver), NORMAL_MAX_RATIO);
    }

    /**
     * 获取用于基础雕刻/扫描的 V-bit 步距
     */
    public double getVBitStepOver() {
        // Floors on read as well because copy assigns the field directly, bypassing the setter.
        return Math.max(V_BIT_MIN_STEPOVER, vBitStepOver);
    }

    /**
     * 获取精加工步距（优先级：V-bit > finishStepOver > 粗加工步距50%）
     */
    public double getToolStepOverForFinish() {
        // Both conditions are needed, since isVBit() is true for a "v_bit" type even with no
        // second tool; this branch returns the millimetre V-bit step-over, whereas the other two
        // branches return a ratio of tool diameter.
        if (secondToolDiameter > 0 && isVBit()) {
            return getVBitStepOver();
        } else if (finishStepOver != null && finishStepOver > 0) {
            // A positive explicit value below 0.05 is raised to 0.05, e.g. 0.02 becomes 0.05.
            return Math.max(0.05, finishStepOver);
        } else {
            // Uses the raw field rather than the clamped getter, so a stored 1.0 gives 0.5 here
            // even though getToolStepOver reports 0.9.
            double finishRatio = toolStepOver * FINISH_RATIO_MULTIPLIER;
            return Math.max(0.05, finishRatio);
        }
    }

    /**
     * 获取精加工步距距离
     */
    public double getToolStepOverDistanceForFinish() {
        // Same V-bit test as getToolStepOverForFinish, answered directly in mm with no diameter
        // scaling; the outer max repeats the floor getVBitStepOver already applies.
        if (secondToolDiameter > 0 && isVBit()) {
            double explicitDistance = getVBitStepOver();
            return Math.max(explicitDistance, V_BIT_MIN_STEPOVER);
        }

        // The diameter is fetched first, so a configuration with no positive diameter throws
        // before any ratio is computed; e.g. a second tool of 6.35 mm, toolStepOver 0.3 and no
        // finishStepOver give 0.15 × 6.35 = 0.9525 mm.
        double finishTool = getActiveFinishingTool();
        double stepOverRatio = getToolStepOverForFinish();
        return stepOverRatio * finishTool;
    }

    /**
     * 获取用于精加工的刀具直径
     */
    private double getActiveFinishingTool() {
        // Prefers the finishing tool and falls back to the roughing tool when only that one is
        // set.
        if (secondToolDiameter > 0) {
            return secondToolDiameter;
        }
        if (firstToolDiameter > 0) {
            return firstToolDiameter;
        }
        // Reaches callers of getToolStepOverDistanceForFinish when both diameters are zero or
        // negative.
        throw new IllegalStateException("至少需要配置一个刀具直径");
    }

    /**
     * 获取STL预处理配置（如果没有则创建默认配置）
     *
     * @return STL预处理配置对象
     */
    public StlPreprocessConfig getStlPreprocessConfig() {
        // Creates and stores the default on first call, so later calls return the same instance;
        // copy reads the field directly and keeps null if this getter never ran.
        if (stlPreprocessConfig == null) {
            stlPreprocessConfig = StlPreprocessConfig.createDefault();
        }
        return stlPreprocessConfig;
    }

    public void setToolStepOver(double toolStepOver) {
        // Values above 1 and up to 100 are taken as percentages, so 30 becomes 0.3; exactly 1.0
        // stays 1.0, meaning 100%.
        if (toolStepOver > 1.0 && toolStepOver <= 100.0) {
            toolStepOver = toolStepOver / 100.0;
        }
        // Anything outside 0.01–1.0 after conversion is rejected, including 0 and 150, and the
        // message shows the converted value as a percent; inside fromJson this exception makes the
        // whole parse return null.
        if (toolStepOver < 0.01 || toolStepOver > 1.0) {
            throw new IllegalArgumentException(
                    String.format("toolStepOver 必须在 1%%-100%% 之间，当前值: %.1f%%", toolStepOver * 100)
            );
        }
        this.toolStepOver = toolStepOver;
    }

    public void setVBitStepOver(double vBitStepOver) {
        // Too-small values, including 0 and negatives, are corrected with a warning instead of
        // rejected, unlike setToolStepOver.
        if (vBitStepOver < V_BIT_MIN_STEPOVER) {
            log.warn("vBitStepOver 设置过小 (<0.01mm), 自动修正为 0.01mm");
            this.vBitStepOver = V_BIT_MIN_STEPOVER;
        } else {
            this.vBitStepOver = vBitStepOver;
        }
    }

    public String getPocketStrategy() {
        return pocketStrategy;
    }

    public void setPocketStrategy(String pocketStrategy) {
        this.pocketStrategy = pocketStrategy;
    }

    public double getRasterAngle() {
        return rasterAngle;
    }

    public void setRasterAngle(double rasterAngle) {
        this.rasterAngle = rasterAngle;
    }
    // ==================== JSON 解析方法 ====================

    /**
     * 从JSON字符串解析工具配置
     *
     * @param jsonString JSON字符串
     * @return 工具配置对象
     */
    public static ToolConfiguration fromJson(String jsonString) {
        // Null or empty input returns null without logging anything.
        if (jsonString == null || jsonString.isEmpty()) {
            return null;
        }

        try {
            // Any parse or type error below, including a JSON null value or a rejected step-over,
            // lands in the catch and yields null rather than a partly filled configuration.
            JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
            // Starts from the field defaults, so keys missing from the JSON keep them; laserPower,
            // fileId, tool, material, the tool names, the feature switches, autoLevelingConfig and
            // toolChangeConfiguration are never read here.
            ToolConfiguration config = new ToolConfiguration();

            // 解析CNC配置
            if (jsonObject.has("firstToolDiameter")) {
                config.setFirstToolDiameter(jsonObject.get("firstToolDiameter").getAsDouble());
            }
            if (jsonObject.has("firstToolType")) {
                config.setFirstToolType(jsonObject.get("firstToolType").getAsString());
            }
            if (jsonObject.has("secondToolDiameter")) {
                config.setSecondToolDiameter(jsonObject.get("secondToolDiameter").getAsDouble());
            }
            if (jsonObject.has("feedRate")) {
                config.setFeedRate(jsonObject.get("feedRate").getAsInt());
            }
            if (jsonObject.has("zFeedRate")) {
                config.setZFeedRate(jsonObject.get("zFeedRate").getAsInt());
            }
            if (jsonObject.has("safeHeight")) {
                config.setSafeHeight(jsonObject.get("safeHeight").getAsDouble());
            }
            // The canonical key wins over "stepover", and the "stepOver" alias accepted through
            // Jackson is not checked here; the setter applies percentage conversion and range
            // validation.
            if (jsonObject.has("toolStepOver")) {
                config.setToolStepOver(jsonObject.get("toolStepOver").getAsDouble());
            } else if (jsonObject.has("stepover")) {
                config.setToolStepOver(jsonObject.get("stepover").getAsDouble());
            }
            // Same precedence for the V-bit keys; the "vBitStepover" alias is not read here.
            if (jsonObject.has("vBitStepOver")) {
                config.setVBitStepOver(jsonObject.get("vBitStepOver").getAsDouble());
            } else if (jsonObject.has("vbitstepover")) {
                config.setVBitStepOver(jsonObject.get("vbitstepover").getAsDouble());
            }
            if (jsonObject.has("depthPerPass")) {
                config.setDepthPerPass(jsonObject.get("depthPerPass").getAsDouble());
            }
            if (jsonObject.has("pocketStrategy")) {
                config.setPocketStrategy(jsonObject.get("pocketStrategy").getAsString());
            }
            if (jsonObject.has("rasterAngle")) {
                config.setRasterAngle(jsonObject.get("rasterAngle").getAsDouble());
            }

            // 解析CNC基础信息
            if (jsonObject.has("stlFrameType")) {
                String frameTypeStr = jsonObject.get("stlFrameType").getAsString();
                try {
                    // valueOf needs the exact constant name; an unknown name is swallowed, and
                    // stlFrameType stays null.
                    config.setStlFrameType(com.lanverio.core.enums.StlFrameType.valueOf(frameTypeStr));
                } catch (IllegalArgumentException e) {
                    // 忽略无效的枚举值
                }
            }
            // "stlCutStyle" takes precedence when both keys are present.
            if (jsonObject.has("stlCutStyle") || jsonObject.has("cutStyle")) {
                String cutStyle = jsonObject.has("stlCutStyle") ?
                        jsonObject.get("stlCutStyle").getAsString() :
                        jsonObject.get("cutStyle").getAsString();
                config.setStlCutStyle(com.lanverio.core.enums.StlCutStyle.fromValue(cutStyle));
            }
            if (jsonObject.has("paddingBack")) {
                config.setPaddingBack(jsonObject.get("paddingBack").getAsDouble());
            }
            if (jsonObject.has("paddingFront")) {
                config.setPaddingFront(jsonObject.get("paddingFront").getAsDouble());
            }
            if (jsonObject.has("paddingLeft")) {
                config.setPaddingLeft(jsonObject.get("paddingLeft").getAsDouble());
            }
            if (jsonObject.has("paddingRight")) {
                config.setPaddingRight(jsonObject.get("paddingRight").getAsDouble());
            }
            if (jsonObject.has("spindleSpeed")) {
                config.setSpindleSpeed(jsonObject.get("spindleSpeed").getAsDouble());
            }
            if (jsonObject.has("finishToolType")) {
                config.setFinishToolType(jsonObject.get("finishToolType").getAsString());
            }
            if (jsonObject.has("vBitAngle")) {
                config.setVBitAngle(jsonObject.get("vBitAngle").getAsDouble());
            }
            if (jsonObject.has("finishResolution")) {
                config.setFinishResolution(jsonObject.get("finishResolution").getAsDouble());
            }
            if (jsonObject.has("finishStepOver")) {
                config.setFinishStepOver(jsonObject.get("finishStepOver").getAsDouble());
            }
            if (jsonObject.has("finishStrategy")) {
                config.setFinishStrategy(jsonObject.get("finishStrategy").getAsString());
            }
            if (jsonObject.has("finishAngle")) {
                config.setFinishAngle(jsonObject.get("finishAngle").getAsDouble());
            }

            // 解析STL预处理配置
            if (jsonObject.has("stlPreprocessConfig")) {
                // getAsJsonObject throws if the value is not a JSON object, and the outer catch
                // turns that into null.
                JsonObject stlPreprocessObj = jsonObject.getAsJsonObject("stlPreprocessConfig");
                // Built from a bare instance rather than StlPreprocessConfig.createDefault(), so
                // only the keys listed below are set.
                StlPreprocessConfig stlConfig = new StlPreprocessConfig();

                if (stlPreprocessObj.has("boardLength")) {
                    stlConfig.setBoardLength(stlPreprocessObj.get("boardLength").getAsDouble());
                }
                if (stlPreprocessObj.has("boardWidth")) {
                    stlConfig.setBoardWidth(stlPreprocessObj.get("boardWidth").getAsDouble());
                }
                if (stlPreprocessObj.has("boardHeight")) {
                    stlConfig.setBoardHeight(stlPreprocessObj.get("boardHeight").getAsDouble());
                }
                if (stlPreprocessObj.has("stlPositionX")) {
                    stlConfig.setStlPositionX(stlPreprocessObj.get("stlPositionX").getAsDouble());
                }
                if (stlPreprocessObj.has("stlPositionY")) {
                    stlConfig.setStlPositionY(stlPreprocessObj.get("stlPositionY").getAsDouble());
                }
                if (stlPreprocessObj.has("stlPositionZ")) {
                    stlConfig.setStlPositionZ(stlPreprocessObj.get("stlPositionZ").getAsDouble());
                }
                if (stlPreprocessObj.has("stlSizeX")) {
                    stlConfig.setStlSizeX(stlPreprocessObj.get("stlSizeX").getAsDouble());
                }
                if (stlPreprocessObj.has("stlSizeY")) {
                    stlConfig.setStlSizeY(stlPreprocessObj.get("stlSizeY").getAsDouble());
                }
                if (stlPreprocessObj.has("stlSizeZ")) {
                    stlConfig.setStlSizeZ(stlPreprocessObj.get("stlSizeZ").getAsDouble());
                }
                if (stlPreprocessObj.has("stlOrientation")) {
                    stlConfig.setStlOrientation(stlPreprocessObj.get("stlOrientation").getAsString());
                }

                config.setStlPreprocessConfig(stlConfig);
            }

            return config;
        } catch (Exception e) {
            log.error("Failed to parse ToolConfiguration from JSON", e);
            return null;
        }
    }

    /**
     * 创建默认配置
     *
     * @param isCNCMode 是否为CNC模式（true=CNC模式，false=激光模式）
     * @return 默认配置对象
     */
    public static ToolConfiguration createDefault(boolean isCNCMode) {
        // Both branches set the same fields and differ only in values: the CNC branch uses a 3.175
        // mm roughing tool, a 6.35 mm finishing tool and a 30% step-over.
        ToolConfiguration config = new ToolConfiguration();

        if (isCNCMode) {
            config.setFeedRate(500);
            config.setZFeedRate(500);
            config.setSafeHeight(5.0);
            // Passed as a ratio, which the setter's 0.01–1.0 check accepts unchanged.
            config.setToolStepOver(0.3);  // 粗加工：30%步距
            config.setVBitStepOver(0.15);      // V-bit 步距：0.15mm
            config.setDepthPerPass(0.5);
            // CNC模式：设置默认刀具直径（3.175mm 粗加工刀 + 6.35mm 精加工刀）
            config.setFirstToolDiameter(3.175);  // 粗加工刀：3.175mm
            config.setSecondToolDiameter(6.35);      // 精加工刀：6.35mm
        } else {
            config.setFeedRate(1000);
            config.setZFeedRate(1000);
            config.setSafeHeight(0.1);
            // 注意：使用 0.1 表示 10%
            config.setToolStepOver(0.1);
            config.setVBitStepOver(0.1);
            config.setDepthPerPass(0.5);
            config.setFirstToolDiameter(0.1);      // 激光模式默认刀具直径
            config.setSecondToolDiameter(0.1);          // 激光模式精加工刀
        }

        // 设置默认STL预处理配置
        config.setStlPreprocessConfig(StlPreprocessConfig.createDefault());

        return config;
    }

    /**
     * 复制工具配置
     */
    public ToolConfiguration copy() {
        // Shallow for autoLevelingConfig and toolChangeConfiguration, which stay shared with the
        // source, while stlPreprocessConfig gets its own copy.
        ToolConfiguration copy = new ToolConfiguration();

        // 复制CNC配置
        copy.setFirstToolDiameter(this.firstToolDiameter);
        copy.setFirstToolType(this.firstToolType);
        copy.setSecondToolDiameter(this.secondToolDiameter);
        copy.setFeedRate(this.feedRate);
        copy.setZFeedRate(this.zFeedRate);
        copy.setSafeHeight(this.safeHeight);
        // Assigned directly to skip the setters' checks: a source still holding the 0.0 default
        // would make setToolStepOver throw and make setVBitStepOver log and change the value.
        copy.toolStepOver = this.toolStepOver;
        copy.vBitStepOver = this.vBitStepOver;
        copy.setDepthPerPass(this.depthPerPass);

        // 复制CNC基础信息配置
        copy.setTool(this.tool);
        copy.setFirstToolName(this.firstToolName);
        copy.setSecondToolName(this.secondToolName);
        copy.setMaterial(this.material);

        // 复制STL处理配置
        copy.setStlFrameType(this.stlFrameType);
        copy.setStlCutStyle(this.stlCutStyle);
        copy.setPaddingBack(this.paddingBack);
        copy.setPaddingFront(this.paddingFront);
        copy.setPaddingLeft(this.paddingLeft);
        copy.setPaddingRight(this.paddingRight);

        // 复制主轴/激光配置
        copy.setSpindleSpeed(this.spindleSpeed);
        copy.setLaserPower(this.laserPower);

        // 复制文件管理
        copy.setFileId(this.fileId);
        copy.setAllowUploadedGcodeFiles(this.allowUploadedGcodeFiles);

        // 复制精加工配置
        copy.setFinishToolType(this.finishToolType);
        copy.setVBitAngle(this.vBitAngle);
        copy.setFinishResolution(this.finishResolution);
        copy.setFinishStepOver(this.finishStepOver);
        copy.setFinishStrategy(this.finishStrategy);
        copy.setFinishAngle(this.finishAngle);

        // 复制扫描策略配置
        copy.setPocketStrategy(this.pocketStrategy);
        copy.setRasterAngle(this.rasterAngle);

        // 复制自动调平配置
        copy.setAutoLevelingConfig(this.autoLevelingConfig);

        // 复制STL预处理配置
        copy.setStlPreprocessConfig(this.stlPreprocessConfig != null ? this.stlPreprocessConfig.copy() : null);

        // 复制自动换刀配置
        copy.setToolChangeConfiguration(this.toolChangeConfiguration);

        // 复制视频录制配置
        copy.setCarvingVideoDuration(this.carvingVideoDuration);

        // 复制实时监控配置
        copy.setEnableRealTimeMonitor(this.enableRealTimeMonitor);

        return copy;
    }

    /**
     * 判断是否启用视频录制
     */
    public boolean isVideoRecordingEnabled() {
        // Zero or a negative duration means no recording.
        return carvingVideoDuration > 0;
    }

    /**
     * 验证配置是否有效
     */
    public boolean isValid() {
        // Checks raw fields, so a freshly constructed instance fails on feedRate, zFeedRate,
        // toolStepOver and depthPerPass, while both createDefault results pass.
        return feedRate > 0
                && zFeedRate > 0
                && safeHeight >= 0
                && toolStepOver > 0
                && depthPerPass > 0
                && (firstToolDiameter > 0 || secondToolDiameter > 0);
    }

    /**
     * 步距计算测试
     */
    public static void main(String[] args) {
        // With 0.1 this prints 0.1 and 0.05 (0.1 × 0.5 meets the 0.05 floor), and with 0.6 it
        // prints 0.6 and 0.3; the 3.175 mm second tool with the default "ball_nose" type keeps the
        // V-bit branch off.
        ToolConfiguration config = new ToolConfiguration();
        config.setFirstToolDiameter(6.35);
        config.setSecondToolDiameter(3.175);
        config.setToolStepOver(0.1);

        System.out.println("步距测试:");
        System.out.println("粗加工步距: " + config.getToolStepOver());
        System.out.println("精加工步距: " + config.getToolStepOverForFinish());

        config.setToolStepOver(0.6);
        System.out.println("粗加工步距: " + config.getToolStepOver());
        System.out.println("精加工步距: " + config.getToolStepOverForFinish());
    }

}
