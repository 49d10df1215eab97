/*
 * Starts the toolpath engine worker once for the whole class. Each test runs
 * PythonToolpathService.generateGCode and captures its "Executing: " log line through a Logback
 * ListAppender. From that line it removes the executable and replaces the SVG and output paths,
 * then compares the result with the expected argv. The generated files are then read to check the
 * first cutting move and how two-tool output files are renamed. The laser case checks that a feed
 * follows G94 and that no Z is written.
 */
package com.lanverio.driver.websocket.service;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.lanverio.core.model.ToolConfiguration;
import com.lanverio.driver.websocket.service.engine.ToolpathEngineManager;
import com.lanverio.driver.websocket.service.engine.ToolpathEngineWorkerManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The argv PythonToolpathService sends the engine for one tool, two tools, a V-bit and a laser,
 * and what it does with the engine's files.
 */
class PythonToolpathServiceTest {
    /**
     * A rectangle spanning 5–25 in X and 5–35 in Y at depth -2, and a circle of radius 10 at
     * (42,20) at depth -1.5.
     */
    static final String SVG = """
            <svg xmlns="http://www.w3.org/2000/svg" width="60mm" height="40mm" viewBox="0 0 60 40">
              <rect x="5" y="5" width="20" height="30"><desc>{"startDepth": -2}</desc></rect>
              <circle cx="42" cy="20" r="10"><desc>{"startDepth": -1.5}</desc></circle>
            </svg>
            """;
    /**
     * Ends every CNC argv; its plunge rate matches the zFeedRate of 300 that cnc sets.
     */
    private static final String TAIL = "--plunge-rate 300 --intersection-mode off --pocket-strategy offset_spiral --raster-angle 0.0";

    @TempDir
    Path dir;

    @BeforeAll
    static void engine() throws Exception {
        // Blocks until the engine is prepared and the worker is running, before any test runs.
        ToolpathEngineWorkerManager.getInstance().startBlocking(ToolpathEngineManager.getInstance().prepareEngineBlocking());
    }

    @Test
    void oneFlatTool() throws Exception {
        ToolConfiguration config = cnc(3, 0);
        assertEquals("toolpath SVG OUT --no-comments --feed-rate 800 --cut-type pocket --safe-z 5.0 --depth-per-pass 1.0"
                + " --tool-diameter 3.0 --stepover 0.4 --spindle-speed 12000 " + TAIL, run(config, false));
        // A 3 mm tool's first cut starts at the rectangle corner 5 plus its 1.5 mm radius, at the
        // first 1 mm pass.
        assertTrue(Files.readString(dir.resolve("out.gc")).contains("G1 X6.5 Y6.5 Z-1"));
    }

    @Test
    void twoToolsRoughAndBallNoseFinish() throws Exception {
        ToolConfiguration config = cnc(3, 1);
        config.setFinishToolType("ball_nose");
        config.setFinishStepOver(0.3);
        assertEquals("toolpath SVG OUT --no-comments --feed-rate 800 --cut-type pocket --safe-z 5.0 --depth-per-pass 1.0"
                + " --enable-tool-switching --rough-tool 3.0 --finish-tool 1.0 --finish-tool-type ball_nose --ball-stepover 0.3"
                + " --tool-diameter 3.0 --stepover 0.4 --spindle-speed 12000 " + TAIL, run(config, true));
        // The engine's _rough and _finish files are moved to the two paths the caller gave.
        assertTrue(Files.readString(dir.resolve("out.gc")).contains("G1 X6.5 Y6.5 Z-1"));
        // The 1 mm finishing tool's first cut starts at 5 + 0.5 = 5.5.
        assertTrue(Files.readString(dir.resolve("second.gc")).contains("G1 X5.5 Y5.5 Z-1"));
        assertTrue(Files.notExists(dir.resolve("out_rough.gc")) && Files.notExists(dir.resolve("out_finish.gc")));
    }

    @Test
    void singleVBit() throws Exception {
        ToolConfiguration config = cnc(6, 0);
        config.setFirstToolType("v_bit");
        config.setVBitAngle(60);
        config.setVBitStepOver(0.5);
        // A second diameter of 0 means no tool-switching flags; the V-bit flags follow the tool
        // diameter.
        assertEquals("toolpath SVG OUT --no-comments --feed-rate 800 --cut-type pocket --safe-z 5.0 --depth-per-pass 1.0"
                + " --tool-diameter 6.0 --tool-type v_bit --v-bit-angle 60.0 --v-bit-stepover 0.5"
                + " --stepover 0.4 --spindle-speed 12000 " + TAIL, run(config, false));
    }

    @Test
    void laserGetsItsFeedAfterG94() throws Exception {
        ToolConfiguration config = new ToolConfiguration();
        config.setFeedRate(1500);
        // A configuration with only a feed rate runs the laser command, with none of the CNC
        // flags.
        assertEquals("laser SVG OUT --no-comments --s-max 1000", run(config, false));
        List<String> lines = Files.readAllLines(dir.resolve("out.gc"));
        assertEquals("F1500", lines.get(lines.indexOf("G94") + 1));
        // The rectangle corner (25,35) is reached at full power S1000, and no line mentions Z.
        assertTrue(lines.contains("G1 X25 Y35 S1000") && lines.stream().noneMatch(line -> line.contains("Z")));
    }

    private static ToolConfiguration cnc(double first, double second) {
        ToolConfiguration config = new ToolConfiguration();
        config.setFirstToolDiameter(first);
        config.setSecondToolDiameter(second);
        config.setFeedRate(800);
        config.setZFeedRate(300);
        config.setSafeHeight(5);
        config.setDepthPerPass(1);
        config.setToolStepOver(0.4);
        // Shows up in the argv as 12000, so the fraction is dropped rather than rounded to 12001.
        config.setSpindleSpeed(12000.9);
        return config;
    }

    /** Runs the service and returns the argv it logged, with the paths and executable replaced. */
    private String run(ToolConfiguration config, boolean second) throws Exception {
        Path svg = Files.writeString(dir.resolve("in.svg"), SVG);
        Path out = dir.resolve("out.gc");
        // The cast to the Logback Logger allows attaching an appender; it is detached in finally
        // so later runs don't keep collecting.
        Logger log = (Logger) LoggerFactory.getLogger(PythonToolpathService.class);
        ListAppender<ILoggingEvent> seen = new ListAppender<>();
        seen.start();
        log.addAppender(seen);
        try {
            new PythonToolpathService().generateGCode(svg.toString(), out.toString(),
                    second ? dir.resolve("second.gc").toString() : null, config);
        } finally {
            log.detachAppender(seen);
        }
        String command = seen.list.stream().map(ILoggingEvent::getFormattedMessage)
                .filter(message -> message.startsWith("Executing: ")).findFirst().orElseThrow();
        // Cuts at the first space after the "Executing: " prefix, which removes the prefix and the
        // executable, then swaps the temporary paths for SVG and OUT.
        return command.substring(command.indexOf(' ', "Executing: ".length()) + 1)
                .replace(svg.toString(), "SVG").replace(out.toString(), "OUT");
    }
}
