/*
 * Wraps a webcam and the OpenCV ArUco detector to capture frames, find square markers in them,
 * and, when exactly four are found, warp the region they frame into an upright rectangle. The
 * usual call order is scanAvailableCameras or findCameraByName, then startCamera, then
 * captureFrame, then detectMarkers, with stopCamera at the end. The open camera and its recorded
 * resolution live in instance fields that startCamera, stopCamera, captureImage, isCameraOpen and
 * getCurrentResolution all read or reset. The detector is rebuilt by setDictionary and is used
 * only inside detectMarkers. Captured images go through a JPEG round trip to become BGR Mats, and
 * results can be written as timestamped JPEG files.
 */
package com.lanverio.driver.websocket.service;

import com.github.eduramiba.webcamcapture.drivers.NativeDriver;
import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import nu.pattern.OpenCV;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.ArucoDetector;
import org.opencv.objdetect.DetectorParameters;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aruco二维码识别服务
 * 支持Mac和Windows平台
 */
public class ArucoMarkerService {

    private static final Logger logger = LoggerFactory.getLogger(ArucoMarkerService.class);
    private static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");

    static {
        // The native OpenCV library must be loaded before any Mat or detector is created, so it is
        // done once when the class is initialized. A failure is only logged and the class still
        // loads.
        try {
            // 本地加载 OpenCV 库
            OpenCV.loadLocally();
            logger.info("ArucoMarkerService: OpenCV库加载成功，版本: {}", Core.VERSION);
        } catch (Exception e) {
            logger.error("ArucoMarkerService: OpenCV库加载失败", e);
        }

        // ⭐⭐⭐ Mac 系统：设置为 NativeDriver
        if (IS_MAC) {
            // The driver is set in the static initializer, before any call in this class that
            // discovers webcams. On other systems the library's default driver stays in place.
            try {
                Webcam.setDriver(new NativeDriver());
                logger.info("ArucoMarkerService: Mac 系统，已设置 NativeDriver");
            } catch (Exception e) {
                logger.warn("ArucoMarkerService: 设置 NativeDriver 失败: {}", e.getMessage());
            }
        }
    }

    /**
     * The three detector fields move together: setDictionary replaces the dictionary and builds a
     * new detector from it and the shared parameters object.
     */
    private Dictionary dictionary;
    private DetectorParameters parameters;
    private ArucoDetector detector;

    /**
     * The camera opened by startCamera, or null after stopCamera. The width and height are the
     * actual size read right after opening and are not refreshed later.
     */
    private Webcam currentWebcam;
    private int currentWidth;
    private int currentHeight;

    /**
     * 摄像头设备信息
     */
    public static class WebcamDevice {
        /**
         * Holds a name and size list taken once at scan time, so they can differ from what the
         * Webcam reports later.
         */
        private Webcam webcam;
        private String name;
        private Dimension[] supportedSizes;

        public WebcamDevice(Webcam webcam, String name, Dimension[] supportedSizes) {
            this.webcam = webcam;
            this.name = name;
            this.supportedSizes = supportedSizes;
        }

        public Webcam getWebcam() { return webcam; }
        public String getName() { return name; }
        public Dimension[] getSupportedSizes() { return supportedSizes; }

        /**
         * Returning only the name means any display that renders a device with toString shows the
         * camera name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * 检测结果
     */
    public static class DetectionResult {
        private Mat processedImage;           // 带识别框的完整图像
        private Mat croppedImage;             // 裁剪后的图像
        private List<MarkerInfo> detectedMarkers;  // 检测到的标记信息
        private String resultImagePath;        // 结果图片路径
        private String croppedImagePath;      // 裁剪图片路径

        /**
         * The marker list starts empty rather than null, so callers can iterate it even when
         * nothing was detected. The image and path fields stay null unless detectMarkers sets
         * them, and the Mats are left for the caller to release.
         */
        public DetectionResult() {
            this.detectedMarkers = new ArrayList<>();
        }

