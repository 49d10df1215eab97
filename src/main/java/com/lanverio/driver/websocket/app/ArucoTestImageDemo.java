/*
 * Builds a Swing tool around OpenCV's ArUco module. It can draw marker IDs 0 to 3 onto a white
 * canvas or import an image, then detect markers and save a warped crop of each one. It can also
 * warp the region spanned by four chosen markers into an upright rectangle. The window is
 * assembled once in createAndShowGUI, whose button listeners share the current image through
 * one-element Mat arrays, so Create or Import must run before Detect and Crop are enabled. The
 * per-marker margin widgets live in two static maps keyed by marker ID, which
 * perspectiveCorrection and cropImageBasedOnMarkerPositions read back when they adjust corner
 * points.
 */
package com.lanverio.driver.websocket.app;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import nu.pattern.OpenCV;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.ArucoDetector;
import org.opencv.objdetect.DetectorParameters;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;

/**
 * Holds only static members; main is the entry point, and the helpers below are called from the
 * button listeners that createAndShowGUI installs on the Swing event thread.
 */
public class ArucoTestImageDemo {
    /**
     * Distances in pixels from one detected marker's axis-aligned bounding box to the four image
     * edges; detectAndCalculateMarkerPositions fills it, and cropImageBasedOnMarkerPositions turns
     * the right and bottom values back into coordinates by subtracting them from the image width
     * and height.
     */
    private static class MarkerPosition {
        int id;
        double leftDistance;  // 标记左边距图像左边的距离
        double topDistance;   // 标记上边距图像上边的距离
        double rightDistance; // 标记右边距图像右边的距离
        double bottomDistance; // 标记下边距图像下边的距离

        public MarkerPosition(int id) {
            this.id = id;
        }
    }

    // 每个标记的边距复选框和输入框引用
    private static Map<Integer, JCheckBox[]> markerCheckBoxes = new HashMap<>();
    /**
     * Both maps are keyed by marker IDs 0 to 3 and hold arrays in left, top, right, bottom order,
     * so index k of a checkbox array pairs with index k of the text field array; they are empty
     * until createAndShowGUI has filled them.
     */
    private static Map<Integer, JTextField[]> markerTextFields = new HashMap<>();

    /**
     * Loads the bundled OpenCV native library first, because every Mat, Imgproc and Objdetect call
     * below needs it, then builds the window on the Swing event thread.
     */
    public static void main(String[] args) {
        // 初始化OpenCV
        OpenCV.loadLocally();
        
        // 创建GUI
        SwingUtilities.invokeLater(() -> {
            createAndShowGUI();
        });
    }
    
    /**
     * Builds the whole window and wires five buttons; the listener lambdas capture the local
     * widgets, so all UI state lives in this method's closures plus the two static maps.
     */
    private static void createAndShowGUI() {
        // 创建主窗口
        JFrame frame = new JFrame("ArUco 标记测试图像");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1200, 800);
        
        // 创建主面板
        JPanel mainPanel = new JPanel(new BorderLayout());
        
        // 创建控制面板
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // 创建图像显示面板
        JLabel imageLabel = new JLabel("点击按钮生成测试图像");
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        JScrollPane scrollPane = new JScrollPane(imageLabel);
        
        // 创建结果显示面板
        JTextArea resultArea = new JTextArea(10, 40);
        // Read-only log that every handler appends to; only the create handler clears it first.
        resultArea.setEditable(false);
        JScrollPane resultScrollPane = new JScrollPane(resultArea);
        
        // 创建控制组件
        JComboBox<String> dictionarySelector = new JComboBox<>();
        // Item strings must match the cases in getDictionaryIdByName; a name missing there
        // silently maps to DICT_6X6_250.
        dictionarySelector.addItem("DICT_4X4_50");
        dictionarySelector.addItem("DICT_4X4_100");
        dictionarySelector.addItem("DICT_5X5_50");
        dictionarySelector.addItem("DICT_5X5_100");
        dictionarySelector.addItem("DICT_6X6_50");
        dictionarySelector.addItem("DICT_6X6_100");
        dictionarySelector.addItem("DICT_6X6_250");
        dictionarySelector.addItem("DICT_7X7_50");
        dictionarySelector.addItem("DICT_7X7_100");
        dictionarySelector.addItem("DICT_ARUCO_ORIGINAL");
        dictionarySelector.setSelectedItem("DICT_6X6_250");
        
        // Horizontal slider (orientation 0) from 50 to 200 pixels, starting at 100; the create
        // handler uses its value as the marker side and ten times it as the canvas side.
        JSlider markerSizeSlider = new JSlider(0, 50, 200, 100);
        markerSizeSlider.setMajorTickSpacing(50);
        markerSizeSlider.setMinorTickSpacing(10);
        markerSizeSlider.setPaintTicks(true);
        markerSizeSlider.setPaintLabels(true);

        // 创建工具按钮
        JButton createButton = new JButton("创建测试图像");
        JButton detectButton = new JButton("检测标记");
        JButton saveButton = new JButton("保存图像");
        JButton importButton = new JButton("导入图片");
        JButton cropButton = new JButton("裁剪标记区域");
        
        // 添加DPI显示标签
        JPanel dpiPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel dpiLabel = new JLabel("DPI设置:");
        // Read with Integer.parseInt only in the crop handler; non-numeric text raises
        // NumberFormatException, which that handler's catch reports in the log.
        JTextField dpiField = new JTextField("96", 5);
        dpiPanel.add(dpiLabel);
        dpiPanel.add(dpiField);
        
        // 合并一些基本设置控件
        JPanel basicControlPanel = new JPanel();
        basicControlPanel.setLayout(new BoxLayout(basicControlPanel, BoxLayout.Y_AXIS));
        basicControlPanel.setBorder(BorderFactory.createTitledBorder("基本设置"));
        
        // 添加字典选择
        JPanel dictPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dictPanel.add(new JLabel("选择 ArUco 字典:"));
        dictPanel.add(dictionarySelector);
        basicControlPanel.add(dictPanel);
        
        // 添加标记大小
        JPanel markerSizePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        markerSizePanel.add(new JLabel("标记大小 (像素):"));
        markerSizePanel.add(markerSizeSlider);
        basicControlPanel.add(markerSizePanel);
        
        // 添加DPI设置，不换行
        basicControlPanel.add(dpiPanel);
        
        // 添加所有按钮在一行
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(createButton);
        buttonPanel.add(detectButton);
        buttonPanel.add(saveButton);
        buttonPanel.add(importButton);
        buttonPanel.add(cropButton);
        basicControlPanel.add(buttonPanel);
        
        // 添加基本控制面板到主控制面板
        controlPanel.add(basicControlPanel);
        
