/*
 * Describes one entry in a merge list: a file, its order, and optional X/Y offsets that may be
 * null.
 */
package com.lanverio.driver.websocket.model.batch;

/**
 * 合并清单中的单行配置。
 *
 * offsetX/offsetY 为空时按 0 处理。
 */
public class BatchMergeItem {

    private final String fileId;
    private final int order;
    private final Double offsetX;
    private final Double offsetY;

    public BatchMergeItem(String fileId, int order, Double offsetX, Double offsetY) {
        this.fileId = fileId;
        this.order = order;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public String getFileId() {
        return fileId;
    }

    public int getOrder() {
        return order;
    }

    public Double getOffsetX() {
        return offsetX;
    }

    public Double getOffsetY() {
        return offsetY;
    }

    /**
     * Maps a null offset to zero, for example null gives 0.0 and 2.5 gives 2.5.
     */
    public double resolvedOffsetX() {
        return offsetX == null ? 0D : offsetX;
    }

    public double resolvedOffsetY() {
        return offsetY == null ? 0D : offsetY;
    }
}
