/*
 * Drives the running server through WebSocket clients and checks the replies and the lines a
 * simulated GRBL controller receives. Each test opens its own clients, and the tests that use the
 * serial link also start a fresh controller on a pseudo-terminal. Replies are matched by their
 * code, and some are read further through fields under data. The manual-control test waits for
 * each command to complete before sending the next. It then compares, in order, everything the
 * controller saw, with plain G-code lines and bracketed realtime markers checked as separate
 * lists.
 */
package com.lanverio.driver.websocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.core.timer.WorkZeroManager;
import com.lanverio.support.DriverServer;
import com.lanverio.support.GrblSim;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server as a client sees it: sign-in, session, the serial link and manual control, against
 * the GRBL stand-in on a pseudo-terminal.
 */
class WebSocketServerTest {

    @Test
    void handshakeHeartbeatAndSignIn() throws Exception {
        // One server port serves all three clients in turn, and each try block opens a new
        // connection, so a close in one block cannot carry over into the next.
        int port = DriverServer.port();
        try (WsClient client = WsClient.open(port)) {
            // The first message after opening, which comes before any sign-in, carries
            // data.version, and it must read 1.0.0.
            assertEquals("1.0.0", client.await("20000002").path("data").path("version").asText());
            // The heartbeat is a bare text frame, not JSON, and its answer is the bare text pong.
            client.send("ping");
            client.awaitText("pong");
            // An action sent before any auth message gets its own reply code, after which the
            // server must close the socket with status 1000 within five seconds.
            client.send("{\"action\":\"serials\"}");
            client.await("20020001");
            assertEquals(1000, client.closed.get(5, TimeUnit.SECONDS));
        }
        try (WsClient client = WsClient.open(port)) {
            // An empty token gets a different reply code from an action sent before sign-in, and
            // it also ends in a 1000 close.
            client.send("{\"type\":\"auth\",\"token\":\"\"}");
            client.await("20020002");
            assertEquals(1000, client.closed.get(5, TimeUnit.SECONDS));
        }
        try (WsClient client = WsClient.open(port)) {
            // With the token t the sign-in is accepted and the socket stays open, so the three
            // faults below are all answered on this one connection: an unknown action, a message
            // with no action, and text that is not JSON, each with a distinct code.
            client.send("{\"type\":\"auth\",\"token\":\"t\"}");
            client.await("20000001");
            client.send("{\"action\":\"noSuchAction\"}");
            client.await("20010002");
            client.send("{\"data\":{}}");
            client.await("20010001");
            client.send("{not json");
            client.await("20030001");
        }
    }

    @Test
    void sessionSettings() throws Exception {
        // WsClient.session signs in and opens a user session for user 41; the two settings replies
        // echo the values sent, 2 for the connection type and true for auto-homing.
        try (WsClient client = WsClient.session(DriverServer.port(), "41", 1)) {
            client.send("{\"action\":\"changeConnectionType\",\"connectionType\":2}");
            assertEquals(2, client.await("21000002").path("data").path("connectionType").asInt());
            client.send("{\"action\":\"setAutoHome\",\"enable\":true}");
            assertTrue(client.await("21000003").path("data").path("enabled").asBoolean());
        }
    }

