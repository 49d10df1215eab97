/*
 * Uploads G-code files as kind 6 binary frames into named batches and merges them, either keeping
 * their coordinates or placing them on a board. It checks the per-file analysis, the merge
 * results, warnings and errors, and the merged file the server hands back. upload sends one file
 * and returns the data of the reply that names its fileId. The merge requests must come after the
 * uploads of their batch, and getMergedGcode only returns a file after a successful merge of that
 * same batch. The last merge test then carves the merged file over the serial link and compares
 * its lines with what the controller received.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.support.DriverServer;
import com.lanverio.support.GrblSim;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The batch jobs as a client runs them: kind 6 uploads, mergeGcodeBatch, getMergedGcode, the
 * batch errors, and carving the merged file over the serial link.
 */
class BatchGcodeServiceTest {

    /**
     * A 20 × 10 rectangle with its corner at the origin; its comment line and blank line are not
     * counted as rows.
     */
    static final String SQUARE = "; square\nG21\nG90\nG0 Z5\nG0 X0 Y0\nM3 S1000\n\nG1 Z-1 F300\nG1 X20 Y0 F800\n"
            + "G1 X20 Y10\nG1 X0 Y10\nG1 X0 Y0\nG0 Z5\nM5\nM2\n";
    /**
     * A triangle spanning X −5 to 5 and Y −5 to 3, so its local bounds start below zero.
     */
    static final String TRIANGLE = "(triangle)\nG90 G21\nG0 Z3\nG0 X-5 Y-5\nM3 S1200\nG1 Z-0.5 F200\n"
            + "G1 X5 Y-5 F600\nG1 X0 Y3\nG1 X-5 Y-5\nG0 Z3\nM30\n";
    static final String REFUSED = "G21\nG91\nG0 X5 Y5\nG2 X10 Y0 I5 J0\nM8\nG2 X1 Y1 I1 J0\n";

    /**
     * The header names the batch, the file and a file name built from the file id. The reply is
     * matched by data.fileId rather than by code, so replies meant for other files are skipped.
     */
    static JsonNode upload(WsClient client, String batchId, String fileId, String gcode) throws Exception {
        String header = "{\"batchId\":\"" + batchId + "\",\"fileId\":\"" + fileId + "\",\"fileName\":\"" + fileId + ".nc\"}";
        client.sendBinary(WsClient.frame(6, header, gcode.getBytes(StandardCharsets.UTF_8)));
        return client.awaitJson(node -> fileId.equals(node.path("data").path("fileId").asText()), 10000, fileId).path("data");
    }

    /**
     * Collects the code field from every issue object, in document order, so a repeated code
     * appears once per issue.
     */
    static List<String> codes(JsonNode issues) {
        return issues.findValuesAsText("code");
    }

    @Test
    void uploadReportsRowsBoundsAndRefusedWords() throws Exception {
        try (WsClient client = WsClient.session(DriverServer.port(), "b-upload", 1)) {
            JsonNode square = upload(client, "up", "square", SQUARE);
            assertEquals(11, square.path("rows").asInt());
            // The square's local bounds are compared as exact JSON text, so both field order and
            // number format matter.
            assertEquals("{\"minX\":0.0,\"minY\":0.0,\"maxX\":20.0,\"maxY\":10.0,\"valid\":true}", square.path("boundsLocal").toString());
            assertEquals(0, square.path("errors").size());
            JsonNode triangle = upload(client, "up", "triangle", TRIANGLE);
            assertEquals(-5.0, triangle.path("boundsLocal").path("minY").asDouble());
            JsonNode refused = upload(client, "up", "refused", REFUSED);
            List<String> messages = refused.path("errors").findValuesAsText("message");
            assertEquals(List.of("Line 2: G91", "Line 4: G2/G3", "Line 5: M8"),
                    messages.stream().map(m -> m.substring(0, m.indexOf(' ', 8))).toList());

            // A kind 6 frame whose header has chunk fields instead of a fileId is answered with a
            // batch error.
            client.sendBinary(WsClient.frame(6, "{\"batchId\":\"up\",\"chunkIndex\":0,\"totalChunks\":2}", SQUARE.getBytes()));
            assertEquals("GCODE_BATCH_ERROR", client.await("23530001").path("type").asText());
        }
    }

