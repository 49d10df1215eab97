package com.lanverio.driver.websocket.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.support.DriverServer;
import com.lanverio.support.MqttRig;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * MQTT sessions (connection type 3) through the real server, mosquitto and stubs/mqtt_device.py.
 */
class MqttDeviceJobsTest {

    /** Signs in and registers an MQTT session bound to the device. */
    static WsClient session(String deviceId) throws Exception {
        // This does not wait for the registration reply. Callers await it themselves, and the
        // refusal test expects an error in its place.
        WsClient ws = WsClient.open(DriverServer.port());
        ws.send("{\"type\":\"auth\",\"token\":\"t\"}").await("20000001");
        ws.send("{\"action\":\"registerUserInfo\",\"userId\":\"u-" + deviceId + "\",\"connectionType\":3,"
                + "\"deviceId\":\"" + deviceId + "\",\"userToken\":\"tok-" + deviceId + "\"}");
        return ws;
    }

    /** The next DEVICE_STATUS_CHANGE of the device that matches. */
    static JsonNode status(WsClient ws, String deviceId, Predicate<JsonNode> match) throws InterruptedException {
        // Only code 22050003 for this deviceId counts, and the predicate sees only the data part.
        // Pushes that do not match are passed over until one matches or 10 s pass.
        return ws.awaitJson(node -> "22050003".equals(node.path("code").asText())
                && deviceId.equals(node.path("data").path("deviceId").asText())
                && match.test(node.path("data")), 10000, "status of " + deviceId).path("data");
    }

    static double axis(JsonNode data, String position, String axis) {
        // A missing field reads as NaN, which equals no number, so a status without that position
        // never passes an equality check.
        return data.path("positionData").path(position).path(axis).asDouble(Double.NaN);
    }

    static JsonNode acked(WsClient ws, String code) throws InterruptedException {
        // Every ack must report ok and carry a non-blank reqId; the data part is returned for the
        // caller's own checks.
        JsonNode reply = ws.await(code, 10000);
        assertTrue(reply.path("data").path("ok").asBoolean(), reply.toString());
        assertFalse(reply.path("data").path("reqId").asText().isBlank(), reply.toString());
        return reply.path("data");
    }

    @Test
    void registeredSessionFollowsTheDevicesStatus() throws Exception {
        MqttRig rig = MqttRig.require();
        // Created outside the try, so finally can close it even though the test also closes it
        // partway through.
        MqttRig.Device device = rig.device("dev-reg");
        try (WsClient ws = session("dev-reg")) {
            JsonNode registered = ws.await("21000001").path("data");
            assertEquals("dev-reg", registered.path("deviceId").asText());
            assertTrue(registered.path("monitoring").asBoolean());
            JsonNode online = status(ws, "dev-reg", d -> d.path("transportOnline").asBoolean());
            assertEquals("IDLE", online.path("status").asText());
            assertTrue(online.path("grblOnline").asBoolean());
            assertTrue(online.path("statusSeq").asLong() > 0 && !online.path("bootId").asText().isBlank());
            // The server also forwards a copy of the raw status message, with its MQTT topic and
            // direction IN.
            JsonNode copy = ws.awaitJson(node -> "22050013".equals(node.path("code").asText())
                    && "cnc/dev-reg/status".equals(node.path("data").path("topic").asText()), 5000, "bridge copy");
            assertEquals("IN", copy.path("data").path("direction").asText());

            ws.send("{\"action\":\"selectDevice\",\"deviceId\":\"dev-reg\"}");
            JsonNode selected = ws.await("21000005").path("data");
            assertTrue(selected.path("online").asBoolean() && selected.path("grblOnline").asBoolean());

            // The device goes away: its last status says so, and the event follows it.
            device.close();
            JsonNode gone = status(ws, "dev-reg", d -> "DISCONNECTED".equals(d.path("status").asText()));
            // The DISCONNECTED status comes with transportOnline false.
            assertFalse(gone.path("transportOnline").asBoolean());
        } finally {
            device.close();
        }
    }

