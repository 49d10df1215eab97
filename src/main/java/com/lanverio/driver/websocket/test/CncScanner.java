package com.lanverio.driver.websocket.test;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Probes a /24 range for a host with TCP port 8080 open: the prefix given as the first argument
 * (e.g. "10.213.7."), else the hard-coded 172.20.10.
 */
public class CncScanner {

    // CNC 设备开启的端口
    private static final int CNC_PORT = 8080;
    // 毫秒
    private static final int TIMEOUT_MS = 200;

    /**
     * Returns the lowest-numbered responding address, because futures are read in submission
     * order. Returns null if none answers or a wait fails. Worst case is 254 probes over 50
     * threads, about 6 rounds of 200 ms, roughly 1 s.
     */
    public static String scanForCnc(String prefix) {
        System.out.println("开始扫描局域网内的 CNC 设备...");

        // 1. 本机 IP 网段前缀 (需根据实际情况修改)
        String subnet = prefix.endsWith(".") ? prefix : prefix + ".";

        // 2. 创建线程池 (多线程并发扫描，速度快)
        ExecutorService executor = Executors.newFixedThreadPool(50);
        List<Future<String>> futures = new ArrayList<>();

        // 3. 扫描 1-254
        for (int i = 1; i < 255; i++) {
            final String targetIp = subnet + i;
            
            // 提交任务
            Future<String> future = executor.submit(() -> {
                if (isPortOpen(targetIp, CNC_PORT)) {
                    return targetIp; // 找到了！返回 IP
                }
                return null; // 没找到
            });
            futures.add(future);
        }

        // 4. 关闭线程池
        executor.shutdown();

        // 5. 收集结果
        try {
            for (Future<String> future : futures) {
                String result = future.get(); // 获取结果
                if (result != null) {
                    System.out.println(">>> 发现 CNC 设备: " + result);
                    // shutdown() only refuses new tasks, so the remaining probes still run to
                    // completion after this return.
                    return result; // 找到第一个就返回
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("未发现设备。");
        return null;
    }

    // 尝试连接，成功返回 true，失败返回 false
    private static boolean isPortOpen(String ip, int port) {
        // Any exception counts as closed, including a timeout, a refused connection or an
        // unresolvable host.
        try (Socket socket = new Socket()) {
            // 尝试连接，超时时间 200毫秒 (太短可能连不上慢的设备，太长扫描慢)
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    // 测试入口
    public static void main(String[] args) {
        scanForCnc(args.length > 0 ? args[0] : "172.20.10.");
    }
}
