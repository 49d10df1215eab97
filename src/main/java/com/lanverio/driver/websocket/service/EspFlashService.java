/*
 * Finds an external flashing executable and runs it as a child process, either to read a chip's
 * identity or to write a firmware image. detectChip and flashFirmware each build an argument list
 * and hand it to runTool. runTool starts the process, splits its merged output into lines and
 * passes each line to a parser supplied by the caller. One parser fills a map of chip facts; the
 * other turns "Writing at" percentages into callbacks. tool() picks and caches the executable path
 * and extracts it from the JAR when needed. That cached path is the only state shared between
 * calls.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.uitils.PropertiesUtils;
import com.lanverio.driver.websocket.model.FlashConfig;
import com.lanverio.driver.websocket.model.FlashProgress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flashes ESP32 firmware through an esptool-compatible command-line tool.
 *
 * <p>The tool is the file set by {@code DRIVER_ESPTOOL_PATH} (system property
 * {@code driver.esptool.path}); without that setting it is the bundled classpath file
 * {@code /esptool/esptool} ({@code esptool.exe} on Windows), copied to a temp folder when it
 * sits inside a JAR.
 */
public class EspFlashService {
    private static final Logger logger = LoggerFactory.getLogger(EspFlashService.class);

    private static final String RESOURCE_DIR = "/esptool/";
    private static final int DETECT_BAUD = 115200;
    /**
     * runTool enforces both limits by force-killing the process: one minute for detection and
     * fifteen minutes for a flash run.
     */
    private static final long DETECT_TIMEOUT_MS = 60_000L;
    private static final long FLASH_TIMEOUT_MS = 15 * 60_000L;

    /**
     * The lazy group 1 stops before the optional " (revision X)" suffix. So "Chip is ESP32-D0WD
     * (revision 1)" gives chipType "ESP32-D0WD" and revision "1".
     */
    private static final Pattern CHIP = Pattern.compile("^Chip is (.+?)(?: \\(revision (.+)\\))?$");
    private static final Pattern FEATURES = Pattern.compile("^Features: (.+)$");
    private static final Pattern CRYSTAL = Pattern.compile("^Crystal is (.+)$");
    private static final Pattern MAC = Pattern.compile("^MAC: (.+)$");
    /**
     * Matches lines such as "Writing at 0x00010000... (12 %)" and captures the whole-number
     * percentage; the dots and spaces after the address are optional.
     */
    private static final Pattern WRITING =
            Pattern.compile("^Writing at 0x[0-9a-fA-F]+\\.*\\s*\\((\\d+)\\s*%\\)");

    /**
     * Chooses the bundled file name, and skips the execute-bit step on Windows.
     */
    private final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
    /**
     * Holds the result of tool(). It is volatile so that a path resolved on one thread is seen by
     * others. Two threads that miss the cache at the same time each resolve it, and the last write
     * wins.
     */
    private volatile Path toolPath;

    /** Progress of one flashing run; failures are thrown by {@link #flashFirmware} instead. */
    public interface ProgressCallback {
        void onProgress(FlashProgress progress);

        void onComplete();
    }

