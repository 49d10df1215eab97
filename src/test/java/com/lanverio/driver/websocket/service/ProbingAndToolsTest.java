/*
 * Drives probing, tool setting, tool install and removal, and the automatic tool change through
 * the driver server against a GRBL simulator. It then reads the lines the simulator received to
 * check the exact commands sent. connected waits for both 21000005 and 22050003 before returning
 * the session. Each test ends with disconnect, inside try-with-resources that closes the client
 * and the simulator. awaitIdle is called between actions that move the machine so each starts from
 * rest.
 */
package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.support.DriverServer;
import com.lanverio.support.GrblSim;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Probing, tool setting and tool changes over the serial link; the stand-in's probe surface is at
 * machine Z -30.
 */
class ProbingAndToolsTest {

    private static WsClient connected(GrblSim sim, String userId) throws Exception {
        WsClient client = WsClient.session(DriverServer.port(), userId, 1);
        client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
        client.await("21000005");
        client.await("22050003");
        return client;
    }

    private static void disconnect(WsClient client) throws InterruptedException {
        client.send("{\"action\":\"disconnect\"}");
        client.await("22050002");
    }

    @Test
    void probeTestProbesTheGridAndCancelStopsIt() throws Exception {
        // Runs with the probe surface at -30 and --speed 100 on the simulator.
        try (GrblSim sim = GrblSim.start("--probe-z", "-30", "--speed", "100"); WsClient client = connected(sim, "61")) {
            client.send("{\"action\":\"probeTest\"}");
            client.await("21200001");
            // A full grid gives 21 positions; the last one touched the surface at -30, and
            // positions 0 and 2 are 10 mm apart in Y.
            JsonNode positions = client.await("21200002", 60000).path("data").path("positions");
            assertEquals(21, positions.size());
            assertEquals(-30.0, positions.get(20).path("z").asDouble(), 1e-6);
            assertEquals(10.0, positions.get(2).path("y").asDouble() - positions.get(0).path("y").asDouble(), 1e-6);

            // Clears the messages already received, so the awaits that follow only match replies
            // from the second run.
            client.skipReceived();
            client.send("{\"action\":\"probeTest\"}");
            client.await("21200001");
            // Waits until the server reports sending a probe, so the cancel arrives while the
            // second grid is under way.
            client.awaitJson(node -> "22000002".equals(node.path("code").asText())
                    && "G38.2Z-2F10".equals(node.path("data").path("command").path("commandString").asText()), 20000, "a probe");
            client.send("{\"action\":\"cancelProbeTest\"}");
            client.await("21230001", 20000);
            // The count covers both runs, so with 21 from the first run, staying below 26 means
            // the second run sent fewer than 5 probes.
            long probes = sim.received().stream().filter(line -> line.startsWith("G38.2Z-30")).count();
            assertTrue(probes < 21 + 5, "probing stopped after the cancel: " + probes);
            disconnect(client);
        }
    }

    @Test
    void toolSettingTouchesOffAndRemembersTheStart() throws Exception {
        try (GrblSim sim = GrblSim.start("--probe-z", "-30", "--speed", "100"); WsClient client = connected(sim, "62")) {
            client.send("{\"action\":\"adjustedTool\",\"depth\":-40,\"feedRate\":300,\"thickness\":20}");
            client.await("21200005");
            client.awaitJson(node -> "22000002".equals(node.path("code").asText())
                    && "G0 Z10".equals(node.path("data").path("command").path("commandString").asText()), 20000, "touch-off");
            // A fast probe to the requested depth of -40 at F300, a slow re-probe at one tenth of
            // that feed, and G92 setting Z to the 20 mm thickness.
            assertTrue(sim.received().containsAll(List.of("G38.2 Z-40.000 F300.0", "G38.2 Z-5 F30.0", "G92 Z20.000")));
            client.awaitIdle();

            // The first call at (100,50) records a new start, probes the surface at -30 and must
            // report startZ = probeZ - heightDiff.
            client.send("{\"action\":\"autoToolSetting\",\"x\":100,\"y\":50,\"safeHeight\":10}");
            JsonNode first = client.await("21200003", 30000).path("data");
            assertTrue(first.path("isNewPosition").asBoolean());
            assertEquals(-30.0, first.path("probeZ").asDouble(), 1e-6);
            assertEquals(first.path("probeZ").asDouble() - first.path("heightDiff").asDouble(), first.path("startZ").asDouble(), 1e-6);
            client.awaitIdle();
            // A second call at the same spot must reuse the recorded start (isNewPosition false,
            // same startX) until clearStartPosition forgets it.
            client.send("{\"action\":\"autoToolSetting\",\"x\":100,\"y\":50,\"safeHeight\":10}");
            JsonNode second = client.await("21200003", 30000).path("data");
            assertFalse(second.path("isNewPosition").asBoolean());
            assertEquals(first.path("startX").asDouble(), second.path("startX").asDouble(), 1e-6);
            client.send("{\"action\":\"clearStartPosition\"}");
            client.await("21200004");
            disconnect(client);
        }
    }

