/*
 * Collects the chunks of one uploaded file by index and rebuilds the whole byte content once every
 * chunk has arrived. The chunk map is read and written only inside synchronized methods, so
 * concurrent addChunk calls and completeness checks see a consistent count. getCompleteData
 * concatenates the chunks in index order from 0 to totalChunks - 1. The tool configuration and
 * timestamps are carried along for the caller.
 */
package com.lanverio.driver.websocket.model;

import com.lanverio.core.model.ToolConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 分块文件数据类
 * 用于接收和管理大文件的分块传输数据
 */
public class ChunkedFileData {
    private final String fileName;              // 文件名
    private final int totalChunks;              // 总块数
    private final ToolConfiguration toolConfig;  // 刀具配置
    /**
     * A plain HashMap, safe here only because every method that touches it is synchronized on this
     * object.
     */
    private final Map<Integer, byte[]> chunks;  // 已接收的块（索引 -> 数据）
    private final long creationTime;            // 创建时间
    
    public ChunkedFileData(String fileName, int totalChunks, 
                          ToolConfiguration toolConfig) {
        this.fileName = fileName;
        this.totalChunks = totalChunks;
        this.toolConfig = toolConfig;
        this.chunks = new HashMap<>();
        this.creationTime = System.currentTimeMillis();
    }

    /**
     * Stays 0 until markStartTime runs; 0 means receiving has not started.
     */
    private long startReceiveTime;

    public long getStartReceiveTime() {
        return startReceiveTime;
    }

    public synchronized void addChunk(int index, byte[] data) {
        // A repeated index overwrites the earlier chunk without raising the count. The array is
        // stored without copying.
        chunks.put(index, data);
    }
    
    public synchronized boolean isComplete() {
        // Compares only the number of entries, so indexes outside 0 to totalChunks - 1 still count
        // toward completion.
        return chunks.size() == totalChunks;
    }
    
    public synchronized int getReceivedChunks() {
        return chunks.size();
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public int getTotalChunks() {
        return totalChunks;
    }
    
    public ToolConfiguration getToolConfig() {
        return toolConfig;
    }
    
    public long getCreationTime() {
        return creationTime;
    }
    
    /**
     * 获取完整的文件数据
     * 按块索引顺序拼接所有块
     * 
     * @return 完整的文件字节数组
     * @throws IOException 如果某个块索引缺失
     */
    public synchronized byte[] getCompleteData() throws IOException {
        if (!isComplete()) {
            // Reports the shortfall: with 5 chunks expected and 3 received, the message says 2 are
            // still missing.
            throw new IllegalStateException("无法获取完整数据，还有" + 
                (totalChunks - chunks.size()) + "个块未接收");
        }
        
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        // 按顺序合并所有块
        for (int i = 0; i < totalChunks; i++) {
            byte[] chunk = chunks.get(i);
            if (chunk == null) {
                // Example: with totalChunks 3 and chunks stored at indexes 0, 1 and 5, isComplete
                // passes, but index 2 is null here and an IOException is thrown.
                throw new IOException("块索引" + i + "缺失");
            }
            outputStream.write(chunk);
        }
        
        return outputStream.toByteArray();
    }

    /**
     * 标记开始接收时间
     */
    public void markStartTime() {
        // Only the first call sets the time, so later calls keep the original start. This method
        // is not synchronized, unlike the chunk methods.
        if (this.startReceiveTime == 0) {
            this.startReceiveTime = System.currentTimeMillis();
        }
    }
}
