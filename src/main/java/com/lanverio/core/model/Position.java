/*
 * An immutable three-axis point tagged with its length unit. The coordinates are public final
 * fields and are also returned by getters, and the unit is millimetres whenever none is given.
 * Jackson builds instances through the four-argument constructor. getPositionIn converts all three
 * axes with one factor from UnitUtils.Units.scaleTo, and toJson and toString render the values
 * rounded to three decimals.
 */
package com.lanverio.core.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

/**
 * A point in machine or work coordinates, with the unit its values are in.
 */
public class Position {
    public final double x;
    public final double y;
    public final double z;
    private final UnitUtils.Units units;

    public Position(double x, double y, double z) {
        this(x, y, z, UnitUtils.Units.MM);
    }

    @JsonCreator
    public Position(@JsonProperty("x") double x, @JsonProperty("y") double y,
                    @JsonProperty("z") double z, @JsonProperty("units") UnitUtils.Units units) {
        this.x = x;
        this.y = y;
        this.z = z;
        // A JSON object with no "units" key, or with null, binds as millimetres, so getUnits never
        // returns null.
        this.units = units == null ? UnitUtils.Units.MM : units;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public UnitUtils.Units getUnits() {
        return units;
    }

    public Position getPositionIn(UnitUtils.Units target) {
        // Every axis is multiplied by the same factor. For example, 25.4, 50.8, 0 MM converted to
        // INCH uses 1/25.4 and gives 1, 2, 0 INCH.
        double scale = units.scaleTo(target);
        return new Position(x * scale, y * scale, z * scale, target);
    }

    public String toJson() {
        // Locale.US keeps the decimal separator a dot whatever the default locale is, as JSON
        // needs; 1.23456 is written as 1.235 and the unit as MM or INCH.
        return String.format(Locale.US, "{\"x\":%.3f,\"y\":%.3f,\"z\":%.3f,\"units\":\"%s\"}", x, y, z, units);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%.3f, %.3f, %.3f %s]", x, y, z, units);
    }
}
