/*
 * A Swing tool that loads a list of image files, lets the user straighten barrel or pincushion
 * bending with a single radial coefficient, marks four corners by mouse clicks and saves a
 * perspective-corrected crop at a fixed 30:18 aspect ratio. Loading an image resets the
 * coefficient and calls applyLensDistortionCorrection, which always works from the raw image and
 * then calls updateDisplayFromUndistorted. That step rebuilds the display image, refits the zoom
 * and clears the points, so the clicked points always refer to the image that cropAndSave warps.
 * The clicks are stored in image pixels by dividing by the shared scale, and ImagePanel multiplies
 * by the same scale when drawing.
 */
package com.lanverio.driver.websocket.app;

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
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import nu.pattern.OpenCV;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The frame keeps all state in its own fields, and every handler touches them from Swing listeners
 * on the event thread.
 */
public class FourPointCropApp extends JFrame {

    private static final double REAL_WIDTH_CM = 30.0;
    private static final double REAL_HEIGHT_CM = 18.0;
    /**
     * This is 30 / 18 ≈ 1.667. Every saved crop is forced to this width-to-height ratio, whatever
     * shape the clicked quadrilateral has.
     */
    private static final double TARGET_ASPECT_RATIO = REAL_WIDTH_CM / REAL_HEIGHT_CM;

    // 核心状态变量
    private List<File> imageFiles = new ArrayList<>();
    /**
     * This index addresses both imageFiles and fileListModel, which openImages fills in the same
     * order.
     */
    private int currentIndex = 0;
    /**
     * It stays null until an image loads, and it is reset to null on a failed load. Each
     * correction starts again from this image, so moving the slider repeatedly never compounds the
     * distortion.
     */
    private Mat originalRawImage; // 原始图 (用于畸变校正)
    private Mat currentUndistortedImage; // 校正后的图 (用于显示和裁剪)
    private BufferedImage displayImage; // 显示用的图像

    /**
     * Clicked corners in undistorted-image pixel coordinates, kept in click order. The list holds
     * at most four points, and every new correction or image load clears it.
     */
    private List<Point> points = new ArrayList<>();

    // UI 组件
    private ImagePanel imagePanel;
    private JLabel statusLabel;
    private JLabel pointsLabel;
    private JButton prevButton, nextButton, cropButton, clearButton;
    private JSlider distortionSlider; // 畸变调节滑块
    private JLabel distortionValueLabel; // 显示当前系数
    private DefaultListModel<String> fileListModel;
    private JList<String> fileList;

    /**
     * The display factor: panel pixel = image pixel × scale. Painting, hit-testing and the
     * preferred size all use it.
     */
    private double scale = 1.0;
    private static final double MIN_SCALE = 0.1;
    private static final double MAX_SCALE = 5.0;
    /**
     * One wheel notch multiplies or divides the scale by 1.15, clamped to MIN_SCALE and MAX_SCALE.
     */
    private static final double ZOOM_FACTOR = 1.15;

    // 畸变系数 K1 (主要控制桶形/枕形畸变)
    // 范围通常是 -0.5 到 0.5
    private double currentK1 = 0.0;

    // 加载 OpenCV 本地库
    static {
        // The native OpenCV library must be loaded before any Mat is created; this static block
        // runs when the class is initialized, before main.
        OpenCV.loadLocally();
    }

