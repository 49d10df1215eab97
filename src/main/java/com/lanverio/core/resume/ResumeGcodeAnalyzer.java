/*
 * Turns a G-code file into two parallel lists, the raw text of each non-empty row and the same row
 * with comments removed. It also returns a SHA-256 hash and the byte size of the exact file
 * content.
 */
package com.lanverio.core.resume;

import com.lanverio.core.gcode.GcodeStreamReader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Reads a G-code file the way the controller prepares it for streaming, so that line N here is
 * prepared row N of the stream, and fingerprints it for checkpoint matching.
 */
public class ResumeGcodeAnalyzer {

    /**
     * @param lines    the original text of each prepared row
     * @param commands the same rows without comments
     * @param fileHash lowercase SHA-256 hex of the file bytes
     * @param fileSize the file size in bytes
     */
    public record Analysis(List<String> lines, List<String> commands, String fileHash, long fileSize) {
    }

    public static Analysis analyze(File file) throws IOException {
        // The file is read once, and the same bytes feed both the text split and the hash, so the
        // rows and the fingerprint always describe one content.
        byte[] bytes = Files.readAllBytes(file.toPath());
        List<String> lines = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        // Splits on CRLF, LF or a lone CR, so line endings from any platform give the same rows,
        // and split drops trailing empty strings. Rows that are empty after comment stripping are
        // dropped, so index i of both lists names the same row.
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\\r?\\n|\\r")) {
            String command = GcodeStreamReader.stripComments(line);
            if (!command.isEmpty()) {
                lines.add(line);
                commands.add(command);
            }
        }
        try {
            // The hash covers the raw bytes, so changing only the line endings changes the hash
            // but not the rows.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            return new Analysis(List.copyOf(lines), List.copyOf(commands), hash, bytes.length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
