/*
 * Opens one serial port at a time, turns its incoming bytes into text lines for a caller's
 * listener, and writes bytes straight to the port. openPort configures and opens the port,
 * publishes it in the volatile port field and starts a daemon reader thread running readLoop. That
 * thread keeps going only while port still refers to the port it was started for and closing is
 * false. closePort and a failed read both set closing, which stops the reader, makes isOpen false
 * and makes write throw. The onLost callback runs only for a failure that closePort did not cause.
 */
package com.lanverio.core.connection;

import com.fazecast.jSerialComm.SerialPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The serial transport: 115200 8N1 over jSerialComm. Received bytes are split into lines on a
 * reader thread; a failed read reports the link as lost.
 */
public class JSerialConnection {
    private static final Logger logger = LoggerFactory.getLogger(JSerialConnection.class);
    private static final int BAUD_RATE = 115200;

    private volatile SerialPort port;
    private volatile boolean closing;

    public List<String> getPortNames() throws Exception {
        return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortPath).toList();
    }

    /**
     * Opens a port by name or path (a pseudo-terminal path works too).
     *
     * @param lineListener receives each line without its line end
     * @param onLost       runs once when the port fails while open
     */
    public synchronized boolean openPort(String name, Consumer<String> lineListener, Runnable onLost) {
        SerialPort serialPort = SerialPort.getCommPort(name);
        serialPort.setComPortParameters(BAUD_RATE, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        // Semi-blocking with a 200 ms timeout: readBytes returns as soon as any bytes arrive, or
        // with 0 after 200 ms, so the reader rechecks closing and port at least that often.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 200, 0);
        if (!serialPort.openPort()) {
            logger.warn("Cannot open serial port {}", name);
            return false;
        }
        // closing is cleared before the port is published, so the new reader does not see a
        // leftover true and exit at once.
        closing = false;
        port = serialPort;
        Thread reader = new Thread(() -> readLoop(serialPort, lineListener, onLost), "Serial-Reader-" + name);
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void readLoop(SerialPort serialPort, Consumer<String> lineListener, Runnable onLost) {
        byte[] buffer = new byte[1024];
        StringBuilder line = new StringBuilder();
        // Opening another port replaces port, which ends this loop on its next pass.
        while (!closing && port == serialPort) {
            int count = serialPort.readBytes(buffer, buffer.length);
            if (count < 0) {
                if (!closing && port == serialPort) {
                    logger.warn("Serial port {} lost", serialPort.getSystemPortPath());
                    closing = true;
                    serialPort.closePort();
                    onLost.run();
                }
                return;
            }
            // Splitting after each newline keeps the newline on its chunk: for "ok", CR, LF
            // followed by "<Id", the first chunk completes the line "ok" once CR is removed, and
            // "<Id" waits in line until a later read brings its end.
            for (String chunk : new String(buffer, 0, count, StandardCharsets.UTF_8).split("(?<=\n)")) {
                if (chunk.endsWith("\n")) {
                    line.append(chunk, 0, chunk.length() - 1);
                    String text = line.toString().replace("\r", "");
                    line.setLength(0);
                    try {
                        lineListener.accept(text);
                    } catch (RuntimeException e) {
                        logger.error("Failed to handle serial line: {}", text, e);
                    }
                } else {
                    line.append(chunk);
                }
            }
        }
    }

    public boolean isOpen() {
        SerialPort serialPort = port;
        return serialPort != null && !closing && serialPort.isOpen();
    }

    public synchronized void write(byte[] data) {
        SerialPort serialPort = port;
        // The status poller and the senders both write; synchronizing keeps one caller's bytes
        // from interleaving with another's.
        if (serialPort == null || closing) {
            throw new IllegalStateException("Serial port is not open");
        }
        serialPort.writeBytes(data, data.length);
    }

    public void write(String text) {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void closePort() {
        // closing is set before the port is closed, so the reader's failing read is not reported
        // as a lost link.
        closing = true;
        SerialPort serialPort = port;
        port = null;
        if (serialPort != null) {
            serialPort.closePort();
        }
    }
}
