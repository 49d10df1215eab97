/*
 * Writes several analyzed batch files into one temporary G-code program in the order the merge
 * items give. A fixed header sets millimetres, absolute mode, XY plane and feed per minute. Then
 * each item gets a begin comment, then M5 and a safe Z move, then its lines rewritten by
 * GcodeLineTransformer with the item's offsets, then safe Z, M5 and an end comment. The program
 * ends with M5, M2 and a bounds comment. Along the way it adds up the shifted bounds of every item
 * and counts executable rows in the output.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.driver.websocket.model.batch.BatchBounds;
import com.lanverio.driver.websocket.model.batch.BatchGcodeFile;
import com.lanverio.driver.websocket.model.batch.BatchGcodeIssue;
import com.lanverio.driver.websocket.model.batch.BatchGcodeProject;
import com.lanverio.driver.websocket.model.batch.BatchMergeItem;
import com.lanverio.driver.websocket.model.batch.BatchMergeMode;
import com.lanverio.driver.websocket.model.batch.BatchMergeResult;
import com.lanverio.driver.websocket.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class BatchGcodeMerger {

    public BatchMergeResult merge(
            BatchGcodeProject project,
            BatchMergeMode mode,
            List<BatchMergeItem> orderedItems,
            double safeZMillimeters,
            List<BatchGcodeIssue> warnings
    ) throws IOException {
        // Items are sorted by their order value; the stream sort is stable, so items with equal
        // order keep their list order.
        List<BatchMergeItem> sortedItems = orderedItems.stream()
                .sorted(Comparator.comparingInt(BatchMergeItem::getOrder))
                .toList();

        BatchBounds totalBounds = new BatchBounds();
        int executableRows = 0;

        File mergedFile = FileUtils.createTempFile("batch-gcode-merged-", ".gcode");
        // When the mode applies no offsets, every item is written at 0,0 and its lines are passed
        // through unshifted.
        boolean applyOffset = mode.appliesOffsets();

        try (BufferedWriter writer = Files.newBufferedWriter(mergedFile.toPath(), StandardCharsets.UTF_8)) {
            writer.write("; driver generated batch merged G-code");
            writer.newLine();
            writer.write("; batchId: " + project.getBatchId());
            writer.newLine();
            writer.write("; mode: " + mode.name());
            writer.newLine();
            writer.write("G21");
            writer.newLine();
            writer.write("G90");
            writer.newLine();
            writer.write("G17");
            writer.newLine();
            writer.write("G94");
            writer.newLine();
            writer.newLine();

            for (BatchMergeItem item : sortedItems) {
                BatchGcodeFile file = project.getFile(item.getFileId());
                double useOffsetX = applyOffset ? item.resolvedOffsetX() : 0.0;
                double useOffsetY = applyOffset ? item.resolvedOffsetY() : 0.0;
                // The total bounds come from each file's stored local bounds shifted by the
                // offset, not from the rewritten lines.
                BatchBounds worldBounds = file.getBoundsLocal().offset(useOffsetX, useOffsetY);
                totalBounds.include(worldBounds);

                writer.write(String.format(Locale.US, "; BEGIN ITEM %s file=%s mode=%s offsetX=%.6f offsetY=%.6f",
                        sanitizeCommentValue(item.getFileId()),
                        sanitizeCommentValue(file.getFileName()),
                        mode.name(),
                        useOffsetX,
                        useOffsetY));
                writer.newLine();
                // Each item is entered with M5 and a safe-height rapid move, so travel to the next
                // file's first point happens lifted and with the output off.
                writer.write("M5");
                writer.newLine();
                writer.write(formatSafeZ(safeZMillimeters));
                writer.newLine();

                List<String> lines = Files.readAllLines(file.getFile().toPath(), StandardCharsets.UTF_8);
                for (String line : lines) {
                    String transformed = GcodeLineTransformer.transformLine(line, useOffsetX, useOffsetY, applyOffset);
                    // Null or blank results from the transformer are dropped, so they add neither
                    // a line nor an executable row.
                    if (transformed == null || transformed.isBlank()) {
                        continue;
                    }
                    writer.write(transformed);
                    writer.newLine();
                    // Rows are counted on the rewritten text, so the total matches what is
                    // written.
                    if (GcodeLineTransformer.isExecutable(GcodeLineTransformer.words(transformed))) {
                        executableRows++;
                    }
                }

                writer.write(formatSafeZ(safeZMillimeters));
                writer.newLine();
                writer.write("M5");
                writer.newLine();
                writer.write("; END ITEM " + sanitizeCommentValue(item.getFileId()));
                writer.newLine();
                writer.newLine();
            }

            writer.write("M5");
            writer.newLine();
            writer.write("M2");
            writer.newLine();
            writer.write(String.format(Locale.US, "; Bounds: %.6f %.6f %.6f %.6f",
                    totalBounds.getMinX(),
                    totalBounds.getMinY(),
                    totalBounds.getMaxX(),
                    totalBounds.getMaxY()));
            writer.newLine();
        }

        // The warnings are copied into a new list, so later changes to the caller's list do not
        // reach the result.
        return new BatchMergeResult(mergedFile, totalBounds, executableRows, new ArrayList<>(warnings));
    }

    private String formatSafeZ(double safeZMillimeters) {
        // Locale.US keeps a dot as the decimal separator whatever the default locale is; 5.0
        // becomes "G0 Z5.000000".
        return String.format(Locale.US, "G0 Z%.6f", safeZMillimeters);
    }

    private String sanitizeCommentValue(String value) {
        if (value == null) {
            return "";
        }
        // Carriage returns and line feeds are turned into spaces so that an id or file name cannot
        // end the comment and start a line the machine would run.
        return value.replace('\r', ' ').replace('\n', ' ').trim();
    }
}
