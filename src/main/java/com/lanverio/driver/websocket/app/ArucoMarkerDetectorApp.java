/*
 * Runs a Swing window that opens a webcam through OpenCV, shows a live preview, freezes a still on
 * demand and finds ArUco markers in it. A background scan probes camera indices and fills the
 * camera combo box. Starting the camera spawns a preview thread that shares the VideoCapture with
 * the event thread under captureLock. Capturing stores a cloned frame in currentImage, which
 * detection later reads, draws on and saves. When exactly four markers are found, their centers
 * define a quadrilateral that is warped into a 5:3 rectangle, brightened and shown.
 */
package com.lanverio.driver.websocket.app;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import nu.pattern.OpenCV;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.ArucoDetector;
import org.opencv.objdetect.DetectorParameters;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

public class ArucoMarkerDetectorApp extends JFrame {

    static {
        // 加载OpenCV库
        try {
            // Runs once when the class is initialized, before any constructor; a load failure is
            // only printed, so construction still proceeds.
            OpenCV.loadLocally();
            System.out.println("ArucoMarkerDetectorApp: OpenCV库加载成功，版本: " + Core.VERSION);
        } catch (Exception e) {
            System.err.println("ArucoMarkerDetectorApp: OpenCV库加载失败");
            e.printStackTrace();
        }
    }

    private static final long serialVersionUID = 1L;
    /**
     * The dictionary and detector are replaced together by updateDictionary whenever the
     * dictionary selection changes, while the parameters object is made once and reused.
     */
    private Dictionary dictionary;
    private DetectorParameters parameters;
    private ArucoDetector detector;
    /**
     * Read by the preview loop on every pass; clearing it ends that loop at its next check, and
     * the start button uses it to choose between start and stop.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set when a still is captured and cleared only when the camera is started again; queued
     * preview repaints check it so they cannot overwrite the captured still.
     */
    private final AtomicBoolean previewFrozen = new AtomicBoolean(false);
    /**
     * Held around every capture.read call so the preview thread and the event thread never read
     * from the device at the same time.
     */
    private final Object captureLock = new Object();
    /**
     * Written on the event thread by startCamera and stopCamera, but also read by the preview
     * thread; null means no camera is open.
     */
    private VideoCapture capture;
    private Thread previewThread;

    private JLabel cameraView;
    private JButton startButton;
    private JButton captureButton;
    private JButton detectButton;
    private JTextArea resultArea;
    private JComboBox<String> dictionarySelector;
    private JComboBox<WebcamDevice> cameraSelector;
    private JLabel statusLabel;

    /**
     * The last captured frame in BGR order, kept as a clone so it outlives the frame buffer it
     * came from; detectMarkers requires it to be non-null and non-empty.
     */
    private Mat currentImage;
    private BufferedImage currentBufferedImage;

    // 存储可用的摄像头列表
    private List<WebcamDevice> availableWebcams = new ArrayList<>();

    /**
     * WebcamDevice包装类，用于ComboBox显示
     */
    private static class WebcamDevice {
        /**
         * Index passed to VideoCapture.open; the scan uses -1 for its "no camera" placeholder
         * entry, which startCamera rejects.
         */
        private int cameraIndex;
        private String name;

        public WebcamDevice(int cameraIndex, String name) {
            this.cameraIndex = cameraIndex;
            this.name = name;
        }

        public int getCameraIndex() {
            return cameraIndex;
        }

        public String getName() {
            return name;
        }

