/*
 * Wraps a JDK WebSocket connected to the server's /ws endpoint. Its listener reassembles
 * fragmented text and binary frames into whole messages and appends them to a list under the
 * object's lock. The await methods scan that list oldest first for an untaken match and mark it
 * taken, or wait until their deadline. session chains connect, auth and registerUserInfo by
 * waiting for their reply codes, and closed completes with the close status, or -1 on error.
 */
package com.lanverio.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;

/**
 * A WebSocket client on the JDK's own HttpClient. It keeps every message it receives; the await
 * methods take the first matching message not taken before.
 */
public final class WsClient implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parallel to taken: index i in each list refers to the same message, a String for text or a
     * byte[] for binary.
     */
    private final List<Object> received = new ArrayList<>();
    private final List<Boolean> taken = new ArrayList<>();
    public final CompletableFuture<Integer> closed = new CompletableFuture<>();
    private final WebSocket socket;

    private WsClient(int port) {
        // Buffers for a message that arrives in parts; they are cleared after its last part.
        StringBuilder text = new StringBuilder();
        ByteArrayOutputStream binary = new ByteArrayOutputStream();
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + port + "/ws"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            add(text.toString());
                            text.setLength(0);
                        }
                        // Asks for the next message; without this request the JDK listener
                        // receives nothing more.
                        webSocket.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
                        byte[] bytes = new byte[data.remaining()];
                        data.get(bytes);
                        binary.writeBytes(bytes);
                        if (last) {
                            add(binary.toByteArray());
                            binary.reset();
                        }
                        webSocket.request(1);
                        return null;
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                        closed.complete(statusCode);
                        return null;
                    }

                    @Override
                    public void onError(WebSocket webSocket, Throwable error) {
                        closed.complete(-1);
                    }
                }).join();
    }

    public static WsClient open(int port) {
        return new WsClient(port);
    }

    /**
     * Connects, signs in and registers a serial (1), TCP (2) or MQTT (3) session.
     */
    public static WsClient session(int port, String userId, int connectionType) throws Exception {
        WsClient client = open(port);
        // The client waits for 20000001 after auth and for 21000001 after registration; each await
        // throws if its code is not seen within 20 seconds.
        client.send("{\"type\":\"auth\",\"token\":\"t\"}");
        client.await("20000001");
        client.send("{\"action\":\"registerUserInfo\",\"userId\":\"" + userId + "\",\"connectionType\":" + connectionType + "}");
        client.await("21000001");
        return client;
    }

    /**
     * notifyAll wakes any await blocked in wait so that it rescans the list.
     */
    private synchronized void add(Object message) {
        received.add(message);
        taken.add(false);
        notifyAll();
    }

    public WsClient send(String text) {
        // join makes the call blocking; a failed send surfaces as a CompletionException.
        socket.sendText(text, true).join();
        return this;
    }

    public WsClient sendBinary(byte[] data) {
        socket.sendBinary(ByteBuffer.wrap(data), true).join();
        return this;
    }

    /**
     * A binary upload frame: the kind byte, an optional u16-prefixed JSON header, then the body.
     */
    public static byte[] frame(int kind, String header, byte[] body) {
        // The layout is the kind byte, then, for a header, its length as two bytes with the high
        // byte first, then the JSON, then the body. A 300-byte header writes 0x01 0x2C. With a
        // null header, the body follows the kind byte directly.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(kind);
        if (header != null) {
            byte[] json = header.getBytes(StandardCharsets.UTF_8);
            out.write(json.length >> 8);
            out.write(json.length & 0xff);
            out.writeBytes(json);
        }
        out.writeBytes(body);
        return out.toByteArray();
    }

    public JsonNode await(String code) throws InterruptedException {
        return await(code, 20000);
    }

    public JsonNode await(String code, long timeoutMs) throws InterruptedException {
        return awaitJson(node -> code.equals(node.path("code").asText()), timeoutMs, "code " + code);
    }

    public JsonNode awaitJson(Predicate<JsonNode> match, long timeoutMs, String what) throws InterruptedException {
        // Only text messages starting with "{" are parsed, so plain-text and binary messages never
        // reach the predicate.
        Object found = awaitMessage(message -> message instanceof String text && text.startsWith("{")
                && match.test(parse(text)), timeoutMs, what);
        return parse((String) found);
    }

    public String awaitText(String text) throws InterruptedException {
        return (String) awaitMessage(text::equals, 20000, "text " + text);
    }

    public byte[] awaitBinary(long timeoutMs) throws InterruptedException {
        return (byte[]) awaitMessage(message -> message instanceof byte[], timeoutMs, "a binary frame");
    }

    private synchronized Object awaitMessage(Predicate<Object> match, long timeoutMs, String what)
            throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Scans oldest first, so the earliest untaken match wins and later equal messages stay
            // for the next await.
            for (int i = 0; i < received.size(); i++) {
                if (!taken.get(i) && match.test(received.get(i))) {
                    taken.set(i, true);
                    return received.get(i);
                }
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                // The failure lists at most the last 40 messages and leaves out those containing
                // 22050003.
                List<String> seen = texts().stream().filter(text -> !text.contains("22050003")).toList();
                throw new AssertionError("No " + what + " within " + timeoutMs + " ms; received: "
                        + seen.subList(Math.max(0, seen.size() - 40), seen.size()));
            }
            // wait releases the lock so the listener's add can run; the loop rescans after every
            // wake-up.
            wait(remaining);
        }
    }

    /**
     * Marks everything received so far as taken, so the next await sees only later messages.
     */
    public synchronized void skipReceived() {
        java.util.Collections.fill(taken, true);
    }

    /**
     * Waits for a status report, received after this call, that shows the machine Idle.
     */
    public JsonNode awaitIdle() throws InterruptedException {
        // Marking earlier messages as taken first means an Idle report that has already arrived
        // does not count.
        skipReceived();
        return awaitJson(node -> "IDLE".equals(node.path("data").path("status").asText()), 20000, "an Idle status");
    }

    /**
     * Whether a message with this code arrived (taken or not).
     */
    public synchronized boolean hasCode(String code) {
        // Matches only the compact "code":"X" form in the raw text, whether or not the message was
        // taken.
        return texts().stream().anyMatch(text -> text.contains("\"code\":\"" + code + "\""));
    }

    private List<String> texts() {
        // Binary messages appear as their length, for example <binary 12>.
        return received.stream().map(m -> m instanceof String s ? s : "<binary " + ((byte[]) m).length + ">").toList();
    }

    private static JsonNode parse(String text) {
        try {
            return MAPPER.readTree(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        // Sends a close frame only while no close or error has been seen; a failing close is
        // ignored.
        if (!closed.isDone()) {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").exceptionally(error -> null);
        }
    }
}
