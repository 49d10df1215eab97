/*
 * Builds a command line for an external toolpath engine from a ToolConfiguration, runs it through
 * a worker manager, and then fixes up the files it wrote. generateGCode validates CNC requests
 * first, then resolves the executable, adds a subcommand, the input and output paths, and
 * mode-specific flags, and calls executeCommand. validateCncRequest and the argument builders both
 * use resolvePocketStrategy and resolveFinishToolType, so bad values are rejected before the
 * engine starts. After a run, laser output is rewritten to carry a feed rate, and dual-tool CNC
 * output files with _rough and _finish suffixes are moved to the caller's two paths.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.service.engine.ToolpathEngineManager;
import com.lanverio.driver.websocket.service.engine.ToolpathEngineWorkerManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PythonToolpathService
 *
 * Handles G-code generation using the unified Python toolpath engine.
 * Delegates to the toolpath-engine binary for all G-code generation.
 * Supports:
 * - CNC (FLAT): Flat endmill pocket milling
 * - CNC (V_BIT): V-bit pocket milling
 * - Laser: Non-contact engraving/cutting
 */
public class PythonToolpathService {
    private static final Logger logger = LoggerFactory.getLogger(PythonToolpathService.class);
    /**
     * Generate G-code using the unified toolpath-engine binary.
     * - Laser Mode: Supported
     * - CNC Mode (FLAT): Flat endmill pocket milling using pocket command
     * - CNC Mode (V_BIT): V-bit pocket milling
     * Dual-tool (roughing + finishing) is used when a second tool is configured.
     */
    public void generateGCode(String svgInputPath, String outputGcodePath, String secondPassOutput,
            ToolConfiguration toolConfig) throws IOException {
        logger.info("🐍 PythonToolpathService: Starting G-code generation for {}", svgInputPath);

        // Rejected before any mode check, since every later branch calls methods on the
        // configuration.
        if (toolConfig == null) {
            throw new IllegalArgumentException("Tool configuration is required");
        }
        // Only CNC requests are validated here, and before the executable lookup, so a bad
        // configuration fails without touching the engine; laser settings go to the engine
        // unchecked.
        if (toolConfig.isCNCMode()) {
            validateCncRequest(toolConfig, secondPassOutput);
        }

        String executable;
        try {
            // Any failure from the manager, checked or unchecked, is wrapped as IOException, so
            // callers handle one exception type.
            executable = ToolpathEngineManager.getInstance().getExecutablePath().toAbsolutePath().toString();
        } catch (Exception e) {
            throw new IOException("Failed to get toolpath-engine executable", e);
        }

        List<String> command = new ArrayList<>();
        // The executable stays at index 0 only for the log line; executeCommand drops it and hands
        // the rest to the worker.
        command.add(executable);

        // Subcommand selects CNC toolpath or laser mode.
        if (toolConfig.isCNCMode()) {
            command.add("toolpath");
        } else {
            command.add("laser");
        }

        command.add(svgInputPath);
        command.add(outputGcodePath);
        command.add("--no-comments");

        // Feed rate is passed on the command line only in CNC mode; laser feed is handled after
        // the run by ensureLaserFeedRate.
        addCommonParameters(command, toolConfig);

        if (toolConfig.isCNCMode()) {
            addCNCParameters(command, toolConfig);
        } else {
            addLaserParameters(command, toolConfig);
        }

        executeCommand(command);

        // Laser G-code can fail with error:22 if no F is set.
        // Explicitly ensure F is present for Laser mode.
        if (!toolConfig.isCNCMode()) {
            ensureLaserFeedRate(outputGcodePath, toolConfig.getFeedRate());
        }

        // Only dual-tool CNC jobs produce split files; validation has already required a non-blank
        // secondPassOutput for them.
        if (toolConfig.isCNCMode() && toolConfig.isDualToolConfigured()) {
            handleDualToolOutputs(outputGcodePath, secondPassOutput);
        }
    }

    private void addCommonParameters(List<String> command, ToolConfiguration toolConfig) {
        if (toolConfig.isCNCMode()) {
            command.add("--feed-rate");
            command.add(String.valueOf(toolConfig.getFeedRate()));
        }
    }