        /**
         * The returned text is what the combo box renders for each device.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event dispatch thread, as Swing components require.
        EventQueue.invokeLater(() -> {
            try {
                ArucoMarkerDetectorApp frame = new ArucoMarkerDetectorApp();
                frame.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public ArucoMarkerDetectorApp() {
        setTitle("ArUco Marker 检测器 (OpenCV版)");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 1024, 768);
        // Stops the preview thread and releases the device before the EXIT_ON_CLOSE default ends
        // the process.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                stopCamera();
                super.windowClosing(e);
            }
        });

        JPanel contentPane = new JPanel(new BorderLayout(0, 0));
        setContentPane(contentPane);

        // 创建摄像头显示面板
        JPanel cameraPanel = new JPanel(new BorderLayout(0, 0));
        contentPane.add(cameraPanel, BorderLayout.CENTER);

        cameraView = new JLabel();
        cameraView.setHorizontalAlignment(SwingConstants.CENTER);
        cameraView.setText("摄像头未启动");
        cameraPanel.add(cameraView, BorderLayout.CENTER);

        // 创建控制面板
        JPanel controlPanel = new JPanel(new BorderLayout(0, 0));
        contentPane.add(controlPanel, BorderLayout.EAST);

        // 控制按钮面板
        JPanel buttonPanel = new JPanel(new GridLayout(0, 1, 0, 10));
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // 摄像头选择面板
        JPanel cameraSelectPanel = new JPanel(new BorderLayout(0, 5));
        buttonPanel.add(cameraSelectPanel);

        cameraSelectPanel.add(new JLabel("选择摄像头:"), BorderLayout.NORTH);
        cameraSelector = new JComboBox<>();
        cameraSelectPanel.add(cameraSelector, BorderLayout.CENTER);

        // 添加扫描摄像头按钮
        JButton scanCamerasButton = new JButton("扫描可用摄像头");
        scanCamerasButton.addActionListener(e -> scanAvailableCameras());
        cameraSelectPanel.add(scanCamerasButton, BorderLayout.SOUTH);

        // 字典选择面板
        JPanel dictionaryPanel = new JPanel(new BorderLayout(0, 5));
        buttonPanel.add(dictionaryPanel);

        dictionaryPanel.add(new JLabel("选择ArUco字典:"), BorderLayout.NORTH);
        dictionarySelector = new JComboBox<>();
        String[] dictionaries = {
            "DICT_4X4_50", "DICT_4X4_100", "DICT_4X4_250", "DICT_4X4_1000",
            "DICT_5X5_50", "DICT_5X5_100", "DICT_5X5_250", "DICT_5X5_1000",
            "DICT_6X6_50", "DICT_6X6_100", "DICT_6X6_250", "DICT_6X6_1000",
            "DICT_7X7_50", "DICT_7X7_100", "DICT_7X7_250", "DICT_7X7_1000",
            "DICT_ARUCO_ORIGINAL"
        };
        for (String dict : dictionaries) {
            dictionarySelector.addItem(dict);
        }
        // Selecting an item here fires no dictionary reload yet, because the listener is attached
        // later in initializeAruco.
        dictionarySelector.setSelectedItem("DICT_6X6_250");
        dictionaryPanel.add(dictionarySelector, BorderLayout.CENTER);

        // 摄像头按钮
        startButton = new JButton("启动摄像头");
        // One button toggles both ways, choosing by the isRunning flag rather than by its label.
        startButton.addActionListener(e -> {
            if (!isRunning.get()) {
                startCamera();
            } else {
                stopCamera();
            }
        });
        buttonPanel.add(startButton);

        captureButton = new JButton("拍照");
        // Enabled by startCamera and disabled again by stopCamera, so capturing is only offered
        // while a device is open.
        captureButton.setEnabled(false);
        captureButton.addActionListener(e -> captureImage());
        buttonPanel.add(captureButton);

        detectButton = new JButton("检测标记");
        // Enabled only after a successful capture has filled currentImage.
        detectButton.setEnabled(false);
        detectButton.addActionListener(e -> detectMarkers());
        buttonPanel.add(detectButton);

        // 结果显示面板
        JPanel resultPanel = new JPanel(new BorderLayout(0, 0));
        resultPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        controlPanel.add(resultPanel, BorderLayout.CENTER);

        resultPanel.add(new JLabel("检测结果:"), BorderLayout.NORTH);
        resultArea = new JTextArea();
        resultArea.setEditable(false);
        resultArea.setLineWrap(true);
        resultPanel.add(new JScrollPane(resultArea), BorderLayout.CENTER);

        // 状态标签
        statusLabel = new JLabel("就绪");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        contentPane.add(statusLabel, BorderLayout.SOUTH);

        // 设置控制面板的首选尺寸
        controlPanel.setPreferredSize(new Dimension(300, 600));

        // 初始化ArUco
        initializeAruco();

        // 初始扫描可用摄像头
        scanAvailableCameras();
    }

    /**
     * Needs statusLabel and the filled dictionary combo box, which the constructor creates first.
     * The listener is attached after the first updateDictionary call, so that initial load happens
     * exactly once and each later selection triggers a reload.
     */
    private void initializeAruco() {
        // 创建检测器参数
        parameters = new DetectorParameters();

        // 从ComboBox获取选中的字典并加载
        updateDictionary();

        // 监听字典选择变化
        dictionarySelector.addActionListener(e -> updateDictionary());
    }

