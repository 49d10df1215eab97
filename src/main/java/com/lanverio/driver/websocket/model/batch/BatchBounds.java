/*
 * Builds an axis-aligned XY rectangle from points or other rectangles and answers offset and
 * overlap queries about it. include grows the box in place. offset returns a new box, so instances
 * that are shared do not change. The valid flag gates every operation: an invalid box ignores
 * offsets, never intersects, and does not change a box it is merged into.
 */
package com.lanverio.driver.websocket.model.batch;

/**
 * An XY bounding box (mm). A new box is empty and invalid until a point or a valid box is
 * included. The empty box reports 0 for every edge, so its JSON holds no infinities.
 */
public class BatchBounds {

    private double minX;
    private double minY;
    private double maxX;
    private double maxY;
    /**
     * False until a finite point or a valid box arrives; while it is false, the four edges keep
     * their default of 0.
     */
    private boolean valid;

    public BatchBounds() {
    }

    /**
     * Valid only when all four values are finite and min is not above max on either axis.
     */
    public BatchBounds(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.valid = Double.isFinite(minX) && Double.isFinite(minY)
                && Double.isFinite(maxX) && Double.isFinite(maxY)
                && minX <= maxX && minY <= maxY;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Grows the box to hold the point. A non-finite coordinate is ignored.
     */
    public void include(double x, double y) {
        if (!Double.isFinite(x) || !Double.isFinite(y)) {
            return;
        }
        if (!valid) {
            // The first finite point collapses the box onto that point and replaces the default
            // zeros, so the origin is not pulled into the bounds.
            minX = maxX = x;
            minY = maxY = y;
            valid = true;
            return;
        }
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    /**
     * Grows the box to hold the other box. Does nothing when the other box is null or invalid.
     */
    public void include(BatchBounds other) {
        if (other == null || !other.valid) {
            return;
        }
        // The two opposite corners are enough, because including them stretches each axis over the
        // other box's full range.
        include(other.minX, other.minY);
        include(other.maxX, other.maxY);
    }

    /**
     * A new box moved by dx, dy; this one is not changed, since boxes are shared. An invalid box
     * gives a new invalid box.
     */
    public BatchBounds offset(double dx, double dy) {
        if (!valid) {
            return new BatchBounds();
        }
        return new BatchBounds(minX + dx, minY + dy, maxX + dx, maxY + dy);
    }

    /**
     * True when the two boxes share area. Boxes that only touch along an edge do not intersect,
     * so items laid out side by side with no spacing are not reported. Invalid boxes never
     * intersect.
     */
    public boolean intersects(BatchBounds other) {
        if (other == null || !valid || !other.valid) {
            return false;
        }
        // The comparisons are strict. For example, [0,0 .. 10,10] and [10,0 .. 20,10] give 10 <
        // 10, which is false, so the two boxes do not intersect.
        return minX < other.maxX && other.minX < maxX
                && minY < other.maxY && other.minY < maxY;
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    @Override
    public String toString() {
        return valid ? "[" + minX + ", " + minY + " .. " + maxX + ", " + maxY + "]" : "[empty]";
    }
}
