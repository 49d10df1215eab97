/*
 * Parses one GRBL status frame into a state, machine and work positions, a work coordinate offset
 * and pin text, and can write it back out. parse keeps the raw state text alongside its
 * ControllerState. It also returns the offset it used, so the caller can pass it as lastWco for
 * the next frame. toString rebuilds a frame from what was kept, including any derived position.
 */
package com.lanverio.core.model;

import com.lanverio.core.enums.ControllerState;

/**
 * One GRBL status frame, {@code <State|MPos:x,y,z|FS:f,s|WCO:x,y,z|Pn:XYZP>}. Both positions are
 * kept whatever $10 reports: the missing one is derived from the work coordinate offset
 * (MPos = WPos + WCO), taken from the frame or from the last one that carried it.
 */
public class ControllerStatus {
    private final ControllerState state;
    private final String stateText;
    private final Position machineCoord;
    private final Position workCoord;
    private final Position workCoordinateOffset;
    private final String pins;

    public ControllerStatus(ControllerState state, String stateText, Position machineCoord, Position workCoord,
                            Position workCoordinateOffset, String pins) {
        this.state = state;
        this.stateText = stateText;
        this.machineCoord = machineCoord;
        this.workCoord = workCoord;
        this.workCoordinateOffset = workCoordinateOffset;
        this.pins = pins;
    }

    /**
     * Parses a status frame; returns null when the line is not one.
     *
     * @param lastWco the offset from an earlier frame, used when this one carries no WCO field
     */
    public static ControllerStatus parse(String frame, Position lastWco) {
        if (frame == null) {
            return null;
        }
        String text = frame.trim();
        // Any line that is not wrapped in angle brackets after trimming, such as a plain ok reply,
        // yields null instead of an exception.
        if (!text.startsWith("<") || !text.endsWith(">")) {
            return null;
        }
        // The pipe is escaped because split takes a regular expression. The first field is always
        // the state, and even an empty frame <> gives one empty field.
        String[] fields = text.substring(1, text.length() - 1).split("\\|");
        ControllerState state = ControllerState.fromGrbl(fields[0]);
        Position mpos = null;
        Position wpos = null;
        Position wco = null;
        String pins = null;
        // Fields other than MPos, WPos, WCO and Pn, such as FS or Ov, are skipped. If a field
        // appears twice, the later one overwrites the earlier.
        for (int i = 1; i < fields.length; i++) {
            String field = fields[i];
            if (field.startsWith("MPos:")) {
                mpos = parsePosition(field.substring(5));
            } else if (field.startsWith("WPos:")) {
                wpos = parsePosition(field.substring(5));
            } else if (field.startsWith("WCO:")) {
                wco = parsePosition(field.substring(4));
            } else if (field.startsWith("Pn:")) {
                pins = field.substring(3);
            }
        }
        // The frame's own WCO wins over lastWco. With neither, the missing position stays null.
        Position offset = wco != null ? wco : lastWco;
        if (offset != null) {
            // Example: MPos 10,5,0 with offset 2,1,0 gives WPos 8,4,0, and WPos 8,4,0 with the
            // same offset gives MPos 10,5,0. When the frame carries both positions, neither is
            // changed.
            if (mpos != null && wpos == null) {
                wpos = new Position(mpos.x - offset.x, mpos.y - offset.y, mpos.z - offset.z);
            } else if (wpos != null && mpos == null) {
                mpos = new Position(wpos.x + offset.x, wpos.y + offset.y, wpos.z + offset.z);
            }
        }
        // Keeps fields[0] verbatim, so toString writes back exactly the state text received,
        // including any substate after a colon.
        return new ControllerStatus(state, fields[0], mpos, wpos, offset, pins);
    }

    private static Position parsePosition(String value) {
        String[] parts = value.split(",");
        // Fewer than three numbers, or one that does not parse, gives null, and axes after the
        // third are ignored. A null MPos or WPos means nothing is derived from it.
        if (parts.length < 3) {
            return null;
        }
        try {
            return new Position(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public ControllerState getState() {
        return state;
    }

    public Position getMachineCoord() {
        return machineCoord;
    }

    public Position getWorkCoord() {
        return workCoord;
    }

    public Position getWorkCoordinateOffset() {
        return workCoordinateOffset;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("<").append(stateText);
        // Only fields that are set are written, and derived positions are written too. A frame
        // that arrived with only MPos comes back with MPos, WPos and WCO when an offset was known,
        // and skipped fields such as FS never reappear.
        if (machineCoord != null) {
            text.append("|MPos:").append(coords(machineCoord));
        }
        if (workCoord != null) {
            text.append("|WPos:").append(coords(workCoord));
        }
        if (workCoordinateOffset != null) {
            text.append("|WCO:").append(coords(workCoordinateOffset));
        }
        if (pins != null) {
            text.append("|Pn:").append(pins);
        }
        return text.append('>').toString();
    }

    private static String coords(Position p) {
        // Locale.US keeps the decimal point a dot under any default locale. Each number is rounded
        // to three places, so 1.23456 becomes 1.235.
        return String.format(java.util.Locale.US, "%.3f,%.3f,%.3f", p.x, p.y, p.z);
    }
}
