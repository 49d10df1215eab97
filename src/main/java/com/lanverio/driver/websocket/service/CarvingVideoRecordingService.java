/*
 * Records a time-lapse of a carving job from camera frames. startRecording opens the camera if
 * needed, registers this object as a frame listener and resets progress. accept then keeps only
 * frames that satisfy both a G-Code line interval and a 100 ms throttle, and queues them as
 * numbered JPEGs on a single low-priority writer thread. stopAndCompose detaches from the camera
 * and, on a second single thread, encodes the JPEGs into an H.264 MP4 that is padded to the target
 * frame count, copies it into a local videos folder and deletes the frames. All session state
 * lives in one mutable context field, and line progress is kept in an atomic counter fed by
 * updateProgress.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.driver.websocket.model.VideoRecordingContext;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 雕刻视频录制服务
 * 
 * 功能：
 * - 启动录制：记录G-Code总行数和目标视频时长
 * - 帧捕获：消费CameraStreamService推送的帧，按条件抽帧保存
 * - 触发合成：停止录制后触发FFmpeg合成视频
 * - 返回视频：通过Future返回合成视频文件
 */
public class CarvingVideoRecordingService implements Consumer<BufferedImage> {

    private static final Logger logger = LoggerFactory.getLogger(CarvingVideoRecordingService.class);

    // 配置参数
    private static final long MIN_CAPTURE_INTERVAL_MS = 100; // 最小抽帧间隔毫秒
    /**
     * Both createFramesDirectory and the startup sweep in cleanupOrphanedFrames use this prefix,
     * so every temp directory whose name starts with it is deleted when a service is constructed.
     */
    private static final String FRAMES_DIR_PREFIX = "carving_frames_";
    private static final float JPEG_QUALITY = 0.9f;
    /**
     * Used as the output frame rate and as the GOP size, which at 30 fps gives one keyframe per
     * second.
     */
    private static final int VIDEO_FPS = 30;
    /**
     * Passed to the encoder as the string option "crf"; lower values mean higher quality and
     * larger files.
     */
    private static final String VIDEO_CRF = "18"; // 视频质量，18=高质量

    // 依赖
    private final CameraStreamService cameraService;

    // 线程池
    private final ExecutorService frameWriterPool;
    /**
     * The composer runs on its own thread, so the 5 s wait and the encoding in stopAndCompose
     * never block the frame writer or the caller.
     */
    private final ExecutorService videoComposerPool;

    // 录制状态
    private VideoRecordingContext context;
    /**
     * Written by updateProgress and read by accept, so a value set on one thread is visible on
     * another without locking.
     */
    private final AtomicLong completedLines = new AtomicLong(0);

