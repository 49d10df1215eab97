package com.lanverio.driver.websocket.app;

import com.github.eduramiba.webcamcapture.drivers.NativeDriver;
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamPanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * 刀具检测器应用程序
 * 通过摄像头识别金属块上的刀具
 * 支持选择摄像头设备
 */
public class ToolDetectorApp extends JFrame {

    private static final long serialVersionUID = 1L;
    
    // Mac 系统兼容性标志
    private static final boolean IS_MAC = System.getProperty("os.name").toLowerCase().contains("mac");
    
    static {
        // 在 Mac 上使用 NativeDriver
        if (IS_MAC) {
            // Runs once when the class is initialized, so on macOS the native driver is installed
            // before the constructor's first camera scan calls Webcam.getWebcams(); if setting it
            // throws, the error is only printed and startup carries on.
            try {
                Webcam.setDriver(new NativeDriver());
                System.out.println("Mac 系统：已设置 NativeDriver");
            } catch (Exception e) {
                System.err.println("设置 NativeDriver 失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * The device currently opened by startCamera, or null after stopCamera; the macOS preview
     * thread also reads it in its loop condition, and captureImage pulls single frames from it.
     */
    private Webcam webcam;
    private WebcamPanel webcamPanel;
    /**
     * Drives the start button's toggle: false means the next click opens the selected camera, true
     * means it closes it.
     */
    private boolean isRunning = false;
    // Mac 专用：自定义预览循环
    private Thread macPreviewThread;
    /**
     * Written on the event thread by startMacPreview and stopCamera and read by the preview thread
     * on every loop pass, hence volatile so the stop request is seen without further locking.
     */
    private volatile boolean macPreviewRunning = false;
    /**
     * Label the preview thread paints into; stopCamera sets it to null so frame updates already
     * queued on the event thread find it missing and do nothing.
     */
    private JLabel macPreviewLabel;
    private JPanel contentPane;
    private JLabel cameraView;
    private JButton startButton;
    private JButton captureButton;
    private JButton detectButton;
    private JButton loadSamplesButton;
    private JTextArea resultArea;
    private JComboBox<WebcamDevice> cameraSelector;
    private JLabel statusLabel;
    
    /**
     * Last captured frame as a three-channel BGR Mat built by bufferedImageToMat; null until the
     * first capture, and the input for both detection buttons, the calibration dialog and the
     * public detection method.
     */
    private Mat currentImage;
    private BufferedImage currentBufferedImage;
    
    // 样例图片（用于提取模板）
    private Mat sampleHasToolImage;  // sample_has.jpg
    /**
     * Both sample Mats come from Imgcodecs.imread in loadSampleImages; a sample missing from the
     * chosen folder leaves its field holding whatever an earlier load put there.
     */
    private Mat sampleEmptyImage;    // sample_empty.jpg
    
    // 从样例中提取的模板
    private Mat metalBlockTemplate;
    /**
     * Crops of the two samples at the 2号位 rectangle computed from the empty sample; detectTools
     * compares both positions of a capture against these same two crops.
     */
    private Mat templateHasTool;
    private Mat templateEmpty;
    
    /**
     * Set only when both samples were found and template extraction succeeded; detectTools and
     * detectToolsAndGetResult refuse to run while it is false.
     */
    private boolean samplesLoaded = false;
    private List<WebcamDevice> availableWebcams = new ArrayList<>();
    
    // ROI区域定义（需要根据实际图像调整）
    private Rect position2ROI;  // 2号位的刀孔区域
    /**
     * Rectangles in pixel coordinates of the image that gets cropped: the raw capture when
     * uncalibrated, the warped image once calibrated. initDefaultROI, the ROI dialog,
     * extractTemplatesFromSamples and calculatePerspectiveMatrix each overwrite both, so the most
     * recent of these wins.
     */
    private Rect position3ROI;  // 3号位的刀孔区域
    
    // 金属块尺寸（从样例中获取）
    private int metalBlockWidth;
    /**
     * Dimensions of the empty sample image, recorded during template extraction and used to derive
     * the hole width and the x offsets of both rectangles.
     */
    private int metalBlockHeight;
    
    // 用于存储四点标定坐标
    private List<org.opencv.core.Point> calibrationPoints = new ArrayList<>();
    
    // 透视校正相关变量
    private Mat perspectiveMatrix;  // 透视变换矩阵
    /**
     * Gate for applying perspectiveMatrix; cleared at the start of each calibration attempt, so a
     * cancelled attempt leaves detection working on the raw capture even though the old matrix
     * object is still held.
     */
    private boolean isCalibrated = false;  // 是否已标定
    /**
     * Output size handed to warpPerspective, taken from the longer of each pair of opposite edges
     * of the clicked quadrilateral.
     */
    private int warpedWidth;  // 校正后图像宽度
    private int warpedHeight;  // 校正后图像高度
    
    // 检测结果类
    public static class ToolDetectionResult {
        /**
         * Immutable pair of flags returned by detectToolsAndGetResult; true means that position's
         * crop scored closer to the has-tool template than to the empty one.
         */
        public final boolean position2HasTool;
        public final boolean position3HasTool;
        
        public ToolDetectionResult(boolean position2HasTool, boolean position3HasTool) {
            this.position2HasTool = position2HasTool;
            this.position3HasTool = position3HasTool;
        }
        
        @Override
        public String toString() {
            return "ToolDetectionResult{" +
                    "position2HasTool=" + position2HasTool +
                    ", position3HasTool=" + position3HasTool +
                    '}';
        }
    }
    
    // 存储最后一次检测结果
    private MetalBlockDetectionResult lastDetectionResult;
    
    // 摄像头设备包装类
    private static class WebcamDevice {
        /**
         * Null only for the placeholder entry added when a scan finds no camera; startCamera
         * checks for that before opening anything.
         */
        private Webcam webcam;
        private String name;
        
        public WebcamDevice(Webcam webcam, String name) {
            this.webcam = webcam;
            this.name = name;
        }
        
        public Webcam getWebcam() {
            return webcam;
        }
        
        @Override
        public String toString() {
            // The combo box renders each entry through this, so the label built during scanning
            // (device name plus first reported size) is what the user sees.
            return name;
        }
    }
    
    /**
     * OpenCV's native library has to be loaded before any Mat is created, so it happens here ahead
     * of building the frame.
     */
    public static void main(String[] args) {
        // 加载OpenCV库
        nu.pattern.OpenCV.loadLocally();
        
        // Swing components are created and shown on the event dispatch thread; a constructor
        // failure is printed and no window appears.
        EventQueue.invokeLater(() -> {
            try {
                ToolDetectorApp frame = new ToolDetectorApp();
                frame.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Builds the layout (camera view in the centre, buttons and log on the right, status bar
     * below), installs the default rectangles and starts the first background camera scan;
     * startButton and statusLabel must exist before that scan, since it disables and relabels
     * them.
     */
    public ToolDetectorApp() {
        setTitle("刀具检测器 - 2号位/3号位");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setBounds(100, 100, 1200, 800);
        
        // Window listeners run before the EXIT_ON_CLOSE action, so the camera is closed and the
        // preview thread stopped before the process ends; stopCamera copes with a camera that was
        // never started because each step checks for null.
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent e) {
                stopCamera();
                super.windowClosing(e);
            }
        });
        
        contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout(0, 0));
        setContentPane(contentPane);
        
        // 左侧摄像头显示区域
        JPanel cameraPanel = new JPanel();
        cameraPanel.setLayout(new BorderLayout(0, 0));
        contentPane.add(cameraPanel, BorderLayout.CENTER);
        
        cameraView = new JLabel();
        cameraView.setHorizontalAlignment(SwingConstants.CENTER);
        cameraView.setText("摄像头未启动");
        cameraPanel.add(cameraView, BorderLayout.CENTER);
        
        // 右侧控制区域
        JPanel controlPanel = new JPanel();
        contentPane.add(controlPanel, BorderLayout.EAST);
        controlPanel.setLayout(new BorderLayout(0, 0));
        
        // 按钮区域
        JPanel buttonPanel = new JPanel();
        controlPanel.add(buttonPanel, BorderLayout.NORTH);
        // Zero rows with one column lets the grid take any number of components, stacking them
        // vertically with equal heights and 10 px gaps.
        buttonPanel.setLayout(new GridLayout(0, 1, 0, 10));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // 摄像头选择面板
        JPanel cameraSelectPanel = new JPanel();
        cameraSelectPanel.setLayout(new BorderLayout(0, 5));
        buttonPanel.add(cameraSelectPanel);
        
        JLabel cameraLabel = new JLabel("选择摄像头:");
        cameraSelectPanel.add(cameraLabel, BorderLayout.NORTH);
        
        cameraSelector = new JComboBox<>();
        cameraSelectPanel.add(cameraSelector, BorderLayout.CENTER);
        
        JButton scanCamerasButton = new JButton("扫描可用摄像头");
        scanCamerasButton.addActionListener(e -> scanAvailableCameras());
        cameraSelectPanel.add(scanCamerasButton, BorderLayout.SOUTH);
        
        // 启动摄像头按钮
        startButton = new JButton("启动摄像头");
        // One button toggles between starting and stopping, chosen by isRunning; startCamera only
        // sets that flag after the device really opened.
        startButton.addActionListener(e -> {
            if (!isRunning) {
                startCamera();
            } else {
                stopCamera();
            }
        });
        buttonPanel.add(startButton);
        
        // 拍照按钮
        captureButton = new JButton("拍照");
        // Capture stays disabled until a camera is open, and detection until a frame has been
        // captured; stopCamera disables capture again.
        captureButton.setEnabled(false);
        captureButton.addActionListener(e -> captureImage());
        buttonPanel.add(captureButton);
        
        // 加载样例图片按钮
        loadSamplesButton = new JButton("加载样例图片");
        loadSamplesButton.addActionListener(e -> loadSampleImages());
        buttonPanel.add(loadSamplesButton);
        
        // 识别按钮
        detectButton = new JButton("识别刀具");
        detectButton.setEnabled(false);
        detectButton.addActionListener(e -> detectTools());
        buttonPanel.add(detectButton);
        
        JButton autoDetectButton = new JButton("自动检测刀具孔");
        // Not disabled up front: autoDetectToolHoles checks for a captured image itself and shows
        // an error dialog if there is none, and the calibration button does the same.
        autoDetectButton.addActionListener(e -> autoDetectToolHoles());
        buttonPanel.add(autoDetectButton);
        
        // 设置检测区域按钮
        JButton setROIButton = new JButton("设置检测区域");
        setROIButton.addActionListener(e -> showROISettingDialog());
        buttonPanel.add(setROIButton);
        
        // 透视校正按钮
        JButton calibrateButton = new JButton("四点标定");
        calibrateButton.addActionListener(e -> startFourPointCalibration());
        buttonPanel.add(calibrateButton);
        
        // 结果显示区域
        JPanel resultPanel = new JPanel();
        resultPanel.setLayout(new BorderLayout(0, 0));
        resultPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        controlPanel.add(resultPanel, BorderLayout.CENTER);
        
        JLabel resultLabel = new JLabel("检测结果:");
        resultPanel.add(resultLabel, BorderLayout.NORTH);
        
        resultArea = new JTextArea();
        resultArea.setEditable(false);
        resultArea.setLineWrap(true);
        JScrollPane scrollPane = new JScrollPane(resultArea);
        resultPanel.add(scrollPane, BorderLayout.CENTER);
        
        // 状态栏
        statusLabel = new JLabel("就绪 - 请先加载样例图片（sample_has.jpg, sample_empty.jpg）");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        contentPane.add(statusLabel, BorderLayout.SOUTH);
        
        // 设置合适的大小
        controlPanel.setPreferredSize(new Dimension(350, 600));
        
        // 初始化默认ROI（需要根据实际图像调整）
        initDefaultROI();
        
        // 扫描可用摄像头
        scanAvailableCameras();
    }
    
    /**
     * 初始化默认的ROI区域
     */
    private void initDefaultROI() {
        // 这些值需要根据实际摄像头拍摄的图像调整
        position2ROI = new Rect(380, 430, 100, 100);  // 2号位刀孔区域
        // Fixed starting rectangles of 100x100 px at y=430 with left edges 180 px apart (x=380 and
        // x=560); they fit unclipped only in captures at least 660 px wide and 530 px tall.
        position3ROI = new Rect(560, 430, 100, 100);  // 3号位刀孔区域
    }
    
    /**
     * 设置检测区域对话框
     */
    private void showROISettingDialog() {
        // Modal, so setVisible below blocks the caller until save or cancel disposes the dialog;
        // the two-column grid pairs each label with its field, prefilled from the current
        // rectangles.
        JDialog dialog = new JDialog(this, "设置检测区域", true);
        dialog.setLayout(new GridLayout(0, 2, 10, 10));
        dialog.setSize(400, 300);
        
        // 2号位ROI设置
        dialog.add(new JLabel("2号位 X:"));
        JTextField pos2X = new JTextField(String.valueOf(position2ROI.x));
        dialog.add(pos2X);
        
        dialog.add(new JLabel("2号位 Y:"));
        JTextField pos2Y = new JTextField(String.valueOf(position2ROI.y));
        dialog.add(pos2Y);
        
        dialog.add(new JLabel("2号位 宽度:"));
        JTextField pos2W = new JTextField(String.valueOf(position2ROI.width));
        dialog.add(pos2W);
        
        dialog.add(new JLabel("2号位 高度:"));
        JTextField pos2H = new JTextField(String.valueOf(position2ROI.height));
        dialog.add(pos2H);
        
        dialog.add(new JLabel("3号位 X:"));
        JTextField pos3X = new JTextField(String.valueOf(position3ROI.x));
        dialog.add(pos3X);
        
        dialog.add(new JLabel("3号位 Y:"));
        JTextField pos3Y = new JTextField(String.valueOf(position3ROI.y));
        dialog.add(pos3Y);
        
        dialog.add(new JLabel("3号位 宽度:"));
        JTextField pos3W = new JTextField(String.valueOf(position3ROI.width));
        dialog.add(pos3W);
        
        dialog.add(new JLabel("3号位 高度:"));
        JTextField pos3H = new JTextField(String.valueOf(position3ROI.height));
        dialog.add(pos3H);
        
        JButton saveButton = new JButton("保存");
        saveButton.addActionListener(e -> {
            try {
                // Each field goes through Integer.parseInt; blank or non-numeric text raises
                // NumberFormatException, which keeps the dialog open with an error message.
                // Numbers are otherwise taken as entered, and extractROI clamps them to the image
                // when detectTools crops.
                position2ROI = new Rect(
                    Integer.parseInt(pos2X.getText()),
                    Integer.parseInt(pos2Y.getText()),
                    Integer.parseInt(pos2W.getText()),
                    Integer.parseInt(pos2H.getText())
                );
                position3ROI = new Rect(
                    Integer.parseInt(pos3X.getText()),
                    Integer.parseInt(pos3Y.getText()),
                    Integer.parseInt(pos3W.getText()),
                    Integer.parseInt(pos3H.getText())
                );
                // Only the template path (detectTools, detectToolsAndGetResult and its drawing)
                // uses these rectangles; the automatic hole detection builds its own boxes around
                // the circles it finds.
                resultArea.append("ROI区域已更新\n");
                resultArea.append("2号位: " + position2ROI + "\n");
                resultArea.append("3号位: " + position3ROI + "\n");
                dialog.dispose();
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "请输入有效的数字", "错误", JOptionPane.ERROR_MESSAGE);
            }
        });
        dialog.add(saveButton);
        
        JButton cancelButton = new JButton("取消");
        cancelButton.addActionListener(e -> dialog.dispose());
        dialog.add(cancelButton);
        
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    
    /**
     * 扫描可用摄像头
     */
    private void scanAvailableCameras() {
        // 使用线程异步扫描，避免阻塞界面
        startButton.setEnabled(false);
        // Start and selection are disabled while scanning so startCamera cannot read a half-filled
        // combo box; both are re-enabled, or start left disabled when nothing is found, in the
        // event-thread callback.
        cameraSelector.setEnabled(false);
        statusLabel.setText("正在扫描摄像头...");
        
        // Cleared on the event thread before the worker starts, so entries from an earlier scan
        // are dropped before the new ones arrive.
        availableWebcams.clear();
        cameraSelector.removeAllItems();
        
        // 在后台线程中扫描摄像头
        Thread scanThread = new Thread(() -> {
            // 获取所有可用的摄像头设备
            List<Webcam> webcams = Webcam.getWebcams();
            
            // 在 EDT 中更新 UI
            SwingUtilities.invokeLater(() -> {
                // Runs on the event dispatch thread via invokeLater, since Swing components may
                // only be touched there while the enumeration itself ran on the worker.
                if (webcams.isEmpty()) {
                    // A placeholder with a null device keeps the combo box non-empty; startCamera
                    // recognises it by the null webcam.
                    cameraSelector.addItem(new WebcamDevice(null, "未检测到摄像头"));
                    startButton.setEnabled(false);
                    statusLabel.setText("未检测到可用摄像头");
                } else {
                    for (Webcam cam : webcams) {
                        // 可能没有分辨率信息，此时只显示名称
                        Dimension[] sizes = cam.getViewSizes();
                        String resolution = "";
                        // Devices that report no sizes are listed by name only; otherwise the
                        // first reported size is appended, so a camera listing 640x480 first shows
                        // as its name followed by (640x480).
                        if (sizes.length > 0) {
                            resolution = " (" + sizes[0].width + "x" + sizes[0].height + ")";
                        }
                        WebcamDevice device = new WebcamDevice(cam, cam.getName() + resolution);
                        availableWebcams.add(device);
                        cameraSelector.addItem(device);
                    }
                    startButton.setEnabled(true);
                    statusLabel.setText("检测到 " + webcams.size() + " 个摄像头");
                }
                cameraSelector.setEnabled(true);
            });
        });
        // The worker ends once enumeration returns and the UI update has been queued.
        scanThread.start();
    }
    
    /**
     * 启动摄像头
     * Mac 系统使用自定义预览循环（自适应分辨率，不使用 WebcamPanel）
     */
    private void startCamera() {
        // The selection is null when the combo box is empty, for example while a scan is still
        // running and has removed all items.
        if (cameraSelector.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this, "请先选择一个摄像头", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        WebcamDevice selectedDevice = (WebcamDevice) cameraSelector.getSelectedItem();
        // Placeholder entry from a scan that found nothing.
        if (selectedDevice.getWebcam() == null) {
            JOptionPane.showMessageDialog(this, "未检测到可用摄像头", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        try {
            // Stored in the shared field before it is opened; stopCamera later closes whatever
            // this holds.
            webcam = selectedDevice.getWebcam();
            
            // Mac 系统：使用摄像头支持的实际分辨率（不要强制设置固定分辨率）
            Dimension[] sizes = webcam.getViewSizes();
            System.out.println("摄像头: " + webcam.getName());
            for (Dimension size : sizes) {
                System.out.println("Available resolution: " + size.width + "x" + size.height);
            }
            
            // On macOS the first reported size of at least 1280x720 is taken, falling back to the
            // last reported one. For sizes 640x480, 1280x720, 1920x1080 the choice is 1280x720;
            // for 320x240, 640x480 it is 640x480. A device reporting no sizes keeps its default.
            if (IS_MAC) {
                // Mac 上使用摄像头支持的合适分辨率
                if (sizes.length > 0) {
                    // 选择一个合理的分辨率（优先 720p 或以上）
                    Dimension bestSize = sizes[sizes.length - 1]; // 默认用最后一个
                    for (Dimension size : sizes) {
                        if (size.width >= 1280 && size.height >= 720) {
                            bestSize = size;
                            break;
                        }
                    }
                    webcam.setViewSize(bestSize);
                    System.out.println("Mac: 使用分辨率 " + bestSize.width + "x" + bestSize.height);
                }
            } else {
                // Windows/Linux 强制设置
                webcam.setCustomViewSizes(new Dimension(1280, 720));
                // setCustomViewSizes registers 1280x720 with the device first, so this setViewSize
                // call accepts it even when the driver does not list that size.
                webcam.setViewSize(new Dimension(1280, 720));
            }
            
            // 打开摄像头
            webcam.open();
            
            // open() can return without the device being open; in that case the UI stays in the
            // stopped state and the message points at the macOS camera permission.
            if (!webcam.isOpen()) {
                JOptionPane.showMessageDialog(this, 
                    "无法打开摄像头\n\n" +
                    "Mac 用户请检查：\n" +
                    "1. 系统偏好设置 -> 安全性与隐私 -> 隐私 -> 摄像头\n" +
                    "2. 确保 Java/IDE 已获得摄像头访问权限", 
                    "错误", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Running state and button labels change only after a successful open, so a failure
            // leaves the start button ready to try again.
            isRunning = true;
            startButton.setText("停止摄像头");
            captureButton.setEnabled(true);
            statusLabel.setText("摄像头已启动");
            
            // cameraView is a JLabel reused as a container; giving it a BorderLayout lets the
            // preview component fill it, and removeAll drops any still or result image shown
            // earlier.
            cameraView.removeAll();
            cameraView.setLayout(new BorderLayout());
            
            if (IS_MAC) {
                // Mac 系统：使用自定义预览循环
                startMacPreview();
            } else {
                // Windows/Linux：使用标准 WebcamPanel
                if (webcamPanel != null) {
                    // A panel left over from an earlier start is stopped before its replacement is
                    // created.
                    webcamPanel.stop();
                }
                // The second argument starts the panel immediately.
                webcamPanel = new WebcamPanel(webcam, true);
                webcamPanel.setFPSDisplayed(true);
                webcamPanel.setDisplayDebugInfo(true);
                webcamPanel.setImageSizeDisplayed(true);
                webcamPanel.setMirrored(false);
                cameraView.add(webcamPanel, BorderLayout.CENTER);
            }
            
            // The text is cleared explicitly because the label still carries its not-started text
            // alongside the added component.
            cameraView.setText("");  // 清除"摄像头未启动"文本
            cameraView.revalidate();
            cameraView.repaint();
            
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, 
                "启动摄像头时发生错误: " + e.getMessage() + 
                (IS_MAC ? "\n\n请确保已授权摄像头访问权限" : ""), 
                "错误", JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }
    
    /**
     * Mac 系统专用：启动自定义预览循环
     * 自适应不同分辨率的摄像头
     */
    private void startMacPreview() {
        // 创建标签显示图像
        macPreviewLabel = new JLabel();
        // The label fills the centre of cameraView, which startCamera has just emptied and given a
        // BorderLayout.
        macPreviewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        cameraView.add(macPreviewLabel, BorderLayout.CENTER);
        
        // 启动预览线程
        macPreviewRunning = true;
        // The loop runs while the flag is set and the device is open; stopCamera ends it by
        // clearing the flag, interrupting the sleep and closing the webcam.
        macPreviewThread = new Thread(() -> {
            int frameCount = 0;
            long lastFpsTime = System.currentTimeMillis();
            int fps = 0;
            
            while (macPreviewRunning && webcam != null && webcam.isOpen()) {
                try {
                    // A null frame is skipped but the loop still sleeps, so a device that is not
                    // delivering frames is polled about every 33 ms rather than in a tight spin.
                    BufferedImage image = webcam.getImage();
                    if (image != null) {
                        // 计算 FPS
                        frameCount++;
                        long now = System.currentTimeMillis();
                        // FPS is the number of frames counted in the last window of at least one
                        // second: if 28 frames arrive before 1000 ms have passed, the overlay
                        // shows 28 for the following second while the next window is counted.
                        if (now - lastFpsTime >= 1000) {
                            fps = frameCount;
                            frameCount = 0;
                            lastFpsTime = now;
                        }
                        
                        // 在图像上绘制 FPS 和分辨率信息
                        Graphics2D g = image.createGraphics();
                        // The overlay is drawn onto the frame object this loop received, and that
                        // same object is then handed to the event thread for display.
                        g.setColor(Color.GREEN);
                        g.setFont(new Font("Arial", Font.BOLD, 14));
                        g.drawString("FPS: " + fps + " | " + image.getWidth() + "x" + image.getHeight(), 10, 20);
                        g.dispose();
                        
                        // 在EDT中更新UI
                        final BufferedImage displayImage = image;
                        // Swing must only be touched on the event thread; the check repeats there
                        // because stopCamera may have cleared the label or the flag between
                        // queuing and running this update.
                        SwingUtilities.invokeLater(() -> {
                            if (macPreviewLabel != null && macPreviewRunning) {
                                // 根据标签大小缩放图像
                                int labelW = macPreviewLabel.getWidth();
                                int labelH = macPreviewLabel.getHeight();
                                // Before the first layout the label is 0x0, so the frame is shown
                                // at full size; afterwards it is stretched to the label's exact
                                // width and height without keeping the aspect ratio, so a 1280x720
                                // frame in an 800x800 label is squeezed horizontally.
                                if (labelW > 0 && labelH > 0) {
                                    Image scaled = displayImage.getScaledInstance(labelW, labelH, Image.SCALE_FAST);
                                    macPreviewLabel.setIcon(new ImageIcon(scaled));
                                } else {
                                    macPreviewLabel.setIcon(new ImageIcon(displayImage));
                                }
                            }
                        });
                    }
                    
                    // 控制帧率 (约30fps)
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    // stopCamera interrupts the thread; an interrupt during the sleep ends the
                    // loop at once.
                    break;
                } catch (Exception e) {
                    // Any other error, such as a failed frame grab, is logged and the loop
                    // continues with the next frame.
                    System.err.println("Mac 预览错误: " + e.getMessage());
                }
            }
            System.out.println("Mac 预览线程已停止");
        }, "Mac-Camera-Preview");
        // Daemon, so a preview thread still running does not keep the JVM alive after the window
        // closes.
        macPreviewThread.setDaemon(true);
        macPreviewThread.start();
        
        System.out.println("Mac: 已启动自定义预览线程");
    }
    
    /**
     * 停止摄像头
     * Mac 系统停止自定义预览循环
     */
    private void stopCamera() {
        // The flag is cleared before the interrupt so the loop exits whether the thread is
        // sleeping or in the middle of a frame; the webcam is closed only after the preview panel
        // is stopped.
        isRunning = false;
        
        // 停止 Mac 预览线程
        macPreviewRunning = false;
        if (macPreviewThread != null) {
            macPreviewThread.interrupt();
            macPreviewThread = null;
        }
        // Clearing the label makes any frame update already queued on the event thread skip its
        // setIcon.
        macPreviewLabel = null;
        
        // 停止 WebcamPanel（非 Mac 系统）
        if (webcamPanel != null) {
            // The panel is stopped before the device is closed below, and removed from cameraView
            // so the next start begins with an empty view.
            webcamPanel.stop();
            cameraView.remove(webcamPanel);
            webcamPanel = null;
        }
        
        // 关闭摄像头
        if (webcam != null) {
            // Closing and nulling the field also ends the preview loop's webcam checks and makes
            // captureImage report that the camera is not running.
            webcam.close();
            webcam = null;
        }
        
        // 清除显示
        cameraView.removeAll();
        
        // 更新按钮状态
        startButton.setText("启动摄像头");
        captureButton.setEnabled(false);
        // Layout and placeholder text are restored because captureImage and the detection methods
        // replace cameraView's contents and layout.
        cameraView.setLayout(new BorderLayout());
        cameraView.setText("摄像头未启动");
        cameraView.revalidate();
        cameraView.repaint();
        statusLabel.setText("摄像头已停止");
    }
    
    /**
     * 拍照功能
     */
    private void captureImage() {
        // Requires an open device; frames are grabbed straight from the webcam, independent of the
        // preview thread or panel.
        if (webcam != null && webcam.isOpen()) {
            try {
                // 直接从摄像头获取 BufferedImage
                BufferedImage bufferedImage = webcam.getImage();
                // The BufferedImage is kept for display and the Mat for processing; both are
                // overwritten on every capture, discarding the previous frame.
                currentBufferedImage = bufferedImage;
                // bufferedImageToMat redraws the frame into BGR byte order, so currentImage has
                // three 8-bit channels, which the grayscale conversions in the detection methods
                // expect.
                currentImage = bufferedImageToMat(bufferedImage);
                
                // 1. 首先保存原始拍摄图像
                saveRawImage(bufferedImage);
                
                // 2. 显示拍摄的图像
                ImageIcon icon = new ImageIcon(currentBufferedImage);
                // The captured still replaces whatever cameraView showed, including the live
                // preview component.
                cameraView.removeAll();
                cameraView.setLayout(new BorderLayout());
                cameraView.add(new JLabel(icon), BorderLayout.CENTER);
                cameraView.revalidate();
                
                // Detection becomes available once a frame exists, even if samples are not loaded
                // yet; detectTools checks that separately.
                detectButton.setEnabled(true);
                
                // 3. 保存处理过的图像（转换为Mat后的版本）
                saveImage(currentImage, currentBufferedImage);
                
                statusLabel.setText("已拍照，可以点击'识别刀具'按钮进行检测");
                
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "拍照时发生错误: " + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
                e.printStackTrace();
            }
        } else {
            JOptionPane.showMessageDialog(this, "摄像头未启动", "错误", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * 保存原始拍摄图像（直接保存BufferedImage，不经过Mat转换）
     */
    private void saveRawImage(BufferedImage image) {
        // Files go to raw_images under the working directory; mkdir creates only that one level.
        // Names have one-second resolution, so two captures in the same second share a name and
        // the later write replaces the earlier file.
        try {
            // 创建目录
            File directory = new File("raw_images");
            if (!directory.exists()) {
                directory.mkdir();
            }
            
            // 生成文件名
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String fileName = "raw_images/raw_" + sdf.format(new Date()) + ".jpg";
            
            // 直接保存BufferedImage
            File outputFile = new File(fileName);
            // ImageIO writes the frame as JPEG without passing through OpenCV, so this file
            // reflects the camera frame before the BGR conversion.
            ImageIO.write(image, "jpg", outputFile);
            
            resultArea.append("原始图像已保存: " + fileName + "\n");
            
        } catch (Exception e) {
            resultArea.append("保存原始图像失败: " + e.getMessage() + "\n");
            e.printStackTrace();
        }
    }
    
    /**
     * 保存图像到本地目录（Mat版本）
     */
    private void saveImage(Mat image, BufferedImage bufferedImage) {
        // Writes the converted Mat with Imgcodecs.imwrite, which takes BGR channel order, into
        // tool_images with the same one-second naming as saveRawImage.
        try {
            // 创建目录
            File directory = new File("tool_images");
            if (!directory.exists()) {
                directory.mkdir();
            }
            
            // 生成文件名
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String fileName = "tool_images/captured_" + sdf.format(new Date()) + ".jpg";
            
            // 使用Mat保存图像
            Imgcodecs.imwrite(fileName, image);
            
            resultArea.append("图像已保存: " + fileName + "\n");
            
        } catch (Exception e) {
            resultArea.append("保存图像失败: " + e.getMessage() + "\n");
            e.printStackTrace();
        }
    }
    
    /**
     * 尝试多种扩展名查找样例文件
     */
    private File findSampleFile(File folder, String baseName) {
        // 支持的图片格式
        String[] extensions = {".jpg", ".jpeg", ".png", ".JPG", ".JPEG", ".PNG"};
        
        // Extensions are tried in this order and the first existing file wins, so a folder holding
        // both sample_has.jpg and sample_has.png uses the .jpg; null comes back when none exists.
        for (String ext : extensions) {
            File file = new File(folder, baseName + ext);
            if (file.exists()) {
                return file;
            }
        }
        
        return null;
    }
    
    /**
     * 加载两个样例图片并自动提取模板
     */
    private void loadSampleImages() {
        // Only a folder is chosen; the two sample files are then looked up inside it by fixed base
        // names.
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("选择样例图片文件夹");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        
        // Cancelling the chooser returns without touching the samples, templates or samplesLoaded.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File folder = chooser.getSelectedFile();
            
            // 检查两个样例图片是否存在（尝试多种扩展名）
            File hasToolFile = findSampleFile(folder, "sample_has");
            File emptyFile = findSampleFile(folder, "sample_empty");
            
            boolean allLoaded = true;
            StringBuilder sb = new StringBuilder();
            sb.append("加载样例图片:\n");
            sb.append("文件夹: " + folder.getAbsolutePath() + "\n\n");
            
            if (hasToolFile != null) {
                // imread returns an empty Mat for a file it cannot decode instead of throwing, so
                // a file that exists is reported with a tick here whether or not it decoded.
                sampleHasToolImage = Imgcodecs.imread(hasToolFile.getAbsolutePath());
                sb.append("✓ " + hasToolFile.getName() + " - 有刀具样例图片\n");
            } else {
                sb.append("✗ 缺少: sample_has.jpg/png (有刀具样例图片)\n");
                allLoaded = false;
            }
            
            if (emptyFile != null) {
                sampleEmptyImage = Imgcodecs.imread(emptyFile.getAbsolutePath());
                sb.append("✓ " + emptyFile.getName() + " - 空孔样例图片\n");
            } else {
                sb.append("✗ 缺少: sample_empty.jpg/png (空孔样例图片)\n");
                allLoaded = false;
            }
            
            // setText replaces the log, so output from earlier steps is cleared before the load
            // report.
            resultArea.setText(sb.toString());
            
            if (allLoaded) {
                resultArea.append("\n正在自动提取模板...\n");
                // Templates and rectangles are derived right away, and samplesLoaded follows the
                // extraction result, so template detection stays blocked after a failed
                // extraction.
                boolean extracted = extractTemplatesFromSamples();
                
                if (extracted) {
                    samplesLoaded = true;
                    statusLabel.setText("样例图片加载完成，模板已自动提取");
                    resultArea.append("模板提取成功！可以开始检测。\n");
                } else {
                    samplesLoaded = false;
                    statusLabel.setText("模板提取失败");
                    resultArea.append("模板提取失败，请检查样例图片质量\n");
                }
            } else {
                // An incomplete folder also clears samplesLoaded, blocking template detection even
                // if an earlier load had succeeded.
                samplesLoaded = false;
                statusLabel.setText("样例图片加载不完整");
                resultArea.append("\n请确保文件夹中包含以下2个文件:\n");
                resultArea.append("- sample_has.jpg/png (有刀具的金属板图片)\n");
                resultArea.append("- sample_empty.jpg/png (无刀具的金属板图片)\n");
            }
        }
    }
    
    // 金属块匹配度阈值
    private static final double MATCH_THRESHOLD = 0.35;
    
    /**
     * 从样例图片中提取模板并计算ROI
     * @return 是否提取成功
     */
    private boolean extractTemplatesFromSamples() {
        // The whole empty sample becomes the block template, and the two hole rectangles are fixed
        // fractions of its width covering its full height, which makes them meaningful only for
        // captures framed like the samples. Any exception, for example a has-tool sample smaller
        // than the rectangle, is reported and yields false.
        try {
            resultArea.append("\n【处理样例图片】\n");
            
            // 1. 提取金属板模板（从sample_empty中）
            // 直接使用整个图像作为金属板模板
            metalBlockTemplate = sampleEmptyImage.clone();
            
            // 获取金属板尺寸
            metalBlockWidth = sampleEmptyImage.cols();
            metalBlockHeight = sampleEmptyImage.rows();
            
            resultArea.append("金属板模板尺寸: " + metalBlockWidth + "x" + metalBlockHeight + "\n");
            
            // 2. 计算2号位和3号位的ROI（刀具孔位置，按金属板宽度的比例）
            
            // 刀具孔区域定义 - 使用自适应尺寸
            int holeWidth = metalBlockWidth / 5;
            // Example: an empty sample of 1000x400 gives holes 200 px wide and 400 px tall; 2号位
            // starts at x=270 (spanning 270–470) and 3号位 at x=520 (520–720), both at y=0.
            int holeHeight = metalBlockHeight;      // 高度覆盖整个金属板
            
            // X位置：从金属板左边的百分比计算
            position2ROI = new Rect(
                metalBlockWidth * 27 / 100, 0,  // 2号位X=27%
                holeWidth, holeHeight
            );
            position3ROI = new Rect(
                metalBlockWidth * 52 / 100, 0,  // 3号位X=52%
                holeWidth, holeHeight
            );
            
            resultArea.append("2号位ROI: " + position2ROI + "\n");
            resultArea.append("3号位ROI: " + position3ROI + "\n");
            
            // 3. 提取刀具孔模板
            templateHasTool = new Mat(sampleHasToolImage, position2ROI).clone();
            resultArea.append("有刀模板尺寸: " + templateHasTool.cols() + "x" + templateHasTool.rows() + "\n");
            
            templateEmpty = new Mat(sampleEmptyImage, position2ROI).clone();
            resultArea.append("空孔模板尺寸: " + templateEmpty.cols() + "x" + templateEmpty.rows() + "\n");
            
            // 4. 保存模板到本地
            File directory = new File("tool_images");
            if (!directory.exists()) {
                directory.mkdir();
            }
            
            // These files are for inspection; detection uses the templates held in memory.
            Imgcodecs.imwrite("tool_images/metal_block_template.jpg", metalBlockTemplate);
            Imgcodecs.imwrite("tool_images/extracted_template_has.jpg", templateHasTool);
            Imgcodecs.imwrite("tool_images/extracted_template_empty.jpg", templateEmpty);
            resultArea.append("\n模板已保存到 tool_images/ 目录\n");
            
            return true;
            
        } catch (Exception e) {
            resultArea.append("提取模板时发生错误: " + e.getMessage() + "\n");
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * 自动检测刀具孔（基于圆形检测 + 水平线匹配）
     * 流程：0. 透视校正 -> 1. 识别圆形 -> 2. 找同一排孔 -> 3. 验证间距 -> 4. 确定2/3号位 -> 5. 判断有无刀
     */
    private void autoDetectToolHoles() {
        // Needs a capture but neither samples nor calibration. Results go to the log, cameraView
        // and a timestamped file; the two outcomes are not stored in any field.
        if (currentImage == null || currentImage.empty()) {
            JOptionPane.showMessageDialog(this, "没有可用的图像，请先拍照", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        resultArea.setText("正在检测刀具孔...\n\n");
        
        try {
            // Without calibration this is currentImage itself, which is why the drawing further
            // down works on a clone and leaves the capture unmarked.
            Mat workingImage = currentImage;
            
            // 如果已标定，先应用透视校正
            if (isCalibrated && perspectiveMatrix != null) {
                resultArea.append("【步骤0】应用透视校正...\n");
                workingImage = new Mat();
                // Same matrix and output size as applyPerspectiveCorrection, so every pixel
                // coordinate below is in warped space when calibrated.
                Imgproc.warpPerspective(currentImage, workingImage, perspectiveMatrix, 
                                       new org.opencv.core.Size(warpedWidth, warpedHeight));
                resultArea.append("透视校正完成，校正后尺寸: " + workingImage.cols() + "x" + workingImage.rows() + "\n\n");
                
                // 保存校正后的图像用于调试
                Imgcodecs.imwrite("tool_images/warped_for_detection.jpg", workingImage);
            } else {
                resultArea.append("提示: 未进行四点标定，直接在原图上检测\n");
                resultArea.append("如果金属块不是水平放置，建议先进行四点标定\n\n");
            }
            
            // 识别所有圆形孔
            resultArea.append("【步骤1】检测圆形孔...\n");
            resultArea.append("图像尺寸: " + workingImage.cols() + "x" + workingImage.rows() + "\n");
            
            Mat gray = new Mat();
            // COLOR_BGR2GRAY needs a three-channel input, which currentImage and its warped copy
            // both are.
            Imgproc.cvtColor(workingImage, gray, Imgproc.COLOR_BGR2GRAY);
            
            Mat blurred = new Mat();
            // A 9x9 Gaussian with sigma 2 suppresses sensor noise and fine texture that would
            // otherwise create spurious circle votes.
            Imgproc.GaussianBlur(gray, blurred, new org.opencv.core.Size(9, 9), 2);
            
            Mat circles = new Mat();
            // HOUGH_GRADIENT with dp 1, at least 50 px between centres, Canny upper threshold 100,
            // accumulator threshold 30 and radii 25–70 px. The output is a 1xN Mat whose columns
            // are (x, y, r), so cols() is the number of circles.
            Imgproc.HoughCircles(blurred, circles, Imgproc.HOUGH_GRADIENT, 
                               1, 50, 100, 30, 25, 70);
            
            resultArea.append("初步检测到 " + circles.cols() + " 个圆\n");
            
            // 如果初步检测不足，使用更宽松的参数
            if (circles.cols() < 2) {
                // The looser pass (40 px spacing, thresholds 80 and 25, radii 20–80) runs only
                // when fewer than two circles were found, and it overwrites the first result.
                Imgproc.HoughCircles(blurred, circles, Imgproc.HOUGH_GRADIENT, 
                                   1, 40, 80, 25, 20, 80);
                resultArea.append("宽松参数检测到 " + circles.cols() + " 个圆\n");
            }
            
            // At least two circles are needed to form a row and pick two positions.
            if (circles.cols() < 2) {
                resultArea.append("错误: 未检测到足够的圆形孔\n");
                statusLabel.setText("检测失败: 未找到刀具孔");
                return;
            }
            
            // 收集所有检测到的圆
            List<double[]> allCircles = new ArrayList<>();
            for (int i = 0; i < circles.cols(); i++) {
                double[] c = circles.get(0, i);
                allCircles.add(c);
                resultArea.append(String.format("  圆%d: x=%.0f, y=%.0f, r=%.0f\n", 
                    i + 1, c[0], c[1], c[2]));
            }
            
            // 查找同一水平线上的孔（刀具孔在同一排）
            resultArea.append("\n【步骤2】查找同一水平线上的孔...\n");
            // findHolesInLine filters by radius, picks the y level holding the most circles and
            // returns that row sorted left to right, which the index choice below depends on.
            List<double[]> toolHoles = findHolesInLine(allCircles);
            
            if (toolHoles.size() < 2) {
                resultArea.append("错误: 未找到排成一排的刀具孔\n");
                statusLabel.setText("检测失败: 未找到刀具孔排列");
                return;
            }
            
            resultArea.append("找到 " + toolHoles.size() + " 个刀具孔\n");
            for (int i = 0; i < toolHoles.size(); i++) {
                double[] h = toolHoles.get(i);
                resultArea.append(String.format("  孔%d: x=%.0f, y=%.0f, r=%.0f\n", 
                    i + 1, h[0], h[1], h[2]));
            }
            
            // 验证孔间距一致性
            resultArea.append("\n【步骤3】验证孔间距一致性...\n");
            // Only the average spacing and confidence are reported, and the spacing is passed to
            // the filter below; a low confidence or invalid result does not stop detection.
            HoleValidationResult validation = validateHoleSpacing(toolHoles);
            resultArea.append("平均间距: " + String.format("%.1f", validation.avgSpacing) + " 像素\n");
            resultArea.append("置信度: " + String.format("%.1f%%", validation.confidence * 100) + "\n");
            
            // 如果孔数过多，通过间距筛选
            if (toolHoles.size() > 4) {
                // With more than four holes in the row, the four with the most even spacing are
                // kept, still in x order.
                toolHoles = filterHolesBySpacing(toolHoles, validation.avgSpacing);
                resultArea.append("筛选后保留 " + toolHoles.size() + " 个刀具孔\n");
            }
            
            // 确定2号位和3号位
            resultArea.append("\n【步骤4】确定2号位和3号位...\n");
            
            // Holes are sorted by x. With three or more, the second and third from the left become
            // 2号位 and 3号位 (indices 1 and 2); with exactly two, those two are taken as 2号位 and 3号位.
            int pos2Index, pos3Index;
            int numHoles = toolHoles.size();
            
            if (numHoles >= 4) {
                // 4个或更多孔：2号位=第2个，3号位=第3个
                pos2Index = 1;
                pos3Index = 2;
                resultArea.append("检测到4个孔，2号位=孔2，3号位=孔3\n");
            } else if (numHoles == 3) {
                // 只有3个孔：2号位=第2个，3号位=第3个
                pos2Index = 1;
                pos3Index = 2;
                resultArea.append("检测到3个孔，2号位=孔2，3号位=孔3\n");
            } else {
                // 只有2个孔：假设为2号位和3号位
                pos2Index = 0;
                pos3Index = 1;
                resultArea.append("检测到2个孔，假设为2号位和3号位\n");
            }
            
            double[] hole2 = toolHoles.get(pos2Index);
            double[] hole3 = toolHoles.get(pos3Index);
            
            // 计算平均半径
            double avgRadius = 0;
            // The mean radius over the whole row, not just the two chosen holes, sizes both boxes
            // identically.
            for (double[] h : toolHoles) {
                avgRadius += h[2];
            }
            avgRadius /= toolHoles.size();
            
            // 生成2号位和3号位的ROI（以孔中心为中心）
            int x2 = (int)hole2[0], y2 = (int)hole2[1], r2 = (int)avgRadius;
            int x3 = (int)hole3[0], y3 = (int)hole3[1], r3 = (int)avgRadius;
            // Example: a mean radius of 40 gives a 100 px square, 50 px each side of the centre,
            // enough to take in the hole rim.
            int roiSize = (int)(avgRadius * 2.5);  // ROI边长为平均半径的2.5倍
            
            // Boxes are clamped to the image: for a centre at x=30 with roiSize 100 the left edge
            // becomes 0 and the width stays 100, so the box shifts right rather than shrinking;
            // for x=1250 in a 1280-wide image the left edge is 1200 and the width min(100, 80)=80.
            Rect pos2Rect = new Rect(Math.max(0, x2 - roiSize/2), Math.max(0, y2 - roiSize/2),
                                    Math.min(roiSize, workingImage.cols() - Math.max(0, x2 - roiSize/2)),
                                    Math.min(roiSize, workingImage.rows() - Math.max(0, y2 - roiSize/2)));
            Rect pos3Rect = new Rect(Math.max(0, x3 - roiSize/2), Math.max(0, y3 - roiSize/2),
                                    Math.min(roiSize, workingImage.cols() - Math.max(0, x3 - roiSize/2)),
                                    Math.min(roiSize, workingImage.rows() - Math.max(0, y3 - roiSize/2)));
            
            resultArea.append(String.format("2号位孔: 中心(%d, %d), 半径%d\n", x2, y2, r2));
            resultArea.append(String.format("3号位孔: 中心(%d, %d), 半径%d\n", x3, y3, r3));
            resultArea.append("2号位ROI: " + pos2Rect + "\n");
            resultArea.append("3号位ROI: " + pos3Rect + "\n");
            
            // 提取区域并保存
            Mat current2 = new Mat(workingImage, pos2Rect);
            Mat current3 = new Mat(workingImage, pos3Rect);
            
            // These are views into workingImage, written out for inspection before they are
            // analysed.
            Imgcodecs.imwrite("tool_images/detected_pos2.jpg", current2);
            Imgcodecs.imwrite("tool_images/detected_pos3.jpg", current3);
            resultArea.append("2号位和3号位区域已保存\n");
            
            // 分析2号位和3号位（判断有无刀）
            resultArea.append("\n【步骤5】综合分析判断...\n\n");
            
            resultArea.append("【2号位分析】\n");
            // Each box is judged on its own by the brightness and texture rules in
            // analyzeHoleForTool, without the templates.
            boolean pos2HasTool = analyzeHoleForTool(current2, "2号位", resultArea);
            
            resultArea.append("\n【3号位分析】\n");
            boolean pos3HasTool = analyzeHoleForTool(current3, "3号位", resultArea);
            
            // 最终结果
            resultArea.append("\n=== 判断结果 ===\n");
            resultArea.append(String.format("2号位: %s\n", pos2HasTool ? "有刀具 ✓" : "无刀具 ✗"));
            resultArea.append(String.format("3号位: %s\n", pos3HasTool ? "有刀具 ✓" : "无刀具 ✗"));
            
            // 在图像上绘制结果
            Mat resultImage = workingImage.clone();
            
            // Scalars are in BGR order: (0,255,0) is green for a tool, (0,0,255) red for empty,
            // and (255,255,0) below is cyan.
            Scalar color2 = pos2HasTool ? new Scalar(0, 255, 0) : new Scalar(0, 0, 255);
            Scalar color3 = pos3HasTool ? new Scalar(0, 255, 0) : new Scalar(0, 0, 255);
            
            // 绘制所有刀具孔（青色）
            for (int i = 0; i < toolHoles.size(); i++) {
                double[] h = toolHoles.get(i);
                int hx = (int)h[0], hy = (int)h[1], hr = (int)h[2];
                Imgproc.circle(resultImage, new org.opencv.core.Point(hx, hy), hr, new Scalar(255, 255, 0), 2);
                // Each hole is numbered from 1 in x order, with the number placed above its circle
                // so the choice of holes 2 and 3 can be checked by eye.
                Imgproc.putText(resultImage, String.valueOf(i+1), 
                    new org.opencv.core.Point(hx-10, hy-hr-10), Imgproc.FONT_HERSHEY_SIMPLEX, 0.8, new Scalar(255, 255, 0), 2);
            }
            
            // 2号位和3号位高亮显示
            Imgproc.rectangle(resultImage, pos2Rect, color2, 3);
            Imgproc.putText(resultImage, pos2HasTool ? "2:HAS" : "2:EMPTY", 
                new org.opencv.core.Point(pos2Rect.x + 5, pos2Rect.y + 25), 
                Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, color2, 2);
                
            Imgproc.rectangle(resultImage, pos3Rect, color3, 3);
            Imgproc.putText(resultImage, pos3HasTool ? "3:HAS" : "3:EMPTY", 
                new org.opencv.core.Point(pos3Rect.x + 5, pos3Rect.y + 25), 
                Imgproc.FONT_HERSHEY_SIMPLEX, 0.6, color3, 2);
            
            // 显示结果
            BufferedImage resultBuffered = matToBufferedImage(resultImage);
            // The annotated image replaces the capture in cameraView and is shown at its own pixel
            // size, not scaled to the view.
            ImageIcon icon = new ImageIcon(resultBuffered);
            cameraView.removeAll();
            cameraView.setLayout(new BorderLayout());
            cameraView.add(new JLabel(icon), BorderLayout.CENTER);
            cameraView.revalidate();
            
            // 保存结果图像
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // Timestamped to the second like the other outputs, so two runs within one second
            // write to the same file.
            String fileName = "tool_images/auto_detected_" + sdf.format(new Date()) + ".jpg";
            Imgcodecs.imwrite(fileName, resultImage);
            
            resultArea.append("\n检测结果已保存: " + fileName + "\n");
            statusLabel.setText(String.format("检测完成: 2号位%s, 3号位%s", 
                pos2HasTool ? "有刀" : "无刀", pos3HasTool ? "有刀" : "无刀"));
            
        } catch (Exception e) {
            // Any OpenCV or index error is appended to the log; the status line keeps its previous
            // text.
            resultArea.append("检测过程中发生错误: " + e.getMessage() + "\n");
            e.printStackTrace();
        }
    }
    
    /**
     * 使用模板匹配在图像中找到金属块
     * @param image 场景图像
     * @param template 金属块模板
     * @return 匹配到的金属块区域，如果未找到返回null
     */
    private Rect findMetalBlockByTemplate(Mat image, Mat template) {
        // Multi-scale search: the blurred gray template is resized over eleven scales from 0.4 to
        // 1.4 and matched against the blurred gray scene with two methods, and the single best
        // score over all scales decides the rectangle, returned in scene coordinates at the
        // winning scale, or null below MATCH_THRESHOLD.
        try {
            // 尝试多个缩放比例
            double[] scales = {0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0, 1.1, 1.2, 1.3, 1.4};
            double bestScore = 0;
            Rect bestRect = null;
            double bestScale = 1.0;
            
            // 将图像转换为灰度图（处理BGR、BGRA等多种格式）
            Mat imageGray = new Mat();
            Mat templateGray = new Mat();
            
            // 处理场景图像的通道数
            if (image.channels() == 3) {
                // Three channels are treated as BGR and four as BGRA; anything else, such as an
                // already gray image, is used as it is.
                Imgproc.cvtColor(image, imageGray, Imgproc.COLOR_BGR2GRAY);
            } else if (image.channels() == 4) {
                Imgproc.cvtColor(image, imageGray, Imgproc.COLOR_BGRA2GRAY);
            } else {
                imageGray = image.clone();
            }
            
            // 处理模板图像的通道数
            if (template.channels() == 3) {
                Imgproc.cvtColor(template, templateGray, Imgproc.COLOR_BGR2GRAY);
            } else if (template.channels() == 4) {
                Imgproc.cvtColor(template, templateGray, Imgproc.COLOR_BGRA2GRAY);
            } else {
                templateGray = template.clone();
            }
            
            // 应用高斯模糊，减少噪声
            Mat imageBlurred = new Mat();
            Mat templateBlurred = new Mat();
            // A light 3x3 blur on both inputs keeps pixel noise from dominating the correlation.
            Imgproc.GaussianBlur(imageGray, imageBlurred, new org.opencv.core.Size(3, 3), 0);
            Imgproc.GaussianBlur(templateGray, templateBlurred, new org.opencv.core.Size(3, 3), 0);
            
            resultArea.append("图像通道数: " + image.channels() + ", 模板通道数: " + template.channels() + "\n");
            
            for (double scale : scales) {
                // 缩放模板
                int newWidth = (int)(templateBlurred.cols() * scale);
                int newHeight = (int)(templateBlurred.rows() * scale);
                
                // 确保模板小于图像
                if (newWidth >= imageBlurred.cols() - 10 || newHeight >= imageBlurred.rows() - 10) continue;
                // A scale is skipped when the resized template would not be at least 10 px smaller
                // than the scene in both directions, or would be under 50x20. Example: a 1000x400
                // template in a 1280x720 scene skips 1.3 and 1.4 (1300 and 1400 px wide).
                if (newWidth < 50 || newHeight < 20) continue; // 模板太小
                
                Mat scaledTemplate = new Mat();
                Imgproc.resize(templateBlurred, scaledTemplate, new org.opencv.core.Size(newWidth, newHeight));
                
                // 使用多种匹配方法
                double maxScore = 0;
                Point maxLoc = null;
                
                // 方法1: TM_CCOEFF_NORMED (归一化相关系数)
                Mat result1 = new Mat();
                // TM_CCOEFF_NORMED scores lie in [-1, 1]; maxScore starts at 0, so a scale where
                // this stays negative can only score through the second method.
                Imgproc.matchTemplate(imageBlurred, scaledTemplate, result1, Imgproc.TM_CCOEFF_NORMED);
                Core.MinMaxLocResult mmr1 = Core.minMaxLoc(result1);
                if (mmr1.maxVal > maxScore) {
                    maxScore = mmr1.maxVal;
                    maxLoc = mmr1.maxLoc;
                }
                
                // 方法2: TM_CCORR_NORMED (归一化相关)
                Mat result2 = new Mat();
                Imgproc.matchTemplate(imageBlurred, scaledTemplate, result2, Imgproc.TM_CCORR_NORMED);
                Core.MinMaxLocResult mmr2 = Core.minMaxLoc(result2);
                // TM_CCORR_NORMED lies in [0, 1] for non-negative images and is scaled by 0.8
                // before competing: a CCOEFF peak of 0.5 against a CCORR peak of 0.9 (0.72 after
                // scaling) takes the CCORR location.
                double adjustedScore2 = mmr2.maxVal * 0.8; // 降低CCORR的权重
                if (adjustedScore2 > maxScore) {
                    maxScore = adjustedScore2;
                    maxLoc = mmr2.maxLoc;
                }
                
                // Strict comparison keeps the earlier, smaller scale when two scales tie.
                if (maxScore > bestScore && maxLoc != null) {
                    bestScore = maxScore;
                    bestScale = scale;
                    bestRect = new Rect((int)maxLoc.x, (int)maxLoc.y, newWidth, newHeight);
                }
            }
            
            resultArea.append(String.format("最佳匹配: 尺度=%.1f, 匹配度=%.2f\n", bestScale, bestScore));
            
            // A best score under 0.35 is treated as no block found and the caller receives null.
            if (bestScore < MATCH_THRESHOLD) {
                resultArea.append("匹配度过低 (<" + MATCH_THRESHOLD + ")，可能未找到金属块\n");
                resultArea.append("提示: 请确保样例图片与实际拍摄角度、光照条件相近\n");
                return null;
            }
            
            return bestRect;
            
        } catch (Exception e) {
            resultArea.append("模板匹配出错: " + e.getMessage() + "\n");
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 在金属块区域内检测刀具孔
     * @param blockGray 灰度图像
     * @param circles 输出参数：检测到的圆形
     * @return 检测到的有效孔列表
     */
    private List<double[]> detectHolesInBlock(Mat blockGray, Mat circles) {
        List<double[]> holes = new ArrayList<>();
        
        // 根据金属块宽度估算孔半径
        int blockWidth = blockGray.cols();
        // Expected radius is a tenth of the block width, with the Hough range built around it.
        // Example: a 400 px wide block expects radius 40, searches 25–65 px with centres at least
        // 66 px apart, and retries at 20–75 px and 50 px apart when fewer than two circles turn
        // up. blockGray must be 8-bit single channel, and the caller's circles Mat is overwritten.
        int expectedHoleRadius = blockWidth / 10;  // 预期半径
        
        // 半径范围
        int minRadius = Math.max(15, expectedHoleRadius - 15);  // 最小半径
        int maxRadius = Math.min(80, expectedHoleRadius + 25);  // 最大半径
        
        resultArea.append("预期孔半径范围: " + minRadius + "-" + maxRadius + "\n");
        
        // 检测圆形
        Imgproc.HoughCircles(blockGray, circles, Imgproc.HOUGH_GRADIENT, 
                           1,            // 分辨率比例
                           blockWidth / 6,  // 圆心之间最小距离
                           100,          // Canny阈值上限
                           30,           // 累加器阈值
                           minRadius,    // 最小半径
                           maxRadius);   // 最大半径
        
        resultArea.append("初步检测到 " + circles.cols() + " 个圆\n");
        
        // 如果检测不足，进一步放宽参数
        if (circles.cols() < 2) {
            Imgproc.HoughCircles(blockGray, circles, Imgproc.HOUGH_GRADIENT, 
                               1, blockWidth / 8, 80, 20,
                               minRadius - 5, maxRadius + 10);
            resultArea.append("宽松参数检测到 " + circles.cols() + " 个圆\n");
        }
        
        // 筛选圆：应该在金属块水平中线附近
        int blockHeight = blockGray.rows();
        // Only circles whose centre lies in the middle half of the block height are kept; for a
        // 200 px tall block that is y from 50 to 150 inclusive.
        int yMin = blockHeight / 4;  // Y位置应在上下四分之一之间
        int yMax = blockHeight * 3 / 4;
        
        for (int i = 0; i < circles.cols(); i++) {
            double[] c = circles.get(0, i);
            if (c[1] >= yMin && c[1] <= yMax) {
                holes.add(c);
            }
        }
        
        // 按X坐标排序
        holes.sort((a, b) -> Double.compare(a[0], b[0]));
        
        // Returned sorted by x; the caller's circles Mat still holds the unfiltered Hough output.
        return holes;
    }
    
    /**
     * 获取预设的孔位置（4个孔均匀分布在金属块宽度上）
     */
    private List<double[]> getPresetHolePositions(int blockWidth, int blockHeight) {
        List<double[]> holes = new ArrayList<>();
        
        // Four equally wide slots with the holes at their centres: an 800x200 block gives x = 100,
        // 300, 500, 700, y = 100 and radius 80, so neighbouring holes are a quarter of the width
        // apart.
        double[] positions = {0.125, 0.375, 0.625, 0.875};  // 相对X位置
        double centerY = blockHeight / 2.0;
        double radius = blockWidth / 10.0;
        
        for (double pos : positions) {
            double x = blockWidth * pos;
            holes.add(new double[]{x, centerY, radius});
        }
        
        resultArea.append("使用预设孔位置:\n");
        for (int i = 0; i < holes.size(); i++) {
            double[] h = holes.get(i);
            resultArea.append(String.format("  孔%d: x=%.0f, y=%.0f, r=%.0f\n", i+1, h[0], h[1], h[2]));
        }
        
        return holes;
    }
    
    /**
     * 孔位验证结果类
     */
    private static class HoleValidationResult {
        /**
         * Produced by validateHoleSpacing: confidence is clamped to 0–1, avgSpacing is in pixels
         * along x, and spacingDeviation is the standard deviation of the gaps divided by their
         * mean, a ratio rather than pixels.
         */
        boolean isValid;           // 是否有效
        double confidence;         // 置信度 (0-1)
        double avgSpacing;         // 平均间距
        double spacingDeviation;   // 间距偏差
        String message;            // 验证消息
        
        HoleValidationResult(boolean isValid, double confidence, double avgSpacing, double spacingDeviation, String message) {
            this.isValid = isValid;
            this.confidence = confidence;
            this.avgSpacing = avgSpacing;
            this.spacingDeviation = spacingDeviation;
            this.message = message;
        }
    }
    
    /**
     * 使用多组参数检测圆形，合并结果
     */
    private List<double[]> detectHolesWithMultipleParams(Mat blurred, Mat circles) {
        // Runs up to three parameter sets on the same blurred image and merges their circles. A
        // pass contributes only if it found at least two circles; a circle within 20 px in both x
        // and y of one already kept is dropped; only radii 25–65 px are accepted whatever the set
        // searched; and once four holes are collected the remaining sets are skipped. The circles
        // Mat ends up holding the last pass's raw output.
        List<double[]> allHoles = new ArrayList<>();
        
        // 定义多组参数配置
        // 格式: {dp, minDist, param1, param2, minRadius, maxRadius}
        int[][] paramSets = {
            {1, 40, 100, 30, 25, 65},   // 参数组1
            {1, 35, 80, 25, 20, 70},    // 参数组2: 宽松
            {1, 45, 120, 35, 30, 60}    // 参数组3: 更高阈值
        };
        
        for (int[] params : paramSets) {
            Imgproc.HoughCircles(blurred, circles, Imgproc.HOUGH_GRADIENT,
                               params[0],   // dp
                               params[1],   // minDist
                               params[2],   // param1
                               params[3],   // param2
                               params[4],   // minRadius
                               params[5]);  // maxRadius
            
            resultArea.append(String.format("参数[minDist=%d, p1=%d, p2=%d, r=%d-%d]: 检测到 %d 个圆\n", 
                params[1], params[2], params[3], params[4], params[5], circles.cols()));
            
            // 收集所有检测到的圆
            if (circles.cols() >= 2) {
                for (int i = 0; i < circles.cols(); i++) {
                    double[] c = circles.get(0, i);
                    
                    // 检查是否与已有的孔太接近（避免重复）
                    boolean isDuplicate = false;
                    for (double[] existing : allHoles) {
                        if (Math.abs(existing[0] - c[0]) < 20 && Math.abs(existing[1] - c[1]) < 20) {
                            isDuplicate = true;
                            break;
                        }
                    }
                    
                    // The radius filter uses fixed bounds, so circles the second set finds at
                    // radius 20–24 or 66–70 are discarded.
                    if (!isDuplicate && c[2] >= 25 && c[2] <= 65) {
                        allHoles.add(c);
                    }
                }
            }
            
            // 如果已经找到至少4个孔，提前结束
            if (allHoles.size() >= 4) {
                break;
            }
        }
        
        return allHoles;
    }
    
    /**
     * 查找排在同一水平线上的孔
     */
    private List<double[]> findHolesInLine(List<double[]> allCircles) {
        // 首先过滤半径合理的圆
        List<double[]> candidates = new ArrayList<>();
        // The first filter matches the radius range of the first Hough pass in
        // autoDetectToolHoles; the wider 20–80 px filter is tried only when fewer than two circles
        // pass. Even then fewer than two may remain, and the caller checks the size.
        for (double[] c : allCircles) {
            if (c[2] >= 25 && c[2] <= 70) {
                candidates.add(c);
            }
        }
        
        if (candidates.size() < 2) {
            // 放宽条件再试一次
            candidates.clear();
            for (double[] c : allCircles) {
                if (c[2] >= 20 && c[2] <= 80) {
                    candidates.add(c);
                }
            }
        }
        
        // 按Y坐标分组，找出同一水平线上的孔
        return findHolesOnSameLine(candidates);
    }
    
    /**
     * 找出同一水平线上的孔（Y坐标相近）
     */
    private List<double[]> findHolesOnSameLine(List<double[]> allHoles) {
        // For each circle, counts the circles within 50 px in y (itself included) and keeps the
        // largest group, the first one on ties; bestY is that group's mean y, and every circle
        // within 50 px of bestY joins the row. Example: y values 100, 110, 130 and 400 form a
        // group of three around 100 with mean 113.3, and the row keeps those three. An empty input
        // yields an empty list.
        double yTolerance = 50.0;  // Y坐标容差
        
        // 找出Y坐标最集中的一组孔
        double bestY = 0;
        int maxCount = 0;
        
        for (double[] c1 : allHoles) {
            int count = 0;
            double sumY = 0;
            for (double[] c2 : allHoles) {
                if (Math.abs(c1[1] - c2[1]) < yTolerance) {
                    count++;
                    sumY += c2[1];
                }
            }
            if (count > maxCount) {
                maxCount = count;
                bestY = sumY / count;
            }
        }
        
        // 提取这条水平线上的所有孔
        List<double[]> lineHoles = new ArrayList<>();
        // The row is re-selected around the mean, so it can differ from the winning group, e.g.
        // take in a circle 60 px below the seed circle that lies within 50 px of the group mean.
        for (double[] c : allHoles) {
            if (Math.abs(c[1] - bestY) < yTolerance) {
                lineHoles.add(c);
            }
        }
        
        // 按X坐标排序
        lineHoles.sort((a, b) -> Double.compare(a[0], b[0]));
        
        // Sorted left to right, which the position indexing and the spacing calculations assume.
        return lineHoles;
    }
    
    /**
     * 验证孔间距一致性
     */
    private HoleValidationResult validateHoleSpacing(List<double[]> holes) {
        // Fewer than two holes gives an invalid result with zero confidence and spacing.
        if (holes.size() < 2) {
            return new HoleValidationResult(false, 0, 0, 1, "孔数量不足");
        }
        
        // 计算相邻孔之间的间距
        List<Double> spacings = new ArrayList<>();
        // Gaps are differences of consecutive x values, so the list must already be sorted by x
        // for them to be positive.
        for (int i = 1; i < holes.size(); i++) {
            double spacing = holes.get(i)[0] - holes.get(i - 1)[0];
            spacings.add(spacing);
        }
        
        // 计算平均间距
        double avgSpacing = 0;
        for (double s : spacings) {
            avgSpacing += s;
        }
        avgSpacing /= spacings.size();
        
        // 计算间距标准差
        double variance = 0;
        for (double s : spacings) {
            variance += Math.pow(s - avgSpacing, 2);
        }
        // Population standard deviation of the gaps, which is then divided by their mean. Example:
        // x = 100, 300, 500, 720 gives gaps 200, 200, 220, mean 206.7, deviation 9.4 and ratio
        // 0.046, which costs no confidence.
        double stdDev = Math.sqrt(variance / spacings.size());
        
        // 计算偏差比例
        double deviation = stdDev / avgSpacing;
        
        // 计算半径一致性（刀具孔大小应该一致）
        double avgRadius = 0;
        for (double[] h : holes) {
            avgRadius += h[2];
        }
        avgRadius /= holes.size();
        
        double radiusVariance = 0;
        for (double[] h : holes) {
            radiusVariance += Math.pow(h[2] - avgRadius, 2);
        }
        double radiusStdDev = Math.sqrt(radiusVariance / holes.size());
        // Same ratio for the radii. Example: radii 40, 42, 38, 40 average 40 with deviation 1.41,
        // a ratio of 0.035, below every penalty band.
        double radiusDeviation = radiusStdDev / avgRadius;
        
        // 综合判断置信度
        // 间距偏差小 + 半径一致 = 高置信度
        double confidence = 1.0;
        
        // 间距偏差影响
        if (deviation > 0.3) {
            // Example: a spacing ratio of 0.25 costs 0.2 and a radius ratio of 0.22 costs 0.15,
            // leaving 0.65 before the hole-count adjustment.
            confidence -= 0.4;
        } else if (deviation > 0.2) {
            confidence -= 0.2;
        } else if (deviation > 0.1) {
            confidence -= 0.1;
        }
        
        // 半径一致性影响
        if (radiusDeviation > 0.3) {
            confidence -= 0.3;
        } else if (radiusDeviation > 0.2) {
            confidence -= 0.15;
        }
        
        // 检测到4个孔是最佳情况
        if (holes.size() == 4) {
            // Continuing that example with four holes gives 0.65 + 0.1 = 0.75; the even four-hole
            // row from the earlier example reaches 1.1 and is clamped to 1.0 below.
            confidence += 0.1;
        } else if (holes.size() == 3) {
            confidence -= 0.1;
        } else if (holes.size() == 2) {
            confidence -= 0.3;  // 只有2个孔不太可靠
        } else if (holes.size() > 4) {
            confidence -= 0.2;  // 太多孔可能混入了其他圆
        }
        
        confidence = Math.max(0, Math.min(1, confidence));
        
        // 判断是否有效
        boolean isValid = deviation < 0.25 && radiusDeviation < 0.25 && holes.size() >= 2;
        
        String message;
        // Validity uses 0.25 cut-offs on both ratios, independent of the confidence bands; when
        // both ratios are too large the message names the spacing problem.
        if (isValid) {
            message = "孔间距一致性良好";
        } else {
            if (deviation >= 0.25) {
                message = String.format("孔间距不均匀 (偏差%.1f%%)", deviation * 100);
            } else if (radiusDeviation >= 0.25) {
                message = String.format("孔半径不一致 (偏差%.1f%%)", radiusDeviation * 100);
            } else {
                message = "检测异常";
            }
        }
        
        return new HoleValidationResult(isValid, confidence, avgSpacing, deviation, message);
    }
    
    /**
     * 根据间距筛选孔（去除可能的误检）
     */
    private List<double[]> filterHolesBySpacing(List<double[]> holes, double expectedSpacing) {
        // Four or fewer holes come back unchanged. Otherwise every increasing quadruple of indices
        // is scored, n choose 4 of them (15 for six holes), and the one whose three gaps differ
        // least in sum from their own mean wins, the first found on ties. Because the indices
        // increase over an x-sorted list, the kept four stay in x order. Example: x = 100, 200,
        // 300, 350, 400 keeps 100, 200, 300, 400 with score 0.
        if (holes.size() <= 4) return holes;
        
        // 找出间距最均匀的4个孔的组合
        
        List<double[]> bestCombination = null;
        double bestScore = Double.MAX_VALUE;
        
        // 尝试所有可能的4孔组合
        for (int i = 0; i < holes.size() - 3; i++) {
            for (int j = i + 1; j < holes.size() - 2; j++) {
                for (int k = j + 1; k < holes.size() - 1; k++) {
                    for (int l = k + 1; l < holes.size(); l++) {
                        List<double[]> combo = new ArrayList<>();
                        combo.add(holes.get(i));
                        combo.add(holes.get(j));
                        combo.add(holes.get(k));
                        combo.add(holes.get(l));
                        
                        // 计算这个组合的间距偏差
                        double s1 = combo.get(1)[0] - combo.get(0)[0];
                        double s2 = combo.get(2)[0] - combo.get(1)[0];
                        double s3 = combo.get(3)[0] - combo.get(2)[0];
                        
                        double avg = (s1 + s2 + s3) / 3;
                        double score = Math.abs(s1 - avg) + Math.abs(s2 - avg) + Math.abs(s3 - avg);
                        
                        if (score < bestScore) {
                            bestScore = score;
                            bestCombination = combo;
                        }
                    }
                }
            }
        }
        
        return bestCombination != null ? bestCombination : new ArrayList<>(holes.subList(0, 4));
    }
    
    /**
     * 检测缺失的孔位置（返回1-4中缺失的位置）
     */
    private int detectMissingHolePosition(List<double[]> holes, double avgSpacing) {
        // Only three-hole rows are handled; any other count returns 0. Example with avgSpacing
        // 200: x = 100, 450, 650 has a first gap of 350 (over 300) and returns 1; x = 100, 300,
        // 650 has a second gap of 350 and returns 4; x = 100, 300, 500 has no large gap and a span
        // of 400, below 0.8 × 600, so it returns 1.
        if (holes.size() != 3) return 0;
        
        // 计算每两个孔之间的间距
        double s1 = holes.get(1)[0] - holes.get(0)[0];
        double s2 = holes.get(2)[0] - holes.get(1)[0];
        
        // 如果某个间距异常大，说明缺失位置在那里
        if (s1 > avgSpacing * 1.5) {
            return 1;
        } else if (s2 > avgSpacing * 1.5) {
            return 4;
        }
        
        // 如果没有明显的间距异常，使用总跨度判断
        double totalSpan = holes.get(2)[0] - holes.get(0)[0];
        double expectedSpan = avgSpacing * 3;
        
        if (totalSpan < expectedSpan * 0.8) {
            return 1;  // 假设是位置1
        } else {
            return 2;  // 假设是位置2
        }
    }
    
    /**
     * 检测两个孔所在的位置（返回两个位置编号）
     */
    private int[] detectTwoHolePositions(List<double[]> holes, double avgSpacing) {
        // Compares the single gap with avgSpacing. Example with avgSpacing 200: a gap of 250
        // (under 300) returns {2, 3}, 450 (under 500) returns {1, 3}, and 600 returns {1, 4}; any
        // count other than two returns {1, 2}.
        if (holes.size() != 2) {
            return new int[]{1, 2};  // 默认假设
        }
        
        double spacing = holes.get(1)[0] - holes.get(0)[0];
        
        // 根据间距判断位置
        if (spacing < avgSpacing * 1.5) {
            // 两个孔相邻，可能是中间的两个
            return new int[]{2, 3};
        } else if (spacing < avgSpacing * 2.5) {
            // 中等间距
            return new int[]{1, 3};
        } else {
            // 较大间距，可能是边缘的两个
            return new int[]{1, 4};
        }
    }
    
    /**
     * 绘制调试孔位（用于预览）
     */
    private void drawDebugHoles(List<double[]> holes) {
        // Draws on a clone of the raw capture, not a warped image, so hole coordinates must be in
        // raw capture space; (0,255,255) in BGR is yellow, and labels read ?1, ?2 and so on in
        // list order.
        Mat debugImage = currentImage.clone();
        
        for (int i = 0; i < holes.size(); i++) {
            double[] h = holes.get(i);
            int cx = (int)h[0], cy = (int)h[1], r = (int)h[2];
            Imgproc.circle(debugImage, new org.opencv.core.Point(cx, cy), r, new Scalar(0, 255, 255), 2);
            Imgproc.putText(debugImage, "?" + (i+1), 
                new org.opencv.core.Point(cx - 15, cy - r - 10), 
                Imgproc.FONT_HERSHEY_SIMPLEX, 0.8, new Scalar(0, 255, 255), 2);
        }
        
        // The debug image replaces cameraView's contents, and a copy goes to tool_images with a
        // one-second timestamp.
        BufferedImage debugBuffered = matToBufferedImage(debugImage);
        ImageIcon icon = new ImageIcon(debugBuffered);
        cameraView.removeAll();
        cameraView.setLayout(new BorderLayout());
        cameraView.add(new JLabel(icon), BorderLayout.CENTER);
        cameraView.revalidate();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = "tool_images/debug_holes_" + sdf.format(new Date()) + ".jpg";
        Imgcodecs.imwrite(fileName, debugImage);
        resultArea.append("\n调试图像已保存: " + fileName + "\n");
    }
    
    /**
     * 金属块检测结果类
     */
    private static class MetalBlockDetectionResult {
        /**
         * croppedBlock is a view into the image passed to detectAndCropMetalBlock, sharing its
         * pixels; hole x and y are relative to the crop's top-left corner, with radii unchanged.
         */
        Mat croppedBlock;           // 裁剪后的金属板图像
        List<double[]> holes;       // 检测到的孔列表（相对于裁剪图像的坐标）
        double avgRadius;           // 平均孔半径
        
        MetalBlockDetectionResult(Mat block, List<double[]> holes, double avgRadius) {
            this.croppedBlock = block;
            this.holes = holes;
            this.avgRadius = avgRadius;
        }
    }
    
    /**
     * 检测金属板并裁剪
     * 在整个图像中寻找刀具孔（圆形），以最左和最右的孔为基准裁剪
     */
    private Mat detectAndCropMetalBlock(Mat image) {
        // Finds a row of circular holes in the whole image and crops a band around them. Hough
        // runs with radii 15–60 px and, if fewer than two circles result, 10–80 px; candidates are
        // then kept only at radii 30–55 px and grouped by y with a 40 px tolerance, as
        // findHolesOnSameLine does with 50 px. Returns null when no row of two forms or on any
        // exception; on success the crop and relative holes are also stored in
        // lastDetectionResult.
        try {
            // 预处理
            Mat gray = new Mat();
            // Expects a three-channel BGR image, as COLOR_BGR2GRAY requires.
            Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);
            
            Mat blurred = new Mat();
            Imgproc.GaussianBlur(gray, blurred, new org.opencv.core.Size(9, 9), 2);
            
            // 使用Hough圆检测找到刀具孔
            Mat circles = new Mat();
            // 参数说明：
            // dp=1: 分辨率比例
            // minDist=40: 圆心之间最小距离
            // param1=100: Canny高阈值
            // param2=30: 累加器阈值
            // minRadius=15: 最小半径
            // maxRadius=60: 最大半径
            Imgproc.HoughCircles(blurred, circles, Imgproc.HOUGH_GRADIENT, 
                               1, 40, 100, 30, 15, 60);
            
            if (circles.cols() < 2) {
                // 如果检测到的圆太少，尝试调整参数
                Imgproc.HoughCircles(blurred, circles, Imgproc.HOUGH_GRADIENT, 
                                   1, 30, 80, 20, 10, 80);
            }
            
            if (circles.cols() < 2) {
                return null;  // 返回null，让上层处理
            }
            
            // 收集所有候选圆
            List<double[]> holes = new ArrayList<>();
            for (int i = 0; i < circles.cols(); i++) {
                double[] c = circles.get(0, i);
                // 过滤掉半径太小或太大的圆
                if (c[2] >= 30 && c[2] <= 55) {
                    holes.add(c);
                }
            }
            
            System.out.println("初步筛选后剩余 " + holes.size() + " 个候选孔");
            
            // 找到同一水平线上的孔（刀具孔应该在同一条线上）
            double yTolerance = 40.0;  // Y坐标容差
            
            // 找出最常见的Y坐标组
            double bestY = 0;
            int maxCount = 0;
            for (double[] h1 : holes) {
                int count = 0;
                double sumY = 0;
                for (double[] h2 : holes) {
                    if (Math.abs(h1[1] - h2[1]) < yTolerance) {
                        count++;
                        sumY += h2[1];
                    }
                }
                if (count > maxCount) {
                    maxCount = count;
                    bestY = sumY / count;
                }
            }
            
            // 提取这条水平线上的孔
            List<double[]> lineHoles = new ArrayList<>();
            for (double[] h : holes) {
                if (Math.abs(h[1] - bestY) < yTolerance) {
                    lineHoles.add(h);
                }
            }
            
            // When the strict 30–55 px band leaves fewer than two holes on the line, the band
            // widens to 25–60 px, but bestY from the strict pass is reused rather than recomputed.
            if (lineHoles.size() < 2) {
                System.out.println("严格筛选后孔数不足，尝试放宽条件");
                // 如果严格筛选后孔太少，尝试更宽松的条件
                holes.clear();
                for (int i = 0; i < circles.cols(); i++) {
                    double[] c = circles.get(0, i);
                    if (c[2] >= 25 && c[2] <= 60) {
                        holes.add(c);
                    }
                }
                // 再次按Y坐标筛选
                lineHoles.clear();
                for (double[] h : holes) {
                    if (Math.abs(h[1] - bestY) < yTolerance) {
                        lineHoles.add(h);
                    }
                }
            }
            
            if (lineHoles.size() < 2) {
                return null;  // 金属板上没有找到至少2个刀具孔
            }
            
            // 按X坐标排序
            lineHoles.sort((a, b) -> Double.compare(a[0], b[0]));
            
            // 如果孔数量过多，选择半径最接近平均值的4个
            if (lineHoles.size() > 4) {
                // More than four holes are cut to the four whose radius is closest to the row
                // mean, then re-sorted by x. Example: radii 40, 41, 39, 60, 40 average 44;
                // distances 4, 3, 5, 16, 4 drop the 60 px circle.
                double tempAvg = 0;
                for (double[] h : lineHoles) tempAvg += h[2];
                tempAvg /= lineHoles.size();
                double avgR = tempAvg;  // 最终的平均半径
                
                // 按与平均半径的差距排序
                lineHoles.sort((a, b) -> Double.compare(
                    Math.abs(a[2] - avgR),
                    Math.abs(b[2] - avgR)
                ));
                
                // 取前4个
                lineHoles = new ArrayList<>(lineHoles.subList(0, 4));
                lineHoles.sort((a, b) -> Double.compare(a[0], b[0]));  // 重新按X排序
                
                System.out.println("筛选后保留4个最可能的刀具孔");
            }
            
            // 以最左和最右的孔为边界
            double[] leftHole = lineHoles.get(0);
            double[] rightHole = lineHoles.get(lineHoles.size() - 1);
            
            // 计算平均半径
            double avgRadius = 0;
            for (double[] h : lineHoles) {
                avgRadius += h[2];
            }
            avgRadius /= lineHoles.size();
            
            // 添加边距，确保完整显示金属板
            int padding = (int)(avgRadius * 0.3);
            
            // 计算裁剪区域
            int x1 = (int)Math.max(0, leftHole[0] - avgRadius - padding);
            // The crop reaches one mean radius plus 30% of it beyond the outer holes and around
            // bestY, clamped to the image. Example: outer holes at x=200 and x=800, bestY 300,
            // mean radius 40: padding 12 gives x 148–852 and y 248–352, a 704x104 band.
            int x2 = (int)Math.min(image.cols(), rightHole[0] + avgRadius + padding);
            int y1 = (int)Math.max(0, bestY - avgRadius - padding);
            int y2 = (int)Math.min(image.rows(), bestY + avgRadius + padding);
            
            System.out.println("检测到 " + lineHoles.size() + " 个刀具孔");
            for (int i = 0; i < lineHoles.size(); i++) {
                double[] h = lineHoles.get(i);
                System.out.println("  孔" + (i+1) + ": x=" + h[0] + ", y=" + h[1] + ", r=" + h[2]);
            }
            System.out.println("平均半径: " + avgRadius);
            System.out.println("裁剪区域: x1=" + x1 + ", x2=" + x2 + ", y1=" + y1 + ", y2=" + y2);
            
            // 将孔坐标转换为相对坐标
            List<double[]> relativeHoles = new ArrayList<>();
            // Hole coordinates are shifted by the crop origin so they index into croppedBlock
            // directly.
            for (double[] h : lineHoles) {
                relativeHoles.add(new double[]{
                    h[0] - x1,  // 相对X
                    h[1] - y1,  // 相对Y
                    h[2]        // 半径不变
                });
            }
            
            // 裁剪图像
            Rect blockRect = new Rect(x1, y1, x2 - x1, y2 - y1);
            // The crop shares pixel data with the input image rather than copying it.
            Mat croppedBlock = new Mat(image, blockRect);
            
            // 保存检测结果
            lastDetectionResult = new MetalBlockDetectionResult(croppedBlock, relativeHoles, avgRadius);
            
            return croppedBlock;
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 分析刀具孔是否有刀（综合判断版）
     */
    private boolean analyzeHoleForTool(Mat holeImage, String posName, javax.swing.JTextArea resultArea) {
        // The text area argument receives the log lines; autoDetectToolHoles passes the frame's
        // own resultArea. All features come from a grayscale version of the hole box, and any
        // exception counts as no tool.
        try {
            // 转换为灰度图
            Mat gray = new Mat();
            // Three channels are converted from BGR; any other channel count is used as it is.
            if (holeImage.channels() == 3) {
                Imgproc.cvtColor(holeImage, gray, Imgproc.COLOR_BGR2GRAY);
            } else {
                gray = holeImage.clone();
            }
            
            // ===== 多维度特征分析 =====
            
            // 1. 基本统计特征
            MatOfDouble mean = new MatOfDouble();
            MatOfDouble stddev = new MatOfDouble();
            Core.meanStdDev(gray, mean, stddev);
            double meanVal = mean.get(0, 0)[0];
            double std = stddev.get(0, 0)[0];
            
            // 2. 中心区域分析（刀具通常在孔中心）
            int cx = gray.cols() / 2;
            int cy = gray.rows() / 2;
            // The centre square is a third of the shorter side: for a 100x100 box the centre is
            // (50, 50), centerSize 33, and the region spans 34–66 in both axes, 32x32 pixels.
            int centerSize = Math.min(gray.cols(), gray.rows()) / 3;
            int x1 = Math.max(0, cx - centerSize / 2);
            int y1 = Math.max(0, cy - centerSize / 2);
            int x2 = Math.min(gray.cols(), cx + centerSize / 2);
            int y2 = Math.min(gray.rows(), cy + centerSize / 2);
            Mat centerRegion = new Mat(gray, new Rect(x1, y1, x2 - x1, y2 - y1));
            Scalar centerMean = Core.mean(centerRegion);
            double centerBrightness = centerMean.val[0];
            
            // 3. 边缘检测 - 刀具会增加边缘点
            Mat edges = new Mat();
            Imgproc.Canny(gray, edges, 30, 100);
            int edgePixels = Core.countNonZero(edges);
            // Fraction of pixels that Canny marks as edges with thresholds 30 and 100, between 0
            // and 1; 0.12 means 12% of the box is edge.
            double edgeDensity = (double) edgePixels / (gray.rows() * gray.cols());
            
            // 4. 拉普拉斯变换 - 检测纹理变化
            Mat laplacian = new Mat();
            // The Laplacian goes to 64-bit floats so negative second derivatives survive; its
            // variance, the squared standard deviation, grows with fine texture and sharp detail.
            Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
            MatOfDouble lapMean = new MatOfDouble();
            MatOfDouble lapStd = new MatOfDouble();
            Core.meanStdDev(laplacian, lapMean, lapStd);
            double laplacianVar = Math.pow(lapStd.get(0, 0)[0], 2);
            
            // 5. 环形区域分析（孔环内圈）
            double ringBrightness = calculateRingBrightness(gray);
            
            // 输出分析结果
            resultArea.append(String.format("  整体亮度: %.1f, 标准差: %.1f\n", meanVal, std));
            resultArea.append(String.format("  中心亮度: %.1f, 边缘密度: %.3f\n", centerBrightness, edgeDensity));
            // Ring brightness only appears in this report; it does not enter the decision below.
            resultArea.append(String.format("  拉普拉斯方差: %.1f, 环形亮度: %.1f\n", laplacianVar, ringBrightness));
            
            // ===== 分层判断法：加入内核亮度分析 =====
            
            // 获取刀具孔内核（中心区域）亮度
            int innerSize = Math.min(gray.cols(), gray.rows()) / 5;
            int ix1 = Math.max(0, cx - innerSize / 2);
            int iy1 = Math.max(0, cy - innerSize / 2);
            int ix2 = Math.min(gray.cols(), cx + innerSize / 2);
            int iy2 = Math.min(gray.rows(), cy + innerSize / 2);
            // The inner core is a fifth of the shorter side: a 100x100 box gives a 20x20 region
            // from 40 to 60 in each axis, smaller than the centre square and used for the quick
            // decisions.
            Mat innerRegion = new Mat(gray, new Rect(ix1, iy1, ix2 - ix1, iy2 - iy1));
            Scalar innerMean = Core.mean(innerRegion);
            double innerBrightness = innerMean.val[0];
            
            resultArea.append(String.format("  内核亮度: %.1f\n", innerBrightness));
            
            // 快速判断
            // 空孔: 内核暗 (<35)
            if (innerBrightness < 35) {
                // A core mean below 35 decides empty at once, before any scoring.
                resultArea.append("  快速判断: 内核很暗 -> 空孔\n");
                resultArea.append(String.format("  判断结果: %s\n", "无刀具 ✗"));
                return false;
            }
            
            // 有刀: 内核很亮 > 80 且标准差大（有纹理）
            if (innerBrightness > 80 && std > 40) {
                // A core mean above 80 together with an overall standard deviation above 40
                // decides tool at once.
                resultArea.append("  快速判断: 内核亮且有纹理 -> 有刀\n");
                resultArea.append(String.format("  判断结果: %s\n", "有刀具 ✓"));
                return true;
            }
            
            // 评分系统
            double score = 0;
            
            // 1. 内核亮度 (核心判断指标)
            if (innerBrightness > 80) {
                // From here the core mean is at least 35, so the -4 band covers 35 up to 40, and
                // 40 to 45 adds nothing.
                score += 4;
            } else if (innerBrightness > 60) {
                score += 2;
            } else if (innerBrightness > 45) {
                score += 1;
            } else if (innerBrightness < 40) {
                score -= 4;
            }
            
            // 2. 中心亮度
            if (centerBrightness > 100) score += 2;
            else if (centerBrightness > 70) score += 1;
            else if (centerBrightness < 40) score -= 2;
            
            // 3. 标准差 (辅助指标)
            if (std > 50) score += 2;
            else if (std > 35) score += 1;
            else if (std < 25) score -= 2;
            
            // 4. 边缘密度
            if (edgeDensity > 0.12) score += 1;
            else if (edgeDensity < 0.04) score -= 1;
            
            // 5. 拉普拉斯
            if (laplacianVar > 800) score += 1;
            else if (laplacianVar < 300) score -= 1;
            
            // Example: core 70 adds 2, centre 80 adds 1, standard deviation 30, edge density 0.08
            // and Laplacian variance 500 add nothing, giving 3, which is at least 2 and so a tool.
            resultArea.append(String.format("  综合评分: %.1f (>=2 判断有刀)\n", score));
            
            boolean hasTool = score >= 2.0;
            
            resultArea.append(String.format("  判断结果: %s\n", hasTool ? "有刀具 ✓" : "无刀具 ✗"));
            return hasTool;
            
        } catch (Exception e) {
            resultArea.append("  分析出错: " + e.getMessage() + "\n");
            return false;
        }
    }
    
    /**
     * 计算图像外环区域的亮度（检测孔环）
     */
    private double calculateRingBrightness(Mat gray) {
        // Mean gray value over the ring between two thirds of and the full outer radius, where the
        // outer radius is 5 px inside the smaller half-dimension. Example: a 100x100 image has
        // centre (50, 50), outer radius 45 and inner radius 30. When the smaller side is under 10
        // px the ring holds no pixels and 0 is returned.
        int cx = gray.cols() / 2;
        int cy = gray.rows() / 2;
        int outerRadius = Math.min(cx, cy) - 5;
        int innerRadius = outerRadius * 2 / 3;
        
        double sum = 0;
        int count = 0;
        
        // Every pixel is tested by its distance from the centre and read one at a time, so the
        // cost grows with the box area.
        for (int y = 0; y < gray.rows(); y++) {
            for (int x = 0; x < gray.cols(); x++) {
                double dist = Math.sqrt(Math.pow(x - cx, 2) + Math.pow(y - cy, 2));
                if (dist >= innerRadius && dist <= outerRadius) {
                    sum += gray.get(y, x)[0];
                    count++;
                }
            }
        }
        
        return count > 0 ? sum / count : 0;
    }
    
    /**
     * 分析ROI区域特征，判断是否有刀具
     * 基于灰度分布、中心亮度和边缘特征的简单分析
     */
    private boolean analyzeToolFeatures(Mat roi) {
        // Three-stage rule on an ROI: a dark, flat, edge-poor centre means empty; any one strong
        // feature means a tool; otherwise one point each for centre above 50, deviation above 30
        // and edge density above 0.06, with two points needed. Example: centre 55, deviation 32,
        // edge density 0.05 passes neither early rule and scores 2, a tool. Errors count as empty.
        double score;
        try {
            // 转换为灰度
            Mat gray = new Mat();
            if (roi.channels() == 3) {
                Imgproc.cvtColor(roi, gray, Imgproc.COLOR_BGR2GRAY);
            } else {
                gray = roi.clone();
            }
            
            // 1. 计算灰度统计特征
            MatOfDouble mean = new MatOfDouble();
            MatOfDouble stddev = new MatOfDouble();
            Core.meanStdDev(gray, mean, stddev);
            double meanVal = mean.get(0, 0)[0];
            double std = stddev.get(0, 0)[0];
            
            // 2. 中心区域亮度
            int cx = gray.cols() / 2;
            int cy = gray.rows() / 2;
            int centerSize = Math.min(gray.cols(), gray.rows()) / 3;
            int x1 = Math.max(0, cx - centerSize / 2);
            int y1 = Math.max(0, cy - centerSize / 2);
            int x2 = Math.min(gray.cols(), cx + centerSize / 2);
            int y2 = Math.min(gray.rows(), cy + centerSize / 2);
            Mat centerRegion = new Mat(gray, new Rect(x1, y1, x2 - x1, y2 - y1));
            Scalar centerMean = Core.mean(centerRegion);
            double centerBrightness = centerMean.val[0];
            
            // 3. 边缘检测
            Mat edges = new Mat();
            Imgproc.Canny(gray, edges, 30, 100);
            int edgePixels = Core.countNonZero(edges);
            // Same feature definitions as analyzeHoleForTool: a centre square a third of the
            // shorter side and the Canny 30/100 edge fraction.
            double edgeDensity = (double) edgePixels / (gray.rows() * gray.cols());
            
            // 打印调试信息（在控制台）
            System.out.println(String.format("特征分析: mean=%.1f, std=%.1f, center=%.1f, edge=%.3f", 
                meanVal, std, centerBrightness, edgeDensity));
            
            // 中心暗、纹理少、边缘少 -> 空孔
            if (centerBrightness < 50 && std < 30 && edgeDensity < 0.05) {
                return false;
            }
            
            // 任一特征明显 -> 有刀具
            if (centerBrightness > 60 || std > 40 || edgeDensity > 0.1) {
                return true;
            }
            
            // 其余情况按特征计分
            score = 0;
            if (centerBrightness > 50) score += 1;
            if (std > 30) score += 1;
            if (edgeDensity > 0.06) score += 1;
            
        } catch (Exception e) {
            System.err.println("特征分析出错: " + e.getMessage());
            return false;
        }
        return score >= 2;
    }
    
    /**
     * 分析刀具孔图像，判断是否有刀具
     * 结合多种特征进行判断
     */
    private boolean analyzeToolPresence(Mat roiGray, int radius) {
        // 1. 计算标准差 (纹理复杂度)
        MatOfDouble mean = new MatOfDouble();
        // roiGray must already be single-channel. The radius sets the centre box with half-size
        // max(r/3, 10), so r=45 gives a 30x30 box around the middle, and a box that ends up empty
        // leaves the overall mean in place of the centre brightness.
        MatOfDouble stddev = new MatOfDouble();
        Core.meanStdDev(roiGray, mean, stddev);
        double std = stddev.get(0, 0)[0];
        double meanVal = mean.get(0, 0)[0];
        
        // 2. 边缘检测
        Mat edges = new Mat();
        Imgproc.Canny(roiGray, edges, 30, 100);
        int edgePixels = Core.countNonZero(edges);
        double edgeDensity = (double) edgePixels / (roiGray.rows() * roiGray.cols());
        
        // 3. 中心区域分析（刀孔里有刀时，中心区域通常有更多细节）
        int centerSize = Math.max(radius / 3, 10);
        int cx = roiGray.cols() / 2;
        int cy = roiGray.rows() / 2;
        int x1 = Math.max(0, cx - centerSize);
        int y1 = Math.max(0, cy - centerSize);
        int x2 = Math.min(roiGray.cols(), cx + centerSize);
        int y2 = Math.min(roiGray.rows(), cy + centerSize);
        
        double centerBrightness = meanVal;  // 默认为整体亮度
        if (x2 > x1 && y2 > y1) {
            Mat centerRegion = new Mat(roiGray, new Rect(x1, y1, x2 - x1, y2 - y1));
            Scalar centerMean = Core.mean(centerRegion);
            centerBrightness = centerMean.val[0];
        }
        
        // 4. 拉普拉斯变换 - 检测纹理变化
        Mat laplacian = new Mat();
        Imgproc.Laplacian(roiGray, laplacian, CvType.CV_64F);
        MatOfDouble lapMean = new MatOfDouble();
        MatOfDouble lapStd = new MatOfDouble();
        Core.meanStdDev(laplacian, lapMean, lapStd);
        double laplacianVar = Math.pow(lapStd.get(0, 0)[0], 2);
        
        System.out.println(String.format("分析: meanVal=%.1f, std=%.1f, edgeDensity=%.4f, centerBright=%.1f, laplacianVar=%.1f",
            meanVal, std, edgeDensity, centerBrightness, laplacianVar));
        
        // 5. 综合判断（加权评分系统）
        // 孔里有刀：有亮的区域，较高的边缘密度，较高的纹理变化
        // 孔里无刀：暗且均匀，边缘少，纹理单一
        
        double score = 0;
        
        // 快速判断：如果中心很暗且纹理很少，直接判断为空孔
        if (centerBrightness < 45 && std < 35) {
            // A centre mean under 45 with deviation under 35 decides empty before scoring.
            System.out.println("快速判断: 中心暗且纹理少 -> 空孔");
            return false;
        }
        
        // 整体亮度加分 (金属表面反光)
        if (meanVal > 90) score += 3;
        else if (meanVal > 70) score += 2;
        else if (meanVal > 50) score += 1;
        else if (meanVal < 35) score -= 3;  // 太暗减分
        
        // 纹理复杂度加分 (标准差)
        if (std > 40) score += 3;
        else if (std > 30) score += 2;
        else if (std > 20) score += 1;
        else if (std < 15) score -= 3;  // 纹理太少减分
        
        // 边缘密度加分
        if (edgeDensity > 0.10) score += 2;
        else if (edgeDensity > 0.06) score += 1;
        else if (edgeDensity < 0.03) score -= 2;
        
        // 拉普拉斯方差加分
        if (laplacianVar > 800) score += 2;
        else if (laplacianVar > 400) score += 1;
        else if (laplacianVar < 150) score -= 2;
        
        // 中心区域亮度额外判断 - 空孔中心应该很暗
        if (centerBrightness > 80) score += 3;
        else if (centerBrightness > 60) score += 2;
        else if (centerBrightness > 45) score += 1;
        else if (centerBrightness < 35) score -= 4;  // 中心很暗重扣分
        
        // Example: mean 60 (+1), deviation 25 (+1), edge density 0.05 (0), Laplacian variance 200
        // (0) and centre 50 (+1) total 3, at least 2, so a tool.
        System.out.println("综合评分: " + score + " (>=2有刀具, <2空孔)");
        
        // 评分>=2则判断为有刀
        return score >= 2;
    }
    
    /**
     * 识别刀具 - 基于模板匹配
     * 对比2号位和3号位与已保存的模板，判断是否有刀具
     */
    private void detectTools() {
        // Template path: needs a capture and loaded samples, warps when calibrated, crops both
        // rectangles and labels each position by the higher of its two similarity scores; results
        // go to the log, the status line and an annotated image.
        if (currentImage == null || currentImage.empty()) {
            JOptionPane.showMessageDialog(this, "没有可用的图像，请先拍照", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if (!samplesLoaded) {
            JOptionPane.showMessageDialog(this, "请先加载样例模板", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        resultArea.setText("正在识别刀具...\n\n");
        
        try {
            Mat imageToDetect = currentImage;
            
            // 如果已标定，先应用透视校正
            if (isCalibrated && perspectiveMatrix != null) {
                resultArea.append("=== 应用透视校正 ===\n");
                // When calibrated, the rectangles are read as warped coordinates, which is how
                // calculatePerspectiveMatrix sets them.
                imageToDetect = applyPerspectiveCorrection(currentImage);
                resultArea.append(String.format("  校正后尺寸: %dx%d\n\n", imageToDetect.cols(), imageToDetect.rows()));
            }
            
            // 提取2号位和3号位区域
            Mat current2 = extractROI(imageToDetect, position2ROI);
            // extractROI clamps each rectangle to the image, so a rectangle reaching past an edge
            // yields a smaller crop.
            Mat current3 = extractROI(imageToDetect, position3ROI);
            
            resultArea.append("=== 模板对比结果 ===\n\n");
            
            // 2号位与模板对比
            resultArea.append("【2号位对比】\n");
            // Each crop is compared with both templates; calculateSimilarity resizes both sides to
            // 64x64, so crop and template sizes need not match.
            double sim2HasTool = calculateSimilarity(current2, templateHasTool);
            double sim2Empty = calculateSimilarity(current2, templateEmpty);
            resultArea.append(String.format("  vs 有刀模板: %.2f%%\n", sim2HasTool * 100));
            resultArea.append(String.format("  vs 空孔模板: %.2f%%\n", sim2Empty * 100));
            
            // 3号位与模板对比
            resultArea.append("\n【3号位对比】\n");
            double sim3HasTool = calculateSimilarity(current3, templateHasTool);
            double sim3Empty = calculateSimilarity(current3, templateEmpty);
            resultArea.append(String.format("  vs 有刀模板: %.2f%%\n", sim3HasTool * 100));
            resultArea.append(String.format("  vs 空孔模板: %.2f%%\n", sim3Empty * 100));
            
            // 判断结果（相似度高的为准）
            boolean pos2HasTool = sim2HasTool > sim2Empty;
            // Strict comparison: 0.62 against 0.58 means tool, while equal scores, including both
            // 0 after a similarity error, mean empty.
            boolean pos3HasTool = sim3HasTool > sim3Empty;
            
            resultArea.append("\n=== 判断结果 ===\n\n");
            resultArea.append("【2号位】\n");
            resultArea.append(String.format("  有刀相似度: %.2f%% vs 空孔相似度: %.2f%%\n", 
                sim2HasTool * 100, sim2Empty * 100));
            resultArea.append(String.format("  判断结果: %s\n\n", pos2HasTool ? "有刀具 ✓" : "无刀具 ✗"));
            
            resultArea.append("【3号位】\n");
            resultArea.append(String.format("  有刀相似度: %.2f%% vs 空孔相似度: %.2f%%\n", 
                sim3HasTool * 100, sim3Empty * 100));
            resultArea.append(String.format("  判断结果: %s\n\n", pos3HasTool ? "有刀具 ✓" : "无刀具 ✗"));
            
            resultArea.append("=== 最终结论 ===\n");
            resultArea.append(String.format("2号位: %s\n", pos2HasTool ? "有刀具" : "无刀具"));
            resultArea.append(String.format("3号位: %s\n", pos3HasTool ? "有刀具" : "无刀具"));
            
            statusLabel.setText(String.format("检测完成: 2号位%s, 3号位%s", 
                pos2HasTool ? "有刀" : "无刀", pos3HasTool ? "有刀" : "无刀"));
            
            // 在图像上绘制结果
            drawDetectionResult(pos2HasTool, pos3HasTool);
            
        } catch (Exception e) {
            resultArea.append("检测过程中发生错误: " + e.getMessage() + "\n");
            e.printStackTrace();
        }
    }
    
    /**
     * 提取ROI区域
     */
    private Mat extractROI(Mat image, Rect roi) {
        // 确保ROI不超出图像边界
        int x = Math.max(0, Math.min(roi.x, image.cols() - 1));
        // Example with a 1280x720 image: a rectangle at (1250, 700, 100, 100) becomes (1250, 700,
        // 30, 20); one starting at x=-20 moves to x=0 and keeps width 100, so it shifts rather
        // than trims; one starting past the right edge is pinned to the last column with width 1.
        int y = Math.max(0, Math.min(roi.y, image.rows() - 1));
        int width = Math.min(roi.width, image.cols() - x);
        int height = Math.min(roi.height, image.rows() - y);
        
        Rect safeROI = new Rect(x, y, width, height);
        // The result is a view sharing pixels with the image, not a copy.
        return new Mat(image, safeROI);
    }
    
    /**
     * 计算两个图像的相似度
     * 使用多种方法综合计算，提高准确性
     */
    private double calculateSimilarity(Mat img1, Mat img2) {
        // Scores two patches with four measures on 64x64 grayscale copies and blends them with
        // weights 0.3, 0.2, 0.3 and 0.2; the blend is cut off at 0 below and cannot exceed 1. Any
        // error returns 0.
        try {
            // 1. 转换为灰度
            Mat gray1 = new Mat();
            Mat gray2 = new Mat();
            if (img1.channels() == 3) {
                Imgproc.cvtColor(img1, gray1, Imgproc.COLOR_BGR2GRAY);
            } else {
                gray1 = img1.clone();
            }
            if (img2.channels() == 3) {
                Imgproc.cvtColor(img2, gray2, Imgproc.COLOR_BGR2GRAY);
            } else {
                gray2 = img2.clone();
            }
            
            // 2. 调整大小为统一尺寸（64x64）
            Mat resized1 = new Mat();
            Mat resized2 = new Mat();
            org.opencv.core.Size targetSize = new org.opencv.core.Size(64, 64);
            // Resizing both to 64x64 makes any pair comparable but stretches non-square patches,
            // e.g. a 200x400 sample rectangle is squeezed to a square like any other.
            Imgproc.resize(gray1, resized1, targetSize);
            Imgproc.resize(gray2, resized2, targetSize);
            
            // 3. 使用多种方法计算相似度并综合
            
            // 方法1: 归一化相关系数 (TM_CCOEFF_NORMED) - 权重0.3
            Mat result = new Mat();
            // With equal sizes matchTemplate produces a single value, the normalized correlation
            // coefficient in [-1, 1].
            Imgproc.matchTemplate(resized1, resized2, result, Imgproc.TM_CCOEFF_NORMED);
            double templateScore = result.get(0, 0)[0];
            
            // 方法2: 平均绝对差相似度 - 权重0.2
            Mat diff = new Mat();
            Core.absdiff(resized1, resized2, diff);
            Scalar meanDiff = Core.mean(diff);
            // Mean absolute pixel difference turned into a similarity: a mean difference of 51
            // gives 1 - 51/255 = 0.8.
            double pixelSimilarity = 1.0 - (meanDiff.val[0] / 255.0);
            
            // 方法3: 直方图比较 (HISTCMP_CORREL) - 权重0.3
            Mat hist1 = new Mat();
            Mat hist2 = new Mat();
            MatOfInt histSize = new MatOfInt(256);
            MatOfFloat ranges = new MatOfFloat(0f, 256f);
            MatOfInt channels = new MatOfInt(0);
            Imgproc.calcHist(java.util.Arrays.asList(resized1), channels, new Mat(), hist1, histSize, ranges);
            Imgproc.calcHist(java.util.Arrays.asList(resized2), channels, new Mat(), hist2, histSize, ranges);
            Core.normalize(hist1, hist1, 0, 1, Core.NORM_MINMAX);
            Core.normalize(hist2, hist2, 0, 1, Core.NORM_MINMAX);
            // 256-bin histograms over the full 0–255 range, each scaled so its largest bin is 1,
            // compared by correlation in [-1, 1]; this looks only at how brightness is
            // distributed, not where.
            double histScore = Imgproc.compareHist(hist1, hist2, Imgproc.HISTCMP_CORREL);
            
            // 方法4: 边缘特征匹配 - 权重0.2
            Mat edges1 = new Mat();
            Mat edges2 = new Mat();
            Imgproc.Canny(resized1, edges1, 50, 150);
            Imgproc.Canny(resized2, edges2, 50, 150);
            Mat edgeAnd = new Mat();
            Core.bitwise_and(edges1, edges2, edgeAnd);
            int overlap = Core.countNonZero(edgeAnd);
            int total1 = Core.countNonZero(edges1);
            int total2 = Core.countNonZero(edges2);
            // Dice overlap of the Canny edge maps: 100 and 80 edge pixels with 60 shared give
            // 2·60/180 = 0.67; two patches with no edges at all score 0.
            double edgeScore = total1 + total2 > 0 ? (2.0 * overlap / (total1 + total2)) : 0;
            
            // 综合评分 (加权平均)
            double combinedScore = templateScore * 0.3 + pixelSimilarity * 0.2 + histScore * 0.3 + edgeScore * 0.2;
            
            System.out.println(String.format("相似度: template=%.2f, pixel=%.2f, hist=%.2f, edge=%.2f -> combined=%.2f",
                templateScore, pixelSimilarity, histScore, edgeScore, combinedScore));
            
            // Example: template 0.5, pixel 0.8, histogram 0.6 and edge 0.4 combine to 0.15 + 0.16
            // + 0.18 + 0.08 = 0.57; a negative total, possible when both correlations are
            // negative, becomes 0.
            return Math.max(0, combinedScore);
            
        } catch (Exception e) {
            System.err.println("计算相似度时出错: " + e.getMessage());
            return 0;
        }
    }
    
    /**
     * 在图像上绘制检测结果
     */
    private void drawDetectionResult(boolean pos2HasTool, boolean pos3HasTool) {
        // Draws on the same image detectTools cropped from. Uncalibrated,
        // applyPerspectiveCorrection returns currentImage itself, so the clone keeps the capture
        // free of annotations for later runs.
        Mat resultImage = applyPerspectiveCorrection(currentImage).clone();
        
        // 在2号位绘制矩形和结果
        Scalar color2 = pos2HasTool ? new Scalar(0, 255, 0) : new Scalar(0, 0, 255);
        // Rectangles are drawn as stored, without extractROI's clamping, and each label sits 10 px
        // above its top edge.
        Imgproc.rectangle(resultImage, position2ROI, color2, 3);
        Imgproc.putText(resultImage, "Pos2: " + (pos2HasTool ? "HAS TOOL" : "EMPTY"), 
                       new org.opencv.core.Point(position2ROI.x, position2ROI.y - 10),
                       Imgproc.FONT_HERSHEY_SIMPLEX, 0.7, color2, 2);
        
        // 在3号位绘制矩形和结果
        Scalar color3 = pos3HasTool ? new Scalar(0, 255, 0) : new Scalar(0, 0, 255);
        Imgproc.rectangle(resultImage, position3ROI, color3, 3);
        Imgproc.putText(resultImage, "Pos3: " + (pos3HasTool ? "HAS TOOL" : "EMPTY"), 
                       new org.opencv.core.Point(position3ROI.x, position3ROI.y - 10),
                       Imgproc.FONT_HERSHEY_SIMPLEX, 0.7, color3, 2);
        
        // 显示结果图像
        BufferedImage resultBuffered = matToBufferedImage(resultImage);
        ImageIcon icon = new ImageIcon(resultBuffered);
        cameraView.removeAll();
        cameraView.setLayout(new BorderLayout());
        cameraView.add(new JLabel(icon), BorderLayout.CENTER);
        cameraView.revalidate();
        
        // 保存结果图像
        try {
            // The output folder is created here if needed; a save error is logged without
            // affecting the displayed result.
            File directory = new File("tool_images");
            if (!directory.exists()) {
                directory.mkdir();
            }
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String fileName = "tool_images/detected_" + sdf.format(new Date()) + ".jpg";
            Imgcodecs.imwrite(fileName, resultImage);
            resultArea.append("\n检测结果图像已保存: " + fileName + "\n");
        } catch (Exception e) {
            resultArea.append("保存检测结果图像失败: " + e.getMessage() + "\n");
        }
    }
    
    /**
     * 将BufferedImage转换为OpenCV的Mat
     */
    private Mat bufferedImageToMat(BufferedImage image) throws IOException {
        // Redrawing into a TYPE_3BYTE_BGR image normalises any source type to interleaved B, G, R
        // bytes, the layout of OpenCV's CV_8UC3. The new image starts black, so transparent source
        // pixels end up blended over black.
        int width = image.getWidth();
        int height = image.getHeight();
        
        // 创建一个BufferedImage确保格式是TYPE_3BYTE_BGR
        BufferedImage convertedImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = convertedImage.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        
        // 获取像素数据
        byte[] pixels = ((DataBufferByte) convertedImage.getRaster().getDataBuffer()).getData();
        
        // 创建Mat并设置数据
        Mat mat = new Mat(height, width, CvType.CV_8UC3);
        // The byte array is width × height × 3 long, matching the Mat exactly, and put fills it
        // row by row from the top-left.
        mat.put(0, 0, pixels);
        
        return mat;
    }
    
    /**
     * 将OpenCV的Mat转换为BufferedImage
     */
    private BufferedImage matToBufferedImage(Mat mat) {
        // Returns null for a null or empty Mat, so callers building an ImageIcon from it need a
        // non-empty input.
        if (mat == null || mat.empty()) {
            return null;
        }
        
        // 确定图像类型
        int imageType;
        // One channel maps to gray bytes, three to BGR bytes, four to TYPE_4BYTE_ABGR; any other
        // count throws.
        if (mat.channels() == 1) {
            imageType = BufferedImage.TYPE_BYTE_GRAY;
        } else if (mat.channels() == 3) {
            imageType = BufferedImage.TYPE_3BYTE_BGR;
        } else if (mat.channels() == 4) {
            imageType = BufferedImage.TYPE_4BYTE_ABGR;
        } else {
            throw new IllegalArgumentException("不支持的通道数: " + mat.channels());
        }
        
        int width = mat.cols();
        int height = mat.rows();
        
        // 创建BufferedImage
        BufferedImage image = new BufferedImage(width, height, imageType);
        
        // 获取图像的像素数据
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        
        // 将Mat数据复制到BufferedImage
        if (mat.isContinuous()) {
            // A continuous Mat is copied in one call. Sub-matrices such as crops of a wider image
            // are not continuous, so they go through the row loop below.
            mat.get(0, 0, data);
        } else {
            // 处理非连续内存
            int channels = mat.channels();
            // Each row is read separately and placed at y × width × channels in the destination,
            // skipping the gaps between rows of the parent image.
            int bytesPerLine = width * channels;
            byte[] rowData = new byte[bytesPerLine];
            
            for (int y = 0; y < height; y++) {
                mat.get(y, 0, rowData);
                System.arraycopy(rowData, 0, data, y * bytesPerLine, bytesPerLine);
            }
        }
        
        return image;
    }
    
    /**
     * 开始四点标定操作
     * 在拍摄的图像中手动标记金属块的四个角点
     */
    private void startFourPointCalibration() {
        if (currentImage == null || currentImage.empty()) {
            JOptionPane.showMessageDialog(this, "请先拍照获取图像", "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        // Points and the calibrated flag are reset before the dialog opens, so cancelling leaves
        // detection uncalibrated even if an earlier calibration existed.
        calibrationPoints.clear();
        isCalibrated = false;
        
        // 创建四点标定对话框
        FourPointCalibrationDialog dialog = new FourPointCalibrationDialog(this, currentImage);
        // The dialog is modal, so this call blocks until it closes and its outcome can be read
        // right after.
        dialog.setVisible(true);
        
        if (dialog.isCompleted()) {
            // The dialog's own list is taken over; calculatePerspectiveMatrix reads its four
            // points in the clicked order top-left, top-right, bottom-right, bottom-left.
            calibrationPoints = dialog.getCalibrationPoints();
            calculatePerspectiveMatrix();
            resultArea.append("✓ 四点标定完成\n");
            resultArea.append(String.format("  校正后图像尺寸: %dx%d\n", warpedWidth, warpedHeight));
        }
    }
    
    /**
     * 四点标定对话框
     */
    private class FourPointCalibrationDialog extends JDialog {
        /**
         * completed becomes true only through the confirm button with four points; closing or
         * cancelling leaves it false.
         */
        private boolean completed = false;
        private List<org.opencv.core.Point> points = new ArrayList<>();
        private JLabel imageLabel;
        private JLabel instructionLabel;
        private BufferedImage displayImage;
        /**
         * scaleX and scaleY end up equal, one factor mapping original pixels to displayed pixels.
         */
        private double scaleX, scaleY;
        /**
         * Offsets of the centred image inside the label, recomputed on every click because the
         * label's size depends on the dialog layout.
         */
        private int offsetX, offsetY;
        
        public FourPointCalibrationDialog(JFrame parent, Mat image) {
            super(parent, "四点标定 - 点击金属块四个角点", true);
            setSize(900, 700);
            setLocationRelativeTo(parent);
            setLayout(new BorderLayout(10, 10));
            
            // 指示标签
            instructionLabel = new JLabel("请依次点击金属块的四个角点: 1.左上 2.右上 3.右下 4.左下");
            instructionLabel.setFont(new Font("Dialog", Font.BOLD, 14));
            instructionLabel.setHorizontalAlignment(SwingConstants.CENTER);
            instructionLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            add(instructionLabel, BorderLayout.NORTH);
            
            // 图像显示
            displayImage = matToBufferedImage(image);
            imageLabel = new JLabel(new ImageIcon(displayImage));
            imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
            
            // 计算缩放比例（使图像适应窗口）
            int maxW = 800, maxH = 550;
            // The image is shrunk to fit 800x550 but not enlarged. Example: 1280x720 gives 0.625
            // and 0.764, the smaller 0.625 is used for both axes, and the display is 800x450.
            scaleX = Math.min(1.0, (double)maxW / displayImage.getWidth());
            scaleY = Math.min(1.0, (double)maxH / displayImage.getHeight());
            double scale = Math.min(scaleX, scaleY);
            scaleX = scaleY = scale;
            
            int scaledW = (int)(displayImage.getWidth() * scale);
            int scaledH = (int)(displayImage.getHeight() * scale);
            // The icon holding the unscaled image, set just above, is replaced by this scaled one
            // before the dialog is shown.
            Image scaledImage = displayImage.getScaledInstance(scaledW, scaledH, Image.SCALE_SMOOTH);
            imageLabel.setIcon(new ImageIcon(scaledImage));
            
            // 添加鼠标点击监听
            imageLabel.addMouseListener(new java.awt.event.MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    // Clicks after the fourth point are ignored until Reset.
                    if (points.size() >= 4) return;
                    
                    // 计算点击位置对应的原始图像坐标
                    int labelW = imageLabel.getWidth();
                    int labelH = imageLabel.getHeight();
                    offsetX = (labelW - scaledW) / 2;
                    offsetY = (labelH - scaledH) / 2;
                    
                    // Example: a label of 860x600 showing the 800x450 image has offsets 30 and 75;
                    // a click at (430, 300) maps to ((430-30)/0.625, (300-75)/0.625) = (640, 360)
                    // in original pixels. Clicks in the margin map outside the image and are
                    // dropped.
                    int imgX = (int)((e.getX() - offsetX) / scaleX);
                    int imgY = (int)((e.getY() - offsetY) / scaleY);
                    
                    // 检查是否在图像范围内
                    if (imgX >= 0 && imgX < displayImage.getWidth() && 
                        imgY >= 0 && imgY < displayImage.getHeight()) {
                        points.add(new org.opencv.core.Point(imgX, imgY));
                        updateDisplay();
                        
                        String[] labels = {"左上", "右上", "右下", "左下"};
                        if (points.size() < 4) {
                            // labels[points.size()] names the next corner to click: after two
                            // points it asks for the bottom-right.
                            instructionLabel.setText("已标记 " + points.size() + " 个点，请点击: " + labels[points.size()]);
                        } else {
                            instructionLabel.setText("标定完成！点击\"确认\"保存");
                        }
                    }
                }
            });
            
            JScrollPane scrollPane = new JScrollPane(imageLabel);
            add(scrollPane, BorderLayout.CENTER);
            
            // 按钮面板
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
            
            JButton confirmBtn = new JButton("确认");
            confirmBtn.addActionListener(e -> {
                // Confirming needs exactly four points; otherwise a warning is shown and the
                // dialog stays open.
                if (points.size() == 4) {
                    completed = true;
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(this, "请先标记4个角点", "提示", JOptionPane.WARNING_MESSAGE);
                }
            });
            
            JButton resetBtn = new JButton("重置");
            resetBtn.addActionListener(e -> {
                // Reset clears the points and redraws the clean image.
                points.clear();
                updateDisplay();
                instructionLabel.setText("请依次点击金属块的四个角点: 1.左上 2.右上 3.右下 4.左下");
            });
            
            JButton cancelBtn = new JButton("取消");
            cancelBtn.addActionListener(e -> dispose());
            
            buttonPanel.add(confirmBtn);
            buttonPanel.add(resetBtn);
            buttonPanel.add(cancelBtn);
            add(buttonPanel, BorderLayout.SOUTH);
        }
        
        /**
         * Markers are drawn at original-image coordinates on a full-size copy, then the copy is
         * scaled by the same factor as the first display, so the marks line up with where the user
         * clicked.
         */
        private void updateDisplay() {
            // 在图像上绘制已标记的点
            BufferedImage marked = new BufferedImage(
                displayImage.getWidth(), displayImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = marked.createGraphics();
            g.drawImage(displayImage, 0, 0, null);
            
            g.setColor(Color.RED);
            g.setStroke(new BasicStroke(2));
            String[] labels = {"1", "2", "3", "4"};
            // Each point gets a red cross, a small circle and its number 1–4 in click order.
            for (int i = 0; i < points.size(); i++) {
                org.opencv.core.Point p = points.get(i);
                int x = (int)p.x, y = (int)p.y;
                g.drawLine(x - 10, y, x + 10, y);
                g.drawLine(x, y - 10, x, y + 10);
                g.drawOval(x - 5, y - 5, 10, 10);
                g.setFont(new Font("Arial", Font.BOLD, 16));
                g.drawString(labels[i], x + 12, y - 5);
            }
            
            // 连线
            if (points.size() > 1) {
                // Yellow lines join the points in click order, and the fourth is joined back to
                // the first to close the outline, showing whether the corners were clicked in the
                // intended order.
                g.setColor(Color.YELLOW);
                for (int i = 0; i < points.size() - 1; i++) {
                    org.opencv.core.Point p1 = points.get(i);
                    org.opencv.core.Point p2 = points.get(i + 1);
                    g.drawLine((int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y);
                }
                if (points.size() == 4) {
                    org.opencv.core.Point p1 = points.get(3);
                    org.opencv.core.Point p2 = points.get(0);
                    g.drawLine((int)p1.x, (int)p1.y, (int)p2.x, (int)p2.y);
                }
            }
            
            g.dispose();
            
            // 缩放显示
            int scaledW = (int)(marked.getWidth() * scaleX);
            int scaledH = (int)(marked.getHeight() * scaleY);
            Image scaledImage = marked.getScaledInstance(scaledW, scaledH, Image.SCALE_SMOOTH);
            imageLabel.setIcon(new ImageIcon(scaledImage));
        }
        
        public boolean isCompleted() { return completed; }
        /**
         * Returns the dialog's list object itself, which the caller stores as calibrationPoints.
         */
        public List<org.opencv.core.Point> getCalibrationPoints() { return points; }
    }
    
    /**
     * 计算透视变换矩阵 - 支持不同比例的金属板
     */
    private void calculatePerspectiveMatrix() {
        // Needs the four points in the order top-left, top-right, bottom-right, bottom-left;
        // another order produces a rotated or mirrored warp. Besides the matrix, it resets both
        // hole rectangles to fractions of the warped size, replacing rectangles from the samples
        // or the dialog.
        if (calibrationPoints.size() != 4) {
            resultArea.append("⚠ 标定点数量不正确\n");
            return;
        }
        
        // 获取四个点：左上、右上、右下、左下
        org.opencv.core.Point topLeft = calibrationPoints.get(0);
        org.opencv.core.Point topRight = calibrationPoints.get(1);
        org.opencv.core.Point bottomRight = calibrationPoints.get(2);
        org.opencv.core.Point bottomLeft = calibrationPoints.get(3);
        
        // 计算目标矩形的宽度（取两边的最大长度）
        double widthA = Math.sqrt(Math.pow(bottomRight.x - bottomLeft.x, 2) + Math.pow(bottomRight.y - bottomLeft.y, 2));
        double widthB = Math.sqrt(Math.pow(topRight.x - topLeft.x, 2) + Math.pow(topRight.y - topLeft.y, 2));
        // Width and height are the longer of each pair of opposite edges, truncated. Example:
        // TL(100,100), TR(900,120), BR(880,400), BL(120,380) give edges of 760.3 and 800.2 px, so
        // a width of 800, and sides of 280.7 px each, so a height of 280.
        warpedWidth = (int) Math.max(widthA, widthB);
        
        // 计算目标矩形的高度（取两边的最大长度）
        double heightA = Math.sqrt(Math.pow(topRight.x - bottomRight.x, 2) + Math.pow(topRight.y - bottomRight.y, 2));
        double heightB = Math.sqrt(Math.pow(topLeft.x - bottomLeft.x, 2) + Math.pow(topLeft.y - bottomLeft.y, 2));
        warpedHeight = (int) Math.max(heightA, heightB);
        
        // 源点
        MatOfPoint2f srcPoints = new MatOfPoint2f(topLeft, topRight, bottomRight, bottomLeft);
        
        // 目标点
        MatOfPoint2f dstPoints = new MatOfPoint2f(
            new org.opencv.core.Point(0, 0),
            new org.opencv.core.Point(warpedWidth - 1, 0),
            new org.opencv.core.Point(warpedWidth - 1, warpedHeight - 1),
            new org.opencv.core.Point(0, warpedHeight - 1)
        );
        
        // 计算透视变换矩阵
        perspectiveMatrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);
        // From here detectTools, autoDetectToolHoles and detectToolsAndGetResult warp each capture
        // with this matrix before cropping.
        isCalibrated = true;
        
        resultArea.append(String.format("  源点: TL(%.0f,%.0f) TR(%.0f,%.0f) BR(%.0f,%.0f) BL(%.0f,%.0f)\n",
            topLeft.x, topLeft.y, topRight.x, topRight.y, 
            bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y));
        
        // 根据校正后的图像尺寸计算刀孔ROI
        int roiW = warpedWidth / 4;   // 宽度为图像1/4
        int roiH = warpedHeight / 2;  // 高度为图像1/2
        int roiY = warpedHeight / 4;  // Y起始位置
        
        // 2号位和3号位X位置：图像宽度的1/6和7/12处
        position2ROI = new Rect(warpedWidth / 6, roiY, roiW, roiH);
        // For the example above (800x280): rectangles are 200x140 starting at y=70, with 2号位 at
        // x=133 and 3号位 at x=466.
        position3ROI = new Rect(warpedWidth * 7 / 12, roiY, roiW, roiH);
        
        resultArea.append(String.format("  2号位ROI: x=%d, y=%d, w=%d, h=%d\n", 
            position2ROI.x, position2ROI.y, position2ROI.width, position2ROI.height));
        resultArea.append(String.format("  3号位ROI: x=%d, y=%d, w=%d, h=%d\n", 
            position3ROI.x, position3ROI.y, position3ROI.width, position3ROI.height));
    }
    
    /**
     * 应用透视校正
     */
    private Mat applyPerspectiveCorrection(Mat inputImage) {
        // Uncalibrated, the input Mat itself comes back, not a copy, so callers that draw on the
        // result must clone it first.
        if (!isCalibrated || perspectiveMatrix == null) {
            return inputImage;  // 未标定，返回原图
        }
        
        Mat warpedImage = new Mat();
        // Pixels that map from outside the capture are filled with black, OpenCV's default
        // constant border.
        Imgproc.warpPerspective(inputImage, warpedImage, perspectiveMatrix, 
                               new org.opencv.core.Size(warpedWidth, warpedHeight));
        return warpedImage;
    }
    
    /**
     * 公开的检测方法
     * @return 检测结果，包含2号位和3号位的刀具状态；没有图像或未加载样例时返回null
     */
    public ToolDetectionResult detectToolsAndGetResult() {
        // Returns null when there is no capture or no samples. ROIs are cut from currentImage,
        // perspective-corrected when calibrated, and ties count as empty, as in detectTools.
        if (currentImage == null || !samplesLoaded) {
            return null;
        }
        
        // 提取2号位和3号位区域
        Mat imageToDetect = applyPerspectiveCorrection(currentImage);
        // Nothing is logged, shown or saved here; the similarity scores are discarded once the two
        // flags are set.
        Mat current2 = extractROI(imageToDetect, position2ROI);
        Mat current3 = extractROI(imageToDetect, position3ROI);
        
        // 2号位与模板对比
        double sim2HasTool = calculateSimilarity(current2, templateHasTool);
        double sim2Empty = calculateSimilarity(current2, templateEmpty);
        
        // 3号位与模板对比
        double sim3HasTool = calculateSimilarity(current3, templateHasTool);
        double sim3Empty = calculateSimilarity(current3, templateEmpty);
        
        // 判断结果
        boolean pos2HasTool = sim2HasTool > sim2Empty;
        boolean pos3HasTool = sim3HasTool > sim3Empty;
        
        return new ToolDetectionResult(pos2HasTool, pos3HasTool);
    }
}
