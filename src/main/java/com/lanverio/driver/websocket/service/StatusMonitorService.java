/*
 * Handles three kinds of websocket work for a channel: switching verbose messages on its client
 * session, taking a camera photo, and pushing carve progress once a second. The photo path
 * captures a frame, corrects lens distortion with undistortImage, then stretches the four
 * calibrated corners into a 30:18 rectangle with perspectiveTransform. The result is written as a
 * JPEG, read back, and sent as a binary frame followed by a text success frame. Progress timers
 * live in progressTimers, one per channel, and all of them run on the same two-thread scheduler.
 * startProgressUpdates always cancels the channel's previous timer before it schedules a new one.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.core.interfaces.IBackendAPI;
import com.lanverio.core.uitils.I18nManager;
import com.lanverio.core.uitils.PropertiesUtils;
import com.lanverio.core.uitils.Utils;
import com.lanverio.driver.websocket.model.AutoToolChangeContext;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.res.FileSentStateResponse;
import com.lanverio.driver.websocket.test.SocketCNCController;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.driver.websocket.utils.DriverMessageCode;
import com.lanverio.driver.websocket.utils.ResponseBuilder;
import com.lanverio.driver.websocket.utils.ResponseUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusMonitorService {

    private static final Logger logger = LoggerFactory.getLogger(StatusMonitorService.class.getName());
    /**
     * One mapper is shared by every call and serializes every text response built here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final IBackendAPI backendAPI;
    /**
     * Holds at most one progress task per channel; a concurrent map lets start and stop calls on
     * different threads add and remove entries without extra locking.
     */
    private final Map<Channel, ScheduledFuture<?>> progressTimers = new ConcurrentHashMap<>();
    /**
     * These two threads run the periodic progress tasks of every channel, so a slow send on one
     * channel can delay the others.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    /**
     * Supplies the progress figures for connection type 2, and its running state alone is enough
     * to keep progress updates flowing.
     */
    private final SocketCNCController socketCNCController;

    public StatusMonitorService(IBackendAPI backendAPI, SocketCNCController socketCNCController) {
        this.backendAPI = backendAPI;
        this.socketCNCController = socketCNCController;
    }

    /**
     * 处理 verbose 消息控制
     */
    public void handleVerboseMessage(ChannelHandlerContext ctx, JsonNode data) {
        try {
            // A missing "show" field makes get return null and throws a NullPointerException,
            // which the catch below turns into error code 21030007.
            boolean verbose = data.get("show").asBoolean();
            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            session.setVerboseMessages(verbose);
            logger.info("set verbose to: {}", verbose);

            // The reply code follows the new value: 21000008 when verbose is on and 21000009 when
            // it is off, with {"enabled": verbose} as data.
            ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.VERBOSE_SETTING,
                            verbose ? DriverMessageCode.CODE_21000008 :
                                    DriverMessageCode.CODE_21000009,
                            Map.of("enabled", verbose))
            )));

        } catch (Exception e) {
            logger.error("set verbose error", e);
            ResponseUtils.sendErrorResponse(ctx, DriverMessageCode.CODE_21030007,
                    ResponseBuilder.MessageType.VERBOSE_SETTING);
        }
    }

    /**
     * 处理 Camera 调用
     */
    public void handlePhotograph(ChannelHandlerContext ctx, JsonNode data) {
        // A new service is created for each request, and the finally block stops its camera on
        // every exit path, including the early returns.
        ArucoMarkerService service = new ArucoMarkerService();
        // The Mats are declared outside the try so that finally can release whichever of them were
        // created before a return or an exception.
        Mat imageMat = null;
        Mat undistortedMat = null;
        Mat croppedMat = null;
        
        try {
            logger.info("start.camera.capture");
            
            // 从配置文件读取摄像头参数
            String cameraName = PropertiesUtils.getProperty("camera.name");
            String widthStr = PropertiesUtils.getProperty("camera.width");
            String heightStr = PropertiesUtils.getProperty("camera.height");
            String k1Str = PropertiesUtils.getProperty("camera.distortion.k1");
            
            // Missing properties fall back to 1920x1080 and k1 = 0, which skips undistortion. A
            // non-numeric value throws NumberFormatException, which the generic catch reports as a
            // capture failure.
            int cameraWidth = widthStr != null ? Integer.parseInt(widthStr.trim()) : 1920;
            int cameraHeight = heightStr != null ? Integer.parseInt(heightStr.trim()) : 1080;
            double k1 = k1Str != null ? Double.parseDouble(k1Str.trim()) : 0.0;
            
            // 读取四点标定坐标
            org.opencv.core.Point topLeft = parsePoint(
                PropertiesUtils.getProperty("camera.calibration.topLeft"), 100, 100);
            // The default corners mark a 1720 x 880 pixel rectangle that sits 100 px inside each
            // edge of a 1920 x 1080 frame.
            org.opencv.core.Point topRight = parsePoint(
                PropertiesUtils.getProperty("camera.calibration.topRight"), 1820, 100);
            org.opencv.core.Point bottomRight = parsePoint(
                PropertiesUtils.getProperty("camera.calibration.bottomRight"), 1820, 980);
            org.opencv.core.Point bottomLeft = parsePoint(
                PropertiesUtils.getProperty("camera.calibration.bottomLeft"), 100, 980);
            
            logger.info("摄像头配置: name={}, 分辨率={}x{}, 畸变系数k1={}", 
                    cameraName, cameraWidth, cameraHeight, k1);
            logger.info("四点标定: 左上({},{}), 右上({},{}), 右下({},{}), 左下({},{})",
                    topLeft.x, topLeft.y, topRight.x, topRight.y, 
                    bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y);
            
            // 查找摄像头，优先根据名称查找
            ArucoMarkerService.WebcamDevice camera = service.findCameraByName(cameraName);
            // When no camera matches the configured name, the first scanned camera is used. If the
            // scan finds none, the request ends with camera.not.found.
            if (camera == null) {
                // 如果按名称找不到，使用默认摄像头
                List<ArucoMarkerService.WebcamDevice> cameras = service.scanAvailableCameras();
                if (cameras.isEmpty()) {
                    ResponseUtils.sendErrorResponse(ctx, "camera.not.found", 
                            ResponseBuilder.MessageType.DEVICE_CONTROL_PHOTO_GRAPH);
                    return;
                }
                // 默认使用第一个摄像头
                camera = cameras.get(0);
                logger.info("使用默认摄像头: {}", camera.getName());
            }
            
            // 启动摄像头，使用配置的分辨率
            boolean started = service.startCamera(camera, new java.awt.Dimension(cameraWidth, cameraHeight));
            
            if (!started) {
                ResponseUtils.sendErrorResponse(ctx, "initialize.camera.failed", 
                        ResponseBuilder.MessageType.DEVICE_CONTROL_PHOTO_GRAPH);
                return;
            }
            
            logger.info("摄像头预热中...");
            // 捕获几帧预热摄像头
            for (int i = 0; i < 10; i++) {
                // The result of each warm-up frame is ignored. The loop takes at least one second
                // (10 x 100 ms), and an interrupt during sleep goes to the generic catch.
                service.captureFrame();
                Thread.sleep(100);
            }
            logger.info("摄像头预热完成");
            
            // 捕获图像
            imageMat = service.captureFrame();
            
            // A null or empty frame is rejected here, so undistortImage always receives real image
            // data.
            if (imageMat == null || imageMat.empty()) {
                ResponseUtils.sendErrorResponse(ctx, "capture.image.failed", 
                        ResponseBuilder.MessageType.DEVICE_CONTROL_PHOTO_GRAPH);
                return;
            }
            
            logger.info("拍照成功，图像尺寸: {}x{}", imageMat.cols(), imageMat.rows());
            
            // 1. 镜头畸变修正
            undistortedMat = undistortImage(imageMat, k1);
            
            // 2. 透视变换裁剪矫正
            // 根据选取的4个坐标点，采用透视变换，裁剪得到制作区域的矩形矩阵
            croppedMat = perspectiveTransform(undistortedMat, topLeft, topRight, bottomRight, bottomLeft);
            
            // 保存裁剪后的图像
            String outputPath = "images/cropped_" + System.currentTimeMillis() + ".jpg";
            // The JPEG is written relative to the working directory, with a millisecond timestamp
            // in its name, and it is not deleted after it is sent.
            File dir = new File("images");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The boolean result of imwrite is ignored. If no file was written, the read below
            // throws NoSuchFileException, an IOException, and the client gets the
            // IMAGE.CONVERT.FAILED message.
            org.opencv.imgcodecs.Imgcodecs.imwrite(outputPath, croppedMat);
            logger.info("图像已保存: {}", outputPath);
            
            // 读取图像为字节数组
            byte[] photoBytes = Files.readAllBytes(Paths.get(outputPath));
            
            // 发送二进制图像数据
            sendBinaryResponse(ctx, photoBytes);
            
            // The text confirmation goes out after the binary frame, so a client receives the
            // image before the success message. It is still written when sendBinaryResponse
            // dropped the image on an inactive channel.
            ctx.writeAndFlush(new TextWebSocketFrame(objectMapper.writeValueAsString(
                    ResponseBuilder.success(ResponseBuilder.MessageType.DEVICE_CONTROL_PHOTO_GRAPH, "Photo captured successfully."))));

        } catch (IOException e) {
            // The exception message is passed as an argument to the localized IMAGE.CONVERT.FAILED
            // text, and this branch does not log.
            String localizedMessage = I18nManager.getInstance().getMessage("IMAGE.CONVERT.FAILED", e.getMessage());
            ResponseUtils.sendErrorResponse(ctx, localizedMessage, ResponseBuilder.MessageType.DEVICE_CONTROL_PHOTO_GRAPH);
        } catch (Exception e) {
            logger.error("camera capture failed", e);
            // Parse errors, interrupts and OpenCV failures all arrive here, and the raw exception
            // message is appended to a fixed English prefix.
            ResponseUtils.sendErrorResponse(ctx, "Camera photo capture failed: " + e.getMessage(), ResponseBuilder.MessageType.DEVICE_CONTROL_PHOTO_GRAPH);
        } finally {
            // 释放Mat资源
            if (imageMat != null) {
                // Mat pixel data lives in native memory, so these calls free it at once.
                // undistortImage never returns imageMat itself here, because empty frames were
                // rejected earlier.
                imageMat.release();
            }
            if (undistortedMat != null) {
                undistortedMat.release();
            }
            if (croppedMat != null) {
                croppedMat.release();
            }
            // 停止摄像头
            service.stopCamera();
        }
    }
    
    /**
     * 解析点坐标字符串
     * @param config 格式: "x,y"
     * @param defaultX 默认X坐标
     * @param defaultY 默认Y坐标
     * @return Point对象
     */
    private org.opencv.core.Point parsePoint(String config, double defaultX, double defaultY) {
        // A null or blank setting uses the default point without logging a warning.
        if (config == null || config.trim().isEmpty()) {
            return new org.opencv.core.Point(defaultX, defaultY);
        }
        
        try {
            // Only the first two comma-separated parts are read, so "12,34,56" gives (12,34). A
            // single value throws ArrayIndexOutOfBoundsException and a non-number throws
            // NumberFormatException, and both fall back to the default.
            String[] parts = config.split(",");
            double x = Double.parseDouble(parts[0].trim());
            double y = Double.parseDouble(parts[1].trim());
            return new org.opencv.core.Point(x, y);
        } catch (Exception e) {
            logger.warn("解析坐标失败: {}, 使用默认值 ({}, {})", config, defaultX, defaultY);
            return new org.opencv.core.Point(defaultX, defaultY);
        }
    }
    
    /**
     * 镜头畸变修正
     * 使用提供的k1参数修正图像畸变
     * 
     * @param image 输入图像
     * @param k1 径向畸变系数
     * @return 修正后的图像
     */
    private Mat undistortImage(Mat image, double k1) {
        // For empty input the same instance comes back, not a copy.
        if (image == null || image.empty()) {
            return image;
        }
        
        // 如果 k1 接近 0，直接返回原图副本（无需处理）
        if (Math.abs(k1) < 0.001) {
            // Any |k1| below 0.001 counts as zero. A clone is returned so the caller can release
            // the input and the result separately.
            return image.clone();
        }
        
        double w = image.cols();
        double h = image.rows();
        
        // 相机内参矩阵（假设中心在图像中心）
        Mat cameraMatrix = new Mat(3, 3, org.opencv.core.CvType.CV_64F);
        // The focal length is taken as the image width for both axes, with the principal point at
        // the centre, so 1920x1080 gives fx = fy = 1920, cx = 960 and cy = 540. A point on the
        // right edge then has normalized radius 0.5, and k1 = -0.2 scales it by 1 - 0.2 x 0.25 =
        // 0.95.
        cameraMatrix.put(0, 0, new double[]{w});    // fx
        cameraMatrix.put(0, 1, new double[]{0});    // skew
        cameraMatrix.put(0, 2, new double[]{w/2.0});  // cx
        cameraMatrix.put(1, 0, new double[]{0});
        cameraMatrix.put(1, 1, new double[]{w});    // fy
        cameraMatrix.put(1, 2, new double[]{h/2.0});  // cy
        cameraMatrix.put(2, 0, new double[]{0});
        cameraMatrix.put(2, 1, new double[]{0});    // 第三行第二个元素
        cameraMatrix.put(2, 2, new double[]{1});    // 第三行第三个元素


        // 定义畸变向量 (Distortion Coefficients)
        // 格式为: [k1, k2, p1, p2, k3]
        // 只有 k1 有值，k2, p1, p2, k3 均设为 0
        MatOfDouble distCoeffs = new MatOfDouble(k1, 0.0, 0.0, 0.0, 0.0);

        // Calib3d.undistort keeps the input size and reuses cameraMatrix for the output, so the
        // pixel scale is unchanged.
        Mat undistorted = new Mat();
        Calib3d.undistort(image, undistorted, cameraMatrix, distCoeffs);
        
        // Only the temporaries made here are released; the caller owns both the input image and
        // the returned Mat.
        cameraMatrix.release();
        distCoeffs.release();
        logger.debug("镜头畸变修正完成，k1={}", k1);
        return undistorted;
    }
    
    /**
     * 透视变换 - 根据4个角点裁剪并矫正矩形区域
     * 
     * 计算逻辑步骤：
     * 1. 计算测量尺寸：通过计算上下边和左右边的距离，得到区域宽度 W 和高度 H
     * 2. 计算目标长宽比：30:18
     * 3. 判定比例并计算输出尺寸：以测量的最大像素边长为基准，通过比例反推另一边长度
     * 4. 执行拉伸：通过透视变换将不规则四边形区域"拉伸"回定义的比例矩形
     * 
     * @param image 输入图像（已修正畸变）
     * @param topLeft 左上角坐标
     * @param topRight 右上角坐标
     * @param bottomRight 右下角坐标
     * @param bottomLeft 左下角坐标
     * @return 矫正后的矩形图像
     */
    private Mat perspectiveTransform(Mat image, 
                                     org.opencv.core.Point topLeft,
                                     org.opencv.core.Point topRight,
                                     org.opencv.core.Point bottomRight,
                                     org.opencv.core.Point bottomLeft) {
        // 目标真实尺寸（厘米）
        final double REAL_WIDTH_CM = 30.0;
        final double REAL_HEIGHT_CM = 18.0;
        // Only this ratio, 30/18 = 1.6667, affects the output; the centimetre values are never
        // used as a scale.
        final double TARGET_ASPECT_RATIO = REAL_WIDTH_CM / REAL_HEIGHT_CM;  // 30:18 = 1.6667
        
        // 设置源点（待裁剪的四边形区域）
        // 顺序：左上、右上、右下、左下，与目标点顺序一致
        MatOfPoint2f srcPoints = new MatOfPoint2f(
            topLeft,      // 左上
            topRight,     // 右上
            bottomRight,  // 右下
            bottomLeft    // 左下
        );
        
        // ===== 1. 计算测量尺寸 (像素) =====
        
        // 计算上下边距离（理论上宽度应该一致，取最大值）
        double widthTop = distance(topLeft, topRight);
        double widthBottom = distance(bottomLeft, bottomRight);
        // Taking the longer of the two opposite edges keeps the output at least as wide as the
        // wider edge of the quadrilateral.
        double measuredWidthPix = Math.max(widthTop, widthBottom);
        
        // 计算左右边距离（理论上高度应该一致，取最大值）
        double heightLeft = distance(topLeft, bottomLeft);
        double heightRight = distance(topRight, bottomRight);
        double measuredHeightPix = Math.max(heightLeft, heightRight);
        
        // ===== 2. 计算目标长宽比 =====
        // 30:18 = 5:3 = 1.6667
        
        // ===== 3. 判定比例并计算输出尺寸 =====
        
        // 计算测量图像的长宽比
        double measuredAspectRatio = measuredWidthPix / measuredHeightPix;
        
        // With the default corners, width 1720 and height 880 give a ratio of 1.95, which is above
        // 1.6667. The output is then 1720 x round(1720 / 1.6667) = 1720 x 1032, so the height is
        // stretched beyond the measured 880. A 1000 x 900 quad takes the other branch and gives
        // 1500 x 900.
        int finalWidthPix, finalHeightPix;
        
        // 核心逻辑：判断测量图像应该更"横"还是更"竖"
        if (measuredAspectRatio > TARGET_ASPECT_RATIO) {
            // 测量图像比目标更宽 -> 以宽度为基准
            // 最终宽度 = 测量宽度，最终高度 = 宽度 / (30/18)
            finalWidthPix = (int) Math.round(measuredWidthPix);
            finalHeightPix = (int) Math.round(finalWidthPix / TARGET_ASPECT_RATIO);
        } else {
            // 测量图像比目标更窄/更高 -> 以高度为基准
            // 最终高度 = 测量高度，最终宽度 = 高度 * (30/18)
            finalHeightPix = (int) Math.round(measuredHeightPix);
            finalWidthPix = (int) Math.round(finalHeightPix * TARGET_ASPECT_RATIO);
        }
        
        // 确保尺寸为正数
        finalWidthPix = Math.max(1, finalWidthPix);
        // Together with the line above, this keeps degenerate corners at a size of at least 1 x 1.
        // For example, when all four corners are the same point, the ratio is NaN, the else branch
        // runs, and both sizes round to 0.
        finalHeightPix = Math.max(1, finalHeightPix);
        
        logger.info("透视变换: 输出尺寸 {}x{}, 比例 30:18", finalWidthPix, finalHeightPix);
        
        // ===== 4. 执行拉伸 =====
        // 目标点定义为标准矩形 (0,0 -> 宽,0 -> 宽,高 -> 0,高)
        MatOfPoint2f dstPoints = new MatOfPoint2f(
            new org.opencv.core.Point(0, 0),
            new org.opencv.core.Point(finalWidthPix, 0),
            new org.opencv.core.Point(finalWidthPix, finalHeightPix),
            new org.opencv.core.Point(0, finalHeightPix)
        );
        
        // The source and target points must be in the same order (top-left, top-right,
        // bottom-right, bottom-left), or the warp mirrors or twists the image.
        Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);
        Mat result = new Mat();
        Imgproc.warpPerspective(image, result, perspectiveMatrix,
                              new Size(finalWidthPix, finalHeightPix),
                              Imgproc.INTER_LANCZOS4);
        
        // The transform matrix and point sets are temporaries; only result passes to the caller,
        // who must release it.
        srcPoints.release();
        dstPoints.release();
        perspectiveMatrix.release();
        
        return result;
    }
    
    /**
     * 计算两点间距离
     */
    private double distance(org.opencv.core.Point p1, org.opencv.core.Point p2) {
        // This is the Euclidean distance, so (0,0) to (3,4) gives 5.
        return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }

    /**
     * 对图像进行180度旋转
     *
     * @param image 原始图像
     * @return 旋转180度后的图像
     */
    public Mat rotate180(Mat image) {
        // The input is left unchanged, and the caller owns the new Mat and must release it.
        Mat rotatedImage = new Mat();
        // flipCode为-1表示同时沿水平、垂直轴翻转，结果为180度旋转
        Core.flip(image, rotatedImage, -1);
        return rotatedImage;
    }

    /**
     * 启动进度更新定时任务
     */
    public void startProgressUpdates(ChannelHandlerContext ctx) {
        // 停止已存在的定时器
        stopProgressUpdates(ctx.channel());

        // The first update runs at once (delay 0) and then every 1000 ms. Runs of one task never
        // overlap, so a slow send delays the next run rather than stacking.
        logger.info("Started progress update scheduled task");
        java.util.concurrent.ScheduledFuture<?> timerTask = scheduler.scheduleAtFixedRate(() -> {
            sendProgressUpdate(ctx);
        }, 0, 1000, java.util.concurrent.TimeUnit.MILLISECONDS);

        // The future is stored so that a later start or stop for the same channel can cancel it.
        progressTimers.put(ctx.channel(), timerTask);
    }

    /**
     * 停止进度更新定时任务
     */
    public void stopProgressUpdates(Channel channel) {
        // The entry is removed even if the task has already finished, so the map never holds a
        // finished timer. cancel(true) may interrupt a send that is in progress.
        java.util.concurrent.ScheduledFuture<?> existingTimer = progressTimers.remove(channel);
        if (existingTimer != null && !existingTimer.isDone()) {
            existingTimer.cancel(true);
            logger.info("Stopped progress update scheduled task");
        }
    }

    /**
     * Every exception is caught inside this method, because scheduleAtFixedRate silently stops all
     * future runs of a task that throws.
     */
    private void sendProgressUpdate(ChannelHandlerContext ctx) {
        try {
            // The update is skipped unless the backend is streaming or the socket controller is
            // running, whatever the connection type. The timer keeps firing, and this info line is
            // logged on each idle tick.
            if (ctx == null || !ctx.channel().isActive() || (!backendAPI.isStreaming() && !socketCNCController.isRunning())) {
                logger.info("Skipped progress update: channel inactive or not in sending state");
                return;
            }

            ClientSession session = ClientSessionManager.getSession(ctx.channel());
            // The == 1 comparison unboxes the value, so a null type throws and is only logged.
            // Types other than 1 and 2 send nothing.
            Integer connectionType = session.getConnectionType();
            if(connectionType == 1) {
                // 发送状态更新
                String remainingTime = Utils.formattedMillis(backendAPI.getSendRemainingDuration());
                String spentTime = Utils.formattedMillis(backendAPI.getSendDuration());

                // 检查是否在自动换刀过程中
                String filename;
                long totalRows;
                long completedRows;
                long remainingRows;
                double progress;

                AutoToolChangeContext atcContext = session.getAutoToolChangeContext();
                // During an automatic tool change, the backend's completed-row count for the
                // current run is passed to the context. The context then supplies the total,
                // completed, remaining and progress figures, and the original file name is
                // reported.
                if (session.isAutoToolChangeInProgress() && atcContext != null) {
                    // 使用换刀上下文计算进度
                    filename = atcContext.getOriginalFilename();
                    long currentPhaseCompleted = backendAPI.getNumCompletedRows();
                    totalRows = atcContext.getTotalRows();
                    completedRows = atcContext.getCompletedRows(currentPhaseCompleted);
                    remainingRows = atcContext.getRemainingRows(currentPhaseCompleted);
                    progress = atcContext.getProgress(currentPhaseCompleted);
                } else {
                    // 正常雕刻进度
                    filename = backendAPI.filename();
                    totalRows = backendAPI.getNumRows();
                    completedRows = backendAPI.getNumCompletedRows();
                    remainingRows = backendAPI.getNumRemainingRows();
                    progress = backendAPI.progress();
                }

                ClientSession clientSession = ClientSessionManager.getSession(ctx.channel());
                if (clientSession != null && clientSession.getUserId() != null) {}

                FileSentStateResponse response = new FileSentStateResponse(filename, totalRows,
                        completedRows, remainingRows, remainingTime, spentTime);
                response.setProgress(progress);
                sendCarveProgressUpdate(ctx, response, connectionType);
            } else if(connectionType == 2) {
                // 以太网雕刻进度
                String filename = socketCNCController.getFilename();
                // For connection type 2, every figure, including both durations, comes from
                // socketCNCController rather than backendAPI.
                long totalRows = socketCNCController.getNumRows();
                long completedRows = socketCNCController.getNumCompletedRows();
                long remainingRows = socketCNCController.getNumRemainingRows();
                double progress = socketCNCController.progress();
                String remainingTime = Utils.formattedMillis(socketCNCController.getSendRemainingDuration());
                String spentTime = Utils.formattedMillis(socketCNCController.getSendDuration());

                ClientSession clientSession = ClientSessionManager.getSession(ctx.channel());
                if (clientSession != null && clientSession.getUserId() != null) {}

                FileSentStateResponse response = new FileSentStateResponse(filename, totalRows,
                        completedRows, remainingRows, remainingTime, spentTime);
                response.setProgress(progress);
                sendCarveProgressUpdate(ctx, response, connectionType);
            }

        } catch (Exception e) {
            logger.error("Failed to send progress update", e);
        }
    }

    private void sendCarveProgressUpdate(ChannelHandlerContext ctx,
            FileSentStateResponse response, Integer connectionType) throws Exception {
        // The payload is rebuilt on every tick, with message type CARVE_PROGRESS and code 23340001
        // wrapping the response.
        String payload = objectMapper.writeValueAsString(ResponseBuilder.progress(
                ResponseBuilder.MessageType.CARVE_PROGRESS.name(), DriverMessageCode.CODE_23340001, response
        ));

        // The write goes through ctx.channel(), so it passes through the whole pipeline. The
        // listener only logs, so a failed write leaves the timer running.
        ctx.channel().writeAndFlush(new TextWebSocketFrame(payload)).addListener(future -> {
            if (future.isSuccess()) {
                logger.debug(
                        "Carve progress sent: type={}, code={}, connectionType={}, file={}, progress={}, sent={}, total={}, remaining={}, spentTime={}, remainingTime={}",
                        ResponseBuilder.MessageType.CARVE_PROGRESS.name(),
                        DriverMessageCode.CODE_23340001.value(),
                        connectionType,
                        response.getName(),
                        response.getProgress(),
                        response.getSent(),
                        response.getTotal(),
                        response.getRemaining(),
                        response.getSpentTime(),
                        response.getRemainingTime());
            } else {
                // The message has two placeholders and three arguments, so SLF4J treats the
                // trailing cause as the exception and logs its stack trace.
                logger.warn("Failed to send carve progress update: file={}, progress={}",
                        response.getName(),
                        response.getProgress(),
                        future.cause());
            }
        });
    }

    /**
     * 发送二进制响应 - 用于发送图像等二进制数据
     */
    private void sendBinaryResponse(ChannelHandlerContext ctx, byte[] data) {
        // The image is dropped with only a warning, and the caller still sends its text success
        // frame afterwards.
        if (ctx == null || !ctx.channel().isActive()) {
            logger.warn("WebSocket channel inactive or context is null");
            return;
        }

        // wrappedBuffer shares the byte array without copying it, and Netty releases the frame's
        // buffer once the write completes.
        ByteBuf buffer = Unpooled.wrappedBuffer(data);
        ctx.channel().writeAndFlush(new BinaryWebSocketFrame(buffer));
    }
}
