/*
 * Static G-code services for a WebSocket driver. generateFrameGcode turns a tool configuration
 * into a layered rectangular cutout around the board through generateSimpleOutline.
 * optimizeGcodeFeedRateGlobally, removeCommentsKeepLastBounds, addHomeBeforeLastM5 and
 * cleanupGcode are independent text passes that each take and return a whole G-code string; the
 * first three return null or blank input unchanged. handleGcodeData stores an uploaded G-code
 * payload in a temp file, records it in the channel's ClientSession according to its file type,
 * and replies with a GCODE_FILE_SAVED frame. The only shared state is the ObjectMapper used to
 * build replies.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.enums.StlFrameType;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.CurrentFileKind;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.FileUtils;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * G-code处理服务
 * 专注于G-code生成、处理和文件管理
 */
public class GcodeProcessingService {
    private static final Logger logger = LoggerFactory.getLogger(GcodeProcessingService.class.getName());

    // 统一使用单例ObjectMapper（线程安全）
    private static final ObjectMapper objectMapper = new ObjectMapper();


    /**
     * 生成边框G-code
     */
    public static String generateFrameGcode(ToolConfiguration toolConfig, String roughingGcodePath) {
        // 获取板子尺寸
        double minX = toolConfig.getStlPreprocessConfig().getStlPositionX();
        double minY = toolConfig.getStlPreprocessConfig().getStlPositionY();
        // maxX is minX plus the size: minX -5 with size 100 gives maxX 95.
        double maxX = minX + toolConfig.getStlPreprocessConfig().getStlSizeX();
        double maxY = minY + toolConfig.getStlPreprocessConfig().getStlSizeY();

        // 计算工具半径和切割参数
        double toolRadius = toolConfig.getFirstToolDiameter() / 2.0;
        // generateSimpleOutline uses stepDown and totalDepth only as absolute values, so their
        // signs do not matter.
        double stepDown = toolConfig.getDepthPerPass();
        double totalDepth = toolConfig.getStlPreprocessConfig().getBoardHeight();
        // CUTOUT and CUTOUT_WITH_TABS both produce the same plain outline; any other frame type
        // returns an empty string.
        if (toolConfig.getStlFrameType() == StlFrameType.CUTOUT_WITH_TABS || toolConfig.getStlFrameType() == StlFrameType.CUTOUT) {
            return generateSimpleOutline(minX, minY, maxX, maxY,
                    toolRadius, stepDown, totalDepth,
                    toolConfig.getFeedRate(), toolConfig.getZFeedRate());
        }
        return "";
    }


    /**
     * 优化G-code进给率（去除与上一个相同的重复F值）
     */
    public static String optimizeGcodeFeedRateGlobally(String gcode) {
        if (gcode == null || gcode.isBlank()) {
            return gcode;
        }
        // The -1 limit keeps trailing empty strings, which the loop below drops along with any
        // trailing blank lines. "\\R" accepts "\n", "\r\n" and "\r" alike, and every kept line
        // ends with a single '\n'.
        String[] lines = gcode.split("\\R", -1);
        int end = lines.length;
        while (end > 0 && lines[end - 1].isBlank()) {
            end--;
        }

        StringBuilder result = new StringBuilder(gcode.length());
        String lastFeed = null;
        for (int i = 0; i < end; i++) {
            String line = lines[i];
            // Only the first F on a line is checked, it needs whitespace before it, and it is
            // compared as text. So F300 and F300.0 count as different feeds, and an F at the start
            // of a line is never seen.
            Matcher matcher = Pattern.compile("\\sF(\\d+(?:\\.\\d+)?)\\b").matcher(line);
            if (matcher.find()) {
                String feed = matcher.group(1);
                if (feed.equals(lastFeed)) {
                    // Removing the match takes the preceding space with it. After "G1 X1 F300", a
                    // following "G1 X2 F300" becomes "G1 X2", while "G1 X3 F500" stays as it is
                    // and F500 becomes the new last feed.
                    line = matcher.replaceFirst("");
                } else {
                    lastFeed = feed;
                }
            }
            result.append(line).append('\n');
        }
        return result.toString();
    }