    @Test
    void toolIsInstalledAndRemovedAtTheRackSlot() throws Exception {
        try (GrblSim sim = GrblSim.start("--speed", "100"); WsClient client = connected(sim, "63")) {
            client.send("{\"action\":\"installTool\",\"toolPosition\":1,\"x\":250,\"y\":10}");
            assertEquals(1, client.await("21200009", 30000).path("data").path("toolPosition").asInt());
            client.awaitIdle();
            client.send("{\"action\":\"removeTool\",\"toolPosition\":1,\"x\":250,\"y\":10}");
            client.await("21200010", 30000);
            // Lines starting with '[' are dropped, and the remaining sequence is read from the
            // first $H on.
            List<String> received = sim.received().stream().filter(line -> !line.startsWith("[")).toList();
            int home = received.indexOf("$H");
            // Installing homes, moves in machine coordinates to the slot, switches to mm and
            // relative mode, lowers 30 mm at F600 and starts the spindle forward at 200.
            assertEquals(List.of("$H", "G53 G0 X250.000 Y10.000", "G21", "G91", "G1 Z-30 F600", "M3 S200"),
                    received.subList(home, home + 6));
            // Removing makes the same 30 mm descent but runs the spindle in reverse, M4.
            assertEquals("M4 S200", received.get(received.lastIndexOf("G1 Z-30 F600") + 1));
            disconnect(client);
        }
    }

    @Test
    void autoToolChangeRunsRoughingThenFinishingThenCleansUp() throws Exception {
        // A 20 mm square drawing with one 8 × 6 mm rectangle cut 1 mm deep.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"20mm\" height=\"20mm\" viewBox=\"0 0 20 20\">"
                + "<rect x=\"5\" y=\"5\" width=\"8\" height=\"6\"><desc>{\"startDepth\": -1}</desc></rect></svg>";
        // The roughing tool sits at (70,45), the finishing tool at (100,45) and the tool setter at
        // (280,22).
        String config = "{\"fileId\":\"atc\",\"firstToolDiameter\":3,\"secondToolDiameter\":1,\"finishToolType\":\"flat\","
                + "\"toolChangeConfiguration\":{\"enabled\":true,\"roughingToolPosition\":{\"x\":70,\"y\":45},"
                + "\"finishingToolPosition\":{\"x\":100,\"y\":45},\"toolSettingPosition\":{\"x\":280,\"y\":22,\"probeHeight\":39.5},"
                + "\"safeHeight\":10,\"probeBlockThickness\":39.5,\"workpieceThickness\":20},"
                + "\"feedRate\":800,\"zFeedRate\":300,\"safeHeight\":5,\"depthPerPass\":1,\"toolStepOver\":0.4,\"spindleSpeed\":12000}";
        try (GrblSim sim = GrblSim.start("--probe-z", "-35", "--speed", "100"); WsClient client = connected(sim, "64")) {
            // A type-0 frame carries the JSON config as its header and the SVG as its body; the
            // reply must report that automatic tool change is on.
            client.sendBinary(WsClient.frame(0, config, svg.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            assertTrue(client.await("23400001", 30000).path("data").path("autoToolChangeEnabled").asBoolean());
            client.awaitIdle();
            client.send("{\"action\":\"carve\"}");
            // Phases must arrive in this order: roughing, finishing, the end of the finishing
            // file, then completed.
            assertEquals("roughing", client.await("23400003", 60000).path("data").path("phase").asText());
            assertEquals("finishing", client.await("23400004", 60000).path("data").path("phase").asText());
            assertEquals("finishing", client.await("23300007", 60000).path("data").path("fileType").asText());
            assertEquals("completed", client.await("23400005", 30000).path("data").path("phase").asText());

            // The filter keeps only homing, machine-coordinate moves, tool-holder spindle starts,
            // tool-setter probes and the cutting spindle start.
            List<String> steps = sim.received().stream().filter(line -> line.equals("$H") || line.startsWith("G53 G0 X")
                    || line.startsWith("M3 S200") || line.startsWith("M4 S200") || line.startsWith("G38.2 Z-100")
                    || line.startsWith("M3 S12000")).toList();
            // First the roughing tool is picked at (70,45), measured at the setter and used at
            // 12000. Then it is returned with M4, the finishing tool is picked at (100,45) with
            // M3, measured and used. Finally the finishing tool is returned and the machine homed.
            assertEquals(List.of("$H", "G53 G0 X70.000 Y45.000", "M3 S200",
                    "G53 G0 X280.000 Y22.000", "G53 G0 X280.000 Y22.000", "G38.2 Z-100 F100",
                    "G53 G0 X0.000 Y0.000", "M3 S12000",
                    "$H", "G53 G0 X70.000 Y45.000", "M4 S200", "G53 G0 X100.000 Y45.000", "M3 S200",
                    "G53 G0 X280.000 Y22.000", "G53 G0 X280.000 Y22.000", "G38.2 Z-100 F100", "G53 G0 X0.000 Y0.000", "M3 S12000",
                    "G53 G0 X100.000 Y45.000", "M4 S200", "$H"), steps);
            disconnect(client);
        }
    }
}