    /**
     * Maps the selected name to an OpenCV dictionary id and builds a fresh detector from it and
     * the shared parameters; detectMarkers uses whatever detector this last built.
     */
    private void updateDictionary() {
        String dictName = (String) dictionarySelector.getSelectedItem();
        int dictionaryId = getDictionaryId(dictName);
        dictionary = Objdetect.getPredefinedDictionary(dictionaryId);
        detector = new ArucoDetector(dictionary, parameters);
        statusLabel.setText("已选择字典: " + dictName);
    }

    private int getDictionaryId(String dictName) {
        switch (dictName) {
            case "DICT_4X4_50": return Objdetect.DICT_4X4_50;
            case "DICT_4X4_100": return Objdetect.DICT_4X4_100;
            case "DICT_4X4_250": return Objdetect.DICT_4X4_250;
            case "DICT_4X4_1000": return Objdetect.DICT_4X4_1000;
            case "DICT_5X5_50": return Objdetect.DICT_5X5_50;
            case "DICT_5X5_100": return Objdetect.DICT_5X5_100;
            case "DICT_5X5_250": return Objdetect.DICT_5X5_250;
            case "DICT_5X5_1000": return Objdetect.DICT_5X5_1000;
            case "DICT_6X6_50": return Objdetect.DICT_6X6_50;
            case "DICT_6X6_100": return Objdetect.DICT_6X6_100;
            case "DICT_6X6_250": return Objdetect.DICT_6X6_250;
            case "DICT_6X6_1000": return Objdetect.DICT_6X6_1000;
            case "DICT_7X7_50": return Objdetect.DICT_7X7_50;
            case "DICT_7X7_100": return Objdetect.DICT_7X7_100;
            case "DICT_7X7_250": return Objdetect.DICT_7X7_250;
            case "DICT_7X7_1000": return Objdetect.DICT_7X7_1000;
            case "DICT_ARUCO_ORIGINAL": return Objdetect.DICT_ARUCO_ORIGINAL;
            // Any name not listed falls back to the same dictionary the combo box selects by
            // default.
            default: return Objdetect.DICT_6X6_250;
        }
    }