    /**
     * 去除注释，保留最后一个Bounds注释
     */
    public static String removeCommentsKeepLastBounds(String gcode) {
        if (gcode == null || gcode.isBlank()) {
            return gcode;
        }
        String lastBounds = null;
        StringBuilder result = new StringBuilder(gcode.length());
        // Only whole-line comments starting with ';' or '(' are removed; comments after code, and
        // blank lines, stay.
        for (String line : gcode.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(";") || trimmed.startsWith("(")) {
                // Each later Bounds comment replaces the earlier one, and the surviving line is
                // appended at the end of the output with its original indentation.
                if (trimmed.contains("Bounds:")) {
                    lastBounds = line;
                }
                continue;
            }
            result.append(line).append('\n');
        }
        if (lastBounds != null) {
            result.append(lastBounds).append('\n');
        }
        return result.toString();
    }

    /**
     * 在最后一个M5前添加回Home操作
     */
    public static String addHomeBeforeLastM5(String gcode) {
        if (gcode == null || gcode.isBlank()) {
            return gcode;
        }
        // The insertion point is the last "M5" text anywhere in the string. Nothing is added if
        // there is no M5 or if the exact text "G90 G0 X0 Y0" already appears.
        int lastM5 = gcode.lastIndexOf("M5");
        if (lastM5 < 0 || gcode.contains("G90 G0 X0 Y0")) {
            return gcode;
        }
        // The home move goes directly before the M5 text, so "...\nM5\n" becomes "...\nG90 G0 X0
        // Y0\nM5\n".
        return gcode.substring(0, lastM5)
                + "G90 G0 X0 Y0\n"
                + gcode.substring(lastM5);
    }

    /**
     * 清理G-code（去除行首行尾空格和多余空行）
     */
    public static String cleanupGcode(String gcode) {
        // Newline runs are squeezed to two, then the ends are trimmed and one final '\n' is added.
        // So "G1\n\n\n\nG0" becomes "G1\n\nG0\n", and blank input becomes "\n".
        if (gcode == null) {
            return null;
        }
        // 移除行首和行尾的空格（不影响G-code格式）
        return gcode
                .replaceAll("(?m)^[ \\t]+", "")
                .replaceAll("(?m)[ \\t]+$", "")
                // 移除多余空行（保留最多1个空行，不影响G-code结构）
                .replaceAll("\\n{3,}", "\n\n")
                .trim() + "\n";
    }


    /**
     * 保存G-code数据到文件
     */
    public static void handleGcodeData(ChannelHandlerContext ctx, byte[] fileData) throws IOException {
        // Uploads without a type are treated as plain user G-code.
        handleGcodeData(ctx, fileData, "gcode");
    }

    /**
     * 保存G-code数据并记录当前任务使用的文件类型。
     */
    public static void handleGcodeData(ChannelHandlerContext ctx, byte[] fileData, String fileType) throws IOException {
        String normalizedFileType = normalizeFileType(fileType);
        logger.info("PROCESS_GCODE_DATA: bytes={}, fileType={}", fileData.length, normalizedFileType);
        // The first byte of fileData is skipped and the rest is decoded as UTF-8, so fileData
        // needs at least one byte.
        byte[] gcodeData = new byte[fileData.length - 1];
        System.arraycopy(fileData, 1, gcodeData, 0, fileData.length - 1);
        String fileContent = new String(gcodeData, StandardCharsets.UTF_8);
        // Blank and whitespace-only lines are removed, and CRLF endings become LF.
        String[] lines = fileContent.split("\r?\n");
        StringBuilder filteredContent = new StringBuilder();
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                filteredContent.append(line).append("\n");
            }
        }

        // The final newline is dropped, so the saved file does not end with a line break.
        if (filteredContent.length() > 0 && filteredContent.charAt(filteredContent.length() - 1) == '\n') {
            filteredContent.deleteCharAt(filteredContent.length() - 1);
        }

        File gcodeFile = FileUtils.createTempFile("gcode-", ".gc");
        try (FileOutputStream fos = new FileOutputStream(gcodeFile)) {
            fos.write(filteredContent.toString().getBytes(StandardCharsets.UTF_8));
        }

        logger.info("GCODE.FILE.SAVED.TO {} fileType={}", gcodeFile.getAbsolutePath(), normalizedFileType);

        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        registerUploadedFile(session, gcodeFile, normalizedFileType);
        // The tool configuration is reset on every upload, whatever the file type.
        session.setToolConfiguration(null);
        logger.info("Uploaded G-code mode: fileType={}, currentFile={}, roughingFile={}, finishingFile={}",
                normalizedFileType,
                absolutePath(session.getCurrentFile()),
                absolutePath(session.getRoughingGcodeFile()),
                absolutePath(session.getFinishingGcodeFile()));

        ObjectNode responseData = objectMapper.createObjectNode();
        responseData.put("fileType", normalizedFileType);
        responseData.put("fileName", gcodeFile.getName());
        // The reply carries the normalized type and the temp file's name, not its full path.
        ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(ResponseBuilder.success(ResponseBuilder.MessageType.GCODE_FILE_SAVED, DriverMessageCode.CODE_23000001, responseData))));
    }

    private static void registerUploadedFile(ClientSession session, File gcodeFile, String fileType) {
        // A roughing upload becomes the current file and clears any finishing file, so roughing
        // must be uploaded before its finishing pass for the session to keep both.
        if ("roughing".equals(fileType)) {
            session.setRoughingGcodeFile(gcodeFile);
            session.setFinishingGcodeFile(null);
            session.setFinishingFile(null);
            session.setCurrentFile(gcodeFile);
            session.setCurrentFileKind(CurrentFileKind.ROUGHING_GCODE);
            session.setActiveFileType("roughing");
            return;
        }

        // A finishing upload fills both finishing slots but becomes the current file only when no
        // roughing file is present. After a roughing upload, the roughing file stays current.
        if ("finishing".equals(fileType)) {
            session.setFinishingGcodeFile(gcodeFile);
            session.setFinishingFile(gcodeFile);
            if (session.getRoughingGcodeFile() == null) {
                session.setCurrentFile(gcodeFile);
                session.setCurrentFileKind(CurrentFileKind.FINISHING_GCODE);
                session.setActiveFileType("finishing");
            }
            return;
        }

        // Any other type replaces the current file and clears both the roughing and finishing
        // slots.
        session.setCurrentFile(gcodeFile);
        session.setCurrentFileKind(CurrentFileKind.USER_GCODE);
        session.setActiveFileType("gcode");
        session.setRoughingGcodeFile(null);
        session.setFinishingGcodeFile(null);
        session.setFinishingFile(null);
    }

    private static String normalizeFileType(String fileType) {
        // Matching ignores case. Anything else, null included, maps to "gcode".
        if ("roughing".equalsIgnoreCase(fileType)) {
            return "roughing";
        }
        if ("finishing".equalsIgnoreCase(fileType)) {
            return "finishing";
        }
        return "gcode";
    }

    private static String absolutePath(File file) {
        return file == null ? "-" : file.getAbsolutePath();
    }

    /**
     * 生成简单的边框
     */
    private static String generateSimpleOutline(double minX, double minY, double maxX, double maxY,
                                                double toolRadius, double stepDown, double totalDepth,
                                                int feedRate, int plungeRate) {
        // The path runs one tool radius outside the board on every side: minX 0 with a 6 mm tool
        // gives x0 -3.
        double x0 = minX - toolRadius;
        double y0 = minY - toolRadius;
        double x1 = maxX + toolRadius;
        double y1 = maxY + toolRadius;

        double currentDepth = 0;
        StringBuilder gcode = new StringBuilder();
        gcode.append("\n; Frame cutout\nG90\nG21\n");

        // Each pass goes one stepDown deeper, capped at totalDepth. With stepDown 1.5 and
        // totalDepth 4, the passes run at Z -1.5, -3.0 and -4.0.
        while (Math.abs(currentDepth) < Math.abs(totalDepth)) {
            currentDepth = -Math.min(Math.abs(currentDepth) + Math.abs(stepDown), Math.abs(totalDepth));
            // Each pass moves rapidly to the lower-left corner and plunges at plungeRate. It then
            // cuts the four sides anticlockwise at feedRate, ending back at the start corner.
            gcode.append(String.format(Locale.US, "G0 X%.3f Y%.3f%n", x0, y0));
            gcode.append(String.format(Locale.US, "G1 Z%.3f F%d%n", currentDepth, plungeRate));
            gcode.append(String.format(Locale.US, "G1 X%.3f Y%.3f F%d%n", x1, y0, feedRate));
            gcode.append(String.format(Locale.US, "G1 X%.3f Y%.3f%n", x1, y1));
            gcode.append(String.format(Locale.US, "G1 X%.3f Y%.3f%n", x0, y1));
            gcode.append(String.format(Locale.US, "G1 X%.3f Y%.3f%n", x0, y0));
        }
        return gcode.toString();
    }

}