    @Test
    void controlCommandsAreAnsweredFromTheDevicesAcks() throws Exception {
        MqttRig rig = MqttRig.require();
        try (MqttRig.Device device = rig.device("dev-ctl"); WsClient ws = session("dev-ctl")) {
            ws.await("21000001");
            status(ws, "dev-ctl", d -> d.path("transportOnline").asBoolean());

            ws.send("{\"action\":\"connect\"}");
            assertEquals("connect", acked(ws, "21000005").path("cmd").asText());
            ws.send("{\"action\":\"jog\",\"direction\":\"X\",\"size\":10,\"feedRate\":1000}");
            assertEquals("jog", acked(ws, "21100001").path("ack").path("cmd").asText());
            // Worked: a jog of 10 along X moves machine X to 10.
            status(ws, "dev-ctl", d -> axis(d, "machinePosition", "X") == 10.0);
            ws.send("{\"action\":\"resetXY\"}");
            assertEquals("set_work_zero", acked(ws, "21100008").path("cmd").asText());
            // set_work_zero sets work X to 0 while machine X stays at 10.
            status(ws, "dev-ctl", d -> axis(d, "workPosition", "X") == 0.0 && axis(d, "machinePosition", "X") == 10.0);
            ws.send("{\"action\":\"jog\",\"direction\":\"Z\",\"size\":-2,\"feedRate\":500}");
            acked(ws, "21100001");
            ws.send("{\"action\":\"resetZ\"}");
            acked(ws, "21100009");
            status(ws, "dev-ctl", d -> axis(d, "workPosition", "Z") == 0.0 && axis(d, "machinePosition", "Z") == -2.0);
            ws.send("{\"action\":\"manualCommand\",\"command\":\"G0 X5 Y4\"}");
            acked(ws, "22000001");
            // Worked: with work zero at machine X 10, G0 X5 Y4 in work coordinates puts machine X
            // at 15 and work Y at 4.
            status(ws, "dev-ctl", d -> axis(d, "workPosition", "Y") == 4.0 && axis(d, "machinePosition", "X") == 15.0);
            ws.send("{\"action\":\"mqttProtocolCommand\",\"command\":\"$LED_ON\"}");
            assertTrue(acked(ws, "22000001").path("ack").path("led").asBoolean());
            ws.send("{\"action\":\"home\"}");
            acked(ws, "21100003");
            // Homing brings machine X and Z back to 0.
            status(ws, "dev-ctl", d -> axis(d, "machinePosition", "X") == 0.0 && axis(d, "machinePosition", "Z") == 0.0);
            ws.send("{\"action\":\"unlock\"}");
            // The acks carry the device's own command names, so unlock comes back as reset.
            assertEquals("reset", acked(ws, "21100004").path("cmd").asText());
            ws.send("{\"action\":\"softReset\"}");
            assertEquals("softReset", acked(ws, "21100005").path("cmd").asText());

            // A command outside the screen protocol never reaches the device.
            ws.send("{\"action\":\"mqttProtocolCommand\",\"command\":\"$REBOOT\"}");
            ws.awaitJson(n -> "error".equals(n.path("status").asText())
                    && "MACHINE_COMMAND_SENT".equals(n.path("type").asText()), 5000, "refusal");
            assertEquals(0, device.count("$REBOOT"));
        }
    }