    private void addCNCParameters(List<String> command, ToolConfiguration toolConfig) {
        // Defaults to pocket milling
        command.add("--cut-type");
        command.add("pocket");

        command.add("--safe-z");
        command.add(String.valueOf(toolConfig.getSafeHeight()));

        command.add("--depth-per-pass");
        command.add(String.valueOf(toolConfig.getDepthPerPass()));

        boolean useDualTools = toolConfig.isDualToolConfigured();
        // This checks isFirstToolVBit, while validateCncRequest checked the parsed
        // getFirstToolType text.
        if (useDualTools && toolConfig.isFirstToolVBit()) {
            throw new IllegalArgumentException("SVG only supports a V-bit as the primary cutter in single-tool mode");
        }
        if (useDualTools) {
            // Rough + finish tools are passed explicitly.
            command.add("--enable-tool-switching");
            command.add("--rough-tool");
            command.add(String.valueOf(toolConfig.getFirstToolDiameter()));
            double finishTool = toolConfig.getSecondToolDiameter();
            command.add("--finish-tool");
            command.add(String.valueOf(finishTool));

            String finishToolType = resolveFinishToolType(toolConfig);
            if ("v_bit".equals(finishToolType)) {
                // This diameter check is not in validateCncRequest, so it fails only after the
                // executable lookup; for example 0.5 throws and 6.0 passes.
                if (finishTool < 1.0) {
                    throw new IllegalArgumentException(
                            "SVG V-bit finishing requires secondToolDiameter to be the nominal V-bit diameter (>= 1mm)");
                }
                command.add("--finish-tool-type");
                command.add("v_bit");
                command.add("--v-bit-angle");
                command.add(String.valueOf(toolConfig.getVBitAngle()));
                command.add("--v-bit-stepover");
                command.add(String.valueOf(toolConfig.getVBitStepOver()));
            } else if ("ball_nose".equals(finishToolType)) {
                command.add("--finish-tool-type");
                command.add("ball_nose");
                command.add("--ball-stepover");
                command.add(String.valueOf(toolConfig.getToolStepOverDistanceForFinish()));
            } else {
                command.add("--finish-tool-type");
                command.add("flat");
            }
            // In dual mode --tool-diameter repeats the roughing diameter already given as
            // --rough-tool.
            command.add("--tool-diameter");
            command.add(String.valueOf(toolConfig.getFirstToolDiameter()));
        } else {
            // Single-tool mode
            command.add("--tool-diameter");
            command.add(String.valueOf(toolConfig.getFirstToolDiameter()));
            if (toolConfig.isFirstToolVBit()) {
                if (toolConfig.getFirstToolDiameter() < 1.0) {
                    throw new IllegalArgumentException(
                            "Single SVG V-bit requires firstToolDiameter to be the nominal V-bit diameter (>= 1mm)");
                }
                command.add("--tool-type");
                command.add("v_bit");
                command.add("--v-bit-angle");
                command.add(String.valueOf(toolConfig.getVBitAngle()));
                command.add("--v-bit-stepover");
                command.add(String.valueOf(toolConfig.getVBitStepOver()));
            }
        }
        command.add("--stepover");
        command.add(String.valueOf(toolConfig.getToolStepOver()));

        command.add("--spindle-speed");
        // The cast truncates, so a spindle speed of 12000.7 is sent as "12000".
        command.add(String.valueOf((int) toolConfig.getSpindleSpeed()));

        command.add("--plunge-rate");
        command.add(String.valueOf(toolConfig.getZFeedRate()));

        // Intersection handling is always turned off
        command.add("--intersection-mode");
        command.add("off");

        command.add("--pocket-strategy");
        // Sends the normalized value, so " Parallel_Lines " becomes "parallel_lines".
        command.add(resolvePocketStrategy(toolConfig));

        command.add("--raster-angle");
        command.add(String.valueOf(toolConfig.getRasterAngle()));
    }

