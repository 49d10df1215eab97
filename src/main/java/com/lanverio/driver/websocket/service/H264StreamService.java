/*
 * Streams a local camera to one WebSocket channel as H.264. OpenCV frames are captured on a
 * schedule into a small bounded queue, a writer thread pipes them as raw BGR into an external
 * ffmpeg process, and a reader thread forwards ffmpeg's Annex B output as binary frames.
 * startStreaming probes for a camera, sets the shared streaming flag, starts the encoder and then
 * the capture and I/O threads, and finally sends a JSON start message. Every loop checks the
 * AtomicBoolean, so clearing it lets the threads wind down, while cleanup interrupts the
 * executors, kills ffmpeg and releases native frames and the camera. Start and stop are
 * synchronized, and one instance drives at most one stream and channel at a time.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import nu.pattern.OpenCV;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H.264 视频流服务
 * <p>
 * 捕获 OpenCV 摄像头帧，通过 FFmpeg 编码为 H.264，
 * 以 Annex B 格式通过 WebSocket 二进制帧发送到客户端。
 * </p>
 */
public class H264StreamService {
    private static final Logger logger = LoggerFactory.getLogger(H264StreamService.class);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Set once by the static initializer; when false, every start attempt replies with an error
     * without touching the camera.
     */
    private static final boolean OPENCV_AVAILABLE;

    // 默认参数
    private static final int DEFAULT_FPS = 30;
    private static final int DEFAULT_BITRATE = 1000; // kbps
    /**
     * Low-latency mode halves the target, so ffmpeg gets 500k with maxrate 1000k and bufsize 250k
     * instead of 1000k, 2000k and 500k.
     */
    private static final int LOW_LATENCY_BITRATE = 500;
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 720;

    private VideoCapture capture;
    private Process ffmpegProcess;
    private ScheduledExecutorService frameCapture;
    private ExecutorService streamReader;
    private final AtomicBoolean streaming = new AtomicBoolean(false);
    private Channel currentChannel;
    private int currentWidth;
    private int currentHeight;
    /**
     * Capacity 5 bounds both latency and native memory: the capture task drops the oldest frame
     * when the queue is full, so the encoder never runs more than five frames behind the camera.
     */
    private final BlockingQueue<Mat> frameQueue = new LinkedBlockingQueue<>(5);
    private Mat frameMat;

    static {
        boolean available = false;
        // Throwable is caught so a missing or broken native library still lets the class load, and
        // streaming is just reported as unavailable.
        try {
            OpenCV.loadLocally();
            logger.info("H264StreamService: OpenCV库加载成功，版本: {}", Core.VERSION);
            available = true;
        } catch (Throwable e) {
            logger.error("H264StreamService: OpenCV库加载失败", e);
        }
        OPENCV_AVAILABLE = available;
    }

