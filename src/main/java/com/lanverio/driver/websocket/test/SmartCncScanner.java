/*
 * Takes the first IPv4 address found on an up, non-loopback interface and keeps its first three
 * octets as a /24 prefix. It then probes all 254 host addresses of that prefix on TCP port 8080 in
 * parallel, printing every host that accepts a connection. Every probe result is awaited, so all
 * responders are listed, and the checklist message is printed only when none answered.
 */
package com.lanverio.driver.websocket.test;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SmartCncScanner {

    private static final int CNC_PORT = 8080;
    private static final int TIMEOUT_MS = 500; // 稍微加长一点超时，防止网络波动

    public static void main(String[] args) {
        // 1. 自动获取本机 IP
        String currentIp = getLocalIp();
        if (currentIp == null) {
            System.err.println("错误：无法获取本机 IP，请检查网络连接。");
            return;
        }

        System.out.println("本机 IP: " + currentIp);

        // 2. 智能计算网段前缀
        // 例如 "172.20.10.4" -> 变成 "172.20.10."
        String subnet = currentIp.substring(0, currentIp.lastIndexOf(".") + 1);
        // The range printed matches the loop bounds in scanSubnet, 1 to 254, which skip the .0 and
        // .255 addresses.
        System.out.println("正在扫描网段: " + subnet + "1 ~ " + subnet + "254");

        // 3. 开始扫描
        scanSubnet(subnet);
    }

    /**
     * Submits 254 connect attempts to 50 threads, so with every attempt hitting the 500 ms timeout
     * the scan takes about six rounds, roughly 3 seconds. The prefix is assumed to end with a dot.
     */
    public static void scanSubnet(String subnet) {
        // 创建线程池
        ExecutorService executor = Executors.newFixedThreadPool(50);
        List<Future<String>> futures = new ArrayList<>();

        // 遍历 1-254
        for (int i = 1; i < 255; i++) {
            final String targetIp = subnet + i;

            // 提交扫描任务
            Future<String> future = executor.submit(() -> {
                try (Socket socket = new Socket()) {
                    // 尝试连接，超时 500ms
                    socket.connect(new InetSocketAddress(targetIp, CNC_PORT), TIMEOUT_MS);
                    return targetIp; // 连接成功
                } catch (Exception e) {
                    return null; // 连接失败
                }
            });
            futures.add(future);
        }

        // shutdown lets the queued probes finish but accepts no new ones; each get() below blocks
        // in submission order.
        executor.shutdown();

        // 4. 打印结果
        boolean found = false;
        // An exception from any get() ends the loop, so results after it are not printed, and
        // found stays at whatever it was by then.
        try {
            for (Future<String> future : futures) {
                String ip = future.get();
                if (ip != null) {
                    System.out.println("✅ 发现设备: " + ip);
                    found = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!found) {
            System.out.println("❌ 未发现设备。请检查：\n1. CNC是否已通电并连上WiFi？\n2. 电脑和CNC是否在同一个WiFi下？\n3. 防火墙是否拦截了 Java？");
        }
    }

    /**
     * 获取本机的 IPv4 局域网地址
     */
    private static String getLocalIp() {
        // Returns the first IPv4 address of the first interface, in enumeration order, that is up
        // and not loopback. Returns null when there is no such address or when the interfaces
        // cannot be listed.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // 过滤掉回环网卡(127.0.0.1)和未启用的网卡
                if (iface.isLoopback() || !iface.isUp()) continue;

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    // 只取 IPv4
                    if (addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
