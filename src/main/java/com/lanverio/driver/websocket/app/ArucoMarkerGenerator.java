/*
 * Generates ArUco markers with IDs 0 to 3 from OpenCV's predefined 4x4, 50-entry dictionary and
 * writes them as grayscale PNG files into an aruco_markers directory under the working directory.
 * main writes each marker as its own image with a white border. It then passes the same dictionary
 * and sizes to generateCombinedMarkers, which draws all four on one 2x2 sheet. The native OpenCV
 * library is loaded first because every Mat and Objdetect call depends on it.
 */
package com.lanverio.driver.websocket.app;

import java.io.File;

import nu.pattern.OpenCV;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;

public class ArucoMarkerGenerator {

    public static void main(String[] args) {
        OpenCV.loadLocally();

        // 创建输出目录
        File dir = new File("aruco_markers");
        if (!dir.exists()) {
            dir.mkdir();
        }

        // 获取预定义字典 (DICT_4X4_50)
        Dictionary dictionary = Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50);

        int markerSize = 200;  // 标记像素大小
        int borderSize = 20;   // 白边大小
        // With the values above, each bordered image is 200 + 2 * 20 = 240 pixels square.
        int totalSize = markerSize + borderSize * 2;

        // 生成标记ID 0-3
        int[] ids = {0, 1, 2, 3};

        for (int i = 0; i < ids.length; i++) {
            // 创建带白边的标记
            Mat markerWithBorder = new Mat(totalSize, totalSize, CvType.CV_8UC1, new Scalar(255));

            // 生成标记
            Mat marker = new Mat();
            // Renders a markerSize by markerSize single-channel image of the marker with this ID
            // into marker.
            Objdetect.generateImageMarker(dictionary, ids[i], markerSize, marker);

            // 复制到带边框的图像中央
            for (int y = 0; y < markerSize; y++) {
                for (int x = 0; x < markerSize; x++) {
                    double[] pixel = marker.get(y, x);
                    // The borderSize offset places marker pixel (0, 0) at (20, 20), leaving a
                    // 20-pixel white band on every side of the 240-pixel canvas.
                    markerWithBorder.put(y + borderSize, x + borderSize, pixel);
                }
            }

            // 保存单独的标记图像
            String filename = "aruco_markers/marker_" + ids[i] + ".png";
            // The path uses the same relative directory that was created at the start of main.
            Imgcodecs.imwrite(filename, markerWithBorder);
            System.out.println("已生成标记: " + filename);
        }

        // 同时创建一个组合图像，将4个标记放在一起
        generateCombinedMarkers(dictionary, markerSize, borderSize);

        System.out.println("\n所有标记已生成到 aruco_markers/ 目录");
        System.out.println("建议打印尺寸: 每个标记约 2-3cm");
    }

    private static void generateCombinedMarkers(Dictionary dictionary, int markerSize, int borderSize) {
        int margin = 50;  // 标记之间的间距
        int singleWithBorder = markerSize + borderSize * 2;
        // Two bordered tiles plus one gap give 240 * 2 + 50 = 530 pixels per side.
        int combinedSize = singleWithBorder * 2 + margin;

        // 创建白色背景
        Mat combined = new Mat(combinedSize, combinedSize, CvType.CV_8UC1, new Scalar(255));

        int[] ids = {0, 1, 2, 3};
        // Each entry is the {x, y} top-left corner of a bordered tile, so the right and lower
        // tiles start at 240 + 50 = 290.
        int[][] positions = {
            {0, 0},                                    // ID 0: 左上
            {singleWithBorder + margin, 0},            // ID 1: 右上
            {0, singleWithBorder + margin},            // ID 2: 左下
            {singleWithBorder + margin, singleWithBorder + margin}  // ID 3: 右下
        };

        for (int i = 0; i < ids.length; i++) {
            Mat marker = new Mat();
            Objdetect.generateImageMarker(dictionary, ids[i], markerSize, marker);

            // 计算放置位置
            int startX = positions[i][0] + borderSize;
            int startY = positions[i][1] + borderSize;

            // 复制标记到组合图像
            for (int y = 0; y < markerSize; y++) {
                for (int x = 0; x < markerSize; x++) {
                    double[] pixel = marker.get(y, x);
                    // Mat.put takes the row before the column, so y comes first.
                    combined.put(startY + y, startX + x, pixel);
                }
            }
        }

        // 保存组合图像
        String combinedFilename = "aruco_markers/combined_markers.png";
        Imgcodecs.imwrite(combinedFilename, combined);
        System.out.println("已生成组合标记: " + combinedFilename);
    }
}