    /**
     * 扫描可用的摄像头，使用固定名称格式显示
     */
    private void scanAvailableCameras() {
        // Runs on the event thread: it locks the camera controls and empties the lists, then does
        // the slow device probing on a separate thread and hands the results back through
        // invokeLater, which re-enables the controls.
        startButton.setEnabled(false);
        cameraSelector.setEnabled(false);
        statusLabel.setText("正在扫描摄像头...");
        availableWebcams.clear();
        cameraSelector.removeAllItems();

        // 在后台线程执行扫描
        Thread scanThread = new Thread(() -> {
            List<WebcamDevice> foundWebcams = new ArrayList<>();

            // 尝试打开前5个摄像头
            int maxCameras = 5;
            // backends and backendNames are parallel arrays; the index of the backend that works
            // picks its display name.
            int[] backends = {Videoio.CAP_ANY, Videoio.CAP_DSHOW, Videoio.CAP_MSMF};
            String[] backendNames = {"默认", "DirectShow", "MSMF"};

            // Probes indices 0 through 4; for each, backends are tried in order and the first one
            // that both opens and returns a non-empty frame wins, so a device that opens but
            // yields no image is not listed.
            for (int i = 0; i < maxCameras; i++) {
                boolean cameraFound = false;
                int workingBackend = -1;
                int width = 0, height = 0;

                // 尝试不同的后端
                for (int backendIdx = 0; backendIdx < backends.length; backendIdx++) {
                    VideoCapture tempCap = new VideoCapture();
                    if (tempCap.open(i, backends[backendIdx])) {
                        // 测试读取一帧
                        Mat testFrame = new Mat();
                        if (tempCap.read(testFrame) && !testFrame.empty()) {
                            cameraFound = true;
                            workingBackend = backendIdx;
                            // The size is read while the probe handle is still open, since it is
                            // released before the break.
                            width = (int) tempCap.get(Videoio.CAP_PROP_FRAME_WIDTH);
                            height = (int) tempCap.get(Videoio.CAP_PROP_FRAME_HEIGHT);
                            testFrame.release();
                            tempCap.release();
                            break;
                        }
                        testFrame.release();
                    }
                    // Reached only when this backend failed, because the success path releases the
                    // handle and breaks out above.
                    tempCap.release();
                }

                if (cameraFound) {
                    // A camera at index 1 that worked through DirectShow at 640x480 is listed as
                    // "摄像头 1 (DirectShow, 640x480)".
                    String displayName = "摄像头 " + i + " (" +
                                       backendNames[workingBackend] + ", " +
                                       width + "x" + height + ")";
                    foundWebcams.add(new WebcamDevice(i, displayName));
                }
            }

            // 更新UI
            SwingUtilities.invokeLater(() -> {
                // The combo box is filled only here, on the event thread, after the probe
                // finishes.
                if (foundWebcams.isEmpty()) {
                    // The placeholder keeps the combo box non-empty while the start button stays
                    // disabled.
                    cameraSelector.addItem(new WebcamDevice(-1, "未检测到摄像头"));
                    startButton.setEnabled(false);
                    statusLabel.setText("未检测到可用摄像头");
                } else {
                    availableWebcams.addAll(foundWebcams);
                    for (WebcamDevice device : foundWebcams) {
                        cameraSelector.addItem(device);
                    }
                    startButton.setEnabled(true);
                    statusLabel.setText("检测到 " + foundWebcams.size() + " 个摄像头");
                }
                cameraSelector.setEnabled(true);
            });
        });

        scanThread.start();
    }