        // 添加角点映射设置面板
        JPanel cornerMappingPanel = new JPanel();
        cornerMappingPanel.setBorder(BorderFactory.createTitledBorder("角点映射设置"));
        // Four rows of label plus combo box in top-left, top-right, bottom-left, bottom-right
        // order; that index order is what cornerIdMapping carries into perspectiveCorrection.
        cornerMappingPanel.setLayout(new GridLayout(4, 2));
        
        // 四个角的标签
        JComboBox<Integer>[] cornerIdSelectors = new JComboBox[4];
        String[] cornerLabels = {"左上角标记ID:", "右上角标记ID:", "左下角标记ID:", "右下角标记ID:"};
        
        for (int i = 0; i < 4; i++) {
            JLabel label = new JLabel(cornerLabels[i]);
            // Only IDs 0 to 3 are offered, matching the IDs drawn by drawArucoMarkersOnImage and
            // the keys of the margin maps; nothing stops the same ID being chosen for several
            // corners.
            cornerIdSelectors[i] = new JComboBox<>(new Integer[]{0, 1, 2, 3});
            // Defaults to the identity mapping: top-left uses ID 0, top-right 1, bottom-left 2,
            // bottom-right 3, which is where drawArucoMarkersOnImage places those IDs.
            cornerIdSelectors[i].setSelectedIndex(i);
            cornerMappingPanel.add(label);
            cornerMappingPanel.add(cornerIdSelectors[i]);
        }
        
        controlPanel.add(cornerMappingPanel);
        
        // 添加标记边距设置
        JPanel markerPositionPanel = new JPanel();
        markerPositionPanel.setBorder(BorderFactory.createTitledBorder("标记位置设置"));
        markerPositionPanel.setLayout(new BoxLayout(markerPositionPanel, BoxLayout.Y_AXIS));
        
        // 为每个标记添加位置控制
        for (int i = 0; i < 4; i++) {
            final int markerId = i;  // 创建final变量
            JPanel markerPanel = new JPanel();
            markerPanel.setBorder(BorderFactory.createTitledBorder("标记 #" + i));
            markerPanel.setLayout(new GridLayout(0, 2));
            
            // 添加四个边的控制
            JCheckBox leftCheck = new JCheckBox("左边距(像素):");
            JTextField leftField = new JTextField("38", 5);
            // Each text field starts disabled to match its unchecked box; the box's listener keeps
            // the two in step, and the margin readers parse a field only when its box is selected.
            leftField.setEnabled(false);
            
            JCheckBox topCheck = new JCheckBox("上边距(像素):");
            JTextField topField = new JTextField("38", 5);
            topField.setEnabled(false);
            
            JCheckBox rightCheck = new JCheckBox("右边距(像素):");
            JTextField rightField = new JTextField("38", 5);
            rightField.setEnabled(false);
            
            JCheckBox bottomCheck = new JCheckBox("下边距(像素):");
            JTextField bottomField = new JTextField("38", 5);
            bottomField.setEnabled(false);
            
            // 添加事件监听
            leftCheck.addActionListener(e -> leftField.setEnabled(leftCheck.isSelected()));
            topCheck.addActionListener(e -> topField.setEnabled(topCheck.isSelected()));
            rightCheck.addActionListener(e -> rightField.setEnabled(rightCheck.isSelected()));
            bottomCheck.addActionListener(e -> bottomField.setEnabled(bottomCheck.isSelected()));
            
            markerPanel.add(leftCheck);
            markerPanel.add(leftField);
            markerPanel.add(topCheck);
            markerPanel.add(topField);
            markerPanel.add(rightCheck);
            markerPanel.add(rightField);
            markerPanel.add(bottomCheck);
            markerPanel.add(bottomField);
            
            // 保存组件引用
            JCheckBox[] checkBoxes = {leftCheck, topCheck, rightCheck, bottomCheck};
            JTextField[] textFields = {leftField, topField, rightField, bottomField};
            // Stored in left, top, right, bottom order; perspectiveCorrection and
            // cropImageBasedOnMarkerPositions index the arrays as 0 to 3 in exactly that order.
            markerCheckBoxes.put(markerId, checkBoxes);
            markerTextFields.put(markerId, textFields);
            
            markerPositionPanel.add(markerPanel);
        }
        
        controlPanel.add(markerPositionPanel);
        
        // 设置初始状态
        detectButton.setEnabled(false);
        // Detect, save and crop stay disabled until an image exists; save is enabled only by the
        // create handler, while import enables detect and crop.
        saveButton.setEnabled(false);
        cropButton.setEnabled(false);
        
        // 添加组件到主面板
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        // Wrapping the control column in a scroll pane keeps all four margin panels reachable when
        // they exceed the frame height.
        mainPanel.add(new JScrollPane(controlPanel), BorderLayout.WEST);
        mainPanel.add(resultScrollPane, BorderLayout.SOUTH);
        
        frame.setContentPane(mainPanel);
        
        // 存储图像
        final Mat[] testImage = {null};
        // One-element arrays let the listener lambdas replace the current image, since captured
        // locals must be effectively final. testImage holds the unannotated source that every
        // operation reads; detectionImage holds the last annotated copy for saving.
        final Mat[] detectionImage = {null};
        
        // 创建测试图像按钮事件
        createButton.addActionListener(e -> {
            // Builds a fresh canvas on each click, so changing the dictionary or slider and
            // clicking again replaces the previous image entirely.
            try {
                resultArea.setText("");
                resultArea.append("创建测试图像...\n");
                
                // 获取字典和参数
                String dictName = (String) dictionarySelector.getSelectedItem();
                int dictionaryId = getDictionaryIdByName(dictName);
                Dictionary dict = Objdetect.getPredefinedDictionary(dictionaryId);
                
                // 获取标记大小
                int markerSize = markerSizeSlider.getValue();
                // Canvas side is ten marker sides; with the default 100 the canvas is 1000x1000,
                // and the markers start 100 and 800 pixels from the left and top, leaving a
                // 100-pixel white border on every side.
                int imageSize = markerSize * 10;  // 设置图像大小为标记大小的10倍以确保有足够空间
                
                // 创建测试图像 - 使用白色背景
                testImage[0] = new Mat(imageSize, imageSize, CvType.CV_8UC3, new Scalar(255, 255, 255));
                
                // 生成4个ArUco标记（0、1、2、3号）
                testImage[0] = drawArucoMarkersOnImage(testImage[0], dict, markerSize);
                
                // 显示图像
                BufferedImage bufferedImage = matToBufferedImage(testImage[0]);
                // matToBufferedImage copies the BGR bytes into a TYPE_3BYTE_BGR image, so the
                // label shows the right colours without swapping channels.
                imageLabel.setIcon(new ImageIcon(bufferedImage));
                imageLabel.setText("");
                
                // 启用相关按钮
                detectButton.setEnabled(true);
                saveButton.setEnabled(true);
                cropButton.setEnabled(true);
                
                resultArea.append("测试图像创建成功，包含4个ArUco标记\n");
                resultArea.append("图像尺寸: " + imageSize + "x" + imageSize + " 像素\n");
                resultArea.append("标记尺寸: " + markerSize + "x" + markerSize + " 像素\n");
                resultArea.append("使用字典: " + dictName + "\n");
                
                // 保存图像到文件以便查看
                Imgcodecs.imwrite("test_image.png", testImage[0]);
                // The write above uses a fixed name in the working directory, so each create
                // overwrites the previous test_image.png.
                resultArea.append("已保存测试图像到 test_image.png\n");
                
            } catch (Exception ex) {
                resultArea.append("创建测试图像失败: " + ex.getMessage() + "\n");
                ex.printStackTrace();
            }
        });
        
