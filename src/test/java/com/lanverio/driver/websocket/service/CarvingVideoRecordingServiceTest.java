/*
 * Carves with the camera recording and checks the outcome for the carving video. A finished carve
 * returns an MP4 of the asked length, a cancel removes the temporary frame folder, and a carve
 * that fails to start leaves no folder and releases the webcam. carving connects, uploads the
 * spiral and starts a one-second recording, and the caller closes the client. The last test drives
 * CarvingVideoRecordingService directly with IdleCamera, handing frames in by accept. It checks
 * how often a frame is kept by line count and by time.
 */
package com.lanverio.driver.websocket.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.sarxos.webcam.Webcam;
import com.lanverio.driver.websocket.model.VideoRecordingContext;
import com.lanverio.driver.websocket.utils.ClientSessionManager;
import com.lanverio.support.CameraStandIn;
import com.lanverio.support.DriverServer;
import com.lanverio.support.GrblSim;
import com.lanverio.support.WsClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.jupiter.api.Test;

/** The carving video: frames taken as lines complete, composed into an MP4 at the end, dropped on cancel. */
class CarvingVideoRecordingServiceTest {

    private static String spiral() {
        // Five setup lines, 120 spiral moves and two closing lines; the moves end with the
        // platform line separator.
        StringBuilder gcode = new StringBuilder("G21\nG90\nG0 Z5\nG0 X20 Y20\nG1 Z-1 F300\n");
        for (int i = 1; i <= 120; i++) {
            double r = 2 + i * 0.15;
            gcode.append(String.format(Locale.US, "G1 X%.3f Y%.3f F1500%n", 20 + r * Math.cos(i * 0.3), 20 + r * Math.sin(i * 0.3)));
        }
        return gcode.append("G0 Z5\nM5\n").toString();
    }

    /**
     * CameraStandIn.plugIn is called before the session opens, and the carve reply must say that
     * recording started.
     */
    private static WsClient carving(GrblSim sim, String userId) throws Exception {
        CameraStandIn.plugIn();
        WsClient client = WsClient.session(DriverServer.port(), userId, 1);
        client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
        client.await("21000005");
        client.sendBinary(WsClient.frame(1, null, spiral().getBytes(StandardCharsets.UTF_8)));
        client.await("23000001");
        client.send("{\"action\":\"carve\",\"carvingVideoDuration\":1}");
        assertTrue(client.await("23300001").path("data").path("videoRecordingStarted").asBoolean());
        return client;
    }

    private static void disconnect(WsClient client) throws InterruptedException {
        client.send("{\"action\":\"disconnect\"}");
        client.await("22050002");
    }

