/*
 * Holds G-code modal settings as strings, plus feed, spindle speed and three temp coordinates,
 * with defaults of mm, absolute distance, G54, the XY plane, units per minute, and spindle and
 * coolant off. fromGrblParserState copies a fallback state and overrides fields from the tokens of
 * the first "[GC:...]" line. The temp fields travel through the copy constructor but are left out
 * of equals, hashCode and toString.
 */
package com.lanverio.core.resume;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Stores G-code modal state, optionally read from a GRBL
 * parser-state report ("[GC:...]").
 */
public class ModalState {
    private String units = "G21"; // G20 = inches, G21 = mm (default)
    private String distanceMode = "G90"; // G90 = absolute, G91 = relative (default)
    private String workCoord = "G54"; // G54-G59 work coordinate systems (default G54)
    private String plane = "G17"; // G17 = XY plane, G18 = ZX plane, G19 = YZ plane (default G17)
    private String feedMode = "G94"; // G93 = inverse time, G94 = units per minute (default)
    private String spindle = "M5"; // M3 = on CW, M4 = on CCW, M5 = off (default off)
    private String coolant = "M9"; // M7 = mist on, M8 = flood on, M9 = off (default off)
    private double feed = 0.0; // Current F value
    private double spindleSpeed = 0.0; // Current S value
    /**
     * The temp fields are never set by the parser, and two states that differ only in them compare
     * as equal.
     */
    private double tempX = 0.0;
    private double tempY = 0.0;
    private double tempZ = 0.0;

    public ModalState() {}

    /**
     * A null fallback starts from the defaults, and a non-null one is copied rather than changed.
     * If no line starts with "[GC:" (in any case), the copy is returned unchanged.
     */
    public static ModalState fromGrblParserState(List<String> lines, ModalState fallback) {
        ModalState state = fallback == null ? new ModalState() : new ModalState(fallback);
        String gc = lines.stream()
            .map(String::trim)
            .filter(line -> line.toUpperCase(Locale.ROOT).startsWith("[GC:"))
            .findFirst()
            .orElse("");
        if (gc.isEmpty()) {
            return state;
        }
        // Drops the four-character "[GC:" prefix and a trailing "]" if present. "[GC:G0 G54 G17
        // G21 G90 G94 M5 M9 T0 F500 S0]" sets feed to 500.0 and spindle speed to 0.0, and ignores
        // G0 and T0 because they match no branch.
        String body = gc.substring(4, gc.endsWith("]") ? gc.length() - 1 : gc.length());
        for (String token : body.toUpperCase(Locale.ROOT).split("\\s+")) {
            // The work-coordinate pattern accepts G54 through G59 and also suffixed forms such as
            // G59.1, and the exact-match branches run before the F and S prefix checks.
            if (token.matches("G5[4-9](?:\\.[123])?")) state.setWorkCoord(token);
            else if (token.matches("G1[789]")) state.setPlane(token);
            else if (token.equals("G20") || token.equals("G21")) state.setUnits(token);
            else if (token.equals("G90") || token.equals("G91")) state.setDistanceMode(token);
            else if (token.equals("G93") || token.equals("G94")) state.setFeedMode(token);
            else if (token.equals("M3") || token.equals("M4") || token.equals("M5")) state.setSpindle(token);
            else if (token.equals("M7") || token.equals("M8") || token.equals("M9")) state.setCoolant(token);
            else if (token.startsWith("F")) state.setFeed(parse(token.substring(1), state.getFeed()));
            else if (token.startsWith("S")) state.setSpindleSpeed(parse(token.substring(1), state.getSpindleSpeed()));
        }
        return state;
    }

    private static double parse(String value, double fallback) {
        try { return Double.parseDouble(value); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Copies all twelve fields, the temp coordinates included, so the new state starts identical
     * to other.
     */
    public ModalState(ModalState other) {
        this.units = other.units;
        this.distanceMode = other.distanceMode;
        this.workCoord = other.workCoord;
        this.plane = other.plane;
        this.feedMode = other.feedMode;
        this.spindle = other.spindle;
        this.coolant = other.coolant;
        this.feed = other.feed;
        this.spindleSpeed = other.spindleSpeed;
        this.tempX = other.tempX;
        this.tempY = other.tempY;
        this.tempZ = other.tempZ;
    }

    // Getters and setters
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }
    
    public String getDistanceMode() { return distanceMode; }
    public void setDistanceMode(String distanceMode) { this.distanceMode = distanceMode; }
    
    public String getWorkCoord() { return workCoord; }
    public void setWorkCoord(String workCoord) { this.workCoord = workCoord; }
    
    public String getPlane() { return plane; }
    public void setPlane(String plane) { this.plane = plane; }
    
    public String getFeedMode() { return feedMode; }
    public void setFeedMode(String feedMode) { this.feedMode = feedMode; }
    
    public String getSpindle() { return spindle; }
    public void setSpindle(String spindle) { this.spindle = spindle; }
    
    public String getCoolant() { return coolant; }
    public void setCoolant(String coolant) { this.coolant = coolant; }
    
    public double getFeed() { return feed; }
    public void setFeed(double feed) { this.feed = feed; }
    
    public double getSpindleSpeed() { return spindleSpeed; }
    public void setSpindleSpeed(double spindleSpeed) { this.spindleSpeed = spindleSpeed; }
    
    public double getTempX() { return tempX; }
    public void setTempX(double tempX) { this.tempX = tempX; }
    
    public double getTempY() { return tempY; }
    public void setTempY(double tempY) { this.tempY = tempY; }
    
    public double getTempZ() { return tempZ; }
    public void setTempZ(double tempZ) { this.tempZ = tempZ; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModalState that = (ModalState) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return Double.compare(that.feed, feed) == 0 &&
            Double.compare(that.spindleSpeed, spindleSpeed) == 0 &&
            Objects.equals(units, that.units) &&
            Objects.equals(distanceMode, that.distanceMode) &&
            Objects.equals(workCoord, that.workCoord) &&
            Objects.equals(plane, that.plane) &&
            Objects.equals(feedMode, that.feedMode) &&
            Objects.equals(spindle, that.spindle) &&
            Objects.equals(coolant, that.coolant);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal states always share a hash.
        return Objects.hash(units, distanceMode, workCoord, plane, feedMode, spindle, coolant, feed, spindleSpeed);
    }

    @Override
    public String toString() {
        // The temp coordinates are left out, so the log output shows only modal settings, feed and
        // speed.
        return "ModalState{" +
            "units='" + units + '\'' +
            ", distanceMode='" + distanceMode + '\'' +
            ", workCoord='" + workCoord + '\'' +
            ", plane='" + plane + '\'' +
            ", feedMode='" + feedMode + '\'' +
            ", spindle='" + spindle + '\'' +
            ", coolant='" + coolant + '\'' +
            ", feed=" + feed +
            ", spindleSpeed=" + spindleSpeed +
            '}';
    }
}
