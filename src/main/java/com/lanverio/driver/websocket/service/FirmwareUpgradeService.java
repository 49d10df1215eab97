/*
 * Drives a firmware upgrade over a serial port in two steps: a JSON start request registers a
 * FirmwareUpgradeContext under an upgradeId and probes the chip, then a binary frame quoting the
 * same upgradeId supplies the image. The image is written to a temporary file and flashed by
 * EspFlashService on a cached thread pool, whose callbacks send progress and a completion message
 * back over the channel. Contexts live in a concurrent map shared by request threads and flashing
 * threads and are removed on chip-detection failure, on completion or on flashing failure. Every
 * failure goes out as a FIRMWARE_UPGRADE_FAILED text frame with its own code.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.driver.websocket.model.FirmwareUpgradeContext;
import com.lanverio.driver.websocket.model.FlashConfig;
import com.lanverio.driver.websocket.model.FlashProgress;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 固件升级服务 */
public class FirmwareUpgradeService {
  private static final Logger logger = LoggerFactory.getLogger(FirmwareUpgradeService.class);
  private static final ObjectMapper objectMapper = new ObjectMapper();

  // 服务组件
  private final EspFlashService espFlashService;
  // 升级上下文管理
  private final java.util.Map<String, FirmwareUpgradeContext> upgradeContexts =
      new java.util.concurrent.ConcurrentHashMap<>();
  // 异步执行器
  private final java.util.concurrent.ExecutorService executor =
      java.util.concurrent.Executors.newCachedThreadPool();

  public FirmwareUpgradeService() {
    this.espFlashService = new com.lanverio.driver.websocket.service.EspFlashService();
  }

  public boolean isAvailable() {
    return espFlashService.isAvailable();
  }

  /**
   * 处理开始升级请求（JSON格式）
   *
   * @param ctx 通道处理器上下文
   * @param data 包含 upgradeId 和 port 的数据
   */
  public void handleStartUpgrade(ChannelHandlerContext ctx, com.fasterxml.jackson.databind.JsonNode data) {
    try {
      // Checked first, so nothing is registered when no flashing tool is available.
      if (!isAvailable()) {
        logger.warn("Firmware upgrade requested on a platform without a bundled flashing tool");
        sendError(ctx, DriverMessageCode.CODE_25030002);
        return;
      }

      // 验证数据
      if (data == null || !data.hasNonNull("port") || data.get("port").asText().isBlank()) {
        sendError(ctx, DriverMessageCode.CODE_25010001);
        return;
      }

      // 提取 upgradeId 和 port
      String upgradeId = data.has("upgradeId")
          ? data.get("upgradeId").asText()
          : java.util.UUID.randomUUID().toString();
      String port = data.get("port").asText();

      // 创建升级上下文
      FirmwareUpgradeContext context = new FirmwareUpgradeContext();
      context.setUpgradeId(upgradeId);
      context.setPort(port);
      context.setStartTime(System.currentTimeMillis());
      context.setStage(FirmwareUpgradeContext.UpgradeStage.IDLE);

      // 创建烧录配置
      FlashConfig flashConfig = new FlashConfig();
      flashConfig.setPort(port);
      // 从系统配置读取默认值
      flashConfig.setFlashMode(com.lanverio.core.uitils.PropertiesUtils.getProperty("flash.mode", "dio"));
      flashConfig.setFlashFreq(com.lanverio.core.uitils.PropertiesUtils.getProperty("flash.freq", "40m"));
      flashConfig.setFlashAddress(com.lanverio.core.uitils.PropertiesUtils.getProperty("flash.address", "0x10000"));
      flashConfig.setNoCompress(com.lanverio.core.uitils.PropertiesUtils.getBoolean("flash.noCompress", true));
      context.setFlashConfig(flashConfig);

      // 注册上下文
      upgradeContexts.put(upgradeId, context);

      try {
        // 自动探测芯片
        java.util.Map<String, String> chipInfo = espFlashService.detectChip(port);

        sendSuccess(
            ctx,
            ResponseBuilder.MessageType.FIRMWARE_UPGRADE_READY,
            DriverMessageCode.CODE_25000001,
            java.util.Map.of("upgradeId", upgradeId, "chipInfo", chipInfo));
      } catch (Exception e) {
        logger.error("芯片检测失败", e);
        sendError(ctx, DriverMessageCode.CODE_25030001);
        upgradeContexts.remove(upgradeId);
      }

    } catch (Exception e) {
      logger.error("开始升级失败", e);
      sendError(ctx, DriverMessageCode.CODE_25030002);
    }
  }

