/*
 * Receives G-code files for a batch over a WebSocket, stores each as a cleaned-up temp file with
 * its analysis in a per-session project, and later merges chosen files into one file that becomes
 * the session's current file. An upload goes from frame parsing to saveBatchFile. A merge request
 * goes through item parsing, an optional automatic layout, validation and then the merger. The
 * session ties the steps together: an upload sets the current batch, a merge records the merged
 * batch ID, and fetching merged content needs an earlier successful merge of that same batch.
 * Every reply is a JSON text frame, and validation failures carry lists of issue objects.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.model.CurrentFileKind;
import com.lanverio.driver.websocket.model.batch.BatchBounds;
import com.lanverio.driver.websocket.model.batch.BatchGcodeAnalysis;
import com.lanverio.driver.websocket.model.batch.BatchGcodeFile;
import com.lanverio.driver.websocket.model.batch.BatchGcodeIssue;
import com.lanverio.driver.websocket.model.batch.BatchGcodeProject;
import com.lanverio.driver.websocket.model.batch.BatchMergeItem;
import com.lanverio.driver.websocket.model.batch.BatchMergeMode;
import com.lanverio.driver.websocket.model.batch.BatchMergeResult;
import com.lanverio.driver.websocket.service.stl.GcodeSender;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles multiple G-code files as a batch project.
 */
public class BatchGcodeService {

