/*
 * Drives the WebSocket driver over the TCP link as a client would; each test opens a
 * connection-type 2 session and a GrblSim listening on a TCP port. Tests send JSON actions and
 * wait for reply codes with WsClient.await. They then compare the exact lines GrblSim received, in
 * order, so any added or reordered command breaks them. Helpers build the connect message from
 * GrblSim's port, upload a file as a binary frame, wait for a named command's completion, step
 * through status events and poll GrblSim's log.
 */
package com.lanverio.driver.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.support.DriverServer;
import com.lanverio.support.GrblSim;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TCP (Wi-Fi) machine link as a client sees it: connection type 2 sessions and the wifi*
 * commands against the GRBL stand-in's TCP port on 127.0.0.1.
 */
class TcpLinkServerTest {
    /**
     * The header gives the job's box as 0,0 to 20,10, which the frame run traces corner by corner.
     * The seven commands after it are exactly what carve must send.
     */
    private static final String FRAME_FILE = "; Bounds: 0 0 20 10\nG21 G90\nG0 Z2\nG1 X20 Y0 F600\nG1 X20 Y10\n"
            + "G1 X0 Y10\nG1 X0 Y0\nG0 Z5\n";

    @Test
    void connectReportsStatusDisconnectsAndReportsALostLink() throws Exception {
        GrblSim sim = GrblSim.start();
        try (sim; WsClient client = WsClient.session(DriverServer.port(), "71", 2)) {
            client.send("{\"action\":\"connect\",\"ipAndPort\":\"127.0.0.1\"}");
            // An address with no port is answered with 21010003 and does not connect; the full
            // host:port is sent next.
            client.await("21010003");
            client.send(connect(sim));
            JsonNode connected = client.await("21000005").path("data");
            assertTrue(connected.path("isConnected").asBoolean());
            assertEquals("127.0.0.1:" + sim.tcpPort, connected.path("connectionInfo").asText());
            JsonNode status = client.await("22050003").path("data");
            assertEquals("IDLE", status.path("status").asText());
            assertEquals(0.0, status.path("positionData").path("machinePosition").path("X").asDouble());
            client.send("{\"action\":\"disconnect\"}");
            assertEquals("DISCONNECTED", client.await("22050002").path("data").path("state").asText());
            // Waits until GrblSim logs that its link closed, so the reconnect starts only after
            // the old connection is gone.
            awaitLogged(sim, " closed");

            client.send(connect(sim));
            client.await("21000005");
            client.await("22050003");
            // Closing GrblSim from its side, with no client disconnect, must still produce the
            // DISCONNECTED state event.
            sim.close();
            assertEquals("DISCONNECTED", client.await("22050002").path("data").path("state").asText());
        }
    }

