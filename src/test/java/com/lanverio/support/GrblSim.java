/*
 * Launches the Python GRBL simulator with a unique pty path and a free TCP port, and collects its
 * merged output lines on a background thread. start blocks until the pty file exists and a line
 * containing "tcp " has been logged. received extracts the lines the simulator marks with " << ".
 * close kills the process and deletes the pty path.
 */
package com.lanverio.support;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Runs stubs/grbl_sim.py for a test: a pseudo-terminal under a fresh path and a free TCP port.
 */
public final class GrblSim implements AutoCloseable {
    public final Path pty;
    public final int tcpPort;
    private final Process process;
    /**
     * Shared between the reader thread and test threads; streams over it run under its lock, as a
     * synchronized list requires.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private GrblSim(Path pty, int tcpPort, Process process) {
        this.pty = pty;
        this.tcpPort = tcpPort;
        this.process = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    log.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }, "grbl-sim-log");
        reader.setDaemon(true);
        reader.start();
    }

    public static GrblSim start(String... extraArgs) throws Exception {
        Path pty = Path.of(System.getProperty("java.io.tmpdir"), "ttyGRBL-" + UUID.randomUUID());
        int port = freePort();
        List<String> command = new ArrayList<>(List.of("python3", "stubs/grbl_sim.py", "--pty", pty.toString(),
                "--tcp-port", String.valueOf(port)));
        command.addAll(List.of(extraArgs));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        GrblSim sim = new GrblSim(pty, port, process);
        // Gives up after 10 seconds, or as soon as the process exits, closing it and reporting
        // everything it logged.
        long deadline = System.currentTimeMillis() + 10000;
        while (!Files.exists(pty) || !sim.logged("tcp ")) {
            if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                sim.close();
                throw new IllegalStateException("grbl_sim did not start: " + sim.log);
            }
            Thread.sleep(50);
        }
        return sim;
    }

    /**
     * The socket is closed on return, leaving the port free for the simulator to bind.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public boolean logged(String text) {
        synchronized (log) {
            return log.stream().anyMatch(line -> line.contains(text));
        }
    }

    /**
     * The commands the machine received, in order.
     */
    public List<String> received() {
        synchronized (log) {
            // Keeps the text after the marker, so a line "... << G0 X1" gives "G0 X1".
            return log.stream().filter(line -> line.contains(" << ")).map(line -> line.substring(line.indexOf(" << ") + 4)).toList();
        }
    }

    /**
     * Waits until the machine has received these lines (in any order).
     */
    public boolean awaitReceived(List<String> lines, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // containsAll ignores counts, so a line expected twice is satisfied by one occurrence; the
        // check runs once more after the loop to give the result.
        while (!received().containsAll(lines) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return received().containsAll(lines);
    }

    @Override
    public void close() throws IOException {
        process.destroy();
        Files.deleteIfExists(pty);
    }
}
