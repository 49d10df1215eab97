/*
 * Pins down BatchBounds' box arithmetic. An empty box is invalid and adds nothing, include grows a
 * box, offset makes a new box, intersects needs a shared area, and an empty box still serializes
 * to finite JSON numbers.
 */
package com.lanverio.driver.websocket.model.batch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BatchBoundsTest {

    @Test
    void includeGrowsFromEmptyAndSkipsInvalidBoxes() {
        BatchBounds bounds = new BatchBounds();
        assertFalse(bounds.isValid());

        bounds.include(new BatchBounds());          // invalid: no effect
        assertFalse(bounds.isValid());

        // Worked: the points (5,-2) and (-1,3) and the box (0,0)-(10,1) give min (-1,-2) and max
        // (10,3).
        bounds.include(5, -2);
        bounds.include(-1, 3);
        bounds.include(new BatchBounds(0, 0, 10, 1));
        assertTrue(bounds.isValid());
        assertEquals(-1, bounds.getMinX());
        assertEquals(-2, bounds.getMinY());
        assertEquals(10, bounds.getMaxX());
        assertEquals(3, bounds.getMaxY());
    }

    @Test
    void offsetReturnsNewBoxAndLeavesSharedOneAlone() {
        BatchBounds local = new BatchBounds(0, 0, 10, 20);
        // Worked: (0,0)-(10,20) shifted by (5,7) gives (5,7)-(15,27) in a new object, while the
        // source box keeps its values.
        BatchBounds world = local.offset(5, 7);

        assertNotSame(local, world);
        assertEquals(0, local.getMinX());
        assertEquals(5, world.getMinX());
        assertEquals(7, world.getMinY());
        assertEquals(15, world.getMaxX());
        assertEquals(27, world.getMaxY());
        assertFalse(new BatchBounds().offset(1, 1).isValid());
    }

    @Test
    void intersectsOnSharedAreaOnly() {
        BatchBounds a = new BatchBounds(0, 0, 10, 10);
        assertTrue(a.intersects(new BatchBounds(5, 5, 15, 15)));
        // Boxes that only share the line x=10 do not intersect, since a shared edge has no area.
        assertFalse(a.intersects(new BatchBounds(10, 0, 20, 10)));   // touching edge
        assertFalse(a.intersects(new BatchBounds(11, 11, 20, 20)));
        assertFalse(a.intersects(new BatchBounds()));
    }

    @Test
    void emptyBoxSerializesWithoutInfinity() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The bean goes to a tree first and then to text, so both the node fields and the written
        // JSON can be checked. Infinity and NaN are not valid JSON numbers.
        JsonNode node = mapper.valueToTree(new BatchBounds());
        String json = mapper.writeValueAsString(node);

        assertFalse(json.contains("Infinity"), json);
        assertFalse(json.contains("NaN"), json);
        assertFalse(node.get("valid").asBoolean());
        assertTrue(node.get("minX").isNumber());
    }
}
