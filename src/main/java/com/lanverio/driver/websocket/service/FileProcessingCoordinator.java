/*
 * Receives binary WebSocket frames from a Netty channel, reads the first byte as an operation
 * code, and hands the whole frame to the matching G-code, SVG, firmware or batch service. Codes 2,
 * 3 and 4 carry a chunked upload: each frame holds a two-byte metadata length, a UTF-8 JSON header
 * and a payload slice, which are stored in the ChunkedFileManager singleton under the header's
 * fileId until every chunk has arrived. The reassembled bytes then go to the SVG service or, for
 * codes 3 and 4, through a temporary STL file to PythonSTLService. Progress, success and error
 * replies are written back as text frames on the same channel.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.core.ioc.ServiceRegistry;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.stl.STLDimensionReader;
import com.lanverio.driver.websocket.service.stl.AutoLevelingCoordinator;
import com.lanverio.driver.websocket.service.stl.PythonSTLService;
import com.lanverio.driver.websocket.service.stl.STLParser;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.ResponseUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessingCoordinator {
  private static final Logger logger = LoggerFactory.getLogger(FileProcessingCoordinator.class.getName());
  private static final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Partially received files are tracked by fileId in this shared manager, not in this class's
   * fields, so any other code calling getInstance sees the same in-progress uploads.
   */
  private final ChunkedFileManager chunkedFileManager = ChunkedFileManager.getInstance();
  private final GcodeProcessingService gcodeProcessingService;
  private final BatchGcodeService batchGcodeService;
  private final SVGProcessingService svgProcessingService;
  private final AutoLevelingCoordinator autoLevelingCoordinator;
  private final FirmwareUpgradeService firmwareUpgradeService;
  private final PythonSTLService pythonSTLService;

  public FileProcessingCoordinator(
      AutoLevelingCoordinator autoLevelingCoordinator,
      FirmwareUpgradeService firmwareUpgradeService) {
    // The three registry services are looked up once here, so whatever the registry holds at
    // construction time is what this coordinator keeps; PythonSTLService is created fresh for each
    // coordinator.
    ServiceRegistry registry = ServiceRegistry.getInstance();
    this.autoLevelingCoordinator = autoLevelingCoordinator;
    this.firmwareUpgradeService = firmwareUpgradeService;

    // 获取 IoC 管理的服务
    this.gcodeProcessingService = registry.get(GcodeProcessingService.class);
    this.batchGcodeService = registry.get(BatchGcodeService.class);

    this.svgProcessingService = registry.get(SVGProcessingService.class);
    this.pythonSTLService = new PythonSTLService();

    // Logging the identity hash shows whether separately built coordinators were handed the same
    // AutoLevelingCoordinator instance.
    logger.info(
        "FileProcessingCoordinator initialized via IoC, AutoLevelingCoordinator: {}",
        Integer.toHexString(System.identityHashCode(this.autoLevelingCoordinator)));
  }

  /**
   * 取消自动调平
   *
   * @param ctx 通道处理器上下文
   */
  public void cancelAutoLeveling(ChannelHandlerContext ctx) {
    logger.info("🛑 FileProcessingCoordinator 收到取消自动调平请求");
    // Delegates to the SVG service; no field of this class changes.
    svgProcessingService.cancelAutoLeveling(ctx);
  }

  /**
   * 处理二进制帧（G代码或SVG）
   *
   * <p>根据操作类型字节路由到相应的处理方法：
   *
   * <ul>
   *   <li>0: 旧的SVG格式
   *   <li>1: G代码数据（默认工艺）
   *   <li>7: 粗雕G代码数据
   *   <li>8: 精雕G代码数据
   *   <li>2: 新的分块传输SVG格式
   *   <li>3: 分块传输STL格式
   * </ul>
   *
   * @param ctx 通道处理器上下文
   * @param binaryFrame 二进制帧
   */
  public void handleBinaryFrame(ChannelHandlerContext ctx, BinaryWebSocketFrame binaryFrame) {
    // 获取ByteBuf并读取为字节数组
    ByteBuf content = binaryFrame.content();
    int totalBytes = content.readableBytes();

    logger.info("LENGTH.OF.RECEIVED.RAW.BYTES", totalBytes);
    // Rejecting empty frames here guarantees that fileData[0] exists below.
    if (totalBytes <= 0) {
      logger.warn("RECEIVED.EMPTY.BINARY.FRAME");
      ResponseUtils.sendErrorResponse(
          ctx,
          "Received empty binary data",
          ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_BINARY_FRAME);
      return;
    }

    byte[] fileData = new byte[totalBytes];
    // getBytes copies without moving the reader index; readBytes then fills the same array again
    // and advances the index, so the frame content ends fully consumed.
    content.getBytes(content.readerIndex(), fileData);
    content.readBytes(fileData);
    logger.info("LENGTH.OF.THE.COPIED.FILE.DATA", fileData.length);

    // The byte is signed and the whole array, code included, is passed on, so every handler sees
    // its code at index 0; values above 127 read as negative and reach the default branch.
    byte actionType = fileData[0];

    // Any exception from a handler, including a NullPointerException from a missing chunk-header
    // field, is turned into one error reply carrying the exception message.
    try {
      switch (actionType) {
        case 0:
          // 处理旧的SVG格式
          svgProcessingService.handleLegacySvgFormat(ctx, fileData);
          break;
        case 1:
          // 处理G代码格式
          gcodeProcessingService.handleGcodeData(ctx, fileData);
          break;
        // All three codes share the reassembly path; the code is read again after the file
        // completes to pick the consumer.
        case 2: // 新的分块传输格式
        case 3: // 分块传输 STL 格式
        case 4: // 分块传输矢量大图片格式
          handleChunkedSvgFormat(ctx, fileData);
          break;
        case 5:
          firmwareUpgradeService.handleFirmwareData(ctx, fileData);
          break;
        case 6:
          batchGcodeService.handleBatchGcodeBinary(ctx, fileData);
          break;
        case 7:
          // Codes 7 and 8 use the same G-code handler with a process name, while code 1 uses the
          // overload without one.
          gcodeProcessingService.handleGcodeData(ctx, fileData, "roughing");
          break;
        case 8:
          gcodeProcessingService.handleGcodeData(ctx, fileData, "finishing");
          break;
        default:
          logger.warn("UNKNOWN.OPERATION.TYPE", actionType);
          ResponseUtils.sendErrorResponse(
              ctx,
              "Unknown file operation type: " + actionType,
              ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_BINARY_FRAME);
      }
    } catch (Exception e) {
      logger.error("PROCESS.BINARY.DATA.FAILED", e);
      ResponseUtils.sendErrorResponse(
          ctx,
          "Error processing file data: " + e.getMessage(),
          ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_BINARY_FRAME);
    }
  }

  /**
   * 处理新的分块传输格式数据
   *
   * @param ctx 通道处理器上下文
   * @param fileData 二进制数据
   * @throws IOException IO异常
   */
  private void handleChunkedSvgFormat(ChannelHandlerContext ctx, byte[] fileData) throws IOException {
    logger.info("CHUNKED.DATA.LENGTH = {}", fileData.length);
    // 检查最小长度：操作类型(1) + 元数据长度(2)
    if (fileData.length < 3) {
      logger.error("CHUNKED.DATA.LENGTH.INVALID");
      ResponseUtils.sendErrorResponse(
          ctx,
          "Data format error: Invalid chunked transfer encoding format",
          ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_CHUNKED_DATA);
      return;
    }

    // 读取元数据长度（2字节，大端序）
    int metadataLength = ((fileData[1] & 0xFF) << 8) | (fileData[2] & 0xFF);
    logger.info("METADATA.LENGTH = {}", metadataLength);

    // Rejects a zero-length header and one longer than the bytes after the prefix; a header that
    // exactly fills the frame is accepted and leaves a zero-length payload.
    if (metadataLength <= 0 || metadataLength > fileData.length - 3) {
      logger.error("METADATA.LENGTH.INVALID");
      ResponseUtils.sendErrorResponse(
          ctx,
          "Data format error: Invalid metadata length",
          ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_CHUNKED_DATA);
      return;
    }

    // 提取元数据JSON
    byte[] metadataBytes = new byte[metadataLength];
    System.arraycopy(fileData, 3, metadataBytes, 0, metadataLength);
    String metadataJson = new String(metadataBytes, StandardCharsets.UTF_8);

    // 解析元数据
    JsonNode metadata = objectMapper.readTree(metadataJson);
    // fileId comes from the nested toolConfig object; JsonNode.get returns null for a missing key,
    // so an absent toolConfig, chunkIndex, totalChunks, isFirst or isLast throws and is reported
    // by the caller's catch.
    String fileId = metadata.get("toolConfig").get("fileId").asText();
    // fileName is the only optional field and defaults to an SVG name even for STL and image
    // uploads.
    String fileName = metadata.has("fileName") ? metadata.get("fileName").asText() : "unknown.svg";
    int chunkIndex = metadata.get("chunkIndex").asInt();
    int totalChunks = metadata.get("totalChunks").asInt();
    boolean isFirst = metadata.get("isFirst").asBoolean();
    boolean isLast = metadata.get("isLast").asBoolean();

    logger.info("CHUNKED.FILE.RECEIVED", fileId, (chunkIndex + 1), totalChunks, isFirst, isLast);

    // 提取实际文件数据
    int chunkDataOffset = 3 + metadataLength;
    int chunkDataLength = fileData.length - chunkDataOffset;
    byte[] chunkData = new byte[chunkDataLength];
    System.arraycopy(fileData, chunkDataOffset, chunkData, 0, chunkDataLength);

    // 处理第一个分块时，保存文件信息和工艺参数
    ToolConfiguration toolConfig = null;
    // The tool configuration is deserialized only from the first chunk; later chunks pass null,
    // and at completion the stored config is read back with getToolConfig(fileId).
    if (isFirst && metadata.has("toolConfig")) {
      toolConfig = objectMapper.treeToValue(metadata.get("toolConfig"), ToolConfiguration.class);
    }

    // 添加分块到管理器
    chunkedFileManager.addChunk(fileId, fileName, chunkIndex, chunkData, totalChunks, toolConfig);

    // 发送进度消息
    sendChunkProgress(ctx, fileId, chunkIndex, totalChunks);

    // 如果是文件的第一个分块，记录开始时间
    if (isFirst) {
      // The start time is taken only from the frame flagged isFirst; the completion branch
      // subtracts it from the current time to get the transfer duration.
      chunkedFileManager.markStartTime(fileId);
      logger.info("CHUNKED.FILE.TRANSFER.STARTED",
          fileId, fileName, totalChunks, chunkedFileManager.getStartReceiveTime(fileId));
    }

    // 检查文件是否完整
    if (chunkedFileManager.isFileComplete(fileId)) {
      long endTime = System.currentTimeMillis();
      long startTime = chunkedFileManager.getStartReceiveTime(fileId);
      long totalTime = endTime - startTime;

      logger.info("CHUNKED.FILE.TRANSFER.COMPLETED",
          fileId, fileName, totalChunks, totalTime, totalTime);
      logger.info("CHUNKED.FILE.ALL.RECEIVED");

      // 获取合并后的完整数据
      byte[] completeData = chunkedFileManager.getCompleteData(fileId);
      logger.info("CHUNKED.FILE.MERGED.SIZE", completeData.length);

      // 根据原始操作类型处理合并后的数据
      byte operationType = fileData[0];
      if (operationType == 2) { // SVG 格式
        // 用完整数据创建SVG处理状态
        svgProcessingService.handleSVG(ctx, completeData, chunkedFileManager.getToolConfig(fileId));
      } else if (operationType == 3 || operationType == 4) { // STL \ JPG,BMP  格式
        handleStlFile(ctx, completeData, metadata, fileId, fileName,operationType == 4);
      }
      // 清理已处理的文件数据
      chunkedFileManager.removeFile(fileId);
      logger.info("CHUNKED.FILE.PROCESSING.COMPLETE", fileId);
    }
  }

  /**
   * Writes the merged STL bytes to a temporary file, resolves the tool configuration and output
   * directory, runs PythonSTLService on it, and replies with success only if that call returns
   * without throwing.
   */
  private void handleStlFile(
      ChannelHandlerContext ctx, byte[] completeData, JsonNode metadata, String fileId,
      String fileName,boolean importSTL) throws JsonProcessingException {
    try {
      // 将接收到的STL数据写入临时文件
      Path tempStlPath = Files.createTempFile("stl-original-", ".stl");
      Files.write(tempStlPath, completeData);
      String originalStlFilePath = tempStlPath.toAbsolutePath().toString();

      ToolConfiguration toolConfig = chunkedFileManager.getToolConfig(fileId);
      if (toolConfig == null) {
        // Used when the first chunk carried no toolConfig, or none was stored for this fileId.
        toolConfig = ToolConfiguration.createDefault(true);
      }

      // Neither flag is changed below, so processStl receives false and the reply reports
      // movedToOrigin and preprocessed as false, with the original temporary file as input.
      String finalStlFilePath = originalStlFilePath;
      boolean needsMoveToOrigin = false;
      boolean wasPreprocessed = false;

      // Preprocessing is skipped; the client-provided STL is used as the final geometry.
      logger.info("STL.PREPROCESSING.SKIPPED_CLIENT_BAKED",
          "Using client-provided STL geometry directly");

      // outputDir comes from the completing chunk's header; otherwise a new directory name such as
      // stl_slices_ followed by a random UUID is built under java.io.tmpdir.
      String outputDir = metadata.has("outputDir") 
          ? metadata.get("outputDir").asText() 
          : Paths.get(System.getProperty("java.io.tmpdir"))
              .resolve("stl_slices_" + UUID.randomUUID()).toString();

      pythonSTLService.processStl(finalStlFilePath, outputDir, toolConfig, ctx, fileId, fileName,
          needsMoveToOrigin || wasPreprocessed);
      ObjectNode responseData = objectMapper.createObjectNode();
      responseData.put("fileId", fileId);
      responseData.put("fileName", fileName);
      responseData.put("movedToOrigin", needsMoveToOrigin);
      responseData.put("preprocessed", wasPreprocessed);
      ctx.writeAndFlush(new TextWebSocketFrame(objectMapper
          .writeValueAsString(
              ResponseBuilder.success(
                  ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_STL_DATA,
                  DriverMessageCode.CODE_23200001,
                  responseData))));
    } catch (Exception e) {
      // Any failure, including temp-file I/O, yields CODE_23230001 with fileId and fileName; only
      // a serialization failure while building this reply escapes, as the declared
      // JsonProcessingException.
      logger.error("STL.PREPROCESSING.EXCEPTION", e);
      // 发送错误通知
      ObjectNode errorData = objectMapper.createObjectNode();
      errorData.put("fileId", fileId);
      errorData.put("fileName", fileName);

      ctx.writeAndFlush(new TextWebSocketFrame(objectMapper
          .writeValueAsString(
              ResponseBuilder.error(
                  ResponseBuilder.MessageType.DEVICE_CONTROL_HANDLE_STL_DATA,
                  DriverMessageCode.CODE_23230001,
                  errorData))));
    }
  }

  /**
   * 发送分块传输进度
   *
   * @param ctx 通道处理器上下文
   * @param fileId 文件ID
   * @param chunkIndex 当前分块索引
   * @param totalChunks 分块总数
   */
  private void sendChunkProgress(
      ChannelHandlerContext ctx, String fileId, int chunkIndex, int totalChunks) {
    try {
      // 计算进度百分比
      int progress = ((chunkIndex + 1) * 100) / totalChunks;

      // 构建进度消息
      ObjectNode data = objectMapper.createObjectNode();
      data.put("fileId", fileId);
      // Reported 1-based, while chunkIndex in the header is 0-based.
      data.put("chunk", chunkIndex + 1);
      data.put("totalChunks", totalChunks);
      data.put("progress", progress);

      // 发送消息
      ctx.writeAndFlush(new TextWebSocketFrame(objectMapper
          .writeValueAsString(
              ResponseBuilder.progress(
                  "FILE_UPLOAD_PROGRESS", DriverMessageCode.CODE_23040001, data))));
    } catch (JsonProcessingException e) {
      logger.error("SEND.CHUNKED.PROGRESS.FAILED", e);
    }
  }

  /**
   * Standalone entry point that parses one STL file and prints its dimensions; the frame handling
   * above never calls it.
   */
  public static void main(String[] args) {
    String path = "C:\\Users\\user\\Desktop\\1011\\Leaf-偏移.stl";
    STLDimensionReader.Dimensions stlDimensions = STLParser.parseSTL(path);
    System.out.println(stlDimensions);

  }
}