    /** False when neither the setting nor the classpath gives a flashing tool. */
    public boolean isAvailable() {
        try {
            // Resolving the tool may copy it out of the JAR, so this check has the same side
            // effect as a real run.
            return tool() != null;
        } catch (Exception e) {
            logger.warn("Flashing tool unavailable: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Asks the chip on {@code port} for its identity.
     *
     * @return chipType, revision (when reported), features, crystal, mac and port; never null
     * @throws IOException when the tool fails or reports no chip
     */
    public Map<String, String> detectChip(String port) throws Exception {
        // Insertion order keeps the keys in the order the tool prints them, with port added last.
        Map<String, String> info = new LinkedHashMap<>();
        runTool(
                List.of("--port", port, "--baud", String.valueOf(DETECT_BAUD), "chip_id"),
                DETECT_TIMEOUT_MS,
                line -> {
                    Matcher m;
                    // Each line is tested against the patterns in turn. The first pattern that
                    // matches decides which key is filled, a later matching line overwrites an
                    // earlier value, and lines that match nothing are ignored.
                    if ((m = CHIP.matcher(line)).find()) {
                        info.put("chipType", m.group(1));
                        if (m.group(2) != null) {
                            info.put("revision", m.group(2));
                        }
                    } else if ((m = FEATURES.matcher(line)).find()) {
                        info.put("features", m.group(1));
                    } else if ((m = CRYSTAL.matcher(line)).find()) {
                        info.put("crystal", m.group(1));
                    } else if ((m = MAC.matcher(line)).find()) {
                        info.put("mac", m.group(1));
                    }
                });
        // A zero exit with no "Chip is" line still fails, so a returned map always holds chipType.
        if (!info.containsKey("chipType")) {
            throw new IOException("Flashing tool reported no chip on " + port);
        }
        info.put("port", port);
        logger.info("Chip detected on {}: {}", port, info);
        return info;
    }

    /**
     * Writes {@code config.firmwarePath} to flash and blocks until the tool ends. Progress comes
     * from the tool's "Writing at 0x... (N %)" lines; {@code onComplete} runs after a zero exit.
     *
     * @throws IOException with the tool's last error line when it exits non-zero
     */
    public void flashFirmware(FlashConfig config, ProgressCallback callback) throws Exception {
        if (config.getPort() == null || config.getFirmwarePath() == null) {
            throw new IllegalArgumentException("Port and firmware path are required");
        }
        // List.of rejects nulls, so a null chip type, flash mode or flash frequency throws
        // NullPointerException here. The mode and frequency options follow write_flash because
        // they belong to that subcommand.
        List<String> args = new ArrayList<>(List.of(
                "--chip", config.getChipType(),
                "--port", config.getPort(),
                "--baud", String.valueOf(config.getBaudRate()),
                "write_flash",
                "--flash_mode", config.getFlashMode(),
                "--flash_freq", config.getFlashFreq()));
        // -u makes write_flash send the image uncompressed.
        if (config.isNoCompress()) {
            args.add("-u");
        }
        // The address and the file form one positional pair and must come last, after every
        // option.
        args.add(config.getFlashAddress());
        args.add(config.getFirmwarePath());

        // A one-element array lets the lambda update the highest percentage reported so far;
        // starting at -1 means a first line of 0 % still counts.
        int[] last = {-1};
        runTool(args, FLASH_TIMEOUT_MS, line -> {
            Matcher m = WRITING.matcher(line);
            if (m.find()) {
                // Capped at 100. A number too long for an int throws NumberFormatException, which
                // runTool catches; it kills the process and rethrows.
                int percentage = Math.min(100, Integer.parseInt(m.group(1)));
                // Large images repeat a percentage over many blocks; report each value once.
                if (percentage > last[0]) {
                    last[0] = percentage;
                    callback.onProgress(new FlashProgress("writing", percentage));
                }
            }
        });
        // The output may never show a final 100 % line, so a successful run always reports 100 %
        // before onComplete. A failed run never reaches this point, because runTool throws first.
        if (last[0] < 100) {
            callback.onProgress(new FlashProgress("writing", 100));
        }
        callback.onComplete();
    }

    /** Runs the tool, feeding each output line (stdout and stderr, split on CR or LF) to onLine. */
    private void runTool(List<String> args, long timeoutMs, Consumer<String> onLine) throws Exception {
        Path exe = tool();
        if (exe == null) {
            throw new IOException("No flashing tool available");
        }
        List<String> command = new ArrayList<>();
        command.add(exe.toString());
        command.addAll(args);
        logger.info("Running {}", String.join(" ", command));
        // stderr is merged into stdout, so one reader sees every line in order and the process
        // cannot block on an error pipe nobody reads.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Kills a tool that hangs, which also ends the read loop below.
        process.onExit().orTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .exceptionally(e -> {
                    logger.warn("Flashing tool timed out after {} ms", timeoutMs);
                    process.destroyForcibly();
                    return null;
                });

        // errorLine keeps the latest line that contains "error" in any letter case, and lastLine
        // keeps the latest non-empty line. The failure message prefers errorLine.
        String errorLine = null;
        String lastLine = null;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder current = new StringBuilder();
            int c;
            // Reading one character at a time lets a carriage return end a line. Progress lines
            // that redraw themselves with CR then arrive one at a time instead of as one long line
            // at the next LF.
            while ((c = reader.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    current.append((char) c);
                    continue;
                }
                String line = current.toString().trim();
                current.setLength(0);
                // CRLF pairs and blank lines produce empty strings here and are skipped.
                if (line.isEmpty()) {
                    continue;
                }
                logger.debug("esptool: {}", line);
                lastLine = line;
                if (line.toLowerCase().contains("error")) {
                    errorLine = line;
                }
                onLine.accept(line);
            }
            // Output that does not end in CR or LF leaves a last line in the buffer. That line
            // updates lastLine and reaches onLine, but it is not checked for "error".
            String tail = current.toString().trim();
            if (!tail.isEmpty()) {
                lastLine = tail;
                onLine.accept(tail);
            }
        } catch (RuntimeException | IOException e) {
            // A parser failure or read error kills the tool so it does not outlive the call.
            process.destroyForcibly();
            throw e;
        }

        // waitFor returns once the process ends, including after a timeout kill; any non-zero exit
        // becomes an IOException.
        int exit = process.waitFor();
        if (exit != 0) {
            // reason is null only when the tool printed no non-empty line at all.
            String reason = errorLine != null ? errorLine : lastLine;
            throw new IOException("Flashing tool failed (exit " + exit + "): " + reason);
        }
    }

    /** Resolves the tool once; null when none is configured or bundled. */
    private Path tool() throws Exception {
        Path cached = toolPath;
        // The cache is dropped when its file no longer exists, such as a deleted temp copy, so the
        // tool is resolved again.
        if (cached != null && Files.isRegularFile(cached)) {
            return cached;
        }
        String configured = PropertiesUtils.getSetting("DRIVER_ESPTOOL_PATH");
        Path resolved = null;
        // A configured path wins and turns off the bundled fallback: if that file does not exist,
        // the result is null and no classpath copy is tried.
        if (configured != null && !configured.isBlank()) {
            Path path = Paths.get(configured.trim());
            resolved = Files.isRegularFile(path) ? path : null;
        } else {
            String name = isWindows ? "esptool.exe" : "esptool";
            URL url = EspFlashService.class.getResource(RESOURCE_DIR + name);
            if (url == null) {
                resolved = null;
            } else if ("file".equals(url.getProtocol())) {
                // When running from an unpacked classes folder, the resource is already a real
                // file and is used where it is.
                resolved = Paths.get(url.toURI());
            } else {
                // Inside a JAR: copy the single executable out, as ToolpathEngineManager does for its engine.
                // deleteOnExit runs in reverse order, so the file goes before its folder.
                Path dir = Files.createTempDirectory("esptool-");
                dir.toFile().deleteOnExit();
                resolved = dir.resolve(name);
                resolved.toFile().deleteOnExit();
                try (InputStream in = url.openStream()) {
                    // Files.copy fails if the target exists, which cannot happen inside the folder
                    // that was just created.
                    Files.copy(in, resolved);
                }
            }
        }
        // On non-Windows systems a missing execute bit is set. If setting it fails, this is only
        // logged and the path is still returned, so the later process start reports the problem.
        if (resolved != null && !isWindows && !Files.isExecutable(resolved)
                && !resolved.toFile().setExecutable(true)) {
            logger.warn("Could not set the execute bit on {}", resolved);
        }
        // A null result is stored too, but the cache check ignores null, so an unavailable tool is
        // looked up again on every call.
        toolPath = resolved;
        return resolved;
    }

}
