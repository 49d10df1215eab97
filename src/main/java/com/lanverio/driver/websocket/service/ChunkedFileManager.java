/*
 * Keeps partly uploaded files in memory in one process-wide instance, keyed by file id, and leaves
 * the joining of chunks to ChunkedFileData. Callers add chunks, test isFileComplete, fetch the
 * joined bytes and tool configuration, then call removeFile. A scheduled task drops entries older
 * than an hour so abandoned uploads are freed. Lookups with an unknown id return null or 0 instead
 * of throwing.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.core.uitils.ThreadPoolManager;
import com.lanverio.driver.websocket.model.ChunkedFileData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkedFileManager {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, or one hour, counted from the entry's creation time rather
     * than from its last chunk.
     */
    private static final long CHUNKED_FILE_TIMEOUT = 60 * 60 * 1000;
    private final Map<String, ChunkedFileData> chunkedFiles = new ConcurrentHashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(ChunkedFileManager.class.getName());
    private static ChunkedFileManager instance;

    /**
     * Created lazily under the class lock, so only one instance is built and the constructor
     * schedules only one cleanup task.
     */
    public static synchronized ChunkedFileManager getInstance() {
        if (instance == null) {
            instance = new ChunkedFileManager();
        }
        return instance;
    }

    private ChunkedFileManager() {
        scheduleChunkedFilesCleanup();
    }

    /**
     * computeIfAbsent creates the entry atomically, so concurrent first chunks share one entry.
     * The file name, chunk count and tool configuration of whichever chunk creates it are kept,
     * and later values are ignored.
     */
    public void addChunk(String fileId, String fileName, int chunkIndex, byte[] data, int totalChunks,
                         ToolConfiguration toolConfig) {
        ChunkedFileData fileData = chunkedFiles.computeIfAbsent(fileId,
            id -> new ChunkedFileData(fileName, totalChunks, toolConfig));
        fileData.addChunk(chunkIndex, data);
    }

    public boolean isFileComplete(String fileId) {
        ChunkedFileData fileData = chunkedFiles.get(fileId);
        return fileData != null && fileData.isComplete();
    }

    public byte[] getCompleteData(String fileId) throws IOException {
        ChunkedFileData fileData = chunkedFiles.get(fileId);
        return fileData != null ? fileData.getCompleteData() : null;
    }

    public ToolConfiguration getToolConfig(String fileId) {
        ChunkedFileData fileData = chunkedFiles.get(fileId);
        return fileData != null ? fileData.getToolConfig() : null;
    }

    public void removeFile(String fileId) {
        chunkedFiles.remove(fileId);
    }

    public void markStartTime(String fileId) {
        ChunkedFileData fileData = chunkedFiles.get(fileId);
        if (fileData != null) {
            fileData.markStartTime();
        }
    }

    /**
     * Returns 0 for an unknown id.
     */
    public long getStartReceiveTime(String fileId) {
        ChunkedFileData fileData = chunkedFiles.get(fileId);
        return fileData != null ? fileData.getStartReceiveTime() : 0;
    }

    /**
     * Runs every 30 minutes, starting after the first 30, so an expired entry can linger for up to
     * about 90 minutes in total. Exceptions are caught inside the task so that a failing pass is
     * logged and later runs still happen.
     */
    private void scheduleChunkedFilesCleanup() {
        ThreadPoolManager.getSchedulerPool().scheduleAtFixedRate(() -> {
            try {
                long now = System.currentTimeMillis();
                List<String> expiredKeys = new ArrayList<>();

                // Keys are collected first and removed afterwards, and the map's weakly consistent
                // iteration tolerates concurrent uploads during the scan.
                for (Map.Entry<String, ChunkedFileData> entry : chunkedFiles.entrySet()) {
                    if (now - entry.getValue().getCreationTime() > CHUNKED_FILE_TIMEOUT) {
                        expiredKeys.add(entry.getKey());
                    }
                }

                int expiredCount = expiredKeys.size();
                for (String key : expiredKeys) {
                    chunkedFiles.remove(key);
                    logger.info("EXPIRED.CHUNKED.FILE.DELETED", key);
                }

                if (expiredCount > 0) {
                    logger.info("EXPIRED.CHUNKED.FILES.CLEANED", expiredCount);
                } else {
                    logger.info("NO.EXPIRED.CHUNKED.FILES.FOUND");
                }
            } catch (Exception e) {
                logger.error("PROCESS.EXPIRED.CHUNKED.FILES.FAILED", e);
            }
        }, 30, 30, TimeUnit.MINUTES);
    }
}