    /**
     * Because the constructor calls cleanupOrphanedFrames, a new instance also deletes the frame
     * directories of any other instance that is recording at that moment.
     */
    public CarvingVideoRecordingService(CameraStreamService cameraService) {
        this.cameraService = cameraService;

        // 帧写入线程池 - 单线程串行写入磁盘
        this.frameWriterPool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "FrameWriter-Thread");
            // Minimum priority lets JPEG encoding yield CPU to the camera and to other work.
            t.setPriority(Thread.MIN_PRIORITY);
            // Daemon threads do not keep the JVM alive, so frame writes still queued at exit are
            // dropped.
            t.setDaemon(true);
            return t;
        });

        // 视频合成线程池 - 单线程
        this.videoComposerPool = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "VideoComposer-Thread");
            t.setDaemon(true);
            return t;
        });

        // 启动时清理残留的帧目录
        cleanupOrphanedFrames();
    }

    // ==================== 公共API ====================

    /**
     * 开始录制
     * @param totalLines G-Code总行数
     * @param videoDuration 目标视频时长（秒）
     * @param userId 用户ID
     * @return 是否启动成功
     */
    public boolean startRecording(long totalLines, int videoDuration, String userId) {
        // Only an active recording blocks a new one; a stopped context is replaced, and afterwards
        // getContext returns the new session.
        if (context != null && context.isRecording()) {
            logger.warn("录制已在进行中，请先停止当前录制");
            return false;
        }

        try {
            // 初始化上下文
            context = new VideoRecordingContext();
            context.setSessionId(UUID.randomUUID().toString());
            context.setTotalGcodeLines(totalLines);
            context.setVideoDuration(videoDuration);
            context.setVideoFps(VIDEO_FPS);
            context.setUserId(userId);
            // shouldCapture and composeWithFFmpeg later read getTotalFrames and
            // getCaptureInterval, which are read back only after this call.
            context.calculateCaptureInterval();

            // 创建帧存储目录
            Path framesDir = createFramesDirectory(context.getSessionId());
            context.setFramesDirectory(framesDir);

            // 确保摄像头已打开
            if (!cameraService.isCameraOpen()) {
                // 尝试打开摄像头
                if (!cameraService.openCameraOnly()) {
                    logger.error("无法打开摄像头，录制启动失败");
                    return false;
                }
            }

            // 注册帧监听器
            cameraService.addFrameListener(this);

            // 标记开始录制
            context.setRecording(true);
            // Seeding the capture time with the start time means the first frame can be kept no
            // earlier than 100 ms after start.
            context.setLastCaptureTime(System.currentTimeMillis());
            // Resets progress so a count left over from a previous job cannot satisfy the line
            // interval at once.
            completedLines.set(0);

            logger.info("========== 视频录制已启动 ==========");
            logger.info("会话ID: {}", context.getSessionId());
            logger.info("G-Code总行数: {}", totalLines);
            logger.info("目标视频时长: {}秒", videoDuration);
            logger.info("视频帧率: {}fps", VIDEO_FPS);
            logger.info("总帧数: {}", context.getTotalFrames());
            logger.info("拍照间隔: 每{}行", context.getCaptureInterval());
            logger.info("帧存储目录: {}", framesDir);
            logger.info("=====================================");

            return true;

        } catch (Exception e) {
            logger.error("启动录制失败", e);
            // Deletes any frame directory already created, clears the context and unregisters the
            // listener, leaving the service ready for another start.
            cleanup();
            return false;
        }
    }

    /**
     * 更新雕刻进度
     * @param completedLines 已完成行数
     */
    public void updateProgress(long completedLines) {
        this.completedLines.set(completedLines);
    }

    /**
     * 帧回调 - 由CameraStreamService推送
     */
    @Override
    public void accept(BufferedImage frame) {
        // Frames delivered before start, or after stop or cancel, are dropped here.
        if (context == null || !context.isRecording()) {
            return;
        }

        // Progress is read once, so the value tested in shouldCapture is the same value stored as
        // lastCapturedLine.
        long lines = completedLines.get();
        long now = System.currentTimeMillis();

        // 检查是否需要捕获
        if (shouldCapture(lines, now)) {
            // 异步写入磁盘
            saveFrameAsync(frame);
            context.setLastCapturedLine(lines);
            context.setLastCaptureTime(now);
        }
    }

    /**
     * 判断是否应该捕获这一帧
     */
    private boolean shouldCapture(long completedLines, long now) {
        // 检查是否已达到最大帧数
        if (context.getCapturedFrames() >= context.getTotalFrames()) {
            return false;
        }

        // 检查行数间隔和时间间隔（节流）
        long linesSinceLastCapture = completedLines - context.getLastCapturedLine();
        long timeSinceLastCapture = now - context.getLastCaptureTime();

        return linesSinceLastCapture >= context.getCaptureInterval() && 
               timeSinceLastCapture >= MIN_CAPTURE_INTERVAL_MS;
    }

    /**
     * 异步保存帧到磁盘
     */
    private void saveFrameAsync(BufferedImage frame) {
        // 复制帧数据
        BufferedImage copy = copyImage(frame);

        frameWriterPool.submit(() -> {
            try {
                // Only one writer thread exists, and it bumps the counter after each save, so
                // names run frame_00000, frame_00001 and so on. Zero-padding to five digits keeps
                // name order equal to capture order, which the sort in composeWithFFmpeg relies
                // on.
                String filename = String.format("frame_%05d.jpg", context.getCapturedFrames());
                Path filePath = context.getFramesDirectory().resolve(filename);

                // 保存为JPEG（高质量压缩）
                saveJpeg(copy, filePath.toFile(), JPEG_QUALITY);

                // The counter rises only after a successful save; a failed save leaves it
                // unchanged, so the next frame reuses that file name.
                context.setCapturedFrames(context.getCapturedFrames() + 1);

                if (context.getCapturedFrames() % 100 == 0) {
                    logger.info("已捕获 {} 帧，进度 {}%", 
                            context.getCapturedFrames(), 
                            context.getProgressPercent());
                }
            } catch (Exception e) {
                logger.error("保存帧失败", e);
            }
        });
    }

    /**
     * 复制图像
     */
    private BufferedImage copyImage(BufferedImage source) {
        int targetType = source.getType();
        // A BufferedImage cannot be constructed with TYPE_CUSTOM, so such sources are redrawn into
        // INT_RGB and drawImage converts the pixels.
        if (targetType == BufferedImage.TYPE_CUSTOM) {
            targetType = BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), targetType);
        copy.getGraphics().drawImage(source, 0, 0, null);
        return copy;
    }

    /**
     * 保存为JPEG
     */
    private void saveJpeg(BufferedImage image, File file, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // Explicit mode must be set before setCompressionQuality, which otherwise throws
        // IllegalStateException.
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);

        try (ImageOutputStream ios = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(ios);
            // Writes the image with no stream metadata, image metadata or thumbnails.
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            // The stream is closed by try-with-resources first, then the writer's resources are
            // released even if the write fails.
            writer.dispose();
        }
    }

    /**
     * 停止录制并合成视频
     * @return 视频文件（异步返回）
     */
    public CompletableFuture<File> stopAndCompose() {
        // With no active recording the future is already complete with null, so callers must
        // handle a null file.
        if (context == null || !context.isRecording()) {
            return CompletableFuture.completedFuture(null);
        }

        // 停止录制
        context.setRecording(false);
        // The listener is removed before composing, so no new frames are queued after this point.
        cameraService.removeFrameListener(this);

        // 关闭摄像头（停止占用）
        cameraService.closeCameraOnly();

        logger.info("录制已停止，共捕获 {} 帧，开始合成视频...", context.getCapturedFrames());

        // 异步合成视频
        return CompletableFuture.supplyAsync(() -> {
            try {
                // 等待线程执行完所有帧
                Thread.sleep(5000);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag, and composition still goes ahead.
                Thread.currentThread().interrupt();
            }

            // composeVideo returns null on failure, so the future completes normally with null
            // rather than exceptionally.
            return composeVideo();
        }, videoComposerPool);
    }

    /**
     * 取消录制
     */
    public void cancel() {
        // Unlike stopAndCompose, this runs whenever a context exists, even if it is no longer
        // recording, and it discards the frames instead of encoding them.
        if (context == null) {
            return;
        }

        // 停止录制
        context.setRecording(false);
        cameraService.removeFrameListener(this);

        // 关闭摄像头（停止占用）
        cameraService.closeCameraOnly();

        // 清理文件
        if (context.getFramesDirectory() != null) {
            deleteDirectory(context.getFramesDirectory());
        }

        logger.info("录制已取消，已清理临时文件");
        // Afterwards isRecording returns false and getContext returns null.
        context = null;
    }

    /**
     * 合成视频
     */
    private File composeVideo() {
        // Covers a session with no saved frames, as well as a context that cancel has already
        // cleared.
        if (context == null || context.getCapturedFrames() == 0) {
            logger.warn("没有可用的帧，无法合成视频");
            return null;
        }

        try {
            logger.info("========== 开始合成视频 ==========");
            logger.info("帧数: {}", context.getCapturedFrames());
            logger.info("帧率: {}fps", context.getVideoFps());

            // 输出视频路径
            Path videoPath = Files.createTempFile("carving_video_", ".mp4");
            context.setVideoOutputPath(videoPath);

            // 使用JavaCV合成视频
            File videoFile = composeWithFFmpeg(videoPath);

            // Frames are deleted only when an output file exists; otherwise they stay on disk
            // until the next startup sweep.
            if (videoFile != null && videoFile.exists()) {
                logger.info("视频合成完成: {}", videoFile.getAbsolutePath());
                logger.info("视频大小: {} KB", videoFile.length() / 1024);

                // 保存视频到本地
                File savedVideo = saveVideoToLocal(videoFile);
                if (savedVideo != null) {
                    logger.info("视频已保存到本地: {}", savedVideo.getAbsolutePath());
                }

                // 清理帧文件
                deleteDirectory(context.getFramesDirectory());
                logger.info("已清理临时帧文件");
            }

            logger.info("=====================================");
            // The future resolves to the temp MP4, not to the copy made by saveVideoToLocal.
            return videoFile;

        } catch (Exception e) {
            logger.error("合成视频失败", e);
            return null;
        }
    }

    /**
     * 保存视频到本地
     * @param tempVideoFile 临时视频文件
     * @return 保存后的视频文件路径
     */
    private File saveVideoToLocal(File tempVideoFile) {
        try {
            // 创建视频存储目录
            String baseDir = "videos";
            // A relative path, resolved against the process working directory.
            Path videosDir = Paths.get(baseDir);
            if (!Files.exists(videosDir)) {
                Files.createDirectories(videosDir);
            }

            // 生成文件名：carving_video_{userId}_{timestamp}.mp4
            String fileName = String.format("carving_video_%s_%d.mp4", 
                context.getUserId(), 
                System.currentTimeMillis());
            
            // The userId goes straight into the file name, so the parent check below rejects path
            // separators. For example, userId "a/b" makes the parent videos/carving_video_a, which
            // triggers the IOException, and null is returned.
            Path localVideoPath = videosDir.resolve(fileName);
            Path baseDirPath = videosDir.toAbsolutePath().normalize();
            if (!baseDirPath.equals(localVideoPath.toAbsolutePath().normalize().getParent())) {
                throw new IOException("视频文件路径超出存储目录: " + fileName);
            }
            
            // 复制文件到本地
            Files.copy(tempVideoFile.toPath(), localVideoPath, StandardCopyOption.REPLACE_EXISTING);
            
            return localVideoPath.toFile();
        } catch (Exception e) {
            logger.error("保存视频到本地失败", e);
            return null;
        }
    }

    /**
     * 使用JavaCV合成视频
     * 根据抽帧数量和时长合成视频:
     * - 抽帧保持不变
     * - 视频时长 = 用户设定的时长
     * - 视频帧率固定 = 30fps
     */
    private File composeWithFFmpeg(Path outputPath) {
        FFmpegFrameRecorder recorder = null;
        Java2DFrameConverter converter = null;

        try {
            // 设置FFmpeg日志级别
            avutil.av_log_set_level(avutil.AV_LOG_INFO);

            // 获取帧文件列表
            File framesDir = context.getFramesDirectory().toFile();
            // listFiles returns null if the path is not a readable directory; the next check
            // treats that the same as no frames.
            File[] frameFiles = framesDir.listFiles((dir, name) -> name.endsWith(".jpg"));

            if (frameFiles == null || frameFiles.length == 0) {
                logger.error("没有找到帧文件");
                return null;
            }

            // 按文件名排序
            Arrays.sort(frameFiles, Comparator.comparing(File::getName));

            int actualFrameCount = frameFiles.length;
            int targetFrameCount = context.getTotalFrames();  // 目标输出帧数
            int targetDuration = context.getVideoDuration();   // 目标时长(秒)
            int targetFps = context.getVideoFps();             // 目标帧率(30fps)

            logger.info("找到 {} 个帧文件，目标帧数: {} ({}秒 × {}fps)", 
                    actualFrameCount, targetFrameCount, targetDuration, targetFps);

            // 读取第一帧获取尺寸
            BufferedImage firstFrame = ImageIO.read(frameFiles[0]);
            int width = firstFrame.getWidth();
            int height = firstFrame.getHeight();

            // 确保尺寸是偶数（H.264要求）
            width = (width / 2) * 2;
            // Odd sizes are rounded down to even: 641×481 becomes 640×480, the size passed to the
            // recorder.
            height = (height / 2) * 2;

            logger.info("视频尺寸: {}x{}", width, height);
            logger.info("目标时长: {}秒, 固定帧率: {}fps", targetDuration, targetFps);

            // 创建帧录制器
            recorder = new FFmpegFrameRecorder(outputPath.toString(), width, height);
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFormat("mp4");
            recorder.setFrameRate(targetFps);
            recorder.setVideoBitrate(2000000); // 2 Mbps
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);

            // 设置质量参数
            recorder.setVideoOption("preset", "medium");
            recorder.setVideoOption("crf", VIDEO_CRF);
            // A GOP equal to the fps puts a keyframe every 30 frames, which is one per second at
            // 30 fps.
            recorder.setGopSize(targetFps); // 关键帧间隔

            recorder.start();

            // 创建转换器
            converter = new Java2DFrameConverter();

            // 计算每帧的时间戳（微秒）
            long frameIntervalMicros = 1_000_000L / targetFps;

            // 计算帧重复因子：每个实际帧需要重复几次
            double repeatFactor = (double) targetFrameCount / actualFrameCount;
            logger.info("帧重复因子: {} (目标{}帧 / 实际{}帧)", 
                    String.format("%.2f", repeatFactor), targetFrameCount, actualFrameCount);

            // 逐帧写入（支持重复帧）
            int outputFrameIndex = 0;
            for (int i = 0; i < actualFrameCount && outputFrameIndex < targetFrameCount; i++) {
                // 读取原始帧
                BufferedImage image = ImageIO.read(frameFiles[i]);
                // An unreadable file is skipped, and because repeats come from (i+1)·factor minus
                // frames already output, the next frame takes over its share.
                if (image != null) {
                    // 转换为Frame
                    Frame frame = converter.convert(image);
                    
                    // 计算这一帧需要重复的次数
                    // 公式: 当前帧应该被重复 = (i+1) * repeatFactor - 已输出的帧数
                    int repeatCount = (int) Math.round((i + 1) * repeatFactor) - outputFrameIndex;
                    // When captures exceed the target, every frame is written once, and the loop
                    // ends at the target. Example: target 3 from 5 frames writes frames 0 to 2 and
                    // drops frames 3 and 4.
                    repeatCount = Math.max(1, repeatCount); // 至少重复1次
                    
                    // 重复写入这一帧
                    for (int r = 0; r < repeatCount && outputFrameIndex < targetFrameCount; r++) {
                        // Timestamps come from the output index, so spacing stays uniform however
                        // the repeats fall.
                        long timestamp = outputFrameIndex * frameIntervalMicros;
                        recorder.setTimestamp(timestamp);
                        recorder.record(frame);
                        outputFrameIndex++;
                    }

                    // 每50帧打印进度
                    if ((i + 1) % 50 == 0) {
                        logger.info("视频合成进度: {}/{} 原始帧, 已输出 {} 帧", 
                                i + 1, actualFrameCount, outputFrameIndex);
                    }
                }
            }

            // 完成录制
            recorder.stop();
            recorder.release();
            // Nulling the recorder stops the finally block from closing it a second time after a
            // clean stop.
            recorder = null;

            logger.info("视频合成完成，原始 {} 帧 -> 输出 {} 帧，时长 {} 秒，帧率 {}fps", 
                    actualFrameCount, outputFrameIndex, targetDuration, targetFps);

            File outputFile = outputPath.toFile();
            if (outputFile.exists()) {
                logger.info("输出文件大小: {} bytes", outputFile.length());
            }

            // The file is returned even if it does not exist; composeVideo checks existence before
            // using it.
            return outputFile;

        } catch (Exception e) {
            logger.error("JavaCV视频合成异常", e);
            return null;
        } finally {
            // 确保资源释放
            if (recorder != null) {
                try {
                    // Reached only when an exception skipped the normal stop and release above.
                    recorder.close();
                } catch (Exception ignored) {}
            }
            if (converter != null) {
                converter.close();
            }
        }
    }

    /**
     * 创建帧存储目录
     */
    private Path createFramesDirectory(String sessionId) throws IOException {
        String dirName = FRAMES_DIR_PREFIX + sessionId + "_" + System.currentTimeMillis();
        // Creates the directory in java.io.tmpdir, with random characters added after the name,
        // which is why the prefix glob finds it.
        return Files.createTempDirectory(dirName);
    }

    /**
     * 清理残留的帧目录
     */
    public void cleanupOrphanedFrames() {
        try {
            Path tempDir = Paths.get(System.getProperty("java.io.tmpdir"));
            // The glob matches every entry starting with the prefix, from this process or earlier
            // runs.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(tempDir, FRAMES_DIR_PREFIX + "*")) {
                for (Path dir : stream) {
                    logger.info("清理遗留的帧目录: {}", dir);
                    deleteDirectory(dir);
                }
            }
        } catch (IOException e) {
            logger.warn("清理遗留帧目录失败", e);
        }
    }

    /**
     * 删除目录及其内容
     */
    private void deleteDirectory(Path dir) {
        try {
            if (Files.exists(dir)) {
                // Reverse path order deletes children before their parents; a path that fails is
                // logged and the rest are still tried.
                Files.walk(dir)
                        .sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                Files.delete(path);
                            } catch (IOException e) {
                                logger.warn("删除文件失败: {}", path, e);
                            }
                        });
            }
        } catch (IOException e) {
            logger.warn("删除目录失败: {}", dir, e);
        }
    }

    /**
     * 检查是否正在录制
     */
    public boolean isRecording() {
        // True only between a successful startRecording and the next stop, cancel or shutdown.
        return context != null && context.isRecording();
    }

    /**
     * 获取录制上下文
     */
    public VideoRecordingContext getContext() {
        return context;
    }

    /**
     * 清理资源
     */
    private void cleanup() {
        if (context != null) {
            context.setRecording(false);
            if (context.getFramesDirectory() != null) {
                deleteDirectory(context.getFramesDirectory());
            }
            context = null;
        }
        // The listener is removed even when there is no context, as on the startRecording failure
        // path.
        cameraService.removeFrameListener(this);
    }

    /**
     * 关闭服务
     */
    public void shutdown() {
        // shutdown() lets tasks already submitted finish but accepts no new ones; the camera is
        // not closed here.
        cleanup();
        frameWriterPool.shutdown();
        videoComposerPool.shutdown();
    }
}