    public static void main(String[] args) {
        // The frame is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            try {
                // If the system look and feel fails, the exception is swallowed and the default
                // look and feel stays.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {}
            new FourPointCropApp().setVisible(true);
        });
    }

    public FourPointCropApp() {
        setTitle("高级标定裁剪工具 (含畸变修正)");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1280, 850);
        setLocationRelativeTo(null);
        initUI();
    }

    private void initUI() {
        setLayout(new BorderLayout(5, 5));

        // ===== 左侧：文件列表 =====
        JPanel leftPanel = new JPanel(new BorderLayout(5, 5));
        leftPanel.setBorder(BorderFactory.createTitledBorder("图片列表"));
        leftPanel.setPreferredSize(new Dimension(200, 0));

        fileListModel = new DefaultListModel<>();
        fileList = new JList<>(fileListModel);
        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only settled selections load an image, so one click does not trigger several loads while
        // the selection is still adjusting.
        fileList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && fileList.getSelectedIndex() >= 0) {
                currentIndex = fileList.getSelectedIndex();
                loadCurrentImage();
            }
        });
        leftPanel.add(new JScrollPane(fileList), BorderLayout.CENTER);

        JButton openButton = new JButton("打开图片");
        openButton.addActionListener(e -> openImages());
        leftPanel.add(openButton, BorderLayout.SOUTH);
        add(leftPanel, BorderLayout.WEST);

        // ===== 中间：显示区域 =====
        imagePanel = new ImagePanel();
        JScrollPane scrollPane = new JScrollPane(imagePanel);
        add(scrollPane, BorderLayout.CENTER);

        // ===== 右侧：控制面板 =====
        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.setBorder(BorderFactory.createTitledBorder("操作面板"));
        rightPanel.setPreferredSize(new Dimension(220, 0));

        // 1. 操作步骤说明
        JTextArea helpText = new JTextArea("步骤说明:\n1. 打开图片\n2. [关键] 调节下方滑块，直到画面中的直线变直\n3. 标定四个角\n4. 点击裁剪");
        helpText.setEditable(false);
        helpText.setBackground(rightPanel.getBackground());
        helpText.setFont(new Font("Dialog", Font.BOLD, 12));
        rightPanel.add(helpText);
        rightPanel.add(Box.createVerticalStrut(10));
        rightPanel.add(new JSeparator());

        // 2. 畸变调节面板
        JPanel distPanel = new JPanel(new BorderLayout());
        distPanel.setBorder(BorderFactory.createTitledBorder("镜头畸变修正"));
        distPanel.setMaximumSize(new Dimension(210, 80));
        distPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // K1 系数范围 -0.5 ~ 0.5
        distortionSlider = new JSlider(0, -100, 100, 0);
        distortionSlider.setMajorTickSpacing(50);
        distortionSlider.setPaintTicks(true);

        distortionValueLabel = new JLabel("值: 0.0");
        distortionValueLabel.setHorizontalAlignment(SwingConstants.CENTER);

        distortionSlider.addChangeListener(e -> {
            // 当滑块停止拖动时才进行计算，避免卡顿
            if (!distortionSlider.getValueIsAdjusting()) {
                double val = distortionSlider.getValue() / 200.0; // 映射到 -0.5 ~ 0.5
                // Changes below 0.001 are ignored. When loadCurrentImage sets the slider back to 0
                // after zeroing currentK1, the difference is 0, so no second correction runs.
                if (Math.abs(val - currentK1) > 0.001) {
                    currentK1 = val;
                    distortionValueLabel.setText(String.format("值: %.3f", currentK1));
                    applyLensDistortionCorrection(); // 应用修正
                }
            }
        });

        distPanel.add(distortionSlider, BorderLayout.CENTER);
        distPanel.add(distortionValueLabel, BorderLayout.SOUTH);
        rightPanel.add(distPanel);
        rightPanel.add(Box.createVerticalStrut(10));

        // 3. 标定状态
        pointsLabel = new JLabel("<html>标定点: 0/4<br>① ○ ② ○<br>③ ○ ④ ○</html>");
        pointsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rightPanel.add(pointsLabel);
        rightPanel.add(Box.createVerticalStrut(10));

        // 4. 功能按钮
        clearButton = new JButton("清除标记");
        clearButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        clearButton.setMaximumSize(new Dimension(200, 30));
        clearButton.addActionListener(e -> clearPoints());
        rightPanel.add(clearButton);
        rightPanel.add(Box.createVerticalStrut(5));

        cropButton = new JButton("裁剪并保存");
        cropButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        cropButton.setMaximumSize(new Dimension(200, 30));
        cropButton.setEnabled(false);
        cropButton.addActionListener(e -> cropAndSave());
        rightPanel.add(cropButton);
        rightPanel.add(Box.createVerticalStrut(20));

        // 5. 导航
        JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        navPanel.setMaximumSize(new Dimension(200, 35));
        prevButton = new JButton("上一张");
        nextButton = new JButton("下一张");
        prevButton.addActionListener(e -> navigateImage(-1));
        nextButton.addActionListener(e -> navigateImage(+1));
        navPanel.add(prevButton);
        navPanel.add(nextButton);
        rightPanel.add(navPanel);

        rightPanel.add(Box.createVerticalGlue());
        add(rightPanel, BorderLayout.EAST);

        statusLabel = new JLabel("准备就绪");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        add(statusLabel, BorderLayout.SOUTH);

        // With an empty list, currentIndex 0 fails both 0 > 0 and 0 < −1, so both navigation
        // buttons start disabled.
        updateButtons();
    }

    private void openImages() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter("图片文件", "jpg", "jpeg", "png", "bmp"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File[] files = chooser.getSelectedFiles();
            // A new selection replaces the current list rather than appending to it.
            imageFiles.clear();
            fileListModel.clear();
            for (File f : files) {
                imageFiles.add(f);
                fileListModel.addElement(f.getName());
            }
            if (!imageFiles.isEmpty()) {
                currentIndex = 0;
                fileList.setSelectedIndex(0);
                loadCurrentImage();
            }
        }
    }

    private void loadCurrentImage() {
        // This guard makes stale or out-of-range indices a no-op.
        if (imageFiles.isEmpty() || currentIndex < 0 || currentIndex >= imageFiles.size()) return;

        File file = imageFiles.get(currentIndex);
        // imread's default flag loads a 3-channel 8-bit BGR image, which matToBufferedImage maps
        // straight to TYPE_3BYTE_BGR.
        originalRawImage = Imgcodecs.imread(file.getAbsolutePath());

        // imread signals failure with an empty Mat; the previously shown image and points are
        // then dropped so nothing is shown or saved under this file's name.
        if (originalRawImage.empty()) {
            originalRawImage = null;
            currentUndistortedImage = null;
            displayImage = null;
            clearPoints();
            imagePanel.revalidate();
            statusLabel.setText("无法加载图片: " + file.getName());
            return;
        }

        // 重置畸变系数
        currentK1 = 0.0;
        distortionSlider.setValue(0);
        distortionValueLabel.setText("值: 0.0");

        // 初始应用一次校正（其实是原图）
        applyLensDistortionCorrection();
    }

    /**
     * 应用镜头畸变校正
     * 关键步骤：模拟最简单的相机内参，通过调节 K1 来拉直边缘
     */
    private void applyLensDistortionCorrection() {
        if (originalRawImage == null) return;

        // A near-zero K1 skips undistort. A clone is taken so that currentUndistortedImage never
        // shares pixel data with the raw image.
        if (Math.abs(currentK1) < 0.001) {
            currentUndistortedImage = originalRawImage.clone();
        } else {
            int w = originalRawImage.cols();
            int h = originalRawImage.rows();

            // 1. 模拟相机矩阵 (焦距设为宽度，光心在中心)
            Mat cameraMatrix = new Mat(3, 3, CvType.CV_64F);
            cameraMatrix.put(0, 0, w); // fx
            cameraMatrix.put(0, 1, 0);
            cameraMatrix.put(0, 2, w / 2.0); // cx
            cameraMatrix.put(1, 0, 0);
            cameraMatrix.put(1, 1, w); // fy
            cameraMatrix.put(1, 2, h / 2.0); // cy
            cameraMatrix.put(2, 0, 0);
            cameraMatrix.put(2, 1, 0);
            cameraMatrix.put(2, 2, 1);

            // 2. 畸变系数 [k1, k2, p1, p2, k3]
            // 通常调节 k1 即可解决大部分问题
            MatOfDouble distCoeffs = new MatOfDouble(currentK1, 0.0, 0.0, 0.0, 0.0);

            // The destination Mat is reused across slider moves; undistort writes into it at the
            // input's size and type.
            if (currentUndistortedImage == null) {
                currentUndistortedImage = new Mat();
            }

            // 3. 执行去扭曲
            Calib3d.undistort(originalRawImage, currentUndistortedImage, cameraMatrix, distCoeffs);

            // 清理临时矩阵
            cameraMatrix.release();
            distCoeffs.release();
        }

        // 更新显示
        updateDisplayFromUndistorted();
    }

    private void updateDisplayFromUndistorted() {
        // 校正后清除之前的点，因为坐标系变了
        clearPoints();

        displayImage = matToBufferedImage(currentUndistortedImage);

        // 自动缩放到适合窗口
        int maxW = 900;
        int maxH = 700;
        double scaleX = (double) maxW / displayImage.getWidth();
        double scaleY = (double) maxH / displayImage.getHeight();
        this.scale = Math.min(1.0, Math.min(scaleX, scaleY));

        imagePanel.revalidate();
        imagePanel.repaint();
        updateButtons();
        // This is reached only after a successful load, so currentIndex is a valid index here.
        statusLabel.setText(String.format("当前: %s | 畸变系数: %.3f", imageFiles.get(currentIndex).getName(), currentK1));
    }

    private void clearPoints() {
        points.clear();
        updatePointsLabel();
        cropButton.setEnabled(false);
        imagePanel.repaint();
    }

    /**
     * x and y are panel coordinates. Dividing by scale and truncating gives image pixels; for
     * example, a click at 450 with scale 0.225 maps to 2000.
     */
    private void addPoint(int x, int y) {
        if (points.size() >= 4) return;
        int origX = (int)(x / scale);
        int origY = (int)(y / scale);
        points.add(new Point(origX, origY));
        updatePointsLabel();
        imagePanel.repaint();
        if (points.size() == 4) {
            cropButton.setEnabled(true);
            statusLabel.setText("四点标定完成，可以裁剪");
        } else {
            // The prompt suggests the order TL, TR, BR, BL, but cropAndSave re-sorts the points,
            // so any click order yields the same crop.
            String[] names = {"左上", "右上", "右下", "左下"};
            statusLabel.setText("请点击第 " + (points.size() + 1) + " 个点: " + names[points.size()]);
        }
    }

    private void updatePointsLabel() {
        String[] marks = {"○", "○", "○", "○"};
        // The first points.size() marks are filled; the rest stay hollow.
        for (int i = 0; i < points.size(); i++) marks[i] = "●";
        pointsLabel.setText(String.format("<html>标定点: %d/4<br>① %s ② %s<br>③ %s ④ %s</html>",
                points.size(), marks[0], marks[1], marks[2], marks[3]));
    }

    private void cropAndSave() {
        if (points.size() != 4 || currentUndistortedImage == null) return;

        try {
            // Points are re-sorted geometrically so that the source corners match the destination
            // rectangle's TL, TR, BR, BL order.
            List<Point> sortedPoints = sortPointsClockwise(points);

            MatOfPoint2f srcPoints = new MatOfPoint2f(
                    sortedPoints.get(0), // TL
                    sortedPoints.get(1), // TR
                    sortedPoints.get(2), // BR
                    sortedPoints.get(3)  // BL
            );

            // 智能计算分辨率（保持原图最大精度）
            double widthTop = distance(sortedPoints.get(0), sortedPoints.get(1));
            double widthBottom = distance(sortedPoints.get(2), sortedPoints.get(3));
            double measuredWidthPix = Math.max(widthTop, widthBottom);

            double heightLeft = distance(sortedPoints.get(0), sortedPoints.get(3));
            double heightRight = distance(sortedPoints.get(1), sortedPoints.get(2));
            double measuredHeightPix = Math.max(heightLeft, heightRight);

            double measuredAspectRatio = measuredWidthPix / measuredHeightPix;

            int finalWidthPix, finalHeightPix;
            // A wider-than-target shape keeps its width. For example, 1200×600 (ratio 2.0) becomes
            // 1200×round(1200/1.667) = 1200×720, while 900×700 (ratio 1.286) keeps its height and
            // becomes round(700×1.667)×700 = 1167×700.
            if (measuredAspectRatio > TARGET_ASPECT_RATIO) {
                finalWidthPix = (int) Math.round(measuredWidthPix);
                finalHeightPix = (int) Math.round(finalWidthPix / TARGET_ASPECT_RATIO);
            } else {
                finalHeightPix = (int) Math.round(measuredHeightPix);
                finalWidthPix = (int) Math.round(finalHeightPix * TARGET_ASPECT_RATIO);
            }

            // Coincident clicks can make a side round to 0; the clamp keeps the warp size at least
            // 1×1.
            finalWidthPix = Math.max(1, finalWidthPix);
            finalHeightPix = Math.max(1, finalHeightPix);

            // The destination corners are listed in the same TL, TR, BR, BL order as srcPoints, so
            // each clicked corner lands on the matching rectangle corner.
            MatOfPoint2f dstPoints = new MatOfPoint2f(
                    new Point(0, 0),
                    new Point(finalWidthPix, 0),
                    new Point(finalWidthPix, finalHeightPix),
                    new Point(0, finalHeightPix)
            );

            // The 3×3 homography is computed from the four exact point pairs.
            Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);
            Mat result = new Mat();

            // 使用 INTER_LANCZOS4 插值
            Imgproc.warpPerspective(currentUndistortedImage, result, perspectiveMatrix,
                    new Size(finalWidthPix, finalHeightPix),
                    Imgproc.INTER_LANCZOS4);

            // The folder is relative to the process's working directory; mkdir creates only this
            // single level.
            File outputDir = new File("cropped_images");
            if (!outputDir.exists()) outputDir.mkdir();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timestamp = sdf.format(new Date());

            String baseName = imageFiles.get(currentIndex).getName();
            // Only the last extension is stripped, so "scan.v2.png" becomes "scan.v2".
            if (baseName.contains(".")) baseName = baseName.substring(0, baseName.lastIndexOf('.'));

            // imwrite picks its encoder from the extension, so each crop is written as JPEG
            // regardless of the input format.
            String outputPath = "cropped_images/" + baseName + "_Final_" + timestamp + ".jpg";
            Imgcodecs.imwrite(outputPath, result);

            // 内存清理
            srcPoints.release();
            dstPoints.release();
            perspectiveMatrix.release();

            statusLabel.setText("已保存: " + outputPath);
            JOptionPane.showMessageDialog(this,
                    "处理完成!\n" +
                            "1. 镜头畸变已修正\n" +
                            "2. 透视已拉正\n" +
                            "保存至: " + outputPath,
                    "成功", JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "错误: " + e.getMessage());
        }
    }

    // --- 排序与工具 ---

    private List<Point> sortPointsClockwise(List<Point> pts) {
        // The centroid of the four points; points with y above the mean go into the top pair.
        double cx = 0, cy = 0;
        for (Point p : pts) { cx += p.x; cy += p.y; }
        cx /= 4.0; cy /= 4.0;

        List<Point> top = new ArrayList<>();
        List<Point> bottom = new ArrayList<>();
        for (Point p : pts) {
            if (p.y < cy) top.add(p); else bottom.add(p);
        }
        // A strongly tilted quadrilateral can put three points on one side of the mean y. In that
        // case the two smallest-y points become the top pair instead.
        if (top.size() != 2 || bottom.size() != 2) {
            List<Point> sorted = new ArrayList<>(pts);
            sorted.sort((a, b) -> Double.compare(a.y, b.y));
            top.clear(); bottom.clear();
            top.add(sorted.get(0)); top.add(sorted.get(1));
            bottom.add(sorted.get(2)); bottom.add(sorted.get(3));
        }
        // Within each pair, the smaller x is the left corner. The result order is TL, TR, BR, BL.
        top.sort((a, b) -> Double.compare(a.x, b.x));
        bottom.sort((a, b) -> Double.compare(a.x, b.x));

        List<Point> result = new ArrayList<>();
        result.add(top.get(0));    // TL
        result.add(top.get(1));    // TR
        result.add(bottom.get(1)); // BR
        result.add(bottom.get(0)); // BL
        return result;
    }

    /**
     * Euclidean distance in image pixels, used for the four edge lengths in cropAndSave.
     */
    private double distance(Point p1, Point p2) {
        return Math.sqrt(Math.pow(p2.x - p1.x, 2) + Math.pow(p2.y - p1.y, 2));
    }

    /**
     * Steps outside the list are ignored. setSelectedIndex keeps the list highlight in step with
     * currentIndex.
     */
    private void navigateImage(int delta) {
        int newIndex = currentIndex + delta;
        if (newIndex >= 0 && newIndex < imageFiles.size()) {
            currentIndex = newIndex;
            fileList.setSelectedIndex(currentIndex);
            loadCurrentImage();
        }
    }

    /**
     * Navigation buttons are enabled only when a neighbouring file exists in imageFiles.
     */
    private void updateButtons() {
        prevButton.setEnabled(currentIndex > 0);
        nextButton.setEnabled(currentIndex < imageFiles.size() - 1);
    }

    /**
     * This copies the Mat's bytes directly into the raster. 1-channel Mats become grayscale;
     * others are treated as 3-byte BGR, which matches OpenCV's channel order, so no channel swap
     * is needed.
     */
    private BufferedImage matToBufferedImage(Mat mat) {
        int type = mat.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), type);
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        mat.get(0, 0, data);
        return image;
    }

    /**
     * An inner class that reads and writes the frame's displayImage, points and scale directly.
     */
    class ImagePanel extends JPanel {
        public ImagePanel() {
            setBackground(Color.DARK_GRAY);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicks are ignored when no image is loaded or once four points exist.
                    if (displayImage != null && points.size() < 4) {
                        addPoint(e.getX(), e.getY());
                    }
                }
            });
            // A negative rotation (wheel away from the user) zooms in. Points are stored in image
            // coordinates, so they stay on the same features at any zoom.
            addMouseWheelListener(e -> {
                if (displayImage == null) return;
                int rotation = e.getWheelRotation();
                double oldScale = scale;
                if (rotation < 0) scale = Math.min(MAX_SCALE, scale * ZOOM_FACTOR);
                else scale = Math.max(MIN_SCALE, scale / ZOOM_FACTOR);
                // revalidate makes the scroll pane re-read getPreferredSize for the new scale.
                if (oldScale != scale) { revalidate(); repaint(); }
            });
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (displayImage == null) return;
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The image is drawn from the origin, so panel position ÷ scale equals image position,
            // which is the inverse addPoint relies on.
            int w = (int) (displayImage.getWidth() * scale);
            int h = (int) (displayImage.getHeight() * scale);
            g2d.drawImage(displayImage, 0, 0, w, h, null);

            if (!points.isEmpty()) {
                g2d.setStroke(new BasicStroke(2));
                // Edges join the points in click order, not sorted order. The closing edge from
                // point 4 to point 1 appears only once all four exist.
                if (points.size() > 1) {
                    g2d.setColor(new Color(0, 255, 0, 180));
                    for (int i = 0; i < points.size() - 1; i++) {
                        Point p1 = points.get(i);
                        Point p2 = points.get(i + 1);
                        g2d.drawLine((int)(p1.x * scale), (int)(p1.y * scale),
                                (int)(p2.x * scale), (int)(p2.y * scale));
                    }
                    if (points.size() == 4) {
                        Point p1 = points.get(3);
                        Point p2 = points.get(0);
                        g2d.drawLine((int)(p1.x * scale), (int)(p1.y * scale),
                                (int)(p2.x * scale), (int)(p2.y * scale));
                    }
                }
                // Numbered markers show click order: a red dot with a white ring, centred on each
                // point.
                String[] labels = {"1", "2", "3", "4"};
                for (int i = 0; i < points.size(); i++) {
                    Point p = points.get(i);
                    int px = (int)(p.x * scale);
                    int py = (int)(p.y * scale);
                    g2d.setColor(Color.RED);
                    g2d.fillOval(px-6, py-6, 12, 12);
                    g2d.setColor(Color.WHITE);
                    g2d.drawOval(px-6, py-6, 12, 12);
                    g2d.setFont(new Font("Arial", Font.BOLD, 12));
                    g2d.drawString(labels[i], px-4, py+4);
                }
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // The preferred size follows the scaled image, so the surrounding scroll pane shows
            // scrollbars when zoomed in.
            if (displayImage != null) {
                return new Dimension((int)(displayImage.getWidth()*scale), (int)(displayImage.getHeight()*scale));
            }
            // This size is a fixed placeholder used while no image is loaded.
            return new Dimension(800, 600);
        }
    }
}