        public Mat getProcessedImage() { return processedImage; }
        public void setProcessedImage(Mat processedImage) { this.processedImage = processedImage; }
        public Mat getCroppedImage() { return croppedImage; }
        public void setCroppedImage(Mat croppedImage) { this.croppedImage = croppedImage; }
        public List<MarkerInfo> getDetectedMarkers() { return detectedMarkers; }
        public void setDetectedMarkers(List<MarkerInfo> detectedMarkers) { this.detectedMarkers = detectedMarkers; }
        public String getResultImagePath() { return resultImagePath; }
        public void setResultImagePath(String resultImagePath) { this.resultImagePath = resultImagePath; }
        public String getCroppedImagePath() { return croppedImagePath; }
        public void setCroppedImagePath(String croppedImagePath) { this.croppedImagePath = croppedImagePath; }
    }

    /**
     * 标记信息
     */
    public static class MarkerInfo {
        private int id;
        private Point[] corners;      // 4个角点
        private Point center;          // 中心点

        public MarkerInfo(int id, Point[] corners) {
            this.id = id;
            this.corners = corners;
            // The center is the plain mean of the corners and divides by 4, so it relies on
            // exactly four points. For example, corners (0,0), (10,0), (10,10) and (0,10) give
            // (5,5).
            double sumX = 0, sumY = 0;
            for (Point p : corners) {
                sumX += p.x;
                sumY += p.y;
            }
            this.center = new Point(sumX / 4.0, sumY / 4.0);
        }

        public int getId() { return id; }
        public Point[] getCorners() { return corners; }
        public Point getCenter() { return center; }
    }

    /**
     * Parameters are created first because setDictionary passes them into the new detector. The
     * default dictionary is the 6x6, 250-marker set.
     */
    public ArucoMarkerService() {
        this.parameters = new DetectorParameters();
        setDictionary(Objdetect.DICT_6X6_250);
    }

    /**
     * 设置字典类型
     */
    public void setDictionary(int dictionaryId) {
        // Each call replaces the detector, so a change of dictionary takes effect on the next
        // detectMarkers call. The id should be one of the keys from getAvailableDictionaries.
        this.dictionary = Objdetect.getPredefinedDictionary(dictionaryId);
        this.detector = new ArucoDetector(dictionary, parameters);
    }

    /**
     * 可用的预定义字典（ID -> 名称）
     */
    public static Map<Integer, String> getAvailableDictionaries() {
        // A new LinkedHashMap is built on each call, and its insertion order keeps the list in the
        // same order every time, from the 4x4 sets up to the original ArUco set.
        Map<Integer, String> dictionaries = new LinkedHashMap<>();
        dictionaries.put(Objdetect.DICT_4X4_50, "DICT_4X4_50");
        dictionaries.put(Objdetect.DICT_4X4_100, "DICT_4X4_100");
        dictionaries.put(Objdetect.DICT_4X4_250, "DICT_4X4_250");
        dictionaries.put(Objdetect.DICT_4X4_1000, "DICT_4X4_1000");
        dictionaries.put(Objdetect.DICT_5X5_50, "DICT_5X5_50");
        dictionaries.put(Objdetect.DICT_5X5_100, "DICT_5X5_100");
        dictionaries.put(Objdetect.DICT_5X5_250, "DICT_5X5_250");
        dictionaries.put(Objdetect.DICT_5X5_1000, "DICT_5X5_1000");
        dictionaries.put(Objdetect.DICT_6X6_50, "DICT_6X6_50");
        dictionaries.put(Objdetect.DICT_6X6_100, "DICT_6X6_100");
        dictionaries.put(Objdetect.DICT_6X6_250, "DICT_6X6_250");
        dictionaries.put(Objdetect.DICT_6X6_1000, "DICT_6X6_1000");
        dictionaries.put(Objdetect.DICT_7X7_50, "DICT_7X7_50");
        dictionaries.put(Objdetect.DICT_7X7_100, "DICT_7X7_100");
        dictionaries.put(Objdetect.DICT_7X7_250, "DICT_7X7_250");
        dictionaries.put(Objdetect.DICT_7X7_1000, "DICT_7X7_1000");
        dictionaries.put(Objdetect.DICT_ARUCO_ORIGINAL, "DICT_ARUCO_ORIGINAL");
        return dictionaries;
    }