    @Test
    void mergesInBothModesAndSendsTheMergedFile() throws Exception {
        try (WsClient client = WsClient.session(DriverServer.port(), "b-merge", 1)) {
            upload(client, "m", "square", SQUARE);
            upload(client, "m", "triangle", TRIANGLE);

            // Keeping the original coordinates leaves the triangle at minX −5, and it overlaps the
            // square, which is reported as a warning only.
            client.send("{\"action\":\"mergeGcodeBatch\",\"batchId\":\"m\",\"mode\":\"KEEP_ORIGINAL_COORDS\",\"safeZ\":6,"
                    + "\"items\":[{\"fileId\":\"square\",\"order\":1},{\"fileId\":\"triangle\",\"order\":2}]}");
            JsonNode kept = client.await("23500003").path("data");
            assertEquals("BATCH_MERGED_GCODE", kept.path("fileKind").asText());
            assertEquals(18, kept.path("rows").asInt());
            assertEquals(-5.0, kept.path("bounds").path("minX").asDouble());
            assertEquals(List.of("ITEMS_OVERLAP"), codes(kept.path("warnings")));

            // Here the request fields sit inside a data object and the spacing inside layout; the
            // merge and carve tests below send the spacing at the top level instead.
            client.send("{\"action\":\"mergeGcodeBatch\",\"data\":{\"batchId\":\"m\",\"mode\":\"APPLY_CLIENT_OFFSET\","
                    + "\"board\":{\"width\":40,\"height\":40},\"layout\":{\"offsetX\":5,\"offsetY\":5}}}");
            JsonNode applied = client.await("23500003").path("data");
            // A placement holds the shift applied to a file, not its position. The triangle is
            // placed 5 to the right of the square's 20 mm width, at x 25, so its shift is 25 −
            // (−5) = 30; its bottom edge goes to y 0, so its Y shift is 0 − (−5) = 5. Its right
            // edge is then 5 + 30 = 35, the merged maxX.
            assertEquals(30.0, applied.path("placements").get(1).path("offsetX").asDouble());
            assertEquals(5.0, applied.path("placements").get(1).path("offsetY").asDouble());
            assertEquals(35.0, applied.path("bounds").path("maxX").asDouble());
            assertEquals(0, applied.path("warnings").size());

            client.send("{\"action\":\"getMergedGcode\",\"batchId\":\"m\"}");
            // The binary reply has a three-byte prefix: the values 1 at offsets 0 and 2 and the
            // batch id m at offset 1, followed by the G-code from offset 3.
            byte[] frame = client.awaitBinary(10000);
            assertEquals(1, frame[0]);
            assertEquals("m", new String(frame, 1, 1, StandardCharsets.UTF_8));
            assertEquals(1, frame[2]);
            String gcode = new String(frame, 3, frame.length - 3, StandardCharsets.UTF_8);
            assertTrue(gcode.contains("mode: APPLY_CLIENT_OFFSET"), gcode);
            // The triangle line G1 X5 Y-5 comes out shifted by 30 and 5 to X35 Y0.
            assertTrue(gcode.contains("\nG1 X35.000000 Y0.000000 F600\n"), gcode);
            assertTrue(gcode.endsWith("M2\n; Bounds: 0.000000 0.000000 35.000000 10.000000\n"), gcode);

            // An upload to another batch does not make this batch's merged file that batch's.
            upload(client, "m2", "square", SQUARE);
            client.send("{\"action\":\"getMergedGcode\",\"batchId\":\"m2\"}");
            client.await("23530001");
        }
    }

    @Test
    void refusesUnknownBatchesRefusedFilesAndMissingMerges() throws Exception {
        try (WsClient client = WsClient.session(DriverServer.port(), "b-errors", 1)) {
            upload(client, "e", "square", SQUARE);
            upload(client, "e", "refused", REFUSED);
            // Batch e has a refused file and has never been merged, so asking for its merged file
            // is an error.
            client.send("{\"action\":\"getMergedGcode\",\"batchId\":\"e\"}");
            client.await("23530001");

            client.send("{\"action\":\"mergeGcodeBatch\",\"batchId\":\"nope\"}");
            assertEquals(List.of("BATCH_NOT_FOUND"), codes(client.await("23530002").path("data").path("errors")));

            client.send("{\"action\":\"mergeGcodeBatch\",\"batchId\":\"e\",\"mode\":\"KEEP_ORIGINAL_COORDS\"}");
            JsonNode refused = client.await("23530002").path("data");
            // Refused words stop a kept-coordinates merge, with one error per refused line of the
            // file, the first tagged with its fileId.
            assertEquals(List.of("UNSUPPORTED_GCODE", "UNSUPPORTED_GCODE", "UNSUPPORTED_GCODE"), codes(refused.path("errors")));
            assertEquals("refused", refused.path("errors").get(0).path("fileId").asText());

            client.send("{\"action\":\"mergeGcodeBatch\",\"batchId\":\"e\",\"items\":[{\"fileId\":\"gone\"}]}");
            assertEquals(List.of("FILE_NOT_FOUND"), codes(client.await("23530002").path("data").path("errors")));
        }
    }

