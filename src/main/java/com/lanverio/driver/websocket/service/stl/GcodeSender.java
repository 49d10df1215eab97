package com.lanverio.driver.websocket.service.stl;

import com.lanverio.driver.websocket.utils.ResponseUtils;

import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * G-code发送工具类
 */
public class GcodeSender {

    /**
     * 发送二进制G-code数据（fileId + identifier + gcode二进制），带identifier
     * <pre>
     * 格式：
     * byte 0: fileId长度（1字节，0-255）
     * byte 1 ~ 1+fileId长度-1: fileId字符串的UTF-8字节数组
     * byte 1+fileId长度: identifier
     * byte 2+fileId长度 ~ 结尾: G-code 二进制原始内容（不做文本转换！）
     * </pre>
     * <p>
     * 注意：
     * - fileId 超过255字节时只发送前255字节
     *
     * @param ctx        netty上下文
     * @param gcodeBytes G-code二进制数据
     * @param fileId     fileId字符串
     * @param identifier 标识符
     */
    public static void sendGcodeWithFileIdAndIdentifier(ChannelHandlerContext ctx, byte[] gcodeBytes, String fileId, byte identifier) throws IOException {
        // A null fileId is sent with length 0, and the identifier then sits at byte 1.
        byte[] fileIdBytes = fileId != null ? fileId.getBytes(StandardCharsets.UTF_8) : new byte[0];

        // 限制fileId长度为255（无符号单字节的最大值），避免溢出
        int fileIdLength = Math.min(fileIdBytes.length, 255);

        // Example: fileId "ab" (2 bytes) with 100 G-code bytes gives 1+2+1+100 = 104 bytes.
        // Cutting a long fileId at 255 bytes can split a multi-byte UTF-8 character.
        byte[] finalData = new byte[1 + fileIdLength + 1 + gcodeBytes.length]; // +1 for identifier

        int pos = 0;
        // byte 0: fileId长度（0-255）
        finalData[pos++] = (byte) fileIdLength;
        // byte 1 ~ 1+fileId长度-1: fileId
        System.arraycopy(fileIdBytes, 0, finalData, pos, fileIdLength);
        pos += fileIdLength;
        // byte 1+fileId长度: identifier
        finalData[pos++] = identifier;
        // byte 2+fileId长度 ~ end: G-code数据
        System.arraycopy(gcodeBytes, 0, finalData, pos, gcodeBytes.length);

        // The G-code bytes are copied verbatim, with no text conversion.
        ResponseUtils.sendBinaryResponse(ctx, finalData);
    }
}
