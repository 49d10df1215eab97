/*
 * Selects whether merging keeps the original coordinates or adds the client's offsets.
 */
package com.lanverio.driver.websocket.model.batch;

/**
 * 批处理拼接模式。
 */
public enum BatchMergeMode {
    /** 保留原始坐标 */
    KEEP_ORIGINAL_COORDS,
    /** 叠加客户端偏移 */
    APPLY_CLIENT_OFFSET;

    /**
     * True only for APPLY_CLIENT_OFFSET.
     */
    public boolean appliesOffsets() {
        return this == APPLY_CLIENT_OFFSET;
    }
}
