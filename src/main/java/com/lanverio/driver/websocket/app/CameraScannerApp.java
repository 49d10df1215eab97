/*
 * Probes camera indices 0 to 2, trying the DirectShow backend before the generic one for each
 * index, and prints the resolution each camera actually reports. The first camera that returns a
 * non-empty frame is remembered and printed as camera property lines. The static block loads
 * OpenCV before main runs. A load failure is only printed, so the capture calls that follow then
 * depend on the library being present anyway.
 */
package com.lanverio.driver.websocket.app;

import nu.pattern.OpenCV;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

/**
 * 摄像头扫描工具 - 检测可用摄像头并输出推荐配置
 */
public class CameraScannerApp {

    static {
        try {
            OpenCV.loadLocally();
        } catch (Exception e) {
            System.err.println("OpenCV加载失败: " + e.getMessage());
        }
    }

    public static void main(String[] args) {
        System.out.println("OpenCV版本: " + Core.VERSION);
        System.out.println();
        System.out.println("========== 摄像头扫描结果 ==========");

        int bestIndex = -1;
        String bestBackend = null;
        int bestWidth = 0;
        int bestHeight = 0;

        for (int index = 0; index < 3; index++) {
            System.out.print("摄像头 " + index + ": ");
            boolean found = false;

            String[] backendNames = {"DSHOW", "ANY"};
            int[] backends = {Videoio.CAP_DSHOW, Videoio.CAP_ANY};

            for (int bi = 0; bi < backends.length; bi++) {
                // A fresh capture is made for each attempt, and the finally block releases it on
                // every path, including the continue and any exception.
                VideoCapture cap = new VideoCapture();
                try {
                    if (!cap.open(index, backends[bi])) {
                        continue;
                    }

                    // These sizes are only requested, so the values used are read back from the
                    // capture after a frame arrives.
                    cap.set(Videoio.CAP_PROP_FRAME_WIDTH, 1920);
                    cap.set(Videoio.CAP_PROP_FRAME_HEIGHT, 1080);
                    // 丢弃初始帧
                    for (int warmUp = 0; warmUp < 3; warmUp++) {
                        Mat discard = new Mat();
                        // Three frames are read and thrown away before the frame that decides
                        // success.
                        cap.read(discard);
                        discard.release();
                    }

                    Mat frame = new Mat();
                    if (cap.read(frame) && !frame.empty()) {
                        int w = (int) cap.get(Videoio.CAP_PROP_FRAME_WIDTH);
                        int h = (int) cap.get(Videoio.CAP_PROP_FRAME_HEIGHT);
                        System.out.println(w + "x" + h + " (" + backendNames[bi] + ") ✓");

                        // Only the first success is kept, so a lower index wins, and DSHOW wins
                        // over ANY for the same index.
                        if (bestIndex < 0) {
                            bestIndex = index;
                            bestBackend = backendNames[bi];
                            bestWidth = w;
                            bestHeight = h;
                        }
                        frame.release();
                        found = true;
                        // Once one backend delivers a frame, the remaining backends for this index
                        // are skipped.
                        break;
                    }
                    frame.release();
                } catch (Exception e) {
                    // 尝试下一个后端
                } finally {
                    cap.release();
                }
            }

            if (!found) {
                System.out.println("未找到");
                // If camera 0 is missing, the scan stops, while a missing camera 1 still lets
                // index 2 be tried.
                if (index == 0) {
                    break;
                }
            }
        }

        System.out.println();
        // bestIndex stays -1 only when no index produced a frame.
        if (bestIndex >= 0) {
            System.out.println("========== 推荐配置 (lacraft.properties) ==========");
            System.out.println("camera.index=" + bestIndex);
            System.out.println("camera.backend=" + bestBackend);
            System.out.println("camera.width=" + bestWidth);
            System.out.println("camera.height=" + bestHeight);
        } else {
            System.out.println("未找到任何可用摄像头！");
        }
    }
}
