/*
 * Builds the G-code lines that restart a job from a checkpoint. Each resume list sets units,
 * absolute mode, plane and work coordinates, lifts Z, then moves to the cut entry, restarts
 * spindle and coolant, and plunges. Numbers are formatted with Locale.US to three decimals, so
 * 12.34567 becomes 12.346 with a dot separator whatever the system locale.
 */
package com.lanverio.core.resume;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CheckpointRecoveryPlan {
    private CheckpointRecoveryPlan() {
    }

    public static List<String> normalResume(CheckpointData checkpoint, double[] entry) {
        ModalState modal = checkpoint.getModalBefore();
        List<String> commands = modalPrefix(modal);
        // G53 makes this Z a machine coordinate, so the lift does not depend on the active work
        // offset.
        commands.add(format("G53 G0 Z%.3f", checkpoint.getSafeMachineZ()));
        appendEntry(commands, checkpoint, modal, entry);
        return List.copyOf(commands);
    }

    public static List<String> restoredCoordinateResume(CheckpointData checkpoint, double[] entry) {
        double[] safeStop = requireXyz(checkpoint.getSafeStopWpos(), "safe stop WPos");
        ModalState modal = checkpoint.getModalBefore();
        List<String> commands = modalPrefix(modal);
        // Lifts to the safe-stop Z in work coordinates instead of machine Z, so this variant
        // requires safeStopWpos.
        commands.add(format("G0 Z%.3f", safeStop[2]));
        appendEntry(commands, checkpoint, modal, entry);
        return List.copyOf(commands);
    }

    public static List<String> restoreCoordinates(CheckpointData checkpoint) {
        double[] safeStop = requireXyz(checkpoint.getSafeStopWpos(), "safe stop WPos");
        ModalState modal = checkpoint.getModalBefore();
        // G92.1 clears any G92 offset, then G92 declares the current position to be the saved
        // safe-stop point in the checkpoint's work system.
        return List.of(modal.getUnits(), "G90", modal.getWorkCoord(), "G92.1",
                format("G92 X%.3f Y%.3f Z%.3f", safeStop[0], safeStop[1], safeStop[2]));
    }

    private static List<String> modalPrefix(ModalState modal) {
        List<String> commands = new ArrayList<>();
        commands.add(modal.getUnits());
        commands.add("G90");
        commands.add(modal.getPlane());
        commands.add(modal.getWorkCoord());
        return commands;
    }

    private static void appendEntry(List<String> commands, CheckpointData checkpoint,
                                    ModalState modal, double[] entryValue) {
        double[] entry = requireXyz(entryValue, "cut entry");
        commands.add(format("G0 X%.3f Y%.3f", entry[0], entry[1]));
        // The spindle is restarted only for M3 or M4, with its speed rounded to a whole number
        // (12000.6 gives S12001). A G4 P2 dwell follows before any descent.
        if ("M3".equals(modal.getSpindle()) || "M4".equals(modal.getSpindle())) {
            commands.add(modal.getSpindle() + format(" S%.0f", modal.getSpindleSpeed()));
            commands.add("G4 P2");
        }
        if ("M7".equals(modal.getCoolant()) || "M8".equals(modal.getCoolant())) {
            commands.add(modal.getCoolant());
        }
        commands.add(format("G1 Z%.3f F%.3f", entry[2], checkpoint.getApproachFeed()));
    }

    private static double[] requireXyz(double[] value, String name) {
        if (value == null || value.length < 3) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return value;
    }

    private static String format(String pattern, Object... values) {
        return String.format(Locale.US, pattern, values);
    }
}