        // 检测标记按钮事件
        detectButton.addActionListener(e -> {
            try {
                // Besides the disabled button, this check turns a missing image into a log hint
                // instead of a failure inside cvtColor.
                if (testImage[0] == null) {
                    resultArea.append("请先创建测试图像\n");
                    return;
                }
                
                resultArea.append("\n开始检测标记...\n");
                
                // 获取字典和参数
                String dictName = (String) dictionarySelector.getSelectedItem();
                int dictionaryId = getDictionaryIdByName(dictName);
                // The dictionary is re-read from the selector, so changing it after creating the
                // image changes which markers this detection can decode.
                Dictionary dict = Objdetect.getPredefinedDictionary(dictionaryId);
                
                // 创建检测参数
                DetectorParameters parameters = new DetectorParameters();
                
                // 创建 ArUco 检测器
                ArucoDetector detector = new ArucoDetector(dict, parameters);
                
                // 创建变量来存储检测结果
                List<Mat> corners = new ArrayList<>();
                // detectMarkers fills corners and ids in step: row i of ids is the ID whose corner
                // points are in corners.get(i).
                Mat ids = new Mat();
                
                // 检测标记
                Mat grayImage = new Mat();
                // Detection runs on a grayscale copy; COLOR_BGR2GRAY expects three channels, which
                // both the created canvas and imread's default colour mode provide.
                Imgproc.cvtColor(testImage[0], grayImage, Imgproc.COLOR_BGR2GRAY);
                detector.detectMarkers(grayImage, corners, ids);
                
                // 在图像上标记检测到的标记
                detectionImage[0] = testImage[0].clone();
                // Outlines are drawn on a clone, so testImage stays unannotated and a later detect
                // or crop sees no drawn outlines.
                if (!ids.empty()) {
                    Objdetect.drawDetectedMarkers(detectionImage[0], corners, ids);
                }
                
                // 显示结果图像
                BufferedImage bufferedImage = matToBufferedImage(detectionImage[0]);
                imageLabel.setIcon(new ImageIcon(bufferedImage));
                
                // 显示检测结果
                if (!ids.empty()) {
                    resultArea.append("检测到 " + ids.rows() + " 个ArUco标记:\n");
                    
                    // 确保输出目录存在
                    File directory = new File("aruco_test_images");
                    // The output folder is relative to the working directory, and mkdir creates
                    // only that single level.
                    if (!directory.exists()) {
                        directory.mkdir();
                    }
                    
                    // 为每个检测到的标记进行透视变换，但不按ID区分
                    for (int i = 0; i < ids.rows(); i++) {
                        // IDs come back as a column of ints; get returns a double array whose
                        // first element is the ID.
                        int id = (int) ids.get(i, 0)[0];
                        resultArea.append("标记 #" + id + "\n");
                        
                        // 获取标记的四个角点
                        Mat cornerMat = corners.get(i);
                        resultArea.append("  角点坐标:\n");
                        
                        // Each marker has its own try, so a failure on one marker is logged
                        // together with its Mat shape and the loop continues with the remaining
                        // markers.
                        try {
                            // 从矩阵中提取角点数据
                            float[] cornerData = new float[cornerMat.rows() * cornerMat.cols() * cornerMat.channels()];
                            // cornerData holds rows × cols × channels floats, 8 for a 1x4
                            // two-channel corner Mat, laid out as x0,y0,x1,y1,… in the detector's
                            // clockwise order starting at the marker's top-left.
                            cornerMat.get(0, 0, cornerData);
                            
                            // 计算标记的边界
                            double centerX = 0, centerY = 0;
                            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
                            double maxX = Double.MIN_VALUE, maxY = Double.MIN_VALUE;
                            
                            // 提取四个角点
                            MatOfPoint2f srcPoints = new MatOfPoint2f();
                            Point[] srcPointsArray = new Point[4];
                            
                            for (int j = 0; j < 4; j++) {
                                float x = cornerData[j * 2];
                                float y = cornerData[j * 2 + 1];
                                resultArea.append(String.format("    点%d: (%.1f, %.1f)\n", j, x, y));
                                centerX += x;
                                centerY += y;
                                minX = Math.min(minX, x);
                                minY = Math.min(minY, y);
                                maxX = Math.max(maxX, x);
                                maxY = Math.max(maxY, y);
                                
                                // 添加到源点数组
                                srcPointsArray[j] = new Point(x, y);
                            }
                            
                            // 设置源点数组
                            srcPoints.fromArray(srcPointsArray);
                            
                            // 计算中心点
                            centerX /= 4;
                            centerY /= 4;
                            // The centre is the mean of the four corners; for example, corners
                            // (100,100), (200,100), (200,200), (100,200) give (150,150).
                            resultArea.append(String.format("  中心点: (%.1f, %.1f)\n", centerX, centerY));
                            // Right and bottom margins are the image size minus the box's far
                            // edge, e.g. 1000 − 200 = 800 for the corners above on a 1000-pixel
                            // image.
                            resultArea.append(String.format("  边界: 左=%.1f, 上=%.1f, 右=%.1f, 下=%.1f\n", 
                                minX, minY, testImage[0].cols() - maxX, testImage[0].rows() - maxY));
                            
                            // 计算标记的宽度和高度
                            int rectWidth = (int) Math.round(maxX - minX);
                            // The output size is the rounded axis-aligned bounding box; for a
                            // marker rotated in the image this box is larger than the marker's
                            // side.
                            int rectHeight = (int) Math.round(maxY - minY);
                            
                            // 定义目标的四个角点 - 与输出尺寸一致，顺序同检测角点（左上、右上、右下、左下）
                            MatOfPoint2f dstPoints = new MatOfPoint2f(
                                new Point(0, 0),                      // 左上
                                new Point(rectWidth - 1, 0),                 // 右上
                                new Point(rectWidth - 1, rectHeight - 1),  // 右下
                                new Point(0, rectHeight - 1)                 // 左下
                            );
                            
                            // 创建透视变换矩阵
                            Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(srcPoints, dstPoints);
                            
                            // 应用透视变换
                            Mat rectifiedImage = new Mat();
                            // Source and destination points pair by index in TL, TR, BR, BL order
                            // on both sides, so the marker comes out straightened in its own
                            // orientation; with a 100x100 box the top-right corner lands on
                            // (99,0).
                            Imgproc.warpPerspective(testImage[0], rectifiedImage, perspectiveMatrix, new Size(rectWidth, rectHeight));
                            
                            // 保存变换后的图像
                            String rectifiedImagePath = "aruco_test_images/rectified_marker_" + id + "_" + System.currentTimeMillis() + ".png";
                            // File names join the marker ID and a millisecond timestamp, so each
                            // run adds new files rather than replacing earlier ones.
                            Imgcodecs.imwrite(rectifiedImagePath, rectifiedImage);
                            resultArea.append("  已保存恢复后的矩形图像: " + rectifiedImagePath + "\n");
                        } catch (Exception ex) {
                            resultArea.append("  无法获取角点坐标或执行透视变换: " + ex.getMessage() + "\n");
                            resultArea.append("  角点矩阵信息: 大小=" + cornerMat.size() + ", 通道=" + cornerMat.channels() + ", 类型=" + cornerMat.type() + "\n");
                        }
                        resultArea.append("\n");
                    }
                  } else {
                    resultArea.append("未检测到ArUco标记\n");
                }
            } catch (Exception ex) {
                resultArea.append("检测标记失败: " + ex.getMessage() + "\n");
                ex.printStackTrace();
            }
        });
        