    @Test
    void carveUploadsTheFileThenPreparesConfirmsAndControlsTheJob() throws Exception {
        MqttRig rig = MqttRig.require();
        // The test reads the uploaded file from rig.backendStore, so the backend the server uses
        // must be this rig's.
        assumeTrue(rig.ownsBackendAndRelay, "another test chose the backend before the server started");
        StringBuilder gcode = new StringBuilder("G21 G90\nG0 Z2\nG1 Z-0.5 F300\n");
        // Worked: after three setup lines, this adds 12 moves, with X from 10 to 120 and Y
        // alternating between 5 and 0.
        for (int i = 1; i <= 12; i++) {
            gcode.append("G1 X").append(i * 10).append(" Y").append(i % 2 * 5).append(" F600\n");
        }
        try (MqttRig.Device device = rig.device("dev-carve"); WsClient ws = session("dev-carve")) {
            ws.await("21000001");
            status(ws, "dev-carve", d -> d.path("transportOnline").asBoolean());
            ws.sendBinary(WsClient.frame(1, null, gcode.toString().getBytes(StandardCharsets.US_ASCII)));
            // The upload reply names the stored file, and carve then works on that file.
            String fileName = ws.await("23000001").path("data").path("fileName").asText();

            ws.send("{\"action\":\"carve\"}");
            // Carve gets up to 30 s. When its reply is checked, the file must already be in the
            // backend store and prepare_job must already have reached the device.
            JsonNode started = ws.await("23300001", 30000).path("data");
            String jobId = started.path("jobId").asText();
            assertEquals("dev-carve", started.path("deviceId").asText());
            assertEquals(fileName, started.path("fileName").asText());
            try (Stream<Path> stored = Files.walk(rig.backendStore.resolve("files"))) {
                // Path.endsWith compares whole trailing name elements, so only a file named
                // exactly fileName matches, not one that merely ends in the same characters.
                List<Path> copies = stored.filter(p -> p.endsWith(fileName)).toList();
                assertEquals(1, copies.size());
                // The server saved the upload without its last line end.
                assertEquals(gcode.toString().strip(), Files.readString(copies.get(0)).strip());
            }
            // Exactly one prepare_job reached the device.
            assertEquals(1, device.count("\"cmd\": \"prepare_job\""));
            status(ws, "dev-carve", d -> jobId.equals(d.path("jobId").asText())
                    && "running".equals(d.path("jobState").asText()) && "RUN".equals(d.path("status").asText()));

            ws.send("{\"action\":\"pause\"}");
            assertEquals("pause", ws.await("23300002").path("data").path("action").asText());
            status(ws, "dev-carve", d -> "paused".equals(d.path("jobState").asText()) && "HOLD".equals(d.path("status").asText()));
            ws.send("{\"action\":\"resume\"}");
            ws.await("23300003");
            status(ws, "dev-carve", d -> "running".equals(d.path("jobState").asText()));
            ws.send("{\"action\":\"cancel\"}");
            // Cancel is acknowledged with action stop. The job ends cancelled, with the machine
            // idle and progress below 100, so it stopped before finishing.
            assertEquals("stop", ws.await("23300005").path("data").path("action").asText());
            JsonNode cancelled = status(ws, "dev-carve", d -> "cancelled".equals(d.path("jobState").asText()));
            assertEquals("IDLE", cancelled.path("status").asText());
            assertTrue(cancelled.path("progress").asInt() < 100);
        }
    }

    @Test
    void devicesOffTheAllowListOrOffThePatternAreRefused() throws Exception {
        MqttRig rig = MqttRig.require();
        try (MqttRig.Device device = rig.device("dev-unlisted")) {
            for (String refused : List.of("dev-unlisted", "bad/id")) {
                try (WsClient ws = session(refused)) {
                    ws.awaitJson(n -> "error".equals(n.path("status").asText())
                            && "DEVICE_REGISTER_USER_INFO".equals(n.path("type").asText()), 5000, "refusal");
                    ws.send("{\"action\":\"selectDevice\",\"deviceId\":\"" + refused + "\"}");
                    ws.awaitJson(n -> "error".equals(n.path("status").asText())
                            && "DEVICE_CONNECT".equals(n.path("type").asText()), 5000, "refusal");
                    // Waits a second so that any status forwarded by mistake has time to arrive
                    // before the absence checks.
                    Thread.sleep(1000);
                    assertFalse(ws.hasCode("22050003"), "a refused device's status reached the session");
                    assertFalse(ws.hasCode("21000001"));
                }
            }
            // None of the refused steps sent a command to the unlisted device.
            assertEquals(0, device.count("command"));
        }
    }

    @Test
    void aDeviceThatDoesNotAnswerGivesETIMEOUT() throws Exception {
        MqttRig rig = MqttRig.require();
        try (MqttRig.Device device = rig.device("dev-mute"); WsClient ws = session("dev-mute")) {
            ws.await("21000001");
            status(ws, "dev-mute", d -> d.path("transportOnline").asBoolean());
            device.freeze(true);
            long sent = System.currentTimeMillis();
            ws.send("{\"action\":\"jog\",\"direction\":\"Y\",\"size\":1,\"feedRate\":500}");
            // The 8 s wait must exceed MqttRig.COMMAND_TIMEOUT_MS, or this await fails before the
            // server gives up.
            JsonNode timeout = ws.await("21130001", 8000);
            assertEquals("error", timeout.path("status").asText());
            assertEquals("ETIMEOUT", timeout.path("data").path("code").asText());
            assertEquals("jog", timeout.path("data").path("cmd").asText());
            // An elapsed time of at least the command timeout shows the reply came from the
            // timeout and not from an early failure.
            assertTrue(System.currentTimeMillis() - sent >= MqttRig.COMMAND_TIMEOUT_MS);
        }
    }
}
