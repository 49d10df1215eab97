package com.lanverio.driver.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.support.DriverServer;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * wifiScan and wifiAutoConnect probe every address of the machine's own /24s, so they run only in
 * two network namespaces made here, joined by a veth pair on 10.213.7.0/24: the server (a second
 * JVM, {@link #main}) on 10.213.7.1, the GRBL stand-in on 10.213.7.2:8080 and a plain HTTP server
 * on 10.213.7.2:80. The interfaces are not named veth*, which the scan skips. Needs root and
 * {@code ip netns}; skipped otherwise.
 */
class WifiScanNamespaceTest {
    private static final String PEER = "10.213.7.2";

    @Test
    void scanFindsTheStandInAndAutoConnectConnectsToIt() throws Exception {
        // The test JVM's pid goes into the namespace names, so two runs at once get separate
        // namespaces.
        String suffix = Long.toString(ProcessHandle.current().pid());
        String server = "cncdrv" + suffix;
        String device = "cncdev" + suffix;
        // Creating the first namespace is also the capability check: without root or ip netns it
        // fails, and the test is skipped rather than failed. It sits before the try, so finally
        // never deletes a namespace this run did not make.
        assumeTrue(run("ip", "netns", "add", server), "needs root and ip netns");
        List<Process> processes = new ArrayList<>();
        try {
            assertTrue(run("ip", "netns", "add", device));
            // One veth pair with one end in each namespace; this link is the only path between
            // them.
            assertTrue(run("ip", "link", "add", "cnc0", "netns", server, "type", "veth", "peer", "name", "cnc1",
                    "netns", device));
            assertTrue(run("ip", "-n", server, "addr", "add", "10.213.7.1/24", "dev", "cnc0"));
            assertTrue(run("ip", "-n", device, "addr", "add", PEER + "/24", "dev", "cnc1"));
            // Loopback starts down in a new namespace, so it is brought up along with each veth
            // end.
            for (String[] link : new String[][]{{server, "cnc0"}, {server, "lo"}, {device, "cnc1"}, {device, "lo"}}) {
                assertTrue(run("ip", "-n", link[0], "link", "set", link[1], "up"));
            }
            // Both are started without waiting and run until finally kills them.
            processes.add(start(device, "python3", "stubs/grbl_sim.py", "--tcp-host", PEER, "--tcp-port", "8080"));
            processes.add(start(device, "python3", "-m", "http.server", "80", "--bind", PEER));
            Path log = Path.of("target", "wifi-scan-namespace.log");
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            // The same java binary and classpath as this test, run inside the server namespace
            // with this class as the main class, so main below runs there; its stdout and stderr
            // are merged into the log file.
            Process scan = new ProcessBuilder("ip", "netns", "exec", server, java, "-cp",
                    System.getProperty("java.class.path"), WifiScanNamespaceTest.class.getName())
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            processes.add(scan);
            assertTrue(scan.waitFor(150, TimeUnit.SECONDS), "the scan run did not end");
            List<String> output = Files.readAllLines(log);
            // On a non-zero exit the message is the last 30 log lines, or all of them when the log
            // is shorter; Math.max keeps the start index at 0 or above.
            assertEquals(0, scan.exitValue(), String.join("\n", output.subList(Math.max(0, output.size() - 30),
                    output.size())));
        } finally {
            // Every process, including the scan JVM that has already ended, is force-killed and
            // given up to 10 s to go before the namespaces are deleted; the results of the deletes
            // are ignored.
            for (Process process : processes) {
                process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
            run("ip", "netns", "del", device);
            run("ip", "netns", "del", server);
        }
    }

    /**
     * Runs inside the server's namespace: the real server, then both scans through a WebSocket
     * client. Exits 0 when every reply is as expected.
     */
    public static void main(String[] args) {
        // Stays 1 unless every step below completes, so any exception or failed check gives a
        // non-zero exit.
        int status = 1;
        try (WsClient client = WsClient.session(DriverServer.port(), "76", 2)) {
            client.send("{\"action\":\"wifiScan\"}");
            client.await("26000007");
            // Each action is first acknowledged with one code and later finished with another. The
            // finishing replies get up to 90 s because the scan probes every address of the /24.
            JsonNode devices = client.await("26000008", 90000).path("data").path("devices");
            check(devices.size() == 2, "two devices: " + devices);
            for (JsonNode device : devices) {
                check(PEER.equals(device.path("ip").asText())
                        && device.path("isGrbl").asBoolean() == (device.path("port").asInt() == 8080), "device " + device);
            }
            client.send("{\"action\":\"wifiAutoConnect\"}");
            client.await("26000009");
            JsonNode connected = client.await("26000010", 90000).path("data");
            check(PEER.equals(connected.path("ip").asText()) && connected.path("port").asInt() == 8080
                    && connected.path("isGrbl").asBoolean(), "connected " + connected);
            client.send("{\"action\":\"wifiStatus\"}");
            client.await("26000005");
            client.send("{\"action\":\"wifiDisconnect\"}");
            client.await("26000003");
            System.out.println("WIFI SCAN OK");
            status = 0;
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        // halt neither flushes streams nor runs shutdown hooks, so output is flushed first or the
        // log could lose its last lines.
        System.out.flush();
        // The server's threads would keep this JVM alive.
        Runtime.getRuntime().halt(status);
    }

    /**
     * Unlike an assert statement, this works whether or not the JVM runs with -ea; the
     * AssertionError lands in main's catch, and its message goes to the log.
     */
    private static void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError(what);
        }
    }

    /**
     * Prefixes ip netns exec so the command runs inside the namespace, and returns at once with
     * the process still running; its output is discarded.
     */
    private static Process start(String namespace, String... command) throws Exception {
        List<String> line = new ArrayList<>(List.of("ip", "netns", "exec", namespace));
        line.addAll(List.of(command));
        return new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
    }

    /**
     * True only when the command ends within 20 s with exit code 0; a timeout or any non-zero exit
     * gives false. Output is discarded.
     */
    private static boolean run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("/dev/null")).start();
        return process.waitFor(20, TimeUnit.SECONDS) && process.exitValue() == 0;
    }
}