        // 保存图像按钮事件
        saveButton.addActionListener(e -> {
            // Writes the unannotated image and, when a detection has been run, the annotated copy
            // as well, each under its own timestamped name in aruco_test_images.
            try {
                if (testImage[0] == null) {
                    resultArea.append("请先创建测试图像\n");
                    return;
                }
                
                // 创建目录
                File directory = new File("aruco_test_images");
                if (!directory.exists()) {
                    directory.mkdir();
                }
                
                // 保存测试图像
                String testImagePath = "aruco_test_images/aruco_test_" + System.currentTimeMillis() + ".png";
                Imgcodecs.imwrite(testImagePath, testImage[0]);
                
                // 如果有检测结果，也保存
                if (detectionImage[0] != null) {
                    String detectionImagePath = "aruco_test_images/aruco_detection_" + System.currentTimeMillis() + ".png";
                    Imgcodecs.imwrite(detectionImagePath, detectionImage[0]);
                    resultArea.append("已保存检测结果图像: " + detectionImagePath + "\n");
                }
                
                resultArea.append("已保存测试图像: " + testImagePath + "\n");
            } catch (Exception ex) {
                resultArea.append("保存图像失败: " + ex.getMessage() + "\n");
                ex.printStackTrace();
            }
        });
        
        // 导入图片按钮事件
        importButton.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser();
            // Accepts directories so the user can navigate, plus files ending in .png, .jpg or
            // .jpeg in any letter case.
            fileChooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || 
                           f.getName().toLowerCase().endsWith(".png") || 
                           f.getName().toLowerCase().endsWith(".jpg") ||
                           f.getName().toLowerCase().endsWith(".jpeg");
                }
                
                @Override
                public String getDescription() {
                    return "图像文件 (*.png, *.jpg, *.jpeg)";
                }
            });
            
            // The dialog blocks until closed; only an approved choice continues, and cancelling
            // leaves the current image untouched.
            int result = fileChooser.showOpenDialog(frame);
            if (result == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                resultArea.append("\n导入图片: " + selectedFile.getAbsolutePath() + "\n");
                
                try {
                    // 读取图片
                    testImage[0] = Imgcodecs.imread(selectedFile.getAbsolutePath());
                    // imread returns an empty Mat instead of throwing when a file cannot be
                    // decoded, hence this check; its default flag loads three-channel BGR,
                    // matching the gray conversion used by detect and crop.
                    if (!testImage[0].empty()) {
                        // 显示图片
                        BufferedImage bufferedImage = matToBufferedImage(testImage[0]);
                        imageLabel.setIcon(new ImageIcon(bufferedImage));
                        imageLabel.setText("");
                        
                        // 启用相关按钮
                        detectButton.setEnabled(true);
                        cropButton.setEnabled(true);
                        
                        resultArea.append("图片导入成功，尺寸: " + testImage[0].cols() + "x" + testImage[0].rows() + " 像素\n");
                    } else {
                        resultArea.append("无法读取图片文件\n");
                    }
                } catch (Exception ex) {
                    resultArea.append("导入图片失败: " + ex.getMessage() + "\n");
                    ex.printStackTrace();
                }
            }
        });
        
        // 裁剪标记区域按钮事件
        cropButton.addActionListener(e -> {
            // The handler first runs its own detection to check that at least four markers exist
            // and that every mapped ID is among them, logging which one is missing;
            // perspectiveCorrection then repeats the detection and does the warp.
            if (testImage[0] == null) {
                resultArea.append("请先导入或创建图像\n");
                return;
            }

            try {
                resultArea.append("\n开始透视校正...\n");
                
                // 获取字典和参数
                String dictName = (String) dictionarySelector.getSelectedItem();
                int dictionaryId = getDictionaryIdByName(dictName);
                Dictionary dict = Objdetect.getPredefinedDictionary(dictionaryId);
                
                // 创建检测参数
                DetectorParameters parameters = new DetectorParameters();
                
                // 检测标记
                List<Mat> corners = new ArrayList<>();
                Mat ids = new Mat();
                Mat grayImage = new Mat();
                Imgproc.cvtColor(testImage[0], grayImage, Imgproc.COLOR_BGR2GRAY);
                
                ArucoDetector detector = new ArucoDetector(dict, parameters);
                detector.detectMarkers(grayImage, corners, ids);
                
                // Four detections are required, but they need not be four distinct mapped IDs; the
                // containsKey check below catches a mapped ID that is absent.
                if (ids.empty() || ids.rows() < 4) {
                    resultArea.append("需要检测到至少4个标记\n");
                    return;
                }
                
                // 获取角点映射
                int[] cornerIdMapping = new int[4];
                for (int i = 0; i < 4; i++) {
                    // Each selector received a selected index at build time and holds the fixed
                    // items 0 to 3, so the unboxed value is always one of those IDs.
                    cornerIdMapping[i] = (Integer) cornerIdSelectors[i].getSelectedItem();
                }
                
                // 创建ID到角点的映射
                Map<Integer, Mat> markerCorners = new HashMap<>();
                for (int i = 0; i < ids.rows(); i++) {
                    int id = (int) ids.get(i, 0)[0];
                    // If the same ID is detected twice, the later entry replaces the earlier one,
                    // so only one of those markers is used.
                    markerCorners.put(id, corners.get(i));
                }
                
                // 收集四个角的点
                List<Point> quadPoints = new ArrayList<>();
                
                // 为四个角添加点
                for (int i = 0; i < 4; i++) {
                    int markerId = cornerIdMapping[i];
                    if (!markerCorners.containsKey(markerId)) {
                        resultArea.append("未找到ID为 " + markerId + " 的标记\n");
                        return;
                    }
                    
                    Mat cornerMat = markerCorners.get(markerId);
                    // Fixed at 8 floats, enough for the four x,y pairs of a 1x4 two-channel corner
                    // Mat.
                    float[] cornerData = new float[8]; // 每个标记有4个角点，每个角点有x,y两个值
                    cornerMat.get(0, 0, cornerData);
                    
                    // 根据角点位置选择正确的角点索引
                    // 0-左上, 1-右上, 2-右下, 3-左下
                    int cornerIndex;
                    // The selectors run TL, TR, BL, BR, while the detector stores marker corners
                    // clockwise as TL, TR, BR, BL, so bottom-left takes marker corner 3 and
                    // bottom-right corner 2. Each image corner therefore uses the matching corner
                    // of its marker, which is the outermost one under the default layout.
                    switch (i) {
                        case 0: // 左上
                            cornerIndex = 0;
                            break;
                        case 1: // 右上
                            cornerIndex = 1;
                            break;
                        case 2: // 左下
                            cornerIndex = 3;
                            break;
                        case 3: // 右下
                            cornerIndex = 2;
                            break;
                        default:
                            cornerIndex = 0;
                    }
                    
                    quadPoints.add(new Point(cornerData[cornerIndex * 2], cornerData[cornerIndex * 2 + 1]));
                }
                
                // 计算目标矩形的尺寸
                double width1 = distance(quadPoints.get(0).x, quadPoints.get(0).y, quadPoints.get(1).x, quadPoints.get(1).y); // 上边
                double width2 = distance(quadPoints.get(2).x, quadPoints.get(2).y, quadPoints.get(3).x, quadPoints.get(3).y); // 下边
                double height1 = distance(quadPoints.get(0).x, quadPoints.get(0).y, quadPoints.get(2).x, quadPoints.get(2).y); // 左边
                double height2 = distance(quadPoints.get(1).x, quadPoints.get(1).y, quadPoints.get(3).x, quadPoints.get(3).y); // 右边
                
                // Each size takes the longer of two opposite edges; for example, a top edge of 800
                // and a bottom edge of 790 give a width of 800.
                int targetWidth = (int) Math.round(Math.max(width1, width2));
                int targetHeight = (int) Math.round(Math.max(height1, height2));
                
                // 执行透视变换
                Mat correctedImage = perspectiveCorrection(testImage[0], dict, parameters, cornerIdMapping,
                        Integer.parseInt(dpiField.getText().trim()));
                
                // 显示校正后的图像
                BufferedImage bufferedImage = matToBufferedImage(correctedImage);
                imageLabel.setIcon(new ImageIcon(bufferedImage));
                
                // 保存校正后的图像
                String correctedImagePath = "aruco_test_images/corrected_" + System.currentTimeMillis() + ".png";
                // The folder is created after the path is built but before imwrite, which cannot
                // write into a missing directory.
                File directory = new File("aruco_test_images");
                if (!directory.exists()) {
                    directory.mkdir();
                }
                Imgcodecs.imwrite(correctedImagePath, correctedImage);
                
                resultArea.append("透视校正成功\n");
                resultArea.append("使用标记ID映射：左上=" + cornerIdMapping[0] + "，右上=" + cornerIdMapping[1] + 
                                 "，左下=" + cornerIdMapping[2] + "，右下=" + cornerIdMapping[3] + "\n");
                resultArea.append("校正后图像尺寸: " + correctedImage.cols() + "x" + correctedImage.rows() + " 像素\n");
                resultArea.append("已保存校正后的图像: " + correctedImagePath + "\n");
                
            } catch (Exception ex) {
                resultArea.append("透视校正失败: " + ex.getMessage() + "\n");
                ex.printStackTrace();
            }
        });
        
        // 居中显示
        frame.setLocationRelativeTo(null);
        // A null argument centres the frame on the screen; it follows setSize so the final size is
        // used for the placement.
        frame.setVisible(true);
    }
    
    /**
     * 将厘米转换为像素
     * @param cm 厘米数
     * @param dpi 每英寸像素数
     * @return 像素数
     */
    private static int cmToPixels(double cm, int dpi) {
        // Divides by 2.54 centimetres per inch: 2.54 cm at 96 DPI gives 96 pixels, and 1 cm gives
        // 37.8, which rounds to 38.
        return (int) Math.round(cm * dpi / 2.54);
    }

    /**
     * 检测标记并计算位置信息
     */
    private static List<MarkerPosition> detectAndCalculateMarkerPositions(Mat image, Dictionary dict, DetectorParameters parameters) {
        // Returns one entry per detection, repeated IDs included, and an empty list when nothing
        // is found.
        List<MarkerPosition> markerPositions = new ArrayList<>();
        List<Mat> corners = new ArrayList<>();
        Mat ids = new Mat();
        Mat grayImage = new Mat();

        Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);

        ArucoDetector detector = new ArucoDetector(dict, parameters);
        detector.detectMarkers(grayImage, corners, ids);

        if (ids.empty()) {
            return markerPositions;
        }

        for (int i = 0; i < ids.rows(); i++) {
            int id = (int) ids.get(i, 0)[0];
            MarkerPosition position = new MarkerPosition(id);

            // 获取标记的四个角点
            Mat cornerMat = corners.get(i);
            float[] cornerData = new float[cornerMat.rows() * cornerMat.cols() * cornerMat.channels()];
            cornerMat.get(0, 0, cornerData);

            // 计算标记的边界
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            double maxX = Double.MIN_VALUE, maxY = Double.MIN_VALUE;

            for (int j = 0; j < 4; j++) {
                float x = cornerData[j * 2];
                float y = cornerData[j * 2 + 1];
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }

            // 计算标记到四边的距离
            position.leftDistance = minX;
            position.topDistance = minY;
            // Right and bottom are stored as distances from the far edges; for example, maxX 900
            // on a 1000-wide image gives 100.
            position.rightDistance = image.cols() - maxX;
            position.bottomDistance = image.rows() - maxY;

            markerPositions.add(position);
        }

        return markerPositions;
    }

    /**
     * 根据标记位置裁剪图像
     */
    private static Mat cropImageBasedOnMarkerPositions(Mat image, List<MarkerPosition> markerPositions, int dpi) {
        // 初始化裁剪区域
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;
        double maxY = Double.MIN_VALUE;

        // 为每个标记计算裁剪区域
        for (MarkerPosition pos : markerPositions) {
            int markerId = pos.id;
            // Detections whose ID has no margin panel, that is anything outside 0 to 3, are left
            // out of the crop box.
            if (!markerCheckBoxes.containsKey(markerId)) continue;

            JCheckBox[] checkBoxes = markerCheckBoxes.get(markerId);
            JTextField[] textFields = markerTextFields.get(markerId);

            // 获取标记原始位置
            double x = pos.leftDistance;
            double y = pos.topDistance;
            // Converts the stored edge distances back into coordinates: right = width −
            // rightDistance, so 1000 − 100 gives 900.
            double right = image.cols() - pos.rightDistance;
            double bottom = image.rows() - pos.bottomDistance;

            // 根据设置调整边距
            if (checkBoxes[0].isSelected()) { // 左边距
                // Margins here are read as centimetres and converted with cmToPixels, so 1 at 96
                // DPI widens the box by 38 pixels; parseDouble throws on non-numeric text.
                double margin = Double.parseDouble(textFields[0].getText());
                x -= cmToPixels(margin, dpi);
            }
            if (checkBoxes[1].isSelected()) { // 上边距
                double margin = Double.parseDouble(textFields[1].getText());
                y -= cmToPixels(margin, dpi);
            }
            if (checkBoxes[2].isSelected()) { // 右边距
                double margin = Double.parseDouble(textFields[2].getText());
                right += cmToPixels(margin, dpi);
            }
            if (checkBoxes[3].isSelected()) { // 下边距
                double margin = Double.parseDouble(textFields[3].getText());
                bottom += cmToPixels(margin, dpi);
            }

            // 更新裁剪边界
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, right);
            maxY = Math.max(maxY, bottom);
        }

        // 确保裁剪区域在图像范围内
        minX = Math.max(0, minX);
        minY = Math.max(0, minY);
        // Clamping keeps the ROI inside the image; for example, a maxX of 1050 on a 1000-wide
        // image becomes 999.
        maxX = Math.min(image.cols() - 1, maxX);
        maxY = Math.min(image.rows() - 1, maxY);

        // 创建ROI并裁剪图像
        Rect roi = new Rect((int)minX, (int)minY, (int)(maxX - minX), (int)(maxY - minY));
        // The returned Mat is a view sharing pixel memory with image. An empty or inverted box
        // throws instead, and so does an empty markerPositions list, because the bounds then keep
        // their initial values.
        if (roi.width > 0 && roi.height > 0) {
            return new Mat(image, roi);
        }

        throw new IllegalArgumentException("无效的裁剪区域: " + roi);
    }
    
    /**
     * 根据检测到的标记裁剪图像
     */
    private static Mat cropMarkersRegion(Mat image, List<Mat> corners, int expandMargin) {
        // 初始化裁剪区域
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;
        double maxY = Double.MIN_VALUE;
        
        // 计算所有标记的总边界
        for (Mat cornerMat : corners) {
            // 从矩阵中提取角点数据
            float[] cornerData = new float[cornerMat.rows() * cornerMat.cols() * cornerMat.channels()];
            cornerMat.get(0, 0, cornerData);
            
            // 处理每个角点
            for (int j = 0; j < 4; j++) {
                float x = cornerData[j * 2];
                float y = cornerData[j * 2 + 1];
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        
        // 扩展边界
        minX = Math.max(0, minX - expandMargin);
        // expandMargin pixels are added on every side before clamping; for example, a union box
        // spanning x 100 to 900 with margin 20 becomes 80 to 920.
        minY = Math.max(0, minY - expandMargin);
        maxX = Math.min(image.cols() - 1, maxX + expandMargin);
        maxY = Math.min(image.rows() - 1, maxY + expandMargin);
        
        // 创建ROI并裁剪图像
        Rect roi = new Rect((int)minX, (int)minY, (int)(maxX - minX), (int)(maxY - minY));
        // As in cropImageBasedOnMarkerPositions, the result is a view into image, and an empty
        // corners list ends in the exception because the bounds never move from their initial
        // values.
        if (roi.width > 0 && roi.height > 0) {
            return new Mat(image, roi);
        }

        throw new IllegalArgumentException("无效的裁剪区域: " + roi);
    }

    /**
     * 在图像上绘制ArUco标记
     */
    private static Mat drawArucoMarkersOnImage(Mat image, Dictionary dict, int markerSize) {
        // Draws IDs 0 to 3 in place on image and returns the same Mat; any exception is printed,
        // and the image is returned with whatever markers were drawn before it.
        try {
            // 针对不同大小的标记，计算边距
            int imgWidth = image.cols();
            int imgHeight = image.rows();
            int[] markerIds = {0, 1, 2, 3}; // 使用ID 0, 1, 2, 3
            
            // 4个标记的位置 - 左上、右上、左下、右下
            int[][] positions = {
                {markerSize, markerSize},  // 左上
                {imgWidth-2*markerSize, markerSize},  // 右上
                {markerSize, imgHeight-2*markerSize},  // 左下
                {imgWidth-2*markerSize, imgHeight-2*markerSize}  // 右下
            };
            
            // 为每个标记创建图像并放置在指定位置
            for (int i = 0; i < 4; i++) {
                // With the 10x canvas from the create handler, x and y are markerSize or 8 ×
                // markerSize, so the clamps below only act on smaller images.
                int x = positions[i][0];
                int y = positions[i][1];
                
                // 确保标记不会超出图像预留空间
                if (x + markerSize > imgWidth) x = imgWidth - markerSize;
                if (y + markerSize > imgHeight) y = imgHeight - markerSize;
                if (x < 0) x = 0;
                if (y < 0) y = 0;
                
                // 生成ArUco标记
                Mat markerImage = new Mat();
                // Renders a markerSize-square single-channel image of the ID with a one-module
                // black border, the border width the detector expects by default.
                Objdetect.generateImageMarker(dict, markerIds[i], markerSize, markerImage, 1);
                
                // 转换为3通道图像
                Mat markerImage3Channel = new Mat();
                // Converted to three channels because copyTo into a BGR submat needs a matching
                // type; otherwise copyTo would reallocate the submat and leave the canvas
                // unchanged.
                Imgproc.cvtColor(markerImage, markerImage3Channel, Imgproc.COLOR_GRAY2BGR);
                
                // 将标记放置在原图中
                Mat roi = image.submat(y, y + markerSize, x, x + markerSize);
                markerImage3Channel.copyTo(roi);
            }
            
            return image;

        } catch (Exception e) {
            e.printStackTrace();
            return image;
        }
    }
    
    // 将OpenCV的Mat转换为BufferedImage
    private static BufferedImage matToBufferedImage(Mat mat) {
        // Null or empty input yields null rather than an image.
        if (mat == null || mat.empty()) {
            return null;
        }
        
        int type;
        if (mat.channels() == 1) {
            type = BufferedImage.TYPE_BYTE_GRAY;
        } else if (mat.channels() == 3) {
            // TYPE_3BYTE_BGR stores bytes in B, G, R order like OpenCV, so three-channel data
            // copies across unchanged.
            type = BufferedImage.TYPE_3BYTE_BGR;
        } else if (mat.channels() == 4) {
            type = BufferedImage.TYPE_4BYTE_ABGR;
        } else {
            throw new IllegalArgumentException("不支持的通道数: " + mat.channels());
        }
        
        int width = mat.cols();
        int height = mat.rows();
        BufferedImage image = new BufferedImage(width, height, type);
        
        // The raster's backing array is written directly, and the byte[] get calls rely on an
        // 8-bit Mat.
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        if (mat.isContinuous()) {
            // A continuous Mat has no row padding, so one bulk get fills all width × height ×
            // channels bytes.
            mat.get(0, 0, data);
        } else {
            int channels = mat.channels();
            int bytesPerLine = width * channels;
            byte[] rowData = new byte[bytesPerLine];
            
            // Rows are otherwise copied one at a time, each width × channels bytes long (3000 for
            // a 1000-pixel BGR row), to the matching offset in the raster.
            for (int y = 0; y < height; y++) {
                mat.get(y, 0, rowData);
                System.arraycopy(rowData, 0, data, y * bytesPerLine, bytesPerLine);
            }
        }
        
        return image;
    }
    
    // 根据字典名称获取对应的ID
    private static int getDictionaryIdByName(String name) {
        // Unrecognised names fall back to DICT_6X6_250, the selector's default; a null name would
        // throw from the string switch.
        switch (name) {
            case "DICT_4X4_50":
                return Objdetect.DICT_4X4_50;
            case "DICT_4X4_100":
                return Objdetect.DICT_4X4_100;
            case "DICT_5X5_50":
                return Objdetect.DICT_5X5_50;
            case "DICT_5X5_100":
                return Objdetect.DICT_5X5_100;
            case "DICT_6X6_50":
                return Objdetect.DICT_6X6_50;
            case "DICT_6X6_100":
                return Objdetect.DICT_6X6_100;
            case "DICT_6X6_250":
                return Objdetect.DICT_6X6_250;
            case "DICT_7X7_50":
                return Objdetect.DICT_7X7_50;
            case "DICT_7X7_100":
                return Objdetect.DICT_7X7_100;
            case "DICT_ARUCO_ORIGINAL":
                return Objdetect.DICT_ARUCO_ORIGINAL;
            default:
                return Objdetect.DICT_6X6_250;
        }
    }
    
    // 透视校正方法
    private static Mat rectifyImage(Mat image, List<Point> corners, int targetWidth, int targetHeight) {
        // Requires exactly four points, sorts them into TL, TR, BL, BR with sortPoints, and maps
        // them onto an output of targetWidth × targetHeight.
        if (corners.size() != 4) {
            throw new IllegalArgumentException("需要恰好四个点来进行透视变换");
        }
        
        // 对四个点进行排序（左上、右上、左下、右下）
        List<Point> sortedPoints = sortPoints(corners);
        
        // 创建源图像中四角点的矩阵
        MatOfPoint2f src = new MatOfPoint2f();
        // src and dst must list corners in the same order, here TL, TR, BL, BR, because
        // getPerspectiveTransform pairs points by index.
        src.fromList(sortedPoints);
        
        // 创建目标矩形的四角点
        MatOfPoint2f dst = new MatOfPoint2f(
            new Point(0, 0),                      // 左上
            new Point(targetWidth - 1, 0),        // 右上
            new Point(0, targetHeight - 1),       // 左下
            new Point(targetWidth - 1, targetHeight - 1)  // 右下
        );
        
        // 创建透视变换矩阵
        Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(src, dst);
        
        // 应用透视变换
        Mat outputImage = new Mat();
        Imgproc.warpPerspective(image, outputImage, perspectiveMatrix, new Size(targetWidth, targetHeight));
        
        return outputImage;
    }
    
    // 对四个点进行排序，确保按顺序存储（左上、右上、左下、右下）
    private static List<Point> sortPoints(List<Point> points) {
        // 创建一个新的列表以保持原始点集不被修改
        List<Point> sortedPoints = new ArrayList<>(points);
        
        // 先按y坐标排序，找出上边的两个点和下边的两个点
        Collections.sort(sortedPoints, (p1, p2) -> Double.compare(p1.y, p2.y));
        
        // subList views share the copy's storage, so sorting top and bottom reorders sortedPoints
        // in place. For example, y-sorted (10,5),(90,8),(88,92),(12,95) yields TL (10,5), TR
        // (90,8), BL (12,95), BR (88,92). Fewer than four points make subList(2, 4) throw.
        List<Point> top = sortedPoints.subList(0, 2);    // 上面的两个点
        List<Point> bottom = sortedPoints.subList(2, 4); // 下面的两个点
        
        // 按x坐标排序，区分左右点
        Collections.sort(top, (p1, p2) -> Double.compare(p1.x, p2.x));
        Collections.sort(bottom, (p1, p2) -> Double.compare(p1.x, p2.x));
        
        // 重新组织点的顺序：左上、右上、左下、右下
        List<Point> result = new ArrayList<>();
        result.add(top.get(0));    // 左上
        result.add(top.get(1));    // 右上
        result.add(bottom.get(0)); // 左下
        result.add(bottom.get(1)); // 右下
        
        return result;
    }
    
    // 根据相对中心点的极角从小到大对点进行排序
    private static List<Point> sortPointsByAngle(List<Point> points, Point center) {
        List<Map.Entry<Point, Double>> pointAngles = new ArrayList<>();
        
        // 计算每个点相对于中心点的极角
        for (Point p : points) {
            // atan2 gives angles in −π..π, and with image y pointing down, a rising angle runs
            // clockwise on screen. For example, around (0,0): above (0,−1) is −π/2, right (1,0) is
            // 0, below (0,1) is π/2 and left (−1,0) is π.
            double angle = Math.atan2(p.y - center.y, p.x - center.x);
            pointAngles.add(new AbstractMap.SimpleEntry<>(p, angle));
        }
        
        // 按极角从小到大排序
        Collections.sort(pointAngles, (a, b) -> Double.compare(a.getValue(), b.getValue()));
        
        // 提取排序后的点
        List<Point> sortedPoints = new ArrayList<>();
        for (Map.Entry<Point, Double> entry : pointAngles) {
            sortedPoints.add(entry.getKey());
        }
        
        return sortedPoints;
    }
    
    // 计算两点间距离
    private static double distance(double x1, double y1, double x2, double y2) {
        // Euclidean distance; for example, (0,0) to (3,4) gives 5.
        return Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * 执行透视校正
     * 
     * @param image 输入图像
     * @param dict ArUco字典
     * @param parameters ArUco检测参数
     * @param cornerIdMapping 四个角对应的标记ID [左上，右上，左下，右下]
     * @param dpi 图像DPI
     * @return 校正后的图像
     */
    private static Mat perspectiveCorrection(Mat image, Dictionary dict, DetectorParameters parameters, int[] cornerIdMapping, int dpi) {
        // 检测图像中的标记
        List<Mat> corners = new ArrayList<>();
        Mat ids = new Mat();
        Mat grayImage = new Mat();
        Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);
        
        ArucoDetector detector = new ArucoDetector(dict, parameters);
        detector.detectMarkers(grayImage, corners, ids);
        
        // Same preconditions as the crop handler, thrown as IllegalArgumentException so the
        // handler's catch logs the message.
        if (ids.empty() || ids.rows() < 4) {
            throw new IllegalArgumentException("需要检测到至少4个标记");
        }
        
        // 创建ID到角点的映射
        Map<Integer, Mat> markerCorners = new HashMap<>();
        for (int i = 0; i < ids.rows(); i++) {
            int id = (int) ids.get(i, 0)[0];
            // A repeated ID overwrites its earlier entry, so only the last such detection supplies
            // corners.
            markerCorners.put(id, corners.get(i));
        }
        
        // 确保所有角都有对应的标记
        for (int id : cornerIdMapping) {
            // Fails before any warping if a mapped ID was not detected.
            if (!markerCorners.containsKey(id)) {
                throw new IllegalArgumentException("未找到ID为 " + id + " 的标记");
            }
        }
        
        // 准备源点和目标点
        Point[] srcPoints = new Point[4];
        
        // 获取四个角的点 - 使用标记上对应位置的角点
        for (int i = 0; i < 4; i++) {
            int markerId = cornerIdMapping[i];
            Mat cornerMat = markerCorners.get(markerId);
            float[] cornerData = new float[8];
            cornerMat.get(0, 0, cornerData);
            
            // 计算该标记哪个角点符合当前索引位置
            int cornerIndex;
            // The selector order TL, TR, BL, BR is mapped onto the detector's clockwise TL, TR,
            // BR, BL corners, so positions 2 and 3 swap to marker corners 3 and 2.
            switch (i) {
                case 0: cornerIndex = 0; break; // 左上 -> 标记左上角 (0)
                case 1: cornerIndex = 1; break; // 右上 -> 标记右上角 (1)
                case 2: cornerIndex = 3; break; // 左下 -> 标记左下角 (3)
                case 3: cornerIndex = 2; break; // 右下 -> 标记右下角 (2)
                default: cornerIndex = 0;
            }
            
            // 使用匹配的角点
            srcPoints[i] = new Point(cornerData[cornerIndex * 2], cornerData[cornerIndex * 2 + 1]);
        }
        
        // 对每个角点应用位置调整
        for (int i = 0; i < 4; i++) {
            int markerId = cornerIdMapping[i];
            // The selectors only offer IDs 0 to 3, which are exactly the map keys, so both arrays
            // are present for every mapped ID.
            JCheckBox[] checkBoxes = markerCheckBoxes.get(markerId);
            JTextField[] textFields = markerTextFields.get(markerId);
            
            // 根据角点在四角的位置应用相应的边距
            boolean isLeft = (i == 0) || (i == 2);   // 是左侧角点
            // Indices 0 and 2 are the left corners and 0 and 1 the top corners, following the TL,
            // TR, BL, BR order of srcPoints.
            boolean isTop = (i == 0) || (i == 1);    // 是上侧角点
            
            // X坐标调整 - 对于左侧角点使用左边距选项，对于右侧角点使用右边距选项
            double xOffset = 0;
            // Offsets are raw pixels from the text fields and move each corner outward: left and
            // top subtract, right and bottom add. For example, top-left (100,100) with both
            // 38-pixel boxes ticked becomes (62,62).
            if (isLeft && checkBoxes[0].isSelected()) {
                double margin = Double.parseDouble(textFields[0].getText()); // 左边距
                xOffset = -margin; // 向外扩展
            } else if (!isLeft && checkBoxes[2].isSelected()) {
                double margin = Double.parseDouble(textFields[2].getText()); // 右边距
                xOffset = margin; // 向外扩展
            }
            
            // Y坐标调整 - 对于上侧角点使用上边距选项，对于下侧角点使用下边距选项
            double yOffset = 0;
            if (isTop && checkBoxes[1].isSelected()) {
                double margin = Double.parseDouble(textFields[1].getText()); // 上边距
                yOffset = -margin; // 向外扩展
            } else if (!isTop && checkBoxes[3].isSelected()) {
                double margin = Double.parseDouble(textFields[3].getText()); // 下边距
                yOffset = margin; // 向外扩展
            }
            
            // 应用偏移
            srcPoints[i].x += xOffset;
            srcPoints[i].y += yOffset;
        }
        
        // 计算目标矩形的尺寸
        double width1 = distance(srcPoints[0].x, srcPoints[0].y, srcPoints[1].x, srcPoints[1].y); // 上边
        double width2 = distance(srcPoints[2].x, srcPoints[2].y, srcPoints[3].x, srcPoints[3].y); // 下边
        double height1 = distance(srcPoints[0].x, srcPoints[0].y, srcPoints[2].x, srcPoints[2].y); // 左边
        double height2 = distance(srcPoints[1].x, srcPoints[1].y, srcPoints[3].x, srcPoints[3].y); // 右边
        
        // The output size is the longer of each pair of opposite edges, so a foreshortened side is
        // stretched to match; for example, a top of 876 and a bottom of 860 give a width of 876.
        int targetWidth = (int) Math.round(Math.max(width1, width2));
        int targetHeight = (int) Math.round(Math.max(height1, height2));
        
        // 创建目标矩形的四个点
        Point[] dstPoints = new Point[4];
        // The destination order TL, TR, BL, BR matches srcPoints index by index, as
        // getPerspectiveTransform pairs them.
        dstPoints[0] = new Point(0, 0);                // 左上
        dstPoints[1] = new Point(targetWidth, 0);      // 右上
        dstPoints[2] = new Point(0, targetHeight);     // 左下
        dstPoints[3] = new Point(targetWidth, targetHeight); // 右下
        
        // 创建透视变换矩阵
        MatOfPoint2f srcMat = new MatOfPoint2f(srcPoints);
        MatOfPoint2f dstMat = new MatOfPoint2f(dstPoints);
        Mat perspectiveMatrix = Imgproc.getPerspectiveTransform(srcMat, dstMat);
        
        // 应用透视变换
        Mat correctedImage = new Mat();
        // The output canvas is exactly targetWidth × targetHeight, and the quadrilateral between
        // the four adjusted corners is stretched to fill it.
        Imgproc.warpPerspective(image, correctedImage, perspectiveMatrix, new Size(targetWidth, targetHeight));
        
        return correctedImage;
    }
}
