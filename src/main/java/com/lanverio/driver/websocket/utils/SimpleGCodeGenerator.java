/*
 * A standalone program that prints 10,000 random G1 moves for testing. X is drawn from [0, 25) and
 * Y from [0, 35), since nextDouble returns [0, 1). Z is fixed at -1.0.
 */
package com.lanverio.driver.websocket.utils;

import java.text.DecimalFormat;
import java.util.Random;

public class SimpleGCodeGenerator {
    public static void main(String[] args) {
        // 创建随机数生成器
        Random random = new Random();
        // 设置输出格式
        DecimalFormat df = new DecimalFormat("#.##");

        // 设置X和Y的范围
        double minX = 0.0;
        double maxX = 25.0;
        double minY = 0.0;
        double maxY = 35.0;

        // 设置Z轴固定值
        double fixedZ = -1.0;

        // 生成10000行G代码
        System.out.println("生成10000行随机G代码:");
        System.out.println("------------------------");

        // The "#.##" pattern keeps at most two decimals and drops trailing zeros, so 12.50 prints
        // as "12.5" and 3.0 as "3". Z always prints as "-1.0".
        for (int i = 0; i < 10000; i++) {
            // 生成随机X和Y值
            double x = minX + (maxX - minX) * random.nextDouble();
            double y = minY + (maxY - minY) * random.nextDouble();

            // 输出G1行
            System.out.printf("G1 X%s Y%s Z%.1f%n",
                    df.format(x),
                    df.format(y),
                    fixedZ);
        }

        System.out.println("------------------------");
        System.out.println("G代码生成完成！");
    }
}
