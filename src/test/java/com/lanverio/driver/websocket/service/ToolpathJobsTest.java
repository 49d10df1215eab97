package com.lanverio.driver.websocket.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanverio.support.DriverServer;
import com.lanverio.support.GrblSim;
import com.lanverio.support.WsClient;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SVG and STL jobs through the running server and the toolpath engine stand-in, and SVG jobs
 * leveled against the GRBL stand-in's probe surface.
 */
class ToolpathJobsTest {
    private static final String CNC = "\"feedRate\":800,\"zFeedRate\":300,\"safeHeight\":5,\"depthPerPass\":1,"
            + "\"toolStepOver\":0.4,\"spindleSpeed\":12000";
    private static final byte[] SHAPES = PythonToolpathServiceTest.SVG.getBytes(StandardCharsets.UTF_8);

    /** A G-code frame as the server sends it: [u8 n][fileId][u8 identifier][G-code]. */
    record Gcode(String fileId, int id, String text) {
        static Gcode of(byte[] frame) {
            int n = frame[0] & 0xff;
            return new Gcode(new String(frame, 1, n, StandardCharsets.UTF_8), frame[1 + n],
                    new String(frame, 2 + n, frame.length - 2 - n, StandardCharsets.UTF_8));
        }

        /** The cutting moves as {x, y, z}. */
        List<double[]> cuts() {
            List<double[]> cuts = new ArrayList<>();
            Matcher m = Pattern.compile("(?m)^G1 X([-\\d.]+) Y([-\\d.]+) Z([-\\d.]+)").matcher(text);
            while (m.find()) {
                cuts.add(new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))});
            }
            return cuts;
        }
    }

    @Test
    void legacySvgWithOneToolComesBackAsTheSessionsFile() throws Exception {
        try (GrblSim sim = GrblSim.start(); WsClient client = WsClient.session(DriverServer.port(), "81", 1)) {
            client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
            client.await("21000005");
            client.sendBinary(WsClient.frame(0, "{\"fileId\":\"svg-1\",\"firstToolDiameter\":3," + CNC + "}", SHAPES));
            Gcode gcode = Gcode.of(client.awaitBinary(30000));
            assertEquals("svg-1", gcode.fileId());
            assertEquals(1, gcode.id());
            assertTrue(gcode.text().startsWith("; JOB:{\"x\":44.0,\"y\":27.0,\"z\":2.0,\"tool\":\"3.0mm\""), gcode.text());
            // Every cut keeps the 1.5 mm tool radius inside the rectangle (down to 2 mm) or the
            // circle (down to 1.5 mm), and the outermost pass runs along that offset.
            double rectMaxX = 0, circleMaxR = 0;
            for (double[] c : gcode.cuts()) {
                double r = Math.hypot(c[0] - 42, c[1] - 20);
                if (c[0] < 30) {
                    assertTrue(c[0] >= 6.5 && c[0] <= 23.5 && c[1] >= 6.5 && c[1] <= 33.5 && (c[2] == -1 || c[2] == -2));
                    rectMaxX = Math.max(rectMaxX, c[0]);
                } else {
                    assertTrue(r <= 8.5 + 1e-3 && (c[2] == -1 || c[2] == -1.5), "circle cut " + r + " Z" + c[2]);
                    circleMaxR = Math.max(circleMaxR, r);
                }
            }
            assertEquals(23.5, rectMaxX, 1e-9);
            assertEquals(8.5, circleMaxR, 0.01);
            assertTrue(gcode.text().contains("G90 G0 X0 Y0\nM5\n; Bounds: 6.500000 6.500000 50.499703 33.500000"));
            // The frame traces the Bounds of the session's file.
            client.send("{\"action\":\"frame\"}");
            client.await("23300004");
            long deadline = System.currentTimeMillis() + 10000;
            while (!sim.received().contains("G0 X50.499703 Y33.5") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(sim.received().contains("G0 X6.5 Y6.5 F500"), sim.received().toString());
        }
    }

    @Test
    void chunkedSvgWithTwoToolsAndAutoToolChange() throws Exception {
        try (WsClient client = WsClient.session(DriverServer.port(), "82", 1)) {
            String config = "{\"fileId\":\"svg-2\",\"firstToolDiameter\":3,\"secondToolDiameter\":1,\"finishToolType\":\"flat\","
                    + "\"pocketStrategy\":\"parallel_lines\",\"toolChangeConfiguration\":{\"enabled\":true}," + CNC + "}";
            int half = SHAPES.length / 2;
            client.sendBinary(WsClient.frame(2, "{\"toolConfig\":" + config + ",\"fileName\":\"s.svg\",\"chunkIndex\":0,"
                    + "\"totalChunks\":2,\"isFirst\":true,\"isLast\":false}", Arrays.copyOf(SHAPES, half)));
            client.sendBinary(WsClient.frame(2, "{\"toolConfig\":{\"fileId\":\"svg-2\"},\"fileName\":\"s.svg\",\"chunkIndex\":1,"
                    + "\"totalChunks\":2,\"isFirst\":false,\"isLast\":true}", Arrays.copyOfRange(SHAPES, half, SHAPES.length)));
            assertEquals(50, client.await("23040001").path("data").path("progress").asInt());
            assertEquals(100, client.await("23040001").path("data").path("progress").asInt());
            Gcode rough = Gcode.of(client.awaitBinary(30000));
            Gcode finish = Gcode.of(client.awaitBinary(30000));
            assertEquals(List.of("svg-2", 1, "svg-2", 2), List.of(rough.fileId(), rough.id(), finish.fileId(), finish.id()));
            // The rough tool stays 1.5 mm inside the rectangle's left wall; the finishing tool goes to 0.5 mm.
            assertEquals(6.5, rough.cuts().stream().mapToDouble(c -> c[0]).min().orElseThrow(), 1e-9);
            assertEquals(5.5, finish.cuts().stream().mapToDouble(c -> c[0]).min().orElseThrow(), 1e-9);
            assertTrue(rough.text().contains("\"tool\":\"3.0mm\"") && finish.text().contains("\"tool\":\"1.0mm\""));
            JsonNode ready = client.await("23400001").path("data");
            assertTrue(ready.path("autoToolChangeEnabled").asBoolean());
            assertEquals("svg-2", ready.path("fileId").asText());

            // Every chunk must name its file; this one is refused.
            client.sendBinary(WsClient.frame(2, "{\"toolConfig\":{},\"fileName\":\"s.svg\",\"chunkIndex\":0,"
                    + "\"totalChunks\":1,\"isFirst\":true,\"isLast\":true}", SHAPES));
            assertEquals("DEVICE_CONTROL_HANDLE_BINARY_FRAME", client.await("23030001").path("type").asText());
        }
    }

    @Test
    void laserSvg() throws Exception {
        try (WsClient client = WsClient.session(DriverServer.port(), "83", 1)) {
            client.sendBinary(WsClient.frame(0, "{\"fileId\":\"svg-3\",\"firstToolDiameter\":0,\"feedRate\":1500}", SHAPES));
            Gcode gcode = Gcode.of(client.awaitBinary(30000));
            assertEquals(1, gcode.id());
            assertTrue(gcode.text().contains("G94\nF1500\nM4 S0\nG0 X5 Y35\nG1 X25 Y35 S1000\nG1 X25 Y5 S1000\n"), gcode.text());
            assertFalse(gcode.text().contains("Z"));
            assertTrue(gcode.text().endsWith("M5\n; Bounds: 5.000000 5.000000 52.000000 35.000000\n"));
        }
    }

    @Test
    void stlReliefAsChunksAndAsLargeImage() throws Exception {
        String config = "{\"fileId\":\"%s\",\"firstToolDiameter\":3,\"secondToolDiameter\":1,\"finishToolType\":\"ball_nose\","
                + "\"stlPreprocessConfig\":{\"boardHeight\":6,\"stlPositionZ\":2}," + CNC + "}";
        try (WsClient client = WsClient.session(DriverServer.port(), "84", 1)) {
            for (int kind : new int[]{3, 4}) {
                String id = "stl-" + kind;
                client.sendBinary(WsClient.frame(kind, "{\"toolConfig\":" + String.format(config, id) + ",\"fileName\":\"dome.stl\","
                        + "\"chunkIndex\":0,\"totalChunks\":1,\"isFirst\":true,\"isLast\":true}", dome(kind == 3)));
                assertEquals(id, client.await("23200001").path("data").path("fileId").asText());
                client.await("23240001");
                Gcode rough = Gcode.of(client.awaitBinary(30000));
                Gcode finish = Gcode.of(client.awaitBinary(30000));
                assertEquals(List.of(id, 1, id, 2), List.of(rough.fileId(), rough.id(), finish.fileId(), finish.id()));
                // The board is 6 mm, the model's underside 2 mm above the board's: its plate lies at
                // Z-4 and the dome's top at Z-1, where the ball nose passes over it.
                assertEquals(-4, rough.cuts().stream().mapToDouble(c -> c[2]).min().orElseThrow(), 1e-9);
                double top = finish.cuts().stream().mapToDouble(c -> c[2]).max().orElseThrow();
                assertEquals(-1, top, 0.05);
                assertTrue(finish.cuts().stream().anyMatch(c -> c[2] == top && Math.abs(c[0] - 15) < 1.5 && Math.abs(c[1] - 10) < 1.5));
                assertTrue(rough.text().contains("M5\n; Bounds: -1.500000 -1.500000 31.500000 21.500000"));
                assertEquals("complete", client.await("23200002").path("data").path("stage").asText());
            }
        }
    }

    @Test
    void planarLevelingFollowsATiltedSurface() throws Exception {
        assertLeveled("PLANAR", 4, 0.05);
    }

    @Test
    void curvedLevelingProbesAGrid() throws Exception {
        // The mesh nodes at X0 and Y0 lie outside the probed area and are filled by inverse-distance
        // weighting, which lifts the cuts nearest them by up to 0.055 mm.
        assertLeveled("CURVED", 12, 0.06);
    }

    /**
     * Clears a 30 x 20 mm pocket at X5..35 Y5..25, 1 mm deep, with leveling on, after a jog that
     * puts the work XY zero 20 mm from the machine origin. The surface rises 0.02 mm per mm of X and
     * the first probe, at the cuts' corner X6.5 Y6.5, becomes Z0, so every cut lies at
     * -1 + 0.02 (x - 6.5).
     */
    private static void assertLeveled(String mode, int probes, double tolerance) throws Exception {
        try (GrblSim sim = GrblSim.start("--probe-z", "-5 + 0.02*x", "--speed", "100");
             WsClient client = WsClient.session(DriverServer.port(), "85" + mode, 1)) {
            client.send("{\"action\":\"connect\",\"port\":\"" + sim.pty + "\"}");
            client.await("21000005");
            client.await("22050003");
            client.send("{\"action\":\"jog\",\"direction\":\"X\",\"size\":20,\"feedRate\":3000}");
            assertTrue(sim.awaitReceived(List.of("$J=G91 G21 X20.000 Y0.000 Z0.000 F3000"), 5000));
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"40mm\" height=\"30mm\"><rect x=\"5\" y=\"5\""
                    + " width=\"30\" height=\"20\"><desc>{\"startDepth\": -1}</desc></rect></svg>";
            client.sendBinary(WsClient.frame(0, "{\"fileId\":\"lev\",\"firstToolDiameter\":3," + CNC
                    + ",\"autoLevelingConfig\":{\"enabled\":true,\"mode\":\"" + mode + "\",\"interval\":10,"
                    + "\"safeHeight\":3}}", svg.getBytes(StandardCharsets.UTF_8)));
            Gcode leveled = Gcode.of(client.awaitBinary(90000));
            assertEquals(probes, sim.received().stream().filter(line -> line.startsWith("G38.2")).count());
            List<double[]> cuts = leveled.cuts().stream().filter(c -> c[2] < 3).toList();
            assertTrue(cuts.size() > 150, "subdivided cuts: " + cuts.size());
            for (double[] c : cuts) {
                assertEquals(-1 + 0.02 * (c[0] - 6.5), c[2], tolerance, "Z at X" + c[0] + " Y" + c[1]);
            }
        }
    }

    /** A 30 x 20 mm plate 1 mm thick with a 3 mm dome, as a binary or an ASCII STL. */
    private static byte[] dome(boolean binary) {
        List<double[][]> triangles = new ArrayList<>();
        DoubleBinaryOperator z = (x, y) -> 1 + 3 * Math.max(0, 1 - Math.pow((x - 15) / 12, 2) - Math.pow((y - 10) / 8, 2));
        for (int j = 0; j < 20; j++) {
            for (int i = 0; i < 30; i++) {
                double[][] q = new double[4][];
                int[][] corners = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
                for (int k = 0; k < 4; k++) {
                    q[k] = new double[]{corners[k][0], corners[k][1], z.applyAsDouble(corners[k][0], corners[k][1])};
                }
                triangles.add(new double[][]{q[0], q[1], q[2]});
                triangles.add(new double[][]{q[0], q[2], q[3]});
            }
        }
        if (binary) {
            ByteBuffer out = ByteBuffer.allocate(84 + 50 * triangles.size()).order(ByteOrder.LITTLE_ENDIAN);
            out.position(80);
            out.putInt(triangles.size());
            for (double[][] t : triangles) {
                out.putFloat(0).putFloat(0).putFloat(1);
                for (double[] v : t) {
                    out.putFloat((float) v[0]).putFloat((float) v[1]).putFloat((float) v[2]);
                }
                out.putShort((short) 0);
            }
            return out.array();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder text = new StringBuilder("solid dome\n");
        for (double[][] t : triangles) {
            text.append("facet normal 0 0 1\nouter loop\n");
            for (double[] v : t) {
                text.append("vertex ").append(v[0]).append(' ').append(v[1]).append(' ').append(v[2]).append('\n');
            }
            text.append("endloop\nendfacet\n");
        }
        out.writeBytes(text.append("endsolid dome\n").toString().getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