    private void validateCncRequest(ToolConfiguration toolConfig, String secondPassOutput) {
        // Double.isFinite is needed because NaN <= 0 is false and would slip past the comparison
        // alone.
        if (!Double.isFinite(toolConfig.getFirstToolDiameter()) || toolConfig.getFirstToolDiameter() <= 0) {
            throw new IllegalArgumentException("SVG CNC requires firstToolDiameter > 0");
        }
        if (!Double.isFinite(toolConfig.getSecondToolDiameter()) || toolConfig.getSecondToolDiameter() < 0) {
            throw new IllegalArgumentException("secondToolDiameter must be finite and not negative");
        }
        if (!Double.isFinite(toolConfig.getRasterAngle())) {
            throw new IllegalArgumentException("rasterAngle must be finite");
        }
        // Called only so an unsupported strategy throws here; the returned value is discarded.
        resolvePocketStrategy(toolConfig);
        // A null type counts as flat; trimming and lowercasing with Locale.ROOT make " V_BIT "
        // match and keep casing independent of the default locale.
        String firstToolType = toolConfig.getFirstToolType() == null ? "flat"
                : toolConfig.getFirstToolType().trim().toLowerCase(Locale.ROOT);
        if (!"flat".equals(firstToolType) && !"v_bit".equals(firstToolType)) {
            throw new IllegalArgumentException("Unsupported SVG primary tool type: " + firstToolType);
        }
        boolean dualToolJob = toolConfig.isDualToolConfigured();

        if (dualToolJob && "v_bit".equals(firstToolType)) {
            throw new IllegalArgumentException(
                    "SVG pocket dual-tool combinations require a flat primary tool");
        }

        // Auto tool change is accepted only for a dual-tool job.
        if (toolConfig.isAutoToolChangeEnabled() && !dualToolJob) {
            throw new IllegalArgumentException("SVG auto tool change requires secondToolDiameter > 0");
        }
        if (dualToolJob && (secondPassOutput == null || secondPassOutput.isBlank())) {
            throw new IllegalArgumentException("SVG dual-tool generation requires a second output path");
        }
        // Single-tool jobs check only the V-bit angle, and only for a V-bit, then return before
        // the finishing-tool rules.
        if (!dualToolJob) {
            if ("v_bit".equals(firstToolType)) {
                validateVBitAngle(toolConfig.getVBitAngle());
            }
            return;
        }

        String finishToolType = resolveFinishToolType(toolConfig);
        if ("ball_nose".equals(finishToolType)) {
            // The ball-nose stepover must lie in (0, secondToolDiameter]; with a 3.175 diameter,
            // 1.0 passes and 4.0 throws.
            double ballStepover = toolConfig.getToolStepOverDistanceForFinish();
            if (!Double.isFinite(ballStepover)
                    || ballStepover <= 0
                    || ballStepover > toolConfig.getSecondToolDiameter()) {
                throw new IllegalArgumentException(
                        "Ball-nose stepover must be greater than zero and no larger than secondToolDiameter");
            }
        } else if ("v_bit".equals(finishToolType)) {
            validateVBitAngle(toolConfig.getVBitAngle());
            if (!Double.isFinite(toolConfig.getVBitStepOver()) || toolConfig.getVBitStepOver() <= 0) {
                throw new IllegalArgumentException("vBitStepOver must be greater than zero");
            }
        }
    }

    private void validateVBitAngle(double angle) {
        // Both bounds are exclusive: 0 and 180 throw, 90 passes.
        if (!Double.isFinite(angle) || angle <= 0.0 || angle >= 180.0) {
            throw new IllegalArgumentException("vBitAngle must be between 0 and 180 degrees");
        }
    }

    private String resolveFinishToolType(ToolConfiguration toolConfig) {
        // isVBit wins over the finish type text; otherwise null means flat, anything but flat or
        // ball_nose throws, and the message shows the raw value.
        if (toolConfig.isVBit()) {
            return "v_bit";
        }
        String value = toolConfig.getFinishToolType();
        String normalized = value == null ? "flat" : value.trim().toLowerCase(Locale.ROOT);
        if (!"flat".equals(normalized) && !"ball_nose".equals(normalized)) {
            throw new IllegalArgumentException("Unsupported SVG finishing tool type: " + value);
        }
        return normalized;
    }

    private String resolvePocketStrategy(ToolConfiguration toolConfig) {
        String value = toolConfig.getPocketStrategy();
        // A null or blank strategy defaults to offset_spiral.
        String normalized = value == null || value.isBlank()
                ? "offset_spiral"
                : value.trim().toLowerCase(Locale.ROOT);
        if (!"offset_spiral".equals(normalized)
                && !"parallel_lines".equals(normalized)) {
            throw new IllegalArgumentException("Unsupported SVG pocket strategy: " + value);
        }
        return normalized;
    }

    private void addLaserParameters(List<String> command, ToolConfiguration toolConfig) {
        // Hardcoded S-Max
        command.add("--s-max");
        // Laser mode sends only this fixed value; no power or feed setting from the configuration
        // reaches the engine here.
        command.add("1000");
    }