    /**
     * 扫描可用的摄像头
     */
    public List<WebcamDevice> scanAvailableCameras() {
        List<WebcamDevice> availableWebcams = new ArrayList<>();
        // Discovery runs again on every call, and each device records the sizes the camera reports
        // at that moment.
        List<Webcam> webcams = Webcam.getWebcams();
        for (Webcam webcam : webcams) {
            String name = webcam.getName();
            Dimension[] sizes = webcam.getViewSizes();
            availableWebcams.add(new WebcamDevice(webcam, name, sizes));
            logger.info("发现摄像头: {}", name);
        }
        logger.info("扫描到 {} 个摄像头", availableWebcams.size());
        return availableWebcams;
    }

    /**
     * 启动摄像头（带分辨率验证）
     */
    public boolean startCamera(WebcamDevice webcamDevice, Dimension preferredSize) {
        // A null device or a device with no Webcam returns false at once, and the currently open
        // camera stays untouched.
        if (webcamDevice == null || webcamDevice.getWebcam() == null) {
            logger.error("ArucoMarker: 摄像头设备为空");
            return false;
        }

        try {
            // Any camera already open is closed first, so at most one camera is held.
            // currentWebcam is then set before opening, so after a failed open it points at a
            // camera that is not open and isCameraOpen returns false.
            stopCamera();
            currentWebcam = webcamDevice.getWebcam();
            logger.info("ArucoMarker: 准备打开摄像头: {}", currentWebcam.getName());

            // 1. 先查询摄像头支持的分辨率
            Dimension[] supportedSizes = currentWebcam.getViewSizes();
            logger.info("ArucoMarker: 摄像头支持的分辨率: ");
            for (Dimension size : supportedSizes) {
                logger.info("  - {}x{}", size.width, size.height);
            }

            // 2. 设置目标分辨率（默认 1920x1080）
            Dimension targetSize = preferredSize;
            // With no preferred size, the target is 1920x1080 on both platforms.
            if (targetSize == null) {
                targetSize = new Dimension(1920, 1080);
            }

            // 3. Mac 适配：从支持的分辨率中选择
            if (IS_MAC) {
                // On Mac only a size from the camera's own list is requested. The choice is made
                // by findBestResolution against the target.
                Dimension bestSize = findBestResolution(supportedSizes, targetSize);
                currentWebcam.setViewSize(bestSize);
                logger.info("ArucoMarker: Mac 使用分辨率 {}x{}", bestSize.width, bestSize.height);
            }
            // 4. 其他平台：先设置 setCustomViewSizes，再设置视图尺寸
            else {
                // 先设置自定义尺寸
                currentWebcam.setCustomViewSizes(targetSize);

                // 再设置视图尺寸
                currentWebcam.setViewSize(targetSize);

                // Elsewhere the target is first registered as a custom size so that setViewSize
                // will accept it even when the camera does not list it. The driver may still
                // deliver another size, which step 7 checks.
                logger.info("ArucoMarker: Windows 请求分辨率 {}x{}", targetSize.width, targetSize.height);
            }

            // 5. 打开摄像头
            if (!currentWebcam.isOpen()) {
                // The open step is skipped when the Webcam is already open, so the view size set
                // above applies only to a camera that opens here.
                boolean opened = currentWebcam.open();
                if (!opened) {
                    logger.error("ArucoMarker: 无法打开摄像头: {}", currentWebcam.getName());
                    return false;
                }
            }

            // 6. 检查实际打开的分辨率
            Dimension actualSize = currentWebcam.getViewSize();
            // The size is read after opening because only then does it show what the driver
            // actually delivers. getCurrentResolution later returns these two values.
            currentWidth = actualSize.width;
            currentHeight = actualSize.height;

            logger.info("ArucoMarker: ✅ 摄像头已启动: {}, 实际分辨率: {}x{}",
                    currentWebcam.getName(), currentWidth, currentHeight);

            // 7. 验证是否符合预期
            if (actualSize.width != targetSize.width || actualSize.height != targetSize.height) {
                // A mismatch is only logged and the method still returns true. For example, a
                // request for 1920x1080 that opens at 1280x720 succeeds with the smaller size.
                logger.warn("ArucoMarker: ⚠️ 实际分辨率与请求不一致！请求: {}x{}, 实际: {}x{}",
                        targetSize.width, targetSize.height, actualSize.width, actualSize.height);
            }

            return true;
        } catch (Exception e) {
            logger.error("ArucoMarker: 启动摄像头失败", e);
            return false;
        }
    }

