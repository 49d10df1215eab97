/*
 * A standalone diagnostic program that prints the default screen size and toolkit DPI. It then
 * prints, for each display device, its resolution, an estimated DPI, refresh rate and bit depth.
 * The estimate comes from getDPIScale, which opens a throwaway JFrame on the device and reads the
 * X scale of its default transform.
 */
package com.lanverio.driver.websocket.utils;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JFrame;

public class ScreenDPI {
    public static void main(String[] args) {
        // 1. 获取默认屏幕尺寸
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // 2. 获取默认屏幕分辨率
        int defaultDpi = Toolkit.getDefaultToolkit().getScreenResolution();

        System.out.println("默认屏幕尺寸: " + screenSize.width + "x" + screenSize.height);
        System.out.println("默认屏幕DPI: " + defaultDpi);

        // 3. 检测所有显示设备的信息
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        System.out.println("\n检测到 " + gs.length + " 个显示器:");

        for (int i = 0; i < gs.length; i++) {
            GraphicsDevice gd = gs[i];
            DisplayMode dm = gd.getDisplayMode();
            // For example, a scale of 1.5 is printed as round(96 × 1.5) = 144 DPI, and the 1.0
            // fallback prints 96.
            double dpiScale = getDPIScale(gd);
            // 将缩放比例转换为实际DPI（假设基础DPI为96）
            long estimatedDpi = Math.round(96 * dpiScale);

            System.out.println("显示器 " + (i + 1) + ":");
            System.out.println("  分辨率: " + dm.getWidth() + "x" + dm.getHeight());
            System.out.println("  估计DPI: " + estimatedDpi + " (缩放比例: " + dpiScale + ")");
            System.out.println("  刷新率: " + dm.getRefreshRate() + " Hz");
            System.out.println("  位深度: " + dm.getBitDepth() + " bit");
        }
    }

    // 通过创建一个临时窗口获取DPI缩放比例
    private static double getDPIScale(GraphicsDevice device) {
        // The frame is never shown, and dispose releases its native resources. Any exception, such
        // as one thrown in a headless environment, falls back to a scale of 1.0.
        try {
            JFrame frame = new JFrame(device.getDefaultConfiguration());
            double dpiScale = frame.getGraphicsConfiguration().getDefaultTransform().getScaleX();
            frame.dispose();
            return dpiScale;
        } catch (Exception e) {
            System.err.println("获取DPI缩放比例时出错: " + e.getMessage());
            return 1.0; // 默认返回1.0
        }
    }
}
