/*
 * Turns a G-code file into the list of rows a stream sends. fromFile reads the file as UTF-8 and
 * strips each line's comments with stripComments. It keeps only lines with a command left, passing
 * the command, the original line, its ';' comment and a running number to the command creator. The
 * rows are then held read-only for the controller to send.
 */
package com.lanverio.core.gcode;

import com.lanverio.core.interfaces.ICommandCreator;
import com.lanverio.core.model.GCodeInstruction;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The prepared rows of a G-code file: every line that still holds a command once its comments are
 * removed, numbered 1.. in file order. ResumeGcodeAnalyzer counts lines the same way.
 */
public class GcodeStreamReader {
    private final List<GCodeInstruction> rows;

    public GcodeStreamReader(List<GCodeInstruction> rows) {
        // An unmodifiable view, not a copy, so changes to the passed list still show through
        // getRows.
        this.rows = Collections.unmodifiableList(rows);
    }

    public static GcodeStreamReader fromFile(File file, ICommandCreator creator) throws IOException {
        List<GCodeInstruction> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String command = stripComments(line);
            if (!command.isEmpty()) {
                // The number counts only kept rows: for the lines "; header", "G21", "" and "G0
                // X1", G21 gets 1 and G0 X1 gets 2.
                rows.add(creator.createCommand(command, line, comment(line), rows.size() + 1));
            }
        }
        return new GcodeStreamReader(rows);
    }

    /**
     * Removes ';' comments and parenthesised comments and the surrounding blanks.
     */
    public static String stripComments(String line) {
        String command = line;
        // ';' is cut first, so a ';' inside parentheses still ends the command.
        int semicolon = command.indexOf(';');
        if (semicolon >= 0) {
            command = command.substring(0, semicolon);
        }
        int open = command.indexOf('(');
        while (open >= 0) {
            int close = command.indexOf(')', open);
            // Example: "G1 (a) X2 (b" first becomes "G1  X2 (b", then the unclosed "(b" is cut to
            // the end of the line, and trimming gives "G1  X2".
            command = close < 0 ? command.substring(0, open) : command.substring(0, open) + command.substring(close + 1);
            open = command.indexOf('(');
        }
        return command.trim();
    }

    private static String comment(String line) {
        int semicolon = line.indexOf(';');
        // Text after the first ';', trimmed, or null when there is no ';'; parenthesised comments
        // are not returned.
        return semicolon >= 0 ? line.substring(semicolon + 1).trim() : null;
    }

    public List<GCodeInstruction> getRows() {
        return rows;
    }

    public int getNumRows() {
        return rows.size();
    }
}