    /**
     * 查找最佳分辨率（支持指定分辨率）
     */
    private Dimension findBestResolution(Dimension[] supportedSizes, Dimension preferredSize) {
        // With no size list there is nothing to choose from, and the fixed 640x480 is returned.
        if (supportedSizes == null || supportedSizes.length == 0) {
            return new Dimension(640, 480);
        }

        // 如果有指定分辨率，优先找完全匹配的
        if (preferredSize != null) {
            // An exact width and height match wins first. Otherwise the smallest size at least as
            // large in both dimensions is chosen, scored by the sum of the width and height
            // excess.
            for (Dimension size : supportedSizes) {
                if (size.width == preferredSize.width && size.height == preferredSize.height) {
                    return size;
                }
            }
            // 找最接近的（大于等于指定分辨率）
            Dimension bestMatch = null;
            int minDiff = Integer.MAX_VALUE;
            for (Dimension size : supportedSizes) {
                if (size.width >= preferredSize.width && size.height >= preferredSize.height) {
                    // For example, with sizes 640x480, 1280x720, 1920x1080 and 2560x1440 and a
                    // target of 1600x900, 1920x1080 scores 500 and 2560x1440 scores 1500, so
                    // 1920x1080 is chosen. On equal scores the earlier size is kept because the
                    // test is strict.
                    int diff = (size.width - preferredSize.width) + (size.height - preferredSize.height);
                    if (diff < minDiff) {
                        minDiff = diff;
                        bestMatch = size;
                    }
                }
            }
            if (bestMatch != null) return bestMatch;
        }

        // 没有指定或没有合适的，返回最大的分辨率
        Dimension maxSize = supportedSizes[0];
        // Reached when the preferred size is null or every size is smaller than it. The largest
        // area wins. For example, a target of 3840x2160 against the list above falls back to
        // 2560x1440.
        for (Dimension size : supportedSizes) {
            if (size.width * size.height > maxSize.width * maxSize.height) {
                maxSize = size;
            }
        }
        return maxSize;
    }

    /**
     * 停止摄像头
     */
    public void stopCamera() {
        if (currentWebcam != null) {
            try {
                if (currentWebcam.isOpen()) {
                    currentWebcam.close();
                    logger.info("ArucoMarker: 摄像头已关闭");
                }
            } catch (Exception e) {
                logger.warn("关闭摄像头失败", e);
            }
            // The reference is cleared even when close threw, so a later startCamera does not try
            // to close the same camera again.
            currentWebcam = null;
        }
    }

    /**
     * 捕获图像（返回BufferedImage，稍后转换为Mat）
     */
    public BufferedImage captureImage() {
        // Returns null when no camera is open, so callers must check for null before converting.
        if (currentWebcam == null || !currentWebcam.isOpen()) {
            return null;
        }
        return currentWebcam.getImage();
    }

    /**
     * 捕获图像并转换为Mat
     */
    public Mat captureFrame() {
        // Returns null both when no frame is available and when conversion fails, so the two cases
        // look the same to callers.
        BufferedImage bufferedImage = captureImage();
        if (bufferedImage != null) {
            try {
                return bufferedImageToMat(bufferedImage);
            } catch (IOException e) {
                logger.error("ArucoMarker: BufferedImage转Mat失败", e);
                return null;
            }
        }
        return null;
    }

