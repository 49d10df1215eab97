/*
 * An immutable value of three coordinates set once in the constructor; toString prints them as a
 * parenthesised, comma-separated triple.
 */
package com.lanverio.driver.websocket.model;

/**
 * An immutable 3D point (mm), read through its public fields.
 */
public class Point3D {
    public final double x;
    public final double y;
    public final double z;

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
