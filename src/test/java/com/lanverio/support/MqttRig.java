package com.lanverio.support;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Assumptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MQTT side of the in-process server, once per test JVM: Debian's mosquitto on free ports (plain
 * MQTT for the device stand-in, WebSockets for the driver, a password file), the timelapse relay
 * stand-in, and the backend stand-in (plain http for uploads, handing out https URLs served by a
 * second instance with a self-signed certificate). {@link DriverServer} calls
 * {@link #configureServer()} before it starts the server, so whichever test class starts it first,
 * the gateway is pointed here. Device stand-ins are started per test with {@link #device}.
 */
public final class MqttRig {
    /** Ids on DRIVER_MQTT_ALLOWED_DEVICES; every test uses its own. */
    public static final List<String> ALLOWED = List.of(
            "dev-reg", "dev-ctl", "dev-carve", "dev-mute", "dev-tl1", "dev-tl2", "dev-tl3", "dev-tl4");
    public static final long COMMAND_TIMEOUT_MS = 2000;

    private static final Pattern LISTENING = Pattern.compile("listening on (\\S+)");
    private static MqttRig rig;
    private static String skipReason;
    private static RuntimeException failure;

    public final int mqttPort;
    public final String clientId = "driver-test-" + UUID.randomUUID().toString().substring(0, 8);
    public final Path backendStore;
    /** Whether this rig's backend and relay are the ones the server uses (no test had set them first). */
    public final boolean ownsBackendAndRelay;
    private final Path dir;
    private final String relayUrl;
    private final String devicePassword = UUID.randomUUID().toString();
    private final String driverPassword = UUID.randomUUID().toString();
    private final List<Process> processes = new ArrayList<>();
    private final String python;

    private MqttRig(Path dir, String mosquitto) throws Exception {
        this.dir = dir;
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "mqtt-rig-stop"));
        python = paho();
        run("mosquitto_passwd", "-b", "-c", dir.resolve("passwd").toString(), "driver", driverPassword);
        run("mosquitto_passwd", "-b", dir.resolve("passwd").toString(), "device", devicePassword);
        int[] ports = startBroker(mosquitto);
        mqttPort = ports[0];
        relayUrl = listening(List.of("python3", "stubs/timelapse_relay.py", "--port", "0"));
        run("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes",
                "-keyout", dir.resolve("key.pem").toString(), "-out", dir.resolve("cert.pem").toString(),
                "-days", "2", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1");
        backendStore = dir.resolve("store");
        String downloads = listening(List.of("python3", "stubs/backend_stub.py", "--port", "0", "--dir",
                backendStore.toString(), "--tls-cert", dir.resolve("cert.pem").toString(),
                "--tls-key", dir.resolve("key.pem").toString()));
        String uploads = listening(List.of("python3", "stubs/backend_stub.py", "--port", "0", "--dir",
                backendStore.toString(), "--public-url", downloads));
        ownsBackendAndRelay = System.getProperty("driver.backend.base.url") == null
                && System.getProperty("driver.timelapse.relay.url") == null;
        System.setProperty("driver.mqtt.enabled", "true");
        System.setProperty("driver.mqtt.broker", "ws://127.0.0.1:" + ports[1] + "/mqtt");
        System.setProperty("driver.mqtt.username", "driver");
        System.setProperty("driver.mqtt.password", driverPassword);
        System.setProperty("driver.mqtt.client.id", clientId);
        System.setProperty("driver.mqtt.allowed.devices", String.join(",", ALLOWED));
        System.setProperty("driver.mqtt.manual.command.enabled", "true");
        System.setProperty("driver.mqtt.command.timeout.ms", String.valueOf(COMMAND_TIMEOUT_MS));
        if (ownsBackendAndRelay) {
            System.setProperty("driver.backend.base.url", uploads);
            System.setProperty("driver.timelapse.relay.url", relayUrl);
        }
    }

    /**
     * Before the server starts: unless a test already chose the MQTT settings, starts the stand-ins
     * and sets the driver's MQTT, backend and relay settings to them. Without mosquitto the server
     * runs with MQTT off and the MQTT tests are skipped.
     */
    static synchronized void configureServer() {
        if (System.getProperty("driver.mqtt.enabled") != null) {
            skipReason = "driver.mqtt.enabled=" + System.getProperty("driver.mqtt.enabled")
                    + " was set before the in-process server started";
            return;
        }
        String mosquitto = find("mosquitto");
        if (mosquitto == null) {
            skipReason = "the mosquitto broker is not installed (apt-get install -y mosquitto mosquitto-clients"
                    + " python3-paho-mqtt openssl)";
            System.setProperty("driver.mqtt.enabled", "false");
            return;
        }
        try {
            rig = new MqttRig(Files.createTempDirectory("mqtt-rig"), mosquitto);
        } catch (Exception e) {
            failure = new IllegalStateException("MQTT stand-ins did not start: " + e.getMessage(), e);
            System.setProperty("driver.mqtt.enabled", "false");
        }
    }

    /** The rig the running server uses; skips the calling test when the server runs without MQTT. */
    public static MqttRig require() throws Exception {
        DriverServer.port();
        if (failure != null) {
            throw failure;
        }
        Assumptions.assumeTrue(rig != null, "MQTT tests skipped: " + skipReason);
        return rig;
    }

    /** Starts stubs/mqtt_device.py for this id and waits until it is connected to the broker. */
    public Device device(String id) throws Exception {
        Process process = new ProcessBuilder(python, "stubs/mqtt_device.py", "--id", id,
                "--port", String.valueOf(mqttPort), "--username", "device", "--password", devicePassword,
                "--interval", "0.5", "--cafile", dir.resolve("cert.pem").toString(), "--relay-url", relayUrl)
                .redirectErrorStream(true).start();
        Device device = new Device(process);
        device.awaitLog("connected to broker", 10000);
        return device;
    }

    /**
     * Connects a client under the driver's own client id, which makes the broker drop the driver's
     * connection; the gateway then reconnects by itself.
     */
    public void kickDriver() throws Exception {
        MqttClient intruder = new MqttClient("tcp://127.0.0.1:" + mqttPort, clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(false);
        options.setUserName("driver");
        options.setPassword(driverPassword.toCharArray());
        intruder.connect(options);
        intruder.disconnect();
        intruder.close();
    }

    /** A running device stand-in; its output lines are kept. */
    public static final class Device implements AutoCloseable {
        private final Process process;
        private final List<String> log = Collections.synchronizedList(new ArrayList<>());

        private Device(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        log.add(line);
                    }
                } catch (IOException ignored) {
                    // the process ended
                }
            }, "mqtt-device-log");
            reader.setDaemon(true);
            reader.start();
        }

        public long count(String text) {
            synchronized (log) {
                return log.stream().filter(line -> line.contains(text)).count();
            }
        }

        public void awaitLog(String text, long timeoutMs) throws InterruptedException {
            awaitCount(text, 1, timeoutMs);
        }

        public void awaitCount(String text, long count, long timeoutMs) throws InterruptedException {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (count(text) < count) {
                if (System.currentTimeMillis() > deadline || !process.isAlive() && count(text) < count) {
                    throw new AssertionError("device stand-in did not log '" + text + "' " + count + "x: " + log);
                }
                Thread.sleep(50);
            }
        }

        /** SIGSTOP: the device hangs with its connection open, so it neither answers nor sends its will. */
        public void freeze(boolean frozen) throws Exception {
            new ProcessBuilder("kill", frozen ? "-STOP" : "-CONT", String.valueOf(process.pid()))
                    .inheritIO().start().waitFor();
        }

        @Override
        public void close() throws Exception {
            if (!process.isAlive()) {
                return;
            }
            freeze(false);
            process.destroy();
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    private int[] startBroker(String mosquitto) throws Exception {
        for (int attempt = 0; ; attempt++) {
            int tcp = GrblSim.freePort();
            int ws = GrblSim.freePort();
            Path conf = dir.resolve("mosquitto.conf");
            Files.writeString(conf, String.join("\n",
                    "user " + System.getProperty("user.name"), // started as root it would switch to "mosquitto"
                    "per_listener_settings false", "allow_anonymous false",
                    "password_file " + dir.resolve("passwd"), "persistence false",
                    "log_dest stdout", "log_type error", "log_type warning",
                    "listener " + tcp + " 127.0.0.1", "protocol mqtt",
                    "listener " + ws + " 127.0.0.1", "protocol websockets", ""));
            Process broker = new ProcessBuilder(mosquitto, "-c", conf.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
            processes.add(broker);
            long deadline = System.currentTimeMillis() + 5000;
            while (broker.isAlive() && System.currentTimeMillis() < deadline) {
                if (accepts(tcp) && accepts(ws)) {
                    return new int[]{tcp, ws};
                }
                Thread.sleep(50);
            }
            broker.destroy();
            if (attempt == 2) {
                throw new IllegalStateException("mosquitto did not start: " + Files.readString(dir.resolve("mosquitto.log")));
            }
        }
    }

    /** Starts a stand-in that prints "... listening on URL" first and returns that URL. */
    private String listening(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = out.readLine();
        Matcher url = LISTENING.matcher(first == null ? "" : first);
        if (!url.find()) {
            throw new IllegalStateException(command.get(1) + " did not start: " + first);
        }
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }), "mqtt-rig-drain");
        drain.setDaemon(true);
        drain.start();
        return url.group(1);
    }

    /** The first Python 3 that has paho-mqtt: Debian's python3-paho-mqtt is for /usr/bin/python3. */
    private static String paho() throws Exception {
        for (String python : List.of("/usr/bin/python3", "python3")) {
            try {
                Process check = new ProcessBuilder(python, "-c", "import paho.mqtt.client").start();
                if (check.waitFor(20, TimeUnit.SECONDS) && check.exitValue() == 0) {
                    return python;
                }
            } catch (IOException absent) {
                // try the next one
            }
        }
        throw new IllegalStateException("no python3 with paho-mqtt (apt-get install -y python3-paho-mqtt)");
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException(command[0] + " failed: " + output);
        }
    }

    /** The program on PATH, or in /usr/sbin where Debian puts the broker. */
    private static String find(String program) {
        String path = System.getenv().getOrDefault("PATH", "") + File.pathSeparator + "/usr/sbin";
        for (String folder : path.split(File.pathSeparator)) {
            if (!folder.isEmpty() && Files.isExecutable(Path.of(folder, program))) {
                return Path.of(folder, program).toString();
            }
        }
        return null;
    }

    private static boolean accepts(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void stop() {
        for (Process process : processes) {
            process.destroy();
        }
    }
}