    /**
     * 保存图像到缓存目录
     */
    public String saveImage(Mat image, BufferedImage bufferedImage, String cacheDir, String prefix) {
        try {
            // The directory is created on demand, including any missing parent directories.
            File dir = new File(cacheDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // The name has one-second resolution, for example prefix_20240101_120000.jpg in form.
            // detectMarkers uses two different prefixes, so its cropped and detected images from
            // one call do not share a name.
            String fileName = cacheDir + "/" + prefix + "_" + sdf.format(new Date()) + ".jpg";

            // A non-empty Mat takes priority and is written by OpenCV. The BufferedImage is
            // written through ImageIO only when no usable Mat is given.
            if (image != null && !image.empty()) {
                Imgcodecs.imwrite(fileName, image);
            } else if (bufferedImage != null) {
                File outputFile = new File(fileName);
                ImageIO.write(bufferedImage, "jpg", outputFile);
            }

            return fileName;
        } catch (Exception e) {
            logger.error("保存图像失败", e);
            return null;
        }
    }

    /**
     * 检测Aruco标记并裁剪图像
     *
     * @param image       输入图像
     * @param cacheDir    缓存目录（保存结果图）
     * @return 检测结果
     */
    public DetectionResult detectMarkers(Mat image, String cacheDir) {
        DetectionResult result = new DetectionResult();

        // A null or empty image returns a result with an empty marker list, null images and no
        // files written.
        if (image == null || image.empty()) {
            return result;
        }

        Mat gray = new Mat();
        // The conversion expects a three-channel BGR image, which is what captureFrame produces
        // through the OpenCV JPEG decoder.
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);

        List<Mat> corners = new ArrayList<>();
        Mat ids = new Mat();
        detector.detectMarkers(gray, corners, ids);

        // Markers are drawn on a copy so the caller's input stays unchanged, and
        // cropImageByMarkers later warps the undrawn original.
        Mat resultImage = image.clone();

        // OpenCV returns one id row per marker, and the corners list holds one entry per id in the
        // same order.
        if (!ids.empty()) {
            Objdetect.drawDetectedMarkers(resultImage, corners, ids);

            List<MarkerInfo> markers = new ArrayList<>();

            // 遍历每个标记
            for (int i = 0; i < ids.rows(); i++) {
                // Each id is read as a double from row i, column 0, and then narrowed to int.
                int id = (int) ids.get(i, 0)[0];

                Mat cornerMat = corners.get(i);
                // Only corner Mats of one row and four two-float points are converted, so
                // detectedMarkers can hold fewer entries than ids has rows.
                if (cornerMat != null && cornerMat.rows() == 1 && cornerMat.cols() == 4) {
                    float[] cornersArray = new float[8];
                    cornerMat.get(0, 0, cornersArray);

                    Point[] cornerPoints = new Point[4];
                    for (int j = 0; j < 4; j++) {
                        cornerPoints[j] = new Point(cornersArray[j * 2], cornersArray[j * 2 + 1]);
                    }

                    markers.add(new MarkerInfo(id, cornerPoints));
                }
            }

            result.setDetectedMarkers(markers);

            // 检测到四个标记时按标记裁剪
            if (ids.rows() == 4) {
                // The crop runs only when exactly four markers are found, whatever their ids, so
                // two copies of one id still trigger it. The last argument is the outward offset
                // in pixels applied to each marker center.
                Mat cropped = cropImageByMarkers(image, corners, 38.2857142858);
                // 亮度调整
                Mat adjusted = new Mat();
                double alpha = 0.6;
                double beta = 100;
                // convertTo computes value times 0.6 plus 100 for each channel and clamps to 0 to
                // 255. For example, 0 becomes 100, 200 becomes 220 and 255 becomes 253, which
                // raises dark areas and compresses contrast.
                cropped.convertTo(adjusted, -1, alpha, beta);
                result.setCroppedImage(adjusted);

                if (cacheDir != null) {
                    String croppedPath = saveImage(adjusted, null, cacheDir, "cropped");
                    result.setCroppedImagePath(croppedPath);
                }

                // Only the unadjusted warp is released here; the adjusted Mat is owned by the
                // result.
                cropped.release();
            }
        }

        result.setProcessedImage(resultImage);
        gray.release();

        // The annotated image is saved whenever a directory is given, even when no marker was
        // found.
        if (cacheDir != null) {
            String resultPath = saveImage(resultImage, null, cacheDir, "detected");
            result.setResultImagePath(resultPath);
        }

        return result;
    }

