package com.lanverio.driver.websocket.service.stl;

/**
 * 换刀异常
 *
 * <p>当换刀过程出错时抛出，捕获顶层配置错误、模板缺失、G-code 合并、
 * 安全探测和刀点下发等可能由换刀流程引发的异常。</p>
 *
 */
public class ToolChangeException extends ProcessingStepException {

    /**
     * 错误类型枚举
     */
    public enum ToolChangeErrorType {
        /** 工具配置缺失 */
        CONFIG_MISSING,
        /** 工具配置无效 */
        CONFIG_INVALID,
        /** 换刀模板不存在 */
        TEMPLATE_NOT_FOUND,
        /** G-code 合并失败 */
        GCODE_MERGE_FAILED,
        /** 命令执行失败 */
        EXECUTION_FAILED,
        /** 探测失败 */
        PROBING_FAILED
    }

    /**
     * Not checked for null.
     */
    private final ToolChangeErrorType errorType;

    /**
     * 构造函数
     *
     * @param message   错误描述
     * @param cause     原始异常
     * @param stepName  步骤名称
     * @param stepIndex 步骤序号
     * @param errorType 错误类型
     */
    public ToolChangeException(String message, Throwable cause, String stepName, int stepIndex,
                               ToolChangeErrorType errorType) {
        // Step name and index are kept by ProcessingStepException and read back through
        // getStepName and getStepIndex.
        super(message, cause, stepName, stepIndex);
        this.errorType = errorType;
    }

    /**
     * 获取错误类型
     *
     * @return 错误类型
     */
    public ToolChangeErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        // The cause is not included in this text.
        return String.format("ToolChangeException[errorType=%s, stepName=%s, stepIndex=%d, message=%s]",
                errorType, getStepName(), getStepIndex(), getMessage());
    }
}
