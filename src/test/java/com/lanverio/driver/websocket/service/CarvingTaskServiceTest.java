/*
 * Runs G-code files through the server to the simulated GRBL controller on a pseudo-terminal and
 * checks uploads, carving progress, framing, pause, resume and cancel, and checkpoints. Each test
 * connects one user session with connected and uploads with upload before carving. The two long
 * tests slow the controller with --speed 3 so that a carve is still running when pause, cancel or
 * saveCheckpoint arrive. After a carve ends, jobLog reads the job-log file written under
 * DriverServer.backendStore() to check the recorded size, line count and status.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.support.DriverServer;
import com.lanverio.support.GrblSim;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Carving a G-code file over the serial link, through the server and the GRBL stand-in.
 */
class CarvingTaskServiceTest {
    /**
     * The type string the server puts on a restoreCheckpointCoordinates reply; it comes with two
     * different codes in the checkpoint test.
     */
    private static final String RESTORE_COORDINATES = "DEVICE_CONTROL_RESTORE_CHECKPOINT_COORDINATES";
    /**
     * Eleven commands and a closing "; Bounds" line that the frame test traces, from 0 0 to 40 30.
     */
    private static final String RECT = "G21\nG90\nG0 Z5\nG0 X0 Y0\nG1 Z-1 F300\nG1 X40 F800\nG1 Y30\nG1 X0\nG1 Y0\nG0 Z5\nM5\n; Bounds: 0 0 40 30\n";

    /** A 120-segment spiral that takes a few seconds on the stand-in. */
    private static String spiral() {
        // Five setup lines, 120 moves and three closing lines give 128 lines. The radius grows by
        // 0.15 with each step, so no two moves share coordinates and each row can be found by its
        // text. Locale.US keeps the decimal point whatever the default locale is.
        List<String> lines = new ArrayList<>(List.of("G21", "G90", "G0 Z5", "G0 X20 Y20", "G1 Z-1 F300"));
        for (int i = 1; i <= 120; i++) {
            double a = i * 0.3;
            double r = 2 + i * 0.15;
            lines.add(String.format(Locale.US, "G1 X%.3f Y%.3f F1500", 20 + r * Math.cos(a), 20 + r * Math.sin(a)));
        }
        lines.addAll(List.of("G0 Z5", "M5", "; Bounds: 0 0 40 40"));
        return String.join("\n", lines) + "\n";
    }

    /**
     * The returned client is already signed in and connected to the controller, and the caller
     * owns it and must close it.
     */
    private static WsClient connected(GrblSim sim, String userId) throws Exception {
        WsClient client = WsClient.session(DriverServer.port(), userId, 1);
        client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
        client.await("21000005");
        return client;
    }

    /**
     * Sends the G-code as a binary frame of the given kind with no header and returns the stored
     * file name from the upload reply.
     */
    private static String upload(WsClient client, int kind, String gcode) throws InterruptedException {
        client.sendBinary(WsClient.frame(kind, null, gcode.getBytes(StandardCharsets.UTF_8)));
        return client.await("23000001").path("data").path("fileName").asText();
    }

    private static void disconnect(WsClient client) throws InterruptedException {
        client.send("{\"action\":\"disconnect\"}");
        client.await("22050002");
    }

