/*
 * Keeps a draft batch's files keyed by fileId, with a creation time taken when the object is
 * built.
 */
package com.lanverio.driver.websocket.model.batch;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 批处理草稿。
 */
public class BatchGcodeProject {

    private final String batchId;
    /**
     * LinkedHashMap keeps first-insertion order, and replacing an existing fileId keeps its
     * original position.
     */
    private final Map<String, BatchGcodeFile> files = new LinkedHashMap<>();
    private final long createdAt = System.currentTimeMillis();

    public BatchGcodeProject(String batchId) {
        this.batchId = batchId;
    }

    public String getBatchId() {
        return batchId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /** 同一 fileId 会覆盖已有文件 */
    public void putFile(BatchGcodeFile file) {
        files.put(file.getFileId(), file);
    }

    public BatchGcodeFile getFile(String fileId) {
        return files.get(fileId);
    }

    /**
     * Returns null when no file has this fileId.
     */
    public BatchGcodeFile removeFile(String fileId) {
        return files.remove(fileId);
    }

    /**
     * Returns the map's live values view, so later putFile or removeFile calls change what callers
     * see.
     */
    public Collection<BatchGcodeFile> getFiles() {
        return files.values();
    }

    public int getFileCount() {
        return files.size();
    }
}