    @Test
    void wifiCommandsConnectSendAndDisconnect() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = WsClient.session(DriverServer.port(), "72", 2)) {
            // Disconnect and status must both be answered before any wifiConnect, and the status
            // must report not connected.
            client.send("{\"action\":\"wifiDisconnect\"}");
            client.await("26000002");
            client.send("{\"action\":\"wifiStatus\"}");
            assertTrue(!client.await("26000006").path("data").path("isConnected").asBoolean());
            client.send("{\"action\":\"wifiConnect\",\"ip\":\"127.0.0.1\",\"port\":" + sim.tcpPort + "}");
            assertEquals(sim.tcpPort, client.await("26000001").path("data").path("port").asInt());
            client.send("{\"action\":\"wifiStatus\"}");
            assertTrue(client.await("26000005").path("data").path("isConnected").asBoolean());
            client.send("{\"action\":\"wifiSendGcode\",\"data\":{\"command\":\"G0 X3 Y4\"}}");
            assertEquals("G0 X3 Y4", client.await("26000004").path("data").path("command").asText());
            awaitLogged(sim, "MOVE to MPos 3.000,4.000,0.000");
            client.send("{\"action\":\"wifiDisconnect\"}");
            assertTrue(!client.await("26000003").path("data").path("isConnected").asBoolean());
            // This form puts command at the top level rather than under data. The manual-control
            // test shows that form is accepted on a live link, so the refusal with 26020001 comes
            // from the closed link. The final check confirms "G0 X1" never arrived.
            client.send("{\"action\":\"wifiSendGcode\",\"command\":\"G0 X1\"}");
            client.await("26020001");
            assertEquals(List.of("G0 X3 Y4"), sim.received());
        }
    }

    @Test
    void manualControlGoesOverTheSessionsOwnLink() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = WsClient.session(DriverServer.port(), "73", 2)) {
            client.send(connect(sim));
            client.await("21000005");
            client.await("22050003");
            client.send("{\"action\":\"jog\",\"direction\":\"X\",\"size\":10,\"feedRate\":1000}");
            client.await("21100001");
            // A +10 jog in X goes out as a relative $J line with three decimals and zero Y and Z.
            awaitCompleted(client, "$J=G91 G21 X10.000 Y0.000 Z0.000 F1000");
            // The code homes only serial sessions.
            client.send("{\"action\":\"home\"}");
            // Homing is answered with 21130003, and the received list below shows that no $H
            // reaches GrblSim.
            client.await("21130003");
            // A probe that touches nothing alarms the machine; unlock clears it.
            client.send("{\"action\":\"wifiSendGcode\",\"command\":\"G38.2 Z-5 F500\"}");
            awaitState(client, "ALARM");
            client.send("{\"action\":\"unlock\"}");
            client.await("21100004");
            awaitState(client, "IDLE");
            // Each pair is an action and the reply code it must get; the lines these actions send
            // appear in order in the final list.
            for (String[] step : List.of(new String[]{"resetXY", "21100008"},
                    new String[]{"resetZ", "21100009"}, new String[]{"spindle", "21200006"},
                    new String[]{"unSpindle", "21200007"})) {
                client.send("{\"action\":\"" + step[0] + "\"}");
                client.await(step[1]);
            }
            // Depth -50, feed 200 and thickness 1 produce several lines in the list below. First
            // comes a fast probe "G38.2 Z-50.000 F200.0", then a relative "G0 Z2", then a slow
            // probe at a tenth of the feed (F20.0). Last, "G92 Z1.000" sets Z to the thickness.
            client.send("{\"action\":\"adjustedTool\",\"depth\":-50,\"feedRate\":200,\"thickness\":1}");
            client.await("21200005");
            awaitCompleted(client, "G0 Z10");
            // The touch-off sends G90 twice; the second ends it.
            awaitCompleted(client, "G90");
            awaitCompleted(client, "G90");
            client.send("{\"action\":\"disconnect\"}");
            client.await("22050002");
            assertEquals(List.of("$J=G91 G21 X10.000 Y0.000 Z0.000 F1000", "G38.2 Z-5 F500", "$X", "G92 X0 Y0",
                    "G92 Z0", "M3 S50", "G1 F1000", "M5 S0", "G0", "G21", "G91", "G38.2 Z-50.000 F200.0", "G0 Z2",
                    "G38.2 Z-5 F20.0", "G90", "G92 Z1.000", "G91", "G0 Z10", "G90"), sim.received());
            assertTrue(sim.logged("PROBE contact at MPos 10.000,0.000,-40.000"));
        }
    }

    @Test
    void frameOnceThenCarveToCompletion() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = WsClient.session(DriverServer.port(), "74", 2)) {
            client.send(connect(sim));
            client.await("21000005");
            String fileName = upload(client, FRAME_FILE);
            client.send("{\"action\":\"frame\"}");
            // frame replies with 23300004, which carries the uploaded file's name.
            assertEquals(fileName, client.await("23300004").path("data").path("fileName").asText());
            awaitCompleted(client, "M2");
            // Ten lines go out: units and absolute mode, a Z3.8 move and the five corner moves of
            // the 0,0 to 20,10 box. These are followed by a return to X0 Y0, a move to Z0 and M2.
            assertEquals(List.of("G21 G90", "G0 Z3.8 F1000", "G0 X0.0 Y0.0 F500", "G0 X20.0 Y0.0", "G0 X20.0 Y10.0",
                    "G0 X0.0 Y10.0", "G0 X0.0 Y0.0", "G0 X0 Y0", "G0 Z0 F500", "M2"), sim.received());

            client.send("{\"action\":\"carve\"}");
            assertEquals(fileName, client.await("23300001").path("data").path("fileName").asText());
            JsonNode done = client.await("23300007").path("data");
            assertTrue(done.path("success").asBoolean());
            assertEquals(fileName, done.path("fileName").asText());
            client.awaitJson(node -> "23340001".equals(node.path("code").asText())
                    && node.path("data").path("progress").asDouble() == 100.0, 5000, "progress 100");
            // The frame run sent exactly ten lines, so the sublist from index 10 holds only the
            // carve. The "; Bounds" comment line is never sent.
            List<String> carved = sim.received().subList(10, sim.received().size());
            assertEquals(List.of("G21 G90", "G0 Z2", "G1 X20 Y0 F600", "G1 X20 Y10", "G1 X0 Y10", "G1 X0 Y0", "G0 Z5"),
                    carved);
            client.send("{\"action\":\"disconnect\"}");
            client.await("22050002");
        }
    }

    @Test
    void carvePausesResumesAndCancels() throws Exception {
        // The job is G21 G90 plus 40 G1 lines alternating X50 and X0 at Y0 to Y39, which makes 41
        // rows. Since i=39 is odd, the last line is "G1 X0 Y39 F300".
        StringBuilder job = new StringBuilder("; Bounds: 0 0 50 40\nG21 G90\n");
        for (int i = 0; i < 40; i++) {
            job.append("G1 X").append(i % 2 == 0 ? 50 : 0).append(" Y").append(i).append(" F300\n");
        }
        try (GrblSim sim = GrblSim.start(); WsClient client = WsClient.session(DriverServer.port(), "75", 2)) {
            client.send(connect(sim));
            client.await("21000005");
            upload(client, job.toString());
            client.send("{\"action\":\"carve\"}");
            client.await("23300001");
            JsonNode progress = client.await("23340001").path("data");
            assertEquals(41, progress.path("total").asInt());
            // The first progress event must come before all 41 rows are sent, so the pause lands
            // mid-job.
            assertTrue(progress.path("sent").asInt() < 41);
            client.send("{\"action\":\"pause\"}");
            client.await("23300002");
            awaitState(client, "HOLD");
            client.send("{\"action\":\"resume\"}");
            client.await("23300003");
            awaitState(client, "RUN");
            client.send("{\"action\":\"cancel\"}");
            // cancel reports phase "requested" first and "completed" later, with up to 10 seconds
            // allowed for the second.
            assertEquals("requested", client.await("23300005").path("data").path("phase").asText());
            assertEquals("completed", client.await("23300006", 10000).path("data").path("phase").asText());
            awaitState(client, "IDLE");
            // 23300007 is the event the carve test reads for success; neither it nor 23330007 may
            // arrive after a cancel.
            assertTrue(!client.hasCode("23300007") && !client.hasCode("23330007"));
            List<String> realtime = sim.received().stream().filter(line -> line.startsWith("[")).toList();
            // Realtime commands show up as bracketed entries. Pause sends a feed hold, resume
            // sends a cycle start, and cancel sends a feed hold followed by a soft reset.
            assertEquals(List.of("[feed hold]", "[cycle start]", "[feed hold]", "[soft reset]"), realtime);
            // The job's last line never reaches GrblSim, so the cancel cut the stream short.
            assertTrue(!sim.received().contains("G1 X0 Y39 F300"));
            client.send("{\"action\":\"disconnect\"}");
            client.await("22050002");
        }
    }

    private static String connect(GrblSim sim) {
        return "{\"action\":\"connect\",\"ipAndPort\":\"127.0.0.1:" + sim.tcpPort + "\"}";
    }

    private static String upload(WsClient client, String gcode) throws InterruptedException {
        // Sends the bytes as a binary message built by WsClient.frame and returns the fileName
        // from the 23000001 reply.
        client.sendBinary(WsClient.frame(1, null, gcode.getBytes(StandardCharsets.UTF_8)));
        return client.await("23000001").path("data").path("fileName").asText();
    }

    private static void awaitCompleted(WsClient client, String command) throws InterruptedException {
        // Matches only a 22000002 event whose command string equals the given line exactly,
        // waiting up to 10 seconds.
        client.awaitJson(node -> "22000002".equals(node.path("code").asText())
                && command.equals(node.path("data").path("command").path("commandString").asText()), 10000, command);
    }

    /**
     * Takes the status events in order up to the first in this state, so a later call sees only
     * newer ones.
     */
    private static void awaitState(WsClient client, String state) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Each await consumes one status event. The remaining time is recomputed and kept at 1 ms
        // or more, so the timeout passed in is never zero or negative.
        while (!state.equals(client.await("22050003", Math.max(1, deadline - System.currentTimeMillis()))
                .path("data").path("status").asText())) {
            // an older state
        }
    }

    private static void awaitLogged(GrblSim sim, String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 seconds and then fails, naming the missing text.
        while (!sim.logged(text)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The stand-in never logged: " + text);
            }
            Thread.sleep(50);
        }
    }
}