    /** The job log that reached the backend stand-in for this file. */
    private static JsonNode jobLog(String name) throws Exception {
        // The log gets one JSON object per line and may appear only after the carve ends, so it is
        // reread up to 50 times at 100 ms, about five seconds in all, before the test fails.
        Path log = DriverServer.backendStore().resolve("job-log.jsonl");
        for (int i = 0; i < 50; i++) {
            for (String line : Files.exists(log) ? Files.readAllLines(log) : List.<String>of()) {
                JsonNode entry = new ObjectMapper().readTree(line);
                if (name.equals(entry.path("filename").asText())) {
                    return entry;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No job log for " + name);
    }

    @Test
    void uploadedFileCarvesToTheEndAndIsLogged() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = connected(sim, "51")) {
            // Kinds 7 and 8 are stored as roughing and finishing files, and kind 1, sent last, is
            // the file the default carve runs.
            client.sendBinary(WsClient.frame(7, null, RECT.getBytes(StandardCharsets.UTF_8)));
            assertEquals("roughing", client.await("23000001").path("data").path("fileType").asText());
            client.sendBinary(WsClient.frame(8, null, RECT.getBytes(StandardCharsets.UTF_8)));
            assertEquals("finishing", client.await("23000001").path("data").path("fileType").asText());
            // The leading CRLF checks that outer line breaks do not change what is carved or
            // logged.
            String name = upload(client, 1, "\r\n" + RECT);

            client.send("{\"action\":\"carve\",\"fileType\":\"default\"}");
            assertEquals(name, client.await("23300001").path("data").path("fileName").asText());
            assertEquals("RUNNING", client.await("22050006").path("data").path("state").asText());
            JsonNode last = client.awaitJson(node -> "23340001".equals(node.path("code").asText())
                    && node.path("data").path("progress").asDouble() == 100.0, 20000, "final progress").path("data");
            assertEquals(11, last.path("total").asInt());
            assertEquals(11, last.path("sent").asInt());
            JsonNode done = client.await("23300007").path("data");
            assertTrue(done.path("success").asBoolean());
            assertEquals("gcode", done.path("fileType").asText());
            assertTrue(sim.received().containsAll(List.of("G1 X40 F800", "G1 Y30", "M5")));
            disconnect(client);
            // The server stores an upload without its outer line breaks.
            assertEquals(RECT.trim().length(), jobLog(name).path("fileSize").asLong());
        }
    }

    @Test
    void frameTracesTheBoundsAndRefusesAFileWithoutThem() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = connected(sim, "52")) {
            upload(client, 1, RECT);
            client.send("{\"action\":\"frame\"}");
            client.await("23300004");
            // The frame trace ends with an M2 completion, and by then the controller must have
            // seen rapid moves to all four corners of the 40 × 30 bounds.
            client.awaitJson(node -> "22000002".equals(node.path("code").asText())
                    && "M2".equals(node.path("data").path("command").path("commandString").asText()), 10000, "frame end");
            assertTrue(sim.received().containsAll(List.of("G0 X40.0 Y0.0", "G0 X40.0 Y30.0", "G0 X0.0 Y30.0", "G0 X0.0 Y0.0")));

            // This upload has no "; Bounds" line, and the frame request now gets a different reply
            // code.
            upload(client, 1, "G21\nG90\nG1 X5 Y5 F500\n");
            client.send("{\"action\":\"frame\"}");
            client.await("23310003");
            disconnect(client);
        }
    }

    @Test
    void pauseResumeAndCancelUntilTheMachineIsIdle() throws Exception {
        try (GrblSim sim = GrblSim.start("--speed", "3"); WsClient client = connected(sim, "53")) {
            String name = upload(client, 1, spiral());
            client.send("{\"action\":\"carve\"}");
            // The first progress report counts 127 rows of the spiral's 128 lines. Progress is
            // sent/total as a percentage rounded to one decimal place: 20 of 127 gives
            // round(157.48) = 157, which is 15.7.
            JsonNode progress = client.await("23340001").path("data");
            int total = progress.path("total").asInt();
            int sent = progress.path("sent").asInt();
            assertEquals(127, total);
            assertEquals(total - sent, progress.path("remaining").asInt());
            assertEquals(Math.round(sent * 1000.0 / total) / 10.0, progress.path("progress").asDouble());
            client.send("{\"action\":\"pause\"}");
            client.await("23300002");
            assertEquals("PAUSED", client.await("22050007").path("data").path("state").asText());
            client.send("{\"action\":\"resume\"}");
            client.await("23300003");
            // The cancel reply's cancelId must reappear on the message that marks the cancel as
            // completed.
            client.send("{\"action\":\"cancel\"}");
            String cancelId = client.await("23300005").path("data").path("cancelId").asText();
            JsonNode completed = client.await("23300006").path("data");
            assertEquals(cancelId, completed.path("cancelId").asText());
            assertEquals("completed", completed.path("phase").asText());
            // A second cancel, with nothing left running, gets a different reply code.
            client.send("{\"action\":\"cancel\"}");
            client.await("23320002");
            // Pause, resume and cancel reach the controller as feed hold, cycle start and soft
            // reset markers.
            assertTrue(sim.awaitReceived(List.of("[feed hold]", "[cycle start]", "[soft reset]"), 5000));
            JsonNode logged = jobLog(name);
            // The cancelled job is logged with status 0, its trimmed file size and all 128 lines
            // of the file.
            assertEquals(0, logged.path("status").asInt());
            assertEquals(spiral().trim().length(), logged.path("fileSize").asLong());
            assertEquals(128, logged.path("totalLine").asLong());
            disconnect(client);
        }
    }

    @Test
    void checkpointIsSavedRecoveredAndTheCarveResumesAfterIt() throws Exception {
        try (GrblSim sim = GrblSim.start("--speed", "3"); WsClient client = connected(sim, "54")) {
            String spiral = spiral();
            upload(client, 1, spiral);
            client.send("{\"action\":\"carve\"}");
            // Waiting for 20 sent rows gives the checkpoint a point partway through the spiral.
            client.awaitJson(node -> "23340001".equals(node.path("code").asText())
                    && node.path("data").path("sent").asInt() >= 20, 20000, "20 rows done");
            client.send("{\"action\":\"saveCheckpoint\",\"safeMachineZ\":0,\"approachFeed\":300}");
            client.await("23340002");
            JsonNode saved = client.await("23300010").path("data");
            int resumeLine = saved.path("resumeLine").asInt();
            // resumeLine is the line after the last completed one.
            assertEquals(saved.path("completedLine").asInt() + 1, resumeLine);

            client.send("{\"action\":\"checkCheckpoint\"}");
            assertTrue(client.await("23300008").path("data").path("hasCheckpoint").asBoolean());
            // A channel without a user session may not move the machine to the checkpoint.
            try (WsClient stranger = WsClient.open(DriverServer.port())) {
                stranger.send("{\"type\":\"auth\",\"token\":\"t\"}");
                stranger.await("20000001");
                int sentBefore = sim.received().size();
                stranger.send("{\"action\":\"restoreCheckpointCoordinates\"}");
                assertEquals(RESTORE_COORDINATES, stranger.await("21010001").path("type").asText());
                assertEquals(sentBefore, sim.received().size());
            }
            // All four confirmations are sent as true, and the recovery reply must report the
            // resumeLine that was saved.
            client.send("{\"action\":\"recoverCheckpoint\",\"homedConfirmed\":true,\"toolUnchanged\":true,"
                    + "\"workCoordTrusted\":true,\"entryClear\":true}");
            assertEquals(resumeLine, client.await("23300009").path("data").path("resumeLine").asInt());
            int before = sim.received().size();
            client.send("{\"action\":\"carve\"}");
            client.await("23300007", 60000);
            List<String> resumed = sim.received().subList(before, sim.received().size());
            // resumeLine counts from 1, so index resumeLine − 1 is that row; index resumeLine − 3
            // is the row before the completed one and must not be sent again.
            String firstResumedRow = spiral.split("\n")[resumeLine - 1];
            assertTrue(resumed.contains(firstResumedRow), firstResumedRow + " in " + resumed);
            assertTrue(!resumed.contains(spiral.split("\n")[resumeLine - 3]), "rows before the checkpoint are not sent again");
            client.send("{\"action\":\"clearCheckpoint\"}");
            client.await("23300011");
            // After clearCheckpoint the same request gets a different reply code carrying the same
            // type.
            client.send("{\"action\":\"restoreCheckpointCoordinates\"}");
            assertEquals(RESTORE_COORDINATES, client.await("23330007").path("type").asText());
            disconnect(client);
        }
    }
}
