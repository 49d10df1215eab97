package com.lanverio.driver.websocket.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanverio.driver.websocket.model.FlashConfig;
import com.lanverio.driver.websocket.model.FlashProgress;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chip detection and flashing through the esptool stand-in in stubs/esptool. */
class EspFlashServiceTest {
    private static final String KEY = "driver.esptool.path";

    @TempDir Path dir;
    private EspFlashService service;
    private Path port;

    @BeforeEach
    void setUp() throws Exception {
        // Set before the service is constructed, and cleared in tearDown so the path doesn't carry
        // over into other test classes.
        System.setProperty(KEY, Paths.get("stubs/esptool/esptool").toAbsolutePath().toString());
        service = new EspFlashService();
        // The port only has to exist as a path; the missing-port case uses a sibling path that was
        // never created.
        port = Files.createFile(dir.resolve("ttyESP"));
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(KEY);
    }

    @Test
    void detectsChipAndRejectsMissingPort() throws Exception {
        assertTrue(service.isAvailable());
        Map<String, String> chip = service.detectChip(port.toString());
        assertTrue(chip.get("chipType").startsWith("ESP32"), chip.toString());
        assertEquals("40MHz", chip.get("crystal"));
        // The MAC must be six lowercase hex pairs joined by colons.
        assertTrue(chip.get("mac").matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"), chip.toString());

        Exception e = assertThrows(Exception.class,
                () -> service.detectChip(dir.resolve("absent").toString()));
        assertTrue(e.getMessage().contains("doesn't exist"), e.getMessage());
    }

    @Test
    void flashReportsRisingProgressAndFailsOnBadImage() throws Exception {
        // Five 4096-byte blocks, so the expected progress is one report per block, 20 % each: 20,
        // 40, 60, 80, 100.
        byte[] image = new byte[5 * 4096];
        image[0] = (byte) 0xE9;
        for (int i = 1; i < image.length; i++) {
            // The remaining bytes follow i*31 truncated to a byte, so the content is the same on
            // every run.
            image[i] = (byte) (i * 31);
        }
        Path firmware = Files.write(dir.resolve("firmware.bin"), image);
        FlashConfig config = new FlashConfig();
        config.setPort(port.toString());
        config.setFirmwarePath(firmware.toString());

        List<Integer> progress = new ArrayList<>();
        AtomicInteger completed = new AtomicInteger();
        EspFlashService.ProgressCallback callback = new EspFlashService.ProgressCallback() {
            @Override
            public void onProgress(FlashProgress p) {
                progress.add(p.getPercentage());
            }

            @Override
            public void onComplete() {
                completed.incrementAndGet();
            }
        };
        service.flashFirmware(config, callback);
        assertEquals(List.of(20, 40, 60, 80, 100), progress);
        assertEquals(1, completed.get());

        // Three bytes starting with 0x00 lack the magic; completed staying at 1 and progress
        // staying empty show that a failed flash calls neither onComplete nor onProgress.
        Files.write(firmware, new byte[] {0x00, 0x01, 0x02});
        progress.clear();
        Exception e = assertThrows(Exception.class, () -> service.flashFirmware(config, callback));
        assertTrue(e.getMessage().contains("not an ESP image"), e.getMessage());
        assertEquals(1, completed.get());
        assertTrue(progress.isEmpty());
    }
}
