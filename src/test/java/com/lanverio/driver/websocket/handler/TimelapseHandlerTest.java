package com.lanverio.driver.websocket.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.support.DriverServer;
import com.lanverio.support.MqttRig;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Timelapse through the real server: the relay stand-in keeps the lease, the device stand-in gets
 * stream_start over mosquitto and posts frames to the relay.
 */
class TimelapseHandlerTest {

    private static MqttRig rig() throws Exception {
        // Every test starts here, so all of them are skipped together when the assumption below
        // fails.
        MqttRig rig = MqttRig.require();
        assumeTrue(rig.ownsBackendAndRelay, "another test chose the relay before the server started");
        return rig;
    }

    private static WsClient session(String deviceId) throws Exception {
        WsClient ws = WsClient.open(DriverServer.port());
        // Each step blocks on its reply code, so the session is authenticated and registered with
        // connection type 3 before any action is sent.
        ws.send("{\"type\":\"auth\",\"token\":\"t\"}").await("20000001");
        ws.send("{\"action\":\"registerUserInfo\",\"userId\":\"u-" + deviceId + "\",\"connectionType\":3,"
                + "\"deviceId\":\"" + deviceId + "\"}").await("21000001");
        return ws;
    }

    /** The device's first status has come through the gateway, so the gateway is connected. */
    private static void awaitOnline(WsClient ws) throws InterruptedException {
        ws.awaitJson(n -> "22050003".equals(n.path("code").asText())
                && n.path("data").path("transportOnline").asBoolean(), 10000, "device online");
    }

    private static JsonNode call(WsClient ws, String action, String deviceId, String extra) throws InterruptedException {
        // nanoTime keeps request ids distinct between calls, so a late reply to an earlier call
        // cannot satisfy this wait.
        String requestId = action + "-" + System.nanoTime();
        // extra is spliced in raw before the closing brace, so it must be empty or start with a
        // comma.
        ws.send("{\"action\":\"" + action + "\",\"deviceId\":\"" + deviceId + "\",\"requestId\":\"" + requestId + "\"" + extra + "}");
        return ws.awaitJson(n -> requestId.equals(n.path("data").path("requestId").asText()), 15000, requestId);
    }

    @Test
    void startStreamsToTheRelayAndStopFinalisesTheJob() throws Exception {
        MqttRig rig = rig();
        try (MqttRig.Device device = rig.device("dev-tl1"); WsClient ws = session("dev-tl1")) {
            awaitOnline(ws);
            JsonNode started = call(ws, "startTimelapse", "dev-tl1", "");
            assertEquals("24100005", started.path("code").asText(), started.toString());
            assertTrue(started.path("data").path("active").asBoolean());
            device.awaitLog("stream_start", 5000);

            JsonNode status = null;
            // Polls up to 20 times, 300 ms apart (about 6 s), until a frame is counted. status
            // starts as null, so the loop always runs at least once.
            for (int i = 0; i < 20 && (status == null || status.path("frames").asInt() == 0); i++) {
                Thread.sleep(300);
                status = call(ws, "getTimelapseStatus", "dev-tl1", "").path("data");
            }
            assertTrue(status.path("active").asBoolean() && status.path("leaseHeld").asBoolean(), status.toString());
            assertTrue(status.path("frames").asInt() > 0, status.toString());

            // The jobId passed to stop comes back in the finished job, which must hold the frames
            // counted while streaming.
            JsonNode stopped = call(ws, "stopTimelapse", "dev-tl1", ",\"jobId\":\"tl-job-1\"");
            assertEquals("24100006", stopped.path("code").asText(), stopped.toString());
            assertEquals("tl-job-1", stopped.path("data").path("job").path("jobId").asText());
            assertTrue(stopped.path("data").path("job").path("frames").asInt() > 0);
            JsonNode after = call(ws, "getTimelapseStatus", "dev-tl1", "").path("data");
            // After stop, neither an active job nor a held lease remains.
            assertFalse(after.path("active").asBoolean() || after.path("leaseHeld").asBoolean(), after.toString());
        }
    }

    @Test
    void aGatewayReconnectRenewsTheLeaseAndRestartsTheStream() throws Exception {
        MqttRig rig = rig();
        try (MqttRig.Device device = rig.device("dev-tl2"); WsClient ws = session("dev-tl2")) {
            awaitOnline(ws);
            JsonNode lease = call(ws, "startTimelapse", "dev-tl2", "").path("data");
            device.awaitCount("stream_start", 1, 5000);
            Thread.sleep(50);

            // After the rig's kickDriver, the device must receive a second stream_start, which
            // shows the stream was started again.
            rig.kickDriver();
            device.awaitCount("stream_start", 2, 15000);
            JsonNode renewed = call(ws, "getTimelapseStatus", "dev-tl2", "").path("data");
            // The same leaseId with a later expiresAt means the lease was renewed rather than
            // replaced.
            assertEquals(lease.path("leaseId").asText(), renewed.path("leaseId").asText());
            assertTrue(renewed.path("expiresAt").asLong() > lease.path("expiresAt").asLong(), renewed.toString());
            assertEquals("24100006", call(ws, "stopTimelapse", "dev-tl2", "").path("code").asText());
        }
    }

    @Test
    void anotherSessionsDeviceIsRefused() throws Exception {
        rig();
        try (WsClient owner = session("dev-tl3"); WsClient other = session("dev-tl4")) {
            for (String action : new String[]{"startTimelapse", "getTimelapseStatus", "stopTimelapse"}) {
                JsonNode refused = call(other, action, "dev-tl3", "");
                assertEquals("24130004", refused.path("code").asText(), refused.toString());
                assertEquals("DEVICE_NOT_AUTHORIZED", refused.path("data").path("error").asText());
            }
            // Zero leases for the owner shows that none of the refused calls, startTimelapse
            // included, took effect.
            JsonNode untouched = call(owner, "getTimelapseStatus", "dev-tl3", "").path("data");
            assertEquals(0, untouched.path("leases").asInt(), untouched.toString());
        }
    }
}
