/*
 * Scans one batch G-code file line by line and reports its XY extent, its executable row count and
 * any problems as a BatchGcodeAnalysis. Each raw line first goes to GcodeLineTransformer for
 * bounds carried in comments, then its code part is split into words, which are checked for
 * unsupported commands, executability, toolpath motion and X/Y values. Positions seen in the code
 * and any bounds from comments are merged into one box. The file is read whole into memory.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.driver.websocket.model.batch.BatchBounds;
import com.lanverio.driver.websocket.model.batch.BatchGcodeAnalysis;
import com.lanverio.driver.websocket.model.batch.BatchGcodeIssue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BatchGcodeAnalyzer {

    public BatchGcodeAnalysis analyze(File file, String fileId) throws IOException {
        BatchGcodeAnalysis analysis = new BatchGcodeAnalysis();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);

        BatchBounds commentBounds = new BatchBounds();
        boolean hasCommentBounds = false;
        // Each unsupported reason is reported only once per file, with the 1-based number of the
        // first line that caused it.
        Set<String> reportedUnsupported = new HashSet<>();

        // X and Y are modal: a line giving only one axis keeps the other's last value, starting
        // from 0,0.
        double currentX = 0.0;
        double currentY = 0.0;
        boolean hasToolpathMotion = false;

        for (int i = 0; i < lines.size(); i++) {
            String rawLine = lines.get(i);
            BatchBounds parsedBounds = GcodeLineTransformer.tryParseBounds(rawLine);
            if (parsedBounds != null && parsedBounds.isValid()) {
                // A later valid bounds comment replaces an earlier one, so only the last one
                // counts.
                commentBounds = parsedBounds;
                hasCommentBounds = true;
            }

            String code = GcodeLineTransformer.codePart(rawLine).trim();
            // Lines that are empty once the comment part is stripped, or that hold only the % tape
            // marker, add nothing.
            if (code.isEmpty() || "%".equals(code)) {
                continue;
            }

            List<GcodeLineTransformer.Word> words = GcodeLineTransformer.words(code);
            if (words.isEmpty()) {
                continue;
            }

            for (String item : GcodeLineTransformer.unsupportedReasons(words)) {
                if (reportedUnsupported.add(item)) {
                    analysis.getErrors().add(new BatchGcodeIssue(
                            fileId,
                            "UNSUPPORTED_GCODE",
                            "Line " + (i + 1) + ": " + item
                    ));
                }
            }

            if (GcodeLineTransformer.isExecutable(words)) {
                analysis.incrementExecutableRows();
            }

            if (GcodeLineTransformer.hasToolpathMotion(words)) {
                hasToolpathMotion = true;
            }

            Double x = null;
            Double y = null;
            for (GcodeLineTransformer.Word word : words) {
                if (word.letter() == 'X') {
                    x = word.value();
                } else if (word.letter() == 'Y') {
                    y = word.value();
                }
            }

            // Example: "G0 X10" includes (10, 0), then "G1 Y5" includes (10, 5).
            if (x != null || y != null) {
                currentX = x != null ? x : currentX;
                currentY = y != null ? y : currentY;
                analysis.getBounds().include(currentX, currentY);
            }
        }

        // Comment bounds are merged after the scan, so they widen the motion box but never replace
        // it.
        if (hasCommentBounds) {
            analysis.getBounds().include(commentBounds);
        }

        if (!analysis.getBounds().isValid()) {
            analysis.getErrors().add(new BatchGcodeIssue(
                    fileId,
                    "NO_BOUNDS",
                    "Unable to determine XY bounds for batch G-code file."
            ));
        }

        // The check uses toolpath motion, not the executable row count, so a file with only setup
        // commands still fails.
        if (!hasToolpathMotion) {
            analysis.getErrors().add(new BatchGcodeIssue(
                    fileId,
                    "NO_EXECUTABLE_GCODE",
                    "No executable G-code commands found in batch file."
            ));
        }

        return analysis;
    }
}