    /**
     * BufferedImage转Mat
     */
    public Mat bufferedImageToMat(BufferedImage bufferedImage) throws IOException {
        // The image is encoded as JPEG and decoded by OpenCV, which yields BGR channel order at
        // the cost of one lossy compression.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "jpg", byteArrayOutputStream);
        byteArrayOutputStream.flush();

        MatOfByte matOfByte = new MatOfByte(byteArrayOutputStream.toByteArray());
        return Imgcodecs.imdecode(matOfByte, Imgcodecs.IMREAD_UNCHANGED);
    }

    public BufferedImage matToBufferedImage(Mat mat) {
        if (mat == null || mat.empty()) {
            return null;
        }
        // Three channels map to TYPE_3BYTE_BGR, whose byte layout matches OpenCV's BGR order, so
        // the bytes copy over unchanged. Channel counts other than 1, 3 or 4 throw.
        int type = BufferedImage.TYPE_3BYTE_BGR;
        if (mat.channels() == 1) {
            type = BufferedImage.TYPE_BYTE_GRAY;
        } else if (mat.channels() == 4) {
            type = BufferedImage.TYPE_4BYTE_ABGR;
        } else if (mat.channels() != 3) {
            throw new IllegalArgumentException("不支持的通道数: " + mat.channels());
        }
        int width = mat.cols();
        int height = mat.rows();
        BufferedImage bufferedImage = new BufferedImage(width, height, type);
        // The copy writes straight into the image's backing byte array, so it relies on one byte
        // per channel in the Mat.
        DataBufferByte dataBuffer = (DataBufferByte) bufferedImage.getRaster().getDataBuffer();
        byte[] targetPixels = dataBuffer.getData();
        if (mat.isContinuous()) {
            mat.get(0, 0, targetPixels);
        } else {
            // When rows are not stored back to back, each row is copied at its own offset. For
            // example, a width of 640 with 3 channels gives 1920 bytes per row, so row 2 starts at
            // byte 3840.
            int rowLength = mat.channels() * width;
            byte[] rowData = new byte[rowLength];
            for (int i = 0; i < height; i++) {
                mat.get(i, 0, rowData);
                System.arraycopy(rowData, 0, targetPixels, i * rowLength, rowLength);
            }
        }
        return bufferedImage;
    }