  /**
   * 处理固件二进制数据
   *
   * @param ctx 通道处理器上下文
   * @param data 二进制数据（包含固件二进制）
   */
  public void handleFirmwareData(ChannelHandlerContext ctx, byte[] data) {
    try {
      // 解析数据：第1字节是操作类型，随后2字节是元数据长度，然后是 JSON 元数据，最后是固件二进制
      int metadataLength = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
      byte[] metadataBytes = new byte[metadataLength];
      System.arraycopy(data, 3, metadataBytes, 0, metadataLength);

      com.fasterxml.jackson.databind.JsonNode metadata = objectMapper.readTree(
          new String(metadataBytes, java.nio.charset.StandardCharsets.UTF_8));
      // Must match an id registered by handleStartUpgrade; a missing field throws here and yields
      // CODE_25030003.
      String upgradeId = metadata.get("upgradeId").asText();

      // 提取固件二进制（剩余部分）
      int offset = 3 + metadataLength;
      byte[] firmwareData = new byte[data.length - offset];
      System.arraycopy(data, offset, firmwareData, 0, firmwareData.length);

      logger.info("固件接收完成，大小: {} bytes，开始烧录", firmwareData.length);

      // 启动烧录
      startFlashing(ctx, upgradeId, firmwareData);

    } catch (Exception e) {
      logger.error("处理固件数据失败", e);
      sendError(ctx, DriverMessageCode.CODE_25030003);
    }
  }

  /** 开始烧录固件 */
  private void startFlashing(ChannelHandlerContext ctx, String upgradeId, byte[] firmwareData) {
    FirmwareUpgradeContext context = upgradeContexts.get(upgradeId);
    // An unknown or already cleaned-up id is rejected before any thread or temporary file is used.
    if (context == null) {
      sendError(ctx, DriverMessageCode.CODE_25020001);
      return;
    }

    // 在线程池中执行烧录
    executor.submit(
        () -> {
          java.nio.file.Path firmwarePath = null;
          try {
            // 将固件写入临时文件
            firmwarePath = java.nio.file.Files.createTempFile("firmware-", ".bin");
            java.nio.file.Files.write(firmwarePath, firmwareData);
            context.setFirmwarePath(firmwarePath);

            // 更新阶段
            context.setStage(FirmwareUpgradeContext.UpgradeStage.FLASHING);

            // 获取烧录配置
            FlashConfig flashConfig = context.getFlashConfig();
            flashConfig.setFirmwarePath(firmwarePath.toString());

            // 执行烧录（带进度回调）
            logger.info("开始烧录: port={}, firmware={}", flashConfig.getPort(), firmwarePath);
            final java.nio.file.Path finalPath = firmwarePath;  // 用于 lambda
            espFlashService.flashFirmware(
                flashConfig,
                new EspFlashService.ProgressCallback() {
                  @Override
                  public void onProgress(FlashProgress progress) {
                    // 更新上下文进度
                    context.setProgress(50 + progress.getPercentage() / 2);

                    // 计算已用时间
                    long elapsed = System.currentTimeMillis() - context.getStartTime();
                    String spentTime = formatTime(elapsed);

                    // 发送进度消息
                    logger.info("烧录进度: stage={}, progress={}%", progress.getStage(), progress.getPercentage());
                    sendProgress(
                        ctx,
                        java.util.Map.of(
                            "upgradeId", upgradeId,
                            "progress", progress.getPercentage(),
                            "spentTime", spentTime));
                  }

                  @Override
                  public void onComplete() {
                    context.setStage(FirmwareUpgradeContext.UpgradeStage.COMPLETE);

                    // 计算总时间
                    long totalTime = System.currentTimeMillis() - context.getStartTime();

                    logger.info("固件升级完成! 耗时: {}s", totalTime / 1000);

                    sendSuccess(
                        ctx,
                        ResponseBuilder.MessageType.FIRMWARE_UPGRADE_COMPLETE,
                        DriverMessageCode.CODE_25000002,
                        java.util.Map.of(
                            "upgradeId", upgradeId,
                            "totalTime", formatTime(totalTime)));

                    // 清理临时文件和上下文
                    cleanup(upgradeId, finalPath);
                  }
                });

          } catch (Exception e) {
            logger.error("固件烧录失败", e);
            // The FAILED stage and message are set on the context just before cleanup removes it
            // from the map.
            context.setStage(FirmwareUpgradeContext.UpgradeStage.FAILED);
            context.setErrorMessage(e.getMessage());

            sendError(ctx, DriverMessageCode.CODE_25030004);

            // 清理临时文件和上下文
            cleanup(upgradeId, firmwarePath);
          }
        });
  }

