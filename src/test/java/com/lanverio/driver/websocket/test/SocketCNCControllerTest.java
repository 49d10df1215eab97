package com.lanverio.driver.websocket.test;

import com.lanverio.core.enums.ControllerState;
import com.lanverio.core.enums.MessageType;
import com.lanverio.core.model.ControllerStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class SocketCNCControllerTest {

    private final SocketCNCController controller = new SocketCNCController();
    private final Recorder events = new Recorder();
    private FakeMachine machine;

    @AfterEach
    void tearDown() throws IOException {
        controller.disconnect();
        if (machine != null) {
            machine.server.close();
        }
    }

    @Test
    void repliesCompleteRowsInOrderAndStreamEndsWithFilename() throws Exception {
        // A manual command queued before the stream goes first and gets its own error.
        machine = new FakeMachine(line -> line.equals("$X") ? "error:9" : "ok", null);
        connect();
        List<Integer> executed = new CopyOnWriteArrayList<>();
        controller.setLineExecutedCallback(executed::add);
        controller.setFilename("job.nc");
        controller.loadGCode(List.of("G21", "G90", "G1 X1 F100"));

        controller.sendCommand("$X");
        controller.startExecution();

        assertTrue(events.streamEnd.await(5, TimeUnit.SECONDS));
        assertEquals("true job.nc", events.streamResult);
        assertEquals(List.of("error $X error:9", "ok G21 ok", "ok G90 ok", "ok G1 X1 F100 ok"), events.replies);
        assertEquals(List.of(0, 1, 2), executed);
        assertEquals(List.of("$X", "G21", "G90", "G1 X1 F100"), machine.lines);
        assertTrue(events.responses.contains("ERROR error:9"));
        assertEquals(3, controller.getNumCompletedRows());
        assertEquals(0, controller.getNumRemainingRows());
        assertEquals(100.0, controller.progress());
        assertFalse(controller.isRunning());
    }

    @Test
    void errorStopsTheStream() throws Exception {
        machine = new FakeMachine(line -> line.startsWith("G1 X9") ? "error:20" : "ok", null);
        connect();
        controller.setFilename("bad.nc");
        controller.loadGCode(List.of("G21", "G1 X9", "G1 X2"));
        controller.startExecution();

        assertTrue(events.streamEnd.await(5, TimeUnit.SECONDS));
        assertEquals("false bad.nc", events.streamResult);
        assertEquals(List.of("ok G21 ok", "error G1 X9 error:20"), events.replies);
        Thread.sleep(300);
        assertEquals(List.of("G21", "G1 X9"), machine.lines);
        assertEquals(2, controller.getNumSentRows());
        assertEquals(1, controller.getNumRemainingRows());
        assertFalse(controller.isRunning());
    }

    @Test
    void statusFramesReachListenerAndLostLinkEndsStream() throws Exception {
        // Rows are never answered; the second status poll gets a frame without WCO, then the
        // machine hangs up.
        String idle = "<Idle|MPos:10.000,20.000,5.000|FS:0,0|WCO:1.000,2.000,3.000>";
        String run = "<Run|MPos:11.000,22.000,5.000|FS:500,0>";
        machine = new FakeMachine(line -> null, List.of(idle, run));
        connect();
        controller.setFilename("lost.nc");
        controller.loadGCode(List.of("G1 X1"));
        controller.startExecution();

        assertTrue(events.lost.await(5, TimeUnit.SECONDS));
        assertTrue(events.streamEnd.await(5, TimeUnit.SECONDS));
        assertEquals("false lost.nc", events.streamResult);
        assertEquals(List.of(idle, run), events.frames);
        ControllerStatus last = events.statuses.get(1);
        assertEquals(ControllerState.RUN, last.getState());
        assertEquals(10.0, last.getWorkCoord().x, 1e-9);
        assertEquals(20.0, last.getWorkCoord().y, 1e-9);
        assertEquals(2.0, last.getWorkCoord().z, 1e-9);
        assertEquals(9.0, events.statuses.get(0).getWorkCoord().x, 1e-9);
        assertFalse(controller.isConnected());
        assertFalse(controller.isRunning());
        assertEquals(ControllerState.DISCONNECTED, controller.getMachineState());
    }

    private void connect() {
        controller.addEventListener(events);
        assertTrue(controller.connect("127.0.0.1", machine.server.getLocalPort()));
    }

    /**
     * Plays GRBL for one client: '?' gets the next frame of {@code frames} (hanging up once they
     * run out), each line gets {@code answer} (null: no answer).
     */
    private static final class FakeMachine {
        final ServerSocket server;
        final List<String> lines = new CopyOnWriteArrayList<>();

        FakeMachine(Function<String, String> answer, List<String> frames) throws IOException {
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> serve(answer, frames), "fake-grbl");
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(Function<String, String> answer, List<String> frames) {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                out.write("Grbl 1.1h ['$' for help]\r\n".getBytes(StandardCharsets.US_ASCII));
                StringBuilder line = new StringBuilder();
                int polls = 0;
                int b;
                while ((b = in.read()) >= 0) {
                    String reply = null;
                    if (b == '?') {
                        if (frames == null) {
                            reply = "<Idle|MPos:0.000,0.000,0.000|FS:0,0>";
                        } else if (polls < frames.size()) {
                            reply = frames.get(polls++);
                        } else {
                            return;
                        }
                    } else if (b == '\n') {
                        lines.add(line.toString());
                        reply = answer.apply(line.toString());
                        line.setLength(0);
                    } else {
                        line.append((char) b);
                    }
                    if (reply != null) {
                        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }
            } catch (IOException ignored) {
                // The test closed the server.
            }
        }
    }

    private static final class Recorder implements CNCEventListener {
        final List<String> replies = new CopyOnWriteArrayList<>();
        final List<String> responses = new CopyOnWriteArrayList<>();
        final List<String> frames = new CopyOnWriteArrayList<>();
        final List<ControllerStatus> statuses = new CopyOnWriteArrayList<>();
        final CountDownLatch streamEnd = new CountDownLatch(1);
        final CountDownLatch lost = new CountDownLatch(1);
        volatile String streamResult;

        @Override
        public void onFileStreamComplete(Boolean result, String filename) {
            streamResult = result + " " + filename;
            streamEnd.countDown();
        }

        @Override
        public void onFileStreamError(String error) {
        }

        @Override
        public void onCommandSent(String command) {
        }

        @Override
        public void onCommandComplete(String command, String response) {
            replies.add("ok " + command + " " + response);
        }

        @Override
        public void onCommandError(String command, String error) {
            replies.add("error " + command + " " + error);
        }

        @Override
        public void onMachineStateChanged(ControllerStatus state, String statusStr) {
            statuses.add(state);
            frames.add(statusStr);
        }

        @Override
        public void onResponse(MessageType type, String response) {
            responses.add(type + " " + response);
        }

        @Override
        public void onMachineConfigResponse(String response) {
        }

        @Override
        public void onConnectionLost(String reason) {
            lost.countDown();
        }
    }
}
