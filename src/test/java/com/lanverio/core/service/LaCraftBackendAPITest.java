package com.lanverio.core.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.core.enums.JobType;
import com.lanverio.core.model.JobModel;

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
 * Runs the client against stubs/backend_stub.py: the type-3 upload must come back as an https URL
 * (GcodeReadyPublisher rejects anything else) and the job log must reach the backend.
 */
class LaCraftBackendAPITest {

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
            stub.waitFor(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void gcodeUploadReturnsHttpsUrlOfStoredBytes() throws Exception {
        File gcode = Files.createTempFile("job", ".nc").toFile();
        gcode.deleteOnExit();
        byte[] content = "G21\nG0 X10 Y5\nM2\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(gcode.toPath(), content);

        String url = new LaCraftBackendAPI().uploadFile(gcode, "token-1", 3);

        URI uri = URI.create(url);
        assertEquals("https", uri.getScheme());
        assertTrue(uri.getPath().startsWith("/files/"), url);
        assertTrue(uri.getPath().endsWith("/" + gcode.getName()), url);
        assertArrayEquals(content, Files.readAllBytes(store.resolve(uri.getPath().substring(1))));
    }

    @Test
    void jobLogIsStoredAsJson() throws Exception {
        JobModel job = new JobModel(null, 7, JobType.WEB, "part.nc", 123L, 45L, "00:01:02", 1);
        job.setFilePath("https://127.0.0.1:8443/files/x/part.nc");

        new LaCraftBackendAPI().saveJobLog(job);

        List<String> lines = Files.readAllLines(store.resolve("job-log.jsonl"), StandardCharsets.UTF_8);
        JsonNode saved = new ObjectMapper().readTree(lines.get(lines.size() - 1));
        assertEquals(7, saved.get("userId").asInt());
        assertEquals("WEB", saved.get("type").asText());
        assertEquals("part.nc", saved.get("filename").asText());
        assertEquals(123L, saved.get("fileSize").asLong());
        assertEquals(45L, saved.get("totalLine").asLong());
        assertEquals(1, saved.get("status").asInt());
        assertEquals("https://127.0.0.1:8443/files/x/part.nc", saved.get("filePath").asText());
    }
}
