package com.lanverio.driver.stl;

/**
 * STL切片进度回调接口
 * <p>
 * 用于在STL切片过程中通知进度和日志
 */
public interface SliceCallback {

    /**
     * 更新进度
     * @param progress 进度值
     */
    void onProgress(int progress);

    /**
     * 日志输出
     * @param message 日志消息
     */
    void onLog(String message);
}