    /**
     * Reopens the selected device with the same backend order as the scan, because the scan's
     * handles were all released. On success it requests 1280x720, marks the camera running and
     * starts the preview thread; on failure it shows an error and leaves isRunning false.
     */
    private void startCamera() {
        WebcamDevice selectedDevice = (WebcamDevice) cameraSelector.getSelectedItem();
        // Covers an empty combo box and the -1 placeholder left by a scan that found nothing.
        if (selectedDevice == null || selectedDevice.getCameraIndex() < 0) {
            JOptionPane.showMessageDialog(this, "请先选择一个摄像头", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            capture = new VideoCapture();

            // 尝试不同的后端
            int[] backends = {Videoio.CAP_ANY, Videoio.CAP_DSHOW, Videoio.CAP_MSMF};
            boolean opened = false;

            // The same VideoCapture object is reused across backends; a backend that opens but
            // gives no frame is released before the next one is tried.
            for (int backend : backends) {
                if (capture.open(selectedDevice.getCameraIndex(), backend)) {
                    // 验证能否读取帧
                    Mat testFrame = new Mat();
                    if (capture.read(testFrame) && !testFrame.empty()) {
                        testFrame.release();
                        opened = true;
                        break;
                    }
                    testFrame.release();
                    capture.release();
                }
            }

            // No preview thread is started and the running flag stays false, so the button still
            // offers to start.
            if (!opened) {
                JOptionPane.showMessageDialog(this, "无法打开摄像头", "错误", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // 设置摄像头分辨率
            capture.set(Videoio.CAP_PROP_FRAME_WIDTH, 1280.0);
            capture.set(Videoio.CAP_PROP_FRAME_HEIGHT, 720.0);

            // 读取实际分辨率
            int actualWidth = (int) capture.get(Videoio.CAP_PROP_FRAME_WIDTH);
            // The driver may not honour the 1280x720 request, so the size reported in the status
            // line is read back rather than assumed.
            int actualHeight = (int) capture.get(Videoio.CAP_PROP_FRAME_HEIGHT);

            // Clears any freeze left from an earlier capture before the new preview begins
            // repainting.
            previewFrozen.set(false);
            isRunning.set(true);
            startButton.setText("停止摄像头");
            captureButton.setEnabled(true);
            statusLabel.setText("摄像头已启动: " + actualWidth + "x" + actualHeight);

            // 启动预览线程
            previewThread = new Thread(() -> {
                // One Mat is reused for every frame and released when the loop ends.
                Mat frame = new Mat();
                // The loop ends when isRunning is cleared, when stopCamera nulls the capture, or
                // when the device reports it is closed.
                while (isRunning.get() && capture != null && capture.isOpened()) {
                    boolean grabbed;
                    // The lock covers only the read, so conversion and scaling do not block
                    // captureImage.
                    synchronized (captureLock) {
                        grabbed = capture.read(frame) && !frame.empty();
                    }
                    if (grabbed) {
                        final BufferedImage img = matToBufferedImage(frame);
                        if (img != null) {
                            // 缩放图像以适应摄像头视图
                            int w = cameraView.getWidth();
                            int h = cameraView.getHeight();
                            // Before the label is laid out its size is zero; such frames are
                            // skipped rather than scaled.
                            if (w > 0 && h > 0) {
                                // Scaling to the label's full size stretches the frame to fill it
                                // without keeping the aspect ratio; the fast algorithm keeps each
                                // pass cheap.
                                final Image scaledImg = img.getScaledInstance(w, h, Image.SCALE_FAST);
                                SwingUtilities.invokeLater(() -> {
                                    // Checked at paint time on the event thread, so repaints
                                    // queued just before a capture are dropped too.
                                    if (previewFrozen.get()) {
                                        return;
                                    }
                                    cameraView.setIcon(new ImageIcon(scaledImg));
                                    cameraView.setText("");
                                });
                            }
                        }
                    }

                    try {
                        // Sleeping 33 ms between reads caps the loop near 30 passes a second; the
                        // actual rate is lower by the time spent reading and converting.
                        Thread.sleep(33); // ~30 FPS
                    } catch (InterruptedException e) {
                        // stopCamera interrupts this thread, so an interrupt during the sleep ends
                        // the loop at once.
                        break;
                    }
                }
                frame.release();
            }, "Camera-Preview");
            // A daemon thread does not keep the JVM alive if the window exits without stopping the
            // camera.
            previewThread.setDaemon(true);
            previewThread.start();
        } catch (Exception e) {
            // Errors thrown while opening or starting are reported in a dialog; the flag and
            // buttons are changed only after the device is confirmed to deliver frames.
            JOptionPane.showMessageDialog(this, "启动摄像头失败: " + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Clearing isRunning first, then interrupting and joining, lets the preview loop exit before
     * the device is released below. The join waits at most one second.
     */
    private void stopCamera() {
        isRunning.set(false);
        if (previewThread != null) {
            previewThread.interrupt();
            try {
                previewThread.join(1000);
            } catch (InterruptedException e) {
                // ignore
            }
            previewThread = null;
        }
        // Nulling the field also makes the preview loop condition fail if that thread is still
        // running after the join timeout.
        if (capture != null) {
            capture.release();
            capture = null;
        }
        startButton.setText("启动摄像头");
        captureButton.setEnabled(false);
        cameraView.setIcon(null);
        cameraView.setText("摄像头未启动");
        statusLabel.setText("摄像头已停止");
    }

    /**
     * Takes one fresh frame under captureLock instead of reusing a preview frame, stores a clone
     * as currentImage, freezes the preview, shows the still, enables detection and saves the image
     * with the captured prefix. If the read fails, nothing changes.
     */
    private void captureImage() {
        if (capture == null || !capture.isOpened()) {
            JOptionPane.showMessageDialog(this, "摄像头未启动", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }

        Mat frame = new Mat();
        boolean grabbed;
        synchronized (captureLock) {
            grabbed = capture.read(frame) && !frame.empty();
        }
        if (grabbed) {
            // The clone is needed because frame is released at the end of this method.
            currentImage = frame.clone();
            // Set before the still is drawn so preview repaints already queued are discarded
            // instead of replacing it.
            previewFrozen.set(true);
            currentBufferedImage = matToBufferedImage(currentImage);

            // 显示捕获的图像
            if (currentBufferedImage != null) {
                int w = cameraView.getWidth();
                int h = cameraView.getHeight();
                // Unlike the preview, the still is scaled with the smooth algorithm.
                cameraView.setIcon(new ImageIcon(currentBufferedImage.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
            }

            detectButton.setEnabled(true);
            saveImage(currentImage, "captured");
            statusLabel.setText("已拍照。可以点击'检测标记'按钮识别标记");
        }
        frame.release();
    }

    /**
     * Creates the images folder relative to the working directory if it is absent and writes a
     * JPEG named prefix_yyyyMMdd_HHmmss.jpg, appending the outcome to the result area. Exceptions
     * are written there instead of being thrown.
     */
    private void saveImage(Mat image, String prefix) {
        try {
            File directory = new File("images");
            if (!directory.exists()) {
                directory.mkdir();
            }
            // The timestamp has one-second resolution, so two saves with the same prefix in the
            // same second produce the same file name.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String filename = "images/" + prefix + "_" + timestamp + ".jpg";
            Imgcodecs.imwrite(filename, image);
            resultArea.append("图像已保存: " + filename + "\n");
        } catch (Exception e) {
            resultArea.append("保存图像失败: " + e.getMessage() + "\n");
        }
    }

    /**
     * Detection works on a grayscale copy of currentImage and draws results on another clone, so
     * currentImage stays unmarked for cropping and later re-detection. The result area is reset,
     * each marker's id and corners are listed, and the annotated image is saved. Exactly four
     * markers lead to a perspective crop; any other nonzero count shows the annotated image
     * instead.
     */
    private void detectMarkers() {
        if (currentImage == null || currentImage.empty()) {
            JOptionPane.showMessageDialog(this, "没有可用的图像", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }

        resultArea.setText("正在检测ArUco标记...\n");

        // 转换为灰度图像
        Mat grayImage = new Mat();
        // The conversion assumes a three-channel BGR frame, which is what captureImage stores.
        Imgproc.cvtColor(currentImage, grayImage, Imgproc.COLOR_BGR2GRAY);

        // 检测标记
        List<Mat> markerCorners = new ArrayList<>();
        Mat markerIds = new Mat();
        // markerIds receives one row per marker, and markerCorners gets one Mat per marker in the
        // same order, so index i in both refers to the same marker.
        detector.detectMarkers(grayImage, markerCorners, markerIds);

        // 克隆原始图像用于绘制结果
        Mat imageCopy = currentImage.clone();

        if (!markerIds.empty()) {
            // 在图像上绘制检测到的标记
            Objdetect.drawDetectedMarkers(imageCopy, markerCorners, markerIds);

            // 在结果区域显示标记信息
            resultArea.append("检测到 " + markerIds.rows() + " 个ArUco标记:\n");

            for (int i = 0; i < markerIds.rows(); i++) {
                // Each id is read from column 0 of its row and narrowed from the double that
                // Mat.get returns.
                int markerId = (int) markerIds.get(i, 0)[0];
                Mat corners = markerCorners.get(i);

                // 仅处理包含4个角点的标记
                if (corners != null && corners.rows() == 1 && corners.cols() == 4) {
                    // A 1x4 two-channel float Mat flattens to eight floats laid out x0,y0,x1,y1
                    // and so on; corners are printed to one decimal place.
                    float[] cornerData = new float[8]; // 4个点，每个点2个坐标(x,y)
                    corners.get(0, 0, cornerData);

                    // 输出角点坐标
                    resultArea.append("标记 #" + markerId + " 角点: ");
                    for (int j = 0; j < 4; j++) {
                        resultArea.append(String.format("(%.1f,%.1f) ", cornerData[j*2], cornerData[j*2+1]));
                    }
                    resultArea.append("\n");
                }
            }

            // 保存检测结果图像
            saveImage(imageCopy, "detected");

            // 如果检测到4个标记，裁剪并显示图像
            if (markerIds.rows() == 4) {
                // The crop uses the unmarked currentImage, not imageCopy, so drawn outlines do not
                // appear in it. The last argument is the outward shift applied to each marker
                // center.
                Mat croppedImage = cropImageByMarkers(currentImage, markerCorners, 38.2857142858);

                // 调整亮度和对比度
                Mat enhanced = new Mat();
                // Each pixel becomes 0.6 times its value plus 100, saturated to 0..255: 0 maps to
                // 100, 200 to 220 and 255 to 253, which brightens dark areas and flattens
                // contrast.
                croppedImage.convertTo(enhanced, -1, 0.6, 100);

                // 显示裁剪后的图像
                BufferedImage croppedBufferedImage = matToBufferedImage(enhanced);
                if (croppedBufferedImage != null) {
                    int w = cameraView.getWidth();
                    int h = cameraView.getHeight();
                    cameraView.setIcon(new ImageIcon(croppedBufferedImage.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
                }

                // 保存裁剪后的图像
                saveImage(enhanced, "cropped");

                // The crop and enhanced Mats are owned here and released once displayed and saved.
                croppedImage.release();
                enhanced.release();
                statusLabel.setText("检测完成，已裁剪图像");
            } else {
                // 如果不是4个标记，显示检测结果
                BufferedImage resultImage = matToBufferedImage(imageCopy);
                // With fewer or more than four markers, the outlined image is shown in place of
                // the still.
                if (resultImage != null) {
                    int w = cameraView.getWidth();
                    int h = cameraView.getHeight();
                    cameraView.setIcon(new ImageIcon(resultImage.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
                }
                statusLabel.setText("检测完成，发现 " + markerIds.rows() + " 个标记");
            }
        } else {
            resultArea.append("未检测到ArUco标记\n");
            statusLabel.setText("检测完成，未发现标记");
        }

        // 释放资源
        grayImage.release();
        imageCopy.release();
    }

    /**
     * Copies the Mat's raw bytes row by row into a BufferedImage whose layout is chosen by channel
     * count: one channel as gray, three as BGR matching OpenCV's order, anything else as four-byte
     * ABGR. Returns null for a null or empty Mat, which every caller checks before display.
     */
    private BufferedImage matToBufferedImage(Mat mat) {
        if (mat == null || mat.empty()) {
            return null;
        }

        int type;
        if (mat.channels() == 1) {
            type = BufferedImage.TYPE_BYTE_GRAY;
        } else if (mat.channels() == 3) {
            type = BufferedImage.TYPE_3BYTE_BGR;
        } else {
            type = BufferedImage.TYPE_4BYTE_ABGR;
        }

        // For an 8-bit Mat with one or three channels, the raster's byte buffer holds cols x rows
        // x channels bytes, the same count the Mat holds, so the single get call fills it.
        BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), type);
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        mat.get(0, 0, data);

        return image;
    }

    /**
     * Expects four corner Mats in markerCorners. It turns the four marker centers into a top-left,
     * top-right, bottom-right, bottom-left quadrilateral, pushes each corner outward by
     * expandPixels, and warps that region into an upright rectangle whose width is the longer of
     * its top and bottom edges and whose height keeps a 5:3 ratio.
     */
    private Mat cropImageByMarkers(Mat image, List<Mat> markerCorners, double expandPixels) {
        // 目标宽高比
        double originalAspectRatio = 50.0 / 30.0;

        // 获取每个标记的中心点
        Point[] markerCenters = new Point[4];
        for (int i = 0; i < 4; i++) {
            Mat corners = markerCorners.get(i);
            markerCenters[i] = getMarkerCenter(corners);
        }

        // 按y坐标排序，区分上下两行
        Arrays.sort(markerCenters, (a, b) -> Double.compare(a.y, b.y));
        // After sorting by y, the two smallest-y centers form the top row and the other two the
        // bottom row; each row is then sorted by x so index 0 is its left marker.
        Point[] topMarkers = {markerCenters[0], markerCenters[1]};
        Point[] bottomMarkers = {markerCenters[2], markerCenters[3]};

        // 在上下两行中分别按x坐标排序
        Arrays.sort(topMarkers, (a, b) -> Double.compare(a.x, b.x));
        Arrays.sort(bottomMarkers, (a, b) -> Double.compare(a.x, b.x));

        // 计算源四边形的四个角点（从标记中心向外扩展）
        Point topLeft = expandPoint(topMarkers[0], expandPixels, -1, -1);
        // Each corner moves diagonally away from the region by the same amount on both axes: with
        // a shift of 10, a top-left center at (100,50) becomes (90,40) and a bottom-right center
        // at (500,300) becomes (510,310).
        Point topRight = expandPoint(topMarkers[1], expandPixels, 1, -1);
        Point bottomLeft = expandPoint(bottomMarkers[0], expandPixels, -1, 1);
        Point bottomRight = expandPoint(bottomMarkers[1], expandPixels, 1, 1);

        // 计算目标矩形的宽高（保持宽高比）
        double widthTop = distance(topLeft, topRight);
        double widthBottom = distance(bottomLeft, bottomRight);
        double width = Math.max(widthTop, widthBottom);
        // The height is derived from the width rather than measured: edges of 600 on top and 580
        // on the bottom give width 600 and height 600 / (50/30) = 360.
        double height = width / originalAspectRatio;
        // Casting truncates toward zero, so a computed 359.9 becomes 359.
        int resultWidth = (int) width;
        int resultHeight = (int) height;

        // 准备源点和目标点（左上、右上、右下、左下）
        MatOfPoint2f srcPoints = new MatOfPoint2f(
            topLeft, topRight, bottomRight, bottomLeft
        );

        // Destination corners are listed in the same order as srcPoints and end one pixel inside
        // the output size, so for 600x360 they run from (0,0) through (599,0) and (599,359) to
        // (0,359).
        MatOfPoint2f dstPoints = new MatOfPoint2f(
            new Point(0, 0),
            new Point(resultWidth - 1, 0),
            new Point(resultWidth - 1, resultHeight - 1),
            new Point(0, resultHeight - 1)
        );

        // 计算透视变换矩阵
        Mat transform = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);

        // 应用透视变换
        Mat result = new Mat();
        // The output Mat is newly allocated and returned to detectMarkers, which releases it.
        Imgproc.warpPerspective(image, result, transform, new Size(resultWidth, resultHeight));

        // 释放资源
        transform.release();

        return result;
    }

    /**
     * Averages the four corner points read from a 1x4 two-channel float Mat; corners (0,0),
     * (10,0), (10,10) and (0,10) give a center of (5,5).
     */
    private Point getMarkerCenter(Mat corners) {
        float[] cornerData = new float[8];
        corners.get(0, 0, cornerData);

        double centerX = 0;
        double centerY = 0;
        for (int i = 0; i < 4; i++) {
            centerX += cornerData[i * 2];
            centerY += cornerData[i * 2 + 1];
        }
        centerX /= 4;
        centerY /= 4;

        return new Point(centerX, centerY);
    }

    /**
     * xDir and yDir act as signs: -1 moves left or up and 1 moves right or down in image
     * coordinates, by pixels on each axis.
     */
    private Point expandPoint(Point point, double pixels, int xDir, int yDir) {
        return new Point(point.x + xDir * pixels, point.y + yDir * pixels);
    }

    /**
     * Euclidean distance between two points; from (0,0) to (3,4) it returns 5.
     */
    private double distance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }

}
