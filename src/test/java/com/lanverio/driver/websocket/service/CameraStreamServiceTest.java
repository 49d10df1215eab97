/*
 * Drives startCamera, stopCamera and photograph through the server and checks the state of the
 * default Webcam device. CameraStandIn is plugged in or unplugged at the start of each test.
 * awaitCameraClosed confirms the device is released after a stream or photograph ends. The last
 * test unplugs and plugs back in within finally, because all tests share the default Webcam.
 */
package com.lanverio.driver.websocket.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.sarxos.webcam.Webcam;
import com.lanverio.support.CameraStandIn;
import com.lanverio.support.DriverServer;
import com.lanverio.support.WsClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The live camera stream and the photograph through the server, with and without the stand-in camera. */
class CameraStreamServiceTest {

    /**
     * Polls every 100 ms, at most 50 times (about 5 s), then fails if the default camera is still
     * open.
     */
    private static void awaitCameraClosed() throws InterruptedException {
        for (int i = 0; i < 50 && Webcam.getDefault().isOpen(); i++) {
            Thread.sleep(100);
        }
        assertFalse(Webcam.getDefault().isOpen(), "the camera stays open");
    }

    @Test
    void streamSendsJpegFramesUntilStoppedOrTheChannelCloses() throws Exception {
        CameraStandIn.plugIn();
        try (WsClient client = WsClient.session(DriverServer.port(), "61", 1)) {
            // highQuality asks for 1920 by 1080, which both the start reply and the decoded first
            // JPEG frame report.
            client.send("{\"action\":\"startCamera\",\"highQuality\":true}");
            JsonNode start = client.await("24000002").path("data");
            assertEquals(1920, start.path("width").asInt());
            assertEquals(1080, start.path("height").asInt());
            assertEquals("jpeg", start.path("format").asText());
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(client.awaitBinary(5000)));
            assertEquals(1920, frame.getWidth());
            assertEquals(1080, frame.getHeight());
            // A second frame shows that the stream keeps sending after the first one.
            client.awaitBinary(2000);
            client.send("{\"action\":\"stopCamera\"}");
            awaitCameraClosed();
        }

        // This session is not in a try block and is closed by hand without stopCamera, so only the
        // closed channel can release the camera.
        WsClient viewer = WsClient.session(DriverServer.port(), "62", 1);
        viewer.send("{\"action\":\"startCamera\"}");
        viewer.await("24000002");
        viewer.awaitBinary(5000);
        // The camera is asserted open first, so the close below is what shuts it.
        assertTrue(Webcam.getDefault().isOpen());
        viewer.close();
        awaitCameraClosed();
    }

    @Test
    void photographIsCroppedToTheCalibratedBoardAndSent() throws Exception {
        CameraStandIn.plugIn();
        try (WsClient client = WsClient.session(DriverServer.port(), "63", 1)) {
            client.send("{\"action\":\"photograph\"}");
            // The photo arrives as a binary frame, within up to 20 s, before the 24000001 reply.
            BufferedImage photo = ImageIO.read(new ByteArrayInputStream(client.awaitBinary(20000)));
            client.await("24000001");
            // The default corners (100,100)-(1820,980) give a 1720 px wide board, stretched to 30:18.
            assertEquals(1720, photo.getWidth());
            // The height follows the 30:18 ratio: 1720 × 18 / 30 = 1032.
            assertEquals(1032, photo.getHeight());
            awaitCameraClosed();
        }
    }

    @Test
    void withoutTheStandInTheStreamAndThePhotographFail() throws Exception {
        CameraStandIn.unplug();
        try (WsClient client = WsClient.session(DriverServer.port(), "64", 1)) {
            // With the device unplugged, starting the stream fails with 24030005.
            client.send("{\"action\":\"startCamera\"}");
            client.await("24030005");
            client.send("{\"action\":\"photograph\"}");
            // 24020001 when the library finds no device; 24030004 when its native part does not load.
            JsonNode failed = client.awaitJson(node -> "DEVICE_CONTROL_PHOTO_GRAPH".equals(node.path("type").asText()),
                    20000, "the photograph reply");
            assertEquals("error", failed.path("status").asText());
            assertTrue(failed.path("code").asText().matches("24020001|24030004"), failed.toString());
        } finally {
            // Plugging the device back in lets later tests find it.
            CameraStandIn.plugIn();
        }
    }
}
