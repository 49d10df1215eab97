/*
 * Holds one engraving job record: which file was sent, its size and row count, how long sending
 * took, and whether it succeeded. Lombok's @Data generates getters, setters, equals, hashCode and
 * toString over every field. The no-argument constructor lets a JSON mapper build it.
 */
package com.lanverio.core.model;

import com.lanverio.core.enums.JobType;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 雕刻任务日志，作为云端 saveJobLog 的请求体
 */
@Data
@NoArgsConstructor
public class JobModel {
    private Long id;            // 日志ID，新建时为 null
    private int userId;         // 用户ID
    private JobType type;       // 任务来源
    private String filename;    // 文件名
    private long fileSize;      // 文件大小（字节）
    private long totalLine;     // 文件总行数
    /**
     * The duration is held as text, so the caller decides how it is formatted.
     */
    private String postTime;    // 发送耗时
    private int status;         // 0 成功，1 失败
    private String extInfo;     // 扩展信息（ToolConfiguration JSON）
    private String filePath;    // 上传后的文件URL

    /**
     * extInfo and filePath stay null; set them separately.
     */
    public JobModel(Long id, int userId, JobType type, String filename, long fileSize,
                    long totalLine, String postTime, int status) {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.filename = filename;
        this.fileSize = fileSize;
        this.totalLine = totalLine;
        this.postTime = postTime;
        this.status = status;
    }
}