    /**
     * Frame folders are found in the temporary directory by their carving_frames_ prefix; the
     * stream is closed once the list is collected.
     */
    private static List<Path> frameFolders() throws Exception {
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            return files.filter(path -> path.getFileName().toString().startsWith("carving_frames_")).toList();
        }
    }

    @Test
    void completedCarvingSendsTheVideo() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = carving(sim, "71")) {
            client.await("23300007");
            // The video can take up to 30 s to arrive after the carve ends. Its announced fileSize
            // must equal the length of the binary frame that follows and the totalBytes of the
            // closing message.
            long size = client.await("24100003", 30000).path("data").path("fileSize").asLong();
            byte[] mp4 = client.awaitBinary(5000);
            assertEquals(size, mp4.length);
            assertEquals(size, client.await("24100004").path("data").path("totalBytes").asLong());
            // The bytes go to a temporary file so FFmpegFrameGrabber can decode them, and the
            // finally block deletes that file even when an assertion fails.
            Path file = Files.write(Files.createTempFile("video", ".mp4"), mp4);
            try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file.toFile())) {
                grabber.start();
                assertEquals(1920, grabber.getImageWidth());
                int frames = 0;
                while (grabber.grabImage() != null) {
                    frames++;
                }
                // One second at 30 fps, whatever number of frames the carving gave.
                assertEquals(30, frames);
                // getLengthInTime is in microseconds, so dividing by 1e6 gives seconds, allowed
                // within 0.05 of one.
                assertEquals(1.0, grabber.getLengthInTime() / 1e6, 0.05);
            } finally {
                Files.delete(file);
            }
            disconnect(client);
        }
    }

    @Test
    void cancelledCarvingDiscardsTheFrames() throws Exception {
        try (GrblSim sim = GrblSim.start("--speed", "3")) {
            // Folders already in the temporary directory are noted first, so only the one this
            // carve creates is counted.
            List<Path> before = frameFolders();
            try (WsClient client = carving(sim, "72")) {
                List<Path> folders = new ArrayList<>(frameFolders());
                folders.removeAll(before);
                assertEquals(1, folders.size(), folders.toString());
                client.await("23340001");
                client.send("{\"action\":\"cancel\"}");
                client.await("23300006");
                // By the time the cancel completes, that frame folder must already be gone.
                assertFalse(Files.exists(folders.get(0)));
                // Composing would start 5 s after the end; nothing comes.
                Thread.sleep(6000);
                assertFalse(client.hasCode("24100003") || client.hasCode("24130003"));
                disconnect(client);
            }
        }
    }

    @Test
    void aCarveThatFailsToStartStopsTheRecordingAndTheStream() throws Exception {
        CameraStandIn.plugIn();
        try (GrblSim sim = GrblSim.start("--speed", "3"); WsClient client = WsClient.session(DriverServer.port(), "73", 1)) {
            client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
            client.await("21000005");
            client.sendBinary(WsClient.frame(1, null, spiral().getBytes(StandardCharsets.UTF_8)));
            client.await("23000001");
            client.send("{\"action\":\"carve\"}");
            client.awaitJson(node -> "23340001".equals(node.path("code").asText())
                    && node.path("data").path("sent").asInt() >= 20, 20000, "20 rows done");
            client.send("{\"action\":\"saveCheckpoint\",\"safeMachineZ\":0,\"approachFeed\":300}");
            client.await("23300010");
            client.send("{\"action\":\"recoverCheckpoint\",\"homedConfirmed\":true,\"toolUnchanged\":true,"
                    + "\"workCoordTrusted\":true,\"entryClear\":true}");
            client.await("23300009");
            // The file changes after the checkpoint, so the resumed carve fails after the recording
            // and the stream have started.
            File file = ClientSessionManager.getSession(ClientSessionManager.getChannelByUserId("73")).getResumeFile();
            Files.writeString(file.toPath(), "G0 Z5\n", StandardOpenOption.APPEND);
            // The folder list is taken again here because this carve starts its own recording.
            List<Path> before = frameFolders();
            client.send("{\"action\":\"carve\",\"carvingVideoDuration\":1,\"enableRealTimeMonitor\":true}");
            client.await("23330002");
            List<Path> folders = new ArrayList<>(frameFolders());
            folders.removeAll(before);
            // No frame folder made by the failed carve remains, and the default webcam must be
            // closed as well.
            assertEquals(List.of(), folders);
            assertFalse(Webcam.getDefault().isOpen(), "the camera stays open");
            client.send("{\"action\":\"clearCheckpoint\"}");
            client.await("23300011");
            disconnect(client);
        }
    }

    /** A camera that is always open and pushes nothing: the test hands the frames over itself. */
    private static final class IdleCamera extends CameraStreamService {
        @Override
        public boolean isCameraOpen() {
            return true;
        }

        @Override
        public void addFrameListener(Consumer<BufferedImage> listener) {
        }

        @Override
        public void closeCameraOnly() {
        }
    }

    @Test
    void aFrameIsTakenEveryIntervalOfLinesAtMostEvery100Ms() throws Exception {
        CarvingVideoRecordingService recording = new CarvingVideoRecordingService(new IdleCamera());
        // The asserted intervals agree with total lines divided by seconds × 30 frames, with 1 as
        // the floor: 9000 / (60 × 30) = 5, 300 / 30 = 10, while 20 / 30 is below one and gives 1.
        // Each recording is cancelled before the next starts.
        assertTrue(recording.startRecording(9000, 60, "u"));
        assertEquals(5, recording.getContext().getCaptureInterval());
        recording.cancel();
        assertTrue(recording.startRecording(20, 1, "u"));
        assertEquals(1, recording.getContext().getCaptureInterval());
        recording.cancel();

        assertTrue(recording.startRecording(300, 1, "u"));
        VideoRecordingContext context = recording.getContext();
        assertEquals(10, context.getCaptureInterval());
        BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        Thread.sleep(120);
        recording.updateProgress(9);
        recording.accept(frame);
        assertEquals(0, context.getLastCapturedLine());
        recording.updateProgress(10);
        recording.accept(frame);
        assertEquals(10, context.getLastCapturedLine());
        recording.updateProgress(25);
        recording.accept(frame);
        assertEquals(10, context.getLastCapturedLine(), "a second frame within 100 ms");
        Thread.sleep(120);
        recording.accept(frame);
        assertEquals(25, context.getLastCapturedLine());
        // The captured-frame count is polled up to 50 × 50 ms rather than read at once, until both
        // kept frames are counted.
        for (int i = 0; i < 50 && context.getCapturedFrames() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, context.getCapturedFrames());
        recording.cancel();
    }
}