    private static final Logger logger = LoggerFactory.getLogger(BatchGcodeService.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String DEFAULT_BATCH_ID = "default";
    /**
     * Passed with the merged bytes so the receiver can tell merged content apart from other G-code
     * sent through GcodeSender.
     */
    private static final byte MERGED_GCODE_IDENTIFIER = 0b00000001;

    /**
     * Each instance keeps one analyzer and one merger, and all uploads and merges handled by this
     * service use them.
     */
    private final BatchGcodeAnalyzer analyzer = new BatchGcodeAnalyzer();
    private final BatchGcodeMerger merger = new BatchGcodeMerger();

    /**
     * The frame layout is one leading byte, which is not read here, then a two-byte metadata
     * length, the UTF-8 JSON metadata, and finally the raw G-code payload. A frame of fewer than
     * three bytes cannot hold the length field. Malformed metadata JSON makes readTree throw, and
     * that IOException goes to the caller rather than becoming a reply.
     */
    public void handleBatchGcodeBinary(ChannelHandlerContext ctx, byte[] fileData) throws IOException {
        if (fileData.length < 3) {
            sendError(ctx, DriverMessageCode.CODE_23530001, "Invalid batch G-code binary frame.");
            return;
        }

        // The length is big-endian and unsigned: the bytes 0x01 and 0x2C give 300, so the metadata
        // fills bytes 3 to 302 and the payload starts at byte 303.
        int metadataLength = ((fileData[1] & 0xFF) << 8) | (fileData[2] & 0xFF);
        // A zero length is rejected, and so is a length that runs past the end of the frame. The
        // payload itself may be empty.
        if (metadataLength <= 0 || metadataLength > fileData.length - 3) {
            sendError(ctx, DriverMessageCode.CODE_23530001, "Invalid batch G-code metadata length.");
            return;
        }

        String metadataJson = new String(fileData, 3, metadataLength, StandardCharsets.UTF_8);
        JsonNode metadata = objectMapper.readTree(metadataJson);
        int payloadOffset = 3 + metadataLength;
        byte[] payload = new byte[fileData.length - payloadOffset];
        System.arraycopy(fileData, payloadOffset, payload, 0, payload.length);

        ClientSession session = ClientSessionManager.getSession(ctx.channel());
        String batchId = resolveBatchId(session, metadata);
        // Without a fileId, a random one is generated, so re-uploading the same content creates a
        // separate entry. With an explicit fileId, project.putFile receives the same ID again.
        String fileId = textOrDefault(metadata, "fileId", "file-" + UUID.randomUUID());
        String fileName = textOrDefault(metadata, "fileName", fileId + ".gcode");

        // A whole file must come in a single frame, so any chunking field rejects the upload
        // before anything is written.
        if (metadata.has("chunkIndex") || metadata.has("totalChunks")) {
            sendError(ctx, DriverMessageCode.CODE_23530001,
                    "Batch G-code upload does not support chunked frames. Send one binary frame per G-code file.");
            return;
        }

        saveBatchFile(ctx, session, batchId, fileId, fileName, payload);
    }

    /**
     * Each merge replaces the session's current file with the merged result. Any failure,
     * including an unknown mode name, is logged and reported as a plain error. Validation problems
     * are reported instead as a structured issue list.
     */
    public void handleMergeBatch(ChannelHandlerContext ctx, JsonNode data) {
        try {
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            JsonNode requestData = requestData(data);
            String batchId = resolveBatchId(session, requestData);
            BatchGcodeProject project = session.getBatchGcodeProjects().get(batchId);
            if (project == null) {
                sendValidationError(ctx, batchId, List.of(issue(null, "BATCH_NOT_FOUND", "Batch not found.")), List.of());
                return;
            }

            BatchMergeMode mode = parseMode(requestData);
            List<BatchMergeItem> items = parseItems(requestData);
            double safeZ = doubleOrDefault(requestData, "safeZ", 5.0);
            Double boardWidth = optionalDouble(requestData, "boardWidth");
            Double boardHeight = optionalDouble(requestData, "boardHeight");
            // A nested board object takes over both dimensions, even if it lacks one of them. In
            // that case the missing dimension becomes null, whatever the top-level value was.
            if (requestData.has("board") && requestData.get("board").isObject()) {
                boardWidth = optionalDouble(requestData.get("board"), "width");
                boardHeight = optionalDouble(requestData.get("board"), "height");
            }
            LayoutOptions layoutOptions = parseLayoutOptions(requestData, boardWidth, boardHeight);

            List<BatchGcodeIssue> errors = new ArrayList<>();
            List<BatchGcodeIssue> warnings = new ArrayList<>();
            // Layout runs before validation, so validation checks the offsets that the layout just
            // computed. Layout errors and validation errors land in the same list.
            items = resolveMergeItems(project, mode, items, layoutOptions, errors);
            validateMerge(project, mode, items, safeZ, boardWidth, boardHeight, errors, warnings);

            if (!errors.isEmpty()) {
                sendValidationError(ctx, batchId, errors, warnings);
                return;
            }

            // Warnings collected during validation are handed to the merger, which returns them in
            // the result.
            BatchMergeResult result = merger.merge(project, mode, items, safeZ, warnings);
            session.setCurrentFile(result.getMergedFile());
            session.setCurrentFileKind(CurrentFileKind.BATCH_MERGED_GCODE);
            session.setCurrentBatchId(batchId);
            session.setMergedBatchId(batchId);
            // Clears the tool configuration and the automatic tool-change state stored with the
            // previous current file.
            session.setToolConfiguration(null);
            session.setAutoToolChangeInProgress(false);
            session.setAutoToolChangeContext(null);
            session.setToolChangeConfig(null);

            ObjectNode responseData = objectMapper.createObjectNode();
            responseData.put("batchId", batchId);
            responseData.put("fileName", result.getMergedFile().getName());
            responseData.put("fileKind", CurrentFileKind.BATCH_MERGED_GCODE.name());
            responseData.put("rows", result.getRows());
            responseData.set("bounds", objectMapper.valueToTree(result.getBounds()));
            // Echoes the resolved items, so in automatic layout mode the client receives the
            // offsets computed by the server.
            responseData.set("placements", objectMapper.valueToTree(items));
            responseData.set("warnings", objectMapper.valueToTree(result.getWarnings()));
            sendSuccess(ctx, ResponseBuilder.MessageType.GCODE_BATCH_MERGED,
                    DriverMessageCode.CODE_23500003, responseData);
        } catch (Exception e) {
            logger.error("Failed to merge G-code batch", e);
            sendError(ctx, DriverMessageCode.CODE_23530001, "Failed to merge G-code batch: " + e.getMessage());
        }
    }

    /**
     * Sends the bytes of the most recent merge. This works only while that merged file is still
     * the session's current file and the request names the same batch, or names none and falls
     * back to it.
     */
    public void handleGetMergedGcode(ChannelHandlerContext ctx, JsonNode data) {
        try {
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            JsonNode requestData = requestData(data);
            String batchId = resolveBatchId(session, requestData);
            File mergedFile = session.getCurrentFile();

            // The batch ID falls back to the session's current batch, and must be the batch whose
            // merged file is current.
            if (session.getCurrentFileKind() != CurrentFileKind.BATCH_MERGED_GCODE
                    || mergedFile == null
                    || !mergedFile.exists()
                    || !batchId.equals(session.getMergedBatchId())) {
                sendError(ctx, DriverMessageCode.CODE_23530001,
                        "Merged G-code not found for the current batch. Call mergeGcodeBatch first.");
                return;
            }

            byte[] gcodeBytes = Files.readAllBytes(mergedFile.toPath());
            GcodeSender.sendGcodeWithFileIdAndIdentifier(ctx, gcodeBytes, batchId, MERGED_GCODE_IDENTIFIER);
        } catch (Exception e) {
            logger.error("Failed to get merged G-code content", e);
            sendError(ctx, DriverMessageCode.CODE_23530001, "Failed to get merged G-code content: " + e.getMessage());
        }
    }

    /**
     * The G-code is cleaned up before it is written, so the analyzer and later merges both read
     * the cleaned text. Uploading into a batch that does not exist creates it, and that batch
     * becomes the session's current one.
     */
    private void saveBatchFile(ChannelHandlerContext ctx,
                               ClientSession session,
                               String batchId,
                               String fileId,
                               String fileName,
                               byte[] payload) throws IOException {
        File gcodeFile = FileUtils.createTempFile("batch-gcode-", ".gcode");
        String content = normalizeGcodeText(new String(payload, StandardCharsets.UTF_8));
        try (FileOutputStream fos = new FileOutputStream(gcodeFile)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        }

        // Per-file analysis problems are reported in the reply but do not stop the save. They only
        // block a later merge that includes this file.
        BatchGcodeAnalysis analysis = analyzer.analyze(gcodeFile, fileId);
        BatchGcodeFile batchFile = new BatchGcodeFile(fileId, fileName, gcodeFile, analysis);
        BatchGcodeProject project = session.getBatchGcodeProjects()
                .computeIfAbsent(batchId, BatchGcodeProject::new);
        project.putFile(batchFile);
        session.setCurrentBatchId(batchId);

        ObjectNode responseData = objectMapper.createObjectNode();
        responseData.put("batchId", batchId);
        responseData.put("fileId", fileId);
        responseData.put("fileName", fileName);
        responseData.put("rows", batchFile.getRows());
        responseData.set("boundsLocal", objectMapper.valueToTree(batchFile.getBoundsLocal()));
        responseData.set("warnings", objectMapper.valueToTree(batchFile.getWarnings()));
        responseData.set("errors", objectMapper.valueToTree(batchFile.getErrors()));
        sendSuccess(ctx, ResponseBuilder.MessageType.GCODE_BATCH_FILE_SAVED,
                DriverMessageCode.CODE_23500002, responseData);
    }

    /**
     * Appends to the caller's lists instead of returning a result. Any entry in errors blocks the
     * merge, while warnings are only reported.
     */
    private void validateMerge(BatchGcodeProject project,
                               BatchMergeMode mode,
                               List<BatchMergeItem> items,
                               double safeZ,
                               Double boardWidth,
                               Double boardHeight,
                               List<BatchGcodeIssue> errors,
                               List<BatchGcodeIssue> warnings) {
        // With no items, none of the other checks run.
        if (items.isEmpty()) {
            errors.add(issue(null, "NO_ITEMS", "No batch G-code items to merge."));
            return;
        }

        if (!Double.isFinite(safeZ) || safeZ < 0) {
            errors.add(issue(null, "INVALID_SAFE_Z", "safeZ must be a finite non-negative number."));
        }
        if (boardWidth != null && boardWidth <= 0) {
            errors.add(issue(null, "INVALID_BOARD_WIDTH", "boardWidth must be greater than zero."));
        }
        if (boardHeight != null && boardHeight <= 0) {
            errors.add(issue(null, "INVALID_BOARD_HEIGHT", "boardHeight must be greater than zero."));
        }

        Set<String> fileIds = new HashSet<>();
        Set<Integer> orders = new HashSet<>();
        List<WorldBounds> worldBounds = new ArrayList<>();

        // Items are checked in ascending order value, but the caller's list keeps its own order.
        // For a repeated fileId or order value, the issue is raised on the later occurrence.
        for (BatchMergeItem item : items.stream().sorted(Comparator.comparingInt(BatchMergeItem::getOrder)).toList()) {
            if (!fileIds.add(item.getFileId())) {
                errors.add(issue(item.getFileId(), "DUPLICATE_FILE", "Duplicate fileId in merge request."));
            }
            if (!orders.add(item.getOrder())) {
                errors.add(issue(item.getFileId(), "DUPLICATE_ORDER", "Duplicate order in merge request."));
            }

            BatchGcodeFile batchFile = project.getFile(item.getFileId());
            if (batchFile == null) {
                errors.add(issue(item.getFileId(), "FILE_NOT_FOUND", "Batch G-code file not found."));
                continue;
            }

            // Copying each file's stored errors here means that a file whose analysis failed makes
            // the whole merge fail.
            errors.addAll(batchFile.getErrors());
            warnings.addAll(batchFile.getWarnings());

            // Offsets count only in modes that apply them. Otherwise bounds are compared in each
            // file's original coordinates.
            double offsetX = mode.appliesOffsets() ? item.resolvedOffsetX() : 0.0;
            double offsetY = mode.appliesOffsets() ? item.resolvedOffsetY() : 0.0;
            BatchBounds bounds = batchFile.getBoundsLocal().offset(offsetX, offsetY);
            // Files without valid bounds are left out of the overlap and board checks.
            if (!bounds.isValid()) {
                continue;
            }
            worldBounds.add(new WorldBounds(item.getFileId(), bounds));
        }

        // Compares every pair once, so three placed items produce three comparisons. Overlaps are
        // warnings, not errors.
        for (int i = 0; i < worldBounds.size(); i++) {
            for (int j = i + 1; j < worldBounds.size(); j++) {
                WorldBounds a = worldBounds.get(i);
                WorldBounds b = worldBounds.get(j);
                if (a.bounds.intersects(b.bounds)) {
                    warnings.add(issue(null, "ITEMS_OVERLAP", a.fileId + " and " + b.fileId + " bounds overlap."));
                }
            }
        }

        // The board check runs only when both dimensions are known. It treats any negative minimum
        // as out of bounds, because the board is taken to start at 0,0.
        if (boardWidth != null && boardHeight != null) {
            BatchBounds total = new BatchBounds();
            for (WorldBounds bounds : worldBounds) {
                total.include(bounds.bounds);
            }
            if (total.isValid()
                    && (total.getMinX() < 0
                    || total.getMinY() < 0
                    || total.getMaxX() > boardWidth
                    || total.getMaxY() > boardHeight)) {
                warnings.add(issue(null, "OUT_OF_BOARD_BOUNDS", "Merged batch bounds exceed the provided board size."));
            }
        }
    }

    /**
     * Entries without a usable fileId are skipped silently. A missing order defaults to the item's
     * position among the kept entries, so mixing explicit and implicit orders can produce a
     * DUPLICATE_ORDER error.
     */
    private List<BatchMergeItem> parseItems(JsonNode requestData) {
        List<BatchMergeItem> items = new ArrayList<>();
        JsonNode itemNodes = requestData != null ? requestData.get("items") : null;
        if (itemNodes == null || !itemNodes.isArray()) {
            return items;
        }

        for (JsonNode itemNode : itemNodes) {
            String fileId = textOrDefault(itemNode, "fileId", null);
            if (fileId == null) {
                continue;
            }
            int order = intOrDefault(itemNode, "order", items.size() + 1);
            Double offsetX = optionalDouble(itemNode, "offsetX");
            Double offsetY = optionalDouble(itemNode, "offsetY");
            items.add(new BatchMergeItem(fileId, order, offsetX, offsetY));
        }
        return items;
    }

    private BatchMergeMode parseMode(JsonNode requestData) {
        String value = textOrDefault(requestData, "mode", BatchMergeMode.KEEP_ORIGINAL_COORDS.name());
        // valueOf needs the exact constant name. Any other text throws, and handleMergeBatch
        // reports that as a merge failure.
        return BatchMergeMode.valueOf(value);
    }

    /**
     * Layout spacing reuses the offsetX and offsetY names. Values inside a layout object override
     * the top-level ones, and each falls back to 0 when absent.
     */
    private LayoutOptions parseLayoutOptions(JsonNode requestData, Double boardWidth, Double boardHeight) {
        JsonNode layout = requestData != null && requestData.has("layout") && requestData.get("layout").isObject()
                ? requestData.get("layout")
                : null;
        double spacingX = doubleOrDefault(requestData, "offsetX", 0.0);
        double spacingY = doubleOrDefault(requestData, "offsetY", 0.0);
        if (layout != null) {
            spacingX = doubleOrDefault(layout, "offsetX", spacingX);
            spacingY = doubleOrDefault(layout, "offsetY", spacingY);
        }
        return new LayoutOptions(boardWidth, boardHeight, spacingX, spacingY);
    }

    /**
     * An empty item list means the merge covers every file in the project. Only
     * APPLY_CLIENT_OFFSET replaces the offsets, with ones computed by the layout.
     */
    private List<BatchMergeItem> resolveMergeItems(BatchGcodeProject project,
                                                   BatchMergeMode mode,
                                                   List<BatchMergeItem> requestedItems,
                                                   LayoutOptions layoutOptions,
                                                   List<BatchGcodeIssue> errors) {
        List<BatchMergeItem> sourceItems = requestedItems.isEmpty() ? itemsFromProject(project) : requestedItems;
        if (mode != BatchMergeMode.APPLY_CLIENT_OFFSET) {
            return sourceItems;
        }

        return autoLayoutWithClientOffset(project, sourceItems, layoutOptions, errors);
    }

    /**
     * Numbers the files from 1 in the order the project returns them.
     */
    private List<BatchMergeItem> itemsFromProject(BatchGcodeProject project) {
        List<BatchMergeItem> items = new ArrayList<>();
        int order = 1;
        for (BatchGcodeFile file : project.getFiles()) {
            items.add(new BatchMergeItem(file.getFileId(), order++, null, null));
        }
        return items;
    }

    /**
     * Places items left to right in rows, in ascending order value, starting at 0,0. An item wraps
     * to a new row when it would cross the board width. Each row is as tall as its tallest item.
     * Items too large or out of room are still placed, and each gets an error, so a failing
     * request returns no partial layout.
     */
    private List<BatchMergeItem> autoLayoutWithClientOffset(BatchGcodeProject project,
                                                            List<BatchMergeItem> sourceItems,
                                                            LayoutOptions options,
                                                            List<BatchGcodeIssue> errors) {
        List<BatchMergeItem> sortedItems = sourceItems.stream()
                .sorted(Comparator.comparingInt(BatchMergeItem::getOrder))
                .toList();
        List<BatchMergeItem> placedItems = new ArrayList<>();

        if (options.boardWidth == null || options.boardHeight == null) {
            errors.add(issue(null, "BOARD_REQUIRED",
                    "board.width and board.height are required for APPLY_CLIENT_OFFSET."));
            return sortedItems;
        }
        if (!isNonNegativeFinite(options.spacingX) || !isNonNegativeFinite(options.spacingY)) {
            errors.add(issue(null, "INVALID_LAYOUT_SPACING",
                    "APPLY_CLIENT_OFFSET offsetX and offsetY must be finite non-negative numbers."));
            return sortedItems;
        }

        double availableWidth = options.boardWidth;
        double availableHeight = options.boardHeight;
        if (availableWidth <= 0 || availableHeight <= 0) {
            errors.add(issue(null, "INVALID_LAYOUT_AREA",
                    "APPLY_CLIENT_OFFSET board size leaves no usable area."));
            return sortedItems;
        }

        double currentX = 0.0;
        double currentY = 0.0;
        double rowHeight = 0.0;
        double maxX = options.boardWidth;
        double maxY = options.boardHeight;

        for (BatchMergeItem item : sortedItems) {
            BatchGcodeFile batchFile = project.getFile(item.getFileId());
            // An item whose file is missing or has no valid bounds is kept unchanged, so
            // validateMerge can still report it.
            if (batchFile == null || !batchFile.getBoundsLocal().isValid()) {
                placedItems.add(item);
                continue;
            }

            BatchBounds bounds = batchFile.getBoundsLocal();
            double width = bounds.getMaxX() - bounds.getMinX();
            double height = bounds.getMaxY() - bounds.getMinY();

            if (width > availableWidth) {
                errors.add(issue(item.getFileId(), "ITEM_TOO_WIDE",
                        "Item is wider than the usable board width."));
            }
            if (height > availableHeight) {
                errors.add(issue(item.getFileId(), "ITEM_TOO_TALL",
                        "Item is taller than the usable board height."));
            }

            // Wrapping happens only after something is already in the row. An item wider than the
            // board is therefore placed at x=0 and not moved onto an empty new row.
            if (currentX > 0 && currentX + width > maxX) {
                currentX = 0.0;
                currentY += rowHeight + options.spacingY;
                rowHeight = 0.0;
            }

            // Only the height overflow is an error. Width never overflows after a wrap except for
            // an item wider than the board, which was reported above.
            if (currentY + height > maxY) {
                errors.add(issue(item.getFileId(), "LAYOUT_NO_SPACE",
                        "Item does not fit on the board with APPLY_CLIENT_OFFSET layout."));
            }

            // The offset moves the file's minimum corner onto the cursor. For a file whose minimum
            // X is -10, placed with the cursor at x=0, the offset is 10.
            double offsetX = currentX - bounds.getMinX();
            double offsetY = currentY - bounds.getMinY();
            placedItems.add(new BatchMergeItem(item.getFileId(), item.getOrder(), offsetX, offsetY));

            // Example: board width 100, spacing 5, widths 60, 30 and 40. The first goes at 0 and
            // the cursor moves to 65. The second fits, since 65 + 30 = 95 ≤ 100, and the cursor
            // moves to 100. The third would reach 140, so it wraps to a new row.
            currentX += width + options.spacingX;
            rowHeight = Math.max(rowHeight, height);
        }

        return placedItems;
    }

    /**
     * Uses its own message code and carries full issue lists, so clients can tell validation
     * failures apart from the single-message errors sent by sendError.
     */
    private void sendValidationError(ChannelHandlerContext ctx,
                                     String batchId,
                                     List<BatchGcodeIssue> errors,
                                     List<BatchGcodeIssue> warnings) {
        ObjectNode data = objectMapper.createObjectNode();
        data.put("batchId", batchId);
        data.set("errors", objectMapper.valueToTree(errors));
        data.set("warnings", objectMapper.valueToTree(warnings));
        sendResponse(ctx, ResponseBuilder.error(ResponseBuilder.MessageType.GCODE_BATCH_ERROR,
                DriverMessageCode.CODE_23530002, data));
    }

    private void sendSuccess(ChannelHandlerContext ctx, ResponseBuilder.MessageType messageType, DriverMessageCode code, ObjectNode data) {
        sendResponse(ctx, ResponseBuilder.success(messageType, code, data));
    }

    private void sendError(ChannelHandlerContext ctx, DriverMessageCode code, String message) {
        ObjectNode data = objectMapper.createObjectNode();
        data.put("message", message);
        sendResponse(ctx, ResponseBuilder.error(ResponseBuilder.MessageType.GCODE_BATCH_ERROR, code, data));
    }

    /**
     * A serialization or write failure is only logged. The handlers that call this get no signal.
     */
    private void sendResponse(ChannelHandlerContext ctx, ObjectNode response) {
        try {
            ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(response)));
        } catch (Exception e) {
            logger.error("Failed to send batch G-code response", e);
        }
    }

    /**
     * Accepts either a wrapper object with a data field or the payload itself.
     */
    private JsonNode requestData(JsonNode data) {
        return data != null && data.has("data") ? data.get("data") : data;
    }

    /**
     * An explicit non-blank batchId wins. If there is none, the session's current batch is used,
     * and "default" only when neither exists.
     */
    private String resolveBatchId(ClientSession session, JsonNode node) {
        String batchId = textOrDefault(node, "batchId", null);
        if (batchId != null && !batchId.isBlank()) {
            return batchId;
        }
        if (session.getCurrentBatchId() != null && !session.getCurrentBatchId().isBlank()) {
            return session.getCurrentBatchId();
        }
        return DEFAULT_BATCH_ID;
    }

    /**
     * A blank or null value counts as absent. Non-text nodes are read as text, so a numeric fileId
     * of 7 becomes "7".
     */
    private String textOrDefault(JsonNode node, String field, String defaultValue) {
        if (node == null || !node.has(field) || node.get(field).isNull()) {
            return defaultValue;
        }
        String value = node.get(field).asText();
        return value == null || value.isBlank() ? defaultValue : value;
    }

    /**
     * Only numeric values that fit in an int are accepted, and any fraction is truncated. A quoted
     * number falls back to the default.
     */
    private int intOrDefault(JsonNode node, String field, int defaultValue) {
        if (node == null || !node.has(field) || !node.get(field).canConvertToInt()) {
            return defaultValue;
        }
        return node.get(field).asInt(defaultValue);
    }

    private double doubleOrDefault(JsonNode node, String field, double defaultValue) {
        Double value = optionalDouble(node, field);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns null for absent, non-numeric or non-finite values. Callers such as the board
     * settings treat null as "not supplied".
     */
    private Double optionalDouble(JsonNode node, String field) {
        if (node == null || !node.has(field) || !node.get(field).isNumber()) {
            return null;
        }
        double value = node.get(field).asDouble();
        return Double.isFinite(value) ? value : null;
    }

    private boolean isNonNegativeFinite(double value) {
        return Double.isFinite(value) && value >= 0;
    }

    private BatchGcodeIssue issue(String fileId, String code, String message) {
        return new BatchGcodeIssue(fileId, code, message);
    }

    /**
     * Drops blank lines, strips trailing whitespace and ends every line with a newline. For
     * example, "G0 X1  \r\n\r\nG1 Y2" becomes "G0 X1\nG1 Y2\n". Leading indentation is kept.
     */
    private String normalizeGcodeText(String content) {
        StringBuilder normalized = new StringBuilder();
        for (String line : content.split("\\R")) {
            if (!line.trim().isEmpty()) {
                normalized.append(line.stripTrailing()).append('\n');
            }
        }
        return normalized.toString();
    }

    /**
     * Links an item's fileId to its offset bounds, so overlap warnings can name both files.
     */
    private record WorldBounds(String fileId, BatchBounds bounds) {
    }

    /**
     * The board size is nullable, so a missing board can be detected. The spacing always has a
     * value, because it defaults to 0.
     */
    private record LayoutOptions(Double boardWidth, Double boardHeight, double spacingX, double spacingY) {
    }
}