    /**
     * 启动 H.264 视频流
     *
     * @param channel        WebSocket 通道
     * @param lowLatency     是否低延迟模式（降低码率）
     */
    public synchronized void startStreaming(Channel channel, boolean lowLatency) {
        if (!OPENCV_AVAILABLE) {
            logger.warn("H.264 streaming is unavailable because OpenCV could not be loaded");
            sendError(channel, DriverMessageCode.CODE_24130002);
            return;
        }

        // Restarting stops the previous stream first, which also sends the stop message to the
        // previous channel.
        if (streaming.get()) {
            stopStreaming();
        }

        try {
            // 初始化摄像头（多索引 + 多后端尝试）
            capture = new VideoCapture();
            boolean opened = false;

            // Up to nine attempts, index-major: all three backends for camera 0, then for camera
            // 1, then for camera 2.
            int[] cameraIndices = {0, 1, 2};
            int[] backends = {Videoio.CAP_ANY, Videoio.CAP_DSHOW, Videoio.CAP_MSMF};
            String[] backendNames = {"默认", "DirectShow", "MSMF"};

            for (int index : cameraIndices) {
                for (int j = 0; j < backends.length; j++) {
                    logger.info("H264: 尝试打开摄像头: 索引={}, 后端={}", index, backendNames[j]);
                    if (capture.open(index, backends[j])) {
                        // 验证真实采集能力
                        Mat testMat = new Mat();
                        // An open that cannot deliver a non-empty frame counts as a failure, and
                        // the device is released before the next attempt.
                        if (capture.read(testMat) && !testMat.empty()) {
                            logger.info("H264: ✅ 成功打开摄像头: 索引={}, 后端={}", index, backendNames[j]);
                            testMat.release();
                            opened = true;
                            break;
                        }
                        capture.release();
                    }
                }
                if (opened) break;
            }

            if (!opened) {
                sendError(channel, DriverMessageCode.CODE_24130001);
                return;
            }

            // These are only requests; the size read back below is what ffmpeg is told, because
            // the raw pipe has no headers and a wrong size would misalign every frame.
            capture.set(Videoio.CAP_PROP_FRAME_WIDTH, DEFAULT_WIDTH);
            capture.set(Videoio.CAP_PROP_FRAME_HEIGHT, DEFAULT_HEIGHT);
            capture.set(Videoio.CAP_PROP_FPS, DEFAULT_FPS);

            currentWidth = (int) capture.get(Videoio.CAP_PROP_FRAME_WIDTH);
            currentHeight = (int) capture.get(Videoio.CAP_PROP_FRAME_HEIGHT);

            logger.info("H264: 摄像头分辨率: {}x{}", currentWidth, currentHeight);

            currentChannel = channel;
            // The flag must be true before the threads start, since their loops stop as soon as
            // they see it false.
            streaming.set(true);
            frameMat = new Mat();

            // 根据低延迟参数调整码率
            int bitrate = lowLatency ? LOW_LATENCY_BITRATE : DEFAULT_BITRATE;

            // 启动 FFmpeg 编码器
            startFFmpegEncoder(currentWidth, currentHeight, DEFAULT_FPS, bitrate);

            // 启动帧捕获线程
            startFrameCapture();

            // 启动流读取线程
            startStreamReader();

            sendStreamStartMessage(channel, currentWidth, currentHeight, lowLatency);

            logger.info("H.264 视频流已启动: {}x{}, {}fps, {}kbps", 
                    currentWidth, currentHeight, DEFAULT_FPS, bitrate);

        } catch (Exception e) {
            logger.error("启动 H.264 视频流失败", e);
            sendError(channel, DriverMessageCode.CODE_24130002);
            // A failure after a partial start clears the flag and still goes through cleanup, so
            // the process, executors and camera are released.
            streaming.set(false);
            cleanup();
        }
    }

    /**
     * 启动 FFmpeg H.264 编码器进程
     * <p>
     * FFmpeg 命令:
     *   ffmpeg -f rawvideo -pix_fmt bgr24 -s {width}x{height} -r {fps} -i pipe:0 
     *          -c:v libx264 -preset ultrafast -tune zerolatency -b:v {bitrate}k 
     *          -maxrate {bitrate*2}k -bufsize {bitrate/2}k -g {fps} -keyint_min {fps}
     *          -sc_threshold 0 -bsf:v h264_mp4toannexb -f h264 pipe:1
     * </p>
     */
    private void startFFmpegEncoder(int width, int height, int fps, int bitrate) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(
            "ffmpeg",
            "-y", // 覆盖输出
            "-f", "rawvideo",
            "-pix_fmt", "bgr24", // OpenCV 使用 BGR 格式
            "-s", width + "x" + height,
            "-r", String.valueOf(fps),
            "-i", "pipe:0", // 从 stdin 读取
            "-c:v", "libx264",
            "-preset", "ultrafast", // 最快编码速度
            "-tune", "zerolatency", // 零延迟调优
            "-b:v", bitrate + "k",
            "-maxrate", (bitrate * 2) + "k",
            "-bufsize", (bitrate / 2) + "k",
            "-g", String.valueOf(fps), // GOP 大小
            "-keyint_min", String.valueOf(fps),
            "-sc_threshold", "0", // 禁用场景切换检测
            "-bsf:v", "h264_mp4toannexb", // 转换为 Annex B 格式
            "-f", "h264", // 输出原始 H.264
            "pipe:1" // 输出到 stdout
        );

        // Stderr is kept apart from stdout so ffmpeg's log text never mixes into the H.264 bytes
        // sent to the client.
        pb.redirectErrorStream(false);
        ffmpegProcess = pb.start();