  /** 清理临时文件和上下文 */
  private void cleanup(String upgradeId, java.nio.file.Path firmwarePath) {
    // The context is removed first; firmwarePath is null when creating the temporary file failed,
    // and then only the map entry goes.
    upgradeContexts.remove(upgradeId);

    // 删除临时文件
    if (firmwarePath != null) {
      try {
        java.nio.file.Files.deleteIfExists(firmwarePath);
      } catch (Exception e) {
        logger.warn("清理临时文件失败: {}", firmwarePath);
      }
    }
  }

  /** 发送成功响应 */
  private void sendSuccess(
      ChannelHandlerContext ctx,
      ResponseBuilder.MessageType type,
      DriverMessageCode code,
      Object data) {
    try {
      String json = objectMapper.writeValueAsString(ResponseBuilder.success(type, code, data));
      ctx.writeAndFlush(new io.netty.handler.codec.http.websocketx.TextWebSocketFrame(json));
    } catch (Exception e) {
      logger.error("发送响应失败", e);
    }
  }

  /** 发送错误响应 */
  private void sendError(ChannelHandlerContext ctx, DriverMessageCode code) {
    try {
      String json =
          objectMapper.writeValueAsString(
              ResponseBuilder.error(ResponseBuilder.MessageType.FIRMWARE_UPGRADE_FAILED, code));
      ctx.writeAndFlush(new io.netty.handler.codec.http.websocketx.TextWebSocketFrame(json));
    } catch (Exception e) {
      logger.error("发送错误响应失败", e);
    }
  }

  /** 发送进度响应 */
  private void sendProgress(ChannelHandlerContext ctx, Object data) {
    try {
      String json =
          objectMapper.writeValueAsString(
              ResponseBuilder.progress(
                  ResponseBuilder.MessageType.FIRMWARE_UPGRADE_PROGRESS.name(), DriverMessageCode.CODE_25040001, data));
      ctx.writeAndFlush(new io.netty.handler.codec.http.websocketx.TextWebSocketFrame(json));
    } catch (Exception e) {
      logger.error("发送响应失败", e);
    }
  }

  /** 格式化时间 */
  private String formatTime(long milliseconds) {
    // Example: 3,725,000 ms gives 3725 s, 62 min and 1 h, formatted as 01:02:05; 65,000 ms gives
    // 01:05.
    long seconds = milliseconds / 1000;
    long minutes = seconds / 60;
    long hours = minutes / 60;

    if (hours > 0) {
      return String.format("%02d:%02d:%02d", hours, minutes % 60, seconds % 60);
    } else {
      return String.format("%02d:%02d", minutes, seconds % 60);
    }
  }
}
