/*
 * Describes one problem found in a G-code file as the owning fileId, a code and a message.
 */
package com.lanverio.driver.websocket.model.batch;

/**
 * G-code 分析问题。
 */
public class BatchGcodeIssue {

    private String fileId;
    private String code;
    private String message;

    /**
     * Leaves all three fields null.
     */
    public BatchGcodeIssue() {
    }

    public BatchGcodeIssue(String fileId, String code, String message) {
        this.fileId = fileId;
        this.code = code;
        this.message = message;
    }

    public String getFileId() {
        return fileId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
