package com.lanverio.support;

import com.lanverio.driver.websocket.WebSocketServer;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the real server once per test JVM, the way its main() starts it, with the code's own
 * sign-in bypass. Settings that later tests need are given as system properties first; the MQTT
 * ones come from {@link MqttRig} (mosquitto and the stand-ins), unless a test chose them before.
 */
public final class DriverServer {
    private static final Pattern STARTED = Pattern.compile("WebSocket server started on port (\\d+)");
    private static int port = -1;
    private static Path backendStore;

    private DriverServer() {
    }

    public static synchronized int port() throws Exception {
        if (port > 0) {
            return port;
        }
        System.setProperty("driver.auth.bypass", "true");
        MqttRig.configureServer();
        System.setProperty("driver.mqtt.enabled", System.getProperty("driver.mqtt.enabled", "false"));
        startBackendStub();
        CompletableFuture<Integer> bound = new CompletableFuture<>();
        Logger serverLog = (Logger) LoggerFactory.getLogger(WebSocketServer.class);
        AppenderBase<ILoggingEvent> portWatch = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                Matcher matcher = STARTED.matcher(event.getFormattedMessage());
                if (matcher.find()) {
                    bound.complete(Integer.parseInt(matcher.group(1)));
                }
            }
        };
        portWatch.start();
        serverLog.addAppender(portWatch);
        Thread server = new Thread(() -> {
            try {
                WebSocketServer.main(new String[0]);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "driver-server");
        server.setDaemon(true);
        server.start();
        port = bound.get(120, TimeUnit.SECONDS);
        serverLog.detachAppender(portWatch);
        // The handler and its services (backend client, timelapse relay client) are built on the
        // first connection: build them now, while the settings above are in place.
        WsClient.open(port).close();
        return port;
    }

    /**
     * The folder where the cloud-backend stand-in keeps uploads and job-log.jsonl.
     */
    public static Path backendStore() {
        return backendStore;
    }

    private static void startBackendStub() throws Exception {
        backendStore = Files.createTempDirectory("backend-store");
        Process stub = new ProcessBuilder("python3", "stubs/backend_stub.py", "--port", "0",
                "--dir", backendStore.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        Matcher url = Pattern.compile("listening on (\\S+)").matcher(String.valueOf(out.readLine()));
        if (!url.find()) {
            throw new IllegalStateException("backend stand-in did not start");
        }
        System.setProperty("driver.backend.base.url", url.group(1));
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }), "backend-stub-log");
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
    }
}
