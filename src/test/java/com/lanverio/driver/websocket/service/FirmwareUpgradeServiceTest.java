/*
 * Runs firmware upgrades end to end through the driver server. A JSON startFirmwareUpgrade action
 * names a port and an upgradeId, and the server answers with chip info. The image then arrives as
 * a type-5 binary frame whose JSON header repeats the upgradeId. The first test follows progress
 * until it reaches 100 and the upgrade completes, then shows that the id is no longer accepted.
 * The second test walks through each refusal code in a single session. Ports are plain files in a
 * temporary directory.
 */
package com.lanverio.driver.websocket.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.support.DriverServer;
import com.lanverio.support.WsClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Firmware upgrades through the server and the esptool stand-in (stubs/esptool, on the class path). */
class FirmwareUpgradeServiceTest {
    @TempDir
    Path dir;

    /** An ESP application image: magic byte 0xE9, then any bytes. */
    private static byte[] image(int size) {
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes each image the same for a given length; the first
        // byte is then overwritten with the magic.
        new Random(size).nextBytes(bytes);
        bytes[0] = (byte) 0xE9;
        return bytes;
    }

    private static String start(Path port, String upgradeId) {
        return "{\"action\":\"startFirmwareUpgrade\",\"port\":\"" + port + "\",\"upgradeId\":\"" + upgradeId + "\"}";
    }

    @Test
    void firmwareIsFlashedWithProgressUntilComplete() throws Exception {
        Path port = Files.createFile(dir.resolve("ttyESP"));
        try (WsClient client = WsClient.session(DriverServer.port(), "81", 1)) {
            client.send(start(port, "f1"));
            JsonNode ready = client.await("25000001").path("data");
            assertEquals("f1", ready.path("upgradeId").asText());
            assertTrue(ready.path("chipInfo").path("chipType").asText().startsWith("ESP32"), ready.toString());
            assertEquals(port.toString(), ready.path("chipInfo").path("port").asText());

            client.sendBinary(WsClient.frame(5, "{\"upgradeId\":\"f1\"}", image(20000)));
            // Starting last at -1 lets a first report of 0 pass; every report must be strictly
            // higher than the one before, and the loop ends once one reaches 100.
            for (int last = -1; last < 100; ) {
                JsonNode progress = client.await("25040001").path("data");
                assertEquals("f1", progress.path("upgradeId").asText());
                assertTrue(progress.path("progress").asInt() > last, progress.toString());
                last = progress.path("progress").asInt();
            }
            assertEquals("f1", client.await("25000002").path("data").path("upgradeId").asText());
            // The finished upgrade is forgotten.
            client.sendBinary(WsClient.frame(5, "{\"upgradeId\":\"f1\"}", image(100)));
            // 25020001 is the reply for an upgradeId with no active upgrade, here f1 after it
            // finished and f3 below, whose start was refused.
            client.await("25020001");
        }
    }

    @Test
    void missingPortUnknownUpgradeBadFrameAndFailingToolAreRefused() throws Exception {
        Path port = Files.createFile(dir.resolve("ttyESP"));
        try (WsClient client = WsClient.session(DriverServer.port(), "82", 1)) {
            // A start without a port gets 25010001, and a port path that doesn't exist gets
            // 25030001.
            client.send("{\"action\":\"startFirmwareUpgrade\",\"upgradeId\":\"f2\"}");
            client.await("25010001");
            client.send(start(dir.resolve("absent"), "f3"));
            client.await("25030001");
            client.sendBinary(WsClient.frame(5, "{\"upgradeId\":\"f3\"}", image(100)));
            client.await("25020001");
            // A header without upgradeId, and a header length past the end of the frame.
            client.sendBinary(WsClient.frame(5, "{}", image(100)));
            client.await("25030003");
            // Type 5, then bytes 0 and 40 as the header length, with only one header byte actually
            // following.
            client.sendBinary(new byte[] {5, 0, 40, '{'});
            client.await("25030003");
            // The tool refuses an image without the ESP magic byte.
            client.send(start(port, "f4"));
            client.await("25000001");
            // Chip detection succeeded for f4, so the four bytes without 0xE9 reach the tool, and
            // its failure comes back as 25030004.
            client.sendBinary(WsClient.frame(5, "{\"upgradeId\":\"f4\"}", new byte[] {0, 1, 2, 3}));
            client.await("25030004");
        }
    }
}
