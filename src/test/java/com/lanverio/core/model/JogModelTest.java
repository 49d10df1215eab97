/*
 * Binds client jog messages into JogModel with Jackson, reading the tree and then converting it. A
 * well-formed message must yield its axis, distance and feed rate, while unreadable values must
 * not make binding fail.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanverio.core.enums.Direction;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JogModelTest {

    private final ObjectMapper mapper = new ObjectMapper();

    /** Bound as DeviceControlService.handleJog does: the whole message, through treeToValue. */
    private JogModel bind(String json) throws Exception {
        JsonNode data = mapper.readTree(json);
        // The tree still holds the "action" field, so these tests pass only if JogModel binding
        // accepts that extra property.
        return mapper.treeToValue(data, JogModel.class);
    }

    @Test
    void bindsClientJogMessage() throws Exception {
        JogModel jog = bind("{\"action\":\"jog\",\"direction\":\"X\",\"size\":-10,\"feedRate\":1000}");

        assertEquals(Direction.X, jog.getDirection());
        assertEquals(-10.0, jog.getSize().getValue());
        assertEquals(1000, jog.getFeedRate());
    }

    @Test
    void badDistanceBindsAsNaNAndBadAxisAsNull() throws Exception {
        // An unknown axis letter binds to null and a non-numeric size binds to NaN; neither
        // throws.
        JogModel jog = bind("{\"action\":\"jog\",\"direction\":\"w\",\"size\":\"far\",\"feedRate\":1000}");

        assertNull(jog.getDirection());
        assertTrue(Double.isNaN(jog.getSize().getValue()));
    }
}
