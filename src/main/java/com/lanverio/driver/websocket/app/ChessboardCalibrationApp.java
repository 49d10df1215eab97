/*
 * Runs a desktop window that previews a webcam, collects views of a chessboard with 4×5 inner
 * corners spaced 20 mm apart, and computes camera intrinsics and lens distortion with OpenCV.
 * Frames reach the preview panel through a scheduled background task. The capture button converts
 * the current frame to an OpenCV matrix, finds and refines the corners, and appends the image and
 * its corner list together. Calibration runs in a SwingWorker and fills the shared cameraMatrix
 * and distCoeffs fields, which the save and undistort actions read, so those need a finished
 * calibration or a loaded properties file first. A modal dialog lets the user click four corners
 * and warps that quadrilateral to an upright rectangle.
 */
package com.lanverio.driver.websocket.app;

import com.github.sarxos.webcam.Webcam;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import nu.pattern.OpenCV;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * 相机标定工具 - 独立窗口应用
 * 针对 5×6 方格 (4×5 内角点)，20mm 边长
 */
public class ChessboardCalibrationApp extends JFrame {

    /**
     * Size takes width then height, so the board is searched as 4 corners across and 5 down. A
     * board of 5×6 squares has one fewer inner corner than squares in each direction. The same
     * value drives detection, drawing and the world-point grid in runCalibration, so all three
     * agree only while this one constant is shared.
     */
    private static final Size PATTERN_SIZE = new Size(4, 5);  // 内角点 4×5
    /**
     * Spacing of the world grid, so any translation produced by calibration is in millimetres
     * while focal lengths stay in pixels.
     */
    private static final float SQUARE_SIZE = 20.0f;  // 20mm

    static {
        // Loads the native OpenCV library when the class is first loaded, before any Mat is
        // created; every org.opencv call below depends on it.
        OpenCV.loadLocally();
    }

    private Webcam webcam;
    /**
     * Written on the event thread and read by the preview task on the executor thread, hence
     * volatile; updatePreview returns early once it is false.
     */
    private volatile boolean previewing = false;
    private ScheduledExecutorService previewExecutor;

    /**
     * Kept index-aligned with imagePointsList: captureAndDetect adds to both together and
     * clearCaptures empties both. The first entry supplies the image size passed to
     * calibrateCamera.
     */
    private List<Mat> capturedImages = new ArrayList<>();
    private List<MatOfPoint2f> imagePointsList = new ArrayList<>();
    /**
     * Set either by runCalibration or by loadCalibrationParams; save and undistort read it only
     * after isCalibrated is true.
     */
    private Mat cameraMatrix;
    private Mat distCoeffs;
    /**
     * -1 means no RMS is known, which is also what loading a file without camera.calibration.rms
     * produces.
     */
    private double calibrationRms = -1;
    private boolean isCalibrated = false;

    private JPanel previewPanel;
    private BufferedImage previewImage;
    private JLabel statusLabel;
    private JTextArea logArea;
    private JButton startCameraBtn, captureBtn, calibrateBtn, saveBtn, undistortBtn;
    private JLabel captureCountLabel;
    private JProgressBar progressBar;