    /**
     * 根据四个标记裁剪图像为透视矫正的矩形
     * 先按 y 值将四个标记中心分为上下两组，再按 x 值区分左右；
     * 每个中心点沿对应的外侧方向扩展 e 像素得到四个外层点，
     * 然后计算透视变换并裁剪图像。
     *
     * @param image 原始图像
     * @param corners 检测到的四个标记角点列表
     * @param e 角扩展的像素值
     * @return 裁剪后的图像 Mat
     */
    private Mat cropImageByMarkers(Mat image, List<Mat> corners, double e) {
        // The output height is always the width divided by this ratio, whatever the vertical
        // spread of the markers. For example, a width of 600 gives a height of 360.
        double aspectRatio = 1.6666666666666667; // 宽高比

        // 计算每个标记的中心点
        Point[] centers = new Point[4];
        // Only the first four corner entries are read, which is why the caller runs this only when
        // four markers are detected.
        for (int i = 0; i < 4; i++) {
            centers[i] = getMarkerCenter(corners.get(i));
        }

        // 按 y 值排序，确定上下
        Arrays.sort(centers, (p1, p2) -> Double.compare(p1.y, p2.y));
        // The two smallest y values form the top pair and the other two the bottom pair. Each pair
        // is then ordered by x, so a marker layout rotated by about 45 degrees can be split into
        // the wrong pairs.
        Point[] topMarkers = Arrays.copyOfRange(centers, 0, 2);
        Point[] bottomMarkers = Arrays.copyOfRange(centers, 2, 4);

        // 按 x 值排序，确定左右
        Arrays.sort(topMarkers, (p1, p2) -> Double.compare(p1.x, p2.x));
        Arrays.sort(bottomMarkers, (p1, p2) -> Double.compare(p1.x, p2.x));
        Point topLeftMarker = topMarkers[0];
        Point topRightMarker = topMarkers[1];
        Point bottomLeftMarker = bottomMarkers[0];
        Point bottomRightMarker = bottomMarkers[1];

        // 对于上边距的点 (top-left 和 top-right)，y 较小，扩展使 y 变小 (向上)
        // x 减小 e 使 left
        // x 增大 e 使 right
        Point topLeft = getOuterPoint(topLeftMarker, e, -1, -1);
        Point topRight = getOuterPoint(topRightMarker, e, 1, -1);

        // 对于下边距的点 (bottom-left 和 bottom-right)，y 较大，扩展使 y 变大 (向下)
        // x 减小 e 使 left
        // x 增大 e 使 right
        Point bottomLeft = getOuterPoint(bottomLeftMarker, e, -1, 1);
        Point bottomRight = getOuterPoint(bottomRightMarker, e, 1, 1);

        // 计算宽度和高度
        double widthTop = Math.sqrt(Math.pow(topRight.x - topLeft.x, 2) + Math.pow(topRight.y - topLeft.y, 2));
        double widthBottom = Math.sqrt(Math.pow(bottomRight.x - bottomLeft.x, 2) + Math.pow(bottomRight.y - bottomLeft.y, 2));
        double finalWidth = Math.max(widthTop, widthBottom);
        double finalHeight = finalWidth / aspectRatio;
        // Both sizes are truncated toward zero. In that example this gives 600 by 360, so the
        // destination corners are (0,0), (599,0), (599,359) and (0,359).
        int resultWidth = (int) finalWidth;
        int resultHeight = (int) finalHeight;

        // 源点
        MatOfPoint2f srcPoints = new MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft);

        // 目标点
        MatOfPoint2f dstPoints = new MatOfPoint2f(
            new Point(0, 0),
            new Point(resultWidth - 1, 0),
            new Point(resultWidth - 1, resultHeight - 1),
            new Point(0, resultHeight - 1)
        );

        // 计算透视变换矩阵
        Mat perspectiveTransform = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);

        // 应用变换
        Mat cropped = new Mat(resultHeight, resultWidth, image.type());
        // The source points are listed top-left, top-right, bottom-right, bottom-left, the same
        // order as the destination points. If the two orders differ, the warp mirrors or twists
        // the output.
        Imgproc.warpPerspective(image, cropped, perspectiveTransform, new Size(resultWidth, resultHeight));

        // 清理
        perspectiveTransform.release();