    private void executeCommand(List<String> command) throws IOException {
        logger.info("Executing: {}", String.join(" ", command));

        // An AtomicReference lets the output callback write the value; each matching line
        // overwrites it, so only the last marker text is kept.
        java.util.concurrent.atomic.AtomicReference<String> lastIllegalDescError = new java.util.concurrent.atomic.AtomicReference<>();

        // Build args (skip executable)
        List<String> workerArgs = command.subList(1, command.size());

        try {
            // The callback runs once for each line of engine output, logging it and watching for
            // the marker.
            ToolpathEngineWorkerManager.getInstance().execute(workerArgs, line -> {
                logger.info("[Python] {}", line);
                // Detect SVG_DESC_ILLEGAL errors and extract descriptions
                if (line.contains("SVG_DESC_ILLEGAL:")) {
                    // 17 is the length of "SVG_DESC_ILLEGAL:", so the text after the marker is
                    // kept; "x SVG_DESC_ILLEGAL: bad desc" yields "bad desc".
                    lastIllegalDescError.set(line.substring(line.indexOf("SVG_DESC_ILLEGAL:") + 17).trim());
                }
            });
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see that the
            // thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for Python engine", e);
        } catch (IOException e) {
            // The marker text replaces the error only when the worker throws IOException; after a
            // successful run it is only logged.
            if (lastIllegalDescError.get() != null) {
                throw new SvgDescIllegalException(lastIllegalDescError.get());
            }
            throw e;
        }
    }

    private void handleDualToolOutputs(String expectedRoughPath, String expectedFinishPath) throws IOException {
        // The engine writes files with _rough and _finish appended to the filename;
        // move them to the expected paths
        // Example: "work/job123.gcode" gives "work/job123_rough.gcode" and
        // "work/job123_finish.gcode". A path with no dot, like "out", gives "out_rough" and
        // "out_finish".
        int dotIndex = expectedRoughPath.lastIndexOf('.');
        String rawBase = (dotIndex == -1) ? expectedRoughPath : expectedRoughPath.substring(0, dotIndex);
        String ext = (dotIndex == -1) ? "" : expectedRoughPath.substring(dotIndex);

        Path generatedRough = Paths.get(rawBase + "_rough" + ext);
        Path generatedFinish = Paths.get(rawBase + "_finish" + ext);
        Path targetRough = Paths.get(expectedRoughPath);
        Path targetFinish = Paths.get(expectedFinishPath);

        // Both files are checked before either is moved, so a missing finishing file leaves every
        // target untouched.
        requireGeneratedOutput(generatedRough, "roughing");
        requireGeneratedOutput(generatedFinish, "finishing");

        // REPLACE_EXISTING lets the move overwrite any file already at the target, including a
        // leftover from an earlier run.
        Files.move(generatedRough, targetRough, StandardCopyOption.REPLACE_EXISTING);
        logger.info("Moved roughing file to {}", targetRough);

        Files.move(generatedFinish, targetFinish, StandardCopyOption.REPLACE_EXISTING);
        logger.info("Moved finishing file to {}", targetFinish);
    }

    private void requireGeneratedOutput(Path path, String phase) throws IOException {
        // A missing file, a path that is not a regular file, or an empty file all raise
        // IOException naming the phase.
        if (!Files.isRegularFile(path) || Files.size(path) == 0) {
            throw new IOException("Python toolpath engine did not generate a valid " + phase + " G-code file: " + path);
        }
    }

    private void ensureLaserFeedRate(String filePath, int feedRate) {
        try {
            java.nio.file.Path path = java.nio.file.Paths.get(filePath);
            // A missing file is only logged, and IOException below is only logged too, so
            // generateGCode still returns normally.
            if (!java.nio.file.Files.exists(path)) {
                logger.warn("G-code file not found for post-processing: {}", filePath);
                return;
            }
            List<String> lines = java.nio.file.Files.readAllLines(path);
            List<String> newLines = new ArrayList<>();
            boolean feedInserted = false;

            for (String line : lines) {
                newLines.add(line);
                // Insert F after the first M3 or G94 line
                if (!feedInserted && (line.trim().matches("M3(\\D.*)?") || line.trim().startsWith("G94"))) {
                    newLines.add("F" + feedRate);
                    feedInserted = true;
                }
            }

            // For example, a file with neither M3 nor G94 gets "F1500" as its first line when
            // feedRate is 1500.
            if (!feedInserted) {
                // Add at start if no M3/G94 found
                newLines.add(0, "F" + feedRate);
            }

            // The whole file is rewritten, and an F line is added even if the file already sets a
            // feed rate.
            java.nio.file.Files.write(path, newLines);
            logger.info("Post-processed Laser G-code: Added F{} to avoid error:22", feedRate);
        } catch (java.io.IOException e) {
            logger.error("Failed to post-process laser G-code", e);
        }
    }
}
