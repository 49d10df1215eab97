package com.lanverio.driver.websocket.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GCodeOffsetProcessorTest {

    @Test
    void firstXAndFirstYAreShiftedAndRoundedTheRestIsKept() {
        GCodeOffsetProcessor p = new GCodeOffsetProcessor(5, -2.5);
        assertEquals("G21\nG0 X15.00 Y17.50 Z5\nG1 X15.13 Y-6.00 F300\nG1 Z-1\nG2 X10.00 Y2.50 I1 J0\n",
                p.processGCode("G21\nG0 X10 Y20 Z5\n  G1 X10.126 Y-3.5 F300\nG1 Z-1\nG2 X5 Y5 I1 J0\n"));
    }
}
