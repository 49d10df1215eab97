/*
 * Feeds DeviceState.updateStatus a run of statuses and checks which ones it accepts. Each
 * assertion is one step of the ordering rule, and later steps depend on the order that earlier
 * ones left behind.
 */
package com.lanverio.driver.websocket.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Status ordering: within one boot by statusSeq, else by ts; a new bootId starts over. */
class DeviceStateTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    private static JsonNode status(String fields) throws Exception {
        // Every status gets state idle plus the given fields, which must begin with a comma.
        return JSON.readTree("{\"state\":\"idle\"" + fields + "}");
    }

    @Test
    void staleStatusesOfOneBootAreDroppedAndANewBootStartsOver() throws Exception {
        DeviceState state = new DeviceState("d", 5000);
        assertTrue(state.updateStatus(status(",\"bootId\":\"a\",\"statusSeq\":5,\"ts\":500,\"pos\":{\"x\":5}")));
        // An equal statusSeq is dropped even when its ts is later.
        assertFalse(state.updateStatus(status(",\"bootId\":\"a\",\"statusSeq\":5,\"ts\":900")));
        assertFalse(state.updateStatus(status(",\"bootId\":\"a\",\"statusSeq\":4,\"ts\":900,\"pos\":{\"x\":4}")));
        // Rejected statuses leave the cached last status untouched, so pos.x is still 5 from the
        // first one.
        assertEquals(5, state.getLastStatus().path("pos").path("x").asInt(), "a dropped status replaced the cache");
        assertTrue(state.updateStatus(status(",\"bootId\":\"a\",\"statusSeq\":6,\"ts\":100")), "seq wins over ts");

        // After a reboot the counters restart.
        assertTrue(state.updateStatus(status(",\"bootId\":\"b\",\"statusSeq\":1,\"ts\":50")));
        assertFalse(state.updateStatus(status(",\"bootId\":\"b\",\"statusSeq\":1,\"ts\":60")));

        // Without statusSeq, ts orders the boot.
        DeviceState byTime = new DeviceState("t", 5000);
        // Without statusSeq, a status needs a ts strictly greater than the last one: 100 again and
        // 99 are dropped, and 101 is taken.
        assertTrue(byTime.updateStatus(status(",\"bootId\":\"c\",\"ts\":100")));
        assertFalse(byTime.updateStatus(status(",\"bootId\":\"c\",\"ts\":100")));
        assertFalse(byTime.updateStatus(status(",\"bootId\":\"c\",\"ts\":99")));
        assertTrue(byTime.updateStatus(status(",\"bootId\":\"c\",\"ts\":101")));

        // A status with no ordering fields is always taken and leaves the order alone.
        assertTrue(byTime.updateStatus(JSON.readTree("{\"state\":\"disconnected\"}")));
        // Accepting the disconnected state makes the transport read as offline.
        assertFalse(byTime.isTransportOnline(System.currentTimeMillis()));
        // The last ts of 101 is still in force, so the same status is dropped again.
        assertFalse(byTime.updateStatus(status(",\"bootId\":\"c\",\"ts\":101")));
    }
}
