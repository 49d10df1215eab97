package com.lanverio.driver.websocket.model;

/**
 * 当前操作文件的类型。
 */
public enum CurrentFileKind {
    /** 用户上传的 G-code。 */
    USER_GCODE,
    /** 批量混合雕刻的合并 G-code。 */
    BATCH_MERGED_GCODE,
    /** 自动换刀粗加工阶段的 G-code。 */
    ROUGHING_GCODE,
    /** 自动换刀精加工阶段的 G-code。 */
    FINISHING_GCODE
}
