/*
 * Starts a Python backend stub as a child process and points the driver's backend base-URL system
 * property at it. It then checks that GcodeReadyPublisher uploads a G-code file and returns a
 * manifest whose file URL uses https and names bytes identical to the upload. The stub listens on
 * plain http locally, stores files in the shared temp directory and is told to advertise an https
 * public address. @BeforeAll sets the property, and @AfterAll restores its earlier value or clears
 * it.
 */
package com.lanverio.core.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.driver.websocket.model.ClientSession;
import com.lanverio.driver.websocket.service.GcodeReadyPublisher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the cloud backend client, through GcodeReadyPublisher, against stubs/backend_stub.py: the
 * type-3 upload must come back as an https URL (GcodeReadyPublisher rejects anything else).
 */
class CloudBackendClientTest {

    private static final String BASE_URL_PROPERTY = "driver.backend.base.url";

    @TempDir
    static Path store;

    private static Process stub;
    private static String previousBaseUrl;

    @BeforeAll
    static void startStub() throws Exception {
        stub = new ProcessBuilder("python3", "stubs/backend_stub.py", "--port", "0",
                "--dir", store.toString(), "--public-url", "https://127.0.0.1:8443")
                .redirectErrorStream(true)
                .start();
        BufferedReader out = new BufferedReader(
                new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String ready = out.readLine();
        assertNotNull(ready, "backend stub exited before it was ready");
        Matcher port = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(ready);
        assertTrue(port.find(), ready);
        // Keep draining the stub's per-request lines so it never blocks on a full pipe.
        Thread drain = new Thread(() -> out.lines().forEach(line -> { }));
        drain.setDaemon(true);
        drain.start();

        // The earlier value is kept so stopStub can put it back.
        previousBaseUrl = System.getProperty(BASE_URL_PROPERTY);
        System.setProperty(BASE_URL_PROPERTY, "http://127.0.0.1:" + port.group(1));
    }

    @AfterAll
    static void stopStub() throws Exception {
        if (previousBaseUrl == null) {
            System.clearProperty(BASE_URL_PROPERTY);
        } else {
            System.setProperty(BASE_URL_PROPERTY, previousBaseUrl);
        }
        if (stub != null) {
            stub.destroy();
            // Waits at most five seconds for the stub to exit after destroy.
            stub.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void gcodeUploadReturnsHttpsUrlOfStoredBytes() throws Exception {
        File gcode = Files.createTempFile("job", ".nc").toFile();
        gcode.deleteOnExit();
        byte[] content = "G21\nG0 X10 Y5\nM2\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(gcode.toPath(), content);
        ClientSession session = new ClientSession(null);
        session.setUserToken("token-1");
        session.setDeviceId("cnc-01");

        JsonNode manifest = new GcodeReadyPublisher().uploadAndBuildManifest(session, List.of(gcode), null, "job-1");

        URI uri = URI.create(manifest.path("files").path(0).path("url").asText());
        assertEquals("https", uri.getScheme());
        assertTrue(uri.getPath().startsWith("/files/"), uri.toString());
        assertTrue(uri.getPath().endsWith("/" + gcode.getName()), uri.toString());
        // The URL path, minus its leading slash, is resolved against the temp directory, so the
        // stub must have stored the upload at exactly that relative path.
        assertArrayEquals(content, Files.readAllBytes(store.resolve(uri.getPath().substring(1))));
    }
}