    @Test
    void serialLinkConnectsReportsStatusAndDisconnects() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = WsClient.session(DriverServer.port(), "42", 1)) {
            client.send("{\"action\":\"serials\"}");
            // Only the shape of the port list is checked, not its entries.
            assertTrue(client.await("21000004").path("data").path("ports").isArray());
            client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
            JsonNode connected = client.await("21000005").path("data");
            assertTrue(connected.path("isConnected").asBoolean());
            // The connect reply names the pseudo-terminal path that was passed in.
            assertEquals(sim.pty.toString(), connected.path("connectionInfo").asText());
            // The first status report after connecting must show an idle machine at machine X 0.
            JsonNode status = client.await("22050003").path("data");
            assertEquals("IDLE", status.path("status").asText());
            assertEquals(0.0, status.path("positionData").path("machinePosition").path("X").asDouble());
            // Another client leaving keeps the machine connected for this one.
            WsClient.session(DriverServer.port(), "42b", 1).close();
            // The pause gives the second session's close time to take effect before the manual
            // command checks that the link still reaches the controller.
            Thread.sleep(500);
            client.send("{\"action\":\"manualCommand\",\"command\":\"G0 X1\"}");
            // awaitReceived waits up to 5000 ms for the controller to have seen exactly this line.
            assertTrue(sim.awaitReceived(List.of("G0 X1"), 5000));
            client.send("{\"action\":\"disconnect\"}");
            assertEquals("DISCONNECTED", client.await("22050002").path("data").path("state").asText());
        }
    }

    @Test
    void manualControlMovesTheMachine() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = WsClient.session(DriverServer.port(), "43", 1)) {
            // Both the connect reply and the first status report are awaited, so jogging starts
            // only once the link is up and reporting.
            client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
            client.await("21000005");
            client.await("22050003");
            // Each row holds the axis, the signed step in mm and the three-axis jog line it must
            // produce. The jogs are relative (G91), so the machine ends at X 10 − 4 = 6, Y 7 and Z
            // −2, which awaitMachine then checks.
            String[][] jogs = {{"X", "10", "X10.000 Y0.000 Z0.000"}, {"X", "-4", "X-4.000 Y0.000 Z0.000"},
                    {"Y", "7", "X0.000 Y7.000 Z0.000"}, {"Z", "-2", "X0.000 Y0.000 Z-2.000"}};
            for (String[] jog : jogs) {
                client.send("{\"action\":\"jog\",\"direction\":\"" + jog[0] + "\",\"size\":" + jog[1] + ",\"feedRate\":1000}");
                client.await("21100001");
                // Waiting for each exact $J line to complete finishes one jog before the next is
                // sent, which fixes the order the final list expects.
                awaitCompleted(client, "$J=G91 G21 " + jog[2] + " F1000");
            }
            awaitMachine(client, 6.0, 7.0, -2.0);
            // After $H, the absolute jog (G90) to X20 Y30 must leave the machine at 20, 30, 0.
            client.send("{\"action\":\"home\"}");
            client.await("21100003");
            client.send("{\"action\":\"jogToPosition\",\"x\":20,\"y\":30,\"feedRate\":2000}");
            client.await("21100002");
            awaitMachine(client, 20.0, 30.0, 0.0);
            client.send("{\"action\":\"resetXY\"}");
            // The resetXY reply carries the machine position it zeroed at, here x 20, and the
            // controller receives G92 X0 Y0; both resets are done before isFullyRecorded is
            // checked.
            assertEquals(20.0, client.await("21100008").path("data").path("machinePosition").path("x").asDouble());
            client.send("{\"action\":\"resetZ\"}");
            client.await("21100009");
            awaitCompleted(client, "G92 Z0");
            assertTrue(WorkZeroManager.getInstance().isFullyRecorded());
            // Each row holds the action, its reply code and the line whose completion ends the
            // step. spindle and unSpindle each send two lines (M3 S300 then G1 F1000, and M5 S0
            // then G0), so the wait is on the later one. hold, recover and softReset send no plain
            // line, so their rows carry null.
            String[][] steps = {{"unlock", "21100004", "$X"}, {"spindle", "21200006", "G1 F1000"},
                    {"unSpindle", "21200007", "G0"}, {"hold", "21100006", null}, {"recover", "21100007", null},
                    {"softReset", "21100005", null}};
            for (String[] step : steps) {
                client.send("{\"action\":\"" + step[0] + "\"}");
                client.await(step[1]);
                if (step[2] != null) {
                    awaitCompleted(client, step[2]);
                }
            }
            client.send("{\"action\":\"setLaserMode\",\"enable\":true}");
            client.await("21200008");
            awaitCompleted(client, "$32=1");
            client.send("{\"action\":\"manualCommand\",\"command\":\"G0 X5\"}");
            awaitCompleted(client, "G0 X5");
            client.send("{\"action\":\"verbose\",\"show\":true}");
            client.await("21000008");
            // The two light actions go out back to back without waiting, and the loop then expects
            // their completions in send order, with RGBOFF first.
            client.send("{\"action\":\"closeRGB\"}");
            client.send("{\"action\":\"changeLightColor\",\"color\":\"#00FF00\"}");
            for (String light : List.of("RGBOFF", "#00FF00")) {
                client.awaitJson(node -> "22030001".equals(node.path("code").asText())
                        && light.equals(node.path("data").path("command").path("commandString").asText()), 10000, light);
            }
            client.send("{\"action\":\"disconnect\"}");
            client.await("22050002");
            // Plain lines are compared in full and in order, with bracketed realtime markers
            // filtered out and checked on their own below, so how the two kinds interleave does
            // not matter.
            assertEquals(List.of("$J=G91 G21 X10.000 Y0.000 Z0.000 F1000", "$J=G91 G21 X-4.000 Y0.000 Z0.000 F1000",
                            "$J=G91 G21 X0.000 Y7.000 Z0.000 F1000", "$J=G91 G21 X0.000 Y0.000 Z-2.000 F1000",
                            "$H", "$J=G90 G21 X20.000 Y30.000 F2000", "G92 X0 Y0", "G92 Z0", "$X",
                            "M3 S300", "G1 F1000", "M5 S0", "G0", "$32=1", "G0 X5", "RGBOFF", "#00FF00"),
                    sim.received().stream().filter(line -> !line.startsWith("[")).toList());
            // The bracketed realtime markers must be exactly these five, in this order.
            assertEquals(List.of("[soft reset]", "[feed hold]", "[cycle start]", "[soft reset]", "[cycle start]"),
                    sim.received().stream().filter(line -> line.startsWith("[")).toList());
        }
    }

    /**
     * Waits up to 10 s for a message with code 22000002 whose data.command.commandString equals
     * the given line exactly; the line also serves as the label if the wait times out.
     */
    private static void awaitCompleted(WsClient client, String command) throws InterruptedException {
        client.awaitJson(node -> "22000002".equals(node.path("code").asText())
                && command.equals(node.path("data").path("command").path("commandString").asText()), 10000, command);
    }

    /**
     * Waits up to 10 s for a status report whose machine X, Y and Z all equal the targets by exact
     * double comparison, so positions reported partway through a move are skipped.
     */
    private static void awaitMachine(WsClient client, double x, double y, double z) throws InterruptedException {
        client.awaitJson(node -> {
            JsonNode machine = node.path("data").path("positionData").path("machinePosition");
            return "22050003".equals(node.path("code").asText()) && machine.path("X").asDouble() == x
                    && machine.path("Y").asDouble() == y && machine.path("Z").asDouble() == z;
        }, 10000, "machine at " + x + "," + y + "," + z);
    }
}