        return cropped;
    }

    /**
     * 获取标记角点的中心点
     */
    private Point getMarkerCenter(Mat corners) {
        // Reads the four corners as float pairs from the first row and averages them, the same
        // arithmetic MarkerInfo uses. No shape check is made here.
        float[] pts = new float[8];
        corners.get(0, 0, pts);
        double cx = 0, cy = 0;
        for (int j = 0; j < 4; j++) {
            cx += pts[j * 2];
            cy += pts[j * 2 + 1];
        }
        return new Point(cx / 4, cy / 4);
    }

    /**
     * 计算外层点，通过从中心点沿方向扩展距离 e
     * @param center 中心点
     * @param e 像素距离
     * @param dx x方向 (-1 向左, 1 向右)
     * @param dy y方向 (-1 向上, 1 向下)
     * @return 外层点
     */
    private Point getOuterPoint(Point center, double e, int dx, int dy) {
        // dx and dy are expected to be -1 or 1, so the point moves exactly e pixels along each
        // axis. For example, (100,100) with e of 40 and dx 1, dy 1 gives (140,140).
        double outerX = center.x + dx * e;
        double outerY = center.y + dy * e;
        return new Point(outerX, outerY);
    }

    /**
     * 检查摄像头是否打开
     */
    public boolean isCameraOpen() {
        // False both when no camera was started and when a started camera failed to open or was
        // closed.
        return currentWebcam != null && currentWebcam.isOpen();
    }

    /**
     * 获取当前摄像头分辨率
     */
    public Dimension getCurrentResolution() {
        // Returns the size recorded at startCamera, or null when no camera is open.
        if (currentWebcam != null && currentWebcam.isOpen()) {
            // 使用启动时记录的尺寸，而不是每次都调用 getViewSize()
            return new Dimension(currentWidth, currentHeight);
        }
        return null;
    }

    /**
     * 按摄像头名称查找指定摄像头
     *
     * @param cameraName 摄像头名称（支持模糊匹配，包含关键字即可）
     * @return 找到的 WebcamDevice，如果未找到或名称为空则返回 null
     */
    public WebcamDevice findCameraByName(String cameraName) {
        // A null or blank name returns null, and the caller then falls back to a default camera.
        if (cameraName == null || cameraName.trim().isEmpty()) {
            logger.info("摄像头名称为空，将使用默认摄像头");
            return null;
        }

        // 获取所有可用摄像头
        List<WebcamDevice> availableCameras = scanAvailableCameras();
        // Blanks are trimmed only for the emptiness test. The search text keeps any leading or
        // trailing spaces and must match them.
        String searchName = cameraName.toLowerCase();

        // 模糊匹配：名称包含关键字即可
        for (WebcamDevice camera : availableCameras) {
            // The match ignores case and needs only a substring. The first camera in discovery
            // order that matches wins, so a short keyword can match an unintended device.
            if (camera.getName().toLowerCase().contains(searchName)) {
                logger.info("🎯 按名称匹配成功，锁定摄像头: {}", camera.getName());
                return camera;
            }
        }

        logger.warn("⚠️ 未找到包含关键字 '{}' 的摄像头", cameraName);
        return null;
    }

    /**
     * 径向畸变修正
     * @param image 原始图像
     * @param k1 径向畸变系数
     * @return 矫正后的图像
     */
    public Mat undistortImage(Mat image, double k1) {
        // Null or empty input is returned as is and is not copied.
        if (image == null || image.empty()) {
            return image;
        }

        // 如果畸变系数接近0，直接返回副本
        if (Math.abs(k1) < 0.001) {
            // Below 0.001 in magnitude the image is copied, not corrected, so the caller still
            // receives its own Mat to release.
            return image.clone();
        }

        // 获取图像尺寸
        double w = image.cols();
        double h = image.rows();

        // 相机内参矩阵 (fx = fy = w, u = width/2, v = height/2)
        Mat K = new Mat(3, 3, CvType.CV_64F);
        // The focal length in both axes is set to the image width, and the principal point to the
        // image center. For example, a 1920x1080 image gives fx = fy = 1920, cx = 960 and cy =
        // 540.
        K.put(0, 0, w);
        K.put(0, 1, 0);
        K.put(0, 2, w / 2.0);
        K.put(1, 0, 0);
        K.put(1, 1, w);
        K.put(1, 2, h / 2.0);
        K.put(2, 0, 0);
        K.put(2, 1, 0);
        K.put(2, 2, 1);

        // 畸变系数向量 (只使用 k1，其他设为0)
        MatOfDouble distCoeffs = new MatOfDouble(k1, 0, 0, 0, 0);

        // 执行畸变修正
        Mat undistorted = new Mat();
        // The five coefficients follow the OpenCV order k1, k2, p1, p2, k3, so only the first
        // radial term takes effect. The output has the same size and type as the input.
        Calib3d.undistort(image, undistorted, K, distCoeffs);

        K.release();
        distCoeffs.release();

        logger.debug("镜头畸变修正完成，k1={}", k1);
        return undistorted;
    }

}
