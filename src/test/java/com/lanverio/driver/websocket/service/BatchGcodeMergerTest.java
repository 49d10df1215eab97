/*
 * Tests BatchGcodeMerger directly, without the server. The project helper writes each G-code text
 * to a temp file and analyzes it into a BatchGcodeProject. merge then joins a list of
 * BatchMergeItem under a safe Z height, and code reads the merged file back for line-by-line
 * comparison. The first test covers offset mode and the second covers kept coordinates.
 */
package com.lanverio.driver.websocket.service;

import com.lanverio.driver.websocket.model.batch.BatchGcodeFile;
import com.lanverio.driver.websocket.model.batch.BatchGcodeProject;
import com.lanverio.driver.websocket.model.batch.BatchMergeItem;
import com.lanverio.driver.websocket.model.batch.BatchMergeMode;
import com.lanverio.driver.websocket.model.batch.BatchMergeResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * What the merger writes: each item between safe-Z lifts with the spindle off, its X and Y
 * shifted by its offset, and the bounds of the whole.
 */
class BatchGcodeMergerTest {

    @TempDir
    Path dir;

    /**
     * Arguments come in id and G-code pairs, and each pair becomes id.nc in the temp dir, analyzed
     * under the same id. An odd count throws ArrayIndexOutOfBoundsException when the last id's
     * text is read.
     */
    private BatchGcodeProject project(String... idsAndGcode) throws Exception {
        BatchGcodeProject project = new BatchGcodeProject("p");
        for (int i = 0; i < idsAndGcode.length; i += 2) {
            Path file = Files.writeString(dir.resolve(idsAndGcode[i] + ".nc"), idsAndGcode[i + 1]);
            project.putFile(new BatchGcodeFile(idsAndGcode[i], idsAndGcode[i] + ".nc", file.toFile(),
                    new BatchGcodeAnalyzer().analyze(file.toFile(), idsAndGcode[i])));
        }
        return project;
    }

    /**
     * Drops blank lines and the "; driver" and "; batchId" header lines, so the expected lists
     * hold only the lines the assertions cover.
     */
    private static List<String> code(BatchMergeResult result) throws Exception {
        return Files.readAllLines(result.getMergedFile().toPath()).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("; driver") && !line.startsWith("; batchId")).toList();
    }

    @Test
    void offsetsEveryXyWordAndLiftsBetweenItems() throws Exception {
        BatchGcodeProject project = project(
                "a", "G21 G90\nG0 Z2\nG0 X1 Y2 (start)\nG1 Z-1 F100\nG1 x 3 ; lower case\nM2\n",
                "b", "%\nG0 Y-4\nG1 X-2 Y0 Z-0.5 F50\nM30\n");
        // b is listed first but has order 2, and the output puts a first, so the merge follows the
        // order field rather than list position. b's null Y offset is written as 0.000000.
        List<BatchMergeItem> items = List.of(new BatchMergeItem("b", 2, 100.0, null), new BatchMergeItem("a", 1, 10.0, 20.0));
        BatchMergeResult result = new BatchGcodeMerger().merge(project, BatchMergeMode.APPLY_CLIENT_OFFSET, items, 7.5, new ArrayList<>());

        // Trace of a: its G21 G90 line, the (start) and "; lower case" comments and its M2 are
        // gone, and Z and F words stay as written. Each X or Y word is rewritten with six decimals
        // after adding the offset, so x 3 becomes X13.000000 and X1 Y2 becomes X11.000000
        // Y22.000000. In b the % and M30 lines go, and Y-4 is reformatted even though its offset
        // is zero.
        assertEquals(List.of("; mode: APPLY_CLIENT_OFFSET", "G21", "G90", "G17", "G94",
                "; BEGIN ITEM a file=a.nc mode=APPLY_CLIENT_OFFSET offsetX=10.000000 offsetY=20.000000",
                "M5", "G0 Z7.500000",
                "G0 Z2", "G0 X11.000000 Y22.000000", "G1 Z-1 F100", "G1 X13.000000",
                "G0 Z7.500000", "M5", "; END ITEM a",
                "; BEGIN ITEM b file=b.nc mode=APPLY_CLIENT_OFFSET offsetX=100.000000 offsetY=0.000000",
                "M5", "G0 Z7.500000",
                "G0 Y-4.000000", "G1 X98.000000 Y0.000000 Z-0.5 F50",
                "G0 Z7.500000", "M5", "; END ITEM b",
                "M5", "M2", "; Bounds: 11.000000 -4.000000 100.000000 22.000000"), code(result));
        // The six rows are the item lines copied, four from a and two from b; headers, lifts and
        // M5 lines are not counted.
        assertEquals(6, result.getRows());
        assertEquals(11.0, result.getBounds().getMinX());
        assertEquals(-4.0, result.getBounds().getMinY());
        // Max X is 100 while b's only X word lands at 98, so b's position at local X 0 before that
        // word, shifted by 100, counts toward the bounds.
        assertEquals(100.0, result.getBounds().getMaxX());
        assertEquals(22.0, result.getBounds().getMaxY());
        // The analysis' local bounds are shared with the file and stay unshifted.
        assertEquals(1.0, project.getFile("a").getBoundsLocal().getMinX());
    }

    @Test
    void keepOriginalCoordsCopiesTheMovesAsWritten() throws Exception {
        BatchGcodeProject project = project("a", "G0 X1 Y2\nG1 X3 Y4 F100\n", "b", "G0 X-1 Y0\n");
        List<BatchMergeItem> items = List.of(new BatchMergeItem("a", 1, 50.0, 50.0), new BatchMergeItem("b", 2, null, null));
        BatchMergeResult result = new BatchGcodeMerger().merge(project, BatchMergeMode.KEEP_ORIGINAL_COORDS, items, 5, new ArrayList<>());

        List<String> lines = code(result);
        // In this mode the lines keep their written form with no six-decimal rewrite, and a's 50,
        // 50 offset is ignored. Index 8 comes after the mode line, four header lines, BEGIN, M5
        // and the safe-Z lift.
        assertEquals(List.of("G0 X1 Y2", "G1 X3 Y4 F100"), lines.subList(8, 10));
        // Index 16 is b's first line, after a's closing lift, M5 and END and b's BEGIN, M5 and
        // lift.
        assertEquals("G0 X-1 Y0", lines.get(16));
        // The bounds are the unshifted extremes of both files: -1 and 0 from b, 3 and 4 from a.
        assertEquals("; Bounds: -1.000000 0.000000 3.000000 4.000000", lines.get(lines.size() - 1));
    }
}
