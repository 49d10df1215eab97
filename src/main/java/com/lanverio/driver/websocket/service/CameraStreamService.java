/*
 * Opens one webcam and runs a capture loop of about 30 frames per second on a single daemon
 * thread. The camera is chosen by a configured name fragment or the platform default. Each frame
 * goes to every registered listener and, while streaming is on, is sent as a JPEG binary WebSocket
 * frame to the one current channel. The resolution is set once when the camera opens: on macOS it
 * is picked from the supported sizes, and elsewhere the configured size is requested.
 * startStreaming opens the camera if needed and replies with the actual size. stopStreaming and
 * closeCameraOnly release the hardware only when no stream (or, for stopStreaming, no listener)
 * still needs it, and the cameraOpen and streaming flags gate both the loop and those releases.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.eduramiba.webcamcapture.drivers.NativeDriver;
import com.github.sarxos.webcam.Webcam;
import com.lanverio.core.uitils.PropertiesUtils;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 摄像头流服务
 * 1. Windows 使用默认驱动，并请求配置的分辨率。
 * 2. Mac OS 使用 NativeDriver，从支持的分辨率中选择。
 */
public class CameraStreamService {
    private static final Logger logger = LoggerFactory.getLogger(CameraStreamService.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Fixed for the class's lifetime; it selects the driver in the static block and the resolution
     * strategy in openCameraOnly.
     */
    private static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");
    /**
     * The capture period is 1000 / 30 = 33 ms after integer division, so the real rate is about
     * 30.3 frames per second.
     */
    private static final int CAPTURE_FPS = 30;

    // 配置项
    private static final String CAMERA_NAME;
    /**
     * Both default to 1920x1080 when the property is absent; a non-numeric value makes
     * Integer.parseInt throw during static initialization, so the class fails to load.
     */
    private static final int CAMERA_WIDTH;
    private static final int CAMERA_HEIGHT;

    private Webcam webcam;
    private ScheduledExecutorService scheduler;
    private final AtomicBoolean streaming = new AtomicBoolean(false);
    private final AtomicBoolean cameraOpen = new AtomicBoolean(false);
    /**
     * Only one channel receives frames; a later startStreaming replaces it.
     */
    private Channel currentChannel;
    /**
     * A copy-on-write list lets listeners be added or removed from other threads while the capture
     * thread iterates over it.
     */
    private final List<Consumer<BufferedImage>> frameListeners = new CopyOnWriteArrayList<>();

    static {
        // 初始化驱动
        if (IS_MAC) {
            try {
                // The driver is set in the static initializer so it is in place before
                // findTargetWebcam queries Webcam; a load failure is only logged, so class loading
                // continues.
                Webcam.setDriver(new NativeDriver());
                logger.info("✅ macOS 环境：已加载 NativeDriver 驱动");
            } catch (Throwable e) {
                logger.error("❌ NativeDriver 加载失败", e);
            }
        } else {
            logger.info("✅ Windows 环境：使用默认驱动");
        }

        // === 读取配置 ===
        CAMERA_NAME = PropertiesUtils.getProperty("camera.name");
        String widthStr = PropertiesUtils.getProperty("camera.width");
        String heightStr = PropertiesUtils.getProperty("camera.height");
        CAMERA_WIDTH = widthStr != null ? Integer.parseInt(widthStr.trim()) : 1920;
        CAMERA_HEIGHT = heightStr != null ? Integer.parseInt(heightStr.trim()) : 1080;
    }

    /**
     * Matching is a case-insensitive substring test, and the first match in enumeration order
     * wins, e.g. "usb" matches "USB Camera 2". An unset or empty name, or no match, falls back to
     * Webcam.getDefault(); openCameraOnly treats a null result as no camera.
     */
    private Webcam findTargetWebcam() {
        List<Webcam> webcams = Webcam.getWebcams();

        logger.info("系统扫描到 {} 个摄像头设备", webcams.size());
        if (CAMERA_NAME != null && !CAMERA_NAME.isEmpty()) {
            for (Webcam w : webcams) {
                String name = w.getName();
                logger.info("发现设备: {}", name);
                if (name.toLowerCase().contains(CAMERA_NAME.toLowerCase())) {
                    logger.info("🎯 匹配成功，锁定摄像头: {}", name);
                    return w;
                }
            }
            logger.warn("⚠️ 未找到包含关键字 '{}' 的摄像头，回退至默认设备", CAMERA_NAME);
            return Webcam.getDefault();
        }
        return Webcam.getDefault();
    }

    /**
     * Returns true at once when already open. Any exception triggers cleanup and a false result,
     * and the method is synchronized together with startStreaming and stopStreaming.
     */
    public synchronized boolean openCameraOnly() {
        if (cameraOpen.get()) return true;

        try {
            webcam = findTargetWebcam();
            if (webcam == null) {
                logger.error("找不到任何可用的摄像头");
                return false;
            }

            // 1. 获取并打印协商支持
            Dimension[] supportedSizes = webcam.getViewSizes();
            logger.info("摄像头 {} 支持的分辨率:", webcam.getName());
            for (Dimension size : supportedSizes) {
                logger.info("  - {}x{}", size.width, size.height);
            }

            // 构造目标 Dimension
            Dimension targetSize = new Dimension(CAMERA_WIDTH, CAMERA_HEIGHT);

            // 3. 兼容性逻辑 (Mac 静默，Win 协商)
            if (IS_MAC) {
                // === Mac 策略 ===
                if (supportedSizes.length > 0) {
                    // Starts from the last listed size and takes the first one that covers both
                    // configured dimensions. With sizes [640x480, 1280x720, 1920x1080], a 1280x720
                    // config picks 1280x720, while 3840x2160 matches nothing and keeps 1920x1080.
                    Dimension bestSize = supportedSizes[supportedSizes.length - 1];
                    for (Dimension size : supportedSizes) {
                        if (size.width >= CAMERA_WIDTH && size.height >= CAMERA_HEIGHT) {
                            bestSize = size;
                            break;
                        }
                    }
                    webcam.setViewSize(bestSize);
                    logger.info("Mac: 使用分辨率 {}x{}", bestSize.width, bestSize.height);
                }
            } else {
                // === Windows 策略 ===
                // 在调用 open() 前注册并设置请求的分辨率
                webcam.setCustomViewSizes(targetSize);
                // setCustomViewSizes comes before setViewSize so the requested size is among the
                // sizes the webcam accepts.
                webcam.setViewSize(targetSize);
                logger.info("Windows: 请求分辨率 {}x{}", CAMERA_WIDTH, CAMERA_HEIGHT);
            }

            // 4. 打开硬件
            if (!webcam.isOpen() && !webcam.open()) {
                logger.error("无法打开摄像头对象: {}", webcam.getName());
                return false;
            }

            // 5. 报告实际分辨率
            Dimension actualSize = webcam.getViewSize();
            // Set only after open succeeds, so the capture loop started below passes its guard.
            cameraOpen.set(true);

            logger.info("✅ 摄像头已打开: {}, 实际分辨率: {}x{}",
                    webcam.getName(), actualSize.width, actualSize.height);

            // A mismatch only logs a warning; startStreaming reports the actual size from
            // getViewSize to the client.
            if (actualSize.width != CAMERA_WIDTH || actualSize.height != CAMERA_HEIGHT) {
                logger.warn("⚠️ 实际分辨率与请求不一致！请求: {}x{}, 实际: {}x{}",
                        CAMERA_WIDTH, CAMERA_HEIGHT, actualSize.width, actualSize.height);
            }

            // 6. 启动采集线程
            startCaptureLoop();
            return true;

        } catch (Exception e) {
            logger.error("打开摄像头异常", e);
            cleanup();
            return false;
        }
    }

    /**
     * A new executor is created on every open; cleanup shuts it down and nulls it, so open and
     * cleanup must alternate.
     */
    private void startCaptureLoop() {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "CameraCapture-Thread");
            t.setDaemon(true);
            return t;
        });

        int delay = 1000 / CAPTURE_FPS;
        // A periodic task that throws stops being rescheduled, which is why captureAndDistribute
        // catches every Exception; runs never overlap, so a slow capture delays the next one.
        scheduler.scheduleAtFixedRate(this::captureAndDistribute, 0, delay, TimeUnit.MILLISECONDS);
        logger.info("摄像头采集线程已启动");
    }

    private void captureAndDistribute() {
        // This guard lets runs already queued return at once after cleanup clears cameraOpen and
        // before the scheduler stops.
        if (!cameraOpen.get() || webcam == null || !webcam.isOpen()) return;
        try {
            BufferedImage image = webcam.getImage();
            if (image == null) return;

            // All listeners receive the same image instance before JPEG encoding; if one throws,
            // the remaining listeners and the send are skipped for that frame.
            for (Consumer<BufferedImage> listener : frameListeners) {
                listener.accept(image);
            }

            // Frames are dropped while the channel is inactive, but streaming stays on until
            // stopStreaming runs.
            if (streaming.get() && currentChannel != null && currentChannel.isActive()) {
                byte[] jpegBytes = imageToJpeg(image);
                if (jpegBytes != null) {
                    currentChannel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(jpegBytes)));
                }
            }
        } catch (Exception e) {
            logger.error("捕获帧异常", e);
        }
    }

    /**
     * Returns null on IOException, and the caller skips sending that frame.
     */
    private byte[] imageToJpeg(BufferedImage image) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(image, "jpg", baos);
            return baos.toByteArray();
        } catch (IOException e) {
            logger.error("JPEG 压缩失败", e);
            return null;
        }
    }

    public void addFrameListener(Consumer<BufferedImage> listener) {
        // A null listener or one already present (by equals) is ignored; adding a listener does
        // not open the camera.
        if (listener != null && !frameListeners.contains(listener)) frameListeners.add(listener);
    }

    public void removeFrameListener(Consumer<BufferedImage> listener) {
        // Removing the last listener does not close the camera; release happens only through
        // stopStreaming or closeCameraOnly.
        frameListeners.remove(listener);
    }

    /**
     * If the camera cannot be opened, an error message goes to the channel and streaming stays
     * off. Otherwise the channel becomes the frame target and the reply carries the actual width,
     * height and "jpeg".
     */
    public synchronized void startStreaming(Channel channel, boolean highQuality) {
        if (!cameraOpen.get() && !openCameraOnly()) {
            sendError(channel);
            return;
        }
        this.currentChannel = channel;
        this.streaming.set(true);
        Dimension size = webcam.getViewSize();
        ObjectNode data = objectMapper.createObjectNode();
        data.put("width", size.width);
        data.put("height", size.height);
        data.put("format", "jpeg");
        sendResponse(channel, ResponseBuilder.success(ResponseBuilder.MessageType.CAMERA_STREAM_START, DriverMessageCode.CODE_24000002, data));
        logger.info("实时流推送已开启");
    }

    public boolean isStreaming() {
        return streaming.get();
    }

    public boolean isCameraOpen() {
        return cameraOpen.get();
    }

    public synchronized void stopStreaming() {
        streaming.set(false);
        currentChannel = null;
        // The hardware is kept open while any frame listener remains.
        if (frameListeners.isEmpty()) cleanup();
    }

    public void closeCameraOnly() {
        // Releases the camera only when no stream is active, even if listeners remain; unlike the
        // other lifecycle methods, this one is not synchronized.
        if (!streaming.get()) cleanup();
    }

    /**
     * The flags are cleared first so pending capture runs exit early. shutdownNow then interrupts
     * the capture thread before the device is closed, and the webcam reference is kept until the
     * next open looks it up again.
     */
    private void cleanup() {
        cameraOpen.set(false);
        streaming.set(false);
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (webcam != null && webcam.isOpen()) {
            webcam.close();
            logger.info("摄像头硬件已关闭");
        }
    }

    private void sendError(Channel channel) {
        sendResponse(channel, ResponseBuilder.error(ResponseBuilder.MessageType.CAMERA_ERROR, DriverMessageCode.CODE_24030005));
    }

    /**
     * Serialization and write failures are logged rather than thrown to the caller.
     */
    private void sendResponse(Channel channel, ObjectNode response) {
        try {
            channel.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(response)));
        } catch (Exception e) {
            logger.error("发送摄像头 WebSocket 响应失败", e);
        }
    }

    /**
     * 监听客户端断开
     * 规则：当前推流的 Channel 断开时停止推流；若没有帧监听者，则同时释放摄像头。
     */
    public void onChannelInactive(Channel channel) {
        // 1. 只处理当前正在推流的那个 channel
        if (channel != null && channel.equals(this.currentChannel)) {
            logger.info("检测到实时监控客户端断开，准备停止推流...");

            // 停止推流；仍有帧监听者时摄像头保持打开
            stopStreaming();
        }
    }
}
