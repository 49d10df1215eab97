package com.lanverio.driver.websocket.service.engine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The worker protocol's failures: an error reply fails the job with its code, and a worker that
 * dies fails the running job and is started again for the next one.
 */
class ToolpathEngineWorkerManagerTest {
    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\"><line x1=\"0\" y1=\"0\" x2=\"10\" y2=\"0\"/></svg>";

    @TempDir
    Path dir;

    @BeforeAll
    static void engine() throws Exception {
        ToolpathEngineWorkerManager.getInstance().startBlocking(ToolpathEngineManager.getInstance().prepareEngineBlocking());
    }

    @Test
    void errorReplyBecomesAnIOExceptionWithItsCode() {
        IOException error = assertThrows(IOException.class, () -> ToolpathEngineWorkerManager.getInstance().execute(
                List.of("toolpath", dir.resolve("missing.svg").toString(), dir.resolve("o.gc").toString(),
                        "--feed-rate", "800", "--tool-diameter", "3"), line -> { }));
        assertTrue(error.getMessage().startsWith("INPUT_NOT_FOUND: SVG not found"), error.getMessage());
    }

    @Test
    void crashFailsTheJobAndTheNextJobRestartsTheWorker() throws Exception {
        // The engine blocks opening a named pipe nobody writes to, so the job is still running
        // when the worker is killed.
        Path fifo = dir.resolve("never.svg");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor());
        CompletableFuture<ToolpathResult> stuck = CompletableFuture.supplyAsync(() -> {
            try {
                return ToolpathEngineWorkerManager.getInstance().execute(
                        List.of("laser", fifo.toString(), dir.resolve("a.gc").toString()), line -> { });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(1000);
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").matches(".*toolpath-engine serve.*"))
                .forEach(ProcessHandle::destroyForcibly);
        ExecutionException failed = assertThrows(ExecutionException.class, () -> stuck.get(20, TimeUnit.SECONDS));
        assertInstanceOf(IOException.class, failed.getCause().getCause());
        assertTrue(failed.getCause().getCause().getMessage().contains("exited"), failed.getCause().getCause().getMessage());

        Path svg = Files.writeString(dir.resolve("line.svg"), SVG);
        List<String> log = new ArrayList<>();
        ToolpathEngineWorkerManager.getInstance().execute(List.of("laser", svg.toString(), dir.resolve("b.gc").toString()), log::add);
        assertTrue(Files.readString(dir.resolve("b.gc")).contains("G1 X10 Y0 S1000"));
        assertTrue(log.contains("Parsed 1 shapes from line.svg"), log.toString());
    }
}