    public static void main(String[] args) {
        // Builds and shows the window on the event dispatch thread; if the system look and feel
        // cannot be applied, the exception is ignored and the default Swing look stays.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {}
            new ChessboardCalibrationApp().setVisible(true);
        });
    }

    public ChessboardCalibrationApp() {
        setTitle("棋盘格相机标定工具 (5×6方格, 20mm)");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1200, 800);
        setLocationRelativeTo(null);

        initUI();

        // Closing the window stops the preview task and closes the camera before EXIT_ON_CLOSE
        // ends the JVM.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                stopPreview();
            }
        });
    }

    private void initUI() {
        setLayout(new BorderLayout(10, 10));

        // 左侧 - 预览面板
        previewPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (previewImage != null) {
                    int pw = getWidth(), ph = getHeight();
                    int iw = previewImage.getWidth(), ih = previewImage.getHeight();
                    // Fits the frame inside the panel without distortion: a 1280×720 frame in an
                    // 800×600 panel gives scale min(0.625, 0.833) = 0.625, drawn as 800×450 at
                    // x=0, y=75.
                    double scale = Math.min((double) pw / iw, (double) ph / ih);
                    int w = (int) (iw * scale), h = (int) (ih * scale);
                    int x = (pw - w) / 2, y = (ph - h) / 2;
                    g.drawImage(previewImage, x, y, w, h, null);
                } else {
                    g.setColor(Color.GRAY);
                    // Placeholder text is roughly centred by starting 80 pixels left of the panel
                    // midpoint.
                    g.drawString("点击「打开摄像头」开始预览", getWidth() / 2 - 80, getHeight() / 2);
                }
            }
        };
        previewPanel.setBackground(Color.BLACK);
        previewPanel.setPreferredSize(new Dimension(800, 600));
        add(previewPanel, BorderLayout.CENTER);

        // 右侧 - 控制面板
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        rightPanel.setPreferredSize(new Dimension(320, 0));

        // 使用说明
        JTextArea helpText = new JTextArea("使用说明:\n" +
                "1. 打开摄像头\n" +
                "2. 将棋盘格放在画面中不同位置/角度\n" +
                "3. 点击「拍摄」采集15-20张\n" +
                "4. 点击「开始标定」\n" +
                "5. 保存参数或校正图片\n\n" +
                "棋盘格: 5×6方格 (内角点4×5)\n" +
                "方格边长: 20mm");
        helpText.setEditable(false);
        helpText.setBackground(rightPanel.getBackground());
        helpText.setFont(new Font("Dialog", Font.PLAIN, 12));
        helpText.setMaximumSize(new Dimension(300, 160));
        rightPanel.add(helpText);
        rightPanel.add(Box.createVerticalStrut(15));

        // 摄像头控制
        startCameraBtn = new JButton("打开摄像头");
        startCameraBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        startCameraBtn.setMaximumSize(new Dimension(300, 35));
        startCameraBtn.addActionListener(e -> toggleCamera());
        rightPanel.add(startCameraBtn);
        rightPanel.add(Box.createVerticalStrut(10));

        // 拍摄
        captureBtn = new JButton("拍摄 (检测角点)");
        captureBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        captureBtn.setMaximumSize(new Dimension(300, 35));
        // Capture stays disabled until toggleCamera has opened the camera.
        captureBtn.setEnabled(false);
        captureBtn.addActionListener(e -> captureAndDetect());
        rightPanel.add(captureBtn);

        rightPanel.add(Box.createVerticalStrut(5));
        captureCountLabel = new JLabel("已采集: 0 张 (建议15-20张)");
        captureCountLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rightPanel.add(captureCountLabel);

        rightPanel.add(Box.createVerticalStrut(10));
        JButton clearBtn = new JButton("清空已采集");
        clearBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        clearBtn.setMaximumSize(new Dimension(300, 30));
        clearBtn.addActionListener(e -> clearCaptures());
        rightPanel.add(clearBtn);

        rightPanel.add(Box.createVerticalStrut(15));
        rightPanel.add(new JSeparator());
        rightPanel.add(Box.createVerticalStrut(10));

        // 标定
        calibrateBtn = new JButton("开始标定");
        calibrateBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        calibrateBtn.setMaximumSize(new Dimension(300, 35));
        // Enabled by captureAndDetect once three boards have been captured.
        calibrateBtn.setEnabled(false);
        calibrateBtn.addActionListener(e -> runCalibration());
        rightPanel.add(calibrateBtn);

        rightPanel.add(Box.createVerticalStrut(5));
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setMaximumSize(new Dimension(300, 20));
        rightPanel.add(progressBar);

        rightPanel.add(Box.createVerticalStrut(10));
        saveBtn = new JButton("保存标定参数");
        saveBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        saveBtn.setMaximumSize(new Dimension(300, 35));
        // Save and undistort are enabled only after a calibration finishes or parameters are
        // loaded.
        saveBtn.setEnabled(false);
        saveBtn.addActionListener(e -> saveCalibrationParams());
        rightPanel.add(saveBtn);

        rightPanel.add(Box.createVerticalStrut(5));
        JButton loadBtn = new JButton("加载已有参数");
        loadBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        loadBtn.setMaximumSize(new Dimension(300, 35));
        loadBtn.addActionListener(e -> loadCalibrationParams());
        rightPanel.add(loadBtn);

        rightPanel.add(Box.createVerticalStrut(10));
        rightPanel.add(new JSeparator());
        rightPanel.add(Box.createVerticalStrut(10));

        // 校正
        undistortBtn = new JButton("拍摄并校正图片");
        undistortBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        undistortBtn.setMaximumSize(new Dimension(300, 35));
        undistortBtn.setEnabled(false);
        undistortBtn.addActionListener(e -> captureAndUndistort());
        rightPanel.add(undistortBtn);

        rightPanel.add(Box.createVerticalStrut(5));
        JButton cropBtn = new JButton("拍摄 → 四点标记裁剪");
        cropBtn.setAlignmentX(Component.LEFT_ALIGNMENT);
        cropBtn.setMaximumSize(new Dimension(300, 35));
        // This button is always enabled; the crop path undistorts first only when parameters
        // exist.
        cropBtn.addActionListener(e -> captureAndCropWithFourPoints());
        rightPanel.add(cropBtn);

        rightPanel.add(Box.createVerticalStrut(10));

        // 日志
        JLabel logLabel = new JLabel("日志:");
        logLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rightPanel.add(logLabel);

        // Lines arrive through log(), which moves the append onto the event thread so background
        // tasks can call it.
        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        rightPanel.add(logScroll);

        add(rightPanel, BorderLayout.EAST);

        // 状态栏
        statusLabel = new JLabel("准备就绪");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        add(statusLabel, BorderLayout.SOUTH);
    }

    private void toggleCamera() {
        // The button text and capture button follow the preview state; if opening fails nothing
        // changes, so the user can simply press again.
        if (previewing) {
            stopPreview();
            startCameraBtn.setText("打开摄像头");
            captureBtn.setEnabled(false);
        } else {
            if (startPreview()) {
                startCameraBtn.setText("关闭摄像头");
                captureBtn.setEnabled(true);
            }
        }
    }

    private boolean startPreview() {
        try {
            // Webcam.getDefault returns null when no device is present; that case is logged rather
            // than thrown.
            webcam = Webcam.getDefault();
            if (webcam == null) {
                log("错误: 找不到摄像头");
                return false;
            }

            Dimension[] sizes = webcam.getViewSizes();
            // Starts from the last listed size, then takes the first listed size of at least
            // 1280×720. With 640×480, 1280×720 and 1920×1080 the result is 1280×720; if none
            // qualifies, the last entry is kept. An empty list throws here and lands in the catch
            // below.
            Dimension best = sizes[sizes.length - 1];
            for (Dimension d : sizes) {
                if (d.width >= 1280 && d.height >= 720) {
                    best = d;
                    break;
                }
            }
            // The view size has to be set while the device is closed, so this comes before open().
            webcam.setViewSize(best);

            if (!webcam.open()) {
                log("错误: 无法打开摄像头");
                return false;
            }

            log("摄像头已打开: " + webcam.getName());
            log("分辨率: " + best.width + "x" + best.height);

            previewing = true;
            previewExecutor = Executors.newSingleThreadScheduledExecutor();
            // Polls a frame about every 33 ms, roughly 30 per second, starting immediately; a
            // single-thread executor runs the ticks one at a time.
            previewExecutor.scheduleAtFixedRate(this::updatePreview, 0, 33, TimeUnit.MILLISECONDS);
            statusLabel.setText("摄像头预览中...");
            return true;

        } catch (Exception e) {
            log("摄像头异常: " + e.getMessage());
            return false;
        }
    }

    private void stopPreview() {
        // The flag is cleared first so a tick starting after this point returns without touching
        // the camera; shutdownNow then interrupts the task and the camera is closed.
        previewing = false;
        if (previewExecutor != null) {
            previewExecutor.shutdownNow();
            previewExecutor = null;
        }
        if (webcam != null && webcam.isOpen()) {
            webcam.close();
        }
        // With the image cleared, the panel draws the placeholder text again.
        previewImage = null;
        previewPanel.repaint();
        statusLabel.setText("摄像头已关闭");
    }

    private void updatePreview() {
        // Runs on the executor thread. Exceptions from a frame grab are swallowed because an
        // exception escaping a scheduleAtFixedRate task would cancel all later ticks.
        if (!previewing || webcam == null) return;
        try {
            BufferedImage img = webcam.getImage();
            if (img != null) {
                previewImage = img;
                previewPanel.repaint();
            }
        } catch (Exception ignored) {}
    }

    private void captureAndDetect() {
        if (webcam == null || !webcam.isOpen()) {
            log("请先打开摄像头");
            return;
        }

        // A fresh frame is grabbed rather than reusing previewImage, so the stored image and its
        // detected corners come from the same frame.
        BufferedImage img = webcam.getImage();
        if (img == null) {
            log("拍摄失败");
            return;
        }

        Mat mat = bufferedImageToMat(img);
        Mat gray = new Mat();
        // bufferedImageToMat always produces BGR byte order, which is why BGR2GRAY is the matching
        // conversion.
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY);

        MatOfPoint2f corners = new MatOfPoint2f();
        // Adaptive threshold and normalisation cope with uneven lighting; FAST_CHECK rejects
        // frames without a board quickly so a miss returns fast.
        boolean found = Calib3d.findChessboardCorners(gray, PATTERN_SIZE, corners,
                Calib3d.CALIB_CB_ADAPTIVE_THRESH + Calib3d.CALIB_CB_NORMALIZE_IMAGE + Calib3d.CALIB_CB_FAST_CHECK);

        if (found) {
            // Refines each corner to sub-pixel accuracy in an 11×11 search window with no dead
            // zone (-1,-1). It stops after 30 iterations or once a corner moves less than 0.001
            // pixel, and it updates corners in place.
            Imgproc.cornerSubPix(gray, corners, new Size(11, 11), new Size(-1, -1),
                    new TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 30, 0.001));

            // The colour Mat is kept, not released, because capturedImages holds it until
            // clearCaptures frees it.
            capturedImages.add(mat);
            imagePointsList.add(corners);

            // Corners are drawn on a copy so the stored capture stays unmarked; the annotated
            // frame shows until the next preview tick replaces it.
            Mat display = mat.clone();
            Calib3d.drawChessboardCorners(display, PATTERN_SIZE, corners, true);
            previewImage = matToBufferedImage(display);
            previewPanel.repaint();
            display.release();

            int count = capturedImages.size();
            captureCountLabel.setText("已采集: " + count + " 张 (建议15-20张)");
            log("✓ 第" + count + "张: 检测到 " + (int) corners.total() + " 个角点");
            // Three views is the minimum runCalibration accepts.
            calibrateBtn.setEnabled(count >= 3);
            statusLabel.setText("采集成功! 请调整棋盘格角度继续拍摄");
        } else {
            log("✗ 未检测到角点，请调整棋盘格位置");
            statusLabel.setText("未检测到角点，请确保棋盘格完整出现在画面中");
        }

        // The grayscale copy was needed only for detection and refinement.
        gray.release();
    }

    private void clearCaptures() {
        // Each stored capture's native memory is freed explicitly, since a Mat's pixel data lives
        // outside the Java heap.
        for (Mat m : capturedImages) m.release();
        capturedImages.clear();
        imagePointsList.clear();
        captureCountLabel.setText("已采集: 0 张 (建议15-20张)");
        // Clearing captures leaves any existing calibration in place; save and undistort stay
        // enabled.
        calibrateBtn.setEnabled(false);
        log("已清空所有采集");
    }

    private void runCalibration() {
        // Repeats the threshold the calibrate button already enforces.
        if (imagePointsList.size() < 3) {
            JOptionPane.showMessageDialog(this, "至少需要3张有效图片");
            return;
        }

        log("=============================");
        log("开始标定，使用 " + imagePointsList.size() + " 张图片...");
        progressBar.setValue(10);

        // calibrateCamera runs off the event thread; done() runs back on it to read the result and
        // update the UI.
        new SwingWorker<Double, Void>() {
            @Override
            protected Double doInBackground() {
                // 构建世界坐标
                List<Mat> objectPoints = new ArrayList<>();
                List<Mat> imagePoints = new ArrayList<>();

                // Builds one world grid on the Z=0 plane, row by row to match the order of the
                // detected corners. For 4×5 it yields 20 points: (0,0,0), (20,0,0), (40,0,0),
                // (60,0,0), then (0,20,0), and so on up to (60,80,0).
                MatOfPoint3f objp = new MatOfPoint3f();
                List<Point3> corners3d = new ArrayList<>();
                for (int i = 0; i < PATTERN_SIZE.height; i++) {
                    for (int j = 0; j < PATTERN_SIZE.width; j++) {
                        corners3d.add(new Point3(j * SQUARE_SIZE, i * SQUARE_SIZE, 0.0));
                    }
                }
                objp.fromList(corners3d);

                // The same grid is paired with every view because the physical board is the same
                // in each capture.
                for (MatOfPoint2f imgPts : imagePointsList) {
                    objectPoints.add(objp);
                    imagePoints.add(imgPts);
                }

                // The image size is taken from the first capture, so all views are expected to
                // share the camera resolution chosen at preview start.
                Size imageSize = capturedImages.get(0).size();
                cameraMatrix = new Mat();
                distCoeffs = new Mat();
                List<Mat> rvecs = new ArrayList<>();
                List<Mat> tvecs = new ArrayList<>();

                // calibrateCamera fills cameraMatrix and distCoeffs in place and returns the RMS
                // reprojection error in pixels; the per-view rotation and translation vectors are
                // filled but not used afterwards.
                return Calib3d.calibrateCamera(objectPoints, imagePoints, imageSize,
                        cameraMatrix, distCoeffs, rvecs, tvecs);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground, which goes to the catch
                    // below and leaves isCalibrated and the buttons as they were.
                    calibrationRms = get();
                    isCalibrated = true;
                    progressBar.setValue(100);

                    log("=============================");
                    log("标定完成!");
                    log(String.format("RMS误差: %.4f", calibrationRms));
                    // Quality bands on the RMS in pixels: below 0.5 is excellent and below 1.0 is
                    // good, otherwise a retake is suggested. For example, 0.73 logs good.
                    if (calibrationRms < 0.5) log("✓ 标定质量: 优秀");
                    else if (calibrationRms < 1.0) log("✓ 标定质量: 良好");
                    else log("⚠ 标定质量: 一般，建议重新拍摄");
                    log("-----------------------------");

                    // The intrinsic matrix is laid out as [fx 0 cx; 0 fy cy; 0 0 1], so the focal
                    // lengths sit on the diagonal and the principal point is in the third column.
                    double fx = cameraMatrix.get(0, 0)[0];
                    double fy = cameraMatrix.get(1, 1)[0];
                    double cx = cameraMatrix.get(0, 2)[0];
                    double cy = cameraMatrix.get(1, 2)[0];
                    log(String.format("fx=%.2f, fy=%.2f", fx, fy));
                    log(String.format("cx=%.2f, cy=%.2f", cx, cy));

                    // Coefficients follow OpenCV's order k1, k2, p1, p2, k3; only the first four
                    // are logged here.
                    double[] dist = new double[5];
                    distCoeffs.get(0, 0, dist);
                    log(String.format("k1=%.6f, k2=%.6f", dist[0], dist[1]));
                    log(String.format("p1=%.6f, p2=%.6f", dist[2], dist[3]));

                    saveBtn.setEnabled(true);
                    undistortBtn.setEnabled(true);
                    statusLabel.setText("标定完成 - RMS: " + String.format("%.4f", calibrationRms));

                } catch (Exception e) {
                    log("标定失败: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    private void saveCalibrationParams() {
        if (!isCalibrated) return;

        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File("camera_calibration.properties"));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // Appends the extension when the chosen name lacks it, so "cam" becomes
            // "cam.properties".
            if (!file.getName().endsWith(".properties")) {
                file = new File(file.getAbsolutePath() + ".properties");
            }

            // try-with-resources closes the writer whether or not writing succeeds.
            try (PrintWriter writer = new PrintWriter(file)) {
                writer.println("# 相机标定参数");
                writer.println("# 生成时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                writer.println("# 棋盘格: 5x6方格, 20mm边长");
                writer.println();
                // These key names are the ones loadCalibrationParams reads back, so both methods
                // must use the same spelling.
                writer.println("camera.matrix.fx=" + cameraMatrix.get(0, 0)[0]);
                writer.println("camera.matrix.fy=" + cameraMatrix.get(1, 1)[0]);
                writer.println("camera.matrix.cx=" + cameraMatrix.get(0, 2)[0]);
                writer.println("camera.matrix.cy=" + cameraMatrix.get(1, 2)[0]);
                writer.println();

                double[] dist = new double[5];
                distCoeffs.get(0, 0, dist);
                writer.println("camera.distortion.k1=" + dist[0]);
                writer.println("camera.distortion.k2=" + dist[1]);
                writer.println("camera.distortion.p1=" + dist[2]);
                writer.println("camera.distortion.p2=" + dist[3]);
                writer.println("camera.distortion.k3=" + dist[4]);
                writer.println();
                // After loading a file that had no RMS, this writes -1.
                writer.println("camera.calibration.rms=" + calibrationRms);

                log("参数已保存: " + file.getName());
                JOptionPane.showMessageDialog(this, "保存成功!");

            } catch (Exception e) {
                log("保存失败: " + e.getMessage());
            }
        }
    }

    private void loadCalibrationParams() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                Properties props = new Properties();
                // Uses the Properties format, so the lines starting with "#" written by
                // saveCalibrationParams are read as comments.
                props.load(new FileInputStream(chooser.getSelectedFile()));

                // A missing required key hands null to parseDouble, which throws and ends in the
                // failure log. The previous parameters are left untouched because the fields are
                // assigned only after all values parse.
                double fx = Double.parseDouble(props.getProperty("camera.matrix.fx"));
                double fy = Double.parseDouble(props.getProperty("camera.matrix.fy"));
                double cx = Double.parseDouble(props.getProperty("camera.matrix.cx"));
                double cy = Double.parseDouble(props.getProperty("camera.matrix.cy"));
                double k1 = Double.parseDouble(props.getProperty("camera.distortion.k1"));
                double k2 = Double.parseDouble(props.getProperty("camera.distortion.k2"));
                double p1 = Double.parseDouble(props.getProperty("camera.distortion.p1"));
                double p2 = Double.parseDouble(props.getProperty("camera.distortion.p2"));
                // k3 and the RMS are optional and default to 0 and -1.
                double k3 = Double.parseDouble(props.getProperty("camera.distortion.k3", "0"));

                // Rebuilds the same 3×3 layout that calibrateCamera produces, filled row by row.
                cameraMatrix = new Mat(3, 3, CvType.CV_64F);
                cameraMatrix.put(0, 0, new double[]{fx, 0, cx, 0, fy, cy, 0, 0, 1});

                distCoeffs = new Mat(1, 5, CvType.CV_64F);
                distCoeffs.put(0, 0, new double[]{k1, k2, p1, p2, k3});

                calibrationRms = Double.parseDouble(props.getProperty("camera.calibration.rms", "-1"));
                isCalibrated = true;

                log("已加载标定参数");
                log(String.format("fx=%.2f, fy=%.2f, cx=%.2f, cy=%.2f", fx, fy, cx, cy));
                log(String.format("k1=%.6f, k2=%.6f", k1, k2));

                saveBtn.setEnabled(true);
                undistortBtn.setEnabled(true);
                statusLabel.setText("已加载标定参数");

            } catch (Exception e) {
                log("加载失败: " + e.getMessage());
            }
        }
    }

    private void captureAndUndistort() {
        // Needs both parameters and an open camera; each missing prerequisite is reported in a
        // dialog.
        if (!isCalibrated) {
            JOptionPane.showMessageDialog(this, "请先完成标定或加载参数");
            return;
        }
        if (webcam == null || !webcam.isOpen()) {
            JOptionPane.showMessageDialog(this, "请先打开摄像头");
            return;
        }

        BufferedImage img = webcam.getImage();
        if (img == null) {
            log("拍摄失败");
            return;
        }

        Mat src = bufferedImageToMat(img);
        Mat dst = new Mat();
        // undistort keeps the input size and reuses cameraMatrix for the output view, so border
        // areas with no source pixels come out black.
        Calib3d.undistort(src, dst, cameraMatrix, distCoeffs);

        // 保存到当前目录
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String outputPath = "undistorted_" + timestamp + ".jpg";
        Imgcodecs.imwrite(outputPath, dst);

        // The corrected frame shows only until the next preview tick replaces it.
        previewImage = matToBufferedImage(dst);
        previewPanel.repaint();

        log("已校正并保存: " + outputPath);
        statusLabel.setText("已保存: " + outputPath);

        src.release();
        dst.release();
    }

    private void log(String msg) {
        // Always defers to the event thread, which lets the preview executor and the SwingWorker
        // call it. Moving the caret to the end keeps the newest line in view.
        SwingUtilities.invokeLater(() -> {
            logArea.append(msg + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    private Mat bufferedImageToMat(BufferedImage img) {
        // Redraws any input type into a 3-byte BGR image, so the raster becomes one interleaved
        // byte array in OpenCV's channel order. A 640×480 frame gives 921600 bytes, copied into a
        // CV_8UC3 Mat of 480 rows by 640 columns.
        BufferedImage converted = new BufferedImage(img.getWidth(), img.getHeight(),
                BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = converted.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();

        Mat mat = new Mat(converted.getHeight(), converted.getWidth(), CvType.CV_8UC3);
        byte[] data = ((DataBufferByte) converted.getRaster().getDataBuffer()).getData();
        mat.put(0, 0, data);
        return mat;
    }

    private BufferedImage matToBufferedImage(Mat mat) {
        // One-channel Mats map to gray and all others to 3-byte BGR; the byte copy writes straight
        // into the raster's backing array.
        int type = mat.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), type);
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        mat.get(0, 0, data);
        return image;
    }

    // ==================== 四点标记裁剪功能 ====================

    /**
     * 拍摄、可选校正、已裁剪、保存
     */
    private void captureAndCropWithFourPoints() {
        if (webcam == null || !webcam.isOpen()) {
            JOptionPane.showMessageDialog(this, "请先打开摄像头");
            return;
        }

        BufferedImage img = webcam.getImage();
        if (img == null) {
            log("拍摄失败");
            return;
        }

        Mat src = bufferedImageToMat(img);

        // 如果已标定，先校正
        Mat toMark;
        // With parameters, the undistorted copy replaces src and src is freed at once; without
        // them, toMark is src itself, so a single release at the end covers either case.
        if (isCalibrated && cameraMatrix != null && distCoeffs != null) {
            toMark = new Mat();
            Calib3d.undistort(src, toMark, cameraMatrix, distCoeffs);
            src.release();
            log("已应用畸变校正");
        } else {
            toMark = src;
            log("未标定，使用原图");
        }

        // 打开四点标记对话框
        FourPointCropDialog dialog = new FourPointCropDialog(this, toMark);
        // The dialog is modal, so setVisible blocks here until it closes, and its result is read
        // afterwards.
        dialog.setVisible(true);

        if (dialog.isCompleted()) {
            Mat cropped = dialog.getCroppedImage();
            if (cropped != null) {
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String outputPath = "cropped_" + timestamp + ".jpg";
                Imgcodecs.imwrite(outputPath, cropped);

                previewImage = matToBufferedImage(cropped);
                previewPanel.repaint();

                log("已裁剪并保存: " + outputPath);
                statusLabel.setText("已保存: " + outputPath);
                // The cropped Mat is freed once it has been written and converted for display.
                cropped.release();
            }
        }

        // Freed whether or not the user confirmed a crop.
        toMark.release();
    }

    /**
     * 四点标记裁剪对话框
     */
    private class FourPointCropDialog extends JDialog {
        private Mat sourceImage;
        private BufferedImage displayImage;
        /**
         * Clicked corners in source-image pixels, not panel pixels. There are at most four, in the
         * order top-left, top-right, bottom-right, bottom-left.
         */
        private List<Point> points = new ArrayList<>();
        private boolean completed = false;
        private Mat croppedResult;
        /**
         * scale and the offsets are recomputed on every paint, and the click handler reuses them
         * to map panel coordinates back to image pixels.
         */
        private double scale = 1.0;
        private int offsetX, offsetY;
        private JPanel imagePanel;
        private JLabel hintLabel;

        public FourPointCropDialog(JFrame parent, Mat image) {
            super(parent, "四点标记裁剪 - 依次点击木板四个角点(左上→右上→右下→左下)", true);
            this.sourceImage = image;
            // The display copy is made once; the source Mat stays the input to the warp.
            this.displayImage = matToBufferedImage(image);
            setSize(1000, 750);
            setLocationRelativeTo(parent);
            initDialogUI();
        }

        private void initDialogUI() {
            setLayout(new BorderLayout());

            imagePanel = new JPanel() {
                @Override
                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    if (displayImage == null) return;

                    Graphics2D g2d = (Graphics2D) g;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    int pw = getWidth(), ph = getHeight();
                    int iw = displayImage.getWidth(), ih = displayImage.getHeight();
                    // Same fit-to-panel arithmetic as the main preview, but stored in fields for
                    // the mouse handler.
                    scale = Math.min((double) pw / iw, (double) ph / ih);

                    int w = (int) (iw * scale), h = (int) (ih * scale);
                    offsetX = (pw - w) / 2;
                    offsetY = (ph - h) / 2;

                    g2d.drawImage(displayImage, offsetX, offsetY, w, h, null);

                    if (!points.isEmpty()) {
                        g2d.setStroke(new BasicStroke(2));

                        // Draws edges between consecutive points and closes the shape from point 4
                        // back to point 1 only when all four are placed.
                        if (points.size() > 1) {
                            g2d.setColor(new Color(0, 255, 0, 180));
                            for (int i = 0; i < points.size() - 1; i++) {
                                Point p1 = points.get(i), p2 = points.get(i + 1);
                                // Image coordinates are scaled and offset into panel coordinates,
                                // the inverse of the mapping in mouseClicked.
                                int x1 = (int) (p1.x * scale) + offsetX, y1 = (int) (p1.y * scale) + offsetY;
                                int x2 = (int) (p2.x * scale) + offsetX, y2 = (int) (p2.y * scale) + offsetY;
                                g2d.drawLine(x1, y1, x2, y2);
                            }
                            if (points.size() == 4) {
                                Point p1 = points.get(3), p2 = points.get(0);
                                int x1 = (int) (p1.x * scale) + offsetX, y1 = (int) (p1.y * scale) + offsetY;
                                int x2 = (int) (p2.x * scale) + offsetX, y2 = (int) (p2.y * scale) + offsetY;
                                g2d.drawLine(x1, y1, x2, y2);
                            }
                        }

                        // Labels are indexed by click order, and indexing stays in range because
                        // points never holds more than four entries.
                        String[] labels = {"1左上", "2右上", "3右下", "4左下"};
                        for (int i = 0; i < points.size(); i++) {
                            Point p = points.get(i);
                            int px = (int) (p.x * scale) + offsetX;
                            int py = (int) (p.y * scale) + offsetY;

                            g2d.setColor(Color.RED);
                            // A 16-pixel red dot with a white ring, centred on each point.
                            g2d.fillOval(px - 8, py - 8, 16, 16);
                            g2d.setColor(Color.WHITE);
                            g2d.drawOval(px - 8, py - 8, 16, 16);

                            g2d.setFont(new Font("Dialog", Font.BOLD, 12));
                            g2d.drawString(labels[i], px + 10, py + 5);
                        }
                    }
                }
            };
            imagePanel.setBackground(Color.DARK_GRAY);

            imagePanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Further clicks are ignored once four corners are placed.
                    if (points.size() >= 4) return;
                    // Inverse mapping: with scale 0.625 and offsetY 75, a click at (400, 300)
                    // lands on image pixel (640, 360). Clicks on the letterbox bars fall outside
                    // the image bounds and are rejected.
                    int imgX = (int) ((e.getX() - offsetX) / scale);
                    int imgY = (int) ((e.getY() - offsetY) / scale);
                    if (imgX < 0 || imgX >= sourceImage.cols() || imgY < 0 || imgY >= sourceImage.rows()) return;

                    points.add(new Point(imgX, imgY));
                    imagePanel.repaint();

                    if (points.size() == 4) {
                        hintLabel.setText("四点标记完成，点击「确定裁剪」");
                    } else {
                        String[] names = {"左上", "右上", "右下", "左下"};
                        // After adding, size is 1 to 3 here, so names[size] names the next corner
                        // and stays in range.
                        hintLabel.setText("请点击第 " + (points.size() + 1) + " 个点: " + names[points.size()]);
                    }
                }
            });

            add(imagePanel, BorderLayout.CENTER);

            JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
            JButton clearBtn = new JButton("清除重选");
            // Empties the selection so marking restarts from the top-left corner.
            clearBtn.addActionListener(e -> {
                points.clear();
                imagePanel.repaint();
                hintLabel.setText("请点击第1个点: 左上");
            });
            btnPanel.add(clearBtn);

            JButton okBtn = new JButton("确定裁剪");
            okBtn.addActionListener(e -> {
                if (points.size() != 4) {
                    JOptionPane.showMessageDialog(this, "请先标记4个角点");
                    return;
                }
                doCrop();
            });
            btnPanel.add(okBtn);

            JButton cancelBtn = new JButton("取消");
            // Cancel disposes without setting completed, so the caller saves nothing.
            cancelBtn.addActionListener(e -> dispose());
            btnPanel.add(cancelBtn);

            add(btnPanel, BorderLayout.SOUTH);

            // hintLabel is created after the listeners that refer to it, but they read it only on
            // later clicks, so it exists by then.
            hintLabel = new JLabel("请点击第1个点: 左上");
            hintLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
            add(hintLabel, BorderLayout.NORTH);
        }

        private void doCrop() {
            // The output size takes the longer side of each opposite pair. A top of 600 and bottom
            // of 580 give width 600; a left of 400 and right of 410 give height 410.
            double widthTop = distance(points.get(0), points.get(1));
            double widthBottom = distance(points.get(3), points.get(2));
            double heightLeft = distance(points.get(0), points.get(3));
            double heightRight = distance(points.get(1), points.get(2));

            int dstWidth = (int) Math.max(widthTop, widthBottom);
            int dstHeight = (int) Math.max(heightLeft, heightRight);

            // Source and target corners must be in the same order. The click order top-left,
            // top-right, bottom-right, bottom-left maps clockwise onto the rectangle corners
            // starting at the origin.
            MatOfPoint2f srcPts = new MatOfPoint2f(
                    points.get(0), points.get(1), points.get(2), points.get(3));
            MatOfPoint2f dstPts = new MatOfPoint2f(
                    new Point(0, 0), new Point(dstWidth, 0),
                    new Point(dstWidth, dstHeight), new Point(0, dstHeight));

            // Computes the 3×3 homography from the four point pairs. Lanczos interpolation over an
            // 8×8 neighbourhood keeps edges sharp where the region is stretched.
            Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(srcPts, dstPts);
            croppedResult = new Mat();
            Imgproc.warpPerspective(sourceImage, croppedResult, perspectiveMatrix,
                    new Size(dstWidth, dstHeight), Imgproc.INTER_LANCZOS4);

            srcPts.release();
            dstPts.release();
            perspectiveMatrix.release();

            // completed is set only after a result exists; the caller reads it through
            // isCompleted.
            completed = true;
            dispose();
        }

        private double distance(Point p1, Point p2) {
            // Euclidean distance in image pixels.
            return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
        }

        public boolean isCompleted() { return completed; }
        public Mat getCroppedImage() { return croppedResult; }
    }
}