        // FFmpeg 错误输出线程
        new Thread(() -> {
            // Drains stderr continuously, because a subprocess can block when its unread error
            // pipe fills.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(ffmpegProcess.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.debug("FFmpeg: {}", line);
                }
            } catch (IOException e) {
                // 进程关闭时忽略
            }
        }, "FFmpeg-Error-Reader").start();
    }

    /**
     * 启动帧捕获线程（使用 ScheduledExecutorService 周期性运行）
     */
    private void startFrameCapture() {
        // A daemon thread, so a stream left running does not keep the JVM alive.
        frameCapture = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "H264-FrameCapture");
            t.setDaemon(true);
            return t;
        });

        // The period is integer division, 1000 / 30 = 33 ms, about 30.3 runs per second, and a run
        // longer than that delays the next because fixed-rate runs never overlap. The inner
        // try-catch matters because a periodic task that throws is never scheduled again.
        frameCapture.scheduleAtFixedRate(() -> {
            if (!streaming.get() || capture == null || !capture.isOpened()) {
                return;
            }

            try {
                Mat frame = new Mat();
                if (capture.read(frame) && !frame.empty()) {
                    // 非阻塞入队，队列满时丢弃最旧帧
                    if (!frameQueue.offer(frame)) {
                        // Makes room by releasing the oldest queued frame's native memory before
                        // offering the new frame again.
                        Mat old = frameQueue.poll();
                        if (old != null) {
                            old.release();
                        }
                        frameQueue.offer(frame);
                    }
                } else {
                    frame.release();
                }
            } catch (Exception e) {
                logger.warn("捕获帧失败", e);
            }
        }, 0, 1000 / DEFAULT_FPS, TimeUnit.MILLISECONDS);
    }

    /**
     * 启动流读写线程
     * <p>
     * 两个方向：
     * 1. 输入线程：从队列取帧 → 写入 FFmpeg stdin
     * 2. 输出线程：从 FFmpeg stdout 读取 H.264 数据 → 通过 WebSocket 发送
     * </p>
     */
    private void startStreamReader() {
        streamReader = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "H264-StreamIO");
            t.setDaemon(true);
            return t;
        });

        // 输入线程：写入帧到 FFmpeg stdin
        streamReader.submit(() -> {
            try (OutputStream ffmpegInput = ffmpegProcess.getOutputStream()) {
                while (streaming.get()) {
                    // The 100 ms timeout lets the loop recheck the streaming flag when no frames
                    // arrive; leaving the loop closes ffmpeg's stdin through the try block.
                    Mat frame = frameQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (frame == null || frame.empty()) {
                        continue;
                    }

                    // 将 Mat 转换为原始 BGR 字节数组
                    byte[] rawData = matToRawBGR(frame);
                    // A 1280x720 three-channel frame is 1280 * 720 * 3 = 2,764,800 bytes, exactly
                    // one bgr24 rawvideo frame for ffmpeg.
                    ffmpegInput.write(rawData);
                    ffmpegInput.flush();
                    frame.release();
                }
            } catch (Exception e) {
                // Errors raised after the flag is cleared come from shutdown closing pipes or
                // interrupting the thread, so they are not logged.
                if (streaming.get()) {
                    logger.error("写入 FFmpeg 失败", e);
                }
            }
        });

        // 输出线程：读取 FFmpeg H.264 输出并通过 WebSocket 发送
        streamReader.submit(() -> {
            try (InputStream ffmpegOutput = ffmpegProcess.getInputStream()) {
                byte[] buffer = new byte[65536]; // 64KB 读取缓冲
                int bytesRead;

                // Each read becomes one binary WebSocket frame, so frame boundaries follow pipe
                // reads of up to 64 KB rather than NAL units; output read while the channel is
                // inactive is dropped.
                while (streaming.get() && (bytesRead = ffmpegOutput.read(buffer)) != -1) {
                    if (currentChannel != null && currentChannel.isActive()) {
                        // 创建二进制消息并发送
                        byte[] data = new byte[bytesRead];
                        // The copy is needed because the read buffer is reused on the next
                        // iteration while Netty may still be sending the previous chunk.
                        System.arraycopy(buffer, 0, data, 0, bytesRead);
                        ByteBuf byteBuf = Unpooled.wrappedBuffer(data);
                        currentChannel.writeAndFlush(new BinaryWebSocketFrame(byteBuf));
                    }
                }
            } catch (Exception e) {
                if (streaming.get()) {
                    logger.error("读取 FFmpeg 输出失败", e);
                }
            }
        });
    }

    /**
     * 将 OpenCV Mat 转换为原始 BGR 字节数组
     */
    private byte[] matToRawBGR(Mat mat) {
        // The array holds rows * cols * channels bytes, and get(0, 0, ...) fills it starting at
        // the first pixel.
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        return data;
    }

    /**
     * 停止 H.264 视频流
     */
    public synchronized void stopStreaming() {
        // getAndSet makes stopping idempotent: only the call that flips the flag from true sends
        // the stop message and runs cleanup.
        if (!streaming.getAndSet(false)) {
            return;
        }

        // 通知客户端流已停止
        if (currentChannel != null && currentChannel.isActive()) {
            try {
                String stopJson = objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.H264_STREAM_STOP, DriverMessageCode.CODE_24100002)
                );
                currentChannel.writeAndFlush(new TextWebSocketFrame(stopJson));
            } catch (Exception e) {
                logger.warn("发送停止消息失败", e);
            }
        }

        cleanup();
        logger.info("H.264 视频流已停止");
    }

    /**
     * 清理资源
     */
    private void cleanup() {
        // 停止帧捕获
        if (frameCapture != null) {
            // shutdownNow stops further capture runs and interrupts the one in progress.
            frameCapture.shutdownNow();
            // A frame read still running must end before the camera is released below.
            try {
                frameCapture.awaitTermination(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            frameCapture = null;
        }

        // 停止流读取线程
        if (streamReader != null) {
            // A blocked pipe read does not respond to interruption; killing ffmpeg below ends its
            // output stream, which ends the reader loop.
            streamReader.shutdownNow();
            streamReader = null;
        }

        // 关闭 FFmpeg
        if (ffmpegProcess != null) {
            ffmpegProcess.destroyForcibly();
            ffmpegProcess = null;
        }

        // 释放帧资源
        if (frameMat != null) {
            frameMat.release();
            frameMat = null;
        }

        // 清空帧队列
        Mat frame;
        // Queued frames hold native memory, so each is released rather than simply dropped.
        while ((frame = frameQueue.poll()) != null) {
            frame.release();
        }

        // 关闭摄像头
        if (capture != null && capture.isOpened()) {
            try {
                capture.release();
            } catch (Exception e) {
                logger.warn("关闭摄像头失败", e);
            }
            capture = null;
        }

        // Cleared so that onChannelInactive no longer matches the old channel.
        currentChannel = null;
    }

    /**
     * 检查是否正在流式传输
     */
    public boolean isStreaming() {
        return streaming.get();
    }

    /**
     * 发送流启动消息
     */
    private void sendStreamStartMessage(Channel channel, int width, int height, boolean lowLatency) {
        // Reports the size read back from the camera, which may differ from the requested
        // 1280x720, along with the nominal frame rate.
        ObjectNode data = objectMapper.createObjectNode();
        data.put("codec", "h264");
        data.put("format", "annexb");
        data.put("width", width);
        data.put("height", height);
        data.put("fps", DEFAULT_FPS);
        data.put("lowLatency", lowLatency);

        sendResponse(channel, ResponseBuilder.success(ResponseBuilder.MessageType.H264_STREAM_START, DriverMessageCode.CODE_24100001, data));
    }

    /**
     * 发送错误消息
     */
    private void sendError(Channel channel, DriverMessageCode code) {
        sendResponse(channel, ResponseBuilder.error(ResponseBuilder.MessageType.H264_STREAM_ERROR, code));
    }

    /**
     * 发送 WebSocket 响应
     */
    private void sendResponse(Channel channel, ObjectNode response) {
        try {
            String json = objectMapper.writeValueAsString(response);
            channel.writeAndFlush(new TextWebSocketFrame(json));
        } catch (Exception e) {
            logger.error("发送 H.264 WebSocket 响应失败", e);
        }
    }

    /**
     * 当 Channel 不活跃时调用
     */
    public void onChannelInactive(Channel channel) {
        // Only the channel that is currently streaming triggers a stop; with no stream,
        // currentChannel is null and equals returns false.
        if (channel.equals(currentChannel)) {
            stopStreaming();
        }
    }
}