    @Test
    void carvesTheMergedFileOverTheSerialLink() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = WsClient.session(DriverServer.port(), "b-carve", 1)) {
            client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
            client.await("21000005");
            upload(client, "c", "square", SQUARE);
            upload(client, "c", "triangle", TRIANGLE);
            client.send("{\"action\":\"mergeGcodeBatch\",\"batchId\":\"c\",\"mode\":\"APPLY_CLIENT_OFFSET\","
                    + "\"board\":{\"width\":40,\"height\":40},\"offsetX\":5,\"offsetY\":5}");
            String merged = client.await("23500003").path("data").path("fileName").asText();

            // fileType batch carves the last merged file, whose name must match the merge reply.
            client.send("{\"action\":\"carve\",\"fileType\":\"batch\"}");
            JsonNode carve = client.await("23300001").path("data");
            assertEquals(merged, carve.path("fileName").asText());
            assertEquals("batch", carve.path("requestedFileType").asText());
            client.await("23300007", 30000);
            // The carve reports 32 rows, the same count the test gets by reading the merged file
            // from the temporary directory and dropping blank and comment lines.
            assertEquals(32, client.await("23340001").path("data").path("total").asInt());
            List<String> lines = Files.readAllLines(Path.of(System.getProperty("java.io.tmpdir"), merged)).stream()
                    .filter(line -> !line.isBlank() && !line.startsWith(";")).toList();
            assertEquals(32, lines.size());
            assertTrue(lines.contains("G1 X35.000000 Y0.000000 F600"));
            // indexOfSubList requires these 32 lines to reach the controller consecutively and in
            // file order.
            assertTrue(Collections.indexOfSubList(sim.received(), lines) >= 0, sim.received().toString());
            client.send("{\"action\":\"disconnect\"}");
            client.await("22050002");
        }
    }

    /**
     * Every call targets the batch lay; the caller supplies the remaining fields as a JSON
     * fragment and the reply code it expects.
     */
    static JsonNode merge(WsClient client, String request, String code) throws Exception {
        client.send("{\"action\":\"mergeGcodeBatch\",\"batchId\":\"lay\"," + request + "}");
        return client.await(code).path("data");
    }

    @Test
    void layoutFillsRowsOnTheBoardAndRefusesWhatDoesNotFit() throws Exception {
        try (WsClient client = WsClient.session(DriverServer.port(), "b-layout", 1)) {
            for (String id : List.of("s1", "s2", "s3")) {
                upload(client, "lay", id, SQUARE);
            }
            String apply = "\"mode\":\"APPLY_CLIENT_OFFSET\",";
            // 20 x 10 items, 5 apart, on a 50 wide board: two in the first row, the third wraps.
            JsonNode rows = merge(client, apply + "\"board\":{\"width\":50,\"height\":30},\"offsetX\":5,\"offsetY\":5", "23500003");
            assertEquals("[[0.0,0.0],[25.0,0.0],[0.0,15.0]]", placements(rows));
            assertEquals("{\"minX\":0.0,\"minY\":0.0,\"maxX\":45.0,\"maxY\":25.0,\"valid\":true}", rows.path("bounds").toString());

            // APPLY_CLIENT_OFFSET without a board is refused.
            assertEquals(List.of("BOARD_REQUIRED"), codes(merge(client, apply + "\"safeZ\":5", "23530002").path("errors")));
            // A negative spacing is refused before any placement is tried.
            assertEquals(List.of("INVALID_LAYOUT_SPACING"), codes(merge(client, apply
                    + "\"board\":{\"width\":50,\"height\":30},\"layout\":{\"offsetX\":-1}", "23530002").path("errors")));
            // A 15 wide board cannot hold a 20 wide square, and each of the three files gets its
            // own error.
            assertEquals(List.of("ITEM_TOO_WIDE", "ITEM_TOO_WIDE", "ITEM_TOO_WIDE"), codes(merge(client, apply
                    + "\"board\":{\"width\":15,\"height\":100}", "23530002").path("errors")));
            // The third item wraps to y = 15 and would end at 25, past the 20 high board.
            JsonNode noSpace = merge(client, apply + "\"board\":{\"width\":50,\"height\":20},\"offsetX\":5,\"offsetY\":5", "23530002");
            assertEquals(List.of("LAYOUT_NO_SPACE"), codes(noSpace.path("errors")));
            assertEquals("s3", noSpace.path("errors").get(0).path("fileId").asText());

            // Kept coordinates: the three squares overlap and exceed a 10 x 10 board; both are warnings only.
            JsonNode kept = merge(client, "\"boardWidth\":10,\"boardHeight\":10", "23500003");
            assertEquals(List.of("ITEMS_OVERLAP", "ITEMS_OVERLAP", "ITEMS_OVERLAP", "OUT_OF_BOARD_BOUNDS"), codes(kept.path("warnings")));
            // A negative safe Z, the same file listed twice and the same order used twice give
            // three errors, reported together in this order.
            assertEquals(List.of("INVALID_SAFE_Z", "DUPLICATE_FILE", "DUPLICATE_ORDER"), codes(merge(client,
                    "\"safeZ\":-1,\"items\":[{\"fileId\":\"s1\",\"order\":1},{\"fileId\":\"s1\",\"order\":1}]", "23530002").path("errors")));
        }
    }

    /**
     * Renders each placement's offsetX and offsetY as [x,y] pairs inside one bracket; a comma goes
     * before every pair except the first.
     */
    static String placements(JsonNode data) {
        StringBuilder out = new StringBuilder("[");
        for (JsonNode placement : data.path("placements")) {
            out.append(out.length() > 1 ? "," : "").append("[").append(placement.path("offsetX").asDouble())
                    .append(",").append(placement.path("offsetY").asDouble()).append("]");
        }
        return out.append("]").toString();
    }
}
