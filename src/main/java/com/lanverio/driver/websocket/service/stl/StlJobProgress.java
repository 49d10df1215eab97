/*
 * Estimates job progress from log lines and publishes only rising integer percentages. onLog
 * raises a target from workflow markers. After start, a daemon thread ticks every 250 ms and moves
 * the estimate toward that target, capped at 99. complete stops the ticker and counts the display
 * up to 100 over roughly 800 ms. close stops all updates. validateOutputs separately checks that
 * the enabled G-code files exist and are non-empty.
 */
package com.lanverio.driver.websocket.service.stl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Monotonic job progress estimated from workflow log lines.
 */
final class StlJobProgress implements AutoCloseable {
    private final IntConsumer publish;
    private ScheduledExecutorService scheduler;
    /**
     * estimate is the fractional internal value, target is the highest level the logs justify, and
     * displayed is the last published integer.
     */
    private double estimate = 1, target = 1; private int displayed; private boolean roughingStarted, closed;
    private static final Pattern PERCENT = Pattern.compile("\\[\\s*(\\d+)%\\] Processing:"), JSON_PROGRESS = Pattern.compile("\"progress\"\\s*:\\s*(\\d+)");
    StlJobProgress(IntConsumer publish) { this.publish = publish; }
    synchronized void start() {
        // Publishes 1 at once; a second start or a start after close does nothing.
        if (closed || scheduler != null) return; emit(1);
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "STL-job-progress"); t.setDaemon(true); return t; });
        scheduler.scheduleAtFixedRate(this::tick, 250, 250, TimeUnit.MILLISECONDS);
    }
    synchronized void tick() {
        if (closed) return; double ceiling = 99,
            advance = Math.max(Math.min(1.0, (target-estimate)/4), Math.max(0.005, (ceiling-estimate)/400));
        estimate = Math.min(ceiling, estimate+advance); emit((int) estimate);
    }
    synchronized void onLog(String line) {
        if (closed) return;
        if (line.contains("Generating Roughing G-code")) { roughingStarted = true; target = Math.max(target, 30); }
        // During roughing, "[ 40%] Processing:" maps into 30..55, here 30 + 40*0.25 = 40. Values
        // above 100 are clamped.
        Matcher percent = PERCENT.matcher(line); if (roughingStarted && percent.find()) target = Math.max(target, 30 + Math.min(100, Integer.parseInt(percent.group(1))) * 0.25);
        // Before roughing, JSON progress maps into 5..30; for example, "progress": 60 gives 20.
        Matcher json = JSON_PROGRESS.matcher(line); if (!roughingStarted && json.find()) target = Math.max(target, 5 + Math.min(100, Integer.parseInt(json.group(1))) * 0.25);
        if (line.contains("workflow.roughing_gcode_ready")) target = Math.max(target, 90);
        if (line.contains("Finalizing Finishing G-code") || line.contains("Generating Finishing G-code")) target = Math.max(target, 90);
        if (line.contains("workflow.finishing_gcode_ready")) target = Math.max(target, 98);
    }
    synchronized void complete() throws InterruptedException {
        if (closed) return;
        close();
        // Spreads the remaining percentages over about 800 ms; for example, 60 displayed gives a
        // gap of 40 and a 20 ms delay per step. The sleeps happen while the lock is held.
        int gap = 100 - displayed; long delay = Math.max(1, 800 / gap);
        for (int progress=displayed+1; progress<=100; progress++) { Thread.sleep(delay); emit(progress); }
    }
    /**
     * Lower or equal values are dropped, which keeps published progress strictly increasing.
     */
    private void emit(int progress) { if (progress > displayed) { displayed = progress; publish.accept(progress); } }
    /**
     * shutdownNow stops further ticks, and the closed flag makes later onLog, tick and complete
     * calls do nothing.
     */
    @Override public synchronized void close() { closed = true; if (scheduler != null) scheduler.shutdownNow(); }
    static void validateOutputs(Path directory, boolean roughing, boolean finishing) throws IOException {
        // At least one operation must be enabled, and each enabled one needs its own file in the
        // directory.
        if (!roughing && !finishing) throw new IOException("No STL machining operation enabled");
        if (roughing) require(directory.resolve("roughing.nc"));
        if (finishing) require(directory.resolve("finishing.nc"));
    }
    private static void require(Path path) throws IOException {
        // A file that is absent, unreadable, not a regular file or zero bytes long is all reported
        // as the same IOException.
        if (!Files.isRegularFile(path) || !Files.isReadable(path) || Files.size(path) == 0)
            throw new IOException("Missing or empty G-code output: " + path);
    }
}
